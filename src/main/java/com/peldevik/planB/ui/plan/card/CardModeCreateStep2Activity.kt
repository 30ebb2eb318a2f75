/*
 * Runs the second step of creating a card-mode plan. It gathers display, punishment and
 * restriction options on screen, merges them with the card settings handed over by start(), and
 * submits a single creation request. start() packs each card parameter into Intent extras, and
 * onCreate binds the switches and show-type controls. onClick switches among three show types,
 * opens a day/hour wheel dialog, and on tv_next validates the form before calling commitRequest.
 * commitRequest reads the extras back under the same key strings, adds widget state, posts a
 * CardCreateRequest through Retrofit and opens CardModeDetailActivity when the reply status is 0.
 */
package com.peldevik.planB.ui.plan.card

import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast

import com.jaygoo.widget.RangeSeekBar
import com.peldevik.planB.R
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

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Activity for the options step of card-mode plan creation; clicks from the show-type buttons, the
 * frequency picker and tv_next all arrive through onClick.
 */
class CardModeCreateStep2Activity : AbsPlanCreateBaseActivity(), View.OnClickListener {

    companion object {
        /**
         * Log tag used for both request failure paths in commitRequest.
         */
        const val TAG = "CardCreateStep2Activity"

        /**
         * Starts this activity with every card setting from the first step carried as Intent
         * extras; each key string here must match the one commitRequest reads, or that value
         * silently falls back to 0 or null.
         */
        fun start(
            context: Context,
            duration: Int,
            accumulate: Boolean,
            cardRedMin: Int,
            cardRedMax: Int,
            cardYellowFlag: String,
            cardYellowMin: Int,
            cardYellowMax: Int,
            cardYellowEffectMin: Int,
            cardYellowEffectMax: Int,
            cardBlueFlag: String,
            cardBlueMin: Int,
            cardBlueMax: Int,
            cardBlueEffectMin: Int,
            cardBlueEffectMax: Int,
            cardPurpleFlag: String,
            cardPurpleMin: Int,
            cardPurpleMax: Int,
            cardBlackFlag: String,
            cardBlackMin: Int,
            cardBlackMax: Int,
            cardResetFlag: String,
            cardResetMin: Int,
            cardResetMax: Int,
            cardGreenMin: Int,
            cardGreenMax: Int,
            planIntervalMin: Int?,
            planIntervalMax: Int,
            cardAccumulateFlag: String,
            endCardNumNeed: Int,
            lockType: Int,
            cardCustom1Flag: String?,
            cardCustom1Min: Int,
            cardCustom1Max: Int,
            cardCustom1Name: String?,
            cardCustom1Info: String?,
            cardCustom2Flag: String?,
            cardCustom2Min: Int,
            cardCustom2Max: Int,
            cardCustom2Name: String?,
            cardCustom2Info: String?,
            cardCustom3Flag: String?,
            cardCustom3Min: Int,
            cardCustom3Max: Int,
            cardCustom3Name: String?,
            cardCustom3Info: String?,
            cardCustom4Flag: String?,
            cardCustom4Min: Int,
            cardCustom4Max: Int,
            cardCustom4Name: String?,
            cardCustom4Info: String?,
            cardCustom5Flag: String?,
            cardCustom5Min: Int,
            cardCustom5Max: Int,
            cardCustom5Name: String?,
            cardCustom5Info: String?
        ) {
            // The extras are only read later in commitRequest, not in onCreate, so they must
            // survive in the launching Intent for the activity's lifetime.
            val intent = Intent(context, CardModeCreateStep2Activity::class.java)
            intent.putExtra("duration", duration)
            // Only this boolean is read in onCreate, where it decides whether the
            // increase-opportunity row is shown at all.
            intent.putExtra("accumulate", accumulate)
            intent.putExtra("cardRedMin", cardRedMin)
            intent.putExtra("cardRedMax", cardRedMax)
            intent.putExtra("cardYellowFlag", cardYellowFlag)
            intent.putExtra("cardYellowMin", cardYellowMin)
            intent.putExtra("cardYellowMax", cardYellowMax)
            intent.putExtra("cardYellowEffectMin", cardYellowEffectMin)
            intent.putExtra("cardYellowEffectMax", cardYellowEffectMax)
            intent.putExtra("cardBlueFlag", cardBlueFlag)
            intent.putExtra("cardBlueMin", cardBlueMin)
            intent.putExtra("cardBlueMax", cardBlueMax)
            intent.putExtra("cardBlueEffectMin", cardBlueEffectMin)
            intent.putExtra("cardBlueEffectMax", cardBlueEffectMax)
            intent.putExtra("cardPurpleFlag", cardPurpleFlag)
            intent.putExtra("cardPurpleMin", cardPurpleMin)
            intent.putExtra("cardPurpleMax", cardPurpleMax)
            intent.putExtra("cardBlackFlag", cardBlackFlag)
            intent.putExtra("cardBlackMin", cardBlackMin)
            intent.putExtra("cardBlackMax", cardBlackMax)
            intent.putExtra("cardResetFlag", cardResetFlag)
            intent.putExtra("cardResetMin", cardResetMin)
            intent.putExtra("cardResetMax", cardResetMax)
            intent.putExtra("cardGreenMin", cardGreenMin)
            intent.putExtra("cardGreenMax", cardGreenMax)
            // planIntervalMin is nullable, so it is stored as a boxed value rather than through
            // the plain Int overload used for the other numbers.
            intent.putExtra("planIntervalMin", planIntervalMin)
            intent.putExtra("planIntervalMax", planIntervalMax)
            intent.putExtra("cardAccumulateFlag", cardAccumulateFlag)
            intent.putExtra("endCardNumNeed", endCardNumNeed)
            // Stored under the shared ExtraLockType key rather than a literal, and read back with
            // TypeLockPassword as the default.
            intent.putExtra(ExtraLockType, lockType)
            intent.putExtra("cardCustom1Flag", cardCustom1Flag)
            intent.putExtra("cardCustom1Min", cardCustom1Min)
            intent.putExtra("cardCustom1Max", cardCustom1Max)
            intent.putExtra("cardCustom1Name", cardCustom1Name)
            intent.putExtra("cardCustom1Info", cardCustom1Info)
            intent.putExtra("cardCustom2Flag", cardCustom2Flag)
            intent.putExtra("cardCustom2Min", cardCustom2Min)
            intent.putExtra("cardCustom2Max", cardCustom2Max)
            intent.putExtra("cardCustom2Name", cardCustom2Name)
            intent.putExtra("cardCustom2Info", cardCustom2Info)
            intent.putExtra("cardCustom3Flag", cardCustom3Flag)
            intent.putExtra("cardCustom3Min", cardCustom3Min)
            intent.putExtra("cardCustom3Max", cardCustom3Max)
            intent.putExtra("cardCustom3Name", cardCustom3Name)
            intent.putExtra("cardCustom3Info", cardCustom3Info)
            intent.putExtra("cardCustom4Flag", cardCustom4Flag)
            intent.putExtra("cardCustom4Min", cardCustom4Min)
            intent.putExtra("cardCustom4Max", cardCustom4Max)
            intent.putExtra("cardCustom4Name", cardCustom4Name)
            intent.putExtra("cardCustom4Info", cardCustom4Info)
            intent.putExtra("cardCustom5Flag", cardCustom5Flag)
            intent.putExtra("cardCustom5Min", cardCustom5Min)
            intent.putExtra("cardCustom5Max", cardCustom5Max)
            intent.putExtra("cardCustom5Name", cardCustom5Name)
            intent.putExtra("cardCustom5Info", cardCustom5Info)
            // The Intent carries no flags, so the new screen is pushed on top of the calling one.
            context.startActivity(intent)
        }
    }

