/*
 * Drives the create tab and the plan tab through Robolectric, walking each plan mode's creation or
 * join screens by clicking views and then checking the toasts, alert-dialog titles and backend
 * records that result. The helpers tab, tip and wheel switch tabs, read the newest alert's title
 * and fill the open wheel dialog. lockWithCombination is the shared ending of both a creation test
 * and a share-code join test: it drives the countdown screens by idling the main looper for set
 * spans. managersPlan creates a plan through the API, so the join tests start from a ready share
 * code instead of the creation screens.
 */
package com.peldevik.planB

import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.NumberPicker
import android.widget.Switch
import android.widget.TextView

import androidx.appcompat.app.AlertDialog

import com.peldevik.planB.ui.join.JoinFragment
import com.peldevik.planB.ui.plan.PlanModeChooseActivity
import com.peldevik.planB.ui.plan.RandomNumberActivity
import com.peldevik.planB.ui.plan.SharePlanNumberActivity
import com.peldevik.planB.ui.plan.SoulPlanetActivity
import com.peldevik.planB.ui.plan.card.CardModeCreateActivity
import com.peldevik.planB.ui.plan.forget.CodeInputActivity
import com.peldevik.planB.ui.plan.forget.CodeShowActivity
import com.peldevik.planB.ui.plan.picture.PictureTakeActivity
import com.peldevik.planB.ui.plan.time.TimeModeCreateActivity
import com.peldevik.planB.ui.plan.time.TimeModeDetailActivity
import com.peldevik.planB.ui.plan.time.TimeSimpleModeCreateActivity
import com.peldevik.planB.ui.plan.picture.PlanTipsFragment

import jsc.kit.wheel.dialog.ColumnWheelDialog

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

import java.io.File
import java.time.Duration

/** The create tab and the plan tab: creating plans of each mode, reviewing them and locking them. */
@RunWith(RobolectricTestRunner::class)
class CreationTest : AppTest() {

    /**
     * Waits for a view from either the create tab (cv_time_mode) or the plan tab (et_share_code),
     * so callers can look up that tab's views right after the click; the result is performClick's
     * own return value, passed through by also.
     */
    private fun tab(main: MainActivity, id: Int) = main.findViewById<View>(id).performClick().also {
        await { main.findViewById<View?>(R.id.cv_time_mode) != null || main.findViewById<View?>(R.id.et_share_code) != null }
    }

    /**
     * The expected message must be the dialog's title, not its body, because only alertTitle is
     * read; the cast and the !! throw if no AlertDialog or title view exists.
     */
    private fun tip(): String {
        await { ShadowDialog.getLatestDialog() is AlertDialog }
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        return dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString()
    }

    /**
     * Depth-first flattening: the root comes first, then each child's whole subtree in child
     * order, and a plain View yields only itself.
     */
    private fun views(root: View): List<View> =
        listOf(root) + if (root is ViewGroup) (0 until root.childCount).flatMap { views(root.getChildAt(it)) } else emptyList()

    /** Picks values in the open wheel dialog's columns and confirms. */
    private fun wheel(vararg values: Int) {
        // The cast throws unless the newest dialog is a ColumnWheelDialog, so callers must open
        // the wheel first.
        val dialog = ShadowDialog.getLatestDialog() as ColumnWheelDialog<*, *, *, *, *>
        val all = views(dialog.window!!.decorView)
        // Values go to the visible pickers in tree order, and zip drops any extra values or
        // columns; wheel(1, 0) sets the first visible column to 1 and the second to 0.
        all.filterIsInstance<NumberPicker>().filter { it.visibility == View.VISIBLE }.zip(values.toList()).forEach { (p, v) -> p.value = v }
        // first throws if no button with this text exists, so a wheel whose confirm button has
        // other text fails here.
        all.filterIsInstance<Button>().first { it.text == "确定" }.performClick()
    }

    @Test
    fun theLockMethodTipsShow() {
        val main = startLoggedIn("13700000001", "1", MainActivity::class.java)
        tab(main, R.id.navigation_create)
        main.findViewById<View>(R.id.iv_code_plan_tips).performClick()
        // The tips fragment is searched for in each top fragment's parent manager, not only in the
        // activity's own list.
        await { main.supportFragmentManager.fragments.flatMap { it.parentFragmentManager.fragments }.any { it is PlanTipsFragment } }
    }

