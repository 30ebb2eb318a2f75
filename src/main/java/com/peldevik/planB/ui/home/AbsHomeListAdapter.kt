/*
 * Serves as the base RecyclerView adapter for home plan cards. It inflates one card layout and
 * routes each action view in a PlanViewHolder to the matching callback of
 * onItemActionClickListener, passing the bound item. Its protected helpers let subclasses choose
 * which of five content panels is visible and draw countdown or elapsed timers. Timers add the
 * seconds elapsed since the currentTime snapshot to the durations stored on each item. When a
 * punished temporary unlock runs out, a RefreshEvent is posted on EventBus.
 */
package com.peldevik.planB.ui.home

import android.graphics.Color
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.peldevik.planB.R
import com.peldevik.planB.ui.MyListAdapter
import com.peldevik.planB.ui.profile.RoleManager
import com.peldevik.planB.user.UserManager.USER_ROLE_PARTICIPATOR
import org.greenrobot.eventbus.EventBus

abstract class AbsHomeListAdapter : MyListAdapter<BasePlanModel, PlanViewHolder>() {
    /**
     * Wall-clock snapshot in milliseconds. The timer helpers add (now - currentTime) / 1000
     * seconds to item durations, so a rebind shows time moving on without new item data.
     */
    protected var currentTime: Long = 0L

    /**
     * Callbacks with an empty default body are optional; onMoreClick, onDeleteClick,
     * onUnlockClick, onLockAgainClick and onShowPicturePlan must be implemented.
     */
    interface OnItemActionClickListener<T> {

        fun onMoreClick(item: T)

        fun onDeleteClick(item: T)

        fun onShowClick(item: T) {}

        fun onFreezeClick(item: T) {}

        fun onRestartClick(item: T) {}

        fun onTimeEditClick(item: T) {}

        fun onCardEditClick(item: T) {}

        fun onUnlockClick(item: T)

        fun onCardPickupClick(item: T) {}

        fun onLockAgainClick(item: T)

        fun onShowPicturePlan(item: T)

    }

    // 条目操作点击事件监听
    var onItemActionClickListener: OnItemActionClickListener<BasePlanModel>? = null

    /**
     * Takes the snapshot at construction, so the first bind adds zero elapsed seconds.
     */
    init {
        resetTime()
    }

    fun resetTime() {
        currentTime = System.currentTimeMillis()
    }


    /**
     * Every view type uses the same card layout; viewType is ignored.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PlanViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_home_card_mode, parent, false)
        return PlanViewHolder(view)
    }

    /**
     * Only wires click listeners here; panel visibility and text are left to the protected
     * helpers. The item is read once and captured by every lambda. If the item or the listener is
     * null, clicks do nothing.
     */
    override fun onBindViewHolder(holder: PlanViewHolder, position: Int) {
        val item = items?.get(position)
        // 更多菜单点击事件
        holder.actionMoreImageView.setOnClickListener {
            if (item != null) {
                onItemActionClickListener?.onMoreClick(item)
            }
        }
        // 点击删除事件监听
        holder.actionDeleteImageView.setOnClickListener {
            if (item != null) {
                onItemActionClickListener?.onDeleteClick(item)
            }
        }
        // 点击密码显示事件监听
        holder.actionShowImageView.setOnClickListener {
            if (item != null) {
                onItemActionClickListener?.onShowClick(item)
            }
        }
        // 点击冻结事件监听
        holder.actionFreezeImageView.setOnClickListener {
            if (item != null) {
                onItemActionClickListener?.onFreezeClick(item)
            }
        }
        // 点击重置事件监听
        holder.actionCardResetImageView.setOnClickListener {
            if (item != null) {
                onItemActionClickListener?.onRestartClick(item)
            }
        }
        // 点击时间修改事件监听
        holder.actionEditImageView.setOnClickListener {
            if (item != null) {
                onItemActionClickListener?.onTimeEditClick(item)
            }
        }
        // 点击卡修改事件监听
        holder.actionCardChangeImageView.setOnClickListener {
            if (item != null) {
                onItemActionClickListener?.onCardEditClick(item)
            }
        }
        // 点击解锁
        holder.actionUnlockImageView.setOnClickListener {
            if (item != null) {
                onItemActionClickListener?.onUnlockClick(item)
            }
        }
        // 点击卡密码拾取
        holder.cardPickTextView.setOnClickListener {
            if (item != null) {
                onItemActionClickListener?.onCardPickupClick(item)
            }
        }
        // 点击再次锁定
        holder.lockAgainTextView.setOnClickListener {
            if (item != null) {
                onItemActionClickListener?.onLockAgainClick(item)
            }
        }
        // 点击查看密码或开锁
        holder.showPicturePlanTextView.setOnClickListener {
            if (item != null) {
                onItemActionClickListener?.onShowPicturePlan(item)
            }
        }
    }

