/*
 * First step of the memory test: four random codes are shown for 15 seconds, after which
 * CodeInputActivity opens with exactly those four values. Codes and the countdown are set up in
 * init on every resume, and the action-bar title shows the seconds left. The loop count and the
 * plan extras pass through unchanged to the input screen.
 */
package com.peldevik.planB.ui.plan.forget

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.CountDownTimer
import android.widget.TextView
import com.peldevik.planB.R
import com.peldevik.planB.ui.plan.RandomNumberActivity

class CodeShowActivity : AbsCodeActivity() {
    companion object {
        private const val TAG = "CodeShowActivity"

        fun start(
            context: Context,
            loop: Int,
            lockAgain: Boolean,
            shareCode: String?,
            planCode: String?,
            planId: String?
        ) {
            val intent = Intent(context, CodeShowActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            intent.putExtra("loop", loop)
            intent.putExtra("lock_again", lockAgain)
            intent.putExtra("share_code", shareCode)
            intent.putExtra("plan_code", planCode)
            intent.putExtra("plan_id", planId)
            context.startActivity(intent)
        }
    }

    private var code1TextView: TextView? = null
    private var code2TextView: TextView? = null
    private var code3TextView: TextView? = null
    private var code4TextView: TextView? = null

    private var timer: CountDownTimer? = null
    /**
     * The countdown length is in milliseconds, so the title starts at 15000 / 1000 = 15 seconds.
     */
    private val count_down_time = 15000L
    private val countDownFormat = "倒计时剩余%02d秒"

    override fun getLayoutId() = R.layout.activity_code_show

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        supportActionBar?.title = String.format(countDownFormat, (count_down_time / 1000).toInt())

        code1TextView = findViewById(R.id.tv_code_1)
        code2TextView = findViewById(R.id.tv_code_2)
        code3TextView = findViewById(R.id.tv_code_3)
        code4TextView = findViewById(R.id.tv_code_4)
    }

    override fun onResume() {
        super.onResume()
        init()
    }

    /**
     * The countdown runs only while the screen is in front; onResume starts a new one.
     */
    override fun onPause() {
        super.onPause()
        timer?.cancel()
    }

    private fun init() {
        timer?.cancel()
        // Codes take the plan code's length, or 4 when no plan code was passed.
        val length = intent.getStringExtra("plan_code")?.length ?: 4
        code1TextView?.text = RandomNumberActivity.genRandomCode(length)
        code2TextView?.text = RandomNumberActivity.genRandomCode(length)
        code3TextView?.text = RandomNumberActivity.genRandomCode(length)
        code4TextView?.text = RandomNumberActivity.genRandomCode(length)
        val countDownTimer = object : CountDownTimer(count_down_time, 1000) {
            // Ticks come each second. The remaining milliseconds are truncated to whole seconds,
            // so 14999 shows as 14.
            override fun onTick(millisUntilFinished: Long) {
                supportActionBar?.title =
                    String.format(countDownFormat, millisUntilFinished / 1000)
            }

            // The four texts read here are what the user saw, and they become the values
            // CodeInputActivity checks against. loop defaults to 3 when no extra was given.
            override fun onFinish() {
                timer = null
                CodeInputActivity.start(
                    context = this@CodeShowActivity,
                    numbers = arrayOf(
                        code1TextView!!.text.toString(),
                        code2TextView!!.text.toString(),
                        code3TextView!!.text.toString(),
                        code4TextView!!.text.toString()
                    ),
                    loop = intent.getIntExtra("loop", 3),
                    lockAgain = intent.getBooleanExtra(Extra_Lock_Again, false),
                    shareCode = intent.getStringExtra(Extra_Share_Code),
                    planCode = intent.getStringExtra(Extra_Plan_Code),
                    planId = intent.getStringExtra(Extra_Plan_Id)
                )
            }
        }.also { timer = it }
        countDownTimer.start()
    }

    /**
     * Replacing the intent makes init and onFinish read the latest loop and plan extras.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        setIntent(intent)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancelling stops onFinish from launching the input screen after this one is destroyed.
        timer?.cancel()
    }
}