    /**
     * The three display switches; when any of them is checked, needShowTypeShow reveals the
     * show-type panel and tv_next validates the show-type settings.
     */
    private var waterLineSwitch: Switch? = null
    private var probabilitySwitch: Switch? = null
    private var quantitySwitch: Switch? = null

    /**
     * Panel holding the show-type choices; only its visibility is changed in this class.
     */
    private var showTypeView: View? = null
    private var showDescTextView: TextView? = null
    private var showAlwaysTextView: TextView? = null
    private var limitFrequencyTextView: TextView? = null
    /**
     * Shows the chosen check frequency as the concatenated day and hour texts from the wheel
     * dialog; commitRequest parses this text with calculateByDayHourFormat.
     */
    private var limitFrequencySetTextView: TextView? = null
    private var limitCountTextView: TextView? = null
    /**
     * Seek bar for the number of allowed checks; its left value is always sent as checkCountLimit,
     * whichever show type is selected.
     */
    private var limitCountRangeSeekBar: RangeSeekBar? = null

    /**
     * Show type sent with the request; starts as TYPE_SHOW_ALWAYS and changes only when a
     * show-type button is tapped and, for the two limited types, only for VIP users.
     */
    private var currentShowType: String = BasePlanModel.CREATOR.TYPE_SHOW_ALWAYS

    private var punishmentSwitch: Switch? = null

