/*
 * Shows a dialog with four lines of tip text and a close icon. The four texts come from the
 * fragment arguments. show() is the entry point: it packs the texts under the ARG_PARAM_TIPS keys
 * and shows the fragment with the tag "d_plan_tips". onCreateDialog reads the texts back under the
 * same keys. onStart then stretches the window to the full screen width and clears the window
 * background, so only the inflated layout draws its own background.
 */
package com.peldevik.planB.ui.plan.picture

import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import com.peldevik.planB.R
import kotlin.jvm.JvmStatic

class PlanTipsFragment : DialogFragment() {
    /**
     * Sizing is done here because onCreateDialog has already built the dialog by this point, so
     * dialog.window can be reached.
     */
    override fun onStart() {
        super.onStart()
        val displayMetrics = DisplayMetrics()
        // If the activity is gone, the metrics stay zeroed and the width passed below becomes 0.
        activity?.windowManager?.defaultDisplay?.getMetrics(displayMetrics)
        dialog?.window?.setLayout(
            displayMetrics.widthPixels,
            dialog?.window?.attributes?.height ?: 0
        )
        dialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return activity?.let {
            // Use the Builder class for convenient dialog construction
            val builder = AlertDialog.Builder(it)
            val inflater = requireActivity().layoutInflater
            val rootView = inflater.inflate(R.layout.dialog_plan_tips, null)
            rootView.findViewById<View>(R.id.iv_close).setOnClickListener {
                dismiss()
            }

            val tipsView1 = rootView.findViewById<TextView>(R.id.tv_tips1)
            val tipsView2 = rootView.findViewById<TextView>(R.id.tv_tips2)
            val tipsView3 = rootView.findViewById<TextView>(R.id.tv_tips3)
            val tipsView4 = rootView.findViewById<TextView>(R.id.tv_tips4)

            // Missing arguments or keys yield null, and a TextView given null shows empty text.
            val args = arguments
            tipsView1.text = args?.getCharSequence(ARG_PARAM_TIPS_1)
            tipsView2.text = args?.getCharSequence(ARG_PARAM_TIPS_2)
            tipsView3.text = args?.getCharSequence(ARG_PARAM_TIPS_3)
            tipsView4.text = args?.getCharSequence(ARG_PARAM_TIPS_4)
            builder.apply {
                setView(rootView)
            }
            // Create the AlertDialog object and return it
            builder.create()
        } ?: throw IllegalStateException("Activity cannot be null")
    }

    companion object {
        /**
         * These keys are shared by show() and onCreateDialog, so both sides stay matched through
         * these constants.
         */
        const val ARG_PARAM_TIPS_1 = "param_tips_1"
        const val ARG_PARAM_TIPS_2 = "param_tips_2"
        const val ARG_PARAM_TIPS_3 = "param_tips_3"
        const val ARG_PARAM_TIPS_4 = "param_tips_4"

        @JvmStatic
        fun show(
            tips1: CharSequence,
            tips2: CharSequence,
            tips3: CharSequence,
            tips4: CharSequence,
            fragmentManager: FragmentManager,
        ) {
            val dialog = PlanTipsFragment().apply {
                arguments = Bundle().apply {
                    putCharSequence(ARG_PARAM_TIPS_1, tips1)
                    putCharSequence(ARG_PARAM_TIPS_2, tips2)
                    putCharSequence(ARG_PARAM_TIPS_3, tips3)
                    putCharSequence(ARG_PARAM_TIPS_4, tips4)
                }
            }
            // The tag lets the fragment manager find this dialog later by name.
            dialog.show(fragmentManager, "d_plan_tips")
        }
    }
}
