/*
 * Shared base for the lock-plan creation screens; onCreate looks up optional switches, seek bars
 * and text views by id and wires their listeners, and most lookups tolerate a layout that lacks
 * the view. Temporary unlock, time punishment and the temporary-unlock key form a chain: each
 * needs the one before it switched on and VIP days above zero, and turning one off clears those
 * after it. onClick dispatches by view id, records the chosen limit type and unlock role, and
 * opens wheel dialogs that write their picks as text into views. The calculate helpers turn such
 * texts back into numbers, and the value helpers read the seek bars.
 */
package com.peldevik.planB.ui.plan

import android.content.DialogInterface
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.Switch
import android.widget.TextView

import androidx.appcompat.app.AlertDialog

import com.jaygoo.widget.RangeSeekBar
import com.peldevik.planB.R
import com.peldevik.planB.ui.AbsBaseActivity
import com.peldevik.planB.ui.home.AdministratorHomeFragment
import com.peldevik.planB.ui.profile.RoleManager
import com.peldevik.planB.user.UserManager
import com.peldevik.planB.user.UserManager.USER_ROLE_PARTICIPATOR

import jsc.kit.wheel.base.WheelItem
import jsc.kit.wheel.dialog.ColumnWheelDialog

import kotlin.math.roundToInt

/**
 * 密码方案，图片方案，蓝牙方案的基类
 */
abstract class AbsPlanCreateBaseActivity : AbsBaseActivity(), View.OnClickListener {

    //密码方案TypeLockPassword 图片物理方案TypeLockPicture 蓝牙Bluetooth方案TypeLockBluetoothLock
    companion object {
        /**
         * Intent extra key read in onCreate; when the extra is absent, the lock type falls back to
         * TypeLockPassword.
         */
        const val ExtraLockType = "lock_type" //开锁类型

        val TypeLockPassword = 1
        val TypeLockPicture = 2
        val TypeLockBluetoothLock = 3

        /**
         * String codes stored in currentLimitType; onClick switches between them.
         */
        val TYPE_LIMIT_UNLOCK_FREQUENCY = "1" //临时解锁限制的类型 1-频率 2-次数
        val TYPE_LIMIT_UNLOCK_COUNT = "2" //临时解锁限制的类型 1-频率 2-次数

        /**
         * String codes stored in currentTmpUnlockRole; onClick switches between them.
         */
        val TYPE_TMP_UNLOCK_ADMIN_ONLY = "1" // 临时解锁角色1:仅圈主/管理员2:全员
        val TYPE_TMP_UNLOCK_BOTH = "2" // 临时解锁角色1:仅圈主/管理员2:全员
    }

    protected var usePropSwitch: Switch? = null  //权限门卡开关，跟开关下view要有点联动
    protected var usePropCardSeekBar: RangeSeekBar? = null  //权限门卡次数滑动条，指示器输出0位小数
    protected var saveSwitch: Switch? = null  // 保存开关
    protected var temporaryUnlockSwitch: Switch? = null    //临时解锁开关
    protected var timePunishmentSwitch: Switch? = null    //超时惩罚开关
    protected var temporaryUnlockKeySwitch: Switch? = null    //临时解锁钥匙时效开关
    private var frequencySetView: View? = null   //频率设置内容区域
    protected var frequencySetTextView: TextView? = null  //频率设置
    protected var lockFrequencyTextView: TextView? = null  //限制类型锁频率
    protected var lockCountTextView: TextView? = null  //限制类型锁次数
    protected var lockDescTextView: TextView? = null  //限制类型描述内容区域
    protected var timePunishmentTextView: TextView? = null  //超时惩罚设置
    protected var unlockAdminTextView: TextView? = null  //临时解锁角色仅管理员
    protected var unlockBothTextView: TextView? = null  //临时解锁角色都可以
    protected var lockCountRangeSeekBar: RangeSeekBar? = null //锁次数-次数
    protected var temporaryUnlockKeyRangeSeekBar: RangeSeekBar? = null //临时解锁钥匙时效指示器
    /**
     * Starts as frequency and changes only through onClick, and only while the temporary unlock
     * switch is checked.
     */
    protected var currentLimitType = TYPE_LIMIT_UNLOCK_FREQUENCY //临时解锁限制的类型 1-频率 2-次数
    protected var currentTmpUnlockRole = TYPE_TMP_UNLOCK_BOTH //临时解锁角色 1-管理员 2-全员解锁
    /**
     * Assigned a fresh ColumnWheelDialog in onCreate; subclasses may replace it, and other classes
     * may only read it.
     */
    var dialog: ColumnWheelDialog<WheelItem, WheelItem, WheelItem, WheelItem, WheelItem>? = null //wheel dialog
        protected set

