/*
 * Shows the signed-in user's settings screen: id, nickname, role label and app version, plus rows
 * that open the name and role editors, an about dialog, logout, and the agreement and privacy
 * pages. The nickname is refreshed from the server on every resume through UserService.info, and
 * the same reply replaces UserManager.user. The role label starts from RoleManager and then
 * follows RoleMessageEvent posts, which arrive only between onStart and onStop, while the activity
 * is registered on the default EventBus. Logout notifies the server first, then clears the local
 * token and user whatever the reply.
 */
package com.peldevik.planB.ui.settings

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.TextView

import androidx.appcompat.app.AlertDialog

import com.peldevik.planB.MainActivity
import com.peldevik.planB.R
import com.peldevik.planB.ui.AbsBaseActivity
import com.peldevik.planB.ui.SplashActivity
import com.peldevik.planB.ui.profile.NameActivity
import com.peldevik.planB.ui.profile.RoleChangeActivity
import com.peldevik.planB.ui.profile.RoleManager
import com.peldevik.planB.ui.profile.RoleMessageEvent
import com.peldevik.planB.user.User
import com.peldevik.planB.user.UserManager
import com.peldevik.planB.user.UserManager.USER_ROLE_PARTICIPATOR
import com.peldevik.planB.web.http.BaseResponse
import com.peldevik.planB.web.http.RetrofitManager
import com.peldevik.planB.web.http.UserService

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class SettingsActivity : AbsBaseActivity(), View.OnClickListener {

    /**
     * These are fields because both onRoleChanged and the async info callback write to them after
     * onCreate; they stay null until findViewById runs.
     */
    private var nickNameTextView: TextView? = null
    private var roleTextView: TextView? = null

    override fun getLayoutId(): Int {
        return R.layout.activity_settings
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        supportActionBar?.title = "设置"

        nickNameTextView = findViewById(R.id.nameTextView)
        roleTextView = findViewById(R.id.roleTextView)
        val idTextView: TextView = findViewById(R.id.idTextView)
        // If no user is stored, the text is set to null and the view shows nothing.
        idTextView.text = UserManager.user?.userCode

        // Seeds the label so it is right before any role event arrives.
        this.onRoleChanged(RoleManager.getCurrentUserRole(this))

        val versionTextView: TextView = findViewById(R.id.tv_current_version)
        versionTextView.text = packageManager.getPackageInfo(packageName, 0).versionName
    }

    override fun onStart() {
        super.onStart()
        // This is paired with unregister in onStop, because EventBus throws if the same subscriber
        // is registered twice, so the two calls must stay in matching lifecycle callbacks.
        EventBus.getDefault().register(this)
    }

    /**
     * Delivered on the main thread, so it can write to the TextView directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: RoleMessageEvent) {
        this.onRoleChanged(event.role)
    }

    /**
     * Any role other than USER_ROLE_PARTICIPATOR, including an unexpected or empty value, is shown
     * with the second label.
     */
    private fun onRoleChanged(role : String) {
        if (role == USER_ROLE_PARTICIPATOR)
            roleTextView?.text = "参与者"
        else
            roleTextView?.text = "管理者"
    }


    override fun onResume() {
        super.onResume()
        // Runs on each return to this screen, for example after NameActivity, so an edited
        // nickname shows without restarting.
        obtainUserInfo()
    }

    private fun obtainUserInfo() {
        // Only userId is sent; when UserManager.user is null, the request carries a null id.
        val requestUser = User(
            phone = null,
            smsCode = null,
            userId = UserManager.user?.userId
        )
        val service =
            RetrofitManager.createService(RetrofitManager.URL, UserService::class.java)
        val call = service.info(requestUser)
        call.enqueue(object : Callback<SplashActivity.UserInfoResponse> {
            override fun onResponse(
                call: Call<SplashActivity.UserInfoResponse>,
                response: Response<SplashActivity.UserInfoResponse>
            ) {
                // The stored user and the nickname change only when HTTP succeeds, the body
                // parses, status is 0 and data is non-null; every other outcome leaves them as
                // they were.
                if (response.isSuccessful) {
                    val res: SplashActivity.UserInfoResponse? = response.body()
                    if (res?.status == 0) {
                        val userInfo = res.data
                        // The stored user is rebuilt from the reply rather than merged, so smsCode
                        // becomes null and every other field takes the server's value.
                        if (userInfo != null) {
                            // 更新本地用户信息
                            UserManager.user = (
                                User(
                                    phone = userInfo.phone,
                                    smsCode = null,
                                    userId = userInfo.userId,
                                    userCode = userInfo.userCode,
                                    userName = userInfo.userName,
                                    balance = userInfo.balance,
                                    role = userInfo.role,
                                    vipDays = userInfo.vipDays,
                                    propNum = userInfo.propNum,
                                    inviteCode = userInfo.inviteCode,
                                    inviteNum = userInfo.inviteNum
                                )
                            )
                            // Reads the name back from the user object that was just replaced.
                            nickNameTextView?.text = UserManager.user?.userName
                        }
                    }
                }
            }

            override fun onFailure(call: Call<SplashActivity.UserInfoResponse>, t: Throwable) {
            }
        })
    }


    /**
     * Opens the login flow, then wipes the session; the token is set to an empty string, not null.
     */
    private fun logout() {
        MainActivity.startToLogin(this)
        UserManager.token = ""
        UserManager.user = (null)
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.ll_name -> NameActivity.start(this)
            R.id.ll_role -> RoleChangeActivity.start(this)
            R.id.ll_clear_cache -> {}
            R.id.tv_about -> {
                val builder = AlertDialog.Builder(this)
                builder.setTitle("关于我们").setMessage(
                    """
                            联系方式：
                            QQ：123456789
                            邮箱：contact@mail.example
                            欢迎反馈各种建议以及bug，对于良好的建议我们将回馈现金红包
                            """.trimIndent()
                )
                    .setPositiveButton(android.R.string.ok) { dialog, which -> dialog.dismiss() }
                builder.create().show()
            }
            // The OK handler sends the current token to the logout endpoint and calls logout()
            // from both onResponse and onFailure, so the local session ends even when the server
            // errors or cannot be reached.
            R.id.tv_logout -> {                val builder = AlertDialog.Builder(this)
                builder.setTitle("确定要退出吗？")
                    .setPositiveButton(
                        android.R.string.ok
                    ) { dialog: DialogInterface, _: Int ->
                        dialog.dismiss()
                        // 通知反馈
                        val token = UserManager.token
                        val service = RetrofitManager.createService(
                            RetrofitManager.URL,
                            UserService::class.java
                        )
                        val call = service.logout(LogoutRequest(token))
                        call.enqueue(object : Callback<BaseResponse> {
                            override fun onResponse(
                                call: Call<BaseResponse>,
                                response: Response<BaseResponse>
                            ) {
                                logout()
                            }
                            override fun onFailure(call: Call<BaseResponse>, t: Throwable) {
                                logout()
                            }
                        })
                    }
                    .setNegativeButton(
                        android.R.string.cancel
                    ) { dialog: DialogInterface, _: Int -> dialog.dismiss() }
                    .create()
                    .show()
            }
            R.id.tv_user_agreement -> {
                // A relative path is appended to the API base URL; the page opens in whichever app
                // handles ACTION_VIEW for that address.
                val webUrl = RetrofitManager.URL + "/api/sys-manage/user-agreement"
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(webUrl))
                startActivity(intent)
            }

            R.id.tv_privacy_policy -> {
                val webUrl = RetrofitManager.URL + "/api/sys-manage/privacy-policy"
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(webUrl))
                startActivity(intent)
            }
            else -> {}
        }
    }

    /**
     * The request body for UserService.logout; it carries only the session token.
     */
    data class LogoutRequest(
        var token: String
    )

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        /**
         * Any child result of RESULT_OK closes this screen; other codes, including a cancel, keep
         * it open.
         */
        if (resultCode == Activity.RESULT_OK){
            finish()
        }
    }

    companion object {
        private  val TAG = "SettingsActivity"

        /**
         * Starts the screen with no flags or extras.
         */
        fun start(context: Context) {
            val starter = Intent(context, SettingsActivity::class.java)
            context.startActivity(starter)
        }
    }

    override fun onStop() {
        super.onStop()
        EventBus.getDefault().unregister(this)
    }
}
