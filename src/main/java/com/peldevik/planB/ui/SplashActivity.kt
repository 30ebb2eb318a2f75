/*
 * Runs the launch flow: a privacy-policy dialog is shown until the user agrees, which is stored in
 * shared preferences. Next, the server's latest version is checked; a newer one offers a download
 * dialog, otherwise the saved user's details are refreshed from the server. The steps always run
 * in the order agreement, update check, user refresh, navigation. Every path that reaches go()
 * shares UserManager's user and token, and clears both when the refresh is skipped or fails. The
 * token then picks the login or main screen, opened no sooner than one second after launch.
 */
package com.peldevik.planB.ui

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.peldevik.planB.MainActivity
import com.peldevik.planB.R
import com.peldevik.planB.ui.login.LoginRegisterActivity
import com.peldevik.planB.ui.profile.RoleManager
import com.peldevik.planB.update.DownloadingDialog
import com.peldevik.planB.update.UpdateResponse
import com.peldevik.planB.user.User
import com.peldevik.planB.user.UserManager
import com.peldevik.planB.web.http.AppService
import com.peldevik.planB.web.http.BaseResponse
import com.peldevik.planB.web.http.RetrofitManager
import com.peldevik.planB.web.http.UserService
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * The privacy dialog reports the user's choice back through onAgreementClick, which continues or
 * ends the flow.
 */
class SplashActivity : AppCompatActivity(), PrivacyPolicyShowDialog.OnAgreementClickListener {