    /**
     * findViewById only finds views once a content view is set, so the layout must be in place by
     * the time super.onCreate returns; any view missing from it leaves its field null.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        usePropSwitch = findViewById(R.id.sw_use_prop_switch)
        if (usePropSwitch != null) {
            // Shows the prop-card content block only while the switch is on; this lookup is not
            // null-checked, unlike most others here.
            usePropSwitch!!.setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
                override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
                    if (isChecked) {
                        findViewById<View>(R.id.ll_use_prop_content).visibility = View.VISIBLE
                    } else {
                        findViewById<View>(R.id.ll_use_prop_content).visibility = View.GONE
                    }
                }
            })
        }
        if (RoleManager.getCurrentUserRole(this) == USER_ROLE_PARTICIPATOR) {
            if (usePropSwitch != null) {
                //读取前页传递的开锁类型（找不到时默认为密码方案），蓝牙方案下禁用权限门卡开关
                usePropSwitch!!.isEnabled = intent.getIntExtra(ExtraLockType, TypeLockPassword) != TypeLockBluetoothLock
            }
        }

        usePropCardSeekBar = findViewById(R.id.rsk_use_prop)
        usePropCardSeekBar?.setIndicatorTextDecimalFormat("0")
        usePropCardSeekBar?.setProgress(1f)
        saveSwitch = findViewById(R.id.sw_save)
        // Participators never see the admin block; every other role gets it made visible
        // explicitly.
        if (RoleManager.getCurrentUserRole(this) == USER_ROLE_PARTICIPATOR) {
            findViewById<View>(R.id.ll_admin_content)?.visibility = View.GONE
        } else {
            findViewById<View>(R.id.ll_admin_content)?.visibility = View.VISIBLE
        }
        dialog = ColumnWheelDialog(this)

        temporaryUnlockSwitch = findViewById(R.id.sw_temporary_unlock)
        timePunishmentSwitch = findViewById(R.id.sw_time_punishment)
        // Setting a downstream switch to false from here fires that switch's own listener, so
        // turning this off cascades through punishment and then the key switch.
        temporaryUnlockSwitch?.setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
                if (isChecked) {
                    if (!isUserVip()) {
                        showVipTip(buttonView)
                    }
                } else {
                    // Clearing the key switch directly as well covers the case where punishment
                    // was already off, when the line above changes nothing and so fires no
                    // listener.
                    timePunishmentSwitch?.isChecked = false
                    temporaryUnlockKeySwitch?.isChecked = false
                }
            }
        })
        timePunishmentSwitch?.setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
                if (isChecked) {
                    if (isUserVip()) {
                        // A VIP user still cannot enable punishment before temporary unlock; the
                        // switch is flipped back and the tip is shown.
                        if (temporaryUnlockSwitch == null || !temporaryUnlockSwitch!!.isChecked) {
                            buttonView.isChecked = false
                            showTip("请先打开临时解锁")
                        }
                    } else {
                        showVipTip(buttonView)
                    }
                } else {
                    temporaryUnlockKeySwitch?.isChecked = false
                }
            }
        })
        temporaryUnlockKeySwitch = findViewById(R.id.sw_temporary_unlock_key)
        temporaryUnlockKeySwitch?.setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
                if (isChecked) {
                    if (isUserVip()) {
                        // The key switch is accepted only when punishment is on, and only then
                        // does its seek bar appear.
                        if (timePunishmentSwitch != null && timePunishmentSwitch!!.isChecked) {
                            temporaryUnlockKeyRangeSeekBar?.visibility = View.VISIBLE
                        } else {
                            buttonView.isChecked = false
                            showTip("请先打开超时惩罚")
                        }
                    } else {
                        showVipTip(buttonView)
                    }
                } else {
                    temporaryUnlockKeyRangeSeekBar?.visibility = View.GONE
                }
            }
        })
        // Participators get a different icon next to the temporary unlock row.
        if (RoleManager.getCurrentUserRole(this) == USER_ROLE_PARTICIPATOR) {
            findViewById<ImageView>(R.id.iv_temporary_unlock)?.setImageResource(R.drawable.ic_vip_m)
        }
        // Non-VIP users start with temporary unlock off; the listener fires only if the switch was
        // on, and by this point all three switches are assigned, so the cascade can reach them.
        if (!isUserVip()) {
            temporaryUnlockSwitch?.isChecked = false
        }

        lockFrequencyTextView = findViewById(R.id.tv_lock_frequency)
        lockCountTextView = findViewById(R.id.tv_lock_count)
        lockDescTextView = findViewById(R.id.tv_lock_desc)
        frequencySetView = findViewById(R.id.ll_frequency_set)
        lockCountRangeSeekBar = findViewById(R.id.reb_lock_count)
        // The "0" pattern makes the indicator show whole numbers; the bar starts at 1 and stays
        // hidden until the count limit type is chosen in onClick.
        lockCountRangeSeekBar?.setIndicatorTextDecimalFormat("0")
        lockCountRangeSeekBar?.setProgress(1f)
        lockCountRangeSeekBar?.visibility = View.GONE
        // Hidden until the temporary-unlock key switch is accepted as on.
        temporaryUnlockKeyRangeSeekBar = findViewById(R.id.reb_temporary_unlock_key)
        temporaryUnlockKeyRangeSeekBar?.setIndicatorTextDecimalFormat("0")
        temporaryUnlockKeyRangeSeekBar?.setProgress(1f)
        temporaryUnlockKeyRangeSeekBar?.visibility = View.GONE
        frequencySetTextView = findViewById(R.id.tv_frequency_set)
        timePunishmentTextView = findViewById(R.id.tv_time_punishment)
        unlockAdminTextView = findViewById(R.id.tv_unlock_admin)
        unlockBothTextView = findViewById(R.id.tv_unlock_both)
        if (RoleManager.getCurrentUserRole(this) == USER_ROLE_PARTICIPATOR) {
            //隐藏临时解锁对象这一栏
            findViewById<View>(R.id.ll_tmp_unlock_role)?.visibility = View.GONE
        }
    }


    /**
     * A missing user counts as zero VIP days, so the result is false.
     */
    protected fun isUserVip(): Boolean {
        return UserManager.user?.vipDays ?: 0 > 0
    }

