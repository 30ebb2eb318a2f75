/*
 * Shows the card-plan info screen. doView takes a PlanDetail and stores it. It picks the enabled
 * custom cards and binds the layout's views into fields and parallel lists. It fills in the plan
 * code, the duration, the start time and the counterpart's name, ID and last login. It then
 * decides, from the role and the plan's show settings, whether card details appear at once, behind
 * a button, or greyed out. showCardDetail and showCustom read the stored participator to set each
 * card's count label, its share of the total and its water-line bar, whose height comes from
 * waterLine and setCardPercent. Tapping the button starts loadMoreInfo, and
 * InfoCardFragmentLoadMoreInfoCallback handles the reply using customCards, the custom view lists
 * and getTotalCardNumber, so doView must run before any of these.
 */
package com.peldevik.planB.ui.home.more

import android.app.ProgressDialog
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.peldevik.planB.R
import com.peldevik.planB.ui.home.BasePlanModel
import com.peldevik.planB.ui.plan.PlanDetail
import com.peldevik.planB.ui.profile.RoleManager
import com.peldevik.planB.user.PlanCommonRequest
import com.peldevik.planB.user.UserManager
import com.peldevik.planB.user.UserManager.USER_ROLE_PARTICIPATOR
import com.peldevik.planB.web.http.PlanService
import com.peldevik.planB.web.http.RetrofitManager
import java.util.Date

private const val ARG_PARAM1 = "plan_id"

/**
 * Overrides doView from AbsInfoFragment and acts as the click listener for the detail button
 * through onClick.
 */
class InfoCardFragment : AbsInfoFragment() {
    /**
     * The PlanDetail last passed to doView. Every show method, getTotalCardNumber and the
     * callback's showCus read counts and flags from it. While it is null, every count falls back
     * to 0 and every flag test fails.
     */
    var participator: PlanDetail? = null
    /**
     * Card detail block. In every branch, doView gives it the opposite visibility to
     * detailShowView, so one of the two shows and the other is gone.
     */
    var detailView: View? = null
    /**
     * The tv_show_card_detail view. doView makes this fragment its click listener, and a tap runs
     * loadMoreInfo.
     */
    var detailShowView: View? = null
    /**
     * Count labels for the seven fixed colours. showCardDetail writes each one as a colour name, a
     * line break and the count in brackets. When counts are off, it makes them INVISIBLE instead,
     * so their space stays.
     */
    var redCardNumberTextView: TextView? = null
    var blueCardNumberTextView: TextView? = null
    var yellowCardNumberTextView: TextView? = null
    var greenCardNumberTextView: TextView? = null
    var purpleCardNumberTextView: TextView? = null
    var blackCardNumberTextView: TextView? = null
    /**
     * The gray label shows the cardReset count, matching the "reset" key in readableCardNameMap.
     */
    var grayCardNumberTextView: TextView? = null
    /**
     * Containers of the five custom card slots, in layout order. They start INVISIBLE, and
     * showCustom shows only the first customCards.size of them.
     */
    private var custom1CardTextView: View? = null
    private var custom2CardTextView: View? = null
    private var custom3CardTextView: View? = null
    private var custom4CardTextView: View? = null
    private var custom5CardTextView: View? = null
    private var custom1CardNumberTextView: TextView? = null
    private var custom2CardNumberTextView: TextView? = null
    private var custom3CardNumberTextView: TextView? = null
    private var custom4CardNumberTextView: TextView? = null
    private var custom5CardNumberTextView: TextView? = null
    /**
     * These four slot lists are indexed in parallel with customCards, so index i belongs to the
     * i-th enabled custom card, not to customN. With only custom2 and custom4 enabled, index 0
     * shows custom2 and index 1 shows custom4.
     */
    private val customCardsView = mutableListOf<View>()
    private val customPercentCardsView = mutableListOf<View>()
    /**
     * Public because InfoCardFragmentLoadMoreInfoCallback.showCus writes into slot i of this list
     * and of customProbabilityCardsView.
     */
    var customNumberCardsView = mutableListOf<TextView>()
    var customProbabilityCardsView = mutableListOf<TextView>()
    /**
     * Enabled custom cards in custom1-to-custom5 order. Each entry pairs a count with the key
     * "customN", which showCustom and showCus match on to pick the name, count and initial count.
     */
    var customCards = mutableListOf<CardDetailShowResponse.Data>()
    /**
     * Share labels for the fixed colours, each showing that colour's count as a whole percent of
     * getTotalCardNumber.
     */
    var redProbabilityTextView: TextView? = null
    var yellowProbabilityTextView: TextView? = null
    var blueProbabilityTextView: TextView? = null
    var purpleProbabilityTextView: TextView? = null
    var blackProbabilityTextView: TextView? = null
    var grayProbabilityTextView: TextView? = null
    var greenProbabilityTextView: TextView? = null