    @Test
    fun aQuickTimePlanNeedsItsBoundsInOrderThenTheCombinationLockJoinsIt() {
        val main = startLoggedIn("13700000002", "1", MainActivity::class.java)
        tab(main, R.id.navigation_create)
        main.findViewById<View>(R.id.ll_code_plan).performClick()
        main.findViewById<View>(R.id.cv_simple_time_mode).performClick()
        val create = started(TimeSimpleModeCreateActivity::class.java)
        // Next with neither bound set must be refused with a toast.
        create.findViewById<View>(R.id.tv_next).performClick()
        assertEquals("请先设置计划时间", ShadowToast.getTextOfLatestToast())
        create.findViewById<View>(R.id.ll_max_duration).performClick()
        wheel(1, 0)
        // The maximum is set first, then a minimum picked as (2, 0) against the (1, 0) maximum
        // must give the order toast.
        create.findViewById<View>(R.id.ll_min_duration).performClick()
        wheel(2, 0)
        assertEquals("最短时间不能大于最长时间", ShadowToast.getTextOfLatestToast())
        create.findViewById<View>(R.id.ll_min_duration).performClick()
        // A third pick, (0, 30), must be accepted, since Next then has to start the detail screen.
        wheel(0, 30)
        create.findViewById<View>(R.id.tv_next).performClick()
        val detail = started(TimeModeDetailActivity::class.java)
        detail.findViewById<View>(R.id.tv_next).performClick()
        // The detail screen's Next leads to the random-number screen, and the shared lock path
        // carries on from there.
        lockWithCombination(started(RandomNumberActivity::class.java))
    }