    /**
     * Every branch first requires temporary unlock to be checked; otherwise it only shows a tip
     * and changes no state.
     */
    override fun onClick(v: View?) {
        when (v?.id) {
            // Selecting frequency shows the frequency picker, hides the count bar and swaps the
            // highlighted and outlined styles between the two tabs; the count branch below does
            // the mirror image.
            R.id.tv_lock_frequency -> {
                if (temporaryUnlockSwitch?.isChecked == true) {
                    currentLimitType = TYPE_LIMIT_UNLOCK_FREQUENCY
                    frequencySetView?.visibility = View.VISIBLE
                    lockCountRangeSeekBar?.visibility = View.GONE
                    lockFrequencyTextView?.setBackgroundResource(R.drawable.rectangle_solid_00c7cf_r2)
                    lockFrequencyTextView?.setTextColor(Color.WHITE)
                    lockCountTextView?.setBackgroundResource(R.drawable.rectangle_stroke_979797_r2)
                    lockCountTextView?.setTextColor(Color.parseColor("#ffbbbbbb"))
                    lockDescTextView?.text = "设置临时解锁可使用的频率，例如“10小时”，则每间隔10小时可以临时开锁一次"
                } else {
                    showTip("请先打开临时解锁")
                }
            }
            R.id.tv_lock_count -> {
                if (temporaryUnlockSwitch?.isChecked == true) {
                    currentLimitType = TYPE_LIMIT_UNLOCK_COUNT
                    frequencySetView?.visibility = View.GONE
                    lockCountRangeSeekBar?.visibility = View.VISIBLE
                    lockFrequencyTextView?.setBackgroundResource(R.drawable.rectangle_stroke_979797_r2)
                    lockFrequencyTextView?.setTextColor(Color.parseColor("#ffbbbbbb"))
                    lockCountTextView?.setBackgroundResource(R.drawable.rectangle_solid_00c7cf_r2)
                    lockCountTextView?.setTextColor(Color.WHITE)
                    lockDescTextView?.text = "设置临时解锁可使用的总次数，例如“10次”，则该锁总共可以使用10次临时解锁，用完后无法使用"
                } else {
                    showTip("请先打开临时解锁")
                }
            }
            R.id.tv_frequency_set -> {
                if (temporaryUnlockSwitch?.isChecked == true) {
                    // A new dialog is built on each click, separate from the dialog property, so
                    // no selection carries over between openings.
                    var frequencyDialog = ColumnWheelDialog<WheelItem, WheelItem, WheelItem, WheelItem, WheelItem>(this)
                    frequencyDialog.show()
                    frequencyDialog.setTitle("选择时间")
                    frequencyDialog.setTitleBackgroundColor(resources.getColor(R.color.colorAccent))
                    frequencyDialog.setTitleColor(Color.WHITE, Color.WHITE, Color.WHITE)
                    frequencyDialog.setCancelButton("取消", null)
                    // The first column holds 31 day entries, 00天 to 30天; the hour column starts
                    // with the default list, 01时 to 23时.
                    frequencyDialog.setItems(initFrequencyDayItems(), initFrequencyHourItems(), null, null, null)
                    frequencyDialog.setOnSelectedChangedListener(object : ColumnWheelDialog.OnSelectedChangedListener {
                        override fun onItem0Selected(index: Int) {
                            // When day index 0 (00天) is picked, hours start at 01 so the total
                            // can't be zero; any other day allows 00 to 23. Example: hour index 23
                            // in the 24-item list exceeds the 23-item list, so it is clamped to
                            // 22.
                            if (frequencyDialog.item0Selected == 0) {
                                frequencyDialog.setItems(initFrequencyDayItems(), initFrequencyHourItems(1), null, null, null)
                                //如果之前的位置data已经越界了，就取最后一个
                                if (frequencyDialog.item1Selected >= frequencyDialog.items1.size) {
                                    frequencyDialog.item1Selected = frequencyDialog.items1.size - 1
                                }
                            } else {
                                frequencyDialog.setItems(initFrequencyDayItems(), initFrequencyHourItems(0), null, null, null)
                            }
                        }

                        override fun onItem1Selected(index: Int) {

                        }

                        override fun onItem2Selected(index: Int) {

                        }

                        override fun onItem3Selected(index: Int) {

                        }

                        override fun onItem4Selected(index: Int) {

                        }

                    })

                    frequencyDialog.setOKButton("确定", object : ColumnWheelDialog.OnClickCallBack<WheelItem, WheelItem, WheelItem, WheelItem, WheelItem> {
                        override fun callBack(view: View?, item0: WheelItem?, item1: WheelItem?, item2: WheelItem?, item3: WheelItem?, item4: WheelItem?): Boolean {
                            val item0Text = item0?.showText
                            val item1Text = item1?.showText
                            // Joins both picks, for example 05天 and 12时 into 05天12时, the shape
                            // that calculateByDayHourFormat parses.
                            frequencySetTextView?.text = String.format("%s%s", item0Text, item1Text)
                            frequencySetTextView?.setTextColor(Color.WHITE)
                            return false
                        }

                    })
                } else {
                    showTip("请先打开临时解锁")
                }
            }
            R.id.tv_time_punishment -> {
                if (temporaryUnlockSwitch?.isChecked == true) {
                    if (timePunishmentSwitch != null && timePunishmentSwitch!!.isChecked) {
                        // This local shadows the dialog property inside the branch.
                        var dialog = ColumnWheelDialog<WheelItem, WheelItem, WheelItem, WheelItem, WheelItem>(this)
                        dialog.show()
                        dialog.setTitle("选择时间")
                        dialog.setTitleBackgroundColor(resources.getColor(R.color.colorAccent))
                        dialog.setTitleColor(Color.WHITE, Color.WHITE, Color.WHITE)
                        dialog.setCancelButton("取消", null)
                        // Mirrors the frequency dialog: both columns come from
                        // AdministratorHomeFragment helpers, and the second list is rebuilt with
                        // argument 1 when the first column is at index 0, and with 0 otherwise.
                        dialog.setItems(AdministratorHomeFragment.initHourItems(12), AdministratorHomeFragment.initMinuteItems(), null, null, null)
                        dialog.setOnSelectedChangedListener(object : ColumnWheelDialog.OnSelectedChangedListener {
                            override fun onItem0Selected(index: Int) {
                                if (dialog.item0Selected == 0) {
                                    dialog.setItems(AdministratorHomeFragment.initHourItems(12), AdministratorHomeFragment.initMinuteItems(1), null, null, null)
                                    //如果之前的位置data已经越界了，就取最后一个
                                    if (dialog.item1Selected >= dialog.items1.size) {
                                        dialog.item1Selected = dialog.items1.size - 1
                                    }
                                } else {
                                    dialog.setItems(AdministratorHomeFragment.initHourItems(12), AdministratorHomeFragment.initMinuteItems(0), null, null, null)
                                }
                            }

                            override fun onItem1Selected(index: Int) {

                            }

                            override fun onItem2Selected(index: Int) {

                            }

                            override fun onItem3Selected(index: Int) {

                            }

                            override fun onItem4Selected(index: Int) {

                            }

                        })

                        dialog.setOKButton("确定", object : ColumnWheelDialog.OnClickCallBack<WheelItem, WheelItem, WheelItem, WheelItem, WheelItem> {
                            override fun callBack(view: View?, item0: WheelItem?, item1: WheelItem?, item2: WheelItem?, item3: WheelItem?, item4: WheelItem?): Boolean {
                                val item0Text = item0?.showText
                                val item1Text = item1?.showText
                                // Writes both column texts, joined, into the punishment view, to
                                // be parsed later by a subclass.
                                timePunishmentTextView?.text = String.format("%s%s", item0Text, item1Text)
                                timePunishmentTextView?.setTextColor(Color.WHITE)
                                return false
                            }

                        })
                    } else {
                        showTip("请先打开超时惩罚")
                    }
                } else {
                    showTip("请先打开临时解锁")
                }
            }
            // Admin-only and both-roles work as a two-way toggle: one tab takes the filled style,
            // and the other takes the outlined style with grey text.
            R.id.tv_unlock_admin -> {
                if (temporaryUnlockSwitch?.isChecked == true) {
                    currentTmpUnlockRole = TYPE_TMP_UNLOCK_ADMIN_ONLY
                    unlockAdminTextView?.setBackgroundResource(R.drawable.rectangle_solid_00c7cf_r2)
                    unlockAdminTextView?.setTextColor(Color.WHITE)
                    unlockBothTextView?.setBackgroundResource(R.drawable.rectangle_stroke_979797_r2)
                    unlockBothTextView?.setTextColor(Color.parseColor("#ffbbbbbb"))
                } else {
                    showTip("请先打开临时解锁")
                }
            }
            R.id.tv_unlock_both -> {
                if (temporaryUnlockSwitch?.isChecked == true) {
                    currentTmpUnlockRole = TYPE_TMP_UNLOCK_BOTH
                    unlockAdminTextView?.setBackgroundResource(R.drawable.rectangle_stroke_979797_r2)
                    unlockAdminTextView?.setTextColor(Color.parseColor("#ffbbbbbb"))
                    unlockBothTextView?.setBackgroundResource(R.drawable.rectangle_solid_00c7cf_r2)
                    unlockBothTextView?.setTextColor(Color.WHITE)
                } else {
                    showTip("请先打开临时解锁")
                }
            }
        }
    }

