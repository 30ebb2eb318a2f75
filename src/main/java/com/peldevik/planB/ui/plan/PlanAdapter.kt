/*
 * Binds the Plan items held by MyListAdapter to rows inflated from item_plan_book. Each row shows
 * the store id and a mode label. A tap on a row passes that row's Plan to itemClickListener, if
 * one is set.
 */
package com.peldevik.planB.ui.plan

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.peldevik.planB.R
import com.peldevik.planB.ui.MyListAdapter

class PlanAdapter : MyListAdapter<Plan, PlanAdapter.ViewHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ViewHolder(
            LayoutInflater.from(
                parent.context
            ).inflate(R.layout.item_plan_book, parent, false)
        )

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // Both items and the entry can be null. In that case the row shows an empty id and the
        // time-mode label, and tapping it does nothing.
        val item = items?.get(position)
        holder.mItemView.setOnClickListener {
            item?.run {
                itemClickListener?.onItemClick(this)
            }

        }
        holder.planBookIdTextView.text = item?.planStoreId
        // Only the exact string "1" gives card mode, so a null type falls through to time mode.
        holder.planBookModelTextView.text = if (item?.planType == "1") "卡牌模式" else "时间模式"
    }

    inner class ViewHolder(mView: View) :
        RecyclerView.ViewHolder(mView) {
        val mItemView: View = mView
        val planBookIdTextView: TextView = mView.findViewById(R.id.tv_plan_book_id)
        val planBookModelTextView: TextView = mView.findViewById(R.id.tv_plan_node_name)
    }
}
