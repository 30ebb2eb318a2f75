/*
 * Scans for nearby Bluetooth locks and lists the ones that can be chosen in a dialog. Opening the
 * dialog starts a LockManager scan with this fragment as the listener. Each found device whose
 * name passes a prefix check is converted to a BluetoothLock and added to the adapter. Closing the
 * dialog stops the scan. A row is enabled only when its lock has no plan code and no freeze data,
 * and taps go to the host activity if it implements OnLockClickListener.
 */
package com.peldevik.planB.ui.profile.bluetooth.lock

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.clj.fastble.data.BleDevice
import com.peldevik.planB.R
import java.text.DateFormat
import java.util.Date
import java.util.Locale

class NewLockAddDialog : DialogFragment(), LockManager.OnLockFoundListener {

    interface OnLockClickListener {
        fun onLockClick(lockClick: BluetoothLock)
    }

    private var adapter: NewLockAdapter? = null

    /**
     * Set in onAttach only when the host context implements the interface; otherwise it stays null
     * and row taps call nothing.
     */
    private var onLockClickListener: OnLockClickListener? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is OnLockClickListener) {
            onLockClickListener = context
        }
    }

    /**
     * Builds the dialog view and starts scanning. The listener is copied into the adapter here, so
     * this relies on onAttach having already run, which the fragment lifecycle does first.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder: AlertDialog.Builder = activity?.let { AlertDialog.Builder(it) }
            ?: throw IllegalStateException("Activity cannot be null")

        val inflater = requireActivity().layoutInflater
        val view = inflater.inflate(R.layout.dialog_new_lock_add, null)
        builder.setView(view)

        view.findViewById<View>(R.id.tv_cancel).setOnClickListener {
            dismiss()
        }

        val recyclerView = view.findViewById<RecyclerView>(R.id.rv_new_lock)
        recyclerView.layoutManager = LinearLayoutManager(activity)
        adapter = NewLockAdapter()
        adapter!!.onLockClickListener = onLockClickListener
        recyclerView.adapter = adapter

        // The scan keeps running until onDismiss calls stopScan, and its results arrive through
        // onLockFound.
        findNewLock()

        return builder.create()
    }

    private fun findNewLock() {
        LockManager.scan(this)
    }

    /**
     * Unnamed devices are dropped. Other names are kept only if their upper-cased form starts with
     * BS or LOCK, so "lock_12" is accepted and "door1" is not.
     */
    override fun onLockFound(lock: BleDevice) {
        val lockName = lock.name ?: return
        if (!lockName.uppercase(Locale.getDefault()).startsWith("BS") && !lockName.uppercase(
                Locale.getDefault()
            ).startsWith("LOCK")
        ) return
        adapter?.addLock(LockManager.toBluetoothLock(lock))
    }

    override fun onFinished() {
    }

    /**
     * Stops the scan that onCreateDialog started.
     */
    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        LockManager.stopScan()
    }

    class NewLockAdapter : RecyclerView.Adapter<NewLockViewHolder>() {
        private val locks: MutableList<BluetoothLock> = ArrayList()
        var onLockClickListener: OnLockClickListener? = null
        /**
         * Both formats are created from the parent's context in onCreateViewHolder and follow the
         * device's date and time settings.
         */
        private var dateFormat: DateFormat? = null
        private var timeFormat: DateFormat? = null

        fun addLock(lock: BluetoothLock) {
            locks.add(lock)
            notifyDataSetChanged()
        }

        fun addLocks(locks: List<BluetoothLock>) {
            this.locks.addAll(locks)
            notifyDataSetChanged()
        }


        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): NewLockViewHolder {
            dateFormat = android.text.format.DateFormat.getDateFormat(parent.context)
            timeFormat = android.text.format.DateFormat.getTimeFormat(parent.context)
            val view =
                LayoutInflater.from(parent.context).inflate(R.layout.item_new_lock, parent, false)
            return NewLockViewHolder(view)
        }

        override fun onBindViewHolder(holder: NewLockViewHolder, position: Int) {
            val lock = locks[position]

            // A lock that is already part of a plan cannot be added again
            if (lock.planCode.isNullOrBlank()) {
                val frozenNum = lock.frozenNum
                val frozenStartDate = lock.frozenStartDate
                // A lock counts as frozen only when both the day count and the start time are
                // present. Such rows are disabled and show when the freeze ends.
                if (frozenNum != null && frozenStartDate != null) {
                    holder.itemView.isEnabled = false
                    // The freeze ends at the start time in milliseconds plus frozenNum days, so
                    // frozenNum 3 adds 259,200,000 ms. The value is converted to Long before
                    // multiplying because Int arithmetic would overflow from 25 days
                    // (2,160,000,000 ms) on.
                    val timeStamp: Long =
                        frozenStartDate + (frozenNum.toLong() * 24 * 60 * 60 * 1000)
                    val date = Date(timeStamp)
                    holder.nameTextView.text =
                        "${lock.name ?: "(null)"}（冻结中，${dateFormat?.format(date)} ${
                            timeFormat?.format(date)
                        }解冻）"
                } else {
                    holder.itemView.isEnabled = true
                    holder.nameTextView.text = lock.name ?: "(null)"
                }
            } else {
                holder.nameTextView.text = "${lock.name ?: "(null)"} 已在计划中"
                holder.itemView.isEnabled = false
            }

            holder.itemView.setOnClickListener {
                onLockClickListener?.onLockClick(lock)
            }
        }

        override fun getItemCount(): Int {
            return locks.size
        }
    }


    class NewLockViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val nameTextView: TextView = itemView.findViewById(R.id.tv_lock_name)
    }
}
