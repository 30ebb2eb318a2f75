/*
 * Shows a participator's plan list, paging it through a view model whose LiveData feeds the base
 * fragment's ui method, and handles the actions on each plan card. Refreshing resets pageIndex to
 * 1 and the adapter's time before reloading; loading more increments pageIndex and asks the same
 * view model for the next page. Early unlock, card pickup and plan-time reveal each show a loading
 * dialog, send a Retrofit request with the plan id and the current user id, and hide the dialog in
 * both callbacks. On success they refresh the list or update the item; otherwise they toast the
 * server message or HTTP code.
 */
package com.peldevik.planB.ui.home

import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.Observer
import com.peldevik.planB.ui.MyListAdapter
import com.peldevik.planB.ui.home.more.ChangeRecordViewModel
import com.peldevik.planB.user.UserManager
import com.peldevik.planB.web.http.BaseResponse
import com.scwang.smart.refresh.layout.api.RefreshLayout
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * 参与者的首页
 */
class ParticipatorHomeFragment :
    AbsHomeFragment<PlanViewHolder>() {

    /**
     * The vm getter of this view model starts loading page "1" the first time it is read.
     */
    private var homeViewModel = ParticipatorHomeViewModel()

    private val adapter = ParticipatorAdapter()

    override fun onAttach(context: Context) {
        // Set before super.onAttach so the tag is already in place while the base class attaches.
        TAG = "ParticipatorFragment"
        super.onAttach(context)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The first read creates the LiveData and starts the first page load. Observing with
        // viewLifecycleOwner stops updates once the view is destroyed.
        val vm = homeViewModel.vm
        vm?.observe(viewLifecycleOwner, Observer<BasePlanModelResponse> {
            ui(it)
        })
        // Registers this fragment so the adapter's item actions reach unlockPermanent and
        // onCardPickupClick.
        adapter.onItemActionClickListener = this
    }

    override fun getMyAdapter(): MyListAdapter<BasePlanModel, PlanViewHolder>
        = adapter

    /**
     * Also called after a successful unlock or card pickup, so the list reloads from the first
     * page.
     */
    override fun refreshByEvent() {
        // start at 1
        pageIndex = 1
        adapter.resetTime()
        homeViewModel.loadParticipatorHome(pageIndex.toString())
    }


    override fun onRefresh(refreshLayout: RefreshLayout) {
        refreshByEvent()
    }

    /**
     * For example, after a refresh that loaded page 1, the first load-more requests "2".
     */
    override fun onLoadMore(refreshLayout: RefreshLayout) {
        // goto next page
        pageIndex++
        homeViewModel.loadParticipatorHome(pageIndex.toString())
    }


    override fun isRoleAdmin() = false

    /**
     * keyCount only sets the dialog title and is not sent with the unlock request. For example,
     * with planCodeType "3" and a startDate 4 minutes ago, the difference is 240000 ms, which is
     * within 300000 ms, so the title shows 0 keys. A null startDate counts as 0, so the difference
     * is the whole epoch time and stays above the window.
     */
    override fun unlockPermanent(item: BasePlanModel) {
        activity?.let { activity ->
            var keyCount: Int? = item.propNum
            // planCodeType 为 3 时特殊处理
            if (item.planCodeType == "3") {
                // 开始后5分钟内解锁不消耗钥匙
                val currentTime = System.currentTimeMillis()
                if (currentTime - (item.startDate ?: 0L) <= 5 * 60 * 1000) {
                    keyCount = 0
                }
            }
            val builder = AlertDialog.Builder(activity)
            builder.setTitle("提前解锁需要消耗${keyCount}个道具钥匙").setPositiveButton(
                android.R.string.ok
            ) { dialog, _ ->
                dialog.dismiss()
                // call service to unlock
                val progressDialog = showLoading()
                // Only the plan id and the current user id are sent. The user id is null when no
                // user is logged in.
                val request = ChangeRecordViewModel.RecordRequest(item.planId, userId = UserManager.user?.userId)
                service.participatorUnlockPlan(request).enqueue(object : Callback<BaseResponse> {
                    override fun onResponse(call: Call<BaseResponse>, response: Response<BaseResponse>) {
                        hideLoading(progressDialog)
                        if (response.isSuccessful) {
                            val body = response.body() as BaseResponse
                            // A status of 0 in the body means the unlock went through. Any other
                            // status is shown together with the server's message.
                            if (body.status == 0) {
                                showLongToast("解锁成功")
                                refreshByEvent()
                            } else {
                                showLongToast("${body.message} (code ${body.status})")
                            }
                        } else {
                            Log.e(TAG, "onResponse failure ${response.code()}")
                            showLongToast("服务器错误 HTTP code ${response.code()}")
                        }
                    }

                    override fun onFailure(call: Call<BaseResponse>, t: Throwable) {
                        Log.e(TAG, "onFailure", t)
                        hideLoading(progressDialog)
                        showError(t)
                    }
                })
            }.setNegativeButton(android.R.string.cancel) { dialog, _ ->
                dialog.dismiss()
            }.create().show()
        }
    }

    /**
     * A planType of "1" draws a card. Every other planType reveals the plan's added time instead.
     */
    override fun onCardPickupClick(item: BasePlanModel) {
        super.onCardPickupClick(item)
        val progressDialog = showLoading()
        // check plan type
        if (item.planType == "1") {
            // 抽卡
            service.participatorPickupCard(
                ChangeRecordViewModel.RecordRequest(
                    item.planId,
                    userId = UserManager.user?.userId
                )
            ).enqueue(object : Callback<CardPickupResponse> {
                override fun onResponse(
                    call: Call<CardPickupResponse>,
                    response: Response<CardPickupResponse>
                ) {
                    hideLoading(progressDialog)
                    if (response.isSuccessful) {
                        val body = response.body() as CardPickupResponse
                        if (body.status == 0) {
                            // show the picked card
                            CardPickupResultFragment.show(
                                body.data?.cardMsg ?: "",
                                body.data?.card ?: "", childFragmentManager
                            )
                            // refresh recyclerView 刷新列表
                            refreshByEvent()
                        } else {
                            showLongToast("${body.message} (code ${body.status})")
                        }
                    } else {
                        Log.e(TAG, "onResponse failure ${response.code()}")
                        showLongToast("服务器错误 HTTP code ${response.code()}")
                    }
                }

                override fun onFailure(call: Call<CardPickupResponse>, t: Throwable) {
                    Log.e(TAG, "onFailure", t)
                    hideLoading(progressDialog)
                    showError(t)
                }
            })
        } else {
            // time
            service.participatorShowPlanTime(
                ChangeRecordViewModel.RecordRequest(
                    item.planId,
                    userId = UserManager.user?.userId
                )
            ).enqueue(object : Callback<TimeShowResponse> {
                override fun onResponse(
                    call: Call<TimeShowResponse>,
                    response: Response<TimeShowResponse>
                ) {
                    hideLoading(progressDialog)
                    if (response.isSuccessful) {
                        val body = response.body()
                        // Unlike the other callbacks, a null body is checked here instead of cast,
                        // so it falls to the else branch.
                        if (body != null && body.status == 0) {
                            body.data?.let { showLongToast("计划增加了$it") }
                            // 更新状态
                            item.showPlanTime = true
                            adapter.notifyDataSetChanged()
                        } else {
                            // When the body is null, both the message and the status print as
                            // "null".
                            showLongToast("${body?.message} (code ${body?.status})")
                        }
                    } else {
                        Log.e(TAG, "onResponse failure ${response.code()}")
                        showLongToast("服务器错误 HTTP code ${response.code()}")
                    }
                }

                override fun onFailure(call: Call<TimeShowResponse>, t: Throwable) {
                    Log.e(TAG, "onFailure", t)
                    hideLoading(progressDialog)
                    showError(t)
                }
            })
        }
    }

    /**
     * Body of the card pickup reply. cardMsg and card are passed to CardPickupResultFragment.
     */
    class CardPickupResponse : BaseResponse() {
        var data: Data? = null

        data class Data(
            val cardMsg: String,
            val endFlag: String,
            val card: String
        )
    }

    /**
     * data holds the added time as text, which is shown in the success toast.
     */
    class TimeShowResponse : BaseResponse() {
        var data: String? = null
    }

    companion object {
        /**
         * Creates the fragment with the given title as argument.
         */
        @JvmStatic
        fun newInstance(title: String): ParticipatorHomeFragment {
            val fragment =
                ParticipatorHomeFragment()
            val args = Bundle().apply {
                // The title is stored under "arguments_key_title" for the fragment to read from
                // its arguments.
                putString("arguments_key_title", title)
            }
            fragment.arguments = args
            return fragment
        }
    }
}
