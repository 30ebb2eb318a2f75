/*
 * Holds the invite-award result for the profile screen and loads it the first time vm is read. The
 * vm getter creates the LiveData once and, when a logged-in user id exists, calls invite. The
 * invite Retrofit callback writes either the parsed body or a locally built status -1 response
 * into that same LiveData. Observers therefore read vm first.
 */
package com.peldevik.planB.ui.profile.award

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import com.peldevik.planB.user.CommonRequest
import com.peldevik.planB.user.UserManager
import com.peldevik.planB.web.http.BaseResponse
import com.peldevik.planB.web.http.RetrofitManager
import com.peldevik.planB.web.http.UserService

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class InviteAwardViewModel : ViewModel() {

    /**
     * Reading this the first time starts the request. Later reads return the same instance without
     * refetching. With no user id, the LiveData stays empty.
     */
    var vm: MutableLiveData<InviteAwardResponse>? = null
        get() {
            if (field == null) {
                field = MutableLiveData()
                UserManager.user?.userId?.apply {
                    invite(this)
                }
            }
            return field
        }


    fun invite(userId: String) {
        // Setting value directly relies on Retrofit delivering Android callbacks on the main
        // thread.
        RetrofitManager.createService(
            RetrofitManager.URL,
            UserService::class.java
        )
            .invite(CommonRequest(userId))
            .enqueue(object : Callback<InviteAwardResponse> {
                override fun onResponse(
                    call: Call<InviteAwardResponse>,
                    response: Response<InviteAwardResponse>
                ) {
                    // A non-2xx reply becomes status -1 with the code in the message. For example,
                    // 500 ends the message with "HTTP code 500".
                    if (response.isSuccessful) {
                        vm?.value = response.body()
                    } else {
                        vm?.value =
                            InviteAwardResponse(-1, "服务器错误 HTTP code ${response.code()}")
                    }
                }

                override fun onFailure(call: Call<InviteAwardResponse>, t: Throwable) {
                    // Network and parse failures also map to status -1, with the throwable's
                    // localized message appended.
                    vm?.value = InviteAwardResponse(-1, "请求失败" + t.localizedMessage)
                }
            })
    }

    data class PickAwardRequest(
        val userId: String,
        val rewardType: String
    )


    class InviteAwardResponse : BaseResponse {
        val data: Data? = null

        /**
         * This constructor lets local error responses be built. Their data stays null.
         */
        constructor(status: Int, message: String) : super(status, message)

        data class Data(
            val userId: String,
            val inviteNum: Int,
            val reward1: Int,
            val reward2: Int,
            val reward3: Int,
            val reward4: Int,
            val reward5: Int
        )
    }
}
