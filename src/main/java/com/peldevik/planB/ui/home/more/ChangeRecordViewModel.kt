/*
 * Fetches a plan's change records over Retrofit and publishes each outcome through one LiveData. A
 * successful body passes through unchanged. Server errors, HTTP errors and transport failures each
 * become a RecordResponse without data, with "-1" marking the failures detected on the client
 * side. The observer therefore needs only the status to decide what to show.
 */
package com.peldevik.planB.ui.home.more

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import com.peldevik.planB.user.UserManager
import com.peldevik.planB.web.http.PlanService
import com.peldevik.planB.web.http.RetrofitManager

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ChangeRecordViewModel(private val planId: String) : ViewModel() {
    // Created on first access, which also triggers the initial load
    var vm: MutableLiveData<RecordResponse>? = null
        get() {
            if (field == null) {
                field = MutableLiveData<RecordResponse>()
                loadRecords(planId)
            }
            return field
        }

    /**
     * Each call sends a new request with the argument's plan id, not the constructor's. countDown
     * is null here, and userId is null when no user is set.
     */
    fun loadRecords(planId: String) {
        val user = UserManager.user
        RetrofitManager.createService(
            RetrofitManager.URL,
            PlanService::class.java
        ).planChangeRecord(
            RecordRequest(
                planId,
                null,
                user?.userId
            )
        )
            .enqueue(object : Callback<RecordResponse> {
                override fun onFailure(call: Call<RecordResponse>, t: Throwable) {
                    vm?.value = RecordResponse("-1", "请求失败" + t.localizedMessage)
                }

                override fun onResponse(
                    call: Call<RecordResponse>,
                    response: Response<RecordResponse>
                ) {
                    if (response.isSuccessful) {
                        val result = response.body() as RecordResponse
                        if (result.status == "0") {
                            vm?.value = result
                        } else {
                            // Server-side errors keep their status and message; the observer shows
                            // both.
                            vm?.value = RecordResponse(result.status, result.message)
                        }
                    } else {
                        // The body of a non-2xx response is not read; only the HTTP code reaches
                        // the user.
                        vm?.value = RecordResponse("-1", "服务器错误 HTTP code ${response.code()}")
                    }

                }
            })
    }

    data class RecordRequest(
        val planId: String,
        val countDown: Int? = null,
        val userId: String? = null
    )

    /**
     * Both this class and the fragment treat status "0" as success, and data is filled only on
     * that path.
     */
    data class RecordResponse(
        var status: String,
        var message: String?,
        var data: List<Record>? = null
    )

    data class Record(
        var type: String,
        var log: String,
        val userName: String,
        var createDate: String
    )
}
