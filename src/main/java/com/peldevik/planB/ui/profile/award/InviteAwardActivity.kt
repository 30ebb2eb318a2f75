/*
 * Shows a user's invitation progress and lets them claim invitation rewards. The activity observes
 * the view model's vm LiveData, and each response redraws several views: a horizontal progress
 * bar, four vertical tier bars at 25, 50, 75 and 100 invitations, and the label and enabled state
 * of every claim button. A click maps a button id to a reward type string and calls pickAward,
 * which sends the claim through Retrofit. On a zero status, pickAward calls invite on the view
 * model with the same user id. The days field carries the unclaimed base-reward count from the
 * latest rendered response to the success toast of a type "1" claim.
 */
package com.peldevik.planB.ui.profile.award

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.TextView
import android.widget.Toast

import com.peldevik.planB.R
import com.peldevik.planB.ui.AbsBaseActivity
import com.peldevik.planB.user.UserManager
import com.peldevik.planB.web.http.BaseResponse
import com.peldevik.planB.web.http.RetrofitManager
import com.peldevik.planB.web.http.UserService

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Implements View.OnClickListener so one onClick method can serve the base claim button, the four
 * tier buttons and the invite-more button.
 */
class InviteAwardActivity : AbsBaseActivity(), View.OnClickListener {

    private val inviteAwardViewModel: InviteAwardViewModel =
            InviteAwardViewModel()
    /**
     * Unclaimed base-reward count, equal to invitations minus reward1, written at the end of each
     * rendered response. It stays 0 until the first response is rendered, and pickAward multiplies
     * it by 7 for a type "1" toast.
     */
    var days = 0

    override fun getLayoutId(): Int {
        return R.layout.activity_invite_award
    }

