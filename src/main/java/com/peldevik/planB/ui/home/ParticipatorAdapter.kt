/*
 * Binds each row of the list of plans the user takes part in. After the base binding, it fills the
 * manager, lock ID, draw-count and locked-time texts. It then branches on the plan's status string
 * to show a card view, a time view or a tip view with a fixed message. For card and time plans in
 * status "1", remaining seconds are derived from countDown and the seconds elapsed since
 * currentTime. When that reaches zero, an EventBus RefreshEvent asks the home list to reload.
 * Ended and unknown statuses go through showTips, and the freeze, edit and show actions are hidden
 * on every row.
 */
package com.peldevik.planB.ui.home

import android.annotation.SuppressLint
import android.view.View
import com.peldevik.planB.ui.plan.time.TimeModeCreateActivity
import org.greenrobot.eventbus.EventBus

/**
 * 说明 : 用户参与的计划列表Adapter
 * 名称:我参与的
 */
class ParticipatorAdapter : AbsHomeListAdapter() {

    @SuppressLint("SetTextI18n")
    override fun onBindViewHolder(holder: PlanViewHolder, position: Int) {
        // The base binding runs first, so every assignment below overrides whatever it set on this
        // recycled holder.
        super.onBindViewHolder(holder, position)

        // Both items and plan may be null, and every read below uses ?. so a null plan still
        // binds. Its texts read "null", and its null status falls into the else branch.
        val plan = items?.get(position)

        // isNullOrBlank is true for a null plan as well as a blank name, so both cases leave the
        // manager label empty.
        if (plan?.managerName.isNullOrBlank()) {
            holder.adminNameTextView.text = ""
        } else {
            holder.adminNameTextView.text = "管理者：${plan?.managerName}"
        }
        holder.idTextView.text = "锁ID：${plan?.planCode}"
        holder.leftTextView.text = "抽卡机会：${plan?.pumpNum}次"
        holder.timeLockedTextView.text = "已锁：${plan?.diachronic}"

        // Holders are recycled, so this hidden state is reset on every bind; only status "7" can
        // make it visible again.
        holder.lockAgainTextView.visibility = View.GONE
        // 抽卡牌、查看时间为第一行按钮
        holder.cardPickTextView.visibility = View.VISIBLE

        // Each string branch below can only match when plan is non-null, which is why plan is read
        // there without ?.
        when (plan?.status) {
            // （1）正常锁定
            "1" -> {
                // ---------------------------------正常锁定计划 START----------------------------------------------
                holder.showPicturePlanTextView.visibility = View.GONE
                holder.contentShowPlanCode.visibility = View.GONE
                holder.actionUnlockImageView.visibility = View.VISIBLE// 立即开锁

                // planType "1" takes the card layout; any other value, including null, takes the
                // time layout.
                if (plan.planType == "1") {
                    // 卡牌形式
                    holder.cardPickTextView.text = "抽取卡牌"
                    // The labelled run lets return@card leave the card setup early while still
                    // reaching the action-hiding lines at the end of onBindViewHolder.
                    run card@{
                        // 冻结
                        if (plan.frozenStatus == "1") {
                            showContentFreeze(holder)// 卡牌视图
                            holder.cardPickTextView.text = "暂无机会"
                            holder.cardPickTextView.isEnabled = false
                            return@card
                        }
                        // 冻结时间段  计划创建 或者 天数还没到 或者 还没结束计划之前 都需要判断此时是否在冻结时间
                        val frozenEndDate = plan.frozenEndDate
                        // frozenEndDate is a millisecond timestamp. Null is treated as 0, which is
                        // never in the future, so only a later end time blocks drawing here.
                        if ((frozenEndDate ?: 0L) > System.currentTimeMillis()) {
                            showContentFreeze(holder)// 卡牌视图
                            holder.cardPickTextView.text = "暂无机会"
                            holder.cardPickTextView.isEnabled = false
                            return@card
                        }

                        // Once both freeze checks pass, the card view is shown. A countDown of
                        // exactly 0 then shows 00:00:00 and enables drawing without computing a
                        // countdown or posting a refresh.
                        showContentCard(holder)// 卡牌视图
                        // 倒计时不起作用
                        if (plan.countDown == 0L) {
                            // 如果因为倒计时走完被锁计划,显示为0
                            holder.timeTextView.text = String.format("%02d:%02d:%02d", 0, 0, 0)
                            holder.cardPickTextView.text = "抽取卡牌"
                            holder.cardPickTextView.isEnabled = true// 是否允许点击
                            return@card
                        }
                        // 倒计时T-(X/60)%T -- X/(c-s)代码申请时间  存在取余是因为有冻结时长需要减掉
                        val countDownS = plan.countDown!! % plan.planInterval!! - (System.currentTimeMillis() - currentTime) / 1000 % plan.planInterval!!// 还剩多少时间
                        // On expiry the row keeps its previous texts and button state; only the
                        // posted RefreshEvent updates it, through a list reload.
                        if (countDownS <= 0) {
                            // 重新加载列表
                            EventBus.getDefault().post(AbsHomeFragment.RefreshEvent())
                            return@card
                        }
                        // Example: 3725 s gives hour 1, minute (3725 - 3600) / 60 = 2 and second
                        // 3725 - 3600 - 120 = 5, shown as 01:02:05.
                        val hour = countDownS / 60 / 60//时
                        val minute = (countDownS - hour * 60 * 60) / 60//分
                        val second = countDownS - hour * 60 * 60 - minute * 60//秒
                        holder.timeTextView.text = String.format("%02d:%02d:%02d", hour, minute, second)
                        // Only an explicit pumpNum of 0 disables drawing; a null pumpNum is
                        // treated as having chances.
                        if (plan.pumpNum != null && plan.pumpNum == 0) {
                            holder.cardPickTextView.text = "暂无机会"
                            holder.cardPickTextView.isEnabled = false
                        } else {
                            holder.cardPickTextView.text = "抽取卡牌"
                            holder.cardPickTextView.isEnabled = true
                        }
                    }

                } else {
                    // 时间形式
                    showContentTime(holder)// 时间视图

                    holder.cardPickTextView.text = "查看时间"

                    // showCountDown "0" hides the timer. The summary type then shows the hide hint
                    // in place of the progress bar, and every other type shows dash placeholders.
                    if (plan.showCountDown == "0") {
                        // 计时隐藏
                        holder.cardPickTextView.visibility = View.GONE
                        if (plan.showTimeType == TimeModeCreateActivity.TYPE_TIMME_SUMMARY) {
                            // 倒计时部分不显示
                            holder.timeCountDownContentView?.visibility = View.GONE
                            holder.timeStyleContentView?.visibility = View.VISIBLE
                            // 显示隐藏提示，隐藏进度条
                            holder.timeStyleHideView?.visibility = View.VISIBLE
                            holder.timeStyleProgressBar?.visibility = View.INVISIBLE
                        } else {
                            // 显示时间，
                            holder.timeCountDownContentView?.visibility = View.VISIBLE
                            holder.timeDayTextView.text = "--\n天"
                            holder.timeHourTextView.text = "--\n时"
                            holder.timeMinuteTextView.text = "--\n分"
                            holder.timeSecondTextView.text = "--\n秒"
                            // 不显示进度条
                            holder.timeStyleContentView?.visibility = View.INVISIBLE
                            holder.timeStyleHideView?.visibility = View.GONE
                        }

                    } else {
                        // 计时是否显示
                        holder.cardPickTextView.visibility = View.VISIBLE
                        // 进度条形式显示 或 数字形式显示
                        if (plan.showTimeType == TimeModeCreateActivity.TYPE_TIMME_SUMMARY) {
                            // 进度条形式
                            holder.timeCountDownContentView?.visibility = View.GONE
                            holder.timeStyleContentView?.visibility = View.VISIBLE

                            // Example: diachronicTime 1800 of planInterval 7200 gives 25%. A null
                            // planInterval divides by diachronicTime itself, giving 100. When both
                            // are 0, 0/0f is NaN, and toInt turns it into 0.
                            val s = (plan.diachronicTime ?: 0) * 100.0f / (plan.planInterval
                                    ?: (plan.diachronicTime ?: 0))
                            holder.timeStyleProgressBar?.progress = s.toInt()
                            // 显示进度条隐藏计算时间
                            holder.timeStyleHideView?.visibility = View.GONE
                            holder.timeStyleProgressBar?.visibility = View.VISIBLE
                        } else {

                            holder.timeStyleProgressBar?.visibility = View.INVISIBLE
                            // 暂时隐藏时间(中度)
                            if (plan.showTimeType == TimeModeCreateActivity.TYPE_TIMME_HIDE && plan.frozenStatus == "1") {
                                // 显示时间，
                                holder.timeCountDownContentView?.visibility = View.VISIBLE
                                holder.timeDayTextView.text = "--\n天"
                                holder.timeHourTextView.text = "--\n时"
                                holder.timeMinuteTextView.text = "--\n分"
                                holder.timeSecondTextView.text = "--\n秒"
                                // 不显示进度条
                                holder.timeStyleContentView?.visibility = View.INVISIBLE
                                holder.timeStyleHideView?.visibility = View.GONE
                            } else {

                                holder.timeCountDownContentView?.visibility = View.VISIBLE
                                holder.timeStyleContentView?.visibility = View.INVISIBLE

                                // Example: countDown 90 with 30 s elapsed shows 60 s. A frozen
                                // plan keeps its stored value, so its display does not tick down.
                                val countDown: Long = if (plan.frozenStatus == "1") {// 如果冻结则不减时间
                                    plan.countDown!!
                                } else {
                                    plan.countDown!!.minus((System.currentTimeMillis() - currentTime) / 1000)
                                }
                                // A countdown at or below zero posts a refresh in place of
                                // drawing, so the day, hour, minute and second texts keep their
                                // previous values.
                                if (countDown <= 0) {
                                    // 重新加载列表
                                    EventBus.getDefault().post(AbsHomeFragment.RefreshEvent())
                                } else {
                                    showTimeCountDown(holder, countDown)
                                }
                            }
                        }
                    }

                    // These visibility rules run after the ones above and override them. With
                    // punish or a limit show type, showPlanTime picks tips or the button, and the
                    // button case also hides both time containers. Otherwise the tips show and the
                    // button is hidden.
                    if (plan.showPunish == "1" || plan.showType == BasePlanModel.CREATOR.TYPE_SHOW_LIMIT_COUNT || plan.showType == BasePlanModel.CREATOR.TYPE_SHOW_LIMIT_FREQUENCY) {
                        // 显示惩罚
                        if (plan.showPlanTime) {
                            holder.timeTipsViewTextView.visibility = View.VISIBLE
                            holder.cardPickTextView.visibility = View.GONE
                        } else {
                            holder.timeTipsViewTextView.visibility = View.GONE
                            holder.cardPickTextView.visibility = View.VISIBLE
                            holder.timeCountDownContentView?.visibility = View.GONE
                            holder.timeStyleContentView?.visibility = View.INVISIBLE
                        }
                    } else {
                        // 不显示惩罚
                        holder.cardPickTextView.visibility = View.GONE
                        holder.timeTipsViewTextView.visibility = View.VISIBLE
                    }

                    // A frozen status takes priority over the hidden-timer message; otherwise the
                    // tip is cleared.
                    if (plan.frozenStatus == "1") {
                        holder.timeTipsViewTextView.text = "倒计时被暂停"
                    } else {

                        if (plan.showCountDown == "0") {
                            holder.timeTipsViewTextView.text = "计时已隐藏"
                        } else {
                            holder.timeTipsViewTextView.text = ""
                        }
                    }
                }
            }


            // （2）计划结束(用户点击立即开锁进入结束流程)
            "2" -> {
                // planCodeType "1" shows the user's own code. Any other value passes an empty
                // string, which showTips keeps empty rather than replacing with "****".
                if (plan.planCodeType == "1") {
                    showTips(holder, plan.planUserCode, "计划已经结束")
                } else {
                    showTips(holder, "", "计划已经结束")
                }
                showPicturePlanShow(holder, plan)
            }

            // （3）管理者删除该锁
            "3" -> {
                if (plan.planCodeType == "1") {
                    showTips(holder, plan.planUserCode, "对方已删除该锁")
                } else {
                    showTips(holder, "", "对方已删除该锁")
                }
                showPicturePlanShow(holder, plan)
            }

            // （4）管理者打开该锁
            "4" -> {


                if (plan.planCodeType == "1") {
                    showTips(holder, plan.planUserCode, "管理者打开了锁")
                } else {
                    showTips(holder, "", "管理者打开了锁")
                }
                showPicturePlanShow(holder, plan)
            }
            // （5）已取消该锁
            "5" -> {
                // Passing null makes the number read "****". The picture entry is hidden here
                // instead of going through showPicturePlanShow.
                showTips(holder, null, "您已经取消该锁")
                holder.showPicturePlanTextView.visibility = View.GONE
            }
            // （6）被管理者打开该锁
            "6" -> {
                if (plan.planCodeType == "1") {
                    showTips(holder, plan.planUserCode, "你提前打开了锁")
                } else {
                    showTips(holder, "", "你提前打开了锁")
                }
                showPicturePlanShow(holder, plan)
            }

            // （7）临时解锁
            "7" -> {
                // 显示图片
                showPicturePlanShow(holder, plan)
                holder.contentShowPlanCode.visibility = View.GONE
                holder.actionUnlockImageView.visibility = View.INVISIBLE// 立即开锁
                // The lock-again button is hidden only when unlockTime is exactly 0; a null
                // unlockTime still shows it.
                if (plan.unlockTime == null || plan.unlockTime != 0) {
                    holder.lockAgainTextView.visibility = View.VISIBLE
                } else {
                    holder.lockAgainTextView.visibility = View.GONE
                }
                if (plan.planType == "1") {
                    // 卡牌形式
                    holder.cardPickTextView.text = "抽取卡牌"
                    showCardTemporaryUnlock(holder, plan)
                } else {
                    // 时间形式
                    showContentTime(holder)// 时间视图
                    holder.cardPickTextView.text = "查看时间"

                    // temporaryUnlock "1" always shows the temporary countdown without the button,
                    // even when showCountDown is "0".
                    if (plan.temporaryUnlock == "1") {
                        // 如果是计划截止设置的倒计时,如果点击则不展示按钮
                        holder.cardPickTextView.visibility = View.GONE
                        showTimeTemporaryUnlock(holder, plan)
                    } else {
                        // 计时隐藏
                        if (plan.showCountDown == "0") {
                            holder.cardPickTextView.visibility = View.GONE
                            holder.timeTipsViewTextView.text = "计时已隐藏"
                            holder.timeDayTextView.text = "--\n天"
                            holder.timeHourTextView.text = "--\n时"
                            holder.timeMinuteTextView.text = "--\n分"
                            holder.timeSecondTextView.text = "--\n秒"
                        } else {
                            // 计时是否显示
                            holder.cardPickTextView.visibility = View.VISIBLE
                            showTimeTemporaryUnlock(holder, plan)
                        }
                    }
                }

            }
            // （8）强制解锁
            "8" -> {
                if (plan.planCodeType == "1") {
                    showTips(holder, plan.planUserCode, "您已强制解锁")
                } else {
                    showTips(holder, "", "您已强制解锁")
                }
                showPicturePlanShow(holder, plan)
            }
            else -> {
                // Reached for any unlisted status string, and also for a null plan or a null
                // status.
                showTips(holder, null, "未知错误")
                holder.showPicturePlanTextView.visibility = View.GONE// 不能显示图片
            }
        }

        // These three actions are hidden after the status branches, so no branch can leave them
        // visible in this list.
        holder.actionFreezeImageView.visibility = View.INVISIBLE
        holder.actionEditImageView.visibility = View.INVISIBLE
        holder.actionShowImageView.visibility = View.INVISIBLE

    }

    /**
     * 异常显示
     */
    @SuppressLint("SetTextI18n")
    private fun showTips(holder: PlanViewHolder, planCode: String?, code: String) {
        // Shared by the ending statuses and the unknown case. It swaps to the code view, shows
        // "****" only for a null code, and hides the draw button, the unlock action and both card
        // hint actions.
        showContentCode(holder)// 提示视图
        holder.numberTextView.text = planCode ?: "****"
        holder.numberTipTextView.text = code
        holder.cardPickTextView.visibility = View.GONE
        holder.actionUnlockImageView.visibility = View.INVISIBLE// 立即开锁
        holder.actionCardChangeImageView.visibility = View.GONE// 还剩几张卡牌的提示语句，并且背景显示
        holder.actionCardResetImageView.visibility = View.GONE// 没有机会抽取的任务效果中
    }

}
