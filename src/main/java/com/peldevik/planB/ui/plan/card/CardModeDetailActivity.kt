/*
 * Shows a read-only summary of a card-mode plan and then sends the user on to the next setup step.
 * The companion's start puts a CardCreateRequest, a share code and a plan id into Intent extras.
 * onCreate reads them back and closes the screen if any is missing. Otherwise it fills each
 * TextView from the request's flag and min/max fields and shows a warning dialog. codeType and
 * shareCode are kept from onCreate for onClick, which picks the follow-up screen from the user's
 * role and the lock code type.
 */
package com.peldevik.planB.ui.plan.card

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import com.peldevik.planB.R
import com.peldevik.planB.ui.AbsBaseActivity
import com.peldevik.planB.ui.home.BasePlanModel
import com.peldevik.planB.ui.plan.AbsPlanCreateBaseActivity
import com.peldevik.planB.ui.plan.RandomNumberActivity
import com.peldevik.planB.ui.plan.SharePlanNumberActivity
import com.peldevik.planB.ui.plan.lock.BluetoothLockCreateActivity
import com.peldevik.planB.ui.plan.picture.PictureTakeActivity
import com.peldevik.planB.ui.profile.RoleManager
import com.peldevik.planB.user.UserManager
import com.peldevik.planB.user.UserManager.USER_ROLE_PARTICIPATOR
import com.peldevik.planB.web.http.BaseResponse

class CardModeDetailActivity : AbsBaseActivity() , View.OnClickListener {

    /**
     * Defaults to "1" and is replaced by card.codeType when that is non-null; onClick compares it
     * with the string form of the lock type constants.
     */
    private var codeType = "1"
    /**
     * Set from the extra in onCreate; a blank value makes onCreate finish before any label is
     * filled.
     */
    private var shareCode = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.setTitle("锁详情")
        val card =
            intent.getParcelableExtra<CardCreateRequest>(EXTRA_CARD_CREATE_DETAIL)
        shareCode = intent.getStringExtra(EXTRA_CARD_CREATE_SHARE_CODE) ?: ""
        val planId = intent.getStringExtra(EXTRA_CARD_CREATE_PLAN_ID)
        // All three extras are required. The return after finish() and the toast keeps the rest of
        // onCreate from dereferencing a null card.
        if (card == null || shareCode.isBlank() || planId.isNullOrBlank()) {
            finish()
            Toast.makeText(
                this,
                "未知错误",
                Toast.LENGTH_SHORT
            ).show()
            return
        }

        // The Elvis operator keeps the default "1" when the request carries no code type.
        codeType = card.codeType ?: codeType

        val tvAdminName = findViewById<TextView>(R.id.tv_admin_name)
        tvAdminName.text = "管理者：${UserManager.user?.userName}"

        //管理者ID：
        val tvAdminId = findViewById<TextView>(R.id.tv_admin_id)
        tvAdminId.text = "管理者ID：${UserManager.user?.userCode}"

        //抽卡间隔时间：
        val tvCardPickInterval = findViewById<TextView>(R.id.tv_card_pick_interval)
        // planIntervalMax is divided by 60 before toReadableTime, which treats its argument as
        // minutes; for example 7500 becomes 125, shown as 2小时5分钟.
        tvCardPickInterval.text = "抽卡间隔时间：：${toReadableTime(card.planIntervalMax / 60 )}"

        //抽卡机会：
        val tvAccumulation = findViewById<TextView>(R.id.tv_accumulation)
        // Only the exact value "1" reads as accumulable; null or any other value shows 不可累积.
        tvAccumulation.text = "抽卡机会：${if (card.cardAccumulateFlag == "1") "可累积" else "不可累积"}"

        //红卡数量
        val tvRedCardNumber = findViewById<TextView>(R.id.tv_red_card_number)
        tvRedCardNumber.text = "红卡数量：${card.cardRedMin}-${card.cardRedMax}"

