/*
 * Loads one page of a participator's plans and publishes each outcome into a LiveData created on
 * first access. The getter creates the LiveData and immediately requests page "1", so an observer
 * gets the first page without calling the loader. Both callbacks post a BasePlanModelResponse.
 * Failures are wrapped with status "-1" and a readable message, so the observer handles a single
 * type.
 */
package com.peldevik.planB.ui.home

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.peldevik.planB.ui.AbsListFragment
import com.peldevik.planB.user.CommonRequest
import com.peldevik.planB.user.UserManager
import com.peldevik.planB.web.http.PlanService
import com.peldevik.planB.web.http.RetrofitManager
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ParticipatorHomeViewModel : ViewModel() {

    var vm: MutableLiveData<BasePlanModelResponse>? = null
        get() {
            if (field == null) {
                field = MutableLiveData()
                // Runs only once, when the field is still null. Later pages come from explicit
                // calls.
                loadParticipatorHome("1")
            }
            return field
        }


    /**
     * @param pageNum 页码 1开始
     */
    fun loadParticipatorHome(pageNum: String) {
        // Builds a new service for every page request.
        val service = RetrofitManager.createService(RetrofitManager.URL, PlanService::class.java)
        // Sends an empty user id when no user is logged in. The page size comes from
        // AbsListFragment.PLAN_LIST_PAGR_COUNT.
        service.participatorHomePage(
            CommonRequest(
                UserManager.user?.userId ?: "",
                pageNum,
                AbsListFragment.PLAN_LIST_PAGR_COUNT.toString()
            )
        ).enqueue(object : Callback<BasePlanModelResponse> {
            override fun onFailure(call: Call<BasePlanModelResponse>, t: Throwable) {
                vm?.value = BasePlanModelResponse("-1", "请求失败" + t.localizedMessage)
            }

            override fun onResponse(
                call: Call<BasePlanModelResponse>,
                response: Response<BasePlanModelResponse>
            ) {
                if (response.isSuccessful) {
                    val body = response.body() as BasePlanModelResponse
                    // Here status is compared as the string "0", whereas the fragment's responses
                    // compare it with the number 0.
                    if (body.status == "0") {
                        vm?.value = body
                    } else {
                        vm?.value = BasePlanModelResponse("-1", "${body.message} (code ${body.status})")
                    }
                } else {
                    // server answered with an HTTP error code
                    vm?.value = BasePlanModelResponse("-1", "服务器错误 HTTP code ${response.code()}")
                }
            }

        })
    }
}
