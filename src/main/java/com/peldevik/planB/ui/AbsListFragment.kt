/*
 * Provides a base list screen: the subclass supplies the adapter, and the view setup wires a
 * SmartRefreshLayout's pull-to-refresh and load-more callbacks to this fragment and shows the
 * adapter in a vertical RecyclerView. The item helpers only forward to that adapter, so they do
 * nothing until onViewCreated has run.
 */
package com.peldevik.planB.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.peldevik.planB.R
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.scwang.smart.refresh.layout.listener.OnLoadMoreListener
import com.scwang.smart.refresh.layout.listener.OnRefreshListener

abstract class AbsListFragment<T, V : RecyclerView.ViewHolder> : AbsFragment(),
    OnRefreshListener,
    OnLoadMoreListener {

    companion object {
        val PLAN_LIST_PAGR_COUNT = 10
    }

    /**
     * Called from onViewCreated; its result becomes the adapter that every helper below forwards
     * to.
     */
    abstract fun getMyAdapter(): MyListAdapter<T, V>

    protected var contentEmptyView: View? = null

    private var myTAdapter: MyListAdapter<T, V>? = null

    protected var refreshLayout: SmartRefreshLayout? = null
    private var recyclerView: RecyclerView? = null


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_home, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        contentEmptyView = view.findViewById(R.id.layout_content_empty)
        refreshLayout = view.findViewById(R.id.refreshLayout)
        //设置刷新监听
        refreshLayout?.setOnRefreshListener(this)
        //设置加载更多监听
        refreshLayout?.setOnLoadMoreListener(this)

        recyclerView = view.findViewById(R.id.recyclerView)

        //RecyclerView设置
        recyclerView?.layoutManager = LinearLayoutManager(activity)

        //设置适配器
        myTAdapter = getMyAdapter()
        recyclerView?.adapter = myTAdapter
    }

    /**
     * Replaces the adapter's list without notifying it; call notifyDataSetChanged afterwards to
     * redraw.
     */
    fun setItems(items: MutableList<T>?) {
        myTAdapter?.items = items
    }

    fun getItems(): List<T>? {
        return myTAdapter?.items
    }

    /**
     * Appends through the adapter; like setItems, it needs a later notifyDataSetChanged call to
     * show the new rows.
     */
    fun addItems(items: List<T>) {
        myTAdapter?.addItems(items)
    }

    fun notifyDataSetChanged() {
        myTAdapter?.notifyDataSetChanged()
    }

    fun setOnItemClickListener(listener: MyListAdapter.OnItemClickListener<T>?) {
        myTAdapter?.setOnItemClickListener(listener)
    }
}
