/*
 * Shows an invitation link as text and copies it to the clipboard when tv_copy_link is tapped. The
 * link travels through the fragment arguments bundle: newInstance stores it under ARG_PARAM_LINK,
 * onCreate reads it into link, and onViewCreated displays it. The clipboard service is looked up
 * in onViewCreated, so clicks before then find cm null and copy nothing.
 */
package com.peldevik.planB.ui.profile.award

import android.content.ClipData
import android.content.ClipboardManager
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

import com.peldevik.planB.R

/**
 * This is the arguments key shared by newInstance, which writes it, and onCreate, which reads it.
 */
private const val ARG_PARAM_LINK = "arg_param_link"

/**
 * A simple [Fragment] subclass.
 * Use the [InvitationLinkFragment.newInstance] factory method to
 * create an instance of this fragment.
 */
class InvitationLinkFragment : Fragment(), View.OnClickListener {
    private var link: String? = null
    private var cm: ClipboardManager? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            // link stays null if the fragment was created without arguments, and the text view
            // then shows nothing.
            link = it.getString(ARG_PARAM_LINK)
        }
    }

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?

    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_invitation_link, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The application context is used for the clipboard lookup, so the service does not hold
        // on to this fragment's activity.
        cm = ContextCompat.getSystemService(requireContext().getApplicationContext(),
                ClipboardManager::class.java)
        view.findViewById<View>(R.id.tv_copy_link).setOnClickListener(this)
        (view.findViewById<View>(R.id.tv_link) as TextView).text = link
    };

    override fun onClick(v: View?) {
        if (v?.id == R.id.tv_copy_link) {
            // "share-link" is only the clip's label. The pasted text is the link itself.
            val mClipData = ClipData.newPlainText("share-link", link)
            cm?.setPrimaryClip(mClipData)
            // The toast is shown after every copy attempt, without checking whether the clipboard
            // was obtained.
            Toast.makeText(requireContext(), "复制成功，快去分享吧", Toast.LENGTH_LONG).show()
        }
    }


    companion object {
        /**
         * @param link Link to show and copy.
         * @return A new instance of fragment InvitationLinkFragment.
         */
        @JvmStatic
        fun newInstance(link: String) =
                InvitationLinkFragment().apply {
                    // Storing the link in arguments lets it be read again in onCreate when the
                    // system recreates the fragment.
                    arguments = Bundle().apply {
                        putString(ARG_PARAM_LINK, link)
                    }
                }
    }
}
