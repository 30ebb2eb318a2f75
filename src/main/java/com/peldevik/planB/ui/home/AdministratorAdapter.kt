/*
 * Binds each row of the administrator's plan list on top of the shared home list adapter. The base
 * bind runs first. This class then fills the participant, lock ID, draw-chance and locked-time
 * text, and picks which panels and action icons to show from the row's status string. Status "1"
 * shows either card counts or a live countdown, status "7" shows temporary-unlock layouts, and the
 * other statuses show a code with a tip through showTips. Holders are recycled, so each bind first
 * sets the optional views to GONE and the status branch then turns on only what it needs.
 */
package com.peldevik.planB.ui.home

import android.view.View
import com.peldevik.planB.R
import org.greenrobot.eventbus.EventBus

class AdministratorAdapter : AbsHomeListAdapter() {

    /**
     * The row is read from the base class's items. If items is null the status is also null, and
     * the else branch runs with a null row.
     */
    override fun onBindViewHolder(holder: PlanViewHolder, position: Int) {
        super.onBindViewHolder(holder, position)
        val holderInfo = items?.get(position)
        // isNullOrBlank treats a null name as blank, so a row without a participant clears the
        // label instead of keeping a recycled holder's text.
        if (!holderInfo?.playerName.isNullOrBlank()) {
            holder.adminNameTextView.text =
                "参与者：${holderInfo?.playerName}"
        } else {
            holder.adminNameTextView.text = ""
        }

        holder.idTextView.text = "锁ID：${holderInfo?.planCode}"
        holder.adminLeftTextView.text =
            "抽卡机会：${holderInfo?.pumpNum}次"
        holder.timeLockedTextView.text = "已锁：${holderInfo?.diachronic}"
        // These views are shown by only some branches, so they are reset here to keep a recycled
        // holder from carrying them over from an earlier row.
        holder.cardPickTextView.visibility = View.GONE
        holder.lockAgainTextView.visibility = View.GONE
        holder.timeStyleContentView?.visibility = View.GONE

        // Status is compared as a string, and any value not listed, including null, falls into the
        // else branch. Inside the listed branches holderInfo is non-null because its status
        // matched.
        when (holderInfo?.status) {
            "1" -> {
                holder.showPicturePlanTextView.visibility = View.GONE
                holder.actionUnlockImageView.visibility = View.VISIBLE
                holder.actionFreezeImageView.visibility = View.VISIBLE
                holder.actionUnlockImageView.visibility = View.VISIBLE
                // The add-chance button appears only when addPumpCard is exactly "0". Any other
                // value, including null, hides it.
                if (holderInfo.addPumpCard == "0") {
                    holder.cardPickTextView.text = "增加抽卡机会"
                    holder.cardPickTextView.visibility = View.VISIBLE
                } else {
                    holder.cardPickTextView.visibility = View.GONE
                }
                // Any frozenStatus other than "0" gets the selected freeze icon.
                if (holderInfo.frozenStatus == "0") {
                    holder.actionFreezeImageView.setImageResource(R.drawable.ic_home_freeze)
                } else {
                    holder.actionFreezeImageView.setImageResource(R.drawable.ic_home_freeze_selected)
                }
                // planType "1" shows the card panel with one count per colour (gray shows
                // cardReset) plus the card actions. Any other planType takes the timed path.
                if (holderInfo.planType == "1") {
                    showContentAdminCardDetail(holder)
                    holder.numberRedTextView?.text = "(${holderInfo.cardRed})"
                    holder.numberYellowTextView?.text = "(${holderInfo.cardYellow})"
                    holder.numberBlueTextView?.text = "(${holderInfo.cardBlue})"
                    holder.numberPurpleTextView?.text = "(${holderInfo.cardPurple})"
                    holder.numberBlackTextView?.text = "(${holderInfo.cardBlack})"
                    holder.numberGrayTextView?.text = "(${holderInfo.cardReset})"
                    holder.numberGreenTextView?.text = "(${holderInfo.cardGreen})"
                    holder.actionEditImageView.visibility = View.GONE
                    holder.actionShowImageView.visibility = View.GONE
                    holder.actionCardChangeImageView.visibility = View.VISIBLE
                    holder.actionCardResetImageView.visibility = View.VISIBLE
                } else {
                    showContentTime(holder)
                    // While not frozen, the stored seconds are reduced by the whole seconds
                    // elapsed since the base class's currentTime. For example, countDown 3600 with
                    // 5,400 ms elapsed gives 3600 - 5 = 3595. A frozen plan keeps the stored
                    // value. A null countDown throws here.
                    val countDown: Long = if (holderInfo.frozenStatus == "0") {
                        holderInfo.countDown!! - (System.currentTimeMillis() - currentTime) / 1000
                    } else {
                        holderInfo.countDown!!
                    }
                    // When the time has run out, no countdown is drawn. RefreshEvent is posted so
                    // the list reloads, and the method returns before the action icons below are
                    // set.
                    if (countDown > 0) {
                        showTimeCountDown(holder, countDown)
                    } else {
                        EventBus.getDefault().post(AbsHomeFragment.RefreshEvent())
                        return
                    }
                    holder.actionEditImageView.visibility = View.VISIBLE
                    holder.actionShowImageView.visibility = View.VISIBLE
                    holder.actionCardChangeImageView.visibility = View.GONE
                    holder.actionCardResetImageView.visibility = View.GONE
                    // showCountDown "0" gets the selected eye icon and the hidden-timer tip.
                    // Otherwise the tip is empty, unless the plan is frozen, in which case it
                    // shows the paused message.
                    if (holderInfo.showCountDown == "0") {
                        holder.actionShowImageView.setImageResource(R.drawable.ic_action_show_selected)
                        holder.timeTipsViewTextView.text = "参与者计时已隐藏"
                    } else {
                        holder.actionShowImageView.setImageResource(R.drawable.ic_home_show)
                        if (holderInfo.frozenStatus == "0") {
                            holder.timeTipsViewTextView.text = ""
                        } else {
                            holder.timeTipsViewTextView.text = "倒计时被暂停"
                        }

                    }
                }

            }
            "2" -> {
                holder.actionUnlockImageView.visibility = View.VISIBLE
                // The user code is shown only when planCodeType is "1". Otherwise an empty string
                // blanks the number field, whereas a null code would show the mask.
                if (holderInfo.planCodeType == "1") {
                    showTips(holder, holderInfo.planUserCode, "计划已经结束")
                } else {
                    showTips(holder, "", "计划已经结束")
                }
                showPicturePlanShow(holder, holderInfo)
            }
            "3" -> {
                holder.actionUnlockImageView.visibility = View.VISIBLE
                if (holderInfo.planCodeType == "1") {
                    showTips(holder, holderInfo.planUserCode, "您已经取消该锁")
                } else {
                    showTips(holder, "", "您已经取消该锁")
                }
                showPicturePlanShow(holder, holderInfo)
            }
            "4" -> {
                holder.actionUnlockImageView.visibility = View.VISIBLE
                if (holderInfo.planCodeType == "1") {
                    showTips(holder, holderInfo.planUserCode, "你提前打开了锁")
                } else {
                    showTips(holder, "", "你提前打开了锁")
                }
                showPicturePlanShow(holder, holderInfo)
            }
            "5" -> {
                holder.actionUnlockImageView.visibility = View.VISIBLE
                // A null code makes showTips show the "****" mask, and the picture-plan link stays
                // hidden for this status.
                showTips(holder, null, "对方已删除该锁")
                holder.showPicturePlanTextView.visibility = View.GONE
            }
            "6" -> {
                holder.actionUnlockImageView.visibility = View.VISIBLE
                if (holderInfo.planCodeType == "1") {
                    showTips(holder, holderInfo.planUserCode, "对方使用道具打开了锁")
                } else {
                    showTips(holder, "", "对方使用道具打开了锁")
                }
                showPicturePlanShow(holder, holderInfo)
            }
            "7" -> {
                // Status "7" hides most action icons up front, using INVISIBLE so they keep their
                // space. It then returns at the first layout that applies.
                showPicturePlanShow(holder, holderInfo)
                holder.actionUnlockImageView.visibility = View.INVISIBLE
                holder.actionFreezeImageView.visibility = View.INVISIBLE
                holder.actionEditImageView.visibility = View.INVISIBLE
                holder.actionCardChangeImageView.visibility = View.INVISIBLE
                holder.actionCardResetImageView.visibility = View.GONE
                holder.actionShowImageView.visibility = View.GONE
                if (holderInfo.frozenStatus == "0") {
                    holder.actionFreezeImageView.setImageResource(R.drawable.ic_home_freeze)
                } else {
                    holder.actionFreezeImageView.setImageResource(R.drawable.ic_home_freeze_selected)
                }
                // Card plans need only the card temporary-unlock view, so the timed steps below
                // are skipped.
                if (holderInfo.planType == "1") {
                    showCardTemporaryUnlock(holder, holderInfo)
                    return
                }
                showContentTime(holder)
                // Unlike status "1", the stored countDown is shown unchanged, with no elapsed time
                // subtracted and no refresh posted at zero.
                showTimeCountDown(holder, holderInfo.countDown!!)
                // With temporaryUnlock "1", the temporary-unlock view is drawn at once and the
                // show/hide icon setup is skipped.
                if (holderInfo.temporaryUnlock == "1") {
                    showTimeTemporaryUnlock(holder, holderInfo)
                    return
                }
                // A hidden countdown returns without calling showTimeTemporaryUnlock. Otherwise
                // the tip is set and the method falls through to that call.
                if (holderInfo.showCountDown == "0") {
                    holder.actionShowImageView.setImageResource(R.drawable.ic_action_show_selected)
                    holder.timeTipsViewTextView.text = "参与者计划已隐藏"
                    return
                } else {
                    holder.actionShowImageView.setImageResource(R.drawable.ic_home_show)
                    if (holderInfo.frozenStatus == "0") {
                        holder.timeTipsViewTextView.text = ""
                    } else {
                        holder.timeTipsViewTextView.text = "倒计时被暂停"
                    }
                }
                showTimeTemporaryUnlock(holder, holderInfo)
            }
            "8" -> {
                holder.actionUnlockImageView.visibility = View.VISIBLE
                if (holderInfo.planCodeType == "1") {
                    showTips(holder, holderInfo.planUserCode, "参与者已强制解锁")
                } else {
                    showTips(holder, "", "参与者已强制解锁")
                }
                showPicturePlanShow(holder, holderInfo)
            }
            else -> {
                holder.actionUnlockImageView.visibility = View.VISIBLE
                showTips(holder, null, "未知错误")
                holder.showPicturePlanTextView.visibility = View.GONE
            }
        }
    }

    /**
     * Switches the row to the code panel and writes the code (null becomes "****") and the tip. It
     * then hides the unlock, freeze, edit and show icons and removes the card actions. These
     * visibilities are set last, so a VISIBLE that the caller set just before the call does not
     * survive.
     */
    private fun showTips(holder: PlanViewHolder, code: String?, tips: String) {
        showContentCode(holder)
        holder.numberTextView.text = code ?: "****"
        holder.numberTipTextView.text = tips
        holder.actionUnlockImageView.visibility = View.INVISIBLE
        holder.actionFreezeImageView.visibility = View.INVISIBLE
        holder.actionEditImageView.visibility = View.INVISIBLE
        holder.actionShowImageView.visibility = View.INVISIBLE
        holder.actionCardChangeImageView.visibility = View.GONE
        holder.actionCardResetImageView.visibility = View.GONE
    }

}
