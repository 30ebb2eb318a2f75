/*
 * Shows ChangeRecordViewModel.Record items as item_plan_change_record rows, each with the record's
 * creation date and a content line. The holder finds both text views once at creation, and binding
 * only sets their text.
 */
package com.peldevik.planB.ui.home.more

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.peldevik.planB.R
import com.peldevik.planB.ui.MyListAdapter

class ChangeRecordAdapter : MyListAdapter<ChangeRecordViewModel.Record, ChangeRecordAdapter.ViewHolder>(){

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ChangeRecordAdapter.ViewHolder {
        return ViewHolder(
            LayoutInflater.from(parent.context)
                .inflate(R.layout.item_plan_change_record, parent, false)
        )
    }

    override fun onBindViewHolder(holder: ChangeRecordAdapter.ViewHolder, position: Int) {

        // items may be null, so item is nullable and every field read goes through ?.
        val item = items?.get(position)
        holder.timeTextView.text = item?.createDate
        // User name and log are joined with no separator, e.g. type "X", user "u1", log "Y" gives
        // "X：u1Y".
        holder.contentTextView.text = "${item?.type}：${item?.userName}${item?.log}"
    }

    inner class ViewHolder(mView: View): RecyclerView.ViewHolder(mView) {
        val timeTextView: TextView = mView.findViewById(R.id.tv_record_time)
        val contentTextView: TextView = mView.findViewById(R.id.tv_record_content)
    }
}