    /**
     * Maps card keys to a one-character display name. The gray card is listed under "reset", the
     * same name its counts use (cardReset).
     */
    val readableCardNameMap = mapOf(
            "red" to "红",
            "yellow" to "黄",
            "blue" to "蓝",
            "purple" to "紫",
            "black" to "黑",
            "reset" to "灰",
            "green" to "绿"
    )

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        // Inflated without attaching; the fragment manager adds the returned view to container.
        return inflater.inflate(R.layout.fragment_info_card, container, false)
    }

    /**
     * Binds participator to the inflated layout. Every lookup goes through view, so this has to
     * run after onCreateView has returned. Each lookup is null-safe, so views missing from the
     * layout are simply skipped.
     */
    override fun doView(participator: PlanDetail) {
        // Stored first because showCardDetail, showCustom and getTotalCardNumber read counts from
        // the field, not from the parameter.
        this.participator = participator
        // A custom card is enabled only when its flag is exactly "1", and a null count becomes 0.
        // The checks run in 1-to-5 order, which fixes which slot each enabled card gets.
        if (participator.cardCustom1Flag == "1") customCards.add(
                CardDetailShowResponse.Data(
                        participator.cardCustom1 ?: 0, "custom1"
                )
        )
        if (participator.cardCustom2Flag == "1") customCards.add(
                CardDetailShowResponse.Data(
                        participator.cardCustom2 ?: 0, "custom2"
                )
        )
        if (participator.cardCustom3Flag == "1") customCards.add(
                CardDetailShowResponse.Data(
                        participator.cardCustom3 ?: 0, "custom3"
                )
        )
        if (participator.cardCustom4Flag == "1") customCards.add(
                CardDetailShowResponse.Data(
                        participator.cardCustom4 ?: 0, "custom4"
                )
        )
        if (participator.cardCustom5Flag == "1") customCards.add(
                CardDetailShowResponse.Data(
                        participator.cardCustom5 ?: 0, "custom5"
                )
        )

        val planIdTextView = view?.findViewById<TextView>(R.id.tv_plan_id)
        val durationTextView = view?.findViewById<TextView>(R.id.tv_card_duration)
        val startTimeTextView = view?.findViewById<TextView>(R.id.tv_time_start)
        redCardNumberTextView = view?.findViewById(R.id.tv_red_card_number)
        yellowCardNumberTextView = view?.findViewById(R.id.tv_yellow_card_number)
        blueCardNumberTextView = view?.findViewById(R.id.tv_blue_card_number)
        purpleCardNumberTextView = view?.findViewById(R.id.tv_purple_card_number)
        blackCardNumberTextView = view?.findViewById(R.id.tv_black_card_number)
        grayCardNumberTextView = view?.findViewById(R.id.tv_gray_card_number)
        greenCardNumberTextView = view?.findViewById(R.id.tv_green_card_number)
        custom1CardTextView = view?.findViewById(R.id.ll_custom_card_1)
        custom2CardTextView = view?.findViewById(R.id.ll_custom_card_2)
        custom3CardTextView = view?.findViewById(R.id.ll_custom_card_3)
        custom4CardTextView = view?.findViewById(R.id.ll_custom_card_4)
        custom5CardTextView = view?.findViewById(R.id.ll_custom_card_5)
        // Slots are collected in 1-to-5 order whichever custom cards are enabled, and showCustom
        // fills them from index 0 upward.
        custom1CardTextView?.let { customCardsView.add(it) }
        custom2CardTextView?.let { customCardsView.add(it) }
        custom3CardTextView?.let { customCardsView.add(it) }
        custom4CardTextView?.let { customCardsView.add(it) }
        custom5CardTextView?.let { customCardsView.add(it) }
        // The row holding slots 2 to 5 starts gone. showCustom shows it only when more than one
        // custom card is enabled, so a single custom card needs no second row.
        view?.findViewById<View>(R.id.ll_custom_card_2_5)?.visibility = View.GONE
        // INVISIBLE rather than GONE keeps each slot's space, so showing only some slots does not
        // move the others in their row.
        custom1CardTextView?.visibility = View.INVISIBLE
        custom2CardTextView?.visibility = View.INVISIBLE
        custom3CardTextView?.visibility = View.INVISIBLE
        custom4CardTextView?.visibility = View.INVISIBLE
        custom5CardTextView?.visibility = View.INVISIBLE
        custom1CardNumberTextView = view?.findViewById(R.id.tv_custom1_card_number)
        custom2CardNumberTextView = view?.findViewById(R.id.tv_custom2_card_number)
        custom3CardNumberTextView = view?.findViewById(R.id.tv_custom3_card_number)
        custom4CardNumberTextView = view?.findViewById(R.id.tv_custom4_card_number)
        custom5CardNumberTextView = view?.findViewById(R.id.tv_custom5_card_number)
        custom1CardNumberTextView?.let { customNumberCardsView.add(it) }
        custom2CardNumberTextView?.let { customNumberCardsView.add(it) }
        custom3CardNumberTextView?.let { customNumberCardsView.add(it) }
        custom4CardNumberTextView?.let { customNumberCardsView.add(it) }
        custom5CardNumberTextView?.let { customNumberCardsView.add(it) }

        // Water-line bars for the custom slots, collected in the same order as the slot
        // containers, so bar i belongs to slot i.
        val customCard1Percent = view?.findViewById<View>(R.id.fl_card_custom1_percent)
        val customCard2Percent = view?.findViewById<View>(R.id.fl_card_custom2_percent)
        val customCard3Percent = view?.findViewById<View>(R.id.fl_card_custom3_percent)
        val customCard4Percent = view?.findViewById<View>(R.id.fl_card_custom4_percent)
        val customCard5Percent = view?.findViewById<View>(R.id.fl_card_custom5_percent)
        customCard1Percent?.let { customPercentCardsView.add(it) }
        customCard2Percent?.let { customPercentCardsView.add(it) }
        customCard3Percent?.let { customPercentCardsView.add(it) }
        customCard4Percent?.let { customPercentCardsView.add(it) }
        customCard5Percent?.let { customPercentCardsView.add(it) }
        redProbabilityTextView = view?.findViewById(R.id.tv_red_probability)
        yellowProbabilityTextView = view?.findViewById(R.id.tv_yellow_probability)
        blueProbabilityTextView = view?.findViewById(R.id.tv_blue_probability)
        purpleProbabilityTextView = view?.findViewById(R.id.tv_purple_probability)
        blackProbabilityTextView = view?.findViewById(R.id.tv_black_probability)
        grayProbabilityTextView = view?.findViewById(R.id.tv_gray_probability)
        greenProbabilityTextView = view?.findViewById(R.id.tv_green_probability)
        // The custom share labels are kept both as locals and in customProbabilityCardsView. The
        // greyed-out branch below hides them through the locals.
        val customProbability1TextView = view?.findViewById<TextView>(R.id.tv_custom1_probability)
        val customProbability2TextView = view?.findViewById<TextView>(R.id.tv_custom2_probability)
        val customProbability3TextView = view?.findViewById<TextView>(R.id.tv_custom3_probability)
        val customProbability4TextView = view?.findViewById<TextView>(R.id.tv_custom4_probability)
        val customProbability5TextView = view?.findViewById<TextView>(R.id.tv_custom5_probability)
        customProbability1TextView?.let { customProbabilityCardsView.add(it) }
        customProbability2TextView?.let { customProbabilityCardsView.add(it) }
        customProbability3TextView?.let { customProbabilityCardsView.add(it) }
        customProbability4TextView?.let { customProbabilityCardsView.add(it) }
        customProbability5TextView?.let { customProbabilityCardsView.add(it) }

        // Both formats follow the device locale and its 12/24-hour setting. The start time and the
        // last-login times are shown as the date, a space, then the time.
        val dateFormat = android.text.format.DateFormat.getDateFormat(activity)
        val timeFormat = android.text.format.DateFormat.getTimeFormat(activity)

        // planInterval must be non-null here, since !! throws otherwise. It is in seconds:
        // readableTime turns 5400 into 01小时30分.
        durationTextView?.text = readableTime(participator.planInterval!!)
        planIdTextView?.text = participator.planCode

        // startDate must be non-null, and Date reads it as epoch milliseconds.
        val date = Date(participator.startDate!!)
        startTimeTextView?.text = "${dateFormat.format(date)} ${timeFormat.format(date)}"
        // Cards needed to unlock; a null cardEnd shows as 0.
        view?.findViewById<TextView>(R.id.tv_unlock_need_card)?.text =
                (participator.cardEnd ?: 0).toString()
        // A participator sees the manager's details, and any other role sees the player's under
        // participant titles. requireActivity throws when the fragment is detached, so doView must
        // run while it is attached.
        if (RoleManager.getCurrentUserRole(requireActivity()) == USER_ROLE_PARTICIPATOR) {
            // A null managerCode and an empty one are treated alike: the name, ID and last-login
            // rows are all hidden.
            if ((participator.managerCode ?: "") == "") {
                view?.findViewById<View>(R.id.tr_name_content)?.visibility = View.GONE
                view?.findViewById<View>(R.id.tr_id_content)?.visibility = View.GONE
                view?.findViewById<View>(R.id.tr_last_login_time_content)?.visibility = View.GONE
            } else {
                view?.findViewById<TextView>(R.id.tv_name_content)?.text =
                        participator.managerName ?: ""
                view?.findViewById<TextView>(R.id.tv_id_content)?.text =
                        participator.managerCode ?: ""
                val lastLoginTimeTextView =
                        view?.findViewById<TextView>(R.id.tv_last_login_time_content)
                // The last-login time is shown only to users with vipDays above 0, and a missing
                // user counts as 0. Anyone else sees a red prompt in the time field instead.
                if ((UserManager.user?.vipDays ?: 0) > 0) {
                    // With a null last-login date the field keeps its layout text, but the white
                    // colour and the named title are still applied.
                    if (participator.managerLastLoginDate != null) {
                        val time = Date(participator.managerLastLoginDate!!)
                        lastLoginTimeTextView?.text = "${dateFormat.format(time)} ${
                        timeFormat.format(
                                time
                        )
                        }"
                    }
                    lastLoginTimeTextView?.setTextColor(Color.WHITE)
                    view?.findViewById<TextView>(R.id.tv_last_login_time_title)?.text =
                            participator.managerName + "上次登录时间："
                } else {
                    lastLoginTimeTextView?.text = "开通vip可查看"
                    lastLoginTimeTextView?.setTextColor(Color.parseColor("#F33232"))
                }
            }
        } else {
            view?.findViewById<TextView>(R.id.tv_name_title)?.text = "参与者："
            view?.findViewById<TextView>(R.id.tv_id_title)?.text = "参与者ID："
            view?.findViewById<TextView>(R.id.tv_name_content)?.text =
                    participator.playerName ?: ""
            view?.findViewById<TextView>(R.id.tv_id_content)?.text =
                    participator.playerCode ?: ""
            val lastLoginTimeTextView =
                    view?.findViewById<TextView>(R.id.tv_last_login_time_content)
            // Same VIP rule as the manager branch, applied to playerLastLoginDate.
            if ((UserManager.user?.vipDays ?: 0) > 0) {
                if (participator.playerLastLoginDate != null) {
                    val time = Date(participator.playerLastLoginDate!!)
                    lastLoginTimeTextView?.text = "${dateFormat.format(time)} ${
                    timeFormat.format(
                            time
                    )
                    }"
                }
                lastLoginTimeTextView?.setTextColor(Color.WHITE)
                view?.findViewById<TextView>(R.id.tv_last_login_time_title)?.text =
                        participator.playerName + "上次登录时间："
            } else {
                lastLoginTimeTextView?.text = "开通vip可查看"
                lastLoginTimeTextView?.setTextColor(Color.parseColor("#F33232"))
            }
        }
        // The listener is set before the role checks, so the button works in every branch that
        // shows it.
        detailView = view?.findViewById(R.id.ll_card_detail)
        detailShowView = view?.findViewById(R.id.tv_show_card_detail)
        detailShowView?.setOnClickListener(this)
        if (RoleManager.getCurrentUserRole(requireActivity()) == USER_ROLE_PARTICIPATOR) {
            // When showPunish is anything other than "0" (a null counts as "0"), the detail is
            // hidden and the button shown, whatever showType is.
            if ((participator.showPunish ?: "0") == "0") {
                // TYPE_SHOW_ALWAYS renders now without showAll, so the plan's showDetail,
                // showProbability and showWaterLine flags decide each part. Both limited types
                // only show the button, so their detail arrives through loadMoreInfo.
                when (participator.showType) {
                    BasePlanModel.TYPE_SHOW_ALWAYS -> {
                        detailView?.visibility = View.VISIBLE
                        detailShowView?.visibility = View.GONE
                        view?.let { showCardDetail(it) }
                    }
                    BasePlanModel.TYPE_SHOW_LIMIT_COUNT -> {
                        detailView?.visibility = View.GONE
                        detailShowView?.visibility = View.VISIBLE
                    }
                    BasePlanModel.TYPE_SHOW_LIMIT_FREQUENCY -> {
                        detailView?.visibility = View.GONE
                        detailShowView?.visibility = View.VISIBLE
                    }
                    else -> {
                        // Any other showType shows the detail block but blanks it: shares are
                        // gone, count labels are invisible and every card image is swapped for a
                        // dark disabled drawable. showCardDetail is not called, so no bars, counts
                        // or custom slots are filled.
                        redProbabilityTextView?.visibility = View.GONE
                        yellowProbabilityTextView?.visibility = View.GONE
                        blueProbabilityTextView?.visibility = View.GONE
                        purpleProbabilityTextView?.visibility = View.GONE
                        blackProbabilityTextView?.visibility = View.GONE
                        grayProbabilityTextView?.visibility = View.GONE
                        greenProbabilityTextView?.visibility = View.GONE

                        customProbability1TextView?.visibility = View.GONE
                        customProbability2TextView?.visibility = View.GONE
                        customProbability3TextView?.visibility = View.GONE
                        customProbability4TextView?.visibility = View.GONE
                        customProbability5TextView?.visibility = View.GONE

                        redCardNumberTextView?.visibility = View.INVISIBLE
                        yellowCardNumberTextView?.visibility = View.INVISIBLE
                        blueCardNumberTextView?.visibility = View.INVISIBLE
                        purpleCardNumberTextView?.visibility = View.INVISIBLE
                        blackCardNumberTextView?.visibility = View.INVISIBLE
                        grayCardNumberTextView?.visibility = View.INVISIBLE
                        greenCardNumberTextView?.visibility = View.INVISIBLE

                        custom1CardNumberTextView?.visibility = View.INVISIBLE
                        custom2CardNumberTextView?.visibility = View.INVISIBLE
                        custom3CardNumberTextView?.visibility = View.INVISIBLE
                        custom4CardNumberTextView?.visibility = View.INVISIBLE
                        custom5CardNumberTextView?.visibility = View.INVISIBLE

                        view?.findViewById<ImageView>(R.id.iv_card_content_red)
                                ?.setBackgroundResource(R.drawable.card_red_dark_disable)
                        view?.findViewById<ImageView>(R.id.iv_card_content_yellow)
                                ?.setBackgroundResource(R.drawable.card_yellow_dark_disable)
                        view?.findViewById<ImageView>(R.id.iv_card_content_blue)
                                ?.setBackgroundResource(R.drawable.card_blue_dark_disable)
                        view?.findViewById<ImageView>(R.id.iv_card_content_purple)
                                ?.setBackgroundResource(R.drawable.card_purple_dark_disable)
                        view?.findViewById<ImageView>(R.id.iv_card_content_black)
                                ?.setBackgroundResource(R.drawable.card_black_dark_disable)
                        view?.findViewById<ImageView>(R.id.iv_card_content_gray)
                                ?.setBackgroundResource(R.drawable.card_gray_dark_disable)
                        view?.findViewById<ImageView>(R.id.iv_card_content_green)
                                ?.setBackgroundResource(R.drawable.card_green_dark_disable)

                        view?.findViewById<ImageView>(R.id.iv_card_content_custom1)
                                ?.setBackgroundResource(R.drawable.card_green_dark_disable)
                        view?.findViewById<ImageView>(R.id.iv_card_content_custom2)
                                ?.setBackgroundResource(R.drawable.card_green_dark_disable)
                        view?.findViewById<ImageView>(R.id.iv_card_content_custom3)
                                ?.setBackgroundResource(R.drawable.card_green_dark_disable)
                        view?.findViewById<ImageView>(R.id.iv_card_content_custom4)
                                ?.setBackgroundResource(R.drawable.card_green_dark_disable)
                        view?.findViewById<ImageView>(R.id.iv_card_content_custom5)
                                ?.setBackgroundResource(R.drawable.card_green_dark_disable)
                        detailView?.visibility = View.VISIBLE
                        detailShowView?.visibility = View.GONE
                    }
                }
            } else {
                detailView?.visibility = View.GONE
                detailShowView?.visibility = View.VISIBLE
            }
        } else {
            // Roles other than participator always get the full detail: showAll = true overrides
            // every show flag in showCardDetail and showCustom.
            detailView?.visibility = View.VISIBLE
            detailShowView?.visibility = View.GONE
            view?.let { showCardDetail(it, true) }
        }
    }

    /**
     * Fills the seven fixed cards and then the custom slots. Bars, shares and counts each follow
     * their own flag (showWaterLine, showProbability, showDetail), and showAll switches all three
     * on. view is the fragment's root, and every lookup runs against it.
     */
    fun showCardDetail(view: View, showAll: Boolean = false) {
        // The work is posted to the view's queue so it runs after pending UI work, typically after
        // layout. This matters because setCardPercent scales each bar by the parent's measured
        // height.
        view.post {
            val redCardPercent = view.findViewById<View>(R.id.fl_card_red_percent)
            val yellowCardPercent = view.findViewById<View>(R.id.fl_card_yellow_percent)
            val blueCardPercent = view.findViewById<View>(R.id.fl_card_blue_percent)
            val purpleCardPercent = view.findViewById<View>(R.id.fl_card_purple_percent)
            val blackCardPercent = view.findViewById<View>(R.id.fl_card_black_percent)
            val garyCardPercent = view.findViewById<View>(R.id.fl_card_gary_percent)
            val greenCardPercent = view.findViewById<View>(R.id.fl_card_green_percent)
            // The red card's content frame is the single height reference for every bar, fixed and
            // custom.
            val cardPercentParentView = view.findViewById<ViewGroup>(R.id.fl_card_content_red)

            // Bars show only when showAll is set or showWaterLine is exactly "1"; a null
            // participator also hides them.
            if (!showAll && participator?.showWaterLine != "1") {
                redCardPercent?.visibility = View.GONE
                yellowCardPercent?.visibility = View.GONE
                blueCardPercent?.visibility = View.GONE
                purpleCardPercent?.visibility = View.GONE
                blackCardPercent?.visibility = View.GONE
                garyCardPercent?.visibility = View.GONE
                greenCardPercent?.visibility = View.GONE
            } else {
                redCardPercent?.visibility = View.VISIBLE
                // Each bar's height comes from the remaining count over the initial count, stepped
                // by waterLine. The bars and the red frame are asserted with !!, so on this path
                // the layout must contain all of them.
                setCardPercent(
                    waterLine(
                        participator?.cardRed ?: 0, participator?.cardRedInitial ?: 0
                    ), redCardPercent!!, cardPercentParentView!!
                )
                yellowCardPercent?.visibility = View.VISIBLE
                setCardPercent(
                    waterLine(
                        participator?.cardYellow ?: 0, participator?.cardYellowInitial ?: 0
                    ), yellowCardPercent!!, cardPercentParentView
                )
                blueCardPercent?.visibility = View.VISIBLE
                setCardPercent(
                    waterLine(
                        participator?.cardBlue ?: 0, participator?.cardBlueInitial ?: 0
                    ), blueCardPercent!!, cardPercentParentView
                )
                purpleCardPercent?.visibility = View.VISIBLE
                setCardPercent(
                    waterLine(
                        participator?.cardPurple ?: 0, participator?.cardPurpleInitial ?: 0
                    ), purpleCardPercent!!, cardPercentParentView
                )
                blackCardPercent?.visibility = View.VISIBLE
                setCardPercent(
                    waterLine(
                        participator?.cardBlack ?: 0, participator?.cardBlackInitial ?: 0
                    ), blackCardPercent!!, cardPercentParentView
                )
                // The gray bar (garyCardPercent, id fl_card_gary_percent) reads the cardReset
                // counts.
                garyCardPercent?.visibility = View.VISIBLE
                setCardPercent(
                    waterLine(
                        participator?.cardReset ?: 0, participator?.cardResetInitial ?: 0
                    ), garyCardPercent!!, cardPercentParentView
                )
                greenCardPercent?.visibility = View.VISIBLE
                setCardPercent(
                    waterLine(
                        participator?.cardGreen ?: 0, participator?.cardGreenInitial ?: 0
                    ), greenCardPercent!!, cardPercentParentView
                )
            }

            // Shares show only when showAll is set or showProbability is exactly "1".
            if (!showAll && participator?.showProbability != "1") {
                redProbabilityTextView?.visibility = View.GONE
                yellowProbabilityTextView?.visibility = View.GONE
                blueProbabilityTextView?.visibility = View.GONE
                purpleProbabilityTextView?.visibility = View.GONE
                blackProbabilityTextView?.visibility = View.GONE
                grayProbabilityTextView?.visibility = View.GONE
                greenProbabilityTextView?.visibility = View.GONE
            } else {
                // The total covers all twelve counts, custom ones included even when their flag is
                // off. Raising it to at least 1 makes an empty pool show 0% instead of dividing by
                // zero.
                val total = getTotalCardNumber().coerceAtLeast(1)
                redProbabilityTextView?.visibility = View.VISIBLE
                // With cardRed 3 and a total of 8, 3 / 8 × 100 = 37.5, and %.0f rounds half up to
                // "38%". Because each share is rounded on its own, the shown shares need not add
                // up to exactly 100.
                redProbabilityTextView?.text = String.format("%.0f%%", ((participator?.cardRed ?: 0) * 1f / total * 100))
                yellowProbabilityTextView?.visibility = View.VISIBLE
                yellowProbabilityTextView?.text = String.format("%.0f%%", ((participator?.cardYellow ?: 0) * 1f / total * 100))
                blueProbabilityTextView?.visibility = View.VISIBLE
                blueProbabilityTextView?.text = String.format("%.0f%%", ((participator?.cardBlue ?: 0) * 1f / total * 100))
                purpleProbabilityTextView?.visibility = View.VISIBLE
                purpleProbabilityTextView?.text = String.format("%.0f%%", ((participator?.cardPurple ?: 0) * 1f / total * 100))
                blackProbabilityTextView?.visibility = View.VISIBLE
                blackProbabilityTextView?.text = String.format("%.0f%%", ((participator?.cardBlack ?: 0) * 1f / total * 100))
                grayProbabilityTextView?.visibility = View.VISIBLE
                grayProbabilityTextView?.text = String.format("%.0f%%", ((participator?.cardReset ?: 0) * 1f / total * 100))
                greenProbabilityTextView?.visibility = View.VISIBLE
                greenProbabilityTextView?.text = String.format("%.0f%%", ((participator?.cardGreen ?: 0) * 1f / total * 100))

            }
            // Counts show only when showAll is set or showDetail is exactly "1". Hidden labels
            // stay INVISIBLE so the card layout keeps its size.
            if (!showAll && participator?.showDetail != "1") {
                redCardNumberTextView?.visibility = View.INVISIBLE
                yellowCardNumberTextView?.visibility = View.INVISIBLE
                blueCardNumberTextView?.visibility = View.INVISIBLE
                purpleCardNumberTextView?.visibility = View.INVISIBLE
                blackCardNumberTextView?.visibility = View.INVISIBLE
                grayCardNumberTextView?.visibility = View.INVISIBLE
                greenCardNumberTextView?.visibility = View.INVISIBLE
            } else {
                redCardNumberTextView?.visibility = View.VISIBLE
                yellowCardNumberTextView?.visibility = View.VISIBLE
                blueCardNumberTextView?.visibility = View.VISIBLE
                purpleCardNumberTextView?.visibility = View.VISIBLE
                blackCardNumberTextView?.visibility = View.VISIBLE
                grayCardNumberTextView?.visibility = View.VISIBLE
                greenCardNumberTextView?.visibility = View.VISIBLE
                // The label is the colour name, a line break, then the count in brackets; a red
                // count of 4 gives 红色卡牌 followed by (4).
                redCardNumberTextView?.text = "红色卡牌\n(${participator?.cardRed})"
                yellowCardNumberTextView?.text = "黄色卡牌\n(${participator?.cardYellow})"
                blueCardNumberTextView?.text = "蓝色卡牌\n(${participator?.cardBlue})"
                purpleCardNumberTextView?.text = "紫色卡牌\n(${participator?.cardPurple})"
                blackCardNumberTextView?.text = "黑色卡牌\n(${participator?.cardBlack})"
                grayCardNumberTextView?.text = "灰色卡牌\n(${participator?.cardReset})"
                greenCardNumberTextView?.text = "绿色卡牌\n(${participator?.cardGreen})"
            }

            // The hide-info notice shows only when showAll is off and none of showDetail,
            // showProbability or showWaterLine is "1". The lookup has no null check, so the layout
            // must contain tv_hide_card_info.
            if (showAll || participator?.showDetail == "1" || participator?.showProbability == "1") {
                view.findViewById<View>(R.id.tv_hide_card_info).visibility = View.GONE
            } else if (participator?.showWaterLine == "1") {
                view.findViewById<View>(R.id.tv_hide_card_info).visibility = View.GONE
            } else {
                view.findViewById<View>(R.id.tv_hide_card_info).visibility = View.VISIBLE
            }

            // Runs inside the same posted block, so the custom bars are sized after layout as
            // well.
            showCustom(showAll)
        }
    }

    /**
     * Fills the first customCards.size slots, with slot i showing the card named by
     * customCards[i].card. The slot lists are indexed directly, so each must hold at least that
     * many views.
     */
    fun showCustom(showAll: Boolean) {
        val customCount = customCards.size
        // The second row appears once there are two or more custom cards; with only one, just slot
        // 0 is used.
        if (customCount > 1) view?.findViewById<View>(R.id.ll_custom_card_2_5)?.visibility = View.VISIBLE
        val cardPercentParentView = view?.findViewById<ViewGroup>(R.id.fl_card_content_red)
        val total = getTotalCardNumber().coerceAtLeast(1)
        for (i in 0 until customCount) {
            customCardsView[i].visibility = View.VISIBLE
            // This branch only writes the text and leaves the label's visibility as it already is.
            // The else branch hides it with INVISIBLE.
            if (showAll || participator?.showDetail == "1") {
                customNumberCardsView[i].text = when (customCards[i].card) {
                    "custom1" -> "${participator?.cardCustom1Name ?: ""}\n(${participator?.cardCustom1})"
                    "custom2" -> "${participator?.cardCustom2Name ?: ""}\n(${participator?.cardCustom2})"
                    "custom3" -> "${participator?.cardCustom3Name ?: ""}\n(${participator?.cardCustom3})"
                    "custom4" -> "${participator?.cardCustom4Name ?: ""}\n(${participator?.cardCustom4})"
                    "custom5" -> "${participator?.cardCustom5Name ?: ""}\n(${participator?.cardCustom5})"
                    else -> ""
                }
            } else {
                customNumberCardsView[i].visibility = View.INVISIBLE
            }

            if (showAll || participator?.showProbability == "1") {
                // Uses the same total as the fixed cards, so custom3 at 2 out of a total of 10
                // shows "20%".
                customProbabilityCardsView[i].text = when (customCards[i].card) {
                    "custom1" -> String.format("%.0f%%", ((participator?.cardCustom1 ?: 0) * 1f / total * 100))
                    "custom2" -> String.format("%.0f%%", ((participator?.cardCustom2 ?: 0) * 1f / total * 100))
                    "custom3" -> String.format("%.0f%%", ((participator?.cardCustom3 ?: 0) * 1f / total * 100))
                    "custom4" -> String.format("%.0f%%", ((participator?.cardCustom4 ?: 0) * 1f / total * 100))
                    "custom5" -> String.format("%.0f%%", ((participator?.cardCustom5 ?: 0) * 1f / total * 100))
                    else -> ""
                }
            } else {
                customProbabilityCardsView[i].visibility = View.GONE
            }

            // Here the red frame is looked up null-safely, so if it is missing the custom bars
            // keep their current height instead of throwing, unlike the !! in showCardDetail.
            if (showAll || participator?.showWaterLine == "1") {
                customPercentCardsView[i].visibility = View.VISIBLE
                cardPercentParentView?.let {
                    when (customCards[i].card) {
                        "custom1" -> setCardPercent(
                                waterLine(
                                        participator?.cardCustom1 ?: 0,
                                        participator?.cardCustom1Initial ?: 0
                                ), customPercentCardsView[i], it
                        )
                        "custom2" -> setCardPercent(
                                waterLine(
                                        participator?.cardCustom2 ?: 0,
                                        participator?.cardCustom2Initial ?: 0
                                ), customPercentCardsView[i], it
                        )
                        "custom3" -> setCardPercent(
                                waterLine(
                                        participator?.cardCustom3 ?: 0,
                                        participator?.cardCustom3Initial ?: 0
                                ), customPercentCardsView[i], it
                        )
                        "custom4" -> setCardPercent(
                                waterLine(
                                        participator?.cardCustom4 ?: 0,
                                        participator?.cardCustom4Initial ?: 0
                                ), customPercentCardsView[i], it
                        )
                        "custom5" -> setCardPercent(
                                waterLine(
                                        participator?.cardCustom5 ?: 0,
                                        participator?.cardCustom5Initial ?: 0
                                ), customPercentCardsView[i], it
                        )
                    }
                }
            } else {
                customPercentCardsView[i].visibility = View.GONE
            }
        }
    }

    // Rounds the remaining share up to the next 20% step; an empty card stays at 0.
    private fun waterLine(currentCount: Int, initCount: Int): Float {
        // With no initial count there is nothing to compare against, so the bar is empty instead
        // of dividing by zero.
        if (initCount == 0) return 0f

        var percent = 1.0f * currentCount / initCount

        // 3 of 10 gives 0.3, which becomes 0.4, and 1 of 10 becomes 0.2. 12 of 10 gives 1.2,
        // capped at 1.0 by the last case. A negative ratio falls into the first case and becomes
        // 0.2.
        if (percent != 0f) {
            percent = when {
                percent < 0.2 -> 0.2f
                percent < 0.4 -> 0.4f
                percent < 0.6 -> 0.6f
                percent < 0.8 -> 0.8f
                else -> 1.0f
            }
        }
        return percent
    }

    /**
     * Shows an indeterminate progress dialog and requests the plan's card detail with the plan ID
     * and the current user's ID. The dialog is handed to the callback, which closes it.
     */
    private fun loadMoreInfo() {
        val loading = ProgressDialog.show(activity, "", "请求中", true)
        val request = PlanCommonRequest(null, participator?.planId, UserManager.user?.userId)
        // enqueue runs the call asynchronously, and on Android Retrofit delivers the callback on
        // the main thread, so the callback can touch views.
        RetrofitManager.createService(RetrofitManager.URL, PlanService::class.java)
                .showPlanCard(request)
                .enqueue(InfoCardFragmentLoadMoreInfoCallback(this, loading))
    }

    private fun setCardPercent(percent: Float, cardPercent: View, parent: ViewGroup) {
        val layoutParams = cardPercent.layoutParams
        // Height is the parent's height times percent, rounded to the nearest pixel: a 200-pixel
        // frame at 0.4 gives 80. Reassigning layoutParams makes the view lay out again with the
        // new height.
        layoutParams.height = (parent.height * percent + 0.5).toInt()
        cardPercent.layoutParams = layoutParams
    }

    /**
     * Sum of all twelve counts with nulls as 0. It is the denominator of every share shown here
     * and in the callback's showCus.
     */
    fun getTotalCardNumber(): Int {
        return (participator?.cardRed ?: 0) +
                (participator?.cardYellow ?: 0) +
                (participator?.cardBlue ?: 0) +
                (participator?.cardPurple ?: 0) +
                (participator?.cardBlack ?: 0) +
                (participator?.cardReset ?: 0) +
                (participator?.cardGreen ?: 0) +
                (participator?.cardCustom1 ?: 0) +
                (participator?.cardCustom2 ?: 0) +
                (participator?.cardCustom3 ?: 0) +
                (participator?.cardCustom4 ?: 0) +
                (participator?.cardCustom5 ?: 0)
    }

    /**
     * Converts seconds to hours and minutes: 5400 gives 01小时30分. Hours do not wrap at 24 (90000
     * gives 25小时00分), and leftover seconds are dropped.
     */
    private fun readableTime(time: Int): String {
        val hour = time / 60 / 60
        val minute = (time - hour * 60 * 60) / 60
        return "${"%02d".format(hour)}小时${"%02d".format(minute)}分"
    }

    override fun onClick(v: View?) {
        // Calls the base handler first, then starts the detail request only for the detail button;
        // other ids are left to the base.
        super.onClick(v)
        when (v?.id) {
            R.id.tv_show_card_detail -> {
                loadMoreInfo()
            }
        }
    }

    companion object {
        @JvmStatic
        fun newInstance(planId: String): InfoCardFragment {
            val fragment = InfoCardFragment()
            val bundle = Bundle()
            // Same key as ARG_PARAM1 but written out literally, so the two must be changed
            // together.
            bundle.putString("plan_id", planId)
            fragment.arguments = bundle
            return fragment
        }
    }
}