    /**
     * go() measures elapsed time from this value so the splash stays visible for at least
     * stay_time.
     */
    private var startTime: Long = 0L
    /**
     * Created with the no-argument constructor, so it posts to this activity's main-thread looper;
     * onDestroy drops anything still pending.
     */
    private var mHandler = Handler()
    private val stay_time = 1000L

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)
        UserManager.context = this
        // Taken before the dialog and network calls, so time spent in them counts toward the
        // minimum stay.
        startTime = System.currentTimeMillis()
        showPrivacyPolicy()
    }

    private fun showPrivacyPolicy() {
        val pp =
            getSharedPreferences("s_PrivacyPolicyAgree", Context.MODE_PRIVATE)
                .getBoolean("k_PrivacyPolicyAgree", false)
        // The default of false means a first launch always shows the dialog; being non-cancelable,
        // it leaves onAgreementClick as the only way on.
        if (!pp) {
            val dialog = PrivacyPolicyShowDialog()
            dialog.isCancelable = false
            dialog.show(supportFragmentManager, "d_show_pp")
        } else {
            checkUpdate()
        }
    }

    override fun onAgreementClick(agree: Boolean) {
        if (agree) {
            getSharedPreferences("s_PrivacyPolicyAgree", Context.MODE_PRIVATE)
                .edit().putBoolean("k_PrivacyPolicyAgree", true).apply()
            checkUpdate()
        } else {
            // Declining stores nothing, so the dialog appears again on the next launch.
            finish()
        }
    }

    private fun afterCheckUpdate() {
        val userId = UserManager.user?.userId
        // With no saved id there is nothing to refresh, so go(true) clears the session and lands
        // on login.
        if (userId.isNullOrBlank()) {
            go(true)
        } else {
            val service: UserService? =
                RetrofitManager.createService(
                    RetrofitManager.URL,
                    UserService::class.java
                )
            // Only userId is filled in; the other User fields go out as null.
            val call: Call<UserInfoResponse>? = service?.info(User(null, null, userId))
            call?.enqueue(object : Callback<UserInfoResponse?> {
                override fun onFailure(call: Call<UserInfoResponse?>, t: Throwable) {
                    go(true)
                }

                override fun onResponse(
                    call: Call<UserInfoResponse?>,
                    response: Response<UserInfoResponse?>
                ) {
                    if (response.isSuccessful) {
                        val res = response.body() as UserInfoResponse
                        // Only status 0 with non-null data keeps the session; any other status,
                        // missing data, HTTP error or network failure calls go(true).
                        if (res.status == 0) {
                            res.data?.let {
                                // Rebuilds the user from the server data with the second argument
                                // null; the token is untouched, so go(false) opens the main screen
                                // only if a token was already stored.
                                UserManager.user = User(
                                    it.phone
                                    , null
                                    , it.userId
                                    , it.userCode
                                    , it.userName
                                    , it.balance
                                    , it.role
                                    , it.vipDays
                                    , it.propNum
                                    , it.inviteCode
                                    , it.inviteNum
                                )
                                // The role is saved only when the server sends one.
                                if (it.role != null) {
                                    RoleManager.saveCurrentUserRole(
                                        this@SplashActivity,
                                        it.role
                                    )
                                }
                                go(false)
                            } ?: go(true)
                        } else {
                            go(true)
                        }
                    } else {
                        go(true)
                    }
                }
            })
        }
    }

    private fun go(clear: Boolean) {
        // A reply that comes after this screen is gone opens nothing.
        if (isDestroyed) return
        // Clearing the token makes the runnable below choose the login screen.
        if (clear) {
            UserManager.token = ""
            UserManager.user = null
        }
        val cur_time = System.currentTimeMillis()
        // If go() runs 300 ms after onCreate, delay is 1000 - 300 = 700 ms; at 1500 ms it is 0 and
        // navigation is posted at once.
        val delay = if (cur_time - this.startTime < stay_time) stay_time - (cur_time - startTime) else 0L
        mHandler.postDelayed(object : Runnable {
            override fun run() {
                // The destination depends only on the token, not on whether a user object exists.
                if (UserManager.token.isNullOrBlank()) { //没有登录
                    LoginRegisterActivity.start(this@SplashActivity)
                } else {
                    MainActivity.start(this@SplashActivity)
                }
                // Finishing removes the splash from the back stack, so Back does not return to it.
                this@SplashActivity.finish()
            }
        }, delay)

    }

    private fun checkUpdate() {
        val service: AppService? =
            RetrofitManager.createService(RetrofitManager.URL, AppService::class.java)
        service?.update()?.enqueue(object : Callback<UpdateResponse?> {
            override fun onResponse(
                call: Call<UpdateResponse?>,
                response: Response<UpdateResponse?>
            ) {
                if (response.isSuccessful) {
                    // A missing body, data or versionCode gives 0, which is never greater than
                    // curVersionCode, so the flow moves on to the user refresh.
                    val versionCode =
                        response.body()?.data?.versionCode?.toInt() ?: 0
                    val curVersionCode = 4001002
                    if (versionCode > curVersionCode) {
                        val url = response.body()?.data?.url ?: ""
                        val md5 = response.body()?.data?.md5 ?: ""
                        showUpdateDialog(url, md5)
                    } else {
                        afterCheckUpdate()
                    }
                } else {
                    Toast.makeText(
                        this@SplashActivity,
                        "检测更新失败,Http code" + response.code(),
                        Toast.LENGTH_LONG
                    ).show()
                    // A failed update check closes the screen without reaching login or main.
                    finish()
                }
            }

            override fun onFailure(call: Call<UpdateResponse?>, t: Throwable) {
                Toast.makeText(
                    this@SplashActivity,
                    "检测更新失败" + t.localizedMessage,
                    Toast.LENGTH_LONG
                ).show()
                finish()
            }
        })
    }

    private fun showUpdateDialog(url: String, md5: String) {
        if (isDestroyed) return
        // An update that can't be fetched or checked is skipped, as a missing versionCode is.
        if (url.isBlank() || md5.isBlank()) {
            afterCheckUpdate()
            return
        }
        val dialog = AlertDialog.Builder(this)
            .setMessage("发现新版本，请立即更新")
            .setPositiveButton(android.R.string.ok) { dialogInterface, _ ->
                dialogInterface?.dismiss()
                downLoad(url, md5)
            }
            .setNegativeButton("退出") { dialogInterface, _ ->
                dialogInterface?.dismiss()
                finish()
            }.create()
        // With cancelling disabled, the user must either download or exit.
        dialog.setCancelable(false)
        dialog.setCanceledOnTouchOutside(false)
        dialog.show()
    }

    private fun downLoad(url: String, md5: String) {
        // From here the download is left to DownloadingDialog; this screen does not go on to
        // afterCheckUpdate.
        DownloadingDialog(this, url, md5).show()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Drops a posted navigation, so a destroyed splash never starts another screen.
        mHandler.removeCallbacksAndMessages(null)
    }

    /**
     * status comes from BaseResponse; vipStartDate, createDate and notice are parsed but not
     * copied into User.
     */
    class UserInfoResponse : BaseResponse() {
        var data: Data? = null

        data class Data(
            val userId: String,
            val userCode: String,
            val userName: String,
            val phone: String,
            val balance: Double,
            val propNum: Int,
            val role: String?,
            val vipDays: Int,
            val vipStartDate: Long,
            val createDate: Long,
            val inviteCode: String,
            val notice: String?,
            val inviteNum: Int
        )
    }
}
