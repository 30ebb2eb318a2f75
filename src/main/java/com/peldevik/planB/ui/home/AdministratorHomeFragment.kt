/*
 * Drives the administrator's paged plan list and the actions on each plan row. Refreshes and
 * load-more requests go through the view model, which reloads by page number; its results reach
 * the screen through the LiveData observed in onViewCreated. Each row action first checks its
 * plan's "1" flag for that action and stops with a toast if the flag is set. Otherwise it often
 * asks for confirmation, shows a loading indicator and sends a Retrofit request. On a status of 0
 * the handler usually resets to page 1 and reloads. The duration editor uses a wheel dialog whose
 * minute column changes so that the total can never be zero.
 */
package com.peldevik.planB.ui.home

import android.content.Context
import android.content.DialogInterface
import android.graphics.Color
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Toast

import androidx.appcompat.app.AlertDialog

import com.peldevik.planB.R
import com.peldevik.planB.ui.MyListAdapter
import com.peldevik.planB.ui.home.more.ChangeRecordViewModel.RecordRequest
import com.peldevik.planB.web.http.BaseResponse
import com.scwang.smart.refresh.layout.api.RefreshLayout

import jsc.kit.wheel.base.WheelItem
import jsc.kit.wheel.dialog.ColumnWheelDialog

import java.util.stream.IntStream

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Administrator Home
 */
class AdministratorHomeFragment : AbsHomeFragment<PlanViewHolder>() {

    /**
     * Builds fragments and the wheel columns used by the duration dialog; these helpers hold no
     * state, so they can be called again whenever the columns are rebuilt.
     */
    companion object {
        @JvmStatic
        fun newInstance(title: String): AdministratorHomeFragment {
            // The title is stored in the arguments Bundle under "arguments_key_title", so it is
            // still there when the system recreates the fragment.
            val fragment = AdministratorHomeFragment()
            val bundle = Bundle()
            bundle.putString("arguments_key_title", title)
            fragment.arguments = bundle
            return fragment
        }

        /* ----------------------- 时间选择 ----------------------------- */

        // 初始化天列表
        fun initDayItems(): Array<WheelItem> {
            // Makes 365 day entries for the values 0 through 364, and pads values below 10 with a
            // zero: 5 becomes "05天" and 120 stays "120天". The duration dialog later reads the
            // number as the text before "天", so the width of the number doesn't matter there.
            val dayList: IntArray = IntStream.range(0, 365).toArray()
            return Array(365) {
                WheelItem(
                    (if (dayList[it] < 10) "0" else "") + dayList[it] + "天"
                )
            }
        }

        // 初始化小时列表，比如 00 - 23
        fun initHourItems(max: Int): Array<WheelItem> {
            // Makes max + 1 entries; with max = 23 that is 24 entries, "00时" to "23时". They are
            // always two digits, which the OK handler relies on when it takes the first two
            // characters.
            val hourList: IntArray = IntStream.range(0, max + 1).toArray()
            return Array(max + 1) { WheelItem((if (hourList[it] < 10) "0" else "") + hourList[it] + "时") }
        }

        // 初始化分钟列表, 默认是 01-59 分 不包括 00 分
        fun initMinuteItems(start: Int = 1): Array<WheelItem?> {
            // Starts from 0..59 and drops everything before start. With the default start of 1 the
            // result is 59 entries, "01分" to "59分"; with start 0 it is all 60 entries. An index in
            // this column therefore points at a different minute depending on which list is
            // loaded.
            val minuteList: IntArray = IntStream.range(0, 60).toArray().run {
                this.copyOfRange(start, this.size)
            }
            return Array(minuteList.size) {
                WheelItem(
                    (if (minuteList[it] < 10) {
                        "0" + minuteList[it]
                    } else {
                        minuteList[it].toString()
                    }).toString() + "分"
                )
            }
        }

        /* ----------------------------------- 增加机会 ---------------------------------*/
        data class IncreaseOpportunityRequest(
            var planId: String?,
            var pumpTime: Int?
        )
    }

    /* ----------------------- 方案相关操作 ----------------------------- */

    private val homeViewModel = AdministratorHomeViewModel()

