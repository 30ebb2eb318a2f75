/*
 * Loads one plan's details from the server by the "plan_id" argument, passes them to the subclass
 * through doView, and manages the forced-unlock option for participators. When the view is created
 * the force-unlock text is hidden and a plan request is sent. The response decides whether that
 * text is shown or whether a once-per-second countdown starts, with the fragment itself posted to
 * mHandler as the Runnable. Tapping the text asks for confirmation and sends a force-unlock
 * request, and success fetches the plan again. A finished countdown posts a RefreshEvent on
 * EventBus, and onDestroyView removes pending callbacks so the countdown stops with the view.
 */
package com.peldevik.planB.ui.home.more

import android.app.ProgressDialog
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.View
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment

import com.peldevik.planB.R
import com.peldevik.planB.ui.home.AbsHomeFragment
import com.peldevik.planB.ui.plan.PlanDetail
import com.peldevik.planB.ui.plan.PlanDetailResponse
import com.peldevik.planB.ui.profile.RoleManager
import com.peldevik.planB.user.PlanCommonRequest
import com.peldevik.planB.user.UserManager
import com.peldevik.planB.user.UserManager.USER_ROLE_PARTICIPATOR
import com.peldevik.planB.web.http.BaseResponse
import com.peldevik.planB.web.http.BluetoothLockService
import com.peldevik.planB.web.http.PlanService
import com.peldevik.planB.web.http.RetrofitManager

import org.greenrobot.eventbus.EventBus

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

abstract class AbsInfoFragment : Fragment(), View.OnClickListener, Runnable {

    companion object {
        const val TAG = "AbsInfoFragment"
    }

    /**
     * Found in onViewCreated from the subclass layout; every use goes through ?. so they may stay
     * null.
     */
    protected var forceUnlockTextView: TextView? = null
    protected var forceLeftTimeTextView: TextView? = null

    /**
     * Seconds left on the forced-unlock countdown; set from playerForceEndCountDown and lowered by
     * one on each run call.
     */
    private var totalTime = 0
    /**
     * Bound to the Looper of the thread that builds the fragment; run re-posts itself here every
     * 1000 ms.
     */
    private var mHandler: Handler = Handler()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        forceUnlockTextView = view.findViewById(R.id.tv_force_unlock)
        forceLeftTimeTextView = view.findViewById(R.id.tv_force_left_time)
        forceUnlockTextView?.setOnClickListener(this )

        // Stays hidden until a plan response shows that this participator may request a forced
        // unlock.
        forceUnlockTextView?.visibility = View.GONE

