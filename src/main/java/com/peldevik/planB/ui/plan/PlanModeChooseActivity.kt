/*
 * Lets the user choose how a plan is locked: with a password lock or with a photo of the lock. The
 * share code, lock-again flag and plan id come in as intent extras and are read in onCreate.
 * onClick then passes them on to the screen it opens. The two tips icons show four-step
 * instructions in PlanTipsFragment.
 */
package com.peldevik.planB.ui.plan

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.View
import com.peldevik.planB.R
import com.peldevik.planB.ui.AbsBaseActivity
import com.peldevik.planB.ui.plan.picture.PictureTakeActivity
import com.peldevik.planB.ui.plan.picture.PlanTipsFragment
import com.peldevik.planB.ui.profile.RoleManager
import com.peldevik.planB.user.UserManager.USER_ROLE_PARTICIPATOR

class PlanModeChooseActivity : AbsBaseActivity(), View.OnClickListener {

    private var lockAgain: Boolean = false
    private var shareCode = ""
    private var planId = ""

    companion object {
        /**
         * These extra keys must match the ones read in onCreate. Only shareCode is required;
         * lockAgain defaults to false and planId to an empty string.
         */
        fun start(context: Context, shareCode: String, lockAgain: Boolean = false, planId: String = "") {
            val intent = Intent(context, PlanModeChooseActivity::class.java)
            intent.putExtra("lock_again", lockAgain)
            intent.putExtra("share_code", shareCode)
            intent.putExtra("plan_id", planId)
            context.startActivity(intent)
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_plan_mode_choose
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.title = "选择锁"

        // Missing extras fall back to an empty string or false, so the values passed on are never
        // null.
        shareCode = intent.getStringExtra("share_code") ?: ""
        lockAgain = intent.getBooleanExtra("lock_again", false)
        planId = intent.getStringExtra("plan_id") ?: ""
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.ll_password_choose -> {
                // Role "1" opens RandomNumberActivity with all three values. Any other role opens
                // SharePlanNumberActivity with only the share code, so lockAgain and planId are
                // not passed on.
                if (RoleManager.getCurrentUserRole(this) == USER_ROLE_PARTICIPATOR) {
                    RandomNumberActivity.start(this, shareCode, lockAgain, planId)
                } else {
                    //当前角色不是"1"时，跳转分享计划页
                    SharePlanNumberActivity.start(this, shareCode)
                }
            }
            R.id.ll_picture_choose -> {
                PictureTakeActivity.start(this, shareCode, lockAgain, planId)
            }
            R.id.iv_code_plan_tips -> {
                // The password-lock tips are four plain strings. Only the picture tips use a
                // styled third step.
                PlanTipsFragment.show(
                    "1.首先需要准备一个密码锁盒或密码锁+钥匙锁扣（4位或5位密码",
                    "2.根据需求创建一个上锁计划（可选“卡牌模式”或“时间模式”），并在“锁详情”界面检查无误后点击“下一步”",
                    "3.在“设置密码”界面中，将系统给出的密码设置成密码锁的密码，然后将想锁的物品或钥匙放入密码锁盒或钥匙锁扣并打乱密码，完成后点击“下一步”，在之后的流程中根据提示，尽可能多的记住屏幕中的数字，以便忘记密码锁的密码",
                    "4.当上锁计划完成后，密码将会再次显示，然后使用密码即可开锁",
                    supportFragmentManager
                )
            }
            R.id.iv_picture_plan_tips -> {
                val message =
                    "3.在“拍照”界面中，先在不看到密码锁密码的情况下把密码进行随机设置，然后点击“拍照”键拍下密码后点击“上传”作为密码图片。最后在不看到密码的情况下，将想锁的物品或钥匙放入密码锁盒或钥匙锁扣并打乱密码" +
                            "\n*请确认在图片上传完成，并且加入计划成功后，再打乱密码"
                val spannableString = SpannableString(message)
                // 从 "*" 起的提醒部分标红
                spannableString.setSpan(ForegroundColorSpan(Color.RED), 100, message.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                PlanTipsFragment.show(
                    "1.首先需要准备一个密码锁盒或密码锁+钥匙锁扣（4位或5位密码）",
                    "2.根据需求创建一个上锁计划（可选“卡牌模式”或“时间模式”），并在“锁详情”界面检查无误后点击“下一步”",
                    spannableString,
                    "4.当上锁计划完成后，将能再次查看所拍摄的密码图片，然后使用密码即可开锁",
                    supportFragmentManager
                )
            }
            else -> {
            }
        }
    }
}
