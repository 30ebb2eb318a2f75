/*
 * Submits a plan either by relocking an existing one or by joining through a share code, for the
 * memory-test screens that extend this class. Subclasses carry the plan data as intent extras
 * under the keys declared here. Both the skip menu item and a passed test end in commitPlan.
 * commitPlan picks one of two PlanService calls by the lock-again flag and shows a progress dialog
 * while the call is queued. A zero status returns to MainActivity, and every other outcome is
 * reported with a toast.
 */
package com.peldevik.planB.ui.plan.forget

import android.app.ProgressDialog
import android.content.Context
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.widget.Toast
import com.peldevik.planB.MainActivity
import com.peldevik.planB.R
import com.peldevik.planB.ui.AbsBaseActivity
import com.peldevik.planB.ui.join.JoinFragment
import com.peldevik.planB.user.PlanCommonRequest
import com.peldevik.planB.user.UserManager
import com.peldevik.planB.web.http.BaseResponse
import com.peldevik.planB.web.http.PlanService
import com.peldevik.planB.web.http.RetrofitManager
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

abstract class AbsCodeActivity : AbsBaseActivity() {
    /**
     * These keys must match the string literals that CodeInputActivity.start and
     * CodeShowActivity.start put into the intent, or the reads below return null or false.
     */
    protected val Extra_Plan_Code = "plan_code"
    protected val Extra_Share_Code = "share_code"
    protected val Extra_Plan_Id = "plan_id"
    protected val Extra_Lock_Again = "lock_again"

    /**
     * The dialog of the request commitPlan has running, closed with this screen if it goes first.
     */
    private var commitDialog: ProgressDialog? = null

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.menu_skip, menu)
        return true
    }

    /**
     * The skip item bypasses the memory test and submits at once with whatever plan extras came
     * with this screen's intent; a missing lock-again extra means join.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.menu_skip) {
            val context: AbsCodeActivity = this
            commitPlan(
                context,
                intent.getBooleanExtra(Extra_Lock_Again, false),
                intent.getStringExtra(Extra_Share_Code),
                intent.getStringExtra(Extra_Plan_Code),
                intent.getStringExtra(Extra_Plan_Id)
            )
        }
        return super.onOptionsItemSelected(item)
    }


    /**
     * 重新锁定计划，或加入计划
     *
     * @param context    上下文
     * @param lockAgain  true 时重新锁定，否则加入
     */
    protected fun commitPlan(
        context: Context,
        lockAgain: Boolean,
        shareCode: String?,
        planCode: String?,
        planId: String?
    ) {
        // The indeterminate dialog is created before the request. Each of the four callback
        // outcomes dismisses it first, and onDestroy closes it if the screen goes before the call
        // ends, so it never outlives either.
        val dialog =
            ProgressDialog.show(context, "", "请求中", true).also { commitDialog = it }
        // lockAgain picks the endpoint: true calls relock with the plan id, the current user id
        // and the plan code; false calls joinPlan with the share code and the plan code.
        if (lockAgain) {
            val service = RetrofitManager.createService(
                RetrofitManager.URL,
                PlanService::class.java
            )
            service.relock(
                PlanCommonRequest(
                    null,
                    planId,
                    UserManager.user?.userId,
                    planCode
                )
            ).enqueue(object : Callback<BaseResponse> {
                // Retrofit delivers Android callbacks on the main thread, which is why the dialog
                // and the toasts are touched directly here.
                override fun onResponse(
                    call: Call<BaseResponse>,
                    response: Response<BaseResponse>
                ) {
                    dialog.dismiss()
                    if (response.isSuccessful) {
                        val body = response.body()!!
                        // Only status 0 counts as success. Any other status shows the server's
                        // message with its code; for example, a status of 2 shows "<message> (code
                        // 2)".
                        if (body.status == 0) {
                            Toast.makeText(context, "加入成功", Toast.LENGTH_SHORT).show()
                            MainActivity.start(context = context, toHome = true)
                        } else {
                            Toast.makeText(
                                context,
                                "${body.message} (code ${body.status})",
                                Toast.LENGTH_LONG
                            ).show()
                        }
                    } else {
                        // A non-2xx HTTP answer skips the body and shows only the HTTP code.
                        Toast.makeText(
                            context,
                            "服务器错误 HTTP code ${response.code()}",
                            Toast.LENGTH_LONG
                        ).show()
                    }
                }

                // Network and conversion errors arrive here instead of onResponse.
                override fun onFailure(call: Call<BaseResponse>, t: Throwable) {
                    dialog.dismiss()
                    Toast.makeText(
                        context,
                        "请求失败${t.localizedMessage}",
                        Toast.LENGTH_LONG
                    ).show()
                }
            })
        } else {

            val service = RetrofitManager.createService(
                RetrofitManager.URL,
                PlanService::class.java
            )
            // A missing user becomes an empty user id here, whereas the relock request passes
            // null.
            service.joinPlan(JoinFragment.JoinRequest(UserManager.user?.userId ?: "", shareCode, planCode))
                .enqueue(object : Callback<BaseResponse> {
                    override fun onResponse(
                        call: Call<BaseResponse>,
                        response: Response<BaseResponse>
                    ) {
                        dialog.dismiss()
                        if (response.isSuccessful) {
                            val body = response.body()!!
                            if (body.status == 0) {
                                Toast.makeText(context, "加入成功", Toast.LENGTH_SHORT).show()
                                MainActivity.start(context = context, toHome = true)
                            } else {
                                Toast.makeText(
                                    context,
                                    "${body.message} (code ${body.status})",
                                    Toast.LENGTH_LONG
                                ).show()
                            }
                        } else {
                            Log.e("LoginPhoneActivity", "onResponse failure ${response.code()}")
                            Toast.makeText(
                                context,
                                "服务器错误 HTTP code ${response.code()}",
                                Toast.LENGTH_LONG
                            ).show()
                        }
                    }

                    override fun onFailure(call: Call<BaseResponse>, t: Throwable) {
                        dialog.dismiss()
                        Toast.makeText(
                            context,
                            "请求失败${t.localizedMessage}",
                            Toast.LENGTH_LONG
                        ).show()
                    }
                })
        }
    }

    override fun onDestroy() {
        commitDialog?.dismiss()
        super.onDestroy()
    }
}
