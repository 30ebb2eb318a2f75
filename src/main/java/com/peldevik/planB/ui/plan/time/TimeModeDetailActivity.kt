/*
 * Shows a read-only summary of a timed plan passed in by either start overload, then sends the
 * next-step tap to a follow-up screen. onCreate reads whichever of the two request extras is
 * present and copies its codeType and the share code into fields. It fills the text views from
 * that request, and onClick later reads those two fields to choose the destination. The full
 * request fills every row, but the simple request carries no countdown, temporary-unlock or
 * permission settings, so those three rows are hidden for it.
 */
package com.peldevik.planB.ui.plan.time

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import com.peldevik.planB.R
import com.peldevik.planB.ui.AbsBaseActivity
import com.peldevik.planB.ui.plan.AbsPlanCreateBaseActivity
import com.peldevik.planB.ui.plan.RandomNumberActivity
import com.peldevik.planB.ui.plan.SharePlanNumberActivity
import com.peldevik.planB.ui.plan.lock.BluetoothLockCreateActivity
import com.peldevik.planB.ui.plan.picture.PictureTakeActivity
import com.peldevik.planB.ui.profile.RoleManager
import com.peldevik.planB.user.UserManager
import com.peldevik.planB.user.UserManager.USER_ROLE_PARTICIPATOR

class TimeModeDetailActivity : AbsBaseActivity(), View.OnClickListener {

    companion object {
        private const val TAG: String = "TimeModeDetailActivity"
        /**
         * The two start overloads store their request under different keys, and onCreate tells
         * which form arrived by checking which key returns non-null.
         */
        const val EXTRA_TIME_CREATE_DETAIL: String = "extra_time_create_detail"
        const val EXTRA_TIME_CREATE_DETAIL_SIMPLE: String = "extra_time_create_detail_simple"


        fun start(context: Context, detail: TimeCreateRequest, shareCode: String?, planId: String?) {
            val starter = Intent(context, TimeModeDetailActivity::class.java)
            starter.putExtra(EXTRA_TIME_CREATE_DETAIL, detail)
            starter.putExtra("extra_card_create_share_code", shareCode)
            starter.putExtra("extra_card_create_plan_id", planId)
            context.startActivity(starter)
        }

        fun start(context: Context, detail: TimeSimpleCreateRequest, shareCode: String?, planId: String?) {
            val starter = Intent(context, TimeModeDetailActivity::class.java)
            starter.putExtra(EXTRA_TIME_CREATE_DETAIL_SIMPLE, detail)
            starter.putExtra("extra_card_create_share_code", shareCode)
            starter.putExtra("extra_card_create_plan_id", planId)
            context.startActivity(starter)
        }
    }


    /**
     * onCreate overwrites this from whichever request arrived, and onClick compares it against the
     * lock-type constants.
     */
    private var codeType: String? = "1"
    /**
     * Becomes an empty string when the intent has no share code, so onClick always passes a
     * non-null value on.
     */
    private var shareCode: String = ""


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.title = "锁详情"

        val simpleData = intent.getParcelableExtra<TimeSimpleCreateRequest>(EXTRA_TIME_CREATE_DETAIL_SIMPLE)
        val data = intent.getParcelableExtra<TimeCreateRequest>(EXTRA_TIME_CREATE_DETAIL)
        // When both extras are present, the full request wins.
        codeType = if (data != null) data.codeType else simpleData?.codeType
        shareCode = intent.getStringExtra("extra_card_create_share_code") ?: ""

        // 3、管理者/管理者ID
        findViewById<TextView>(R.id.tv_admin_name).text = "管理者：${UserManager.user?.userName}"
        findViewById<TextView>(R.id.tv_admin_id).text = "管理者ID：${UserManager.user?.userCode}"

        // 4、计时时间
        val intervalMin = data?.planIntervalMin ?: simpleData!!.planIntervalMin
        val intervalMax = data?.planIntervalMax ?: simpleData!!.planIntervalMax
        // Each bound is divided by 60 before formatting. For example, 90000 becomes 1500, which
        // toReadableTime renders as 1天1小时0分钟.
        val planIntervalMinStr = "${toReadableTime(intervalMin / 60)}"
        val planIntervalMaxStr = "${toReadableTime(intervalMax / 60)}"
        findViewById<TextView>(R.id.tv_time_rang).text = "计时区间：$planIntervalMinStr-$planIntervalMaxStr"