        //黄卡数量：
        val tvYellowCardNumber = findViewById<TextView>(R.id.tv_yellow_card_number)
        val tvRedCardNumberAdd = findViewById<TextView>(R.id.tv_red_card_number_add)
        // Flag "0" shows a zero count and hides the row for red cards added per yellow card; any
        // other value, null included, shows both ranges.
        if (card.cardYellowFlag == "0") {
            tvYellowCardNumber.text = "黄卡数量：0"
            tvRedCardNumberAdd.visibility = View.GONE
        } else {
            tvYellowCardNumber.text = "黄卡数量：${card.cardYellowMin}-${card.cardYellowMax}"
            tvRedCardNumberAdd.text = "每张黄卡增加红卡数量：${card.cardYellowEffectMin}-${card.cardYellowEffectMax}"
        }

        //蓝卡数量：
        val tvBlueCardNumber = findViewById<TextView>(R.id.tv_blue_card_number)
        val tvRedCardNumberReduce = findViewById<TextView>(R.id.tv_red_card_number_reduce)

        // Same rule as the yellow cards: "0" hides the per-blue-card red reduction row.
        if (card.cardBlueFlag == "0") {
            tvBlueCardNumber.text = "蓝卡数量：0"
            tvRedCardNumberReduce.visibility = View.GONE
        } else {
            tvBlueCardNumber.text = "蓝卡数量：${card.cardBlueMin}-${card.cardBlueMax}"
            tvRedCardNumberReduce.text = "每张蓝卡减少红卡数量：${card.cardBlueEffectMin}-${card.cardBlueEffectMax}"
        }

        //紫卡数量
        val tvPurpleCardNumber = findViewById<TextView>(R.id.tv_purple_card_number)
        // Purple, black and reset cards have no effect row, so their "0" flag only changes the
        // count text.
        if (card.cardPurpleFlag == "0") {
            tvPurpleCardNumber.text = "紫卡数量：0"
        } else {
            tvPurpleCardNumber.text = "紫卡数量：${card.cardPurpleMin}-${card.cardPurpleMax}"
        }

        //黑卡数量：
        val tvBlackCardNumber = findViewById<TextView>(R.id.tv_black_card_number)
        if (card.cardBlackFlag == "0") {
            tvBlackCardNumber.text = "黑卡数量：0"
        } else {
            tvBlackCardNumber.text = "黑卡数量：${card.cardBlackMin}-${card.cardBlackMax}"
        }

        //重置卡数量
        val tvGrayCardNumber = findViewById<TextView>(R.id.tv_gray_card_number)
        if (card.cardResetFlag == "0") {
            tvGrayCardNumber.text = "重置卡数量：0"
        } else {
            tvGrayCardNumber.text = "重置卡数量：${card.cardResetMin}-${card.cardResetMax}"
        }

        //绿卡数量
        val tvGreenCardNumber = findViewById<TextView>(R.id.tv_green_card_number)
        // Green cards have no flag and always show their min-max range.
        tvGreenCardNumber.text = "绿卡数量：${card.cardGreenMin}-${card.cardGreenMax}"

        //结束所需数量
        val tvEndNumber = findViewById<TextView>(R.id.tv_end_number)
        tvEndNumber.text = "结束所需数量：${card.endCardNumNeed}"

        //显示卡牌数量：
        val tvShowNumber = findViewById<TextView>(R.id.tv_show_number)
        // Any value other than "0" enables an option, collected in the fixed order water line,
        // probability, count; for example "1","0","1" gives 水位线/数量, and an empty list gives 无.
        mutableListOf<String>().let {
            it.apply {
                if (card.showWaterLine != "0") {
                    add("水位线")
                }
                if (card.showProbability != "0") {
                    add("概率")
                }
                if (card.showDetail != "0") {
                    add("数量")
                }
            }
            tvShowNumber?.text = "显示卡牌数量：${arrayToString(it)}"
        }

