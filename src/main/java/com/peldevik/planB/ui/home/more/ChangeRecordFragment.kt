/*
 * Shows a plan's change records in a refreshable list. The plan id comes in through newInstance's
 * arguments and is read in onCreate. onViewCreated then builds a ChangeRecordViewModel for it and
 * observes its vm LiveData; the first access to vm starts the load. Each response either fills the
 * adapter or shows the empty view, and then ends the pull-to-refresh. Pulling to refresh and
 * posting a ChangeRecordRefreshEvent both reload through onRefresh, and load-more is turned off.
 */
package com.peldevik.planB.ui.home.more

import android.os.Bundle
import android.view.View
import android.widget.Toast

import androidx.lifecycle.Observer

import com.peldevik.planB.ui.AbsListFragment
import com.peldevik.planB.ui.MyListAdapter
import com.scwang.smart.refresh.layout.api.RefreshLayout

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Bundle key that newInstance and onCreate share for the plan id.
 */
private const val ARG_PARAM1 = "param1"

class ChangeRecordFragment :
    AbsListFragment<ChangeRecordViewModel.Record, ChangeRecordAdapter.ViewHolder>() {
    private var planId: String? = null

    private var model: ChangeRecordViewModel? = null

    companion object {
        @JvmStatic
        fun newInstance(planId: String) =
            ChangeRecordFragment().apply {
                arguments = Bundle().apply {
                    putString(ARG_PARAM1, planId)
                }
            }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            planId = it.getString(ARG_PARAM1)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Registered here and unregistered in onDestroyView, so events reach this fragment only
        // while it has a view. Registering before the blank-id check keeps that pairing even on
        // the early return.
        EventBus.getDefault().register(this)
        if (planId.isNullOrBlank()) {
            Toast.makeText(activity, "未知错误", Toast.LENGTH_SHORT).show()
            return
        }

        refreshLayout?.setEnableLoadMore(false)

        model = ChangeRecordViewModel(planId!!)
        model?.vm?.observe(
            viewLifecycleOwner,
            Observer<ChangeRecordViewModel.RecordResponse> {
                // Any status other than "0" clears the list and toasts the message with its code.
                // This includes the "-1" that the view model builds for network and HTTP failures.
                if (it.status != "0") {
                    contentEmptyView?.visibility = View.VISIBLE
                    setItems(null)
                    Toast.makeText(
                        activity,
                        "${it.message} (code ${it.status})",
                        Toast.LENGTH_LONG
                    ).show()
                } else {
                    val result = it.data
                    // A null list counts as size 0 and goes to the empty view.
                    val size = result?.size ?: 0
                    if (size > 0) {
                        contentEmptyView?.visibility = View.GONE
                        setItems(result?.toMutableList())
                    } else {
                        contentEmptyView?.visibility = View.VISIBLE
                        setItems(null)
                    }
                }
                notifyDataSetChanged()
                refreshLayout?.finishRefresh()
            })
    }

    override fun onDestroyView() {
        super.onDestroyView()
        EventBus.getDefault().unregister(this)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onChangeRecordRefreshEvent(event: ChangeRecordRefreshEvent) {
        refreshLayout?.let {
            onRefresh(it)
        }
    }

    override fun onLoadMore(refreshLayout: RefreshLayout) {
    }

    override fun onRefresh(refreshLayout: RefreshLayout) {
        planId?.let {
            model?.loadRecords(it)
        }
    }

    override fun getMyAdapter(): MyListAdapter<ChangeRecordViewModel.Record, ChangeRecordAdapter.ViewHolder> =
        ChangeRecordAdapter()
}