        // 5、使用道具
        findViewById<TextView>(R.id.tv_use_prop).text = if (data != null) {
            if (data.propFlag != "0") "使用道具：允许（需要${data.propNum}个道具）" else "使用道具：不允许"
        } else {
            if (simpleData!!.propFlag != "0") "使用道具：允许（需要${simpleData.propNum}个道具）" else "使用道具：不允许"
        }

        val tvTimeCountDown = findViewById<TextView>(R.id.tv_time_count_down)
        val tvUnlockTemporary = findViewById<TextView>(R.id.tv_unlock_temporary)
        val tvAdminAuthorization = findViewById<TextView>(R.id.tv_admin_authorization)
        if (data != null) {
            // 6、是否显示倒计时
            tvTimeCountDown.text = "倒计时：${if (data.showCountDown == "0") "隐藏" else "显示"}"
            // 7、是否开启临时解锁
            if (data.temporaryUnlock == "1") {
                // The text is joined in order: the limit kind, then an optional overtime penalty,
                // then who may unlock. Any unlockType other than the frequency constant reads as a
                // count limit.
                val limitKind = if (data.unlockType == AbsPlanCreateBaseActivity.TYPE_LIMIT_UNLOCK_FREQUENCY) "限制频率" else "限制次数"
                val overtimePenalty = if (data.unlockPunish != "0") "，超时惩罚" else ""
                val unlocker = if (data.unlockRole == AbsPlanCreateBaseActivity.TYPE_TMP_UNLOCK_ADMIN_ONLY) "，管理者" else "，双方均可"
                tvUnlockTemporary.text = "临时解锁：开启，$limitKind$overtimePenalty$unlocker"
            } else {
                tvUnlockTemporary.text = "临时解锁：关闭"
            }
            // 8、管理者权限（隐藏计时/修改计时/冻结计时）
            val permission = mutableListOf<String>()
            // A flag of "0" grants the permission, so a request with all three flags at "0" shows
            // 管理者权限：隐藏计时/修改计时/冻结计时.
            if (data.hideCountDown == "0") permission.add("隐藏计时")
            if (data.changeCountDown == "0") permission.add("修改计时")
            if (data.frozenCountDown == "0") permission.add("冻结计时")
            if (permission.isEmpty()) {
                tvAdminAuthorization.text = "管理者权限：无"
            } else {
                val builder = StringBuilder()
                builder.append("管理者权限：")
                permission.forEach {
                    builder.append(it).append("/")
                }
                // Drops the trailing slash left by the loop. The list is non-empty in this branch,
                // so at least one slash exists.
                val end = builder.length
                builder.delete(end-1, end)
                tvAdminAuthorization.text = builder.toString()
            }
        } else {
            tvTimeCountDown.visibility = View.GONE
            tvUnlockTemporary.visibility = View.GONE
            tvAdminAuthorization.visibility = View.GONE
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_time_mode_detail
    }

    /**
     * Treats h as minutes, with 1440 per day and 60 per hour. For example, h=1500 gives day=1,
     * hourTemp=60, hour=1 and min=0.
     */
    private fun toReadableTime(h: Int): String {
        val day = h / 24 / 60
        val hourTemp = h - 24 * 60 * day
        val hour = hourTemp / 60
        val min = hourTemp - 60 * hour
        return "${day}天${hour}小时${min}分钟"
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.tv_next -> {
                // Role "1" goes straight to the screen for the plan's lock type. Any other role
                // goes to sharing the plan number with shareCode.
                if (RoleManager.getCurrentUserRole(this) == USER_ROLE_PARTICIPATOR) {
                    // codeType is compared as a string against the constants, so a null or
                    // unmatched value falls through to the picture screen.
                    when (codeType) {
                        AbsPlanCreateBaseActivity.TypeLockPassword.toString() -> {
                            RandomNumberActivity.start(this, shareCode, false, "")
                        }
                        AbsPlanCreateBaseActivity.TypeLockBluetoothLock.toString() -> {
                            BluetoothLockCreateActivity.start(this, shareCode, "", false)
                        }
                        else -> {
                            PictureTakeActivity.start(this, shareCode, false, "")
                        }
                    }
                } else {
                    SharePlanNumberActivity.start(this, shareCode)
                }
            }
        }
    }
}
