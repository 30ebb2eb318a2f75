/*
 * Base list screen for plans that loads pages of plan records and runs per-item actions through
 * confirmation dialogs and Retrofit calls. Subclasses supply the loading (refreshByEvent), the
 * role check (isRoleAdmin) and the permanent unlock; each call that succeeds ends in
 * refreshByEvent so the list is reloaded. ui turns a page response into list and empty-view state.
 * EventBus registration and a one-second redraw loop both start in onViewCreated and must be
 * undone in onDestroyView, which shares the main-thread Handler and pageIndex with them.
 */
package com.peldevik.planB.ui.home

import android.app.ProgressDialog
import android.content.DialogInterface
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView

import com.peldevik.planB.ui.AbsListFragment
import com.peldevik.planB.ui.home.more.ChangeRecordViewModel
import com.peldevik.planB.ui.home.more.MoreActivity
import com.peldevik.planB.ui.plan.RandomNumberActivity
import com.peldevik.planB.ui.plan.picture.PictureTakeActivity
import com.peldevik.planB.ui.profile.RoleManager
import com.peldevik.planB.ui.profile.bluetooth.lock.LockManagerActivity
import com.peldevik.planB.user.PlanCommonRequest
import com.peldevik.planB.user.UserManager
import com.peldevik.planB.user.UserManager.USER_ROLE_PARTICIPATOR
import com.peldevik.planB.web.http.BaseResponse
import com.peldevik.planB.web.http.PlanService
import com.peldevik.planB.web.http.RetrofitManager

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Acts as the adapter's item-action listener and as the Runnable for the periodic redraw, so the
 * same instance is posted to the Handler and removed from it.
 */
