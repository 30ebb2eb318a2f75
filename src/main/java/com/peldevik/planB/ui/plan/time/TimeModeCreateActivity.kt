/*
 * Collects the settings for a time-mode lock plan on one screen and sends them to the server as a
 * TimeCreateRequest. The minimum and maximum durations are picked in wheel dialogs and kept only
 * as display text in TextViews. Each picker re-parses the other view so that the minimum never
 * ends up above the maximum, and next() parses both again when it builds the request. onClick
 * first hands each click to the base activity, then switches the time-display and show-type
 * choices and refuses the VIP-only ones for other users. next() validates the input, builds the
 * request from these fields and the inherited base-class controls, posts it with Retrofit and, on
 * status 0, opens TimeModeDetailActivity.
 */
package com.peldevik.planB.ui.plan.time

import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast
import com.jaygoo.widget.RangeSeekBar
import com.peldevik.planB.R
import com.peldevik.planB.ui.home.AdministratorHomeFragment
import com.peldevik.planB.ui.home.BasePlanModel
import com.peldevik.planB.ui.plan.AbsPlanCreateBaseActivity
import com.peldevik.planB.ui.plan.PlanCreateResponse
import com.peldevik.planB.ui.profile.RoleManager
import com.peldevik.planB.user.UserManager
import com.peldevik.planB.user.UserManager.USER_ROLE_PARTICIPATOR
import com.peldevik.planB.web.http.PlanService
import com.peldevik.planB.web.http.RetrofitManager
import jsc.kit.wheel.base.WheelItem
import jsc.kit.wheel.dialog.ColumnWheelDialog
import kotlin.math.roundToInt
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Open so that subclasses can override minDurationSet, maxDurationSet and next, which are the
 * three steps that read and write the duration views.
 */
open class TimeModeCreateActivity : AbsPlanCreateBaseActivity(), View.OnClickListener {

    companion object {
        private const val TAG = "TimeModeCreateActivity"

        //展示详细时间
        val TYPE_TIMME_DETAIL = "1"

        //展示预估时间
        val TYPE_TIMME_SUMMARY = "2"

        //隐藏时间
        val TYPE_TIMME_HIDE = "3"

        /**
         * next() reads lockType back with a default of 1, so starting the screen without this
         * extra submits lock type "1".
         */
        fun start(context: Context, lockType: Int) {
            val intent = Intent(context, TimeModeCreateActivity::class.java)
            intent.putExtra(ExtraLockType, lockType)
            context.startActivity(intent)
        }
    }

    /**
     * These hold the chosen durations as day-hour-minute text. Empty text means no duration was
     * chosen, and next() then uses defaults. They are protected so that subclasses can read and
     * set them.
     */
    protected var minDurationTextView: TextView? = null
    protected var maxDurationTextView: TextView? = null

    /**
     * Only the checked state of these switches is used, in next(), where each one becomes an
     * inverted "0"/"1" request flag.
     */
    private var hideCountDownSwitch: Switch? = null
    private var changeCountDownSwitch: Switch? = null
    private var freezeCountDownSwitch: Switch? = null


    /**
     * onClick restyles these three buttons so that the chosen one is filled and the other two are
     * outlined.
     */
    private var timeTypeDetailTextView: TextView? = null
    private var timeTypeSummaryTextView: TextView? = null
    private var timeTypeHideTextView: TextView? = null
    private var timeTypeDescTextView: TextView? = null

    /**
     * Only onClick changes this. For non-VIP users it stays at TYPE_TIMME_DETAIL, because the
     * other two branches refuse them.
     */
    private var currentTimeType = TYPE_TIMME_DETAIL

    /**
     * The frequency text holds the picked viewing interval as day-hour text, and the seek bar
     * holds the view count. Each control is visible only while its show type is selected.
     */
    private var showAlwaysTextView: TextView? = null
    private var showTypeView: View? = null
    private var limitFrequencyTextView: TextView? = null
    private var limitFrequencySetTextView: TextView? = null
    private var limitCountTextView: TextView? = null
    private var limitCountRangeSeekBar: RangeSeekBar? = null
    private var showDescTextView: TextView? = null

