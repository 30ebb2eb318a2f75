/*
 * Shows a full-width dialog with a card description and a card picture chosen by colour name. The
 * companion's show packs both strings into the arguments bundle, and onCreate reads them back into
 * the two fields before onCreateDialog inflates the layout, fills the text and picks a drawable.
 * onStart then widens the window to the display width and clears its background.
 */
package com.peldevik.planB.ui.home

import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import com.peldevik.planB.R

private const val ARG_PARAM_CARD_DESC = "arg_param_card_desc"
private const val ARG_PARAM_CARD_NAME = "arg_param_card_name"

class CardPickupResultFragment : DialogFragment() {
    /**
     * Filled only in onCreate from the arguments, so both stay null when the fragment has no
     * arguments.
     */
    private var paramDesc: String? = null
    private var paramCardName: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            paramDesc = it.getString(ARG_PARAM_CARD_DESC)
            paramCardName = it.getString(ARG_PARAM_CARD_NAME)
        }
    }

    override fun onStart() {
        super.onStart()
        val dm = DisplayMetrics()
        // If there is no activity, dm keeps its zero defaults and the width below becomes 0.
        activity?.windowManager?.defaultDisplay?.getMetrics(dm)

        // The width follows the display and the window's current height attribute is kept, falling
        // back to 0 when none is available.
        dialog?.window?.setLayout(dm.widthPixels, dialog?.window?.attributes?.height ?: 0)
        dialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    }


    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return activity?.let {
            val dialogBuilder = AlertDialog.Builder(it)
            // No parent is passed because the builder attaches this view to the dialog through
            // setView.
            val dialogView = requireActivity().layoutInflater.inflate(R.layout.fragment_card_pickup_resut, null)

            dialogView.findViewById<TextView>(R.id.tv_card_desc).run {
                text = paramDesc
            }
            dialogView.findViewById<ImageView>(R.id.tv_card).run {
                // Each known colour name maps to its own drawable, and "reset" shows the gray
                // card; for example "red" sets card_red as the image background.
                paramCardName?.let { cardName ->
                    when (cardName) {
                        "purple" -> setBackgroundResource(R.drawable.card_purple)
                        "yellow" -> setBackgroundResource(R.drawable.card_yellow)
                        "red" -> setBackgroundResource(R.drawable.card_red)
                        "blue" -> setBackgroundResource(R.drawable.card_blue)
                        "black" -> setBackgroundResource(R.drawable.card_black)
                        "green" -> setBackgroundResource(R.drawable.card_green)
                        "reset" -> setBackgroundResource(R.drawable.card_gray)
                        else -> {
                            // Any other name shows the user-defined card on the frame instead and
                            // hides the coloured image.
                            dialogView.findViewById<View>(R.id.fl_card_content).setBackgroundResource(R.drawable.im_card_user_defined)
                            this.visibility = View.GONE
                        }
                    }
                } ?: run {                                                                    //no card name: show the user-defined card
                    dialogView.findViewById<View>(R.id.fl_card_content).setBackgroundResource(R.drawable.im_card_user_defined)
                    this.visibility = View.GONE
                }
            }

            dialogView.findViewById<TextView>(R.id.btn_ok).run {
                setOnClickListener {
                    dismiss()
                }
            }

            dialogBuilder
                .setView(dialogView)

           dialogBuilder.create()
        } ?: throw IllegalStateException("Activity cannot be null")
    }
    companion object {
        @JvmStatic
        fun show(desc: String, name: String, fragmentManager: FragmentManager) =
            CardPickupResultFragment().apply {
                // Arguments go through a Bundle so that onCreate can read the values back after
                // the fragment is recreated.
                arguments = Bundle().apply {
                    putString(ARG_PARAM_CARD_DESC, desc)
                    putString(ARG_PARAM_CARD_NAME, name)
                }
            }.show(fragmentManager, "d_card_pickup")
    }
}