    /**
     * A single adapter for the fragment's whole life; getMyAdapter hands it to the base class, and
     * refreshByEvent resets its time state.
     */
    private val adapter = AdministratorAdapter()

    override fun getMyAdapter(): MyListAdapter<BasePlanModel, PlanViewHolder> {
        return adapter
    }

    /**
     * A full reload: the page goes back to 1 and the adapter's time state is reset before page 1
     * is requested. Every action handler below that reloads after success comes through here.
     */
    override fun refreshByEvent() {
        pageIndex = 1
        adapter.resetTime()
        homeViewModel.loadAdministratorHome(pageIndex.toString())
    }

    override fun onRefresh(refreshLayout: RefreshLayout) {
        refreshByEvent()
    }

    /**
     * Moves to the next page before asking for it, so pageIndex always names the last page
     * requested; pulling to refresh sets it back to 1.
     */
    override fun onLoadMore(refreshLayout: RefreshLayout) {
        pageIndex++
        homeViewModel.loadAdministratorHome(pageIndex.toString())
    }

    /**
     * TAG is set before super.onAttach, so the value is already in place during that call; every
     * Log call in the callbacks below uses it.
     */
    override fun onAttach(context: Context) {
        TAG = "AdministratorFragment"
        super.onAttach(context)

    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // vm is nullable, and if it is null nothing is observed. Binding the observer to
        // viewLifecycleOwner removes it when the view is destroyed, so a later onViewCreated does
        // not stack a second observer.
        homeViewModel.vm?.observe(
            viewLifecycleOwner,
            { baseResponse -> ui(baseResponse) }
        )
        adapter.onItemActionClickListener = this
    }

    /*---------------------- 管理端功能--------------------------------*/
    override fun onShowClick(item: BasePlanModel) {
        // A hideCountDown of "1" blocks this action before any request is made; the other actions
        // check their own flags the same way.
        if (item.hideCountDown == "1") {
            Toast.makeText(activity, "该功能未开启", Toast.LENGTH_SHORT).show()
            return
        }
        // The value returned by showLoading is handed back to hideLoading in both onFailure and
        // onResponse, so the indicator is dismissed whichever way the call ends.
        showLoading().run {
            service.adminShowPlan(RecordRequest(item.planId))
                .enqueue(object : Callback<BaseResponse> {
                    override fun onFailure(call: Call<BaseResponse>, t: Throwable) {
                        Log.e(TAG, "onFailure", t)
                        hideLoading(this@run)
                        t.showError()
                    }

                    override fun onResponse(
                        call: Call<BaseResponse>,
                        response: Response<BaseResponse>
                    ) {
                        hideLoading(this@run)
                        // Errors are handled at two levels: an HTTP status outside the success
                        // range shows the HTTP code, while a successful response with a non-zero
                        // body status shows the server's message and status. The !! means a
                        // successful response must carry a body, or an exception is thrown.
                        if (response.isSuccessful) {
                            val body = response.body()!!
                            if (body.status == 0) {
                                refreshByEvent()
                            } else {
                                showLongToast(body.message + " (code ${body.status})")
                            }
                        } else {
                            Log.e(TAG, "onResponse failure ${response.code()}")
                            showLongToast("服务器错误 HTTP code ${response.code()}")
                        }
                    }
                })
        }
    }

    override fun onFreezeClick(item: BasePlanModel) {
        super.onFreezeClick(item)
        // Which flag blocks freezing depends on the plan type: type "1" checks frozenPumpCard, and
        // every other type checks frozenCountDown.
        if (item.planType == "1") {
            if (item.frozenPumpCard == "1") {
                Toast.makeText(activity, "该功能未开启", Toast.LENGTH_SHORT).show()
                return
            }
        } else {
            if (item.frozenCountDown == "1") {
                Toast.makeText(activity, "该功能未开启", Toast.LENGTH_SHORT).show()
                return
            }
        }
        showLoading().run {
            service.adminFreezePlan(RecordRequest(item.planId))
                .enqueue(object : Callback<BaseResponse> {
                    override fun onFailure(call: Call<BaseResponse>, t: Throwable) {
                        Log.e(TAG, "onFailure", t)
                        hideLoading(this@run)
                        t.showError()
                    }

                    override fun onResponse(
                        call: Call<BaseResponse>,
                        response: Response<BaseResponse>
                    ) {
                        hideLoading(this@run)
                        if (response.isSuccessful) {
                            val body = response.body()!!
                            if (body.status == 0) {
                                refreshByEvent()
                            } else {
                                showLongToast(body.message + " (code ${body.status})")
                            }
                        } else {
                            Log.e(TAG, "onResponse failure ${response.code()}")
                            showLongToast("服务器错误 HTTP code ${response.code()}")
                        }
                    }
                })
        }
    }