    /** The combination-lock path: a code to set on the lock, 45 s of distraction, codes to remember, then recall. */
    private fun lockWithCombination(random: RandomNumberActivity) {
        // The code is read before leaving the screen; at the end only its length is checked.
        val code = random.findViewById<TextView>(R.id.tv_lock_number).text.toString()
        random.findViewById<View>(R.id.tv_next).performClick()
        started(SoulPlanetActivity::class.java)
        // 46 s of looper time is just past the 45 s distraction, so the code-show screen must have
        // been started by then.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(46))
        val showController = startedController(CodeShowActivity::class.java)
        // A first pause and resume checks that the screen survives going to the background and
        // back.
        showController.pause().resume()
        // In the background the countdown stops; back in front a new one starts.
        showController.pause()
        // 16 s pass while paused. The takeIf maps any queued activity other than CodeInputActivity
        // to null, so the check fails only if the input screen was started in the background.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(16))
        assertEquals(null, shadowOf(app).peekNextStartedActivity()?.component?.className?.takeIf { it.endsWith("CodeInputActivity") })
        showController.resume()
        val show = showController.get()
        val shown = listOf(R.id.tv_code_1, R.id.tv_code_2, R.id.tv_code_3).map { show.findViewById<TextView>(it).text.toString() }
        // After resume, the new countdown must end within 16 s and start the input screen.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(16))
        val input = started(CodeInputActivity::class.java)
        // With that start consumed, no second CodeInputActivity may be queued, so one countdown
        // starts it only once.
        assertEquals(null, shadowOf(app).peekNextStartedActivity()?.component?.className?.takeIf { it.endsWith("CodeInputActivity") })
        // Only the first of the three codes is entered. The app must then show codes again with
        // loop = 2; the default 3 makes the check fail if the extra is missing.
        input.findViewById<EditText>(R.id.et_code_1).setText(shown[0])
        input.findViewById<View>(R.id.tv_next).performClick()
        val again = started(CodeShowActivity::class.java)
        assertEquals(2, again.intent.getIntExtra("loop", 3))
        val shown2 = listOf(R.id.tv_code_1, R.id.tv_code_2).map { again.findViewById<TextView>(it).text.toString() }
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(16))
        val input2 = started(CodeInputActivity::class.java)
        // In the second round both shown codes are entered, and that must complete the join.
        input2.findViewById<EditText>(R.id.et_code_1).setText(shown2[0])
        input2.findViewById<EditText>(R.id.et_code_2).setText(shown2[1])
        input2.findViewById<View>(R.id.tv_next).performClick()
        started(MainActivity::class.java)
        assertEquals("加入成功", ShadowToast.getTextOfLatestToast())
        // The token and user id come from UserManager, the session the app itself logged in with.
        val plans = call("/api/plan-manage/player-homePage", """{"pageNum":"1","pageSize":"10"}""", com.peldevik.planB.user.UserManager.token,
            com.peldevik.planB.user.UserManager.user!!.userId!!).getAsJsonObject("data").getAsJsonArray("records")
        assertEquals("1", plans[0].asJsonObject.get("status").asString)
        assertTrue(code.length >= 4)
    }

    @Test
    fun theBluetoothLockCheckAnsweredAfterLeavingStillTells() {
        val controller = startAsController(register("13700000009"), "1", MainActivity::class.java)
        val main = controller.get()
        tab(main, R.id.navigation_create)
        main.findViewById<View>(R.id.ll_lock_plan).performClick()
        // The click and the teardown happen while the backend's monitor is held, so backend code
        // that takes the same monitor can answer only after the activity is destroyed; the toast
        // must still appear.
        synchronized(backend) {
            main.findViewById<View>(R.id.cv_simple_time_mode).performClick()
            controller.pause().stop().destroy()
        }
        await { ShadowToast.getTextOfLatestToast() == "请先绑定设备" }
    }

    @Test
    fun vipOnlyOptionsOfATimePlanAreRefusedWithoutVip() {
        // Role "2" with no VIP days: the VIP-only time summary must give the VIP tip.
        val main = startLoggedIn("13700000003", "2", MainActivity::class.java)
        tab(main, R.id.navigation_create)
        main.findViewById<View>(R.id.cv_time_mode).performClick()
        val create = started(TimeModeCreateActivity::class.java)
        create.findViewById<View>(R.id.tv_time_summary).performClick()
        assertEquals("开通vip可用", tip())
        create.findViewById<Switch>(R.id.sw_temporary_unlock).isChecked = true
        // The app must turn the VIP-only switch back off when it is set.
        assertTrue(!create.findViewById<Switch>(R.id.sw_temporary_unlock).isChecked)
    }

    @Test
    fun aTimePlanAsksForTheValuesLeftUnsetBeforeGoingOn() {
        val manager = register("13700000020")
        changeRole(manager, "2")
        // VIP days come only from invite rewards: one friend registers with the manager's code.
        register("13700000021", manager.second.get("inviteCode").asString)
        // Claiming the invite reward after the friend's registration gives the manager VIP days
        // before the app starts.
        call("/api/user-manage/user-get-invite-reward", """{"rewardType":"1"}""", manager.first, manager.second.get("userId").asString)
        val main = startAs(manager, "2", MainActivity::class.java)
        tab(main, R.id.navigation_create)
        main.findViewById<View>(R.id.cv_time_mode).performClick()
        val create = started(TimeModeCreateActivity::class.java)
        // A frequency limit is chosen but left unset, so Next must be refused with that tip.
        create.findViewById<View>(R.id.tv_limit_frequency).performClick()
        create.findViewById<View>(R.id.tv_next).performClick()
        assertEquals("请先设置查看时间频率", tip())
        create.findViewById<View>(R.id.tv_show_always).performClick()
        // Show-always clears the first gap; temporary unlock turned on without its frequency must
        // then give the second tip.
        create.findViewById<Switch>(R.id.sw_temporary_unlock).isChecked = true
        create.findViewById<View>(R.id.tv_next).performClick()
        assertEquals("请先设置临时解锁频率", tip())
    }

    @Test
    fun aCardPlanChecksItsGreenCardsAndCustomCardsNeedTwoInvites() {
        val main = startLoggedIn("13700000004", "2", MainActivity::class.java)
        tab(main, R.id.navigation_create)
        main.findViewById<View>(R.id.cv_card_mode).performClick()
        val create = started(CardModeCreateActivity::class.java)
        // A fresh account has no invites, so turning on custom cards must give the two-invites
        // tip.
        create.findViewById<Switch>(R.id.sw_card_user_defined).isChecked = true
        assertEquals("邀请好友人数大于等于2可“开启”", tip())
        // These range and needed-card values must make Next refuse with the green-card tip instead
        // of starting the next screen.
        create.findViewById<com.jaygoo.widget.RangeSeekBar>(R.id.rsk_green_card).setProgress(1f, 80f)
        create.findViewById<com.jaygoo.widget.RangeSeekBar>(R.id.rsk_green_need_card).setProgress(5f)
        create.findViewById<View>(R.id.tv_next).performClick()
        assertEquals("开锁所需绿卡数量不能超过设置绿卡总数", tip())
    }

    @Test
    fun theAdministratorSharesThePlanCode() {
        val main = startLoggedIn("13700000005", "2", MainActivity::class.java)
        tab(main, R.id.navigation_create)
        main.findViewById<View>(R.id.cv_simple_time_mode).performClick()
        val create = started(TimeSimpleModeCreateActivity::class.java)
        // Here the minimum (1, 0) is set before the larger maximum (2, 0), so no order toast
        // interrupts.
        create.findViewById<View>(R.id.ll_min_duration).performClick()
        wheel(1, 0)
        create.findViewById<View>(R.id.ll_max_duration).performClick()
        wheel(2, 0)
        create.findViewById<View>(R.id.tv_next).performClick()
        // For a role "2" user the detail screen's Next leads to the share screen, not to locking.
        started(TimeModeDetailActivity::class.java).findViewById<View>(R.id.tv_next).performClick()
        val share = started(SharePlanNumberActivity::class.java)
        share.findViewById<View>(R.id.tv_copy_number).performClick()
        assertEquals("复制成功，快去分享吧", ShadowToast.getTextOfLatestToast())
        val copied = (app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!.getItemAt(0).text.toString()
        // The copied share code must be 6 characters long.
        assertEquals(6, copied.length)
    }

    /**
     * Builds the fixture for the join tests through the API alone: a role "2" account creates a
     * simple time plan, and its share code is returned.
     */
    private fun managersPlan(): String {
        val manager = register("13700000010")
        changeRole(manager, "2")
        val id = manager.second.get("userId").asString
        return call("/api/plan-manage/create-simple-time-plan",
            """{"codeType":"1","planType":"3","propFlag":"0","propNum":0,"planIntervalMin":3600,"planIntervalMax":7200,"createUser":"$id","createUserRole":"2"}""",
            manager.first, id).getAsJsonObject("data").get("shareCode").asString
    }

    @Test
    fun joinByShareCodeWithTheCombinationLockAnEmptyCodeIsRefused() {
        // The share code comes from managersPlan, so this test starts at the plan tab rather than
        // the creation screens.
        val shareCode = managersPlan()
        val main = startLoggedIn("13700000011", "1", MainActivity::class.java)
        tab(main, R.id.navigation_plan)
        main.findViewById<View>(R.id.btn_join).performClick()
        // Join with an empty share-code field must be refused with a toast before any screen
        // starts.
        assertEquals("请输入分享码", ShadowToast.getTextOfLatestToast())
        main.findViewById<EditText>(R.id.et_share_code).setText(shareCode)
        main.findViewById<View>(R.id.btn_join).performClick()
        val choose = started(PlanModeChooseActivity::class.java)
        // Choosing the password option must lead to the same random-number screen, and from there
        // to the shared combination path.
        choose.findViewById<View>(R.id.ll_password_choose).performClick()
        lockWithCombination(started(RandomNumberActivity::class.java))
    }

    @Test
    fun lockWithAPhotoOfTheCodeACancelledPhotoSendsNothing() {
        val shareCode = managersPlan()
        val main = startLoggedIn("13700000012", "1", MainActivity::class.java)
        tab(main, R.id.navigation_plan)
        main.findViewById<EditText>(R.id.et_share_code).setText(shareCode)
        main.findViewById<View>(R.id.btn_join).performClick()
        started(PlanModeChooseActivity::class.java).findViewById<View>(R.id.ll_picture_choose).performClick()
        val take = started(PictureTakeActivity::class.java)
        // Nothing locks the plan without a photo: the photo screen offers no skip.
        val menu = androidx.appcompat.view.menu.MenuBuilder(take).also { take.onCreateOptionsMenu(it) }
        // A MenuBuilder filled through onCreateOptionsMenu shows which items the screen offers;
        // menu_skip must be absent.
        assertEquals(null, menu.findItem(R.id.menu_skip))
        take.findViewById<View>(R.id.tv_take_picture).performClick()
        val camera = shadowOf(take).nextStartedActivityForResult
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.action)
        // A cancelled capture must leave the submit button disabled.
        shadowOf(take).receiveResult(camera.intent, Activity.RESULT_CANCELED, null)
        assertTrue(!take.findViewById<View>(R.id.btn_submit_picture).isEnabled)

        take.findViewById<View>(R.id.tv_take_picture).performClick()
        val camera2 = shadowOf(take).nextStartedActivityForResult
        // The bytes are written to the file the app expects before the OK result is delivered, so
        // the app finds a photo there when the result arrives.
        File(take.getExternalFilesDir(android.os.Environment.DIRECTORY_PICTURES), "plan_picture.jpg").writeBytes(ByteArray(64) { it.toByte() })
        shadowOf(take).receiveResult(camera2.intent, Activity.RESULT_OK, Intent())
        take.findViewById<View>(R.id.btn_submit_picture).performClick()
        started(MainActivity::class.java)
        assertEquals("加入成功", ShadowToast.getTextOfLatestToast())
        val plan = call("/api/plan-manage/player-homePage", "{}", com.peldevik.planB.user.UserManager.token,
            com.peldevik.planB.user.UserManager.user!!.userId!!).getAsJsonObject("data").getAsJsonArray("records")[0].asJsonObject
        // After the photo upload the player's first record must have status "1", as in the
        // combination path.
        assertEquals("1", plan.get("status").asString)
    }
}
