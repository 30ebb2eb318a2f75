/*
 * Second step of the memory test: the user types back codes shown by CodeShowActivity into three
 * fields and passes if enough of them match. The shown codes and the required match count (loop)
 * arrive as intent extras, and init re-reads them on every resume. On the next click, the typed
 * values are checked against the shown codes. Too few matches sends the user back to
 * CodeShowActivity with loop lowered by one; otherwise commitPlan submits the plan.
 */
package com.peldevik.planB.ui.plan.forget

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.InputFilter
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.peldevik.planB.R

class CodeInputActivity : AbsCodeActivity(), View.OnClickListener {
    companion object {
        private const val TAG = "CodeInputActivity"

        fun start(
            context: Context,
            numbers: Array<String>,
            loop: Int,
            lockAgain: Boolean,
            shareCode: String?,
            planCode: String?,
            planId: String?
        ) {
            val intent = Intent(context, CodeInputActivity::class.java)
            // Extras are written under literal keys that must equal the Extra_ constants in
            // AbsCodeActivity.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            intent.putExtra("loop", loop)
            intent.putExtra("numbers", numbers)
            intent.putExtra("lock_again", lockAgain)
            intent.putExtra("share_code", shareCode)
            intent.putExtra("plan_code", planCode)
            intent.putExtra("plan_id", planId)
            context.startActivity(intent)
        }
    }

    private var code1EditText: EditText? = null
    private var code2EditText: EditText? = null
    private var code3EditText: EditText? = null

    private var inputTipsTextView: TextView? = null

    /**
     * This is the number of matches needed to pass, lowered by one after each failed round.
     */
    private var loop = 3

    private var numbers: Array<String>? = null

    override fun getLayoutId() = R.layout.activity_code_input

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.title = "忘记密码"
        code1EditText = findViewById(R.id.et_code_1)
        code2EditText = findViewById(R.id.et_code_2)
        code3EditText = findViewById(R.id.et_code_3)
        inputTipsTextView = findViewById(R.id.tv_input_tips)
    }

    override fun onResume() {
        super.onResume()
        init()
    }

    private fun init() {
        numbers = intent.getStringArrayExtra("numbers")
        loop = intent.getIntExtra("loop", 3)
        // Each field is capped at the length of the first shown code, or 4 when no codes were
        // passed.
        val numLen = numbers?.first()?.length ?: 4
        val filter = InputFilter.LengthFilter(numLen)
        code1EditText?.filters = arrayOf(filter)
        code2EditText?.filters = arrayOf(filter)
        code3EditText?.filters = arrayOf(filter)
        // A failed round at loop 1 passes 0 here. It is raised to 1 so that one match is still
        // required.
        if (loop == 0) {
            loop = 1
        }
        inputTipsTextView?.text = "请输入刚才4组数字，至少正确" + loop + "组"
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // Replacing the intent lets the next init and onClick read the newest extras.
        setIntent(intent)
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.tv_next -> {
                // This keeps each shown code that equals any field, so a code typed into several
                // fields counts once. For example, shown codes [1234, 5678, 9012, 3456] with typed
                // values 1234, 1234 and 9012 give two matches.
                val rightCode = numbers?.mapNotNull {
                    if (it == code1EditText?.text.toString()
                        || it == code2EditText?.text.toString()
                        || it == code3EditText?.text.toString()
                    ) {
                        return@mapNotNull it
                    }
                    return@mapNotNull null
                }

                // With loop 3, the example above fails and the user gets a fresh set of codes with
                // loop 2. A null codes array always fails.
                if (rightCode == null || rightCode.size < loop) {
                    CodeShowActivity.start(
                        context = this,
                        loop = loop - 1,
                        lockAgain = intent.getBooleanExtra(Extra_Lock_Again, false),
                        shareCode = intent.getStringExtra(Extra_Share_Code),
                        planCode = intent.getStringExtra(Extra_Plan_Code),
                        planId = intent.getStringExtra(Extra_Plan_Id)
                    )
                } else {
                    commitPlan(
                        context = this,
                        lockAgain = intent.getBooleanExtra(Extra_Lock_Again, false),
                        shareCode = intent.getStringExtra(Extra_Share_Code),
                        planCode = intent.getStringExtra(Extra_Plan_Code),
                        planId = intent.getStringExtra(Extra_Plan_Id)
                    )
                }
            }
        }
    }
}
