/*
 * Shows a fixed list of BluetoothLock objects as item_lock_list rows, each with a name line and a
 * bind-time line, and passes row taps to onLockClickListener. The date and time formats come from
 * the parent's context when a view holder is created, so they follow the device locale and its
 * 12/24-hour setting. Both formats stay null until the first onCreateViewHolder.
 */
package com.peldevik.planB.ui.profile.bluetooth.lock

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.peldevik.planB.R

import java.util.Date

class ItemLockRecyclerViewAdapter(
    private val values: List<BluetoothLock>
) : RecyclerView.Adapter<ItemLockRecyclerViewAdapter.ViewHolder>() {

    /**
     * The click lambda reads this property at tap time, so a listener set after binding still
     * receives clicks.
     */
    var onLockClickListener: NewLockAddDialog.OnLockClickListener? = null

    private var dateFormat: java.text.DateFormat? = null
    private var timeFormat: java.text.DateFormat? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_lock_list, parent, false)
        dateFormat = android.text.format.DateFormat.getDateFormat(parent.context)
        timeFormat = android.text.format.DateFormat.getTimeFormat(parent.context)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val item = values[position]
        // A non-blank planCode takes priority, so a lock bound to a plan never shows its frozen
        // state.
        if (item.planCode.isNullOrBlank()) {
            if (item.frozenNum != null && item.frozenStartDate != null) {
                // frozenNum times 24L becomes Long before the multiply, so large day counts do not
                // overflow Int; for example, 3 days adds 259,200,000 ms to frozenStartDate.
                val unfreezeDate = item.frozenStartDate + item.frozenNum * 24L * 60 * 60 * 1000
                holder.nameTextView.text = "${item.name ?: "(null)"}（冻结中，${dateFormat?.format(Date(unfreezeDate))} ${timeFormat?.format(Date(unfreezeDate))}解冻）"
            } else {
                holder.nameTextView.text = "${item.name ?: "(null)"}"
            }
        } else {
            holder.nameTextView.text = "${item.name ?: "(null)"}（已绑定计划${item.planCode}）"
        }
        
        // bindTime is epoch milliseconds, and its default of 0 shows the epoch in the device time
        // zone.
        holder.bindTimeTextView.text = "${dateFormat?.format(Date(item.bindTime))} ${timeFormat?.format(Date(item.bindTime)) ?: null}"
        // The listener is set again on every bind, so a recycled row reports the item it currently
        // shows.
        holder.itemView.setOnClickListener {
            onLockClickListener?.onLockClick(item)
        }
    }

    override fun getItemCount(): Int = values.size

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val nameTextView: TextView = view.findViewById(R.id.tv_lock_name)
        val bindTimeTextView: TextView = view.findViewById(R.id.tv_lock_time)

        override fun toString(): String {
            return super.toString() + " '" + bindTimeTextView.text + "'"
        }
    }

}
