/*
 * Builds the first screen of card-mode plan creation. onCreate binds range sliders, switches and
 * text fields from the layout, presets the slider positions, and wires switches that show or hide
 * their option blocks. A master custom-card switch is gated on the current user's invite count
 * from UserManager, and its state spreads to five per-card switches. Tapping the duration field
 * opens a two-column wheel whose pick is written into that field as text. Tapping next validates
 * custom-card names and green-card counts, parses the duration back to minutes, and forwards every
 * slider value, switch flag and text to CardModeCreateStep2Activity.
 */
package com.peldevik.planB.ui.plan.card

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.Switch
import android.widget.TextView
import com.jaygoo.widget.RangeSeekBar
import com.peldevik.planB.R
import com.peldevik.planB.ui.home.AdministratorHomeFragment
import com.peldevik.planB.ui.plan.AbsPlanCreateBaseActivity
import com.peldevik.planB.user.UserManager
import android.content.Intent
import jsc.kit.wheel.base.WheelItem
import jsc.kit.wheel.dialog.ColumnWheelDialog

/**
 * 创建计划 卡牌模式 - Step 1
 */
class CardModeCreateActivity : AbsPlanCreateBaseActivity(), View.OnClickListener {

    /**
     * The chosen duration is stored only as this view's text; the tv_next branch reads it back and
     * parses it into minutes, so this text is the single source of the plan duration.
     */
    private var cardDurationTextView: TextView? = null// 时长
    /**
     * Each range slider is later read as a left and a right value, and both are forwarded as a
     * pair to step 2.
     */
    private var redCardSeekBar: RangeSeekBar? = null// 设置添加红牌数
    private var yellowCardSeekBar: RangeSeekBar? = null// 设置添加黄牌数
    private var redCardAddSeekBar: RangeSeekBar? = null// 放弃任务添加红牌数

    /**
     * Slider for the blue-card count, forwarded as a left/right pair together with the blue switch
     * flag.
     */
    private var blueCardSeekBar: RangeSeekBar? = null// 设置添加蓝牌数
    private var redCardReduceSeekBar: RangeSeekBar? = null// 完成任务减少红牌数

    /**
     * The purple, black and gray sliders are always forwarded, even when their colour switch is
     * off; only the matching "1"/"0" flag tells step 2 whether to use them.
     */
    private var purpleCardSeekBar: RangeSeekBar? = null// 设置添加紫牌数
    private var blackCardSeekBar: RangeSeekBar? = null// 黑牌
    private var grayCardSeekBar: RangeSeekBar? = null// 灰牌

    /**
     * The left value of this slider must be at least the left value of greenUnlockNeedCardSeekBar,
     * or tv_next refuses to continue.
     */
    private var greenCardSeekBar: RangeSeekBar? = null// 设置添加绿牌数
    private var greenUnlockNeedCardSeekBar: RangeSeekBar? = null// 开锁所需数量

    /**
     * These switches do two things: they toggle the visibility of their ll_*_content block, and in
     * tv_next each becomes a "1" or "0" string flag.
     */
    private var yellowSwitch: Switch? = null// 黄牌开关
    private var blueSwitch: Switch? = null// 蓝牌开关
    private var purpleSwitch: Switch? = null// 紫牌开关
    private var blackSwitch: Switch? = null// 黑牌开关
    private var graySwitch: Switch? = null// 灰牌开关

    /**
     * No listener is attached to this switch; its state is read only in tv_next, where it is
     * passed twice, once as a Boolean and once as a "1"/"0" flag.
     */
    private var accumulateSwitch: Switch? = null// 连续解锁再得绿卡数

    /**
     * Master switch for custom cards. Its listener checks the invite count and then enables,
     * disables, checks or unchecks the five per-type switches below.
     */
    private var cardUserDefinedSwitch: Switch? = null// 自定义卡牌开关
    private var userDefinedType1Switch: Switch? = null// 自定义牌1开关
    private var userDefinedType2Switch: Switch? = null// 自定义牌2开关
    private var userDefinedType3Switch: Switch? = null// 自定义牌3开关
    private var userDefinedType4Switch: Switch? = null// 自定义牌4开关
    private var userDefinedType5Switch: Switch? = null// 自定义牌5开关

