/*
 * Dialog that asks for a new Bluetooth lock name and passes the typed text to the host activity.
 * onAttach captures the host as the listener, and onCreateDialog inflates the layout. OK dismisses
 * the dialog and then calls onNameChange. Cancel only dismisses.
 */
package com.peldevik.planB.ui.profile.bluetooth.lock

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.EditText

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment

import com.peldevik.planB.R

class BleLockNameModifyDialog : DialogFragment() {
    private var onNameModifyListener: OnNameModifyListener? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The hosting context must implement OnNameModifyListener, or this cast throws
        // ClassCastException on attach.
        onNameModifyListener = context as OnNameModifyListener
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return activity?.let {
            val builder = AlertDialog.Builder(it)
            val inflater = requireActivity().layoutInflater
            val view = inflater.inflate(R.layout.dialog_ble_lock_name_modify, null)
            val et = view.findViewById<EditText>(R.id.et_lock_name)

            view.findViewById<View>(R.id.tv_ok).setOnClickListener {
                dismiss()
                // The text is passed exactly as typed, so an empty string reaches the listener
                // unchanged.
                onNameModifyListener?.onNameChange(et.text.toString())
            }
            view.findViewById<View>(R.id.tv_cancel).setOnClickListener {
                dismiss()
            }
            builder.setView(view)

            builder.create()
        } ?: throw IllegalStateException("Activity cannot be null")
    }

    interface OnNameModifyListener {

        fun onNameChange(name: String)
    }


}