abstract class AbsHomeFragment<V : RecyclerView.ViewHolder> : AbsListFragment<BasePlanModel, V>(),
    AbsHomeListAdapter.OnItemActionClickListener<BasePlanModel>, Runnable {
    /**
     * Bound to the main looper, so run and its notifyDataSetChanged always execute on the UI
     * thread.
     */
    private val mHandler = Handler(Looper.getMainLooper())
    /**
     * Starts at 1 and is set back to 1 in onDestroyView, so a recreated view begins again from the
     * first page; subclasses can read and change it.
     */
    protected var pageIndex = 1
    /**
     * Built once per fragment instance in init and used by the delete and cancel calls;
     * unlockTemporaryInternal and relock build their own service instead.
     */
    protected val service: PlanService

    init {
        service = RetrofitManager.createService(RetrofitManager.URL, PlanService::class.java)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Registering here and unregistering in onDestroyView keeps one registration per view;
        // EventBus throws if the same subscriber is registered twice.
        EventBus.getDefault().register(this)

        // Starts the one-second redraw loop; run reposts itself, so only onDestroyView stops it.
        mHandler.postDelayed(this, 1000)
    }

    /**
     * Must be called with a page response on the main thread. A status other than "0" clears the
     * list and shows the server message with its code.
     */
    protected fun ui(response: BasePlanModelResponse) {
        if (response.status != "0") {
            contentEmptyView?.visibility = View.VISIBLE
            setItems(null)
            Toast.makeText(
                activity,
                response.message + " (code " + response.status + ")",
                Toast.LENGTH_LONG
            ).show()
        } else {
            // A null data or records counts as zero records, and a missing current counts as 0.
            val listSize = response.data?.records?.size ?: 0
            if (listSize > 0) {
                contentEmptyView?.visibility = View.GONE
                // Any page after the first is appended: records=5, current=2 goes to addItems,
                // while current=1 goes to setItems.
                if ((response.data?.current ?: 0) > 1) {
                    addItems(response.data?.records ?: emptyList())
                } else {
                    setItems(response.data?.records?.toMutableList())
                }
            } else if (listSize == 0 && (response.data?.current ?: 0) == 1) {
                contentEmptyView?.visibility = View.VISIBLE
                setItems(null)
            } else {
                // An empty page past the first: current=3, pages=3 keeps the list and only shows a
                // toast, while current=2, pages=3 clears it. With data null, current 0 is at least
                // the default -1, so only the toast appears.
                if ((response.data?.current ?: 0) >= (response.data?.pages ?: -1)) {
                    Toast.makeText(activity, "没有更多数据", Toast.LENGTH_SHORT)
                        .show()
                } else {
                    contentEmptyView?.visibility = View.VISIBLE
                    setItems(null)
                }
            }
        }
        // Runs on every path, including errors, so the refresh and load-more indicators are always
        // stopped.
        notifyDataSetChanged()
        refreshLayout?.finishRefresh()
        refreshLayout?.finishLoadMore()
    }

    abstract fun refreshByEvent()

    /**
     * Pull-to-refresh and the EventBus refresh share one loading path supplied by the subclass.
     */
    override fun refresh() {
        refreshByEvent()
    }

    override fun onMoreClick(item: BasePlanModel) {
        activity?.let { MoreActivity.start(it, item) }
    }

    override fun onDeleteClick(item: BasePlanModel) {
        // A participator cannot delete a type "3" plan while its status is "1"; only an OK dialog
        // is shown and no request is made.
        if (item.planCodeType == "3" && item.status == "1" && RoleManager.getCurrentUserRole(requireContext()) == USER_ROLE_PARTICIPATOR) {
            activity?.let {
                AlertDialog.Builder(it)
                    .setMessage("计划未结束，无法删除计划")
                    .setPositiveButton(android.R.string.ok) { di: DialogInterface?, which: Int -> di?.dismiss() }
                    .create()
                    .show()
            }
            return
        }
        // The confirmation text depends on status: "1" and "7" each get their own warning and any
        // other status gets a general prompt.
        val message = when (item.status) {
            "1" -> "删除未结束的锁将不会显示密码，是否直接删除"
            "7" -> "删除锁将不会显示密码，是否直接删除？"
            else -> "要直接删除该锁吗？"
        }
        activity?.let {
            AlertDialog.Builder(it)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok) { dialog: DialogInterface?, which: Int ->
                    dialog?.dismiss()
                    // Statuses "1" and "7" are cancelled first and then deleted; any other status,
                    // for example "2", is deleted directly.
                    if (item.status != "1" && item.status != "7") {
                        deletePlan(item)
                    } else {
                        // cancelAndDelete calls deletePlan only after the cancel succeeds, so a
                        // failed cancel leaves the plan in place.
                        cancelAndDelete(item)
                    }
                }
                .setNegativeButton(android.R.string.cancel) { dialog: DialogInterface, which: Int -> dialog.dismiss() }
                .create()
                .show()
        }
    }

    /**
     * Picks the admin or participator cancel endpoint through isRoleAdmin and, on body status 0,
     * chains into deletePlan, which opens its own progress dialog.
     */
    private fun cancelAndDelete(item: BasePlanModel) {
        val call: Call<BaseResponse> =
            if (isRoleAdmin()) service.adminCancelPlan(ChangeRecordViewModel.RecordRequest(item.planId)) else service.participatorCancelPlan(
                ChangeRecordViewModel.RecordRequest(item.planId)
            )

        // The indeterminate progress dialog is dismissed first in both callbacks so it never
        // outlives the request.
        val dialog = ProgressDialog.show(activity, "", "请求中", true)
        call.enqueue(object : Callback<BaseResponse> {
            override fun onFailure(call: Call<BaseResponse>, t: Throwable) {
                Log.e(TAG, "onFailure", t)
                dialog.dismiss()
                Toast.makeText(activity, "请求失败" + t.localizedMessage, Toast.LENGTH_LONG).show()
            }

            override fun onResponse(
                call: Call<BaseResponse>,
                response: Response<BaseResponse>
            ) {
                dialog.dismiss()
                // HTTP failures and application failures (body status not 0) are reported
                // separately: the HTTP code versus the server message with its status.
                if (response.isSuccessful()) {
                    val body = response.body() as BaseResponse
                    if (body.status == 0) {
                        deletePlan(item)
                    } else {
                        Toast.makeText(
                            activity,
                            body.message + " (code " + body.status + ")",
                            Toast.LENGTH_LONG
                        ).show()
                    }
                } else {
                    Log.e(TAG, "onResponse failure " + response.code())
                    Toast.makeText(
                        activity,
                        "服务器错误 HTTP code " + response.code(),
                        Toast.LENGTH_LONG
                    )
                        .show()
                }
            }
        })
    }

    /**
     * Same role-based endpoint choice as cancelAndDelete, but a success reloads the list through
     * refreshByEvent.
     */
    private fun deletePlan(item: BasePlanModel) {
        val call: Call<BaseResponse> =
            if (isRoleAdmin()) service.adminDeletePlan(ChangeRecordViewModel.RecordRequest(item.planId)) else service.participatorDeletePlan(
                ChangeRecordViewModel.RecordRequest(item.planId)
            )
        val dialog = ProgressDialog.show(activity, "", "请求中", true)
        call.enqueue(object : Callback<BaseResponse> {
            override fun onFailure(call: Call<BaseResponse>, t: Throwable) {
                Log.e(TAG, "onFailure", t)
                dialog.dismiss()
                Toast.makeText(activity, "请求失败" + t.localizedMessage, Toast.LENGTH_LONG)
                    .show()
            }

            override fun onResponse(
                call: Call<BaseResponse>,
                response: Response<BaseResponse>
            ) {
                dialog.dismiss()
                if (response.isSuccessful()) {
                    val body = response.body() as BaseResponse
                    if (body.status == 0) {
                        // Reloading is the only place the deleted item leaves the list; nothing is
                        // removed locally.
                        refreshByEvent()
                    } else {
                        Toast.makeText(
                            activity,
                            body.message + " (code " + body.status + ")",
                            Toast.LENGTH_LONG
                        ).show()
                    }
                } else {
                    Log.e(TAG, "onResponse failure " + response.code())
                    Toast.makeText(
                        activity,
                        "服务器错误 HTTP code " + response.code(),
                        Toast.LENGTH_LONG
                    )
                        .show()
                }
            }
        })
    }

    abstract fun isRoleAdmin(): Boolean

    override fun onUnlockClick(item: BasePlanModel) {
        // Any temporaryUnlock other than "0", including null, goes down the temporary-unlock
        // branch.
        if ("0" != item.temporaryUnlock) {
            val unlockTime = item.unlockTime
            // Only unlockTime exactly 0 offers the unlock choice. A null or any other value, for
            // example 120, relocks instead.
            if (unlockTime == null || unlockTime != 0) {
                relock(item)
            } else {
                unlockClick(item)
            }
        } else {
            // temporaryUnlock "0" skips the choice and goes straight to the subclass's permanent
            // unlock.
            unlockPermanent(item)
        }
    }

    abstract fun unlockPermanent(item: BasePlanModel)

    override fun onLockAgainClick(item: BasePlanModel) {
        relock(item)
    }

    override fun onShowPicturePlan(item: BasePlanModel) {
        if (item.planCodeType == "3") {
            // Type "3" plans open the lock manager for the user's Bluetooth lock; if userBlt is
            // null, nothing happens.
            item.userBlt?.let { LockManagerActivity.start(this, it, true) }
        } else {
            // The image path is the planUserCode appended to the image host.
            val imageUrl = RetrofitManager.IMAGE_URL + item.planUserCode
            PicturePlanShowFragment.show(imageUrl, childFragmentManager)
        }
    }

    private fun unlockClick(item: BasePlanModel) {
        activity?.let {
            val builder = AlertDialog.Builder(it)
            // The item index picked in the list selects the action: 0 is a temporary unlock and 1
            // is the subclass's permanent unlock.
            builder.setTitle("请选择")
                .setItems(arrayOf("临时解锁", "提前开锁")) { dialog: DialogInterface?, which: Int ->
                    when (which) {
                        0 -> unlockTemporary(item)
                        1 -> unlockPermanent(item)
                    }
                }
            builder.create().show()
        }
    }

    private fun unlockTemporary(item: BasePlanModel) {
        // A forced end in progress (flag "1") blocks a temporary unlock with a message dialog, and
        // no request is sent.
        if (item.playerForceEndFlag == "1") {
            val builder = AlertDialog.Builder(requireContext())
            builder.setMessage("强制开锁期间无法使用临时开锁")
            builder.setPositiveButton(android.R.string.ok) { di: DialogInterface, which: Int -> di.dismiss() }
            builder.create().show()
            return
        }
        // When unlockPropFlag is "1", the user first sees how many prop keys (unlockPropNum) the
        // unlock uses, and the request is sent only from the OK button.
        if (item.unlockPropFlag == "1") {
            val builder = AlertDialog.Builder(requireContext())
            builder.setMessage(
                "临时解锁需要消耗" + item.unlockPropNum + "把道具钥匙，重新上锁后返还，如超时，则不会返还"
            )
            builder.setPositiveButton(android.R.string.ok) { dialog: DialogInterface?, which: Int ->
                unlockTemporaryInternal(item)
            }
            builder.create().show()
        } else {
            unlockTemporaryInternal(item)
        }
    }

    private fun unlockTemporaryInternal(item: BasePlanModel) {
        val dialog = ProgressDialog.show(activity, "", "请求中", true)
        val service =
            RetrofitManager.createService(RetrofitManager.URL, PlanService::class.java)
        // The first argument is passed as null; the user id is null when no user is held by
        // UserManager.
        service.unlockTemporary(PlanCommonRequest(null, item.planId, UserManager.user?.userId))
            .enqueue(object : Callback<BaseResponse> {
                override fun onResponse(
                    call: Call<BaseResponse>,
                    response: Response<BaseResponse>
                ) {
                    dialog.dismiss()
                    if (response.isSuccessful) {
                        val body = response.body() as BaseResponse
                        if (body.status == 0) {
                            // A successful temporary unlock reloads the list so the item shows its
                            // new state.
                            refreshByEvent()
                        } else {
                            Toast.makeText(
                                activity,
                                body.message + " (code " + body.status + ")",
                                Toast.LENGTH_LONG
                            ).show()
                        }
                    } else {
                        Log.e(TAG, "onResponse failure " + response.code())
                        Toast.makeText(
                            activity,
                            "服务器错误 HTTP code " + response.code(),
                            Toast.LENGTH_LONG
                        )
                            .show()
                    }
                }

                override fun onFailure(call: Call<BaseResponse>, t: Throwable) {
                    Log.e(TAG, "onFailure", t)
                    dialog.dismiss()
                    Toast.makeText(
                        activity,
                        "请求失败" + t.localizedMessage,
                        Toast.LENGTH_LONG
                    )
                        .show()
                }
            })
    }

    private fun relock(item: BasePlanModel) {
        // How a plan is relocked depends on planCodeType: "1" opens the random-number screen, "3"
        // confirms and calls the relock API, and any other type opens the picture-taking screen.
        // The true flag and planId are passed to both screens.
        when (item.planCodeType) {
            "1" -> {
                RandomNumberActivity.start(requireActivity(), "", true, item.planId)
                return
            }
            "3" -> {
                val builder = AlertDialog.Builder(requireContext())
                builder.setMessage("重新上锁计划将继续进行")
                    .setPositiveButton(android.R.string.ok) { di: DialogInterface, which: Int ->
                        di.dismiss()
                        // The progress dialog is created only after OK, so cancelling the
                        // confirmation sends no request.
                        val dialog = ProgressDialog.show(context, "", "请求中", true)
                        val service =
                            RetrofitManager.createService(
                                RetrofitManager.URL,
                                PlanService::class.java
                            )
                        // The lock's MAC address goes with the request; it is null when the plan
                        // has no userBlt.
                        service.relock(
                            PlanCommonRequest(
                                null,
                                item.planId,
                                UserManager.user?.userId,
                                item.userBlt?.mac
                            )
                        )
                            .enqueue(object : Callback<BaseResponse> {
                                override fun onResponse(
                                    call: Call<BaseResponse>,
                                    response: Response<BaseResponse>
                                ) {
                                    dialog.dismiss()
                                    if (response.isSuccessful) {
                                        val body = response.body()
                                        // Unlike the other callbacks, a null body is checked here
                                        // and falls into the error toast instead of being cast.
                                        if (body != null && body.status == 0) {
                                            Toast.makeText(context, "重新上锁成功", Toast.LENGTH_SHORT)
                                                .show()
                                            refreshByEvent()
                                        } else {
                                            Toast.makeText(
                                                context,
                                                "${body?.message} (code ${body?.status})",
                                                Toast.LENGTH_LONG
                                            ).show()
                                        }
                                    } else {
                                        Toast.makeText(
                                            context,
                                            "服务器错误 HTTP code " + response.code(),
                                            Toast.LENGTH_LONG
                                        ).show()
                                    }
                                }

                                override fun onFailure(
                                    call: Call<BaseResponse>,
                                    t: Throwable
                                ) {
                                    dialog.dismiss()
                                    Toast.makeText(
                                        context,
                                        "请求失败" + t.localizedMessage,
                                        Toast.LENGTH_LONG
                                    ).show()
                                }
                            })
                    }
                    .setNegativeButton(android.R.string.cancel) { di: DialogInterface, _: Int -> di.dismiss() }
                builder.create().show()
                return
            }
            else -> {
                PictureTakeActivity.start(requireActivity(), "", true, item.planId)
                return
            }
        }
    }

    /**
     * Delivered on the main thread, so any code that posts a RefreshEvent triggers a reload that
     * can touch views safely.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun refreshEvent(event: RefreshEvent) {
        refreshByEvent()
    }

    // Redraws the list every second and schedules itself again.
    override fun run() {
        // The one-second redraw lets time-based text in the rows change without new data being
        // loaded.
        getMyAdapter().notifyDataSetChanged()
        mHandler.postDelayed(this, 1000)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        EventBus.getDefault().unregister(this)
        pageIndex = 1
        // Passing null removes every pending callback and message on this Handler, which stops the
        // redraw loop for this view.
        mHandler.removeCallbacksAndMessages(null)
    }

    /**
     * An empty marker event that carries no data; posting it only asks the list to reload.
     */
    class RefreshEvent
}