    /**
     * 显示方式
     */
    private var currentShowType = BasePlanModel.CREATOR.TYPE_SHOW_ALWAYS

    /**
     * Its checked state becomes the last field of the request; turning it on as a non-VIP user
     * brings up the VIP tip.
     */
    private var punishmentSwitch: Switch? = null

    /**
     * Binds this screen's views and sets their starting state to match the defaults, which are the
     * detailed time type and the always show type.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.title = "时间模式"
        minDurationTextView = findViewById(R.id.tv_min_duration)
        maxDurationTextView = findViewById(R.id.tv_max_duration)

        hideCountDownSwitch = findViewById(R.id.sw_hide_count_down)
        changeCountDownSwitch = findViewById(R.id.sw_change_count_down)
        freezeCountDownSwitch = findViewById(R.id.sw_freeze_count_down)

        // Fixed explanation text; the doubling it describes is not calculated anywhere on this
        // screen.
        findViewById<TextView>(R.id.tv_time_punishment_desc).apply {
            text = "设置每次临时解锁允许开锁时间，如超时后重新上锁，该锁总时间将增加，具体时间为所设置的允许开锁时间的2倍"
        }


        timeTypeDetailTextView = findViewById(R.id.tv_time_detail)
        timeTypeSummaryTextView = findViewById(R.id.tv_time_summary)
        timeTypeHideTextView = findViewById(R.id.tv_time_hide)

        timeTypeDescTextView = findViewById(R.id.tv_time_desc)

        showTypeView = findViewById(R.id.ll_show_type)
        showAlwaysTextView = findViewById(R.id.tv_show_always)
        limitFrequencyTextView = findViewById(R.id.tv_limit_frequency)
        limitFrequencySetTextView = findViewById(R.id.tv_limit_frequency_set)
        // Hidden at start because currentShowType begins as TYPE_SHOW_ALWAYS, which needs no
        // frequency.
        findViewById<View>(R.id.ll_limit_frequency_set).visibility = View.GONE
        limitCountTextView = findViewById(R.id.tv_limit_count)
        limitCountRangeSeekBar = findViewById(R.id.rsb_limit_count)
        // The indicator shows no decimals and the value is later read as an Int. Progress starts
        // at 1, and the bar stays hidden until the limit-count show type is picked.
        limitCountRangeSeekBar?.setIndicatorTextDecimalFormat("0")
        limitCountRangeSeekBar?.progress = 1f
        limitCountRangeSeekBar?.visibility=View.GONE
        showDescTextView = findViewById(R.id.tv_show_type_desc)

        punishmentSwitch = findViewById(R.id.sw_punishment)
        // Reacts only when a non-VIP user turns the switch on, passing the switch to showVipTip.
        // The checked state is not reset here, so next() sends whatever state is left.
        punishmentSwitch?.setOnCheckedChangeListener { button, isChecked ->
            if (isChecked && !isUserVip()) {
                showVipTip(button)
            }
        }
    }

    /**
     * Shows the inherited dialog with day, hour and minute columns, with the last two column slots
     * left empty. start goes to initMinuteItems for the first build only. Nothing happens when
     * dialog is null.
     */
    private fun initDialog(start: Int = 1) {
        dialog?.apply {

            // show() runs before setItems, so the columns are filled on a dialog that is already
            // visible.
            show()
            setTitle("选择时间")


            setTitleBackgroundColor(resources.getColor(R.color.colorAccent))
            setTitleColor(Color.WHITE, Color.WHITE, Color.WHITE)
            setCancelButton("取消", null)

            setItems(
                AdministratorHomeFragment.initDayItems(),
                AdministratorHomeFragment.initHourItems(23),
                AdministratorHomeFragment.initMinuteItems(start),
                null,
                null
            )
            // A change of day or hour rebuilds all three columns. Minutes use the default
            // initMinuteItems() only while both day and hour are at index 0, and
            // initMinuteItems(0) otherwise. Example: day 0 and hour 0 use the default list; moving
            // the hour to 3 switches to the list built from 0.
            setOnSelectedChangedListener(object : ColumnWheelDialog.OnSelectedChangedListener {
                override fun onItem0Selected(selectedIndex: Int) {

                    if (dialog?.item0Selected == 0) {
                        if (dialog?.item1Selected == 0) {
                            dialog?.setItems(
                                AdministratorHomeFragment.initDayItems(),
                                AdministratorHomeFragment.initHourItems(23),
                                AdministratorHomeFragment.initMinuteItems(),
                                null,
                                null
                            )

                            // After the rebuild the minute index may point past the end of the new,
                            // shorter minute list, so it is clamped to the last entry; with a
                            // 59-item list, index 59 becomes 58.
                            if (this@apply.item2Selected >= this@apply.items2.size) {
                                this@apply.item2Selected = this@apply.items2.size - 1
                            }
                        } else {
                            dialog?.setItems(
                                AdministratorHomeFragment.initDayItems(),
                                AdministratorHomeFragment.initHourItems(23),
                                AdministratorHomeFragment.initMinuteItems(0),
                                null,
                                null
                            )
                        }
                    } else {
                        dialog?.setItems(
                            AdministratorHomeFragment.initDayItems(),
                            AdministratorHomeFragment.initHourItems(23),
                            AdministratorHomeFragment.initMinuteItems(0),
                            null,
                            null
                        )
                    }
                }

                // Repeats the rebuild done in onItem0Selected, so that changing only the hour also
                // refreshes the minute column.
                override fun onItem1Selected(selectedIndex: Int) {
                    if (dialog?.item0Selected == 0) {
                        if (dialog?.item1Selected == 0) {
                            dialog?.setItems(
                                AdministratorHomeFragment.initDayItems(),
                                AdministratorHomeFragment.initHourItems(23),
                                AdministratorHomeFragment.initMinuteItems(),
                                null,
                                null
                            )

                            if (this@apply.item2Selected >= this@apply.items2.size) {
                                this@apply.item2Selected = this@apply.items2.size - 1
                            }
                        } else {
                            dialog?.setItems(
                                AdministratorHomeFragment.initDayItems(),
                                AdministratorHomeFragment.initHourItems(23),
                                AdministratorHomeFragment.initMinuteItems(0),
                                null,
                                null
                            )
                        }
                    } else {
                        dialog?.setItems(
                            AdministratorHomeFragment.initDayItems(),
                            AdministratorHomeFragment.initHourItems(23),
                            AdministratorHomeFragment.initMinuteItems(0),
                            null,
                            null
                        )
                    }
                }

                // Changing minutes, or either unused column, needs no rebuild.
                override fun onItem2Selected(selectedIndex: Int) {

                }

                override fun onItem3Selected(selectedIndex: Int) {

                }


                override fun onItem4Selected(selectedIndex: Int) {

                }
            })
        }
    }

