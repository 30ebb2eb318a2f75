/*
 * Fills the time-plan info screen. doView writes the plan code, the minimum and maximum intervals
 * as days, hours and minutes, and the start date and time, then the counterpart's name, ID and
 * last login. A participator sees the manager, and those rows are hidden when managerCode is null
 * or empty; any other role sees the player under participant titles. The last-login time is shown
 * only to users with positive vipDays, and anyone else gets a red prompt in its place. newInstance
 * passes the plan ID in the arguments under ARG_PARAM1.
 */
package com.peldevik.planB.ui.home.more

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.peldevik.planB.R
import com.peldevik.planB.ui.plan.PlanDetail
import com.peldevik.planB.ui.profile.RoleManager
import com.peldevik.planB.user.UserManager
import com.peldevik.planB.user.UserManager.USER_ROLE_PARTICIPATOR
import java.util.Date

/**
 * Argument key under which newInstance stores the plan ID.
 */
private const val ARG_PARAM1 = "plan_id"

/**
 * A simple [AbsInfoFragment] subclass.
 * Use the [InfoTimeFragment.newInstance] factory method to
 * create an instance of this fragment.
 */
class InfoTimeFragment : AbsInfoFragment() {

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_info_time, container, false)

        return view
    }

    /**
     * @see AbsInfoFragment
     */
    override fun doView(participator: PlanDetail) {
        // Every lookup goes through the fragment's view, so doView must run after onCreateView. A
        // view missing from the layout is skipped through the safe calls.
        val tvCode: TextView? = view?.findViewById(R.id.tv_plan_id)
        val tvTimeMin1: TextView? = view?.findViewById(R.id.tv_time_min)
        val tvTimeMax1: TextView? = view?.findViewById(R.id.tv_time_max)
        val tvTimeStart: TextView? = view?.findViewById(R.id.tv_time_start)
        tvCode?.text = participator.planCode
        // Both interval bounds must be non-null, since !! throws otherwise, and both are in
        // seconds.
        tvTimeMin1?.text = readableTime(participator.planIntervalMin!!)
        tvTimeMax1?.text = readableTime(participator.planIntervalMax!!)
        val dateFormat = android.text.format.DateFormat.getDateFormat(activity)
        val dateFormat2 = android.text.format.DateFormat.getTimeFormat(activity)
        // startDate must be non-null, and Date reads it as epoch milliseconds. The date and time
        // parts follow the device locale and its 12/24-hour setting.
        val date = Date(participator.startDate!!)
        tvTimeStart?.text = dateFormat.format(date) + " " + dateFormat2.format(date)
        // requireActivity throws if the fragment is detached, so doView must run while it is
        // attached.
        if (RoleManager.getCurrentUserRole(requireActivity()) == USER_ROLE_PARTICIPATOR) {
            if ( (participator.managerCode ?: "") != "") {
                view?.findViewById<TextView>(R.id.tv_name_content)?.text = participator.managerName ?: ""
                view?.findViewById<TextView>(R.id.tv_id_content)?.text = participator.managerCode ?: ""
                run x@{
                    val textViewIdContentTime =
                        view?.findViewById<TextView>(R.id.tv_last_login_time_content)
                    // Elvis binds tighter than >, so this reads (vipDays ?: 0) > 0, and a missing
                    // user counts as 0 days.
                    if (UserManager.user?.vipDays ?: 0 > 0) {
                        // A null last-login date leaves the layout's text in place, though the
                        // white colour and the named title are still set.
                        participator.managerLastLoginDate?.let {
                            val d = Date(it)
                            textViewIdContentTime?.text = dateFormat.format(d) + " " + dateFormat2.format(d)
                        }
                        textViewIdContentTime?.setTextColor(Color.WHITE)
                        view?.findViewById<TextView>(R.id.tv_last_login_time_title)?.text = "${participator.managerName}上次登录时间："
                    } else {
                        textViewIdContentTime?.text = "开通vip可查看"
                        textViewIdContentTime?.setTextColor(Color.parseColor("#F33232"))
                    }
                }
            } else {
                view?.findViewById<View>(R.id.tr_name_content)?.visibility = View.GONE
                view?.findViewById<View>(R.id.tr_id_content)?.visibility = View.GONE
                view?.findViewById<View>(R.id.tr_last_login_time_content)?.visibility = View.GONE
            }
        } else {
            // For roles other than participator the counterpart is the player, so the two titles
            // are replaced with participant labels.
            view?.findViewById<TextView>(R.id.tv_name_title)?.text = "参与者："
            view?.findViewById<TextView>(R.id.tv_id_title)?.text = "参与者ID："
            view?.findViewById<TextView>(R.id.tv_name_content)?.text = participator.playerName ?: ""
            view?.findViewById<TextView>(R.id.tv_id_content)?.text = participator.playerCode ?: ""
            run x@{
                val textViewIdContentTime =
                    view?.findViewById<TextView>(R.id.tv_last_login_time_content)
                // Same VIP rule as the manager branch, applied to playerLastLoginDate.
                if (UserManager.user?.vipDays ?: 0 > 0) {
                    participator.playerLastLoginDate?.let {
                        val d = Date(it)
                        textViewIdContentTime?.text = dateFormat.format(d) + " " + dateFormat2.format(d)
                    }
                    textViewIdContentTime?.setTextColor(Color.WHITE)
                    view?.findViewById<TextView>(R.id.tv_last_login_time_title)?.text = "${participator.playerName}上次登录时间："
                } else {
                    textViewIdContentTime?.text = "开通vip可查看"
                    textViewIdContentTime?.setTextColor(Color.parseColor("#F33232"))
                }
            }
        }
    }

    /**
     * Splits seconds into days, hours and minutes. For 90061: d = 1, h = (90061 − 86400) / 3600 =
     * 1, m = (90061 − 3600 − 86400) / 60 = 1, giving 01天01小时01分. Leftover seconds are dropped, and
     * days above 99 print with more digits.
     */
    private fun readableTime(seconds: Int): String{
        val d = seconds / 24 / 60 / 60
        val h = (seconds - d * 24 * 60 * 60) / 60 / 60
        val m = (seconds - h * 60 * 60 - d * 24 * 60 * 60 )/ 60
        val dd = String.format("%02d",d)
        val hh = String.format("%02d",h)
        val mm = String.format("%02d",m)
        return "${dd}天${hh}小时${mm}分"
    }

    companion object {
        /**
         * Use this factory method to create a new instance of
         * this fragment using the provided parameters.
         *
         * @param planId Plan id.
         * @return A new instance of fragment InfoTimeFragment.
         */
        @JvmStatic
        fun newInstance(planId: String) =
            InfoTimeFragment().apply {
                arguments = Bundle().apply {
                    putString(ARG_PARAM1, planId)
                }
            }
    }
}