    companion object {
        /**
         * Launches the screen with the given context and no extras, so all displayed data comes
         * from the view model.
         */
        fun start(context: Context) {
            context.startActivity(Intent(context, InviteAwardActivity::class.java))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.title = "邀请有奖"

        val inviteNumberTextView = findViewById<TextView>(R.id.tv_invite_number)
        val inviteNumberParentView = findViewById<View>(R.id.fl_invite_number_parent)
        val inviteNumberView = findViewById<View>(R.id.fl_invite_number)
        val award25View = findViewById<View>(R.id.fl_award_25)
        val award25TextView = findViewById<TextView>(R.id.tv_award_25)
        val award25ParentView = findViewById<View>(R.id.fl_award_25_parent)
        val pickAward25View = findViewById<TextView>(R.id.tv_pick_award_25)
        val award50View = findViewById<View>(R.id.fl_award_50)
        val award50TextView = findViewById<TextView>(R.id.tv_award_50)
        val award50ParentView = findViewById<View>(R.id.fl_award_50_parent)
        val pickAward50View = findViewById<TextView>(R.id.tv_pick_award_50)
        val award75View = findViewById<View>(R.id.fl_award_75)
        val award75TextView = findViewById<TextView>(R.id.tv_award_75)
        val award75ParentView = findViewById<View>(R.id.fl_award_75_parent)
        val pickAward75View = findViewById<TextView>(R.id.tv_pick_award_75)
        val award100View = findViewById<View>(R.id.fl_award_100)
        val award100TextView = findViewById<TextView>(R.id.tv_award_100)
        val award100ParentView = findViewById<View>(R.id.fl_award_100_parent)
        val pickAward100View = findViewById<TextView>(R.id.tv_pick_award_100)
        val getAwardTextView = findViewById<TextView>(R.id.tv_get_award)
        val pickAwardTextView = findViewById<TextView>(R.id.tv_pick_award)
        // vm is nullable, so when it is null no observer is registered and the views keep their
        // layout defaults. Each emission reruns the whole render, which is why every branch below
        // sets both the text and the enabled state, overwriting what the previous response left.
        inviteAwardViewModel.vm?.observe(this) { response: InviteAwardViewModel.InviteAwardResponse ->
            // Posted so that the parent views have been measured before widths are read
            inviteNumberView.post {
                // Any nonzero status is treated as an error: the message and code are shown, the
                // activity closes, and nothing below runs.
                if (response.status != 0) {
                    Toast.makeText(
                            this@InviteAwardActivity,
                            response.message + " (code " + response.status + ")",
                            Toast.LENGTH_LONG
                    ).show()
                    finish()
                    return@post
                }
                // A null data object is drawn as zero invitations.
                val invitedNumber = if (response.data != null) response.data.inviteNum else 0
                inviteNumberTextView.text = "已成功邀请" + invitedNumber + "人"
                val parentWidth = inviteNumberParentView.width
                val childLayoutParams = inviteNumberView.layoutParams
                // The width is the invitation count as a share of 100. For example, 30 invitations
                // in a 600 px parent gives 30 / 100 * 600 = 180 px. The value is not clamped, so
                // 150 invitations gives 900 px.
                childLayoutParams.width = (invitedNumber / 100f * parentWidth).toInt()
                inviteNumberView.layoutParams = childLayoutParams
                // With no data, only the zero-width bar and the count label are updated; the tier
                // bars and buttons keep whatever state they had.
                if (response.data == null) return@post
                setAwardPercent(award25View, award25ParentView, invitedNumber, 25, award25TextView, pickAward25View)
                setAwardPercent(award50View, award50ParentView, invitedNumber, 50, award50TextView, pickAward50View)
                setAwardPercent(award75View, award75ParentView, invitedNumber, 75, award75TextView, pickAward75View)
                setAwardPercent(award100View, award100ParentView, invitedNumber, 100, award100TextView, pickAward100View)
                // The base button is enabled only when invitations exceed reward1. For example, 12
                // invitations with reward1 = 12 gives 0, so the button is disabled and shows the
                // claimed label.
                if (invitedNumber <= 0) {
                    pickAwardTextView.text = "点击领取"
                    pickAwardTextView.isEnabled = false
                } else {
                    val remainDay = invitedNumber - response.data.reward1
                    if (remainDay > 0) {
                        pickAwardTextView.text = "点击领取"
                        pickAwardTextView.isEnabled = true
                    } else {
                        pickAwardTextView.text = "已领取"
                        pickAwardTextView.isEnabled = false
                    }
                }
                // Each tier follows the same three states. Below its threshold, the button is
                // disabled with the claim label. At or above the threshold with its reward field
                // above 0, it is disabled with the claimed label. Otherwise it is enabled. reward2
                // to reward5 belong to thresholds 25, 50, 75 and 100.
                if (response.data.inviteNum < 25) {
                    pickAward25View.isEnabled = false
                    pickAward25View.text = "点击领取"
                } else {
                    if (response.data.reward2 > 0) {
                        pickAward25View.isEnabled = false
                        pickAward25View.text = "已领取"
                    } else {
                        pickAward25View.isEnabled = true
                        pickAward25View.text = "点击领取"
                    }
                }
                if (response.data.inviteNum < 50) {
                    pickAward50View.isEnabled = false
                    pickAward50View.text = "点击领取"
                } else {
                    if (response.data.reward3 > 0) {
                        pickAward50View.isEnabled = false
                        pickAward50View.text = "已领取"
                    } else {
                        pickAward50View.isEnabled = true
                        pickAward50View.text = "点击领取"
                    }
                }
                if (response.data.inviteNum < 75) {
                    pickAward75View.isEnabled = false
                    pickAward75View.text = "点击领取"
                } else {
                    if (response.data.reward4 > 0) {
                        pickAward75View.isEnabled = false
                        pickAward75View.text = "已领取"
                    } else {
                        pickAward75View.isEnabled = true
                        pickAward75View.text = "点击领取"
                    }
                }
                if (response.data.inviteNum < 100) {
                    pickAward100View.isEnabled = false
                    pickAward100View.text = "点击领取"
                } else {
                    if ((response.data.reward5) > 0) {
                        pickAward100View.isEnabled = false
                        pickAward100View.text = "已领取"
                    } else {
                        pickAward100View.isEnabled = true
                        pickAward100View.text = "点击领取"
                    }
                }
                // Same difference as remainDay, kept in a field so pickAward can read it later. If
                // reward1 exceeds the count, the label shows the negative number.
                days = invitedNumber - response.data.reward1
                getAwardTextView.text = "您有" + days + "份奖励待领取"
            }
        }
    }


    /**
     * Fills a tier bar in proportion to progress and colors its number label. The height comes
     * from the parent's layout params, which hold its declared height, not a measured one. For
     * example, 30 invitations toward tier 50 with a parent height of 200 gives 30 / 50 * 200 =
     * 120. At 50 or more, the bar takes the full parent height and the label switches to the
     * highlight color.
     */
    fun setAwardPercent(
            currentView: View,
            parentView: View, awardNumber: Int,
            totalAwardNumber: Int,
            numberTextView: TextView,
            pickTextView: TextView,
    ) {
        val currentLayoutParams = currentView.layoutParams
        val parentHeight = parentView.layoutParams
        val height: Int
        if (awardNumber >= totalAwardNumber) {
            height = parentHeight.height
            numberTextView.setTextColor(Color.parseColor("#24C7CC"))
        } else {
            // The division is done in float; integer 30 / 50 would give 0 and leave the bar empty.
            height = (awardNumber / totalAwardNumber.toFloat() * parentHeight.height).toInt()
            numberTextView.setTextColor(Color.WHITE)
        }
        currentLayoutParams.height = height
        currentView.layoutParams = currentLayoutParams
    }


    /**
     * Sends a claim for one reward type and reports the result in a toast. The callback runs after
     * the request completes, so it reads days as it stands at that moment.
     */
    private fun pickAward(userId: String, type: String) {
        RetrofitManager.createService(
                RetrofitManager.URL, UserService::class.java
        )
                .pickAward(InviteAwardViewModel.PickAwardRequest(userId, type))
                .enqueue(object : Callback<BaseResponse> {
                    override fun onResponse(
                            call: Call<BaseResponse>,
                            response: Response<BaseResponse>
                    ) {
                        // Non-2xx HTTP codes show the code; transport errors reach onFailure
                        // instead.
                        if (response.isSuccessful) {
                            val body = response.body()!!
                            if (body.status != 0) {
                                Toast.makeText(
                                        this@InviteAwardActivity,
                                        body.message + " (code " + body.status + ")",
                                        Toast.LENGTH_LONG
                                ).show()
                            } else {
                                // Sets the number of VIP days shown in the success toast for each
                                // reward type. Type "1" gives 7 per unclaimed base reward, so days
                                // = 3 shows 21. The tiers show fixed amounts, and an unknown type
                                // shows 0. Only the toast text uses this value; the request
                                // carries just the user id and type.
                                val t = when (type) {
                                    "1" -> days * 7
                                    "2" -> 30
                                    "3" -> 60
                                    "4" -> 90
                                    "5" -> 180
                                    else -> 0
                                }
                                Toast.makeText(
                                        this@InviteAwardActivity,
                                        "成功领取vip${t}天",
                                        Toast.LENGTH_LONG
                                ).show()
                                // Calls invite with the same user id; a new value posted to vm
                                // runs the observer again, which recomputes days and every button
                                // state.
                                inviteAwardViewModel.invite(userId)
                            }
                        } else {
                            Toast.makeText(
                                    this@InviteAwardActivity,
                                    "服务器错误 HTTP code " + response.code(),
                                    Toast.LENGTH_LONG
                            ).show()
                        }
                    }

                    // Retrofit calls this for network errors or when the response cannot be
                    // converted; the toast shows the throwable's localized message.
                    override fun onFailure(call: Call<BaseResponse>, t: Throwable) {
                        Toast.makeText(
                                this@InviteAwardActivity,
                                "请求失败" + t.localizedMessage,
                                Toast.LENGTH_LONG
                        ).show()
                    }
                })
    }

    /**
     * Maps each claim button id to a reward type string: the base button to "1", and tiers 25, 50,
     * 75 and 100 to "2" through "5". The nested apply blocks make a click do nothing when there is
     * no current user or the user has no id.
     */
    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.tv_pick_award_25 -> {
                UserManager.user?.apply {
                    userId?.apply {
                        pickAward(this, "2")
                    }
                }
            }
            R.id.tv_pick_award -> {
                UserManager.user?.apply {
                    userId?.apply {
                        pickAward(this, "1")
                    }
                }
            }
            R.id.tv_pick_award_50 -> {
                UserManager.user?.apply {
                    userId?.apply {
                        pickAward(this, "3")
                    }
                }
            }
            R.id.tv_pick_award_75 -> {
                UserManager.user?.apply {
                    userId?.apply {
                        pickAward(this, "4")
                    }
                }
            }
            R.id.tv_pick_award_100 -> {
                UserManager.user?.apply {
                    userId?.apply {
                        pickAward(this, "5")
                    }
                }
            }
            // This button makes no claim; it opens InvitationActivity.
            R.id.tv_ask_for_award -> InvitationActivity.start(this)
        }
    }
}
