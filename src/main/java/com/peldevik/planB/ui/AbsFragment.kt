package com.peldevik.planB.ui

import android.app.ProgressDialog
import android.content.DialogInterface
import android.widget.Toast

import androidx.fragment.app.Fragment

/**
 * Base for the tab and list fragments: a log tag, refresh and role-change hooks, a loading dialog
 * and the toasts the screens show.
 */
abstract class AbsFragment : Fragment() {

    protected var TAG: String = "AbsFragment"

    /**
     * Called when the current tab is tapped again.
     */
    open fun refresh() {
    }

    open fun OnRoleChanged(role: String?) {
    }

    fun showLoading(): ProgressDialog {
        return ProgressDialog.show(requireContext(), null, "加载中…", true, false)
    }

    fun hideLoading(dialog: DialogInterface) {
        dialog.dismiss()
    }

    fun showLongToast(msg: String) {
        Toast.makeText(context, msg, Toast.LENGTH_LONG).show()
    }

    fun showError(t: Throwable) {
        showLongToast("请求失败" + t.localizedMessage)
    }

    @JvmName("showThrowableError")
    fun Throwable.showError() {
        showError(this)
    }
}