    override fun onRestartClick(item: BasePlanModel) {
        super.onRestartClick(item)
        if (item.restartCard == "1") {
            Toast.makeText(activity, "该功能未开启", Toast.LENGTH_SHORT).show()
            return
        }
        // No dialog is shown if the fragment is no longer attached to an activity; the restart
        // request is only sent after the user presses OK.
        activity?.let {
            AlertDialog.Builder(it)
                .setTitle("是否重新开始锁")
                .setPositiveButton(android.R.string.ok) { di, which ->
                    di.dismiss()
                    showLoading().run {
                        service.adminRestartPlan(RecordRequest(item.planId))
                            .enqueue(object : Callback<BaseResponse> {
                                override fun onFailure(call: Call<BaseResponse>, t: Throwable) {
                                    Log.e(TAG, "onFailure", t)
                                    hideLoading(this@run)
                                    t.showError()
                                }

                                override fun onResponse(
                                    call: Call<BaseResponse>,
                                    response: Response<BaseResponse>
                                ) {
                                    hideLoading(this@run)
                                    if (response.isSuccessful) {
                                        val body = response.body()!!
                                        if (body.status == 0) {
                                            showLongToast("重置成功")
                                            refreshByEvent()
                                        } else {
                                            showLongToast(body.message + " (code ${body.status})")
                                        }
                                    } else {
                                        Log.e(TAG, "onResponse failure ${response.code()}")
                                        showLongToast("服务器错误 HTTP code ${response.code()}")
                                    }
                                }
                            })
                    }
                }
                .setNegativeButton(android.R.string.cancel) { di, _ -> di.dismiss() }
                .create()
                .show()

        }
    }

    /**
     * Holds the duration dialog so that the selection listener and OK callback can read its
     * current selections. A new dialog replaces it on every click on the time edit action.
     */
    private var dialog: ColumnWheelDialog<WheelItem, WheelItem, WheelItem, WheelItem, WheelItem>? =
        null