    /**
     * Its state is sent as accumulateAdd, even when its row is hidden because accumulation is off.
     */
    private var increaseOpportunitySwitch: Switch? = null
    /**
     * Checked state of these three is sent inverted: checked becomes "0" and unchecked becomes
     * "1".
     */
    private var freezeSwitch: Switch? = null
    private var changeSwitch: Switch? = null
    private var restartSwitch: Switch? = null

    /**
     * Binds the views, installs switch listeners and sets the initial show-type state; the layout
     * comes from getLayoutId.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Title text is a fixed literal rather than a string resource.
        supportActionBar?.setTitle("卡牌模式")

        waterLineSwitch = findViewById(R.id.sw_water_line)

        waterLineSwitch?.setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
                if (isChecked) {
                    // A non-VIP user turning this on only gets showVipTip for the button; this
                    // listener does not uncheck it, and the panel is updated either way.
                    if (!isUserVip()) {
                        showVipTip(buttonView)
                    }
                }

                // Recomputes show-type panel visibility after any change to the three display
                // switches, so switching the last one off hides it again.
                needShowTypeShow()
            }
        })
        probabilitySwitch = findViewById(R.id.sw_probability)
        probabilitySwitch?.setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
                if (isChecked) {
                    if (!isUserVip()) {
                        showVipTip(buttonView)
                    }
                }

                needShowTypeShow()
            }
        })
        // Unlike the water-line and probability switches, this one carries no VIP check.
        quantitySwitch = findViewById(R.id.sw_quantity)
        quantitySwitch?.setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
                needShowTypeShow()
            }
        })

        showTypeView = findViewById(R.id.ll_show_type)
        showAlwaysTextView = findViewById(R.id.tv_show_always)
        limitFrequencyTextView = findViewById(R.id.tv_limit_frequency)
        limitFrequencySetTextView = findViewById(R.id.tv_limit_frequency_set)

        // Starting state matches TYPE_SHOW_ALWAYS: the frequency row and count bar stay hidden
        // until their show types are chosen in onClick.
        findViewById<View>(R.id.ll_limit_frequency_set).visibility = View.GONE

        limitCountTextView = findViewById(R.id.tv_limit_count)
        limitCountRangeSeekBar = findViewById(R.id.rsb_limit_count)
        // Pattern "0" shows the indicator as a whole number, and progress starts at 1 so an
        // untouched bar still yields 1 check.
        limitCountRangeSeekBar?.setIndicatorTextDecimalFormat("0")
        limitCountRangeSeekBar?.setProgress(1f)
        limitCountRangeSeekBar?.visibility = View.GONE

        showDescTextView = findViewById(R.id.tv_show_desc)

        punishmentSwitch = findViewById(R.id.sw_punishment)
        // Like the display switches, a non-VIP user only gets the tip; the checked state is still
        // read in commitRequest as overtimePunishment.
        punishmentSwitch?.setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
                if (isChecked) {
                    if (!isUserVip()) {
                        showVipTip(buttonView)
                    }
                }
            }
        })

        // Participators see a VIP marker on the card-number and show-type icons, the same role
        // that commitRequest later maps to temporaryUnlockRole "2".
        increaseOpportunitySwitch = findViewById(R.id.sw_increase_opportunity)

        // set view icon role
        if (RoleManager.getCurrentUserRole(this) == USER_ROLE_PARTICIPATOR) {
            // set show card num
            findViewById<ImageView>(R.id.iv_show_card_number).setImageResource(R.drawable.ic_vip_m)

            // set show type
            findViewById<ImageView>(R.id.iv_card_show_type).setImageResource(R.drawable.ic_vip_m)
        }

        freezeSwitch = findViewById(R.id.sw_freeze)
        changeSwitch = findViewById(R.id.sw_change)
        restartSwitch = findViewById(R.id.sw_restart)

        // 若开启累计，显示累计加次功能
        val llIncreaseOpportunity = findViewById<View>(R.id.ll_increase_opportunity)
        // Missing extra counts as false, so the increase-opportunity row is hidden unless start()
        // was called with accumulate set to true.
        if (intent.getBooleanExtra("accumulate", false)) {
            llIncreaseOpportunity.visibility = View.VISIBLE
        } else {
            llIncreaseOpportunity.visibility = View.GONE
        }
    }

    /**
     * Runs the parent's click handling first, then handles the show-type buttons, the frequency
     * picker and the next button; the next button is the only path to commitRequest.
     */
    override fun onClick(v: View?) {
        super.onClick(v)

        when (v?.id) {
            // Always available to every user; it resets the highlight to this button and hides
            // both the frequency row and the count bar.
            R.id.tv_show_always -> {
                showDescTextView?.text = "剩余卡牌信息将根据设置永久显示在信息界面"
                currentShowType = BasePlanModel.CREATOR.TYPE_SHOW_ALWAYS
                showAlwaysTextView?.setBackgroundResource(R.drawable.rectangle_solid_00c7cf_r2)
                showAlwaysTextView?.setTextColor(Color.WHITE)
                limitFrequencyTextView?.setBackgroundResource(R.drawable.rectangle_stroke_979797_r2)
                limitFrequencyTextView?.setTextColor(Color.parseColor("#ffbbbbbb"))
                limitCountTextView?.setBackgroundResource(R.drawable.rectangle_stroke_979797_r2)
                limitCountTextView?.setTextColor(Color.parseColor("#ffbbbbbb"))
                // The frequency row is looked up again each time because only its text view is
                // kept in a field.
                findViewById<View>(R.id.ll_limit_frequency_set).visibility = View.GONE
                limitCountRangeSeekBar?.visibility = View.GONE
            }
            R.id.tv_limit_frequency -> {
                // Non-VIP taps leave currentShowType and the highlight unchanged and only show the
                // tip with no source button.
                if (isUserVip()) {
                    showDescTextView?.text = "设置查看剩余卡牌信息的频率，例如设置“10小时”，则每间隔10小时可以查看一次"
                    currentShowType = BasePlanModel.CREATOR.TYPE_SHOW_LIMIT_FREQUENCY
                    showAlwaysTextView?.setBackgroundResource(R.drawable.rectangle_stroke_979797_r2)
                    showAlwaysTextView?.setTextColor(Color.parseColor("#ffbbbbbb"))
                    limitFrequencyTextView?.setBackgroundResource(R.drawable.rectangle_solid_00c7cf_r2)
                    limitFrequencyTextView?.setTextColor(Color.WHITE)
                    limitCountTextView?.setBackgroundResource(R.drawable.rectangle_stroke_979797_r2)
                    limitCountTextView?.setTextColor(Color.parseColor("#ffbbbbbb"))
                    // Only this show type reveals the frequency row; the count bar is hidden so
                    // exactly one limit control is visible.
                    findViewById<View>(R.id.ll_limit_frequency_set).visibility = View.VISIBLE
                    limitCountRangeSeekBar?.visibility = View.GONE
                } else {
                    showVipTip(null)
                }
            }
            // Opens a two-column day/hour wheel; the chosen text lands in
            // limitFrequencySetTextView, which tv_next validates and commitRequest parses.
            R.id.tv_limit_frequency_set -> {
                val dialog = ColumnWheelDialog<WheelItem,WheelItem,WheelItem,WheelItem,WheelItem>(this)
                // The dialog is shown first and then configured; the setters below are all applied
                // to the already visible dialog.
                dialog.show()
                dialog.setTitle("选择时间")
                dialog.setTitleBackgroundColor(resources.getColor(R.color.colorAccent))
                dialog.setTitleColor(Color.WHITE, Color.WHITE, Color.WHITE)
                dialog.setCancelButton("取消", null)
                // Only two columns get items; the three trailing nulls leave the remaining columns
                // empty.
                dialog.setItems(initFrequencyDayItems(), initFrequencyHourItems(), null, null, null)
                dialog.setOnSelectedChangedListener(object : ColumnWheelDialog.OnSelectedChangedListener {
                    // Rebuilds the hour column whenever the day changes: day index 0 uses
                    // initFrequencyHourItems(1) and every other day uses
                    // initFrequencyHourItems(0), so the hour list can differ in length.
                    override fun onItem0Selected(position: Int) {
                        // 天数为0时，小时选项需动态改变
                        if (dialog.item0Selected == 0) {
                            dialog.setItems(
                                initFrequencyDayItems(),
                                initFrequencyHourItems(1),
                                null,
                                null,
                                null
                            )
                            // Keeps the hour selection inside the rebuilt list: with 23 hour items
                            // and index 23 previously selected, the index becomes 22.
                            if (dialog.item1Selected >= dialog.items1!!.size) {
                                dialog.item1Selected = dialog.items1!!.size - 1
                            }
                        } else {
                            dialog.setItems(
                                initFrequencyDayItems(),
                                initFrequencyHourItems(0),
                                null,
                                null,
                                null
                            )
                        }
                    }
                    // The hour and unused columns need no reaction, but the listener interface
                    // requires all five methods.
                    override fun onItem1Selected(position: Int) {
                    }
                    override fun onItem2Selected(position: Int) {
                    }
                    override fun onItem3Selected(position: Int) {
                    }
                    override fun onItem4Selected(position: Int) {
                    }
                })

                // On confirm, the day and hour show texts are joined with no separator; a null
                // item is written as the text "null" by String.format.
                dialog.setOKButton("确定", object : ColumnWheelDialog.OnClickCallBack<WheelItem, WheelItem, WheelItem, WheelItem, WheelItem> {
                    override fun callBack(v: View?, i1: WheelItem?, i2: WheelItem?, i3: WheelItem?, i4: WheelItem?, i5: WheelItem?): Boolean {
                        val item1Txt = i1?.showText
                        val item2Txt = i2?.showText
                        limitFrequencySetTextView?.text = String.format("%s%s", item1Txt, item2Txt)
                        limitFrequencySetTextView?.setTextColor(Color.WHITE)
                        // The result is returned to ColumnWheelDialog from the OK callback;
                        // nothing else in this class reacts to it.
                        return false
                    }
                })
            }
            // Mirrors the frequency case but reveals the count seek bar instead of the frequency
            // row, again only for VIP users.
            R.id.tv_limit_count -> {
                if (isUserVip()) {
                    showDescTextView?.text = "设置查看剩余卡牌信息的总次数，例如设置“10次”，则该锁总共可以查看10次剩余卡牌信息，用完后无法查看"
                    currentShowType = BasePlanModel.CREATOR.TYPE_SHOW_LIMIT_COUNT
                    showAlwaysTextView?.setBackgroundResource(R.drawable.rectangle_stroke_979797_r2)
                    showAlwaysTextView?.setTextColor(Color.parseColor("#ffbbbbbb"))
                    limitFrequencyTextView?.setBackgroundResource(R.drawable.rectangle_stroke_979797_r2)
                    limitFrequencyTextView?.setTextColor(Color.parseColor("#ffbbbbbb"))
                    limitCountTextView?.setBackgroundResource(R.drawable.rectangle_solid_00c7cf_r2)
                    limitCountTextView?.setTextColor(Color.WHITE)
                    findViewById<View>(R.id.ll_limit_frequency_set).visibility = View.GONE
                    limitCountRangeSeekBar?.visibility = View.VISIBLE
                } else {
                    showVipTip(null)
                }
            }
            // Runs three checks in order, and the first one that fails shows a tip and returns
            // without sending anything.
            R.id.tv_next -> {
                // 临时解锁频率
                val temporaryUnlockSwitch = temporaryUnlockSwitch
                // The local copy lets Kotlin smart-cast the property to non-null.
                if (temporaryUnlockSwitch != null && temporaryUnlockSwitch.isChecked) {
                    // Frequency text is required only when temporary unlock is on and the limit
                    // type is unlock frequency; if the view itself is null, toString gives "null",
                    // which is not blank, so the check passes.
                    if (frequencySetTextView?.text.toString()
                            .isBlank() && currentLimitType == TYPE_LIMIT_UNLOCK_FREQUENCY) {
                        showTip("必须先设置临时解锁频率")
                        return
                    }
                }

                // 临时解锁超时惩罚时间
                if (temporaryUnlockSwitch != null && temporaryUnlockSwitch.isChecked) {
                    // Punishment time is required only when temporary unlock and the
                    // time-punishment switch are both on.
                    if (timePunishmentTextView?.text.toString()
                            .isBlank() && timePunishmentSwitch != null && timePunishmentSwitch!!.isChecked) {
                        showTip("必须先设置临时解锁超时惩罚时间")
                        return
                    }
                }

                // Check frequency must be set only when at least one display switch is on and the
                // limit-frequency show type is selected; other show types need nothing here.
                if ((waterLineSwitch != null && waterLineSwitch!!.isChecked) || (probabilitySwitch != null && probabilitySwitch!!.isChecked) || (quantitySwitch != null && quantitySwitch!!.isChecked)) {
                    if (limitFrequencySetTextView?.text.toString().isBlank() && currentShowType == BasePlanModel.CREATOR.TYPE_SHOW_LIMIT_FREQUENCY) {
                        showTip("必须先设置查看卡牌频率")
                        return
                    }
                }

                // Reached only when every check above passes; repeated taps start repeated
                // requests, since nothing here blocks a second one.
                commitRequest()
            }
        }
    }

