/*
 * Shows a randomly generated 4- or 5-digit lock code and lets the user draw a new one or switch
 * its length. The code then goes on to SoulPlanetActivity. start packs the share code, lock-again
 * flag and plan id into the intent, and the "next" click reads them back and forwards them along
 * with the text currently shown in the code view. The lengthShort flag decides both which length
 * option is highlighted and how many digits changeLength draws.
 */
package com.peldevik.planB.ui.plan

import android.content.Context
import android.content.Intent
import android.content.res.Resources
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.TextView

import com.peldevik.planB.R
import com.peldevik.planB.ui.AbsBaseActivity
import com.peldevik.planB.ui.plan.picture.PlanTipsFragment

import java.util.Random

class RandomNumberActivity : AbsBaseActivity(), View.OnClickListener {
    /**
     * True means a 4-digit code and false a 5-digit one. It is flipped by the length-change click.
     */
    private var lengthShort: Boolean = true
    private var mResource: Resources? = null
    private var lockNumberTextView: TextView? = null
    private var lenFourTextView: TextView? = null
    private var lenFiveTextView: TextView? = null

    companion object {
        private const val TAG = "RandomNumberActivity"

        /**
         * lockAgain and planId default to false and an empty string, so the plan_id extra is
         * always put into the intent.
         */
        fun start(context: Context, shareCode: String, lockAgain: Boolean = false, planId: String = "") {
            val starter = Intent(context, RandomNumberActivity::class.java)
            starter.putExtra("share_code", shareCode)
            starter.putExtra("lock_again", lockAgain)
            starter.putExtra("plan_id", planId)
            context.startActivity(starter)
        }

        // Builds a code of distinct digits with the given length
        fun genRandomCode(length: Int): String {
            val data = mutableSetOf<Int>()
            do {
                data.add(Random().nextInt(10))
            }
            // Drawing a digit that is already in the set leaves the set unchanged, so the loop
            // keeps drawing until length different digits have appeared.
            while (data.size != length)

            val str = StringBuilder()
            // The set keeps insertion order. For length 4, draws of 3, 7, 3, 1, 9 give "3719".
            for (d in data) {
                str.append(d.toInt())
            }

            return str.toString()
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_random_number
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        supportActionBar?.title = "设置密码"

        // Cached before changeLength runs, because its highlight color falls back to cyan while
        // this is null.
        mResource = resources

        lockNumberTextView = findViewById(R.id.tv_lock_number)
        lenFourTextView = findViewById(R.id.tv_len_four)
        lenFiveTextView = findViewById(R.id.tv_len_five)

        // Shows the first code, which has 4 digits because lengthShort starts true.
        changeLength()
    }

    private fun changeLength() {
        val tv = lockNumberTextView
        val fourTv = lenFourTextView
        val fiveTv = lenFiveTextView
        if (tv != null) {
            val ln: String
            // The selected option gets the button color and the switch background, and the other
            // gets white text on a transparent background. A new code of the matching length is
            // then shown.
            if (lengthShort) {
                fourTv?.setTextColor(mResource?.getColor(R.color.colorCommonButton) ?: Color.CYAN)
                fourTv?.setBackgroundResource(R.drawable.rectangle_bg_switch_selected)
                fiveTv?.setTextColor(Color.WHITE)
                fiveTv?.setBackgroundColor(Color.TRANSPARENT)
                ln = genRandomCode(4)
            } else {
                fiveTv?.setTextColor(mResource?.getColor(R.color.colorCommonButton) ?: Color.CYAN)
                fiveTv?.setBackgroundResource(R.drawable.rectangle_bg_switch_selected)
                fourTv?.setTextColor(Color.WHITE)
                fourTv?.setBackgroundColor(Color.TRANSPARENT)
                ln = genRandomCode(5)
            }
            tv.text = ln
        }
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.tv_next_number -> {
                changeLength()
            }
            R.id.tv_plan_code_length_change -> {
                // Flipping the flag before changeLength both swaps the highlight and replaces the
                // code with one of the new length.
                lengthShort = !lengthShort
                changeLength()
            }
            R.id.tv_next -> {
                val lockAgain = intent.getBooleanExtra("lock_again", false)
                val shareCode = intent.getStringExtra("share_code")
                SoulPlanetActivity.start(this, lockAgain, shareCode, lockNumberTextView?.text.toString(),
                    intent.getStringExtra("plan_id"))
            }
            R.id.iv_code_plan_tips -> {
                PlanTipsFragment.show(
                    "1.首先需要准备一个密码锁盒或密码锁+钥匙锁扣（4位或5位密码",
                    "2.根据需求创建一个上锁计划（可选“卡牌模式”或“时间模式”），并在“锁详情”界面检查无误后点击“下一步”",
                    "3.在“设置密码”界面中，将系统给出的密码设置成密码锁的密码，然后将想锁的物品或钥匙放入密码锁盒或钥匙锁扣并打乱密码，完成后点击“下一步”，在之后的流程中根据提示，尽可能多的记住屏幕中的数字，以便忘记密码锁的密码",
                    "4.当上锁计划完成后，密码将会再次显示，然后使用密码即可开锁",
                    supportFragmentManager
                )
            }
        }
    }

}