    /**
     * Opens a wheel dialog with day, hour and minute columns and leaves the last two columns
     * empty. The OK button asks for confirmation, then sends the chosen duration in seconds.
     */
    override fun onTimeEditClick(item: BasePlanModel) {
        super.onTimeEditClick(item)
        if (item.changeCountDown == "1") {
            Toast.makeText(activity, "该功能未开启", Toast.LENGTH_SHORT).show()
            return
        }
        dialog = activity?.let { ColumnWheelDialog(it) }
        dialog?.show()
        dialog?.setTitle("选择时间")
        dialog?.setTitleBackgroundColor(resources.getColor(R.color.colorAccent))
        dialog?.setTitleColor(Color.WHITE, Color.WHITE, Color.WHITE)
        dialog?.setCancelButton("取消", null)
        // Starts from the 01–59 minute list, since the day and hour wheels begin at their first
        // entries, 0 days and 00 hours.
        dialog?.setItems(
            initDayItems(),
            initHourItems(23),
            initMinuteItems(),
            null,
            null
        )

        dialog?.let {
            dialog?.setOnSelectedChangedListener(object :
                ColumnWheelDialog.OnSelectedChangedListener {
                override fun onItem0Selected(position: Int) {
                    // The minute column depends on the day and hour columns. When both are at
                    // their first entries, 0 days and 00 hours, the minutes run 01–59 so that the
                    // total is at least one minute. Any other choice loads the full 00–59 list.
                    if (dialog?.item0Selected == 0 && dialog?.item1Selected == 0) {
                        // 当天和小时选定为第一项，则只有分钟能选择1-59分钟
                        dialog?.setItems(
                            initDayItems(),
                            initHourItems(23),
                            initMinuteItems(),
                            null,
                            null
                        )
                        // The columns have just been replaced and the minute list is one shorter,
                        // so the minute selection index is pulled back inside it.
                        if (it.item2Selected >= it.items2.size) {
                            it.item2Selected = it.items2.size - 1
                        }
                    } else {
                        // Outside the 0-day, 0-hour case, all 60 minutes are offered, so "00分" can
                        // be chosen, for example to get 1 day 00 hours 00 minutes.
                        dialog?.setItems(
                            initDayItems(),
                            initHourItems(23),
                            initMinuteItems(0),
                            null,
                            null
                        )
                    }
                }

                // Does the same check as onItem0Selected, because a change in either the day or
                // the hour wheel can enter or leave the 0-day, 0-hour case.
                override fun onItem1Selected(position: Int) {
                    if (dialog?.item0Selected == 0 && dialog?.item1Selected == 0) {
                        // 当天和小时选定为第一项，则只有分钟能1-59分钟
                        dialog?.setItems(
                            initDayItems(),
                            initHourItems(23),
                            initMinuteItems(),
                            null,
                            null
                        )
                        // For example, if index 59 ("59分" in the 60-entry list) was selected, it
                        // becomes 58, which is "59分" in the 59-entry list.
                        if (it.item2Selected >= it.items2.size) {
                            it.item2Selected = it.items2.size - 1
                        }
                    } else {
                        dialog?.setItems(
                            initDayItems(),
                            initHourItems(23),
                            initMinuteItems(0),
                            null,
                            null
                        )
                    }
                }

                override fun onItem2Selected(position: Int) {
                }

                override fun onItem3Selected(position: Int) {
                }

                override fun onItem4Selected(position: Int) {

                }
            })
        }

        dialog?.setOKButton("确定",
            ColumnWheelDialog.OnClickCallBack { view, item0, item1, item2, item3, item4 ->

                val day = item0?.showText?.substring(0, item0.showText?.indexOf("天") ?: 2)
                    ?: "0"
                val hour = item1?.showText?.substring(0, 2) ?: "0"
                val minute = item2?.showText?.substring(0, 2) ?: "0"

                activity?.let {
                    AlertDialog.Builder(it)
                        .setMessage("您设置的时长为${day}天${hour}小时${minute}分钟，请确认时长，以免设定错误导致过长时间不能开锁")
                        .setPositiveButton(android.R.string.ok) { di, which ->
                            di.dismiss()
                            showLoading().run {
                                service.adminChangeCountDownPlan(
                                    RecordRequest(
                                        item.planId,
                                        day.toInt() * 24 * 60 * 60 + hour.toInt() * 60 * 60 + minute.toInt() * 60
                                    )
                                ).enqueue(object : Callback<BaseResponse> {
                                    override fun onFailure(call: Call<BaseResponse>, t: Throwable) {
                                        Log.e(TAG, "onFailure", t)
                                        hideLoading(this@run)
                                        t.showError()
                                    }

                                    override fun onResponse(
                                        call: Call<BaseResponse>,
                                        response: Response<BaseResponse>
                                    ) {
                                        hideLoading(this@run)
                                        if (response.isSuccessful) {
                                            val body = response.body()!!
                                            if (body.status == 0) {
                                                showLongToast("设置成功")
                                                refreshByEvent()
                                            } else {
                                                showLongToast(body.message + " (code ${body.status})")
                                            }
                                        } else {
                                            Log.e(TAG, "onResponse failure ${response.code()}")
                                            showLongToast("服务器错误 HTTP code ${response.code()}")
                                        }
                                    }
                                })
                            }

                        }
                        .setNegativeButton(android.R.string.cancel) { di, _ -> di.dismiss() }
                        .create()
                        .show()
                }

                false
            })

    }