    /**
     * Layout inflated for this activity; every view id bound in onCreate and onClick must exist in
     * it.
     */
    override fun getLayoutId(): Int {
        return R.layout.activity_plan_card_mode_create_s2
    }

    /**
     * Builds the creation request from the launch extras plus the current widget state, posts it
     * asynchronously and routes the reply to the detail screen or a toast.
     */
    private fun commitRequest() {
        val usePropSwitch = usePropSwitch
        // Switch flags sent as "1" for checked and "0" otherwise, except freeze, change, restart
        // and accumulateAdd, which are inverted.
        val propFlag = if (usePropSwitch != null && usePropSwitch.isChecked) "1" else "0"
        val propNum = this.seekBarLeftIntValue(this.usePropCardSeekBar)

        // Int extras default to 0 and String extras to null when a key is missing, so a renamed
        // key in start() produces these defaults rather than an error.
        val cardRedMin = intent.getIntExtra("cardRedMin", 0)
        val cardRedMax = intent.getIntExtra("cardRedMax", 0)
        val cardYellowFlag = intent.getStringExtra("cardYellowFlag")
        val cardYellowMin = intent.getIntExtra("cardYellowMin", 0)
        val cardYellowMax = intent.getIntExtra("cardYellowMax", 0)
        val cardYellowEffectMin = intent.getIntExtra("cardYellowEffectMin", 0)
        val cardYellowEffectMax = intent.getIntExtra("cardYellowEffectMax", 0)
        val cardBlueFlag = intent.getStringExtra("cardBlueFlag")
        val cardBlueMin = intent.getIntExtra("cardBlueMin", 0)
        val cardBlueMax = intent.getIntExtra("cardBlueMax", 0)
        val cardBlueEffectMin = intent.getIntExtra("cardBlueEffectMin", 0)
        val cardBlueEffectMax = intent.getIntExtra("cardBlueEffectMax", 0)
        val cardPurpleFlag = intent.getStringExtra("cardPurpleFlag")
        val cardPurpleMin = intent.getIntExtra("cardPurpleMin", 0)
        val cardPurpleMax = intent.getIntExtra("cardPurpleMax", 0)
        val cardBlackFlag = intent.getStringExtra("cardBlackFlag")
        val cardBlackMin = intent.getIntExtra("cardBlackMin", 0)
        val cardBlackMax = intent.getIntExtra("cardBlackMax", 0)
        val cardResetFlag = intent.getStringExtra("cardResetFlag")
        val cardResetMin = intent.getIntExtra("cardResetMin", 0)
        val cardResetMax = intent.getIntExtra("cardResetMax", 0)
        val cardGreenMin = intent.getIntExtra("cardGreenMin", 0)
        val cardGreenMax = intent.getIntExtra("cardGreenMax", 0)
        // Duration is multiplied by 60 before sending, so a duration of 3 is sent as 180.
        val planInterval = intent.getIntExtra("duration", 0) * 60
        val cardAccumulateFlag = intent.getStringExtra("cardAccumulateFlag")
        val endCardNum = intent.getIntExtra("endCardNumNeed", 0)
        // Inverted mapping: a checked freeze switch is sent as "0" and an unchecked one as "1";
        // change and restart follow the same rule.
        val freeze = if (freezeSwitch != null && freezeSwitch!!.isChecked) "0" else "1"
        val change = if (changeSwitch != null && changeSwitch!!.isChecked) "0" else "1"
        val restart = if (restartSwitch != null && restartSwitch!!.isChecked) "0" else "1"

        val user = UserManager.user
        // An absent user is sent as an empty user id rather than stopping the request.
        val userId = user?.userId ?: ""
        val creatorRole = RoleManager.getCurrentUserRole(this)

        // 是否保存至模板
        val saveSwitch = saveSwitch
        val saveTemplate = if (saveSwitch != null && saveSwitch.isChecked) "1" else "0"

        // 是否展示剩余卡牌信息
        val showCardNumFlag = if (waterLineSwitch != null && waterLineSwitch!!.isChecked) "1" else "0"

        // 显示概率
        val showPercentFlag = if (probabilitySwitch != null && probabilitySwitch!!.isChecked) "1" else "0"

        // 显示总数量
        val showTotalFlag = if (quantitySwitch != null && quantitySwitch!!.isChecked) "1" else "0"

        // 显示剩余卡牌信息次数/频率
        val checkCountLimit = this.seekBarLeftIntValue(this.limitCountRangeSeekBar)
        // Parsed from the text set by the wheel dialog, even when the show type is not limit
        // frequency or the text is still empty.
        val checkTimeLimit = this.calculateByDayHourFormat(this.limitFrequencySetTextView?.text.toString())

        // 开启超时惩罚
        val overtimePunishment = if (punishmentSwitch != null && punishmentSwitch!!.isChecked) "1" else "0"

        // 开启临时解锁
        val temporaryUnlockSwitch = temporaryUnlockSwitch
        // Named as a penalty but taken from the temporary unlock switch, so it is "1" whenever
        // temporary unlock is on.
        val temporaryUnlockPenalty = if (temporaryUnlockSwitch != null && temporaryUnlockSwitch.isChecked) "1" else "0"

        // Participators always send role "2"; any other role sends currentTmpUnlockRole.
        val temporaryUnlockRole = if (RoleManager.getCurrentUserRole(this) == USER_ROLE_PARTICIPATOR) "2" else currentTmpUnlockRole

        // 解锁超时惩罚时间
        val temporaryUnlockTimeExceedTotalLimit = calculateByHourMinuteFormat(timePunishmentTextView?.text.toString())

        // The unlock limit fields are all sent together; currentLimitType decides which of them
        // applies.
        val unlockFrequencyState = currentLimitType
        val unlockFrequencyDuration = calculateByDayHourFormat(frequencySetTextView?.text.toString())
        val unlockFrequencyCount = seekBarLeftIntValue(lockCountRangeSeekBar)
        val unlockPenalty = if (timePunishmentSwitch != null && timePunishmentSwitch!!.isChecked) "1" else "0"
        // Inverted like freeze: a checked increase-opportunity switch is sent as "0".
        val accumulateAdd = if (increaseOpportunitySwitch != null && increaseOpportunitySwitch!!.isChecked) "0" else "1"

        // The lock type travels as a number in the Intent but is sent as its decimal string.
        val lockType = intent.getIntExtra(ExtraLockType, TypeLockPassword).toString()

        // tmp unlock key switch
        val tmpUnlockKeySwitch = temporaryUnlockKeySwitch
        // Local copy again lets the nullable switch be smart-cast before reading isChecked.
        val tmpUnlockKey = if (tmpUnlockKeySwitch != null && tmpUnlockKeySwitch.isChecked) "1" else "0"
        val tmpUnlockKeyNum = seekBarLeftIntValue(temporaryUnlockKeyRangeSeekBar)

        // Each of the five custom cards has flag, min, max, name and info; the String ones may be
        // null if start() received null.
        val cardCustom1Flag = intent.getStringExtra("cardCustom1Flag")
        val cardCustom1Min = intent.getIntExtra("cardCustom1Min", 0)
        val cardCustom1Max = intent.getIntExtra("cardCustom1Max", 0)
        val cardCustom1Name = intent.getStringExtra("cardCustom1Name")
        val cardCustom1Info = intent.getStringExtra("cardCustom1Info")
        val cardCustom2Flag = intent.getStringExtra("cardCustom2Flag")
        val cardCustom2Min = intent.getIntExtra("cardCustom2Min", 0)
        val cardCustom2Max = intent.getIntExtra("cardCustom2Max", 0)
        val cardCustom2Name = intent.getStringExtra("cardCustom2Name")
        val cardCustom2Info = intent.getStringExtra("cardCustom2Info")
        val cardCustom3Flag = intent.getStringExtra("cardCustom3Flag")
        val cardCustom3Min = intent.getIntExtra("cardCustom3Min", 0)
        val cardCustom3Max = intent.getIntExtra("cardCustom3Max", 0)
        val cardCustom3Name = intent.getStringExtra("cardCustom3Name")
        val cardCustom3Info = intent.getStringExtra("cardCustom3Info")
        val cardCustom4Flag = intent.getStringExtra("cardCustom4Flag")
        val cardCustom4Min = intent.getIntExtra("cardCustom4Min", 0)
        val cardCustom4Max = intent.getIntExtra("cardCustom4Max", 0)
        val cardCustom4Name = intent.getStringExtra("cardCustom4Name")
        val cardCustom4Info = intent.getStringExtra("cardCustom4Info")
        val cardCustom5Flag = intent.getStringExtra("cardCustom5Flag")
        val cardCustom5Min = intent.getIntExtra("cardCustom5Min", 0)
        val cardCustom5Max = intent.getIntExtra("cardCustom5Max", 0)
        val cardCustom5Name = intent.getStringExtra("cardCustom5Name")
        val cardCustom5Info = intent.getStringExtra("cardCustom5Info")

        // Arguments are positional, so their order must match the CardCreateRequest constructor
        // exactly; the leading "1" and the null in the interval slot are fixed values rather than
        // form input.
        val request = CardCreateRequest(
            "1",
            propFlag,
            propNum,
            cardRedMin,
            cardRedMax,
            cardYellowFlag,
            cardYellowMin,
            cardYellowMax,
            cardYellowEffectMin,
            cardYellowEffectMax,
            cardBlueFlag,
            cardBlueMin,
            cardBlueMax,
            cardBlueEffectMin,
            cardBlueEffectMax,
            cardPurpleFlag,
            cardPurpleMin,
            cardPurpleMax,
            cardBlackFlag,
            cardBlackMin,
            cardBlackMax,
            cardResetFlag,
            cardResetMin,
            cardResetMax,
            cardGreenMin,
            cardGreenMax,
            null,
            planInterval,
            cardAccumulateFlag,
            endCardNum,
            freeze,
            change,
            restart,
            userId,
            creatorRole,
            saveTemplate,
            showCardNumFlag,
            showPercentFlag,
            showTotalFlag,
            currentShowType,
            checkCountLimit,
            checkTimeLimit,
            overtimePunishment,
            temporaryUnlockPenalty,
            temporaryUnlockRole,
            temporaryUnlockTimeExceedTotalLimit,
            unlockFrequencyState,
            unlockFrequencyDuration,
            unlockFrequencyCount,
            unlockPenalty,
            accumulateAdd,
            lockType,
            tmpUnlockKey,
            tmpUnlockKeyNum,
            cardCustom1Flag,
            cardCustom1Min,
            cardCustom1Max,
            cardCustom1Name,
            cardCustom1Info,
            cardCustom2Flag,
            cardCustom2Min,
            cardCustom2Max,
            cardCustom2Name,
            cardCustom2Info,
            cardCustom3Flag,
            cardCustom3Min,
            cardCustom3Max,
            cardCustom3Name,
            cardCustom3Info,
            cardCustom4Flag,
            cardCustom4Min,
            cardCustom4Max,
            cardCustom4Name,
            cardCustom4Info,
            cardCustom5Flag,
            cardCustom5Min,
            cardCustom5Max,
            cardCustom5Name,
            cardCustom5Info
        )

        // Indeterminate progress dialog kept open until either Retrofit callback dismisses it.
        val progressDialog = ProgressDialog.show(this, "", "请求中", true)
        // A service is created on every submit, using RetrofitManager.URL as the base address.
        val planService =
            RetrofitManager.createService(RetrofitManager.URL, PlanService::class.java)
        val call = planService.createCardPlan(request)
        // enqueue runs the call off the main thread, and Retrofit on Android delivers both
        // callbacks back on the main thread, so the UI is updated directly.
        call.enqueue(object : Callback<PlanCreateResponse> {
            // Network or parsing failures end here; the error is logged and its message is shown
            // in a long toast.
            override fun onFailure(call: Call<PlanCreateResponse>, t: Throwable) {
                Log.e(TAG, "onFailure", t)
                progressDialog.dismiss()
                Toast.makeText(this@CardModeCreateStep2Activity, "请求失败" + t.localizedMessage, Toast.LENGTH_LONG).show()
            }

            // Dismisses the progress dialog first, then splits on HTTP success and then on the
            // body's status field.
            override fun onResponse(call: Call<PlanCreateResponse>, response: Response<PlanCreateResponse>) {
                progressDialog.dismiss()
                if (response.isSuccessful) {
                    // A successful HTTP response with an empty body throws here because of the
                    // non-null assertion.
                    val result = response.body()!!
                    // Only status 0 counts as created; any other status shows the server's message
                    // with its code.
                    if (result.status == 0) {
                        // Passes the same request object along with the share code and plan id,
                        // each replaced by an empty string when missing; this activity stays open
                        // under the detail screen.
                        CardModeDetailActivity.start(
                            this@CardModeCreateStep2Activity,
                            request,
                            result.data?.shareCode ?: "",
                            result.data?.planId ?: ""
                        )
                    } else {
                        Toast.makeText(
                            this@CardModeCreateStep2Activity,
                            result.message + " (code " + result.status + ")",
                            Toast.LENGTH_LONG
                        ).show()
                    }
                } else {
                    // Non-2xx replies show only the HTTP code; the error body is not read.
                    Log.e(TAG, "onResponse failure " + response.code())
                    Toast.makeText(this@CardModeCreateStep2Activity, "服务器错误 HTTP code " + response.code(), Toast.LENGTH_LONG).show()
                }
            }

        })
    }

    /**
     * Shows the show-type panel when at least one of the three display switches is checked and
     * hides it otherwise; null switches count as unchecked.
     */
    private fun needShowTypeShow() {
        if ((waterLineSwitch != null && waterLineSwitch!!.isChecked) || (probabilitySwitch != null && probabilitySwitch!!.isChecked) || (quantitySwitch != null && quantitySwitch!!.isChecked)) {
            showTypeView?.visibility = View.VISIBLE
        } else {
            showTypeView?.visibility = View.GONE
        }
    }

}