    /**
     * Per-type sliders, all preset to 1 and 80 in onCreate through setRangeSeekBar.
     */
    private var userDefined1NumberSeekBar: RangeSeekBar? = null// 自定义牌每次添加的数量
    private var userDefined2NumberSeekBar: RangeSeekBar? = null// 自定义牌每次添加的数量
    private var userDefined3NumberSeekBar: RangeSeekBar? = null// 自定义牌每次添加的数量
    private var userDefined4NumberSeekBar: RangeSeekBar? = null// 自定义牌每次添加的数量
    private var userDefined5NumberSeekBar: RangeSeekBar? = null// 自定义牌每次添加的数量

    /**
     * When a per-type switch is on, tv_next requires the matching name field to be non-blank; the
     * description fields are never checked and are sent as typed.
     */
    private var userDefinedType1NameEditText: EditText? = null// 自定义牌名字
    private var userDefinedType1DescEditText: EditText? = null// 自定义牌描述
    private var userDefinedType2NameEditText: EditText? = null// 自定义牌名字
    private var userDefinedType2DescEditText: EditText? = null// 自定义牌描述
    private var userDefinedType3NameEditText: EditText? = null// 自定义牌名字
    private var userDefinedType3DescEditText: EditText? = null// 自定义牌描述
    private var userDefinedType4NameEditText: EditText? = null// 自定义牌名字
    private var userDefinedType4DescEditText: EditText? = null// 自定义牌描述
    private var userDefinedType5NameEditText: EditText? = null// 自定义牌名字
    private var userDefinedType5DescEditText: EditText? = null// 自定义牌描述
    /**
     * Content blocks shown or hidden by the per-type switch listeners; toggling the master switch
     * reaches them only through those listeners.
     */
    private var userDefinedTypeContent1View: View? = null// 自定义卡牌内容
    private var userDefinedTypeContent2View: View? = null// 自定义卡牌内容
    private var userDefinedTypeContent3View: View? = null// 自定义卡牌内容
    private var userDefinedTypeContent4View: View? = null// 自定义卡牌内容
    private var userDefinedTypeContent5View: View? = null// 自定义卡牌内容

    companion object {
        private const val TAG = "CardModeCreateActivity"

        /**
         * @param lockType 锁类型
         */
        fun start(context: Context, lockType: Int) {
            // The lock type travels as the "lock_type" extra; the tv_next branch reads it back
            // with a default of 1 when it is absent.
            val intent = Intent(context, CardModeCreateActivity::class.java)
            intent.putExtra(ExtraLockType, lockType)
            context.startActivity(intent)
        }
    }

    /**
     * The returned layout must contain every id looked up in onCreate. The nullable fields skip
     * their calls when a lookup finds nothing, but tvInviteNumber and the ll_*_content views are
     * dereferenced directly.
     */
    override fun getLayoutId(): Int {
        return R.layout.activity_plan_card_mode_create
    }

    /**
     * Same set-up as the inline slider blocks in onCreate: the "0" pattern shows the indicator as
     * whole numbers, and both thumbs are placed at min and max. A null slider makes both calls
     * no-ops.
     */
    private fun setRangeSeekBar(rangeSeekBar: RangeSeekBar?, min: Int, max: Int) {
        rangeSeekBar?.setIndicatorTextDecimalFormat("0")
        rangeSeekBar?.setProgress(min.toFloat(), max.toFloat())
    }