    /**
     * Unchecking here fires the switch's own listener with false, so the usual downstream clearing
     * still happens.
     */
    protected fun showVipTip(buttonView: CompoundButton?) {
        buttonView?.isChecked = false
        showTip("开通vip可用")
    }

    /**
     * Title-only alert whose single OK button just dismisses it.
     */
    protected fun showTip(title: String) {
        AlertDialog.Builder(this).setTitle(title)
                .setPositiveButton(android.R.string.ok, object : DialogInterface.OnClickListener {
                    override fun onClick(di: DialogInterface?, index: Int) {
                        di?.dismiss()
                    }
                }).create().show()
    }

    protected fun initFrequencyDayItems(): Array<WheelItem> {
        // Builds 31 labels, 00天 to 30天, padding single digits with a leading zero; every slot is
        // filled before the cast, so the array holds no nulls.
        val items = arrayOfNulls<WheelItem>(31)
        for (i in 0..30) {
            val value = (if (i < 10) "0" else "") + i
            items[i] = WheelItem(value + "天")
        }
        return items as Array<WheelItem>
    }

    //默认从1时开始，满足周期为24小时没0的情况
    protected fun initFrequencyHourItems(begin: Int = 1): Array<WheelItem> {
        // Size is 24 - begin: begin 1 gives 23 labels, 01时 to 23时, and begin 0 gives 24 labels,
        // 00时 to 23时.
        val items = arrayOfNulls<WheelItem>(24 - begin)
        for (i in 0..(23 - begin)) {
            val valueInt = i + begin
            val value = if (valueInt < 10) "0$valueInt" else valueInt.toString()
            items[i] = WheelItem(value + "时")
        }
        return items as Array<WheelItem>
    }

