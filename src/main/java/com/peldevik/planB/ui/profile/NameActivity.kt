/*
 * Lets the user edit their nick name. onCreate fills the field from UserManager's current user,
 * and a click on the save button sends the new name through UserService.modifyNickName
 * asynchronously. A progress dialog stays up until the Retrofit callback fires. Only an HTTP
 * success whose body has status 0 writes the name back into UserManager.user and closes the
 * screen; every other outcome shows a toast and leaves the screen open for another try.
 */
package com.peldevik.planB.ui.profile

import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.EditText
import android.widget.Toast

import com.peldevik.planB.R
import com.peldevik.planB.ui.AbsBaseActivity
import com.peldevik.planB.user.User
import com.peldevik.planB.user.UserManager
import com.peldevik.planB.web.http.BaseResponse
import com.peldevik.planB.web.http.RetrofitManager
import com.peldevik.planB.web.http.UserService

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class NameActivity : AbsBaseActivity(), View.OnClickListener {
    private var nameEditText: EditText? = null

    override fun getLayoutId(): Int {
        return R.layout.activity_name
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        supportActionBar?.title = "修改昵称"
        nameEditText = findViewById(R.id.et_nick_name)
        nameEditText?.requestFocus()
        // Falls back to an empty field when there is no current user or the user has no name.
        nameEditText?.setText(UserManager.user?.userName?:"")
        // Puts the cursor after the last character, so a 5-character name gives index 5 and typing
        // appends to it.
        nameEditText?.setSelection((nameEditText?.text ?: "").toString().length)
    }

    override fun onClick(v: View?) {
        // Only btn_save is handled; clicks from any other view id fall through and do nothing.
        when(v?.id) {
            R.id.btn_save -> {
                val newName = nameEditText?.text?.toString() ?: ""
                // Only an empty string is rejected; a name made of spaces is still sent.
                if (newName.isEmpty()) {
                    Toast.makeText(this, "请输入用户昵称", Toast.LENGTH_LONG).show()
                    return
                }
                val service = RetrofitManager.createService(RetrofitManager.URL, UserService::class.java)
                val pg = ProgressDialog.show(this, "", "请求中", true)
                // Only the user id and the new nick name are sent
                service.modifyNickName(
                    User(
                        "",
                        null,
                        UserManager.user?.userId,
                        null,
                        newName
                    )
                ).enqueue(object : Callback<BaseResponse> {
                    override fun onResponse(call: Call<BaseResponse>, response: Response<BaseResponse>) {
                        pg.dismiss()
                        if (response.isSuccessful) {
                            val res = response.body() as BaseResponse
                            // Status 0 is the only value treated as success; any other status
                            // shows the server message together with its code.
                            if (res.status == 0) {
                                Toast.makeText(this@NameActivity, "保存成功", Toast.LENGTH_SHORT).show()
                                // The user is changed in place and then assigned back, so the
                                // update goes through the UserManager.user property; with no user,
                                // null is assigned back.
                                val user = UserManager.user
                                user?.userName = newName
                                UserManager.user = user
                                finish()
                            }else {
                                Toast.makeText(this@NameActivity, "${res.message} (code ${res.status})", Toast.LENGTH_LONG).show()
                            }
                        }else {
                            Log.e(TAG, "onResponse failure ${response.code()}")
                            Toast.makeText(this@NameActivity, "服务器错误 HTTP code ${response.code()}", Toast.LENGTH_LONG).show()
                        }
                    }

                    // Retrofit calls this when no HTTP response arrives, such as a network error,
                    // so the dialog must be dismissed here too.
                    override fun onFailure(call: Call<BaseResponse>, t: Throwable) {
                        Log.e(TAG, "onFailure", t)
                        pg.dismiss()
                        Toast.makeText(this@NameActivity, "请求失败${t.localizedMessage}", Toast.LENGTH_LONG).show()
                    }
                })

            }
        }
    }

    companion object {
        const val TAG = "NameActivity"

        /**
         * Takes no extras because the current name is read from UserManager in onCreate.
         */
        fun start(context: Context) {
            context.startActivity(Intent(context, NameActivity::class.java))
        }
    }
}