    /**
     * 显示卡的内容
     */
    protected fun showContentCard(holder: PlanViewHolder) {
        // Each of the five show* methods sets exactly one panel VISIBLE and the other four GONE. A
        // new panel must be added to all five, or it can stay visible from a recycled holder.
        holder.contentPlanCard.setVisibility(View.VISIBLE)
        holder.contentPlanFreeze.setVisibility(View.GONE)
        holder.contentPlanTime.setVisibility(View.GONE)
        holder.contentShowPlanCode.setVisibility(View.GONE)
        holder.contentAdminCardDetailView.setVisibility(View.GONE)
    }

    /**
     * 显示定时的内容
     */
    protected fun showContentTime(holder: PlanViewHolder) {
        holder.contentPlanCard.setVisibility(View.GONE)
        holder.contentPlanFreeze.setVisibility(View.GONE)
        holder.contentPlanTime.setVisibility(View.VISIBLE)
        holder.contentShowPlanCode.setVisibility(View.GONE)
        holder.contentAdminCardDetailView.setVisibility(View.GONE)
    }

    /**
     * 显示冻结的内容
     */
    protected fun showContentFreeze(holder: PlanViewHolder) {
        holder.contentPlanCard.setVisibility(View.GONE)
        holder.contentPlanFreeze.setVisibility(View.VISIBLE)
        holder.contentPlanTime.setVisibility(View.GONE)
        holder.contentShowPlanCode.setVisibility(View.GONE)
        holder.contentAdminCardDetailView.setVisibility(View.GONE)
    }

    /**
     * 显示卡密码显示的内容
     */
    protected fun showContentCode(holder: PlanViewHolder) {
        holder.contentPlanCard.setVisibility(View.GONE)
        holder.contentPlanFreeze.setVisibility(View.GONE)
        holder.contentPlanTime.setVisibility(View.GONE)
        holder.contentShowPlanCode.setVisibility(View.VISIBLE)
        holder.contentAdminCardDetailView.setVisibility(View.GONE)
    }

    protected fun showContentAdminCardDetail(holder: PlanViewHolder) {
        holder.contentPlanCard.setVisibility(View.GONE)
        holder.contentPlanFreeze.setVisibility(View.GONE)
        holder.contentPlanTime.setVisibility(View.GONE)
        holder.contentShowPlanCode.setVisibility(View.GONE)
        holder.contentAdminCardDetailView.setVisibility(View.VISIBLE)
    }

    /**
     * 显示临时解锁状态
     */
    protected fun showCardTemporaryUnlock(holder: PlanViewHolder, item: BasePlanModel) {
        // Temporary unlock reuses the time panel but hides the card pick-up text.
        showContentTime(holder)
        holder.cardPickTextView.setVisibility(View.GONE)
        showTimeTemporaryUnlock(holder, item)
    }

