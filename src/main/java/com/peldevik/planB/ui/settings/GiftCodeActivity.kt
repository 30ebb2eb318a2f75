/*
 * Reads a gift code from the text field and posts it with the current user's id, while a progress
 * dialog covers the screen until the answer arrives. Status 0 shows success and closes the screen.
 * Any other answer keeps the screen open with a message, so the user can correct the code and try
 * again.
 */
package com.peldevik.planB.ui.settings

import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.Toast

import com.peldevik.planB.R
import com.peldevik.planB.ui.AbsBaseActivity
import com.peldevik.planB.user.UserManager
import com.peldevik.planB.web.http.BaseResponse
import com.peldevik.planB.web.http.RetrofitManager
import com.peldevik.planB.web.http.UserService

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Redeems a gift code: the code is sent to exchange-gift-code and the server's answer is shown.
 */
class GiftCodeActivity : AbsBaseActivity(), View.OnClickListener {

    /**
     * Request body for the redemption. userId is null when no user is stored.
     */
    data class GiftCodePickRequest(val userId: String?, val giftCode: String)

    companion object {
        fun start(context: Context) {
            context.startActivity(Intent(context, GiftCodeActivity::class.java))
        }
    }

    override fun getLayoutId() = R.layout.activity_gift_code

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.title = "兑换码"
    }

    override fun onClick(v: View?) {
        // Only btn_exchange is handled. Clicks on other views are ignored.
        if (v?.id != R.id.btn_exchange) {
            return
        }
        val giftCode = findViewById<EditText>(R.id.et_gift_code).text.toString().trim()
        // The text is trimmed first, so a code made only of spaces counts as empty and nothing is
        // sent.
        if (giftCode.isEmpty()) {
            Toast.makeText(this, "请输入兑换码", Toast.LENGTH_LONG).show()
            return
        }
        // This dialog cannot be cancelled by the user. Both callbacks dismiss it.
        val dialog = ProgressDialog.show(this, "", "请求中", true)
        val service = RetrofitManager.createService(RetrofitManager.URL, UserService::class.java)
        service.pickGiftCode(GiftCodePickRequest(UserManager.user?.userId, giftCode))
            .enqueue(object : Callback<BaseResponse> {
                override fun onResponse(call: Call<BaseResponse>, response: Response<BaseResponse>) {
                    dialog.dismiss()
                    val body = response.body()
                    // An HTTP error or an empty body shows the status code. A non-zero status
                    // shows the server's message and status.
                    if (!response.isSuccessful || body == null) {
                        Toast.makeText(this@GiftCodeActivity, "服务器错误 HTTP code ${response.code()}", Toast.LENGTH_LONG).show()
                    } else if (body.status == 0) {
                        Toast.makeText(this@GiftCodeActivity, "兑换成功", Toast.LENGTH_LONG).show()
                        // Only success closes the screen.
                        finish()
                    } else {
                        Toast.makeText(this@GiftCodeActivity, "${body.message} (code ${body.status})", Toast.LENGTH_LONG).show()
                    }
                }

                // Covers network failures and answers that could not be parsed. The field keeps
                // its text, so the user can try again.
                override fun onFailure(call: Call<BaseResponse>, t: Throwable) {
                    dialog.dismiss()
                    Toast.makeText(this@GiftCodeActivity, "请求失败${t.localizedMessage}", Toast.LENGTH_LONG).show()
                }
            })
    }
}
