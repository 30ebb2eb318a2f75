/*
 * Fetches one page of the user's plans from the plan service and publishes each outcome through a
 * single LiveData of PlanResponse. Reading plans for the first time creates the LiveData and
 * requests page 1, while later pages come from calling loadPlans directly. Each callback replaces
 * the value rather than appending to it. Every kind of failure becomes a PlanResponse with status
 * "-1" and null data, so observers check status before reading data.
 */
package com.peldevik.planB.ui.plan

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import com.google.gson.annotations.SerializedName
import com.peldevik.planB.ui.AbsListFragment
import com.peldevik.planB.user.CommonRequest
import com.peldevik.planB.user.UserManager
import com.peldevik.planB.web.http.PlanService
import com.peldevik.planB.web.http.RetrofitManager

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class PlanViewModel : ViewModel() {

    // Created on first access, which also loads the first page
    var plans: MutableLiveData<PlanResponse>? = null
        get() {
            if (field == null) {
                field = MutableLiveData()
                loadPlans("1")
            }
            return field
        }

    fun loadPlans(pageNum: String) {

        // 初始化服务
        val planService = RetrofitManager.createService(RetrofitManager.URL, PlanService::class.java)

        // An empty user id is sent when no user is logged in.
        val userId = UserManager.user?.userId ?: ""

        planService.planList(CommonRequest(
            userId = userId,
            pageNum = pageNum,
            pageSize = AbsListFragment.PLAN_LIST_PAGR_COUNT.toString()
        )).enqueue(object : Callback<PlanResponse> {

            override fun onFailure(call: Call<PlanResponse>, t: Throwable) {
                plans?.value = PlanResponse("-1", "请求失败" + t.localizedMessage, null)
            }

            override fun onResponse(call: Call<PlanResponse>, response: Response<PlanResponse>) {
                if (response.isSuccessful) {
                    val planResponse = response.body() as PlanResponse
                    // Only status "0" counts as success. Any other status, such as "3" with
                    // message "busy", is republished as status "-1" with message "busy (code 3)".
                    if ("0" == planResponse.status) {
                        plans?.value = planResponse
                    } else {
                        plans?.value = PlanResponse("-1", planResponse.message + " (code ${planResponse.status})", null)
                    }
                } else {
                    plans?.value = PlanResponse("-1", "服务器错误 HTTP code ${response.code()}", null)
                }
            }


        })
    }

    data class PlanResponse (
        var status: String,
        var message: String?,
        var data: Data?
    )

    /**
     * The JSON field "records" fills plans, while current and pages are passed through as the
     * server sends them.
     */
    data class Data (
        var current: Int,
        var pages: Int,
        @SerializedName("records")
        var plans: List<Plan>?
    )
}