    /**
     * Opens a separate screen instead of sending a request here; each card count that is null on
     * the plan is passed as 0.
     */
    override fun onCardEditClick(item: BasePlanModel) {
        super.onCardEditClick(item)
        if (item.changeCard == "1") {
            Toast.makeText(activity, "该功能未开启", Toast.LENGTH_SHORT).show()
            return
        }
        activity?.let {
            CardNumberResetActivity.start(
                it, CardNumberResetActivity.CardChangeRequest(
                    item.planId,
                    item.cardRed ?: 0, "1",
                    item.cardYellow ?: 0, "1",
                    item.cardBlue ?: 0, "1",
                    item.cardPurple ?: 0, "1",
                    item.cardBlack ?: 0,
                    item.cardGreen ?: 0, "1",
                    item.cardReset ?: 0,
                    item.changeCardLogShowFlag
                )
            )
        }
    }

    /**
     * Has no feature-flag check, unlike the other actions; the unlock request is only sent after
     * the user confirms in the dialog.
     */
    override fun unlockPermanent(item: BasePlanModel) {
        activity?.let {
            AlertDialog.Builder(it)
                .setTitle("是否提前开锁并显示密码？")
                .setPositiveButton(android.R.string.ok) { di, _ ->
                    di.dismiss()
                    showLoading().run {
                        service.adminUnlockPlan(RecordRequest(item.planId))
                            .enqueue(object : Callback<BaseResponse> {
                                override fun onFailure(call: Call<BaseResponse>, t: Throwable) {
                                    Log.e(TAG, "onFailure", t)
                                    hideLoading(this@run)
                                    t.showError()
                                }

                                override fun onResponse(
                                    call: Call<BaseResponse>,
                                    response: Response<BaseResponse>
                                ) {
                                    hideLoading(this@run)
                                    if (response.isSuccessful) {
                                        val body = response.body()!!
                                        if (body.status == 0) {
                                            showLongToast("解锁成功")
                                            refreshByEvent()
                                        } else {
                                            showLongToast(body.message + " (code ${body.status})")
                                        }
                                    } else {
                                        Log.e(TAG, "onResponse failure ${response.code()}")
                                        showLongToast("服务器错误 HTTP code ${response.code()}")
                                    }
                                }
                            })
                    }


                }
                .setNegativeButton(android.R.string.cancel) { di, _ -> di.dismiss() }
                .create()
                .show()
        }
    }

    /**
     * Offers a choice from 1 to 10; the click gives a zero-based index, so "which + 1" turns the
     * third entry (index 2) into 3.
     */
    override fun onCardPickupClick(item: BasePlanModel) {
        super.onCardPickupClick(item)
        activity?.let {
            val builder = AlertDialog.Builder(it)
            builder.setTitle("请选择")
                .setItems(
                    arrayOf("1", "2", "3", "4", "5", "6", "7", "8", "9", "10"),
                    DialogInterface.OnClickListener { di, which ->
                        showLoading().run {
                            // Sends the chosen count as pumpTime. On success this handler only
                            // shows a toast and does not call refreshByEvent, unlike the other
                            // actions.
                            service.increaseOpportunity(IncreaseOpportunityRequest(item.planId, which + 1))
                                .enqueue(object : Callback<BaseResponse> {
                                    override fun onFailure(call: Call<BaseResponse>, t: Throwable) {
                                        Log.e(TAG, "onFailure", t)
                                        hideLoading(this@run)
                                        t.showError()
                                    }

                                    override fun onResponse(
                                        call: Call<BaseResponse>,
                                        response: Response<BaseResponse>
                                    ) {
                                        hideLoading(this@run)
                                        if (response.isSuccessful) {
                                            val body = response.body()!!
                                            if (body.status == 0) {
                                                showLongToast("操作成功")
                                            } else {
                                                showLongToast(body.message + " (code ${body.status})")
                                            }
                                        } else {
                                            Log.e(TAG, "onResponse failure ${response.code()}")
                                            showLongToast("服务器错误 HTTP code ${response.code()}")
                                        }
                                    }
                                })
                        }
                    })
            builder.create().show()
        }
    }

    /**
     * Always answers true in this fragment, whatever the plan or its flags.
     */
    override fun isRoleAdmin(): Boolean {
        return true
    }

}
