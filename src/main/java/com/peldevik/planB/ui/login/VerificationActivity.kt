/*
 * Screen where a user types the SMS code sent to a phone number and is then logged in or
 * registered. The start helper packs the area code, number, mode flag and optional invite code
 * into the intent, and onCreate reads them back. onCreate also starts a one-second countdown on
 * the resend button, driven by mHandler and this activity's run, and watches the code field. Once
 * the field holds four or more characters, the phone and code go to the login or register
 * endpoint. A status of 0 stores the token and user in UserManager before moving to the main
 * screen, while tapping the resend button asks for a new code and restarts the countdown.
 */
package com.peldevik.planB.ui.login

import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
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
import com.peldevik.planB.ui.profile.RoleManager
import com.peldevik.planB.user.User
import com.peldevik.planB.user.UserManager
import com.peldevik.planB.web.http.BaseResponse
import com.peldevik.planB.web.http.LoginResponse
import com.peldevik.planB.web.http.RetrofitManager
import com.peldevik.planB.web.http.UserService

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class VerificationActivity : AbsBaseActivity(), View.OnClickListener, Runnable {
    companion object {
        const val TAG = "VerificationActivity"

        const val EXTRA_PHONE_AREA_CODE = "phone_area_code"
        const val EXTRA_PHONE_NUMBER = "phone_number"
        const val EXTRA_INVITE_CODE = "invite_code"

        /**
         * login defaults to true, so callers that omit it open the login flow. The mode is stored
         * under the literal key "login", which onCreate reads back with the same key and the same
         * default. inviteCode may be null and is only read in the registration branch.
         */
        public fun start(context: Context, areaCode: String, phoneNumber: String, login: Boolean = true, inviteCode: String?) {
            val intent = Intent(context, VerificationActivity::class.java)
            intent.putExtra(EXTRA_PHONE_AREA_CODE, areaCode)
            intent.putExtra(EXTRA_PHONE_NUMBER, phoneNumber)
            intent.putExtra("login", login)
            intent.putExtra(EXTRA_INVITE_CODE, inviteCode)
            context.startActivity(intent)
        }
    }

    private var verificationEditText: EditText? = null
    private var verificationButton: Button? = null
    /**
     * Created by the field initializer, so it posts to the looper of the thread constructing the
     * activity. run is posted on it as this activity's Runnable, and onDestroy clears all its
     * pending posts.
     */
    private var mHandler: Handler = Handler()
    /**
     * Seconds left before resending is allowed. run lowers it once per tick and resets it to 60
     * when it reaches 0, so the next countdown starts full.
     */
    private var reVerificationCount = 60
    var login = false
    var phoneNumber = ""

    override fun getLayoutId(): Int {
        return R.layout.activity_verification
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        supportActionBar?.setTitle("发送验证码");

        verificationEditText = findViewById<EditText>(R.id.et_verification_number)
        verificationButton = findViewById<Button>(R.id.btn_verification)
        verificationEditText?.requestFocus()
        login = intent.getBooleanExtra("login", true)
        phoneNumber = intent.getStringExtra(EXTRA_PHONE_NUMBER) ?: ""
        val phoneTextView = findViewById<TextView>(R.id.tv_phone)
        phoneTextView.text = phoneNumber
        // Starts the countdown as soon as the screen opens, without any tap on the resend button.
        mHandler.postDelayed(this, 1000)

        val service = RetrofitManager.createService(RetrofitManager.URL, UserService::class.java)
        // Submits login or registration as soon as the code has 4 characters
        verificationEditText?.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                // Every edit that leaves exactly four characters starts a new request; other
                // lengths, including a null Editable, do nothing.
                if ((s?.length ?: 0) != 4) return
                val user = User(phoneNumber, s?.toString())
                // The dialog is indeterminate and is dismissed at the start of both callbacks of
                // either request, whatever the outcome.
                val dialog = ProgressDialog.show(this@VerificationActivity, "", "请求中", true)
                if (login) {
                    service.login(user).enqueue(object : Callback<LoginResponse> {
                        override fun onFailure(call: Call<LoginResponse>, t: Throwable) {
                            Log.e(TAG, "onFailure", t)
                            dialog.dismiss()
                            Toast.makeText(this@VerificationActivity, "请求失败${t.localizedMessage}", Toast.LENGTH_LONG).show()
                        }

                        override fun onResponse(call: Call<LoginResponse>, response: Response<LoginResponse>) {
                            dialog.dismiss()
                            if (response.isSuccessful) {
                                val res = response.body()!!
                                // Status 0 in the body means success. Any other status shows the
                                // server's message and code and keeps the user on this screen.
                                if (res.status == 0) {
                                    // The token is replaced only when one is present, while user
                                    // is assigned even when userInfo is null. The role is saved
                                    // only if the user has one.
                                    res.data?.token?.let { UserManager.token = it }
                                    UserManager.user = res.data?.userInfo
                                    UserManager.user?.role?.let {
                                        RoleManager.saveCurrentUserRole(this@VerificationActivity, it)
                                    }
                                    LoginRegisterActivity.startToMain(this@VerificationActivity)
                                } else {
                                    Toast.makeText(this@VerificationActivity, "${res.message} (code ${res.status})", Toast.LENGTH_LONG).show()
                                }
                            } else {
                                Log.e(TAG, "onResponse failure ${response.code()}")
                                Toast.makeText(this@VerificationActivity, "服务器错误 HTTP code ${response.code()}", Toast.LENGTH_LONG).show()
                            }
                        }
                    })
                } else {
                    // The inviteCode given to start, which may be null.
                    user.inviteCode = intent.getStringExtra(EXTRA_INVITE_CODE)
                    service.register(user).enqueue(object : Callback<LoginResponse?> {
                        override fun onFailure(call: Call<LoginResponse?>, t: Throwable) {
                            Log.e(TAG, "onFailure", t)
                            dialog.dismiss()
                            Toast.makeText(this@VerificationActivity, "请求失败${t.localizedMessage}", Toast.LENGTH_LONG).show()
                        }

                        override fun onResponse(call: Call<LoginResponse?>, response: Response<LoginResponse?>) {
                            dialog.dismiss()
                            if (response.isSuccessful) {
                                val res = response.body()!!
                                if (res.status == 0) {
                                    if (res.status == 0) {
                                        res.data?.token?.let { UserManager.token = it }
                                        UserManager.user = res.data?.userInfo
                                        // Unlike login, registration saves no role and passes true
                                        // to startToMain.
                                        LoginRegisterActivity.startToMain(this@VerificationActivity, true)
                                    }
                                } else {
                                    Toast.makeText(this@VerificationActivity, "${res.message} (code ${res.status})", Toast.LENGTH_LONG).show()
                                }
                            } else {
                                Log.e(TAG, "onResponse failure ${response.code()}")
                                Toast.makeText(this@VerificationActivity, "服务器错误 HTTP code ${response.code()}", Toast.LENGTH_LONG).show()
                            }
                        }
                    })
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }
        })
    }

    /**
     * One countdown tick. Example: from 60, the first tick shows 59 and schedules the next one.
     * After the 60th tick the count hits 0, the label becomes the plain resend text, the button is
     * enabled and no further tick is posted.
     */
    override fun run() {
        reVerificationCount -= 1
        if (reVerificationCount <= 0) {
            reVerificationCount = 60
            verificationButton?.text = "重新获取"
            verificationButton?.isEnabled = true
        } else {
            verificationButton?.text = "重新获取（${reVerificationCount}）"
            mHandler.postDelayed(this, 1000)
        }
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            // Opens the help screen on top of this one without finishing it.
            R.id.tv_cannot_login -> {
                startActivity(Intent(this, LoginHelperActivity::class.java))
            }
            R.id.btn_verification -> {
                val service = RetrofitManager.createService(RetrofitManager.URL, UserService::class.java)
                val dialog = ProgressDialog.show(this, "", "请求中", true)
                // Asks for a new code for the current number and the area code from the intent,
                // sending "2" in login mode and "1" otherwise.
                val call = service.verification(LoginPhoneActivity.VerificationRequest(phoneNumber, intent.getStringExtra(EXTRA_PHONE_AREA_CODE), if (login) "2" else "1"))
                call.enqueue(object : Callback<BaseResponse?> {
                    override fun onFailure(call: Call<BaseResponse?>, t: Throwable) {
                        Log.e("LoginPhoneActivity", "onFailure", t)
                        dialog.dismiss()
                        Toast.makeText(this@VerificationActivity, "请求失败${t.localizedMessage}", Toast.LENGTH_LONG).show()
                    }

                    override fun onResponse(call: Call<BaseResponse?>?, response: Response<BaseResponse?>) {
                        dialog.dismiss()
                        if (response.isSuccessful) {
                            val res = response.body()
                            // Only status 0 disables the button and restarts the countdown. Other
                            // statuses show the server's message and status code.
                            if (res?.status ?: -1 == 0) {
                                verificationButton?.isEnabled = false
                                verificationButton?.text = "重新获取（$reVerificationCount）"
                                // Restarts the ticks. The label first shows the current count,
                                // which is 60 after a finished countdown.
                                mHandler.postDelayed(this@VerificationActivity, 1000)
                            } else {
                                Toast.makeText(this@VerificationActivity, "${res?.message} (code ${res?.status})", Toast.LENGTH_LONG).show()
                            }
                        } else {
                            Log.e("LoginPhoneActivity", "onResponse failure ${response.code()}")
                            Toast.makeText(this@VerificationActivity, "服务器错误 HTTP code ${response.code()}", Toast.LENGTH_LONG).show()
                        }
                    }
                })
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Removes pending run posts so that no tick touches the button after the activity is gone.
        mHandler.removeCallbacksAndMessages(null)
    }
}