        val tvShowType = findViewById<TextView>(R.id.tv_show_type)
        // Any showType that matches neither constant, null included, falls through to 限制频率.
        val showType = when (card.showType) {
            BasePlanModel.CREATOR.TYPE_SHOW_ALWAYS -> "永久显示"
            BasePlanModel.CREATOR.TYPE_SHOW_LIMIT_COUNT -> "限制次数"
            else -> "限制频率"
        }
        tvShowType.text =  "显示方式：${showType}"



        //查看惩罚
        val tvPunishment = findViewById<TextView>(R.id.tv_punishment)
        if (card.showPunish != "0") {
            tvPunishment.text = "查看惩罚：开启"
        }
        else {
            tvPunishment.text = "查看惩罚：关闭"
        }

        //临时解锁 开启，限制频率，超时惩罚，双方均可
        val tvUnlockTemporary = findViewById<TextView>(R.id.tv_unlock_temporary)
        if (card.temporaryUnlock != "0") {
            // Any unlockType other than the frequency constant is shown as 限制次数, and any
            // unlockRole other than admin-only as 双方均可.
            val unlockType = if (card.unlockType == AbsPlanCreateBaseActivity.TYPE_LIMIT_UNLOCK_FREQUENCY) "限制频率" else "限制次数"
            val unlockPunish = if (card.unlockPunish != "0") "，超时惩罚" else ""
            val unlockRole = if (card.unlockRole == AbsPlanCreateBaseActivity.TYPE_TMP_UNLOCK_ADMIN_ONLY) "，管理者" else "，双方均可"
            tvUnlockTemporary.text = "临时解锁：开启，$unlockType$unlockPunish$unlockRole"
        }
        else {
            tvUnlockTemporary.text = "临时解锁：关闭"
        }

        //管理者权限：无
        val tvAdminAuthorization = findViewById<TextView>(R.id.tv_admin_authorization)
        // Here a value of "0" adds the permission. 增加抽卡机会 also needs cardAccumulateFlag "1", so
        // with accumulation off it is never listed.
        mutableListOf<String>().let {
            it.apply {
                if (card.frozenPumpCard == "0") {
                    add("冻结抽卡")
                }
                if (card.changeCard == "0") {
                    add("变更卡牌")
                }
                if (card.restartCard == "0") {
                    add("重新开始")
                }
                if (card.addPumpCard == "0" && card.cardAccumulateFlag == "1") {
                    add("增加抽卡机会")
                }
            }
            if (it.isEmpty()) {
                tvAdminAuthorization.text = "管理者权限：无"
            }
            else {
                StringBuilder().let {builder ->
                    builder.append("管理者权限：")
                    it.forEach {
                        builder.append(it).append("/")
                    }
                    // The list is non-empty in this branch, so at least one trailing slash exists
                    // to remove.
                    builder.delete(builder.length -1, builder.length)
                    tvAdminAuthorization.text = builder.toString()
                }
            }
        }


        //使用道具 不允许   //使用道具 允许（需要2个道具）
        val tvUseProp = findViewById<TextView>(R.id.tv_use_prop)
        // Only "0" disallows props; any other value shows the required propNum.
        if (card.propFlag == "0") {
            tvUseProp.text = "使用道具：不允许"
        }
        else {
            tvUseProp.text = "使用道具：允许（需要${card.propNum}个道具）"
        }

