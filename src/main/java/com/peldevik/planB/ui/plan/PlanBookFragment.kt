/*
 * Shows a paged list of plans and, when one is tapped, turns its stored settings into a new plan
 * and opens that plan's detail screen. Pull-to-refresh and load-more set pageIndex and ask
 * PlanViewModel to load that page. The observer then replaces the list, appends to it or empties
 * it, depending on the page number the response reports. A tap fetches the plan's detail, then
 * posts a card-mode or time-mode create request built from it, and on success starts
 * CardModeDetailActivity or TimeModeDetailActivity. progressDialog spans this whole two-request
 * chain: it opens on the tap and closes on whichever response or failure ends it.
 */
package com.peldevik.planB.ui.plan

import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Toast
import androidx.fragment.app.viewModels
import com.peldevik.planB.ui.AbsListFragment
import com.peldevik.planB.ui.MyListAdapter
import com.peldevik.planB.ui.plan.card.CardCreateRequest
import com.peldevik.planB.ui.plan.card.CardModeDetailActivity
import com.peldevik.planB.ui.plan.time.TimeCreateRequest
import com.peldevik.planB.ui.plan.time.TimeModeDetailActivity
import com.peldevik.planB.ui.profile.RoleManager
import com.peldevik.planB.user.UserManager
import com.peldevik.planB.web.http.PlanService
import com.peldevik.planB.web.http.RetrofitManager
import com.scwang.smart.refresh.layout.api.RefreshLayout
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class PlanBookFragment : AbsListFragment<Plan, PlanAdapter.ViewHolder>() {

    /**
     * Scoped to this fragment by viewModels(); its plans LiveData is the only source of list
     * contents, fed by the loadPlans calls in onRefresh and onLoadMore.
     */
    private val model: PlanViewModel by viewModels()
    /**
     * One-based number of the page most recently requested; onRefresh resets it to 1 and
     * onLoadMore increments it before each request.
     */
    private var pageIndex = 1
    /**
     * Created once per fragment instance and used for the detail lookup and for both create-plan
     * calls.
     */
    var service: PlanService =
        RetrofitManager.createService(RetrofitManager.URL, PlanService::class.java)
    /**
     * Holds the loading dialog opened when an item is tapped. The detail callback and the create
     * callbacks share it, and each path that closes it checks for null first.
     */
    var progressDialog: DialogInterface? = null

    companion object {
        /**
         * Creates a new fragment with the given title stored in its arguments.
         */
        @JvmStatic
        fun newInstance(title: String) =
            PlanBookFragment().apply {
                arguments = Bundle().apply {
                    putString("arguments_key_title", title)
                }
            }
    }

    override fun onAttach(context: Context) {
        // Assigned before super.onAttach so the tag is already set when the base class's attach
        // code runs; the log calls in this file also use it.
        TAG = "PlanFragment"
        super.onAttach(context)
    }

    /**
     * Returns a new PlanAdapter on every call; the base class decides when to ask for it.
     */
    override fun getMyAdapter(): MyListAdapter<Plan, PlanAdapter.ViewHolder> {
        return PlanAdapter()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The observer is bound to viewLifecycleOwner, so it stops receiving updates when the view
        // is destroyed. If plans is null, no observer is registered at all.
        model.plans?.observe(viewLifecycleOwner, { response ->
            if (response.status != "0") {
                contentEmptyView?.visibility = View.VISIBLE
                setItems(null)
                Toast.makeText(
                    activity,
                    "${response.message} (code ${response.status})",
                    Toast.LENGTH_LONG
                ).show()
            } else {
                val plans = response.data?.plans
                // A missing data object or a missing plan list counts as zero plans and falls
                // through to the empty branch.
                if ((plans?.size ?: 0) > 0) {
                    contentEmptyView?.visibility = View.GONE
                    // A current page above 1 means a later page, so its plans are appended. Page
                    // 1, or a missing current (taken as 0), replaces the list. For example,
                    // current=2 with 10 plans adds those 10 to the rows already shown.
                    if ((response.data?.current ?: 0) > 1) {
                        addItems(plans ?: emptyList())
                    } else {
                        setItems(plans?.toMutableList())
                    }
                } else {
                    // An empty page after the first whose current index has reached the page
                    // count means the end of the list, so the existing items stay and only a toast
                    // is shown. An empty first page (or one without page info) empties the list.
                    if ((response?.data?.current ?: 0) > 1 && (response?.data?.current ?: 0) >= (response?.data?.pages ?: -1)) {
                        Toast.makeText(activity, "没有更多数据", Toast.LENGTH_SHORT)
                            .show()
                    } else {
                        contentEmptyView?.visibility = View.VISIBLE
                        setItems(null)
                    }
                }
            }
            // Runs after every branch. Both finishRefresh and finishLoadMore are called, so
            // whichever gesture triggered the load stops its spinner.
            notifyDataSetChanged()
            refreshLayout?.finishRefresh()
            refreshLayout?.finishLoadMore()
        })

        // A tap starts a chain: fetch the detail, then call jumpTo…, which creates a plan and
        // navigates. The dialog opened here is closed only at the end of that chain or on an
        // error.
        setOnItemClickListener(object : MyListAdapter.OnItemClickListener<Plan> {
            override fun onItemClick(item: Plan) {
                progressDialog = showLoading()
                // Only planStoreId is sent; the other two Plan constructor arguments are null.
                service.planBookItemDetail(Plan(item.planStoreId, null, null))
                    .enqueue(object :
                        Callback<PlanDetailResponse> {
                        // A network or conversion failure closes the dialog and hands the
                        // throwable to the base class's showError.
                        override fun onFailure(call: Call<PlanDetailResponse>, t: Throwable) {
                            Log.e(TAG, "onFailure", t)
                            if (progressDialog != null) {
                                hideLoading(progressDialog!!)
                            }
                            showError(t)
                        }

                        override fun onResponse(
                            call: Call<PlanDetailResponse>,
                            response: Response<PlanDetailResponse>
                        ) {
                            if (response.isSuccessful) {
                                val res = response.body() as PlanDetailResponse
                                // The detail response reports success as the string "0", unlike
                                // the create response below, which compares a number.
                                if (res.status == "0") {
                                    // planType "1" selects card mode; any other value, including
                                    // null, takes the time-mode branch.
                                    if (item.planType == "1") { // 数值模式
                                        if (res.data == null) {
                                            if (progressDialog != null) {
                                                hideLoading(progressDialog!!)
                                            }
                                            showLongToast("无数据")
                                        } else {
                                            // The dialog is left open on purpose here;
                                            // jumpToCardModeDetailActivity closes it when its
                                            // create request finishes.
                                            jumpToCardModeDetailActivity(res.data!!)
                                        }
                                    } else { // 时间模式
                                        if (res.data == null) {
                                            if (progressDialog != null) {
                                                hideLoading(progressDialog!!)
                                            }
                                            showLongToast("无数据")
                                        } else {
                                            // As with card mode, the dialog stays open until
                                            // jumpToTimeModeDetailActivity's create call returns.
                                            jumpToTimeModeDetailActivity(res.data!!)
                                        }
                                    }
                                } else {
                                    // The server answered but reported an error status: close the
                                    // dialog and show its message and code.
                                    if (progressDialog != null) {
                                        hideLoading(progressDialog!!)
                                    }
                                    showLongToast("${res.message} (code ${res.status})")
                                }
                            } else {
                                // A non-2xx HTTP response: the dialog is closed and the HTTP code
                                // is logged and toasted.
                                if (progressDialog != null) {
                                    hideLoading(progressDialog!!)
                                }
                                Log.e(TAG, "onResponse failure " + response.code())
                                showLongToast("服务器错误 HTTP code " + response.code())
                            }
                        }
                    })
            }
        })
    }

    /**
     * Copies the detail's card-mode settings into a CardCreateRequest and posts it with
     * createCardPlan. Everything runs only while the fragment has an activity, which then serves
     * as the context for the toasts and for starting the next screen.
     */
    fun jumpToCardModeDetailActivity(item: PlanDetail) {
        activity?.let {
            val propFlag = item.propFlag
            val propNum = item.propNum
            val cardRedMin = item.cardRedMin
            val cardRedMax = item.cardRedMax
            val cardYellowFlag = item.cardYellowFlag
            val cardYellowMin = item.cardYellowMin
            val cardYellowMax = item.cardYellowMax
            val cardYellowEffectMin = item.cardYellowEffectMin
            val cardYellowEffectMax = item.cardYellowEffectMax
            val cardBlueFlag = item.cardBlueFlag
            val cardBlueMin = item.cardBlueMin
            val cardBlueMax = item.cardBlueMax
            val cardBlueEffectMin = item.cardBlueEffectMin
            val cardBlueEffectMax = item.cardBlueEffectMax
            val cardPurpleFlag = item.cardPurpleFlag
            val cardPurpleMin = item.cardPurpleMin
            val cardPurpleMax = item.cardPurpleMax
            val cardBlackFlag = item.cardBlackFlag
            val cardBlackMin = item.cardBlackMin
            val cardBlackMax = item.cardBlackMax
            val cardResetFlag = item.cardResetFlag
            val cardResetMin = item.cardResetMin
            val cardResetMax = item.cardResetMax
            val cardGreenMin = item.cardGreenMin
            val cardGreenMax = item.cardGreenMax
            // A missing interval bound becomes 0, so the request always carries a number for both
            // ends.
            val planIntervalMin = item.planIntervalMin ?: 0
            val planIntervalMax = item.planIntervalMax ?: 0
            val cardAccumulateFlag = item.cardAccumulateFlag
            val endCardNumNeed = item.endCardNumNeed
            val frozenPumpCard = item.frozenPumpCard
            val changeCard = item.changeCard
            val restartCard = item.restartCard
            // With no logged-in user, an empty string is sent as the user id.
            val userId = UserManager.user?.userId ?: ""
            // The role is read for the current user from the attached activity's context, so it
            // reflects who is creating the plan, not the plan's author.
            val role = RoleManager.getCurrentUserRole(it)
            val showWaterLine = item.showWaterLine // 是否显示水位线
            val showProbability = item.showProbability // 是否显示概率
            val showDetail = item.showDetail// 是否显示投喂明细
            val showType = item.showType// 是否显示统计报表
            val showTypeTimes = item.showTypeTimes
            val showTypeRate = item.showTypeRate
            val showPunish = item.showPunish// 是否显示惩罚统计
            val temporaryUnlock = item.temporaryUnlock// 是否需要临时解锁
            val unlockRole = item.unlockRole// 解锁类型 0：喂食者 1：使用者
            val unlockTime = item.unlockTime// 解锁时间 单位：分钟
            val unlockType = item.unlockType// 解锁关闭类型 true：次数 false：概率
            val unlockLimitRate = item.unlockLimitRate// 解锁概率限制
            val unlockLimitTimes = item.unlockLimitTimes// 解锁次数限制
            val unlockPunish = item.unlockPunish// 解锁增加惩罚 单位：积分
            val addPumpCard = item.addPumpCard// 增加饲料数 单位：分/个
            val codeType = item.codeType // 红黄绿码模式 0：整数模式 1：分数模式
            val unlockPropFlag = item.unlockPropFlag // 道具解锁是否开启 0-未开启 1-开启
            val unlockPropNum = item.unlockPropNum // 道具消耗数量
            val cardCustom1Flag = item.cardCustom1Flag
            val cardCustom1Min = item.cardCustom1Min
            val cardCustom1Max = item.cardCustom1Max
            val cardCustom1Name = item.cardCustom1Name
            val cardCustom1Info = item.cardCustom1Info
            val cardCustom2Flag = item.cardCustom2Flag
            val cardCustom2Min = item.cardCustom2Min
            val cardCustom2Max = item.cardCustom2Max
            val cardCustom2Name = item.cardCustom2Name
            val cardCustom2Info = item.cardCustom2Info
            val cardCustom3Flag = item.cardCustom3Flag
            val cardCustom3Min = item.cardCustom3Min
            val cardCustom3Max = item.cardCustom3Max
            val cardCustom3Name = item.cardCustom3Name
            val cardCustom3Info = item.cardCustom3Info
            val cardCustom4Flag = item.cardCustom4Flag
            val cardCustom4Min = item.cardCustom4Min
            val cardCustom4Max = item.cardCustom4Max
            val cardCustom4Name = item.cardCustom4Name
            val cardCustom4Info = item.cardCustom4Info
            val cardCustom5Flag = item.cardCustom5Flag
            val cardCustom5Min = item.cardCustom5Min
            val cardCustom5Max = item.cardCustom5Max
            val cardCustom5Name = item.cardCustom5Name
            val cardCustom5Info = item.cardCustom5Info
            // Arguments are positional, so their order must match the CardCreateRequest
            // constructor exactly. The leading "1" matches the planType that routed here, and the
            // "0" after role is fixed.
            val req = CardCreateRequest(
                "1",
                propFlag,
                propNum,
                cardRedMin,
                cardRedMax,
                cardYellowFlag,
                cardYellowMin,
                cardYellowMax,
                cardYellowEffectMin,
                cardYellowEffectMax,
                cardBlueFlag,
                cardBlueMin,
                cardBlueMax,
                cardBlueEffectMin,
                cardBlueEffectMax,
                cardPurpleFlag,
                cardPurpleMin,
                cardPurpleMax,
                cardBlackFlag,
                cardBlackMin,
                cardBlackMax,
                cardResetFlag,
                cardResetMin,
                cardResetMax,
                cardGreenMin,
                cardGreenMax,
                planIntervalMin,
                planIntervalMax,
                cardAccumulateFlag,
                endCardNumNeed,
                frozenPumpCard,
                changeCard,
                restartCard,
                userId,
                role,
                "0",
                showWaterLine,
                showProbability,
                showDetail,
                showType,
                showTypeTimes,
                showTypeRate,
                showPunish,
                temporaryUnlock,
                unlockRole,
                unlockTime,
                unlockType,
                unlockLimitRate,
                unlockLimitTimes,
                unlockPunish,
                addPumpCard,
                codeType,
                unlockPropFlag,
                unlockPropNum,
                cardCustom1Flag,
                cardCustom1Min,
                cardCustom1Max,
                cardCustom1Name,
                cardCustom1Info,
                cardCustom2Flag,
                cardCustom2Min,
                cardCustom2Max,
                cardCustom2Name,
                cardCustom2Info,
                cardCustom3Flag,
                cardCustom3Min,
                cardCustom3Max,
                cardCustom3Name,
                cardCustom3Info,
                cardCustom4Flag,
                cardCustom4Min,
                cardCustom4Max,
                cardCustom4Name,
                cardCustom4Info,
                cardCustom5Flag,
                cardCustom5Min,
                cardCustom5Max,
                cardCustom5Name,
                cardCustom5Info
            )
            // The create request is enqueued asynchronously. Its callbacks capture both req and
            // the activity from the surrounding let, so the same req is passed on to the detail
            // screen.
            service.createCardPlan(req).enqueue(object : Callback<PlanCreateResponse> {
                override fun onFailure(call: Call<PlanCreateResponse>, t: Throwable) {
                    Log.e(TAG, "onFailure", t)
                    if (progressDialog != null) {
                        hideLoading(progressDialog!!)
                    }
                    Toast.makeText(it, "请求失败" + t.localizedMessage, Toast.LENGTH_LONG)
                        .show()
                }

                override fun onResponse(
                    call: Call<PlanCreateResponse>,
                    response: Response<PlanCreateResponse>
                ) {
                    // The dialog is closed before the outcome is examined, so success, server
                    // error and HTTP error all end with it dismissed.
                    if (progressDialog != null) {
                        hideLoading(progressDialog!!)
                    }
                    if (response.isSuccessful) {
                        val res = response.body() as PlanCreateResponse
                        // Create responses report success as the number 0, not the string used by
                        // the list and detail responses.
                        if (res.status == 0) {
                            // A missing share code or plan id is passed on as an empty string
                            // rather than null.
                            CardModeDetailActivity.start(
                                it,
                                req,
                                res.data?.shareCode ?: "",
                                res.data?.planId ?: ""
                            )
                        } else {
                            Toast.makeText(
                                it,
                                "${res.message} (code ${res.status})", Toast.LENGTH_LONG
                            ).show()
                        }
                    } else {
                        Log.e(TAG, "onResponse failure " + response.code())
                        Toast.makeText(
                            it,
                            "服务器错误 HTTP code " + response.code(),
                            Toast.LENGTH_LONG
                        )
                            .show()
                    }
                }
            })
        }
    }

    /**
     * Time-mode counterpart of jumpToCardModeDetailActivity. It copies only the time-related and
     * unlock settings into a TimeCreateRequest with "2" as its first argument, then posts it with
     * createTimePlan.
     */
    fun jumpToTimeModeDetailActivity(item: PlanDetail) {
        activity?.let {
            val propFlag = item.propFlag
            val propNum = item.propNum
            // As in card mode, missing interval bounds default to 0.
            val planIntervalMin = item.planIntervalMin ?: 0
            val planIntervalMax = item.planIntervalMax ?: 0
            val showCountDown = item.showCountDown
            // Unlike the other fields, a missing end countdown is replaced with the string "0".
            val endCountDown = item.endCountDown ?: "0"
            val hideCountDown = item.hideCountDown
            val changeCountDown = item.changeCountDown
            val frozenCountDown = item.frozenCountDown
            // An empty user id is sent when nobody is logged in.
            val userId = UserManager.user?.userId ?: ""
            val role = RoleManager.getCurrentUserRole(it)
            val temporaryUnlock = item.temporaryUnlock// 是否需要临时解锁
            val unlockRole = item.unlockRole// 解锁类型 0：喂食者 1：使用者
            val unlockTime = item.unlockTime// 解锁时间 单位：分钟
            val unlockType = item.unlockType// 解锁关闭类型 true：次数 false：概率
            val unlockLimitRate = item.unlockLimitRate// 解锁概率限制
            val unlockLimitTimes = item.unlockLimitTimes// 解锁次数限制
            val unlockPunish = item.unlockPunish// 解锁增加惩罚 单位：积分
            val codeType = item.codeType // 红黄绿码模式 0：整数模式 1：分数模式
            val unlockPropFlag = item.unlockPropFlag // 道具解锁是否开启 0-未开启 1-开启
            val unlockPropNum = item.unlockPropNum // 道具消耗数量
            val showTimeType = item.showTimeType
            val showType = item.showType
            val showTypeTimes = item.showTypeTimes
            val showTypeRate = item.showTypeRate
            val showPunish = item.showPunish // 是否显示惩罚统计
            // the parameter after unlockPunish keeps its default value
            val req = TimeCreateRequest(
                "2",
                propFlag,
                propNum,
                planIntervalMin,
                planIntervalMax,
                showCountDown,
                endCountDown,
                hideCountDown,
                changeCountDown,
                frozenCountDown,
                userId,
                role,
                "0",
                temporaryUnlock,
                unlockRole,
                unlockTime,
                unlockType,
                unlockLimitRate,
                unlockLimitTimes,
                unlockPunish,
                codeType = codeType,
                unlockPropFlag = unlockPropFlag,
                unlockPropNum = unlockPropNum,
                showTimeType = showTimeType,
                showType = showType,
                showTypeTimes = showTypeTimes,
                showTypeRate = showTypeRate,
                showPunish = showPunish
            )
            // Handles the outcome the same way as the card-mode call, but opens
            // TimeModeDetailActivity on success.
            service.createTimePlan(req).enqueue(object : Callback<PlanCreateResponse> {
                override fun onFailure(call: Call<PlanCreateResponse>, t: Throwable) {
                    Log.e(TAG, "onFailure", t)
                    if (progressDialog != null) {
                        hideLoading(progressDialog!!)
                    }
                    Toast.makeText(it, "请求失败" + t.localizedMessage, Toast.LENGTH_LONG)
                        .show()
                }

                override fun onResponse(
                    call: Call<PlanCreateResponse>,
                    response: Response<PlanCreateResponse>
                ) {
                    // Closing the dialog first means every branch below leaves it dismissed.
                    if (progressDialog != null) {
                        hideLoading(progressDialog!!)
                    }
                    if (response.isSuccessful) {
                        val res = response.body() as PlanCreateResponse
                        // Success is the numeric status 0, as in the card-mode create response.
                        if (res.status == 0) {
                            // The share code and plan id fall back to empty strings when the
                            // response carries no data.
                            TimeModeDetailActivity.start(
                                it,
                                req,
                                res.data?.shareCode ?: "",
                                res.data?.planId ?: ""
                            )
                        } else {
                            Toast.makeText(
                                it,
                                "${res.message} (code ${res.status})", Toast.LENGTH_LONG
                            ).show()
                        }
                    } else {
                        Log.e(TAG, "onResponse failure " + response.code())
                        Toast.makeText(
                            it,
                            "服务器错误 HTTP code " + response.code(),
                            Toast.LENGTH_LONG
                        )
                            .show()
                    }
                }
            })
        }
    }

    /**
     * Resetting to page 1 makes the observer take its replace path, because the response's current
     * page will not exceed 1.
     */
    override fun onRefresh(refreshLayout: RefreshLayout) {
        pageIndex = 1
        model.loadPlans(pageIndex.toString())
    }

    /**
     * The counter advances before the request, so the first load-more after a refresh asks for
     * page 2. A response reporting current=2 with plans is then appended, while an empty page
     * whose current has reached pages leaves the list intact and shows only a toast.
     */
    override fun onLoadMore(refreshLayout: RefreshLayout) {
        pageIndex++
        model.loadPlans(pageIndex.toString())
    }
}
