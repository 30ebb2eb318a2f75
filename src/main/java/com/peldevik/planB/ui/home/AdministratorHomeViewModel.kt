/*
 * Loads the administrator's home plan list page by page through Retrofit and publishes each result
 * in a LiveData. The first read of vm creates the LiveData and starts loading page "1", and
 * loadAdministratorHome can fetch other pages. Every outcome, success or failure, replaces the
 * LiveData value with a single BasePlanModelResponse.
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

class AdministratorHomeViewModel : ViewModel() {

    /**
     * The field is assigned before loading starts, so when the callbacks read vm they get this
     * same instance and do not trigger a second load.
     */
    var vm: MutableLiveData<BasePlanModelResponse>? = null
        get() {
            return if (null == field) {
                field = MutableLiveData()
                loadAdministratorHome("1")
                field

            } else {
                field
            }
        }

    fun loadAdministratorHome(pageNumber: String) {
        val service = RetrofitManager.createService(
            RetrofitManager.URL,
            PlanService::class.java
        )
        // Sends the user ID (empty when no user is set), the page number and the page size taken
        // from AbsListFragment.
        service.adminHomePage(
            CommonRequest(
                UserManager.user?.userId ?: "",
                pageNumber,
                AbsListFragment.PLAN_LIST_PAGR_COUNT.toString()
            )
        ).enqueue(object : Callback<BasePlanModelResponse> {
            override fun onFailure(call: Call<BasePlanModelResponse>, t: Throwable) {
                // A network failure becomes status "-1" with the exception message. setValue must
                // run on the main thread.
                vm?.setValue(
                    BasePlanModelResponse("-1", "请求失败" + t.localizedMessage)
                )
            }

            override fun onResponse(
                call: Call<BasePlanModelResponse>, response: Response<BasePlanModelResponse>
            ) {
                if (response.isSuccessful) {
                    (response.body() as BasePlanModelResponse).apply {
                        // Only a body with status "0" is published as is. Any other status is
                        // rewritten to "-1", with the original status appended to the message.
                        if (this.status == "0") {
                            vm?.setValue(this)
                        } else {
                            vm?.setValue(
                                BasePlanModelResponse(
                                    "-1", this.message + " (code ${this.status})"
                                )
                            )
                        }
                    }
                } else {
                    vm?.setValue(
                        BasePlanModelResponse(
                            "-1", "服务器错误 HTTP code " + response.code()
                        )
                    )
                }

            }

        })
    }
}
