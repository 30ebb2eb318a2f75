/*
 * Tests the home tab's plan list for a manager (role "2") and a player (role "1"). runningPlan
 * builds each fixture through the backend API: it registers both accounts into the manager and
 * player fields, creates a time or card plan from a base JSON fragment plus per-test settings, and
 * joins it, returning the plan id. info reads the plan back, so each test clicks an action on the
 * first list row and then checks both the toast or dialog and the backend's stored fields. home
 * starts MainActivity as a given user and waits until the first row is bound, which row then
 * depends on. Most tests wait with await rather than asserting at once, because replies arrive
 * asynchronously.
 */
package com.peldevik.planB

import android.content.DialogInterface
import android.view.View
import android.widget.EditText
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView

import com.google.gson.JsonObject
import com.peldevik.planB.ui.home.CardNumberResetActivity
import com.peldevik.planB.ui.home.CardPickupResultFragment
import com.peldevik.planB.ui.home.more.MoreActivity
import com.peldevik.planB.ui.plan.RandomNumberActivity

import jsc.kit.wheel.dialog.ColumnWheelDialog

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** The home tab of both roles: the plan lists and every row action. */
@RunWith(RobolectricTestRunner::class)
class HomeTabTest : AppTest() {

    /**
     * Each field is set only by runningPlan with newUsers = true; first is the token passed to
     * call, and second is the user JSON holding userId and inviteCode. Reading either before the
     * first runningPlan throws.
     */
    private lateinit var manager: Pair<String, JsonObject>
    private lateinit var player: Pair<String, JsonObject>

    private fun id(user: Pair<String, JsonObject>) = user.second.get("userId").asString

    /** A plan the manager creates and the player joins with the code 1234; returns its id. */
    private fun runningPlan(mode: String, settings: String = "", vip: Boolean = false, codeType: String = "1",
                            secret: () -> String = { "1234" }, newUsers: Boolean = true,
                            join: ((shareCode: String) -> Unit)? = null, beforeJoin: () -> Unit = {}): String {
        // newUsers = false reuses the earlier accounts, so repeated calls add plans to the same
        // manager and player.
        if (newUsers) {
            manager = register("13800000001")
            changeRole(manager, "2")
            if (vip) {
                // VIP days come only from invite rewards: one friend registers with the manager's code.
                register("13800000009", manager.second.get("inviteCode").asString)
                call("/api/user-manage/user-get-invite-reward", """{"rewardType":"1"}""", manager.first, id(manager))
            }
            player = register("13800000002")
        }
        // Any mode other than "card" creates a time plan.
        val path = if (mode == "card") "create-card-plan" else "create-time-plan"
        val base = if (mode == "card") """"planIntervalMax":3600,"cardRedMin":2,"cardRedMax":2,"cardGreenMin":1,"cardGreenMax":1,"endCardNumNeed":1,"cardAccumulateFlag":"1","addPumpCard":"0""""
        else """"planIntervalMin":7200,"planIntervalMax":7200,"endCountDown":"2""""
        // settings is pasted straight after the base fragment, so a non-empty value must begin
        // with a comma, as each caller's does.
        val created = call("/api/plan-manage/$path",
            """{"codeType":"$codeType","createUser":"${id(manager)}","createUserRole":"2","saveFlag":"0","temporaryUnlock":"0",$base$settings}""",
            manager.first, id(manager))
        // The whole reply is the assertion message, so a refused creation shows the backend's
        // reason.
        assertEquals(created.toString(), 0, created.get("status").asInt)
        val shareCode = created.getAsJsonObject("data").get("shareCode").asString
        // beforeJoin runs after the plan exists and before anyone joins; bluetoothPlan uses it to
        // set up the player's lock.
        beforeJoin()
        if (join != null) {
            // A join lambda replaces the API join, e.g. joining through the photo screen; the
            // default join sends secret() as planCode, "1234" unless given.
            join(shareCode)
        } else {
            val joined = call("/api/plan-manage/join-plan", """{"userId":"${id(player)}","shareCode":"$shareCode","planCode":"${secret()}"}""",
                player.first, id(player))
            assertEquals(joined.toString(), 0, joined.get("status").asInt)
        }
        return created.getAsJsonObject("data").get("planId").asString
    }