    /**
     * Opens the picker for the minimum. The minute column is built with 1 when the current text is
     * empty or starts with "00", and with 0 otherwise; for example "00…" gives 1 and "01…" gives
     * 0. The whole body is skipped when dialog is null.
     */
    protected open fun minDurationSet() {
        dialog?.apply {
            if (minDurationTextView?.text != "") {
                val text = minDurationTextView?.text
                if (minDurationTextView != null && text != null && text.startsWith("00"))
                    initDialog(1)
                else
                    initDialog(0)
            } else
                initDialog(1)

            // Joins the three column labels into the text that calculateByDayHourMinuteFormat
            // later parses.
            dialog?.setOKButton("确定") { view, item0, item1, item2, item3, item4 ->
                val day = item0?.showText
                val hour = item1?.showText
                val minute = item2?.showText


                // 不能让最短时间大于最长时间
                if (!maxDurationTextView?.text.isNullOrBlank()) {
                    val maxDuration =
                        calculateByDayHourMinuteFormat(maxDurationTextView!!.text.toString())
                    val currDuration = calculateByDayHourMinuteFormat("$day$hour$minute")
                    if (currDuration > maxDuration) {
                        Toast.makeText(
                            this@TimeModeCreateActivity,
                            "最短时间不能大于最长时间",
                            Toast.LENGTH_LONG
                        ).show()
                        return@setOKButton false
                    }
                }

                // This TextView is the only place the chosen minimum is stored.
                minDurationTextView?.text = "$day$hour$minute"
                return@setOKButton false
            }
        }
    }

