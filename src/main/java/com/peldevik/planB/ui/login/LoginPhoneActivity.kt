/*
 * Collects a phone number, plus an invite code when registering, and asks the server to send an
 * SMS verification code. onCreate reads the login or register mode from the launching intent and
 * shapes the screen to match. The Next button is enabled only while the phone field has text.
 * onClick sends the area code returned by AreaCodeSelectActivity through onActivityResult, or +86
 * by default, and on success hands off to VerificationActivity.
 */
package com.peldevik.planB.ui.login

import android.app.Activity
import android.app.ProgressDialog
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast

import com.peldevik.planB.R
import com.peldevik.planB.ui.AbsBaseActivity
import com.peldevik.planB.ui.login.AreaCodeSelectActivity.AreaCode
import com.peldevik.planB.web.http.BaseResponse
import com.peldevik.planB.web.http.RetrofitManager
import com.peldevik.planB.web.http.UserService

import java.util.regex.Pattern

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class LoginPhoneActivity : AbsBaseActivity(), View.OnClickListener {
    /**
     * Null until the picker returns a code; onClick and onActivityResult then fall back to +86.
     */
    private var codeSelected: AreaCode? = null
    private var codeTextView: TextView? = null
    private var phoneNumberEditText: EditText? = null
    private var inviteNumberEditText: EditText? = null
    private var nextButton: Button? = null

    /**
     * True for login, false for registration; set once in onCreate from EXTRA_LOGIN, and login is
     * assumed when the extra is absent.
     */
    private var login = true

    override fun getLayoutId(): Int {
        return R.layout.activity_login_phone
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        login = intent.getBooleanExtra(EXTRA_LOGIN, true)
        codeTextView = findViewById(R.id.tv_code)
        inviteNumberEditText = findViewById(R.id.et_invite_number)
        // Login mode hides the invite-code field, its label and its divider line, since only
        // registration sends an invite code.
        if (login) {
            supportActionBar?.title = "登录"
            inviteNumberEditText?.visibility = View.GONE
            findViewById<View>(R.id.fl_code_line).visibility = View.GONE
            findViewById<View>(R.id.tv_invite_number).visibility = View.GONE
        } else {
            supportActionBar?.title = "注册"
            // Prefill the invite code from the clipboard when it looks like one
            inviteNumberEditText?.post {
                try {
                    val clipboard = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
                    val code = clipboard.text
                    if (Pattern.matches("^[a-z0-9A-Z]+$", code)) {
                        inviteNumberEditText?.setText(code)
                    }
                } catch (e: Exception) {
                    // Any failure while reading or matching the clipboard is logged and leaves the
                    // invite field empty.
                    Log.e("", "", e)
                }
            }
        }
        phoneNumberEditText = findViewById(R.id.et_phone_number)
        phoneNumberEditText?.requestFocus()
        nextButton = findViewById(R.id.btn_next)
        phoneNumberEditText?.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                // Elvis binds before the comparison, so a null or empty field gives 0 > 0 and
                // disables Next, and any typed character enables it.
                nextButton?.isEnabled = s?.length ?: 0 > 0
            }
        })
    }

    override fun onClick(v: View?) {
        if (v?.id == R.id.btn_next) {
            //请求短信验证码
            val phone = phoneNumberEditText?.text?.toString() ?: ""
            val userService = RetrofitManager.createService(RetrofitManager.URL, UserService::class.java)
            // Without a picked code the default "+86" is used; substring(1) strips the leading
            // sign, so "+86" becomes "86" in the request.
            var code = codeSelected?.code ?: "+86"
            code = code.substring(1)
            // Both callbacks dismiss this dialog before doing anything else.
            val progressDialog = ProgressDialog.show(LoginPhoneActivity@this, "", "请求中", true)
            // smsType is "2" for login and "1" for registration; enqueue runs the call
            // asynchronously and Retrofit delivers the callbacks on the main thread.
            userService.verification(VerificationRequest(phone, code, if (login) "2" else "1")).enqueue(object : Callback<BaseResponse> {
                override fun onFailure(call: Call<BaseResponse>, t: Throwable) {
                    Log.e(TAG, "onFailure", t)
                    progressDialog.dismiss()
                    Toast.makeText(this@LoginPhoneActivity, "请求失败" + t.localizedMessage, Toast.LENGTH_LONG).show()

                }

                override fun onResponse(call: Call<BaseResponse>, response: Response<BaseResponse>) {
                    progressDialog.dismiss()
                    // Only HTTP 2xx counts as success here; other codes show the HTTP status,
                    // while the status field in the body decides below whether the code was sent.
                    if (response.isSuccessful) {
                        val body = response.body()
                        val phoneNumber = phoneNumberEditText?.text?.toString() ?: ""
                        // The next screen opens only when the code was sent (status 0); otherwise
                        // the toast shows the server's message and the user stays here.
                        if (body?.status != 0) {
                            Toast.makeText(this@LoginPhoneActivity, body?.message + " (code " + body?.status + ")", Toast.LENGTH_LONG).show()
                        } else {
                            VerificationActivity.start(this@LoginPhoneActivity, code, phoneNumber, login,
                                    inviteNumberEditText?.text.toString())
                        }
                    } else {
                        Log.e(TAG, "onResponse failure " + response.code())
                        Toast.makeText(this@LoginPhoneActivity, "服务器错误 HTTP code " + response.code(), Toast.LENGTH_LONG).show()
                    }
                }
            })
        } else if (v?.id == R.id.ll_area_code) {
            // The request code 100 is not checked in onActivityResult, so any RESULT_OK result is
            // read as an area code.
            startActivityForResult(Intent(this, AreaCodeSelectActivity::class.java), 100)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK) {
            // A result without the "area_code" extra leaves codeSelected null and shows "+86",
            // which matches the default onClick sends.
            val selectedAreaCode = data?.getParcelableExtra<AreaCode>("area_code")
            codeSelected = selectedAreaCode
            codeTextView?.text = selectedAreaCode?.code ?: "+86"
        }
    }

    companion object {
        fun start(context: Context, login: Boolean = true) {
            Intent(context, LoginPhoneActivity::class.java).also {
                it.putExtra(EXTRA_LOGIN, login)
                context.startActivity(it)
            }
        }

        const val EXTRA_LOGIN = "login"
        const val TAG = "LoginPhoneActivity"
    }

    /**
     * countryCode carries no leading '+', and smsType is set as described in onClick.
     */
    data class VerificationRequest(val phone: String, val countryCode: String, val smsType: String)
}
