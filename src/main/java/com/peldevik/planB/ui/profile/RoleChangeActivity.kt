/*
 * Lets the user switch their account between the participant and administrator roles on the
 * server, then mirrors the result on the device. onCreate shows a check mark only beside the role
 * cached by RoleManager. A tap on either role row goes through onClick to changeRole, which sends
 * a UserRole to RoleService asynchronously behind a modal progress dialog. Only a server status of
 * 0 makes the activity store the new role through RoleManager, return RESULT_OK to its caller and
 * close. Every other outcome leaves the cached role as it was and shows a toast.
 */
package com.peldevik.planB.ui.profile

import android.app.Activity
import android.app.ProgressDialog
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar

import com.peldevik.planB.R
import com.peldevik.planB.user.UserManager
import com.peldevik.planB.user.UserManager.USER_ROLE_ADMINISTRATOR
import com.peldevik.planB.user.UserManager.USER_ROLE_PARTICIPATOR
import com.peldevik.planB.web.http.BaseResponse
import com.peldevik.planB.web.http.RetrofitManager
import com.peldevik.planB.web.http.RoleService

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class RoleChangeActivity : AppCompatActivity(), View.OnClickListener {

    /**
     * Check marks beside the two role rows; onCreate hides one of them, so only the cached role's
     * mark is left visible.
     */
    private var participatorCheckImageView: ImageView? = null
    private var adminCheckImageView: ImageView? = null

    companion object {
        const val TAG = "RoleChangeActivity"

        /**
         * Uses request code 1, so the caller gets RESULT_OK in onActivityResult after a successful
         * change, or the default canceled result otherwise.
         */
        fun start(context: Activity) {
            val intent = Intent(context, RoleChangeActivity::class.java)
            context.startActivityForResult(intent, 1)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_role_change)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar?.title = "设置用户角色"
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        participatorCheckImageView = findViewById(R.id.iv_participator_check)
        adminCheckImageView = findViewById(R.id.iv_admin_check)
        // Any cached value other than the participant role counts as administrator here, so in
        // that case the participant mark is the one hidden.
        if (RoleManager.getCurrentUserRole(this) == USER_ROLE_PARTICIPATOR) {
            adminCheckImageView?.visibility = View.GONE
        } else {
            participatorCheckImageView?.visibility = View.GONE
        }
    }

    /**
     * Either row sends a request, even when the tapped role is already the cached one.
     */
    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.roleParticipatorTextView -> {
                changeRole(USER_ROLE_PARTICIPATOR)
            }
            R.id.roleAdministratorTextView -> {
                changeRole(USER_ROLE_ADMINISTRATOR)
            }
        }
    }

    private fun changeRole(targetRole: String) {
        val retrofit = RetrofitManager.createService(RetrofitManager.URL, RoleService::class.java)
        // The dialog is dismissed in both onFailure and onResponse, so it closes however the call
        // ends.
        val progressDialog = ProgressDialog.show(this, "", "请求中", true)
        val call = retrofit.changeRole(UserRole(UserManager.user?.userId ?: "", targetRole))
        // Retrofit runs the call off the main thread and delivers these callbacks on the main
        // thread, so the toasts and finish are safe to call from them.
        call.enqueue(object : Callback<BaseResponse> {
            override fun onFailure(call: Call<BaseResponse>, t: Throwable) {
                Log.e(TAG, "onFailure", t)
                progressDialog.dismiss()
                Toast.makeText(this@RoleChangeActivity, "请求失败" + t.localizedMessage, Toast.LENGTH_LONG).show()
            }

            override fun onResponse(call: Call<BaseResponse>, response: Response<BaseResponse>) {
                progressDialog.dismiss()
                if (response.isSuccessful) {
                    val baseResponse = response.body() as BaseResponse
                    // Saving before finish means RoleManager posts its RoleMessageEvent while this
                    // screen is still open, and before the caller sees RESULT_OK.
                    if (baseResponse.status == 0) {
                        RoleManager.saveCurrentUserRole(this@RoleChangeActivity, targetRole)
                        setResult(Activity.RESULT_OK)
                        finish()
                    } else {
                        // A business-level refusal shows the server's message with its status, for
                        // example "message (code 3)".
                        Toast.makeText(this@RoleChangeActivity, baseResponse.message + " (code " + baseResponse.status + ")", Toast.LENGTH_LONG).show()
                    }
                } else {
                    // Reached for any non-2xx HTTP status; the response body is not read on this
                    // path.
                    Log.e("VerificationActivity", "onResponse failure " + response.code())
                    Toast.makeText(this@RoleChangeActivity, "服务器错误 HTTP code " + response.code(), Toast.LENGTH_LONG).show()
                }
            }
        })
    }

    /**
     * The toolbar up arrow closes the screen without setting a result, the same as back.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                finish()
            }
            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }
}