    /**
     * Works the same way as minDurationSet, but for the maximum, and applies the same 1-or-0
     * minute rule to maxDurationTextView.
     */
    protected open fun maxDurationSet() {
        dialog?.apply {
            if (maxDurationTextView?.text != "") {
                val text = maxDurationTextView?.text
                if (maxDurationTextView != null && text != null && text.startsWith("00"))
                    initDialog(1)
                else
                    initDialog(0)
            } else
                initDialog(1)

            dialog?.setOKButton("确定") { view, item0, item1, item2, item3, item4 ->

                val day = item0?.showText
                val hour = item1?.showText
                val minute = item2?.showText


                // 不能让最长时间小于最短时间
                if (!minDurationTextView?.text.isNullOrBlank()) {
                    val minDuration =
                        calculateByDayHourMinuteFormat(minDurationTextView!!.text.toString())
                    val currDuration = calculateByDayHourMinuteFormat("$day$hour$minute")
                    if (currDuration < minDuration) {
                        Toast.makeText(
                            this@TimeModeCreateActivity,
                            "最长时间不能小于最短时间",
                            Toast.LENGTH_LONG
                        ).show()
                        return@setOKButton false
                    }
                }
                maxDurationTextView?.text = "$day$hour$minute"
                return@setOKButton false
            }
        }
    }


    override fun getLayoutId(): Int {
        return R.layout.activity_plan_time_mode
    }