    /**
     * Reads as the manager unless another user is passed; some fields are read as the player,
     * where a test checks that view.
     */
    private fun info(planId: String, user: Pair<String, JsonObject> = manager) =
        call("/api/plan-manage/planInfo", """{"planId":"$planId"}""", user.first, id(user)).getAsJsonObject("data")

    private fun home(user: Pair<String, JsonObject>, role: String): RecyclerView {
        val main = startAs(user, role, MainActivity::class.java)
        val list = main.findViewById<RecyclerView>(R.id.recyclerView)
        // row reads the view holder at position 0, which is null until laid out, so both
        // conditions are awaited.
        await { list.adapter!!.itemCount > 0 && list.findViewHolderForAdapterPosition(0) != null }
        return list
    }

    /**
     * Always the first row; with several plans that is whichever one the list puts on top.
     */
    private fun RecyclerView.row(id: Int): View = findViewHolderForAdapterPosition(0)!!.itemView.findViewById(id)

    private fun dialogButton(which: Int) {
        await { ShadowDialog.getLatestDialog() is AlertDialog }
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(which).performClick()
    }

    /**
     * Waits for the text rather than asserting at once, since most toasts follow an asynchronous
     * reply.
     */
    private fun toast(text: String) = await { ShadowToast.getTextOfLatestToast() == text }

    @Test
    fun bothRolesBrowseTheirPlansAndAnEmptyPageAfterTheLastSaysSo() {
        val planId = runningPlan("time")
        val adminList = home(manager, "2")
        assertEquals(1, adminList.adapter!!.itemCount)
        // The row's id label carries text besides the code, so only its digits are compared with
        // planCode.
        assertEquals(info(planId).get("planCode").asString, (adminList.row(R.id.tv_plan_id) as TextView).text.toString().filter { it.isDigit() })
        val playerList = home(player, "1")
        assertEquals(1, playerList.adapter!!.itemCount)
        // The refresh layout's load-more, as a pull past the last row triggers it.
        val refresh = playerList.parent as com.scwang.smart.refresh.layout.SmartRefreshLayout
        (playerList.context as MainActivity).supportFragmentManager.fragments
            .filterIsInstance<com.scwang.smart.refresh.layout.listener.OnLoadMoreListener>().first().onLoadMore(refresh)
        // The first fragment implementing OnLoadMoreListener gets onLoadMore directly; the only
        // plan already fills page one, so the next page is empty and the no-more toast must
        // appear.
        toast("没有更多数据")
    }

    @Test
    fun everyPullAndTheHomeTabReloadTheListAndEachLoadMoreAsksForTheNextPage() {
        runningPlan("time")
        // 1 + 11 plans make 12, so the first page shows 10.
        repeat(11) { runningPlan("time", newUsers = false) }
        val list = home(manager, "2")
        val main = list.context as MainActivity
        val refresh = list.parent as com.scwang.smart.refresh.layout.SmartRefreshLayout
        val newest = { (list.findViewHolderForAdapterPosition(0)?.itemView?.findViewById<TextView>(R.id.tv_plan_id))?.text?.toString() }
        // A pull is taken only when the refresh layout has settled after the last one, as by hand.
        val settled = { await { refresh.state == com.scwang.smart.refresh.layout.constant.RefreshState.None } }
        await { list.adapter!!.itemCount == 10 }
        repeat(2) {
            // Each loop adds a plan and pulls to refresh; the new plan's code must reach the top
            // row, so the newest comes first. After two loops the backend holds 14 plans.
            val code = info(runningPlan("time", newUsers = false)).get("planCode").asString
            settled()
            refresh.autoRefresh()
            await { newest() == "锁ID：$code" }
        }
        settled()
        refresh.autoLoadMore()
        // Load-more adds the remaining 4 to the 10 already shown, giving 14.
        await { list.adapter!!.itemCount == 14 }
        settled()
        refresh.autoLoadMore()
        // A further load-more finds nothing and must show the no-more toast.
        toast("没有更多数据")
        val code = info(runningPlan("time", newUsers = false)).get("planCode").asString
        // A plan added after that must appear on top once the home tab is tapped, with no pull.
        main.findViewById<View>(R.id.navigation_home).performClick()
        await { newest() == "锁ID：$code" }
    }