        // Shown each time onCreate reaches this point, so it reappears when the activity is
        // recreated.
        AlertDialog.Builder(this@CardModeDetailActivity)
            .setMessage("请仔细检查各卡牌数量是否正确，以免设定错误导致过长时间不能开锁")
            .setPositiveButton(android.R.string.ok) { dialogInterface: DialogInterface?, _: Int ->
                dialogInterface?.dismiss()
            }.create().show()
    }

    /**
     * Integer division gives whole hours and the remainder gives minutes, e.g. 125 → 2 hours, 5
     * minutes; negative input yields a negative hour and minute.
     */
    private fun toReadableTime(totalMinute: Int) : String {
        val hour = totalMinute / 60
        val minute = totalMinute - hour * 60
        return "${hour}小时${minute}分钟"
    }

    /**
     * Multiplies pumpX by interval and divides by 60 to get minutes, then splits them into days,
     * hours and minutes; e.g. 3 and 36000 give 1800 minutes, that is 1天6小时0分钟.
     */
    private fun toReadableLongTime(pumpX : Int, interval: Int) : String {
        val totalMinute = pumpX * interval / 60
        val day = totalMinute / 24 / 60
        val hour = (totalMinute - day * 24 * 60) / 60
        val minute = totalMinute - day * 24 * 60 - hour * 60
        return "${ day }天${hour}小时${minute}分钟"
    }

    override fun getLayoutId(): Int = R.layout.activity_card_mode_detail

    /**
     * The simulation button only shows a maintenance notice. The next button branches on the role
     * RoleManager reports for this context.
     */
    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.tv_simulation -> {
                AlertDialog.Builder(this)
                    .setMessage("功能维护中")
                    .setPositiveButton(android.R.string.ok) { dialogInterface, _ ->
                        dialogInterface?.dismiss()
                    }.create().show()
            }
            R.id.tv_next -> {
                if (RoleManager.getCurrentUserRole(this) == USER_ROLE_PARTICIPATOR) {
                    // Any codeType that matches neither the password nor the Bluetooth constant
                    // goes to the picture screen. Participators continue lock setup with the share
                    // code; other roles go to the share screen.
                    if (codeType == AbsPlanCreateBaseActivity.TypeLockPassword.toString()) {
                        RandomNumberActivity.start(this, shareCode, false, "")
                    } else if (codeType == AbsPlanCreateBaseActivity.TypeLockBluetoothLock.toString()) {
                        BluetoothLockCreateActivity.start(this, shareCode, "", false)
                    } else {
                        PictureTakeActivity.start(this, shareCode, false, "")
                    }
                } else {
                    SharePlanNumberActivity.start(this, shareCode)
                }
            }
        }
    }

    /**
     * Extends BaseResponse with a nullable data payload of four Int values.
     */
    class PlanCardPickupSimulationResponse : BaseResponse() {
        var data : Data? = null
        data class Data(
            val pumpMax : Int,
            val interval: Int,
            val pumpAverage: Int,
            val pumpMin : Int
        )
    }


    /**
     * Joins with "/" and then deletes the final slash, e.g. [概率, 数量] → 概率/数量; an empty list
     * returns 无 before the builder is touched.
     */
    private fun arrayToString(array : MutableList<String>) : String {
        if (array.isEmpty()) {
            return "无"
        }
        return StringBuilder().let {
            array.forEach { info ->
                it
                    .append(info)
                    .append("/")
            }
            it.delete(it.length - 1, it.length).toString()
        }
    }

    companion object {

        private const val TAG = "CardModeDetailActivity"

        /**
         * These keys are shared by start and onCreate and must stay identical on both sides.
         */
        const val EXTRA_CARD_CREATE_DETAIL = "extra_card_create_detail"
        const val EXTRA_CARD_CREATE_SHARE_CODE = "extra_card_create_share_code"
        const val EXTRA_CARD_CREATE_PLAN_ID = "extra_card_create_plan_id"

        /**
         * shareCode and planId are nullable here, but onCreate finishes immediately if either is
         * null or blank.
         */
        fun start(
            context: Context,
            detail :CardCreateRequest,
            shareCode: String?,
            planId: String?
        ) {
            Intent(context, CardModeDetailActivity::class.java).apply {
                putExtra(EXTRA_CARD_CREATE_DETAIL, detail)
                putExtra(EXTRA_CARD_CREATE_SHARE_CODE, shareCode)
                putExtra(EXTRA_CARD_CREATE_PLAN_ID, planId)
                // Inside apply, this is the Intent being built, so it is started only after all
                // three extras are set.
                context.startActivity(this)
            }
        }
    }
}