    /**
     * super.onClick runs first so the base class handles its own buttons. Ids not matched below do
     * nothing here.
     */
    override fun onClick(v: View?) {
        super.onClick(v)
        when (v?.id) {

            R.id.ll_min_duration -> {
                minDurationSet()
            }

            R.id.ll_max_duration -> {
                maxDurationSet()
            }

            // Free for everyone. It shows the ll_time_show_hide section again and fills only the
            // detail button.
            R.id.tv_time_detail -> {
                findViewById<View>(R.id.ll_time_show_hide).visibility = View.VISIBLE
                currentTimeType = TYPE_TIMME_DETAIL
                timeTypeDescTextView?.text = "将显示距离计划解锁的准确时间"

                timeTypeDetailTextView?.setBackgroundResource(R.drawable.rectangle_solid_00c7cf_r2)
                timeTypeDetailTextView?.setTextColor(Color.WHITE)

                timeTypeSummaryTextView?.setBackgroundResource(R.drawable.rectangle_stroke_979797_r2)
                timeTypeSummaryTextView?.setTextColor(Color.parseColor("#ffbbbbbb"))

                timeTypeHideTextView?.setBackgroundResource(R.drawable.rectangle_stroke_979797_r2)
                timeTypeHideTextView?.setTextColor(Color.parseColor("#ffbbbbbb"))
            }

            // VIP only. For other users showVipTip(null) runs, and both currentTimeType and the
            // button styles stay as they were.
            R.id.tv_time_summary -> {
                if (isUserVip()) {
                    findViewById<View>(R.id.ll_time_show_hide).visibility = View.VISIBLE
                    currentTimeType = TYPE_TIMME_SUMMARY
                    timeTypeDescTextView?.text = "将显示一个进度条表示大概剩余时间"

                    timeTypeDetailTextView?.setBackgroundResource(R.drawable.rectangle_stroke_979797_r2)
                    timeTypeDetailTextView?.setTextColor(Color.parseColor("#ffbbbbbb"))

                    timeTypeSummaryTextView?.setBackgroundResource(R.drawable.rectangle_solid_00c7cf_r2)
                    timeTypeSummaryTextView?.setTextColor(Color.WHITE)

                    timeTypeHideTextView?.setBackgroundResource(R.drawable.rectangle_stroke_979797_r2)
                    timeTypeHideTextView?.setTextColor(Color.parseColor("#ffbbbbbb"))
                } else {
                    showVipTip(null)
                }
            }

            // Hidden time also hides ll_time_show_hide, which the detail and summary choices make
            // visible again.
            R.id.tv_time_hide -> {
                if (isUserVip()) {
                    findViewById<View>(R.id.ll_time_show_hide).visibility = View.GONE
                    currentTimeType = TYPE_TIMME_HIDE
                    timeTypeDescTextView?.text = "将不会显示任何信息"

                    timeTypeDetailTextView?.setBackgroundResource(R.drawable.rectangle_stroke_979797_r2)
                    timeTypeDetailTextView?.setTextColor(Color.parseColor("#ffbbbbbb"))

                    timeTypeSummaryTextView?.setBackgroundResource(R.drawable.rectangle_stroke_979797_r2)
                    timeTypeSummaryTextView?.setTextColor(Color.parseColor("#ffbbbbbb"))

                    timeTypeHideTextView?.setBackgroundResource(R.drawable.rectangle_solid_00c7cf_r2)
                    timeTypeHideTextView?.setTextColor(Color.WHITE)
                } else {
                    showVipTip(null)
                }
            }

            // Free for everyone. It hides both the frequency row and the count bar, but next()
            // still reads their values and sends them.
            R.id.tv_show_always -> {
                showDescTextView?.text = "计划解锁剩余时间将永久显示在首页"
                currentShowType = BasePlanModel.CREATOR.TYPE_SHOW_ALWAYS

                showAlwaysTextView?.setBackgroundResource(R.drawable.rectangle_solid_00c7cf_r2)
                showAlwaysTextView?.setTextColor(Color.WHITE)

                limitFrequencyTextView?.setBackgroundResource(R.drawable.rectangle_stroke_979797_r2)
                limitFrequencyTextView?.setTextColor(Color.parseColor("#ffbbbbbb"))

                limitCountTextView?.setBackgroundResource(R.drawable.rectangle_stroke_979797_r2)
                limitCountTextView?.setTextColor(Color.parseColor("#ffbbbbbb"))

                findViewById<View>(R.id.ll_limit_frequency_set).visibility = View.GONE
                limitCountRangeSeekBar?.visibility=View.GONE
            }

            // VIP only. It shows the frequency row, which next() then requires to be filled before
            // submitting.
            R.id.tv_limit_frequency -> {
                if (isUserVip()) {
                    showDescTextView?.text =
                        "每隔一段时间可以查看一次计划解锁剩余时间，例如设置“10”小时，则每隔10小时可以查看一次"
                    currentShowType = BasePlanModel.CREATOR.TYPE_SHOW_LIMIT_FREQUENCY

                    showAlwaysTextView?.setBackgroundResource(R.drawable.rectangle_stroke_979797_r2)
                    showAlwaysTextView?.setTextColor(Color.parseColor("#ffbbbbbb"))

                    limitFrequencyTextView?.setBackgroundResource(R.drawable.rectangle_solid_00c7cf_r2)
                    limitFrequencyTextView?.setTextColor(Color.WHITE)

                    limitCountTextView?.setBackgroundResource(R.drawable.rectangle_stroke_979797_r2)
                    limitCountTextView?.setTextColor(Color.parseColor("#ffbbbbbb"))

                    findViewById<View>(R.id.ll_limit_frequency_set).visibility = View.VISIBLE
                    limitCountRangeSeekBar?.visibility=View.GONE
                } else {
                    showVipTip(null)
                }
            }

            // VIP only. It shows the count seek bar and hides the frequency row.
            R.id.tv_limit_count -> {
                if (isUserVip()) {
                    showDescTextView?.text =
                        "按次数查看计划解锁剩余时间，例如设置“10”次，则该计划总共可以查看10次解锁剩余时间，用完后无法再查看"
                    currentShowType = BasePlanModel.CREATOR.TYPE_SHOW_LIMIT_COUNT

                    showAlwaysTextView?.setBackgroundResource(R.drawable.rectangle_stroke_979797_r2)
                    showAlwaysTextView?.setTextColor(Color.parseColor("#ffbbbbbb"))

                    limitFrequencyTextView?.setBackgroundResource(R.drawable.rectangle_stroke_979797_r2)
                    limitFrequencyTextView?.setTextColor(Color.parseColor("#ffbbbbbb"))

                    limitCountTextView?.setBackgroundResource(R.drawable.rectangle_solid_00c7cf_r2)
                    limitCountTextView?.setTextColor(Color.WHITE)

                    findViewById<View>(R.id.ll_limit_frequency_set).visibility = View.GONE
                    limitCountRangeSeekBar?.visibility=View.VISIBLE
                } else {
                    showVipTip(null)
                }
            }

            // Builds a new dialog on each click instead of reusing the inherited one, with only
            // day and hour columns.
            R.id.tv_limit_frequency_set -> {
                ColumnWheelDialog<WheelItem, WheelItem, WheelItem, WheelItem, WheelItem>(this).apply {
                    show()
                    setTitle("选择时间")

                    setTitleBackgroundColor(resources.getColor(R.color.colorAccent))
                    setTitleColor(Color.WHITE, Color.WHITE, Color.WHITE)
                    setCancelButton("取消", null)

                    setItems(
                        initFrequencyDayItems(),
                        initFrequencyHourItems(),
                        null,
                        null,
                        null
                    )
                    setOnSelectedChangedListener(object :
                        ColumnWheelDialog.OnSelectedChangedListener {
                        // A day index of 0 rebuilds the hours from initFrequencyHourItems(1); any
                        // other day uses initFrequencyHourItems(0). The hour index is clamped
                        // after the rebuild, as in the duration picker.
                        override fun onItem0Selected(selectedIndex: Int) {

                            if (this@apply.item0Selected == 0) {
                                this@apply.setItems(
                                    initFrequencyDayItems(),
                                    initFrequencyHourItems(1),
                                    null,
                                    null,
                                    null
                                )

                                if (this@apply.item1Selected >= this@apply.items1.size) {
                                    this@apply.item1Selected = this@apply.items1.size - 1
                                }

                            } else {
                                this@apply.setItems(
                                    initFrequencyDayItems(),
                                    initFrequencyHourItems(0),
                                    null,
                                    null,
                                    null
                                )
                            }
                        }

                        override fun onItem1Selected(selectedIndex: Int) {

                        }

                        override fun onItem2Selected(selectedIndex: Int) {

                        }

                        override fun onItem3Selected(selectedIndex: Int) {

                        }


                        override fun onItem4Selected(selectedIndex: Int) {

                        }
                    })
                    // Stores the day and hour labels joined together for calculateByDayHourFormat
                    // in next(). White text marks the value as set.
                    setOKButton("确定") { view, item0, item1, item2, item3, item4 ->

                        val day = item0?.showText
                        val hour = item1?.showText

                        limitFrequencySetTextView?.text = "$day$hour"
                        limitFrequencySetTextView?.setTextColor(Color.WHITE)

                        return@setOKButton false
                    }
                }
            }

            R.id.tv_next -> {
                //下一步
                next()
            }
        }
    }