        // Runs on every view creation, so a recreated view gets fresh plan data and countdown.
        obtainPlanInfo()
    }

    /**
     * Also called after a successful force-unlock request. Each path dismisses the progress dialog
     * before checking the view, so the dialog never outlives the request.
     */
    fun obtainPlanInfo() {

        val processDialog = ProgressDialog.show(activity, "", "请求中", true)

        val service = RetrofitManager.createService(RetrofitManager.URL, PlanService::class.java)

        // With no arguments the plan id is sent as null.
        val requestBody = PlanCommonRequest(null, planId = arguments?.getString("plan_id"))
        service.infoPlan(requestBody).enqueue(object : Callback<PlanDetailResponse> {
            override fun onFailure(call: Call<PlanDetailResponse>, t: Throwable) {
                Log.e(TAG, "onFailure", t)
                processDialog.dismiss()
                // An answer that comes after the page's view is gone shows and starts nothing.
                if (view == null) return

                Toast.makeText(activity, "请求失败" + t.localizedMessage, Toast.LENGTH_LONG).show()
            }

            override fun onResponse(
                call: Call<PlanDetailResponse>,
                response: Response<PlanDetailResponse>
            ) {
                processDialog.dismiss()
                if (view == null) return

                if (response.isSuccessful) {
                    (response.body() as PlanDetailResponse).apply {
                        // A status of "0" with non-null data is the only path that reaches doView.
                        if (status == "0") {
                            val data = this.data
                            if (data != null) {

                                // Forced-unlock state only applies to players of manager-held plans of code type 3 or 4
                                if (RoleManager.getCurrentUserRole(requireActivity()) == USER_ROLE_PARTICIPATOR &&
                                    (data.codeType == "3" || data.codeType == "4")) {
                                    // With a blank managerId neither branch runs, so the
                                    // force-unlock text keeps whatever visibility it already had.
                                    if (!data.managerId.isNullOrBlank()) {
                                        // Flag "1" hides the request action and starts the
                                        // countdown from the server's remaining seconds. Any other
                                        // flag shows the action.
                                        if (data.playerForceEndFlag == "1") {
                                            forceUnlockTextView?.visibility = View.GONE
                                            totalTime = data.playerForceEndCountDown
                                            // post runs the first tick on a later turn of the
                                            // message loop, and each tick schedules the next.
                                            mHandler.post(this@AbsInfoFragment)
                                        } else {
                                            forceUnlockTextView?.visibility = View.VISIBLE
                                        }
                                    }
                                }

                                // Runs for every role and code type once data is present, after
                                // the forced-unlock state is set.
                                doView(data)
                            }
                            else {
                                Toast.makeText(activity, "无数据", Toast.LENGTH_LONG).show()
                            }
                        } else {
                            Toast.makeText(activity, "$message (code $status)", Toast.LENGTH_LONG)
                                .show()
                        }
                    }
                } else {
                    Log.e("LoginPhoneActivity", "onResponse failure ${response.code()}")
                    Toast.makeText(activity, "服务器错误 HTTP code ${response.code()}", Toast.LENGTH_LONG).show()
                }
            }
        })
    }

    /**
     * Fills the subclass's own views from the plan details; only called while the view exists.
     */
    abstract fun doView(participator: PlanDetail)

    /**
     * Example: totalTime 3725 gives hour 1, left 125, min 2, sec 5, shown as 01时02分05秒后开锁. Then
     * totalTime becomes 3724 and the next tick is queued. At 0 or below the text is cleared, a
     * RefreshEvent is posted, and no tick is queued.
     */
    override fun run() {
        if (totalTime <= 0) {
            forceLeftTimeTextView?.text = ""
            EventBus.getDefault().post(AbsHomeFragment.RefreshEvent())
            return
        }
        val hour = totalTime / 60 / 60
        val left = totalTime - hour * 60 * 60
        val min = left / 60
        // Equals left minus min * 60, the seconds within the current minute.
        val sec = totalTime - hour * 60 * 60 - min * 60

        forceLeftTimeTextView?.text = String.format("%02d时%02d分%02d秒后开锁", hour, min, sec)

        totalTime -= 1
        mHandler.postDelayed(this, 1000)
    }

    /**
     * Only the force-unlock text is handled. Other ids fall through the when and do nothing.
     */
    override fun onClick(v: View?) {
        when(v?.id) {
            R.id.tv_force_unlock -> {
                // The request is sent only after the user confirms, and cancel just closes the
                // dialog.
                AlertDialog.Builder(requireContext()).setMessage("申请强制开锁需等待3天，三天后自动开锁，但开锁后此计划中的蓝牙设备将随机冻结7-14天，期间无法使用")
                    .setPositiveButton(android.R.string.ok) { dialog, _ ->
                        dialog.dismiss()

                        val processDialog =
                            ProgressDialog.show(activity, "", "请求中", true)

                        val service = RetrofitManager.createService(
                            RetrofitManager.URL,
                            BluetoothLockService::class.java
                        )
                        // Built from the plan_id argument and the current user's id, with the
                        // other fields null.
                        val requestBody = PlanCommonRequest(
                            null,
                            arguments?.getString("plan_id"),
                            UserManager.user?.userId,
                            null
                        )
                        service.forceUnlock(requestBody)
                            .enqueue(object : Callback<BaseResponse> {
                                override fun onFailure(
                                    call: Call<BaseResponse>,
                                    t: Throwable
                                ) {
                                    Log.e(TAG, "onFailure", t)
                                    processDialog.dismiss()
                                    if (view == null) return

                                    Toast.makeText(
                                        activity,
                                        "请求失败" + t.localizedMessage,
                                        Toast.LENGTH_LONG
                                    ).show()
                                }

                                override fun onResponse(
                                    call: Call<BaseResponse>,
                                    response: Response<BaseResponse>
                                ) {
                                    processDialog.dismiss()
                                    if (view == null) return

                                    if (response.isSuccessful) {
                                        val body = response.body()
                                        // Status 0 fetches the plan again, so the response can
                                        // hide the action and start the countdown.
                                        if (body?.status == 0) {
                                            obtainPlanInfo()
                                        } else {
                                            Toast.makeText(
                                                activity,
                                                "${body?.message} (code ${body?.status})",
                                                Toast.LENGTH_LONG
                                            )
                                                .show()
                                        }
                                    } else {
                                        Log.e(
                                            "LoginPhoneActivity",
                                            "onResponse failure ${response.code()}"
                                        )
                                        Toast.makeText(
                                            activity,
                                            "服务器错误 HTTP code ${response.code()}",
                                            Toast.LENGTH_LONG
                                        ).show()
                                    }
                                }
                            })
                    }
                    .setNegativeButton(android.R.string.cancel) { dialog, _ ->
                        dialog.dismiss()
                    }
                    .create()
                    .show()
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()

        // Removes every pending message, including the countdown tick, so run never writes to
        // views of a destroyed layout. totalTime is kept but is reset by the next plan response.
        mHandler.removeCallbacksAndMessages(null)
    }
}