    /**
     * Everything here runs once, before any user interaction. All fields are bound and all
     * listeners attached before onClick can read them.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.title = "卡牌模式"

        cardDurationTextView = findViewById(R.id.tv_card_duration)

        // The red total slider starts spanning 0 to 120; the yellow, blue and purple sliders start
        // at 0 to 80, and the add, reduce, black and gray sliders start at 0 to 40.
        redCardSeekBar = findViewById(R.id.rsk_red_card)
        redCardSeekBar?.setIndicatorTextDecimalFormat("0")
        redCardSeekBar?.setProgress(0f, 120f)

        yellowCardSeekBar = findViewById(R.id.rsk_yellow_card)
        yellowCardSeekBar?.setIndicatorTextDecimalFormat("0")
        yellowCardSeekBar?.setProgress(0f, 80f)

        redCardAddSeekBar = findViewById(R.id.rsk_red_add_card)
        redCardAddSeekBar?.setIndicatorTextDecimalFormat("0")
        redCardAddSeekBar?.setProgress(0f, 40f)


        blueCardSeekBar = findViewById(R.id.rsk_blue_add_card)
        blueCardSeekBar?.setIndicatorTextDecimalFormat("0")
        blueCardSeekBar?.setProgress(0f, 80f)

        redCardReduceSeekBar = findViewById(R.id.rsk_red_reduce_card)
        redCardReduceSeekBar?.setIndicatorTextDecimalFormat("0")
        redCardReduceSeekBar?.setProgress(0f, 40f)


        purpleCardSeekBar = findViewById(R.id.rsk_purple_card)
        purpleCardSeekBar?.setIndicatorTextDecimalFormat("0")
        purpleCardSeekBar?.setProgress(0f, 80f)

        blackCardSeekBar = findViewById(R.id.rsk_black_card)
        blackCardSeekBar?.setIndicatorTextDecimalFormat("0")
        blackCardSeekBar?.setProgress(0f, 40f)
        grayCardSeekBar = findViewById(R.id.rsk_gray_card)
        grayCardSeekBar?.setIndicatorTextDecimalFormat("0")
        grayCardSeekBar?.setProgress(0f, 40f)


        greenCardSeekBar = findViewById(R.id.rsk_green_card)
        greenCardSeekBar?.setIndicatorTextDecimalFormat("0")
        // The green slider starts at 1 rather than 0, the same as the unlock-need slider below.
        // With the defaults, the check in tv_next (1 is not less than 1) passes.
        greenCardSeekBar?.setProgress(1f, 80f)


        greenUnlockNeedCardSeekBar = findViewById(R.id.rsk_green_need_card)
        greenUnlockNeedCardSeekBar?.setIndicatorTextDecimalFormat("0")
        // Only one value, 1, is given here. The tv_next branch reads just this slider's left
        // value, both for the green comparison and as the unlock count.
        greenUnlockNeedCardSeekBar?.setProgress(1f)


        // Each colour switch listener shows its content block when checked and removes it from
        // layout (GONE) when unchecked. The block's first state comes from the layout until the
        // switch is first toggled.
        yellowSwitch = findViewById(R.id.sw_yellow_switch)
        yellowSwitch?.setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
                if (isChecked) {
                    findViewById<View>(R.id.ll_yellow_card_content).visibility = View.VISIBLE
                } else {
                    findViewById<View>(R.id.ll_yellow_card_content).visibility = View.GONE

                }
            }

        })

        blueSwitch = findViewById(R.id.sw_blue_switch)
        blueSwitch?.setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
                if (isChecked) {
                    findViewById<View>(R.id.ll_blue_card_content).visibility = View.VISIBLE
                } else {
                    findViewById<View>(R.id.ll_blue_card_content).visibility = View.GONE
                }

            }

        })

        purpleSwitch = findViewById(R.id.sw_purple_switch)
        purpleSwitch?.setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
                if (isChecked) {
                    findViewById<View>(R.id.ll_purple_card_content).visibility = View.VISIBLE

                } else {
                    findViewById<View>(R.id.ll_purple_card_content).visibility = View.GONE

                }
            }

        })

        blackSwitch = findViewById(R.id.sw_black_switch)
        blackSwitch?.setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
                if (isChecked) {
                    findViewById<View>(R.id.ll_black_card_content).visibility = View.VISIBLE

                } else {
                    findViewById<View>(R.id.ll_black_card_content).visibility = View.GONE

                }
            }

        })

        graySwitch = findViewById(R.id.sw_gray_switch)
        graySwitch?.setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
                if (isChecked) {
                    findViewById<View>(R.id.ll_gray_card_content).visibility = View.VISIBLE

                } else {
                    findViewById<View>(R.id.ll_gray_card_content).visibility = View.GONE

                }
            }

        })

        // The per-type switches and content views are bound here, but their listeners come after
        // the master listener. Both run inside onCreate, so the master switch's cascade already
        // finds them wired when the user taps.
        accumulateSwitch = findViewById(R.id.sw_accumulate)
        cardUserDefinedSwitch = findViewById<Switch>(R.id.sw_card_user_defined)
        userDefinedType1Switch = findViewById<Switch>(R.id.sw_user_defined_type_1)
        userDefinedTypeContent1View = findViewById<View>(R.id.ll_user_defined_type_1)
        userDefinedType2Switch = findViewById<Switch>(R.id.sw_user_defined_type_2)
        userDefinedTypeContent2View = findViewById<View>(R.id.ll_user_defined_type_2)
        userDefinedType3Switch = findViewById<Switch>(R.id.sw_user_defined_type_3)
        userDefinedTypeContent3View = findViewById<View>(R.id.ll_user_defined_type_3)
        userDefinedType4Switch = findViewById<Switch>(R.id.sw_user_defined_type_4)
        userDefinedTypeContent4View = findViewById<View>(R.id.ll_user_defined_type_4)
        userDefinedType5Switch = findViewById<Switch>(R.id.sw_user_defined_type_5)
        userDefinedTypeContent5View = findViewById<View>(R.id.ll_user_defined_type_5)

        // The badge text shows invite progress capped at 2. For example, inviteNum 5 gives
        // "（2/2）", inviteNum 1 gives "（1/2）", and no logged-in user gives "（0/2）".
        val tvInviteNumber = findViewById<TextView>(R.id.tv_invite_number)
        val user = UserManager.user
        var number = if (user != null) {
            user.inviteNum
        } else {
            0
        }

        number = if (number > 2) {
            2
        } else {
            number
        }
        tvInviteNumber.text = "（" + number + "/2）"

        // Setting isChecked from code fires a CompoundButton's change listener, so every
        // assignment in this listener ripples into the per-type listeners below, and into this
        // one.
        cardUserDefinedSwitch?.setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
                if (isChecked) {
                    // The invite count is read again at toggle time rather than reusing the value
                    // computed for the badge, so it reflects the user held by UserManager at the
                    // moment of the tap.
                    val usr = UserManager.user
                    val number = if (usr != null) {
                        usr.inviteNum
                    } else {
                        0
                    }

                    // With fewer than 2 invites, the switch is forced back off. That re-enters
                    // this listener with isChecked false, so the else branch unchecks and disables
                    // all five types before the tip is shown.
                    if (number < 2) {
                        buttonView.isChecked = false
                        showTip("邀请好友人数大于等于2可“开启”")
                    } else {
                        // Turning the master on checks only type 1, which shows its content block
                        // through its own listener. Types 2 to 5 are only enabled and stay
                        // unchecked until the user turns them on.
                        userDefinedType1Switch?.isChecked = true
                        userDefinedType1Switch?.isEnabled = true
                        userDefinedType2Switch?.isEnabled = true
                        userDefinedType3Switch?.isEnabled = true
                        userDefinedType4Switch?.isEnabled = true
                        userDefinedType5Switch?.isEnabled = true
                    }
                } else {
                    // Unchecking first makes each per-type listener hide its content block;
                    // disabling afterwards keeps the user from re-checking a type while the master
                    // switch is off.
                    userDefinedType1Switch?.isChecked = false
                    userDefinedType2Switch?.isChecked = false
                    userDefinedType3Switch?.isChecked = false
                    userDefinedType4Switch?.isChecked = false
                    userDefinedType5Switch?.isChecked = false
                    userDefinedType1Switch?.isEnabled = false
                    userDefinedType2Switch?.isEnabled = false
                    userDefinedType3Switch?.isEnabled = false
                    userDefinedType4Switch?.isEnabled = false
                    userDefinedType5Switch?.isEnabled = false
                }
            }

        })

        // The five per-type listeners are identical apart from the index: checked shows the
        // matching content view, unchecked sets it to GONE.
        userDefinedType1Switch?.setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
                if (isChecked) {
                    userDefinedTypeContent1View?.visibility = View.VISIBLE
                } else {
                    userDefinedTypeContent1View?.visibility = View.GONE
                }
            }
        })

        userDefinedType2Switch?.setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
                if (isChecked) {
                    userDefinedTypeContent2View?.visibility = View.VISIBLE
                } else {
                    userDefinedTypeContent2View?.visibility = View.GONE
                }
            }
        })
        userDefinedType3Switch?.setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
                if (isChecked) {
                    userDefinedTypeContent3View?.visibility = View.VISIBLE
                } else {
                    userDefinedTypeContent3View?.visibility = View.GONE
                }
            }
        })
        userDefinedType4Switch?.setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
                if (isChecked) {
                    userDefinedTypeContent4View?.visibility = View.VISIBLE
                } else {
                    userDefinedTypeContent4View?.visibility = View.GONE
                }
            }
        })
        userDefinedType5Switch?.setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
                if (isChecked) {
                    userDefinedTypeContent5View?.visibility = View.VISIBLE
                } else {
                    userDefinedTypeContent5View?.visibility = View.GONE
                }
            }
        })
        // All five per-type sliders start with thumbs at 1 and 80, so each custom card defaults to
        // that range if the user never moves them.
        userDefined1NumberSeekBar = findViewById(R.id.rsk_card_1)
        setRangeSeekBar(userDefined1NumberSeekBar, 1, 80)
        userDefined2NumberSeekBar = findViewById(R.id.rsk_card_2)
        setRangeSeekBar(userDefined2NumberSeekBar, 1, 80)
        userDefined3NumberSeekBar = findViewById(R.id.rsk_card_3)
        setRangeSeekBar(userDefined3NumberSeekBar, 1, 80)
        userDefined4NumberSeekBar = findViewById(R.id.rsk_card_4)
        setRangeSeekBar(userDefined4NumberSeekBar, 1, 80)
        userDefined5NumberSeekBar = findViewById(R.id.rsk_card_5)
        setRangeSeekBar(userDefined5NumberSeekBar, 1, 80)
        // Name and description fields are bound last. They are read only in tv_next, where
        // toString() turns their text into the strings sent to step 2.
        userDefinedType1NameEditText = findViewById<EditText>(R.id.et_card_name_1)
        userDefinedType1DescEditText = findViewById<EditText>(R.id.et_card_desc_1)
        userDefinedType2NameEditText = findViewById<EditText>(R.id.et_card_name_2)
        userDefinedType2DescEditText = findViewById<EditText>(R.id.et_card_desc_2)
        userDefinedType3NameEditText = findViewById<EditText>(R.id.et_card_name_3)
        userDefinedType3DescEditText = findViewById<EditText>(R.id.et_card_desc_3)
        userDefinedType4NameEditText = findViewById<EditText>(R.id.et_card_name_4)
        userDefinedType4DescEditText = findViewById<EditText>(R.id.et_card_desc_4)
        userDefinedType5NameEditText = findViewById<EditText>(R.id.et_card_name_5)
        userDefinedType5DescEditText = findViewById<EditText>(R.id.et_card_desc_5)

    }

    /**
     * super.onClick runs first for every click; only the two ids handled below get behaviour of
     * their own.
     */
    override fun onClick(v: View?) {
        super.onClick(v)

        when (v?.id) {
            R.id.tv_card_duration -> {
                /**
                 *  选择时长
                 */
                val dialog = ColumnWheelDialog<WheelItem, WheelItem, WheelItem, WheelItem, WheelItem>(this)
                // The dialog is shown first, and its title, colours, buttons and columns are
                // configured afterwards on the same instance.
                dialog.show()

                // 设置标题
                dialog.setTitle("选择时间")
                // 设置标题背景色
                dialog.setTitleBackgroundColor(this.resources.getColor(R.color.colorAccent))
                // 设置标题及按钮字体颜色
                dialog.setTitleColor(Color.WHITE, Color.WHITE, Color.WHITE)
                dialog.setCancelButton("取消", null)

                // Only the first two columns get items (hours from initHourItems(47), minutes from
                // initMinuteItems()); the three null columns stay empty, so only item and item2
                // carry values into the OK callback.
                dialog.setItems(AdministratorHomeFragment.initHourItems(47),
                        AdministratorHomeFragment.initMinuteItems(), null, null, null)
                dialog.setOnSelectedChangedListener(object : ColumnWheelDialog.OnSelectedChangedListener {
                    override fun onItem1Selected(selectedIndex: Int) {
                    }

                    override fun onItem2Selected(selectedIndex: Int) {
                    }

                    override fun onItem3Selected(selectedIndex: Int) {
                    }

                    override fun onItem4Selected(selectedIndex: Int) {
                    }

                    // Only a change in the first column reacts. When it lands on index 0, the
                    // second column is rebuilt from initMinuteItems(1); any other index rebuilds
                    // it from initMinuteItems(0).
                    override fun onItem0Selected(selectedIndex: Int) {
                        if (dialog.item0Selected == 0) {
                            val hourItems = AdministratorHomeFragment.initHourItems(47)// 小时
                            val thinHourItems = AdministratorHomeFragment
                                    .initMinuteItems(1)// 分钟

                            dialog.setItems(hourItems,
                                    thinHourItems, null, null, null)

                            // Rebuilding the second column can shorten it. An old selection index
                            // past its end is pulled back to the last entry; for example, index 5
                            // with a new list of 3 becomes 2. The other branch does no such
                            // clamping.
                            if (dialog.item1Selected >= dialog.items1.size) {
                                dialog.item1Selected = dialog.items1.size - 1
                            }
                        } else {
                            val hourItems = AdministratorHomeFragment.initHourItems(47)// 小时
                            val thinHourItems = AdministratorHomeFragment
                                    .initMinuteItems(0)// 分钟

                            dialog.setItems(hourItems,
                                    thinHourItems, null, null, null)

                        }
                    }

                })
                // Pressing OK writes the choice into cardDurationTextView, which is the only place
                // the duration is kept until tv_next parses it.
                dialog.setOKButton("确定", object : ColumnWheelDialog.OnClickCallBack<WheelItem, WheelItem, WheelItem, WheelItem, WheelItem> {
                    override fun callBack(view: View?, item: WheelItem?, item2: WheelItem?, item3: WheelItem?, item4: WheelItem?, item5: WheelItem?): Boolean {
                        // Either item can be null, and "%s" formats a null argument as the text
                        // "null". The parse in calculateByStringFormat then fails and falls back
                        // to 1 minute.
                        var hour: String? = item?.showText
                        var minute: String? = item2?.showText
                        // The hour and minute texts are joined with no separator.
                        // calculateByStringFormat reads characters 0–1 as hours and 3–4 as
                        // minutes, so the showText values must keep that layout for the duration
                        // to parse.
                        cardDurationTextView?.text = String.format("%s%s", hour, minute)
                        // The chosen duration is drawn in opaque white.
                        cardDurationTextView?.setTextColor(Color.WHITE)
                        return false
                    }
                })
            }

            // Checks run in a fixed order: custom names for types 1 to 5, then the green counts.
            // The first failure shows one tip and returns without starting step 2.
            R.id.tv_next -> {
                // A type counts only when its own switch is checked; a blank name on an unchecked
                // type is ignored, and its empty text is still forwarded.
                if (userDefinedType1Switch?.isChecked == true) {
                    if (userDefinedType1NameEditText?.text.isNullOrBlank()) {
                        showTip("请先设置自定义卡牌名称")
                        return
                    }
                }

                if (userDefinedType2Switch?.isChecked == true) {
                    if (userDefinedType2NameEditText?.text.isNullOrBlank()) {
                        showTip("请先设置自定义卡牌名称")
                        return
                    }
                }

                if (userDefinedType3Switch?.isChecked == true) {
                    if (userDefinedType3NameEditText?.text.isNullOrBlank()) {
                        showTip("请先设置自定义卡牌名称")
                        return
                    }
                }

                if (userDefinedType4Switch?.isChecked == true) {
                    if (userDefinedType4NameEditText?.text.isNullOrBlank()) {
                        showTip("请先设置自定义卡牌名称")
                        return
                    }
                }

                if (userDefinedType5Switch?.isChecked == true) {
                    if (userDefinedType5NameEditText?.text.isNullOrBlank()) {
                        showTip("请先设置自定义卡牌名称")
                        return
                    }
                }

                // Example: a green total left value of 2 and an unlock need of 3 blocks with a
                // tip; a left value of 3 against a need of 3 passes, since equal is allowed.
                if (seekBarLeftIntValue(greenCardSeekBar) < seekBarLeftIntValue(greenUnlockNeedCardSeekBar)) {
                    showTip("开锁所需绿卡数量不能超过设置绿卡总数")
                    return
                }

                // An empty duration field (no wheel choice made) yields 1 minute. A non-blank text
                // goes through calculateByStringFormat, which also yields 1 when the text cannot
                // be parsed.
                val planDurationText = cardDurationTextView?.text
                val allDurationTextView = if (planDurationText.isNullOrBlank()) {
                    1
                } else {
                    calculateByStringFormat(planDurationText.toString())
                }

                // The argument order must match CardModeCreateStep2Activity.start exactly, because
                // many neighbours share a type (Int pairs, "1"/"0" strings). Swapping two of them
                // would compile but pass the wrong values. The duration goes out both as minutes
                // and as minutes × 60; for example, 90 minutes also gives 5400.
                CardModeCreateStep2Activity.start(this, // context
                        allDurationTextView,// planDuration 计划时长
                        accumulateSwitch?.isChecked == true,// accumulate 连续解锁再得{number}张绿卡

                        seekBarLeftIntValue(redCardSeekBar),// setRedCard 设置红卡总数left
                        seekBarRightIntValue(redCardSeekBar),// setRedCard 设置红卡总数 right
                        if (yellowSwitch?.isChecked == true) "1" else "0", // setEnableYellowCard 设置是否开启黄卡
                        seekBarLeftIntValue(yellowCardSeekBar),// setYellowCard 设置黄卡总数 left
                        seekBarRightIntValue(yellowCardSeekBar),// setYellowCard 设置黄卡总数right
                        seekBarLeftIntValue(redCardAddSeekBar),// addRedCardNumber 放弃任务添加红卡数left
                        seekBarRightIntValue(redCardAddSeekBar),// addRedCardNumber 放弃任务添加红卡数right
                        if (blueSwitch?.isChecked == true) "1" else "0",// setEnableBlueCard 设置是否开启蓝卡
                        seekBarLeftIntValue(blueCardSeekBar),// setBlueCard 设置蓝卡总数left
                        seekBarRightIntValue(blueCardSeekBar),// setBlueCard 设置蓝卡总数right

                        seekBarLeftIntValue(redCardReduceSeekBar),// reduceRedCardNumber 完成任务减少红卡数left
                        seekBarRightIntValue(redCardReduceSeekBar),// reduceRedCardNumber 完成任务减少红卡数right

                        if (purpleSwitch?.isChecked == true) "1" else "0",// setEnablePurpleCard 设置是否开启紫卡
                        seekBarLeftIntValue(purpleCardSeekBar),// setPurpleCard 设置紫卡总数left
                        seekBarRightIntValue(purpleCardSeekBar),// setPurpleCard 设置紫卡总数right

                        if (blackSwitch?.isChecked == true) "1" else "0",// setEnableBlackCard 设置是否开启黑卡
                        seekBarLeftIntValue(blackCardSeekBar),// setBlackCard 黑卡left
                        seekBarRightIntValue(blackCardSeekBar),// setBlackCard 黑卡right

                        if (graySwitch?.isChecked == true) "1" else "0",// setEnableGrayCard 设置是否开启灰卡
                        seekBarLeftIntValue(grayCardSeekBar),// 灰卡left
                        seekBarRightIntValue(grayCardSeekBar),// 灰卡right

                        seekBarLeftIntValue(greenCardSeekBar), // setGreenCard 设置初始绿卡数left
                        seekBarRightIntValue(greenCardSeekBar), // setGreenCard 设置初始绿卡数right
                        null, // setRedYellowCardInterval 红黄卡区间
                        allDurationTextView * 60, // 计划时长（秒）
                        if (accumulateSwitch?.isChecked == true) "1" else "0",  // enableAccumulateGreenCard  开启连续解锁获得绿牌
                        seekBarLeftIntValue(greenUnlockNeedCardSeekBar), // greenCardUnlockNeedGreenNumber 开锁所需绿牌个数
                        intent.getIntExtra(ExtraLockType, TypeLockPassword), // 锁类型

                        if (userDefinedType1Switch?.isChecked == true) "1" else "0", // enableUserDefinedCard 是否开启自定义卡
                        seekBarLeftIntValue(userDefined1NumberSeekBar),// addUserDefinedCardNumberLeft 每次增加自定义卡数量
                        seekBarRightIntValue(userDefined1NumberSeekBar),// addUserDefinedCardNumberRight 每次增加自定义卡数量
                        userDefinedType1NameEditText?.text.toString(), // userDefinedCardName 自定义卡名称
                        userDefinedType1DescEditText?.text.toString(),  // userDefinedCardDescription 自定义卡描述

                        if (userDefinedType2Switch?.isChecked == true) "1" else "0", // enableUserDefinedCard2 是否开启自定义卡
                        seekBarLeftIntValue(userDefined2NumberSeekBar),// addUserDefinedCard2NumberLeft 每次增加自定义卡数量
                        seekBarRightIntValue(userDefined2NumberSeekBar),// addUserDefinedCard2NumberRight 每次增加自定义卡数量
                        userDefinedType2NameEditText?.text.toString(), // userDefinedCard2Name 自定义卡名称
                        userDefinedType2DescEditText?.text.toString(),  // userDefinedCard2Description 自定义卡描述

                        if (userDefinedType3Switch?.isChecked == true) "1" else "0", // enableUserDefinedCard3 是否开启自定义卡
                        seekBarLeftIntValue(userDefined3NumberSeekBar),// addUserDefinedCard3NumberLeft 每次增加自定义卡数量
                        seekBarRightIntValue(userDefined3NumberSeekBar),// addUserDefinedCard3NumberRight 每次增加自定义卡数量
                        userDefinedType3NameEditText?.text.toString(), // userDefinedCard3Name 自定义卡名称
                        userDefinedType3DescEditText?.text.toString(),  // userDefinedCard3Description 自定义卡描述

                        if (userDefinedType4Switch?.isChecked == true) "1" else "0", // enableUserDefinedCard4 是否开启自定义卡
                        seekBarLeftIntValue(userDefined4NumberSeekBar),// addUserDefinedCard4NumberLeft 每次增加自定义卡数量
                        seekBarRightIntValue(userDefined4NumberSeekBar),// addUserDefinedCard4NumberRight 每次增加自定义卡数量
                        userDefinedType4NameEditText?.text.toString(), // userDefinedCard4Name 自定义卡名称
                        userDefinedType4DescEditText?.text.toString(),  // userDefinedCard4Description 自定义卡描述

                        if (userDefinedType5Switch?.isChecked == true) "1" else "0", // enableUserDefinedCard5 是否开启自定义卡
                        seekBarLeftIntValue(userDefined5NumberSeekBar),// addUserDefinedCard5NumberLeft 每次增加自定义卡数量
                        seekBarRightIntValue(userDefined5NumberSeekBar),// addUserDefinedCard5NumberRight 每次增加自定义卡数量
                        userDefinedType5NameEditText?.text.toString(), // userDefinedCard5Name 自定义卡名称
                        userDefinedType5DescEditText?.text.toString()  // userDefinedCard5Description 自定义卡描述
                )
            }
        }
    }

    /**
     * 根据 "HH?mm" 格式的字符串计算分钟数，解析失败时返回 1
     * @param time String
     * @return Int
     */
    private fun calculateByStringFormat(time: String): Int {
        // Any exception, whether from a string shorter than 5 characters or from non-digits, is
        // caught and turned into 1, so callers always get a positive minute count for bad input.
        return try {
            // Fixed positions are assumed: two hour digits, one separator character of any kind,
            // then two minute digits. Characters after index 4 are ignored.
            val hour = time.substring(0, 2).toInt()
            val minute = time.substring(3, 5).toInt()
            // Worked example: a text such as "05h30" gives hour 5 and minute 30, so the result is
            // 5 × 60 + 30 = 330 minutes.
            hour * 60 + minute
        } catch (e: Exception) {
            // This fallback matches the blank-field default in tv_next, so a missing duration and
            // a malformed one both reach step 2 as 1 minute and 60 seconds.
            1
        }
    }
}
