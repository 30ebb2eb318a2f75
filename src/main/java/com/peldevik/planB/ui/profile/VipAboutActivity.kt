/*
 * Shows the VIP privileges screen and lets the user buy a membership plan in the browser. The role
 * cached by RoleManager decides everything here. onCreate uses it to pick the title, hide one
 * section and set role-specific texts. A tap on the buy button uses it to open a three-plan dialog
 * whose entries map to fixed good ids. The chosen id and the current user id go into an order URL
 * on the server base address, which opens through a view intent, so payment happens outside the
 * app.
 */
package com.peldevik.planB.ui.profile

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.TextView

import androidx.appcompat.app.AlertDialog

import com.peldevik.planB.R
import com.peldevik.planB.ui.AbsBaseActivity
import com.peldevik.planB.user.UserManager
import com.peldevik.planB.user.UserManager.USER_ROLE_PARTICIPATOR
import com.peldevik.planB.web.http.RetrofitManager

class VipAboutActivity : AbsBaseActivity(), View.OnClickListener {

    companion object {
        /**
         * A plain start with no result, unlike RoleChangeActivity.start.
         */
        fun start(context: Context) {
            context.startActivity(Intent(context, VipAboutActivity::class.java))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // These views are looked up in the layout that getLayoutId returns.
        val introduceTimeTextView = findViewById<TextView>(R.id.tv_introduce_time)
        // Participants get the variant with rl_introduce_up hidden. Every other role gets the
        // variant with ll_promotion hidden, the same split as in RoleChangeActivity.
        if (RoleManager.getCurrentUserRole(this) == USER_ROLE_PARTICIPATOR) {
            supportActionBar?.title = "参与者特权"
            val introUp = findViewById<View>(R.id.rl_introduce_up)
            introUp.visibility = View.GONE
            introduceTimeTextView.text = "显示管理者登录时间"
            val introTimeDesc = findViewById<TextView>(R.id.tv_introduce_time_desc)
            introTimeDesc.text = "时刻关注管理者在线时间"
            val vipDesc = findViewById<TextView>(R.id.tv_vip_desc)
            vipDesc.text = "参与者专属特权，开通可创建带有VIP功能的锁"
        } else {
            supportActionBar?.title = "管理者特权"
            val llPromotion = findViewById<View>(R.id.ll_promotion)
            llPromotion.visibility = View.GONE
            introduceTimeTextView.text = "显示参与者登录时间"
            val introTimeDesc = findViewById<TextView>(R.id.tv_introduce_time_desc)
            introTimeDesc.text = "时刻关注参与者在线时间"
            val vipDesc = findViewById<TextView>(R.id.tv_vip_desc)
            vipDesc.text = "管理者专属特权，开通可创建带有VIP功能的锁，非VIP参与者也可加入"
        }
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.tv_buy_vip -> {
                // The implicit intent is built once, before the dialog opens; its data URI is
                // filled in only after a plan is picked.
                val intent = Intent()
                intent.action = "android.intent.action.VIEW"
                AlertDialog.Builder(this)
                        .setTitle("开通会员")
                        .apply {
                            // The role is read again at click time, so a role saved since onCreate
                            // selects the matching plan list.
                            if (RoleManager.getCurrentUserRole(this@VipAboutActivity) == USER_ROLE_PARTICIPATOR) {
                                setItems(arrayOf("1个月参与者VIP（¥28）", "3个月参与者VIP（¥68）", "6个月参与者VIP（¥108）")) { di, i ->
                                    di?.dismiss()
                                    // The tapped item's index picks the good id; for example, the
                                    // second entry gives i = 1 and the id set in branch 1.
                                    var goodId = "111111"
                                    when(i) {
                                        0 -> {
                                            goodId = "291368cb443048e6aeed920f55940aef"
                                        }
                                        1 -> {
                                            goodId = "4931e69dcbb24634a7ec800dfbebac5f"
                                        }
                                        2 -> {
                                            goodId = "4b9e3b42a6624856810e5a48b9b130ca"
                                        }
                                    }
                                    // The URL has the form base +
                                    // "/api/order-manage/good?userId=<id>&goodId=<id>", with both
                                    // values appended as they are.
                                    intent.data = Uri.parse(RetrofitManager.URL + "/api/order-manage/good?userId=" + UserManager.user?.userId + "&goodId=" + goodId)
                                    startActivity(intent)
                                }
                            } else {
                                // The administrator list follows the participant list's structure
                                // but has its own three good ids.
                                setItems(arrayOf("1个月管理者VIP（¥28）", "3个月管理者VIP（¥68）", "6个月管理者VIP（¥108）")) { di, i ->
                                    di?.dismiss()
                                    var goodId = "654321"
                                    when(i) {
                                        0 -> {
                                            goodId = "65d811a7ef074103bf8ff95d20fdf03c"
                                        }
                                        1 -> {
                                            goodId = "6a5a9db39fe04ffb8bc7b48410253b03"
                                        }
                                        2 -> {
                                            goodId = "6fcabf2010a94fffa7efba732306b095"
                                        }
                                    }
                                    intent.data = Uri.parse(RetrofitManager.URL + "/api/order-manage/good?userId=" + UserManager.user?.userId + "&goodId=" + goodId)
                                    startActivity(intent)
                                }
                            }
                        }
                        .create()
                        .show()
            }
        }
    }

    /**
     * Supplies this screen's layout resource to AbsBaseActivity by overriding getLayoutId.
     */
    override fun getLayoutId() = R.layout.activity_vip_about
}