    protected fun seekBarLeftIntValue(seekBar: RangeSeekBar?): Int {
        // Takes the left thumb's value and rounds it to the nearest integer, so 2.6 becomes 3; a
        // null bar or state at any step yields 0.
        return seekBar?.rangeSeekBarState?.get(0)?.value?.roundToInt() ?: 0
    }

    protected fun seekBarRightIntValue(seekBar: RangeSeekBar?): Int {
        return seekBar?.rangeSeekBarState?.get(1)?.value?.roundToInt() ?: 0
    }

    /**
     * 将“XX天XX时”格式换算成秒数，解析失败时返回1小时
     * @param time “XX天XX时”格式的时间
     */
    protected fun calculateByDayHourFormat(time: String): Int {
        try {
            // Relies on fixed positions: two digits, one unit character, then two digits. Example:
            // 05天12时 gives 5×86400 + 12×3600 = 475200 seconds. A shorter or non-numeric text
            // throws and falls through to 3600.
            val day = time.substring(0, 2).toInt()
            val hour = time.substring(3, 5).toInt()
            return day * 24 * 60 * 60 + hour * 60 * 60
        } catch (e: Exception) {
        }
        return 1 * 60 * 60
    }

    /**
     * 将“XX时XX分”格式换算成秒数，解析失败时返回1分钟
     * @param time “XX时XX分”格式的时间
     */
    protected fun calculateByHourMinuteFormat(time: String): Int {
        try {
            // Same fixed layout as the day-hour parser. Example: 03时30分 gives 3×3600 + 30×60 =
            // 12600 seconds, and any parse failure returns 60.
            val hour = time.substring(0, 2).toInt()
            val minute = time.substring(3, 5).toInt()
            return hour * 60 * 60 + minute * 60
        } catch (e: Exception) {
        }
        return 1 * 60
    }

    /**
     * 将“X天XX时XX分”格式换算成分钟数，解析失败时返回1
     * @param time “X天XX时XX分”格式的时间
     */
    protected fun calculateByDayHourMinuteFormat(time: String): Int {
        try {
            // The day part may have any number of digits, so the hour and minute offsets are
            // measured from its length. Example: 2天03时15分 gives 2×1440 + 3×60 + 15 = 3075 minutes.
            // Without 天, indexOf returns -1, substring throws, and the result is 1.
            val day = time.substring(0, time.indexOf("天"))
            val hour = time.substring(day.length + 1, day.length + 3)
            val minute = time.substring(day.length + 4, day.length + 6)
            return day.toInt() * 24 * 60 + hour.toInt() * 60 + minute.toInt()
        } catch (e: Exception) {
        }
        return 1
    }
}
