/*
 * Shows the entry screen, where the user must accept the user agreement and privacy policy before
 * choosing login or registration. Either choice opens LoginPhoneActivity in the matching mode, and
 * the agreement links open server pages in a browser. startToMain relaunches this activity with
 * FLAG_TO_MAIN set. Whether that intent arrives in onCreate or onNewIntent, the activity opens
 * MainActivity with the new-user flag and then finishes itself.
 */
package com.peldevik.planB.ui.login

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.CheckBox
import android.widget.Toast

import com.peldevik.planB.MainActivity
import com.peldevik.planB.R
import com.peldevik.planB.ui.AbsBaseActivity
import com.peldevik.planB.web.http.RetrofitManager

class LoginRegisterActivity : AbsBaseActivity(), View.OnClickListener {
    private var agreementCheckBox: CheckBox? = null

    override fun getLayoutId(): Int {
        return R.layout.activity_login_register
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // No up arrow is shown on this screen.
        supportActionBar?.setDisplayHomeAsUpEnabled(false)
        supportActionBar?.title = "登录/注册"

        agreementCheckBox = findViewById(R.id.cb_agreement)

        // A launch from startToMain forwards straight to MainActivity and closes this screen
        // before it is used.
        intent.also {
            if (it.getBooleanExtra(FLAG_TO_MAIN, false)) {
                val newUser = it.getBooleanExtra("new_user", false)
                MainActivity.start(this, false, newUser)
                finish()
            }
        }
    }

    /**
     * Does the same forwarding as onCreate when the intent is delivered to an instance that is
     * already running.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        intent.also {
            if (it.getBooleanExtra(FLAG_TO_MAIN, false)) {
                val newUser = it.getBooleanExtra("new_user", false)
                MainActivity.start(this, false, newUser)
                finish()
            }
        }
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.btn_login -> {
                // Both buttons proceed only when the box is checked; otherwise a toast says the
                // agreement must be accepted.
                if (agreementCheckBox?.isChecked == true) {
                    LoginPhoneActivity.start(this)
                } else {
                    Toast.makeText(this, "您必须同意我们的用户协议和隐私政策才能继续使用", Toast.LENGTH_LONG).show()
                }
            }
            R.id.btn_register -> {
                if (agreementCheckBox?.isChecked == true) {
                    LoginPhoneActivity.start(this, false)
                } else {
                    Toast.makeText(this, "您必须同意我们的用户协议和隐私政策才能继续使用", Toast.LENGTH_LONG).show()
                }
            }
            // Tapping the agreement text toggles the checkbox, so the label behaves like part of
            // it.
            R.id.tv_agreement -> {
                agreementCheckBox?.let {
                    it.isChecked = !it.isChecked
                }
            }
            R.id.tv_user_agreement -> {
                // Both links are built on RetrofitManager.URL, so they point at the same server as
                // the API calls.
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(RetrofitManager.URL + "/api/sys-manage/user-agreement")))
            }
            R.id.tv_privacy_policy -> {
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(RetrofitManager.URL + "/api/sys-manage/privacy-policy")))
            }
        }
    }

    companion object {
        fun start(context: Context) {
            Intent(context, LoginRegisterActivity::class.java).also {
                context.startActivity(it)
            }
        }

        fun startToMain(context: Context, newUser: Boolean = false) {
            Intent(context, LoginRegisterActivity::class.java).also {
                it.putExtra(FLAG_TO_MAIN, true)
                it.putExtra("new_user", newUser)
                // CLEAR_TOP finishes any activities stacked above an existing instance of this
                // one, such as the login forms, before the intent is delivered.
                it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                context.startActivity(it)
            }
        }

        const val FLAG_TO_MAIN = "flag_to_main"
    }
}
