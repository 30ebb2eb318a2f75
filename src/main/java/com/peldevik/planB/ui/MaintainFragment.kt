package com.peldevik.planB.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.peldevik.planB.R

/**
 * Bundle key for the title; no code here reads it back.
 */
private const val ARG_TITLE = "arguments_key_title"

class MaintainFragment : AbsFragment() {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_maintain, container, false)
    }

    companion object {

        /**
         * Use this factory method to create a new instance of
         * this fragment using the provided parameters.
         * @param title: title stored in the fragment arguments.
         * @return MaintainFragment.
         */
        @JvmStatic
        fun newInstance(title: String) =
            MaintainFragment().apply {
                // Passing the title through arguments keeps it when the system recreates the
                // fragment, which a constructor parameter would not.
                arguments = Bundle().apply {
                    putString(ARG_TITLE, title)
                }
            }
    }
}