    @Test
    fun deleteARunningPlanCancelsItFirst() {
        val planId = runningPlan("time")
        val list = home(manager, "2")
        list.row(R.id.iv_action_delete).performClick()
        dialogButton(DialogInterface.BUTTON_POSITIVE)
        await { list.adapter!!.itemCount == 0 }
        // After confirming, the row disappears and the backend stores status "3" for the plan.
        assertEquals("3", info(planId).get("status").asString)
    }

    @Test
    fun showHideFreezeAndEarlyUnlockOfATimePlan() {
        // Flags of "0" enable the hide and freeze actions that the row buttons use.
        val planId = runningPlan("time", ""","hideCountDown":"0","frozenCountDown":"0"""")
        val list = home(manager, "2")
        list.row(R.id.iv_action_show).performClick()
        await { info(planId).get("showCountDown").asString == "0" }
        list.row(R.id.iv_action_freeze).performClick()
        await { info(planId).get("frozenStatus").asString == "1" }
        // Freezing rebinds the list, so the first holder is awaited again before row is read.
        await { list.findViewHolderForAdapterPosition(0) != null }
        list.row(R.id.iv_action_unlock).performClick()
        dialogButton(DialogInterface.BUTTON_POSITIVE)
        toast("解锁成功")
        assertEquals("4", info(planId).get("status").asString)
        // Early unlock ends the plan with status "4" and reveals the code the player joined with,
        // "1234".
        assertEquals("1234", info(planId).get("planUserCode").asString)
    }

    @Test
    fun aFlagThatForbidsAnActionIsRefusedOnTheRow() {
        runningPlan("time", ""","hideCountDown":"1","changeCountDown":"1"""")
        val list = home(manager, "2")
        list.row(R.id.iv_action_show).performClick()
        assertEquals("该功能未开启", ShadowToast.getTextOfLatestToast())
        // The toast is reset, so the second check cannot pass on the first toast.
        ShadowToast.reset()
        list.row(R.id.iv_action_edit).performClick()
        assertEquals("该功能未开启", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun changeTheRemainingTimeWithTheWheelDialog() {
        val planId = runningPlan("time", ""","changeCountDown":"0"""")
        val list = home(manager, "2")
        list.row(R.id.iv_action_edit).performClick()
        val wheel = ShadowDialog.getLatestDialog() as ColumnWheelDialog<*, *, *, *, *>
        // Walks the dialog's tree level by level: each step maps the whole level to its children
        // and stops at an empty level, so flatten yields views breadth-first until the confirm
        // button is found.
        val ok = generateSequence(listOf<View>(wheel.window!!.decorView)) { views ->
            views.flatMap { v -> if (v is android.view.ViewGroup) (0 until v.childCount).map { v.getChildAt(it) } else emptyList() }.ifEmpty { null }
        }.flatten().first { it is android.widget.Button && it.text == "确定" }
        ok.performClick()
        dialogButton(DialogInterface.BUTTON_POSITIVE)
        toast("设置成功")
        val countDown = info(planId).get("countDown").asLong
        // Confirming the wheel's untouched values must leave a countDown from 1 to 120.
        assertTrue("$countDown", countDown in 1..120)
    }

    @Test
    fun changeCardCountsRestartAndAddDraws() {
        val planId = runningPlan("card", ""","changeCard":"0","restartCard":"0"""")
        val list = home(manager, "2")
        list.row(R.id.iv_action_card_change).performClick()
        // The card-change action opens a reset screen; a red count of 9 saved through the menu
        // must reach the backend.
        val reset = started(CardNumberResetActivity::class.java)
        reset.findViewById<EditText>(R.id.et_red_card).setText("9")
        shadowOf(reset).clickMenuItem(R.id.menu_save)
        await { reset.isFinishing }
        assertEquals(9, info(planId).get("cardRed").asInt)

        list.row(R.id.iv_action_card_reset).performClick()
        dialogButton(DialogInterface.BUTTON_POSITIVE)
        toast("重置成功")
        // Restart returns the red cards to 2, the cardRedMin and cardRedMax of runningPlan's card
        // base.
        assertEquals(2, info(planId).get("cardRed").asInt)

        list.row(R.id.tv_pick_card).performClick()
        await { ShadowDialog.getLatestDialog() is AlertDialog }
        val choices = (ShadowDialog.getLatestDialog() as AlertDialog).listView
        // The third choice is clicked, falling back to the list itself as the view when that child
        // is not laid out; the backend then stores pumpNum 4.
        choices.performItemClick(choices.getChildAt(2) ?: choices, 2, 2)
        toast("操作成功")
        assertEquals(4, info(planId).get("pumpNum").asInt)
    }

    @Test
    fun thePlayerDrawsACard() {
        val planId = runningPlan("card")
        val list = home(player, "1")
        list.row(R.id.tv_pick_card).performClick()
        var result: CardPickupResultFragment? = null
        await {
            result = (list.context as MainActivity).supportFragmentManager.fragments
                .flatMap { it.childFragmentManager.fragments + it }.filterIsInstance<CardPickupResultFragment>().firstOrNull()
            result != null
        }
        assertEquals(0, info(planId, player).get("pumpNum").asInt)
        // Drawing takes pumpNum to 0 and pumpCardNum to 1.
        assertEquals(1, info(planId, player).get("pumpCardNum").asInt)
    }

    @Test
    fun temporaryUnlockThenRelockWithANewCode() {
        val planId = runningPlan("time", ""","temporaryUnlock":"1","unlockRole":"2","unlockTime":600,"unlockType":"2","unlockLimitTimes":3""", vip = true)
        val list = home(player, "1")
        list.row(R.id.iv_action_unlock).performClick()
        await { ShadowDialog.getLatestDialog() is AlertDialog }
        val choices = (ShadowDialog.getLatestDialog() as AlertDialog).listView
        // The first choice of the unlock dialog must put the plan in status "7" and show the
        // relock button on the row.
        choices.performItemClick(choices, 0, 0)
        await { info(planId, player).get("status").asString == "7" }
        await { list.findViewHolderForAdapterPosition(0)?.itemView?.findViewById<View>(R.id.tv_lock_again)?.visibility == View.VISIBLE }
        assertEquals("重新上锁", (list.row(R.id.tv_lock_again) as TextView).text.toString())
        list.row(R.id.tv_lock_again).performClick()
        // Relocking starts a fresh combination lock at the random-number screen.
        started(RandomNumberActivity::class.java)
    }

    @Test
    fun aPhotoLockIsRelockedWithANewPhotoAfterATemporaryUnlock() {
        val planId = runningPlan("time", ""","temporaryUnlock":"1","unlockRole":"2","unlockTime":600,"unlockType":"2","unlockLimitTimes":3""",
            vip = true, codeType = "2", secret = { "/img/old.jpg" })
        // The temporary unlock goes through the API, so the row opens already showing the relock
        // button.
        call("/api/plan-manage/plan-temporary-unlock", """{"planId":"$planId"}""", player.first, id(player))
        val list = home(player, "1")
        list.row(R.id.tv_lock_again).performClick()
        lockWithAPhoto(ByteArray(32) { 7 })
        assertEquals("1", info(planId).get("status").asString)
        call("/api/plan-manage/manager-unlock-plan", """{"planId":"$planId"}""", manager.first, id(manager))
        // After the manager's unlock the stored code must be an image path other than the first
        // one, so relocking uploaded a new photo.
        assertTrue(info(planId).get("planUserCode").asString.let { it.startsWith("/img/") && it != "/img/old.jpg" })
    }

    /** The photo screen the app has just opened: the camera takes these bytes, then they are uploaded. */
    private fun lockWithAPhoto(photo: ByteArray) {
        val take = started(com.peldevik.planB.ui.plan.picture.PictureTakeActivity::class.java)
        take.findViewById<View>(R.id.tv_take_picture).performClick()
        val camera = shadowOf(take).nextStartedActivityForResult
        // The file is written before the OK result is delivered, because the app reads the photo
        // from this path when the result arrives.
        java.io.File(take.getExternalFilesDir(android.os.Environment.DIRECTORY_PICTURES), "plan_picture.jpg").writeBytes(photo)
        shadowOf(take).receiveResult(camera.intent, android.app.Activity.RESULT_OK, android.content.Intent())
        take.findViewById<View>(R.id.btn_submit_picture).performClick()
        started(MainActivity::class.java)
    }

    @Test
    fun endEarlyWithPropKeysIsRefusedWithoutKeys() {
        // Ending early costs 2 prop keys; the new player has none, so the backend refuses with
        // code 5 and the plan stays at status "1".
        val planId = runningPlan("time", ""","propFlag":"1","propNum":2""")
        val list = home(player, "1")
        list.row(R.id.iv_action_unlock).performClick()
        dialogButton(DialogInterface.BUTTON_POSITIVE)
        toast("道具钥匙不足 (code 5)")
        assertEquals("1", info(planId, player).get("status").asString)
    }

    @Test
    fun planDetailsAndTheChangeRecord() {
        val planId = runningPlan("card", vip = true)
        val list = home(manager, "2")
        list.row(R.id.iv_action_more).performClick()
        val more = started(MoreActivity::class.java)
        await { more.findViewById<TextView>(R.id.tv_plan_id)?.text?.isNotEmpty() == true }
        assertEquals(info(planId).get("planCode").asString, more.findViewById<TextView>(R.id.tv_plan_id).text.toString())
        // A VIP manager sees when the player, who has only registered, last logged in: today.
        val today = android.text.format.DateFormat.getDateFormat(more).format(java.util.Date())
        // The login time must begin with today's date in the locale's date format.
        assertTrue(more.findViewById<TextView>(R.id.tv_last_login_time_content).text.startsWith(today))
        // The second page holds the change record, and it must list at least one entry.
        more.findViewById<androidx.viewpager.widget.ViewPager>(R.id.view_pager).currentItem = 1
        await {
            val records = (more.findViewById<androidx.viewpager.widget.ViewPager>(R.id.view_pager).getChildAt(1) as? android.view.ViewGroup)
                ?.findViewById<RecyclerView>(R.id.recyclerView)
            (records?.adapter?.itemCount ?: 0) > 0
        }
        // Leaving the details before the plan's answer comes: the answer is dropped.
        list.row(R.id.iv_action_more).performClick()
        synchronized(backend) {
            val again = startedController(MoreActivity::class.java)
            // Inside the backend's monitor the screen is started and the looper idled, so its
            // request is sent; the activity is destroyed before any answer can arrive.
            shadowOf(android.os.Looper.getMainLooper()).idle()
            again.pause().stop().destroy()
        }
        // The answer reaches an activity that is already gone, and the test must finish without a
        // crash.
        settle()
    }

    @Test
    fun thePlayerLooksAtTheTimeAndPaysThePenalty() {
        val planId = runningPlan("time", ""","showPunish":"1"""", vip = true)
        val before = info(planId).get("countDown").asLong
        val list = home(player, "1")
        list.row(R.id.tv_pick_card).performClick()
        // The check allows less than 1800 so that time passing between the two reads cannot fail
        // it.
        toast("计划增加了30分钟")
        assertTrue(info(planId).get("countDown").asLong > before + 1700)
    }

    @Test
    fun thePlayerRevealsTheCardPoolWithItsPenalty() {
        val planId = runningPlan("card", ""","showPunish":"1"""", vip = true)
        val list = home(player, "1")
        list.row(R.id.iv_action_more).performClick()
        val more = started(MoreActivity::class.java)
        await { more.findViewById<View>(R.id.tv_show_card_detail)?.visibility == View.VISIBLE }
        more.findViewById<View>(R.id.tv_show_card_detail).performClick()
        await { more.findViewById<TextView>(R.id.tv_show_card_add_info).text.contains("增加了") }
        // The reveal's penalty must raise the red cards above the base 2.
        assertTrue(info(planId, player).get("cardRed").asInt > 2)
        // Leaving the details while the reveal is asked for, then the backend can't be reached.
        list.row(R.id.iv_action_more).performClick()
        val again = startedController(MoreActivity::class.java)
        await { again.get().findViewById<View>(R.id.tv_show_card_detail)?.visibility == View.VISIBLE }
        synchronized(backend) {
            again.get().findViewById<View>(R.id.tv_show_card_detail).performClick()
            again.pause().stop().destroy()
            // With the click and the teardown done under the backend's monitor, the backend is
            // stopped, so the pending reveal can only fail; settle(1500) lets that failure arrive.
            backend.stop()
        }
        settle(1500)
    }

    private val lockMac = "C1:22:33:44:55:01"

    /**
     * codeType "3" makes a lock plan whose join secret is the lock's address. beforeJoin sets up
     * that lock in the backend and registers it for the player before the join.
     */
    private fun bluetoothPlan(): String = runningPlan("time", codeType = "3", secret = { lockMac }) {
        backend.provisionLock(lockMac, "00112233445566778899AABBCCDDEEFF")
        call("/api/blt-manage/user-add-blt", """{"bltName":"BS01","bltAddress":"$lockMac","bltType":"2"}""", player.first, id(player))
    }

    @Test
    fun aRunningBluetoothPlanCannotBeDeletedByThePlayer() {
        val planId = bluetoothPlan()
        val list = home(player, "1")
        list.row(R.id.iv_action_delete).performClick()
        await { ShadowDialog.getLatestDialog() is AlertDialog }
        // Deletion is refused in the dialog's message body, and the plan stays at status "1".
        assertEquals("计划未结束，无法删除计划",
            (ShadowDialog.getLatestDialog() as AlertDialog).findViewById<TextView>(android.R.id.message)!!.text.toString())
        assertEquals("1", info(planId).get("status").asString)
    }

    @Test
    fun thePlayerRequestsAForcedUnlock() {
        val planId = bluetoothPlan()
        val list = home(player, "1")
        list.row(R.id.iv_action_more).performClick()
        val more = started(MoreActivity::class.java)
        await { more.findViewById<View>(R.id.tv_force_unlock)?.visibility == View.VISIBLE }
        more.findViewById<View>(R.id.tv_force_unlock).performClick()
        dialogButton(DialogInterface.BUTTON_POSITIVE)
        // Confirming the forced unlock must set playerForceEndFlag to "1" and show the remaining
        // time.
        await { info(planId, player).get("playerForceEndFlag").asString == "1" }
        await { more.findViewById<View>(R.id.tv_force_left_time).visibility == View.VISIBLE }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the album (MediaStore) decodes the saved file
    fun thePasswordPhotoOfAnEndedPlanIsShownAndSaved() {
        // An 8×8 PNG encoded in memory, so the photo shown and saved later is a real image the
        // decoder can read.
        val image = java.io.ByteArrayOutputStream().also {
            android.graphics.Bitmap.createBitmap(8, 8, android.graphics.Bitmap.Config.ARGB_8888)
                .compress(android.graphics.Bitmap.CompressFormat.PNG, 100, it)
        }.toByteArray()
        // The player joins with the photo screen, whose upload is the photo that the home list shows.
        val planId = runningPlan("time", codeType = "2", join = { shareCode ->
            com.peldevik.planB.ui.plan.picture.PictureTakeActivity.start(startAs(player, "1", MainActivity::class.java), shareCode, false, "")
            lockWithAPhoto(image)
        })
        call("/api/plan-manage/manager-unlock-plan", """{"planId":"$planId"}""", manager.first, id(manager))
        // The manager ends the plan, then storage permission is granted so that saving to the
        // album can go ahead.
        shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val list = home(player, "1")
        list.row(R.id.tv_show_picture_plan).performClick()
        val main = list.context as MainActivity
        var shown: com.peldevik.planB.ui.home.PicturePlanShowFragment? = null
        await {
            shown = main.supportFragmentManager.fragments.flatMap { it.childFragmentManager.fragments }
                .filterIsInstance<com.peldevik.planB.ui.home.PicturePlanShowFragment>().firstOrNull()
            // The fragment is found among the top fragments' children, and the test waits until
            // its mBitmap has loaded.
            shown?.mBitmap != null
        }
        shown!!.dialog!!.findViewById<View>(R.id.save_to_album).performClick()
        // Saving must end with the saved toast.
        toast("已保存")
    }
}
