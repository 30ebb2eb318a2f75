/*
 * Shows the given Bluetooth locks in an AlertDialog built from the layout and adapter of
 * NewLockAddDialog, with its title text replaced. A tap on a list item goes to the hosting
 * activity if that activity implements NewLockAddDialog.OnLockClickListener. onAttach runs before
 * onCreateDialog, so the listener is already known when the adapter is built.
 */
package com.peldevik.planB.ui.plan.lock

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.peldevik.planB.R
import com.peldevik.planB.ui.profile.bluetooth.lock.BluetoothLock
import com.peldevik.planB.ui.profile.bluetooth.lock.NewLockAddDialog

/**
 * Takes the lock list through its constructor and keeps it in the arguments, so a DialogFragment
 * recreated by the system (through the no-argument constructor) still has it.
 */
class BluetoothLockSelectDialog() : DialogFragment() {
    constructor(locks: List<BluetoothLock>) : this() {
        arguments = Bundle().apply { putParcelableArrayList("locks", ArrayList(locks)) }
    }

    /**
     * Read from the arguments on each access, with an empty list if the key is missing;
     * requireArguments throws if no arguments were ever set.
     */
    private val locks: List<BluetoothLock>
        get() = requireArguments().getParcelableArrayList<BluetoothLock>("locks") ?: emptyList()
    private var onLockClickListener: NewLockAddDialog.OnLockClickListener? = null


    override fun onAttach(context: Context) {
        super.onAttach(context)
        // A host that does not implement the interface leaves the listener null, and null is what
        // the adapter then receives.
        if (context is NewLockAddDialog.OnLockClickListener) {
            onLockClickListener = context
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Without an attached activity no dialog can be built, so this throws instead of
        // returning.
        return activity?.let {
            val builder = AlertDialog.Builder(it)
            val inflater = requireActivity().layoutInflater
            val view = inflater.inflate(R.layout.dialog_new_lock_add, null).apply {
                builder.setView(this)
                findViewById<View>(R.id.tv_cancel).setOnClickListener {
                    // cancel
                    dismiss()
                }
                // The shared layout's title view is overwritten here.
                findViewById<TextView>(R.id.tv_new_lock).text = "选择设备"
                val rvNewLock = findViewById<RecyclerView>(R.id.rv_new_lock).apply {
                    layoutManager = LinearLayoutManager(it)
                }
                val adapter = NewLockAddDialog.NewLockAdapter().apply {
                    // The listener is copied once, when the dialog is created, so a later change
                    // to the field does not reach this adapter.
                    onLockClickListener = this@BluetoothLockSelectDialog.onLockClickListener
                }
                rvNewLock.adapter = adapter
                adapter.addLocks(locks)
            }

            // Create the AlertDialog object and return it
            builder.create()
        } ?: throw IllegalStateException("Activity cannot be null")
    }
}