    /**
     * Checks run in order and stop at the first failure with showTip. The frequency show type
     * needs its interval; a temporary unlock limited by frequency needs that frequency; an enabled
     * timeout punishment needs its time. After that it builds the request, shows a progress dialog
     * and posts the request.
     */
    protected open fun next() {
        val limitFrequencySetText = limitFrequencySetTextView?.text?.toString()

        if ((limitFrequencySetText.isNullOrBlank())
            && currentShowType == BasePlanModel.CREATOR.TYPE_SHOW_LIMIT_FREQUENCY
        ) {
            showTip("请先设置查看时间频率")
            return
        }

        // Both temporary-unlock checks apply only while temporaryUnlockSwitch is on.
        if (temporaryUnlockSwitch?.isChecked == true) {
            if (frequencySetTextView?.text.toString()
                    .isBlank() && currentLimitType == TYPE_LIMIT_UNLOCK_FREQUENCY
            ) {
                showTip("请先设置临时解锁频率")
                return
            }
        }

        if (temporaryUnlockSwitch?.isChecked == true)
            if (timePunishmentTextView?.text.toString().isBlank()) {
                if (timePunishmentSwitch?.isChecked == true) {
                    showTip("请先设置临时解锁超时惩罚时间")
                    return

                }
            }

        // An unset minimum defaults to 1 and an unset maximum to 365*24*60-1 = 525599, and both
        // are multiplied by 60 below. So with nothing set, minInterval is 60 and maxInterval is
        // 31535940.
        val min =
            if (minDurationTextView?.text.isNullOrBlank()) 1 else calculateByDayHourMinuteFormat(
                minDurationTextView!!.text.toString()
            )

        val max =
            if (maxDurationTextView?.text.isNullOrBlank()) 365 * 24 * 60 - 1 else calculateByDayHourMinuteFormat(
                maxDurationTextView!!.text.toString()
            )

        // Unlike the countdown switches below, these yes/no flags are not inverted: checked sends
        // "1".
        val usePropCard = if (usePropSwitch?.isChecked == true) "1" else "0"
        // Reads the first thumb of the seek bar, uses 0 when there is none, and rounds it; 2.6
        // becomes 3.
        val usePropCardNum = (usePropCardSeekBar?.rangeSeekBarState?.get(0)?.value ?: 0f).roundToInt()
        val minInterval = min * 60
        val maxInterval = max * 60
        // Inverted: a checked switch sends "0" and an unchecked one sends "1".
        val isCanHide = if (hideCountDownSwitch?.isChecked == true) "0" else "1"
        val isCanModify = if (changeCountDownSwitch?.isChecked == true) "0" else "1"
        val isCanFreeze = if (freezeCountDownSwitch?.isChecked == true) "0" else "1"
        val userId = UserManager.user?.userId ?: ""
        val ownerRole =
            RoleManager.getCurrentUserRole(this@TimeModeCreateActivity)

        val isSaveModel = if (saveSwitch?.isChecked == true) "1" else "0"
        val isAllowUnlockJudgment = if (temporaryUnlockSwitch?.isChecked == true) "1" else "0"
        // A current role of "1" always sends "2"; any other role sends currentTmpUnlockRole.
        val tmpUnlockRole =
            if (RoleManager.getCurrentUserRole(this@TimeModeCreateActivity) == USER_ROLE_PARTICIPATOR) "2" else currentTmpUnlockRole
        // Parsed whether or not the punishment switch is on; whether punishment applies is sent
        // separately as isOpenPunishment.
        val punishmentTime = calculateByHourMinuteFormat(timePunishmentTextView?.text.toString())


        val limitType = currentLimitType
        // The count type sends no frequency and the frequency type sends no count; any other limit
        // type sends both values.
        val limitFrequency =
            if (currentLimitType == TYPE_LIMIT_UNLOCK_COUNT) null else calculateByDayHourFormat(
                frequencySetTextView?.text.toString()
            )
        val limitCount =
            if (currentLimitType == TYPE_LIMIT_UNLOCK_FREQUENCY) null else seekBarLeftIntValue(
                lockCountRangeSeekBar
            )

        val isOpenPunishment = if (timePunishmentSwitch?.isChecked == true) "1" else "0"


        // Falls back to 1 when the screen was started without the extra that start() puts in.
        val lockType = intent.getIntExtra(ExtraLockType, TypeLockPassword).toString()
        val unlockTokenFlag = if (temporaryUnlockKeySwitch?.isChecked == true) "1" else "0"
        val unlockTokenNum = seekBarLeftIntValue(temporaryUnlockKeyRangeSeekBar)

        val showType=currentShowType

        // Both show limits are calculated whatever the show type, so the values of hidden controls
        // are sent as well.
        val showLimitCount = seekBarLeftIntValue(limitCountRangeSeekBar)

        val showLimitFrequency = calculateByDayHourFormat(limitFrequencySetTextView?.text.toString())


        // Comes from the punishment switch bound in onCreate, not from the inherited
        // timePunishmentSwitch.
        val currPunishmentSwitch=if(punishmentSwitch?.isChecked == true)"1"else"0"


        // The arguments are positional, so their order must match the TimeCreateRequest
        // constructor. On success this same request object is passed to TimeModeDetailActivity.
        val request = TimeCreateRequest(
            "2",
            usePropCard,
            usePropCardNum,
            minInterval,
            maxInterval,
            null,
            "2",
            isCanHide,
            isCanModify,
            isCanFreeze,
            userId,
            ownerRole,
            isSaveModel,
            isAllowUnlockJudgment,
            tmpUnlockRole,
            punishmentTime,
            limitType,
            limitFrequency,
            limitCount,
            isOpenPunishment,
            null,
            lockType,
            unlockTokenFlag,
            unlockTokenNum,
            currentTimeType,
            showType,
            showLimitCount,
            showLimitFrequency,
            currPunishmentSwitch
        )

        // Dismissed in both callbacks, so it closes whatever the outcome.
        val dialog = ProgressDialog.show(this@TimeModeCreateActivity, "", "请求中", true)
        RetrofitManager.createService(RetrofitManager.URL, PlanService::class.java)
            .createTimePlan(request).enqueue(object : Callback<PlanCreateResponse> {
                override fun onFailure(call: Call<PlanCreateResponse>, t: Throwable) {
                    // A network or conversion failure is logged with its Throwable and shown with
                    // the exception's localized message.
                    Log.e(TAG, "onFailure", t)
                    dialog.dismiss()
                    Toast.makeText(
                        this@TimeModeCreateActivity,
                        "请求失败" + t.localizedMessage,
                        Toast.LENGTH_LONG
                    )
                        .show()
                }

                override fun onResponse(
                    call: Call<PlanCreateResponse>,
                    response: Response<PlanCreateResponse>
                ) {
                    dialog.dismiss()
                    // Only a successful HTTP response with status 0 opens the detail screen, using
                    // the returned share code and plan id or empty strings when they are missing.
                    // Other statuses show the server message together with the code.
                    if (response.isSuccessful) {
                        val body = response.body() as PlanCreateResponse
                        if (body.status == 0) {
                            //成功
                            TimeModeDetailActivity.start(
                                this@TimeModeCreateActivity,
                                request,
                                body.data?.shareCode ?: "",
                                body.data?.planId ?: ""
                            )
                        } else
                            Toast.makeText(
                                this@TimeModeCreateActivity,
                                body.message + " (code " + body.status + ")",
                                Toast.LENGTH_LONG
                            ).show()
                    } else {
                        // A non-2xx reply shows only the HTTP code; the error body is not read.
                        Log.e(TAG, "onResponse failure " + response.code())
                        Toast.makeText(
                            this@TimeModeCreateActivity,
                            "服务器错误 HTTP code " + response.code(),
                            Toast.LENGTH_LONG
                        ).show()
                    }
                }
            })
    }

}
