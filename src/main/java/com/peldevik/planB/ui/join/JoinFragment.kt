package com.peldevik.planB.ui.join

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText

import com.peldevik.planB.R
import com.peldevik.planB.ui.AbsFragment
import com.peldevik.planB.ui.plan.PlanModeChooseActivity

private const val ARG_TITLE = "arguments_key_title"

/**
 * The participant's plan tab: the share code of a plan to join, then the lock method is chosen in
 * PlanModeChooseActivity.
 */
class JoinFragment : AbsFragment() {

    /**
     * The body of join-plan: who joins which plan, with the plan's secret (the generated code, the
     * uploaded photo's path or the lock's MAC).
     */
    data class JoinRequest(val userId: String, val shareCode: String?, val planCode: String?)

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_join, container, false)
        val shareCodeEditText = view.findViewById<EditText>(R.id.et_share_code)
        view.findViewById<View>(R.id.btn_join).setOnClickListener {
            val shareCode = shareCodeEditText.text.toString().trim()
            if (shareCode.isEmpty()) {
                showLongToast("请输入分享码")
            } else {
                PlanModeChooseActivity.start(requireContext(), shareCode)
            }
        }
        return view
    }

    companion object {
        @JvmStatic
        fun newInstance(title: String) =
            JoinFragment().apply {
                arguments = Bundle().apply {
                    putString(ARG_TITLE, title)
                }
            }
    }
}