    /**
     * 显示临时解锁时间
     */
    protected fun showTimeTemporaryUnlock(holder: PlanViewHolder, item: BasePlanModel) {
        // These two views are nullable in the holder, so the safe calls skip them when absent.
        holder.timeStyleContentView?.setVisibility(View.GONE)
        holder.timeCountDownContentView?.setVisibility(View.VISIBLE)
        // 临时解锁已超时，继续累计超时时间
        if ((item.unlockTime ?: 0) < 0 && (item.unlockPunish ?: "0") != "0") {
            holder.timeTipsViewTextView.setTextColor(Color.parseColor("#FE0101"))
            // Type "2" omits planUserCode from the tip; every other type appends it.
            if (item.planCodeType == "2") {
                holder.timeTipsViewTextView.setText("临时解锁时间已超时")
            } else {
                holder.timeTipsViewTextView.setText("临时解锁时间已超时" + item.planUserCode)
            }

            val second: Long = Math.abs(item.unlockTime ?: 0) + (System.currentTimeMillis() - currentTime) / 1000
            showTimeCountDown(holder, second, Color.RED)
            return
        }
        // The non-overdue tip appends the code only for type "1", unlike the overdue branch above.
        holder.timeTipsViewTextView.setTextColor(Color.parseColor("#BBBBBB"))
        if (item.planCodeType == "1") {
            holder.timeTipsViewTextView.setText("临时解锁中" + item.planUserCode)
        } else {
            holder.timeTipsViewTextView.setText("临时解锁中")
        }

        // 有解锁惩罚时倒计时剩余时间，到时后刷新
        if ((item.unlockPunish ?: "0") != "0") {
            val realTime: Long =
                (item.unlockTime ?: 0) - (System.currentTimeMillis() - currentTime) / 1000

            if (realTime <= 0) {
                EventBus.getDefault().post(AbsHomeFragment.RefreshEvent())
            }

            showTimeCountDown(holder, realTime)
            return
        }

        // 没有解锁惩罚时显示已解锁时长
        showTimeCountDown(holder, item.unlockDiachronic + (System.currentTimeMillis() - currentTime) / 1000)
    }

    /**
     * 显示解锁查看
     */
    protected fun showPicturePlanShow(
        holder: PlanViewHolder,
        item: BasePlanModel,
    ) {
        // planCodeType selects the button. "2" always shows "查看密码". "3" shows "开锁" only when the
        // current role is USER_ROLE_PARTICIPATOR. Any other type hides it.
        when (item.planCodeType) {
            "2" -> {
                holder.showPicturePlanTextView.setVisibility(View.VISIBLE)
                holder.showPicturePlanTextView.setText("查看密码")
            }
            "3" -> {
                if (RoleManager.getCurrentUserRole(holder.itemView.context) == USER_ROLE_PARTICIPATOR) {
                    holder.showPicturePlanTextView.setText("开锁")
                    holder.showPicturePlanTextView.setVisibility(View.VISIBLE)
                } else {
                    holder.showPicturePlanTextView.setVisibility(View.GONE)
                }
            }
            else -> {
                holder.showPicturePlanTextView.setVisibility(View.GONE)
            }
        }
    }

    /**
     * 显示计时卡的倒计时
     */
    protected fun showTimeCountDown(
        holder: PlanViewHolder,
        countDown: Long,
        color: Int = Color.WHITE,
    ) {
        // Splits seconds into days, hours, minutes and seconds. Example: 90061 gives day 1, which
        // leaves 3661, giving hour 1, min 1 and sec 1.
        val day = countDown / 24 / 60 / 60
        val hour = (countDown - 24 * day * 60 * 60) / 60 / 60
        val min = (countDown - 24 * day * 60 * 60 - hour * 60 * 60) / 60
        val sec = countDown - 24 * day * 60 * 60 - hour * 60 * 60 - min * 60

        // %02d pads to two digits but does not truncate, so 100 or more days prints three digits.
        holder.timeDayTextView.text = colored(String.format("%02d", day) + "\n天", color)
        holder.timeHourTextView.text = colored(String.format("%02d", hour) + "\n时", color)
        holder.timeMinuteTextView.text = colored(String.format("%02d", min) + "\n分", color)
        holder.timeSecondTextView.text = colored(String.format("%02d", sec) + "\n秒", color)
    }

    /**
     * Formats hours and minutes from the absolute value. Hours are not wrapped at 24 and leftover
     * seconds are dropped. Example: -3725 becomes 3725, giving "01时02分".
     */
    protected fun toHourMinute(seconds: Int): String {
        var second = seconds
        if (second < 0) {
            second = -second
        }
        val h = second / 60 / 60
        val m = (second - h * 60 * 60) / 60
        return String.format("%02d时%02d分", h, m)
    }

    private fun colored(string: String, color: Int): SpannableStringBuilder {
        val spannableStringBuilder = SpannableStringBuilder(string)
        // Colors only characters 0 to 2, the padded number, and leaves the unit after the newline
        // in the default color. Every caller passes at least two digits plus a unit, so the range
        // always fits the string.
        spannableStringBuilder.setSpan(ForegroundColorSpan(color), 0, 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        return spannableStringBuilder
    }

}
