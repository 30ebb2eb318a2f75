/*
 * Caches references to the child views of one plan list row, so a RecyclerView adapter can fill
 * them in without calling findViewById on every bind. Every lookup runs once, in the constructor,
 * against the row view passed in, and the adapter then reads these fields directly. Fields typed
 * non-null require their ids in the inflated layout, while the nullable block lets row layouts
 * leave those views out.
 */
package com.peldevik.planB.ui.home

import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.peldevik.planB.R

/**
 * Holds no state beyond the looked-up views, and RecyclerView reuses a holder for other rows, so
 * text or visibility set for one item stays until a later bind changes it.
 */
class PlanViewHolder(mView: View) : RecyclerView.ViewHolder(mView) {
    /**
     * findViewById returns a platform type, so Kotlin checks each non-null field on assignment,
     * and the constructor throws if that id is missing from the layout.
     */
    val adminNameTextView: TextView = mView.findViewById(R.id.tv_admin_name)
    val idTextView: TextView = mView.findViewById(R.id.tv_plan_id)
    val leftTextView: TextView = mView.findViewById(R.id.tv_times_left)
    val adminLeftTextView: TextView = mView.findViewById(R.id.tv_admin_times_left)
    val contentAdminCardDetailView: View = mView.findViewById(R.id.content_admin_card_detail)
    val contentPlanCard: View = mView.findViewById(R.id.content_plan_card)
    val contentPlanFreeze: View = mView.findViewById(R.id.content_plan_freeze)
    val contentPlanTime: View = mView.findViewById(R.id.content_plan_time)
    val contentShowPlanCode: View = mView.findViewById(R.id.content_show_plan_code)
    val timeTextView: TextView = mView.findViewById(R.id.tv_plan_time)
    val numberTextView: TextView = mView.findViewById(R.id.tv_plan_number)
    val numberTipTextView: TextView = mView.findViewById(R.id.tv_tv_plan_code_tip)
    val cardPickTextView: TextView = mView.findViewById(R.id.tv_pick_card)
    val lockAgainTextView: TextView = mView.findViewById(R.id.tv_lock_again)
    val showPicturePlanTextView: TextView = mView.findViewById(R.id.tv_show_picture_plan)
    val timeTipsViewTextView: TextView = mView.findViewById(R.id.tv_status_time_tips)
    val timeLockedTextView: TextView = mView.findViewById(R.id.tv_time_locked)
    val timeDayTextView: TextView = mView.findViewById(R.id.tv_time_day)
    val timeHourTextView: TextView = mView.findViewById(R.id.tv_time_hour)
    val timeMinuteTextView: TextView = mView.findViewById(R.id.tv_time_minute)
    val timeSecondTextView: TextView = mView.findViewById(R.id.tv_time_second)
    val actionDeleteImageView: ImageView = mView.findViewById(R.id.iv_action_delete)
    val actionUnlockImageView: ImageView = mView.findViewById(R.id.iv_action_unlock)
    val actionFreezeImageView: ImageView = mView.findViewById(R.id.iv_action_freeze)
    val actionEditImageView: ImageView = mView.findViewById(R.id.iv_action_edit)
    val actionShowImageView: ImageView = mView.findViewById(R.id.iv_action_show)
    val actionCardChangeImageView: ImageView = mView.findViewById(R.id.iv_action_card_change)
    val actionCardResetImageView: ImageView = mView.findViewById(R.id.iv_action_card_reset)
    /**
     * Typed as a plain View, so this id may be any kind of widget in the layout, and only View
     * members are reachable without a cast.
     */
    val actionMoreImageView: View = mView.findViewById(R.id.iv_action_more)

    // The views below may be absent from the inflated layout
    val numberRedTextView: TextView? = mView.findViewById(R.id.tv_red_card_number)
    /**
     * Null means the row layout lacks that id, so every use needs a safe call or a null check.
     */
    val numberYellowTextView: TextView? = mView.findViewById(R.id.tv_yellow_card_number)
    val numberBlueTextView: TextView? = mView.findViewById(R.id.tv_blue_card_number)
    val numberPurpleTextView: TextView? = mView.findViewById(R.id.tv_purple_card_number)
    val numberBlackTextView: TextView? = mView.findViewById(R.id.tv_black_card_number)
    val numberGrayTextView: TextView? = mView.findViewById(R.id.tv_gray_card_number)
    val numberGreenTextView: TextView? = mView.findViewById(R.id.tv_green_card_number)
    val timeCountDownContentView: View? = mView.findViewById(R.id.ll_time_count_down)
    /**
     * These timer views are optional even though the countdown text fields above are required, so
     * a layout may have those text fields without these views.
     */
    val timeStyleProgressBar: ProgressBar? = mView.findViewById(R.id.pb_time_style)
    val timeStyleHideView: View? = mView.findViewById(R.id.fl_time_style_hide)
    val timeStyleContentView: View? = mView.findViewById(R.id.rl_time_progress)
}
