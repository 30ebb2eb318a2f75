/*
 * Robolectric tests that drive the app's Bluetooth lock screens against the test backend and
 * simulated locks installed into the app. lockNearby registers the user, installs an M3Lock, and
 * optionally gives the backend its key and a binding; it must run before lockList or startAs,
 * which read the user field. The helpers reach screens by tapping through the app and wait on the
 * main looper for rows and dialogs. Tests then check toasts, screen text, backend records fetched
 * through call, and the simulated lock's unlock count, received frames and keypad password.
 */
package com.peldevik.planB

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.view.View
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView

import com.google.gson.JsonObject
import com.peldevik.planB.ui.plan.lock.BluetoothLockCreateActivity
import com.peldevik.planB.ui.plan.time.TimeModeDetailActivity
import com.peldevik.planB.ui.plan.time.TimeSimpleModeCreateActivity
import com.peldevik.planB.ui.profile.bluetooth.lock.LockListActivity
import com.peldevik.planB.ui.profile.bluetooth.lock.LockManagerActivity

import lockdevice.B1Lock
import lockdevice.M3Lock

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Bluetooth locks: the list, binding, managing, locking a plan with one and opening it afterwards. */
@RunWith(RobolectricTestRunner::class)
class BluetoothTest : AppTest() {

    private val mac = "C1:22:33:44:55:66"
    /**
     * Set by lockNearby or directly by a test; reading it before either throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var user: Pair<String, JsonObject>
    private lateinit var lock: M3Lock

    private fun id(u: Pair<String, JsonObject>) = u.second.get("userId").asString

    /** A lock near the phone, and its entry in the lock maker's list on the backend. */
    private fun lockNearby(bound: Boolean, known: Boolean = true) {
        user = register("13500000001")
        // The backend is given lock.keyHex() below, which ties its entry to this lock.
        lock = M3Lock("BS_LOCK_01", mac, ByteArray(16) { (it * 5 + 1).toByte() })
        lock.install(app)
        // With known false the backend gets no key for this address, which
        // aLockTheBackendDoesNotKnowCannotBeBound relies on.
        if (known) backend.provisionLock(mac, lock.keyHex())
        // Binding through the backend, as another device would, puts the lock in the list without
        // a scan.
        if (bound) call("/api/blt-manage/user-add-blt", """{"bltName":"BS_LOCK_01","bltAddress":"$mac","bltType":"2"}""", user.first, id(user))
        // Granted before any screen opens, so the app finds them already held.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
    }

    private fun lockList(): LockListActivity = lockListController().get()

    private fun lockListController(): ActivityController<LockListActivity> {
        // Goes through the splash screen with consent and role "1" already saved.
        val main = startAs(user, "1", MainActivity::class.java)
        main.findViewById<View>(R.id.navigation_profile).performClick()
        // The profile tab's content is created asynchronously, so the row is awaited before the
        // tap.
        await { main.findViewById<View?>(R.id.ll_lock_list) != null }
        main.findViewById<View>(R.id.ll_lock_list).performClick()
        return startedController(LockListActivity::class.java)
    }

    /**
     * Looked up on each use; the tests toggle it through its shadow.
     */
    private val adapter get() = (app.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter

    /** The battery view's fill, as it draws it. */
    private fun fillOf(battery: View): RectF {
        val fills = mutableListOf<RectF>()
        // Records every filled rounded rectangle the view draws; the bitmap needs the view laid
        // out with a nonzero size.
        battery.draw(object : Canvas(Bitmap.createBitmap(battery.width, battery.height, Bitmap.Config.ARGB_8888)) {
            override fun drawRoundRect(rect: RectF, rx: Float, ry: Float, paint: Paint) {
                if (paint.style == Paint.Style.FILL) fills += RectF(rect)
            }
        })
        // single() fails unless exactly one filled rounded rectangle was drawn.
        return fills.single()
    }

    /** Taps a row of a dialog's lock list once the list has laid it out. */
    private fun tapRow(row: Int, locks: () -> RecyclerView?) {
        var rows: RecyclerView? = null
        // locks() is called again on each pass because the dialog and its list may not exist yet,
        // and a view holder exists only after layout.
        await {
            rows = locks()
            rows?.findViewHolderForAdapterPosition(row) != null
        }
        rows!!.findViewHolderForAdapterPosition(row)!!.itemView.performClick()
    }

    /** Picks a row of the plan screen's open lock dialog. */
    private fun pickInLockDialog(screen: BluetoothLockCreateActivity, row: Int) = tapRow(row) {
        (screen.supportFragmentManager.findFragmentByTag("d_lock_select") as? DialogFragment)?.dialog?.findViewById(R.id.rv_new_lock)
    }

    private fun rows(activity: android.app.Activity, count: Int): RecyclerView {
        var list: RecyclerView? = null
        // For count 1 this waits until the adapter has an item and row 0 is bound.
        await {
            // Takes the first fragment whose root view is a RecyclerView.
            list = activity.supportFragments().mapNotNull { it.view as? RecyclerView }.firstOrNull()
            (list?.adapter?.itemCount ?: 0) >= count && (count == 0 || list!!.findViewHolderForAdapterPosition(count - 1) != null)
        }
        return list!!
    }

    private fun android.app.Activity.supportFragments() =
        (this as androidx.fragment.app.FragmentActivity).supportFragmentManager.fragments

    /** The add menu's scan dialog lists the lock nearby; it is tapped. */
    private fun pickTheLockTheScanFinds(list: LockListActivity) {
        // Fires the options item through the shadow; the scan dialog then opens as the latest
        // AlertDialog.
        shadowOf(list).clickMenuItem(R.id.menu_add_new_lock)
        tapRow(0) { (ShadowDialog.getLatestDialog() as? AlertDialog)?.findViewById(R.id.rv_new_lock) }
    }

    @Test
    fun bindANewLockFoundByTheScan() {
        lockNearby(bound = false)
        val list = lockList()
        pickTheLockTheScanFinds(list)
        // Waits for the bind-success toast, then for the row, then checks the backend record.
        await { ShadowToast.getTextOfLatestToast() == "绑定成功" }
        val rows = rows(list, 1)
        assertTrue(rows.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<TextView>(R.id.tv_lock_name).text.contains("BS_LOCK_01"))
        // Confirms that the backend stored the binding, not only the screen.
        assertEquals(1, call("/api/blt-manage/user-blts", "{}", user.first, id(user)).getAsJsonArray("data").size())
    }

    @Test
    fun turningTheDeviceKeepsOneListAndARefusedPromptIsNotRepeatedAtOnce() {
        lockNearby(bound = true)
        // Off before the list opens, so its resume asks for Bluetooth.
        shadowOf(adapter).setEnabled(false)
        val controller = lockListController()
        val list = controller.get()
        // The Bluetooth prompts started since the last look.
        fun prompts() = generateSequence { shadowOf(list).nextStartedActivityForResult }
            .filter { it.intent.action == BluetoothAdapter.ACTION_REQUEST_ENABLE }.toList()
        // prompts() drains the shadow's queue, so each call sees only the prompts started since
        // the previous call; single() fails on none or several.
        val ask = prompts().single()
        // The user says no: the prompt closes and the list is in front again, without a new prompt.
        controller.pause()
        // The refusal arrives between pause and resume, as when a system prompt closes.
        shadowOf(list).receiveResult(ask.intent, Activity.RESULT_CANCELED, null)
        controller.resume()
        assertEquals("蓝牙未启动", ShadowToast.getTextOfLatestToast())
        // Zero shows that the resume after the refusal did not ask again.
        assertEquals(0, prompts().size)
        // Coming back to the list later asks again; this time Bluetooth goes on and the list loads.
        controller.pause().resume()
        val again = prompts().single()
        // Turned on before the OK result arrives, so the list finds the adapter enabled.
        shadowOf(adapter).setEnabled(true)
        controller.pause()
        shadowOf(list).receiveResult(again.intent, Activity.RESULT_OK, null)
        controller.resume()
        rows(list, 1)
        // recreate() rebuilds the activity as a configuration change does, and exactly one list
        // fragment must remain afterwards.
        val turned = controller.recreate().get()
        assertEquals(1, turned.supportFragments().count { it is LockListActivity.LockListFragment })
        rows(turned, 1)
    }

    @Test
    fun aB1LockWhoseNotificationsCannotBeSetUpIsReportedNotConnected() {
        // Sets the user directly, because lockNearby would install an M3Lock.
        user = register("13500000001")
        B1Lock("LOCK_B1_01", mac).install(app)
        backend.provisionLock(mac, "00112233445566778899AABBCCDDEEFF")
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        pickTheLockTheScanFinds(lockList())
        // The connection-failed toast is the only outcome checked.
        await { ShadowToast.getTextOfLatestToast() == "连接失败" }
    }

    @Test
    fun aLockTheBackendDoesNotKnowCannotBeBound() {
        lockNearby(bound = false, known = false)
        val list = lockList()
        pickTheLockTheScanFinds(list)
        // Binding stops at the contact-support toast.
        await { ShadowToast.getTextOfLatestToast() == "设备出现问题，请联系客服" }
    }

    @Test
    fun manageALockShowsItsBatteryOpensRenamesAndUnbindsIt() {
        lockNearby(bound = true)
        // A low level, read back below as "5%".
        lock.battery = 5
        val list = lockList()
        // The buy link starts a view intent whose data string is checked.
        list.findViewById<View>(R.id.tv_buy_devices).performClick()
        assertEquals("https://shop.example/", shadowOf(app).nextStartedActivity.dataString)
        rows(list, 1).findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        val manager = started(LockManagerActivity::class.java)
        await { manager.findViewById<TextView>(R.id.tv_lock_battery).text == "5%" }
        assertEquals("已连接", manager.findViewById<TextView>(R.id.tv_lock_status).text.toString())
        val fill = fillOf(manager.findViewById(R.id.lb_battery))
        // Even at 5% the fill must have positive width; the message prints the rectangle.
        assertTrue("$fill", fill.right > fill.left)
        manager.findViewById<View>(R.id.iv_open_lock).performClick()
        // unlocked counts the simulated lock's openings.
        await { lock.unlocked == 1 }
        // The lock's keypad gets a password of its own, which nobody is told.
        await { lock.keyPassword != null }
        // The assertion message is the password itself, which must be four digits and differ from
        // 6666.
        assertTrue(lock.keyPassword, lock.keyPassword.matches(Regex("\\d{4}")) && lock.keyPassword != "6666")

        manager.findViewById<View>(R.id.tv_lock_name_modify).performClick()
        // The rename dialog is found by its text field.
        await { ShadowDialog.getLatestDialog()?.findViewById<View>(R.id.et_lock_name) != null }
        val rename = ShadowDialog.getLatestDialog()
        rename.findViewById<android.widget.EditText>(R.id.et_lock_name).setText("前门")
        rename.findViewById<View>(R.id.tv_ok).performClick()
        // The new name shows once the rename completes.
        await { manager.findViewById<TextView>(R.id.tv_lock_name).text == "前门" }

        manager.findViewById<View>(R.id.tv_lock_unbind).performClick()
        await { manager.isFinishing }
        // Unbinding finishes the screen and leaves the backend with no bindings.
        assertEquals(0, call("/api/blt-manage/user-blts", "{}", user.first, id(user)).getAsJsonArray("data").size())
    }

    @Test
    fun onlyTheConnectedLockOpensTheLockDialogSurvivesATurnAndTheSubmitDialogClosesWithTheScreen() {
        lockNearby(bound = true)
        // A second lock is known and bound on the backend, but no simulated lock is installed for
        // it, so it cannot connect.
        backend.provisionLock("C1:22:33:44:55:77", "00112233445566778899AABBCCDDEEFF")
        call("/api/blt-manage/user-add-blt", """{"bltName":"BS_LOCK_02","bltAddress":"C1:22:33:44:55:77","bltType":"2"}""", user.first, id(user))
        // The plan screen is started from the main screen and picked up by startedController.
        BluetoothLockCreateActivity.start(startAs(user, "1", MainActivity::class.java), "", "", false)
        val planScreen = startedController(BluetoothLockCreateActivity::class.java)
        val plan = planScreen.get()
        await { plan.findViewById<TextView>(R.id.tv_lock_name).text.contains("BS_LOCK_01") }
        plan.findViewById<View>(R.id.tv_connect_lock).performClick()
        await { plan.findViewById<TextView>(R.id.tv_lock_status).text == "已连接" }
        // Another lock picked in the dialog has to be connected before it opens.
        plan.findViewById<View>(R.id.tv_lock_select).performClick()
        // Row 1, a lock other than the connected one, leaves the status at not connected.
        pickInLockDialog(plan, 1)
        assertEquals("未连接", plan.findViewById<TextView>(R.id.tv_lock_status).text.toString())
        plan.findViewById<View>(R.id.iv_open_lock).performClick()
        assertEquals("请先确保设备已连接", ShadowToast.getTextOfLatestToast())
        // The dialog is open when the device turns: it comes back with the locks, and a pick closes it.
        plan.findViewById<View>(R.id.tv_lock_select).performClick()
        // Recreated while the lock dialog is open; row 0 is then picked in the restored dialog.
        val turned = planScreen.recreate().get()
        pickInLockDialog(turned, 0)
        assertEquals("BS_LOCK_01", turned.findViewById<TextView>(R.id.tv_lock_name).text.toString())
        await { turned.supportFragmentManager.findFragmentByTag("d_lock_select") == null }
        // Connecting and picking did not open the lock.
        assertEquals(0, lock.unlocked)
        // Leaving while the plan is submitted closes its dialog with the screen.
        turned.findViewById<View>(R.id.btn_submit_lock).performClick()
        // Holding the backend's monitor keeps it from answering, so the submit request stays
        // pending and its dialog stays up until the screen is destroyed.
        synchronized(backend) {
            (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            // Runs the queued work so the submitting dialog appears.
            shadowOf(android.os.Looper.getMainLooper()).idle()
            val submitting = ShadowDialog.getLatestDialog()
            assertTrue(submitting.isShowing)
            planScreen.pause().stop().destroy()
            assertFalse(submitting.isShowing)
        }
        // Lets the held reply arrive after the screen is gone.
        settle()
    }

    @Test
    fun lockAPlanWithTheLockThenOpenItWhenThePlanIsOver() {
        lockNearby(bound = true)
        val main = startAs(user, "1", MainActivity::class.java)
        main.findViewById<View>(R.id.navigation_create).performClick()
        await { main.findViewById<View?>(R.id.ll_lock_plan) != null }
        main.findViewById<View>(R.id.ll_lock_plan).performClick()
        main.findViewById<View>(R.id.cv_simple_time_mode).performClick()
        val create = started(TimeSimpleModeCreateActivity::class.java)
        // Both durations are set to 1 through the wheel dialog's first NumberPicker and its
        // confirm button.
        for (row in listOf(R.id.ll_min_duration, R.id.ll_max_duration)) {
            create.findViewById<View>(row).performClick()
            val wheel = ShadowDialog.getLatestDialog()
            // Flattens the dialog's view tree so the picker and button can be found by type.
            fun all(v: View): List<View> = listOf(v) + if (v is android.view.ViewGroup) (0 until v.childCount).flatMap { all(v.getChildAt(it)) } else emptyList()
            all(wheel.window!!.decorView).filterIsInstance<android.widget.NumberPicker>().first().value = 1
            all(wheel.window!!.decorView).filterIsInstance<android.widget.Button>().first { it.text == "确定" }.performClick()
        }
        create.findViewById<View>(R.id.tv_next).performClick()
        started(TimeModeDetailActivity::class.java).findViewById<View>(R.id.tv_next).performClick()
        val planScreen = startedController(BluetoothLockCreateActivity::class.java)
        val plan = planScreen.get()
        await { plan.findViewById<TextView>(R.id.tv_lock_name).text.contains("BS_LOCK_01") }
        plan.findViewById<View>(R.id.iv_open_lock).performClick()
        // Opening before connecting is refused with the connect-first toast.
        assertEquals("请先确保设备已连接", ShadowToast.getTextOfLatestToast())
        plan.findViewById<View>(R.id.tv_connect_lock).performClick()
        // The battery reading marks a finished connection.
        await { plan.findViewById<TextView>(R.id.tv_lock_battery).text == "80%" }
        assertEquals("已连接", plan.findViewById<TextView>(R.id.tv_lock_status).text.toString())
        // Connecting again: each answer reaches one helper only, so the battery is asked for once more.
        plan.findViewById<View>(R.id.tv_connect_lock).performClick()
        // Frames whose first byte, read unsigned, is 0x06 reach two, one per connect.
        await { lock.received.count { (it[0].toInt() and 0xff) == 0x06 } == 2 }
        // Advances the looper clock three seconds so any delayed sends run before the count.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3))
        // Two frames starting with 0x02 means the second connect sent one more, not two.
        assertEquals(2, lock.received.count { it[0].toInt() == 0x02 })
        plan.findViewById<View>(R.id.iv_open_lock).performClick()
        await { lock.unlocked == 1 }
        plan.findViewById<View>(R.id.btn_submit_lock).performClick()
        await { ShadowDialog.getLatestDialog() is AlertDialog }
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        started(MainActivity::class.java)
        // The joined toast is checked once the main screen has started.
        assertEquals("加入成功", ShadowToast.getTextOfLatestToast())
        // The main screen (single task) comes back to the front and closes the plan screen above it.
        planScreen.pause().stop().destroy()
        // Reads the first plan record from the home-page list; its planId is reused below.
        val planInfo = call("/api/plan-manage/player-homePage", "{}", user.first, id(user)).getAsJsonObject("data")
            .getAsJsonArray("records")[0].asJsonObject
        assertEquals("1", planInfo.get("status").asString)

        // Opening it afterwards: the plan ends early with no keys needed in its first 5 minutes.
        call("/api/plan-manage/end-plan-by-prop", """{"planId":"${planInfo.get("planId").asString}"}""", user.first, id(user))
        // A fresh start as the same user shows the ended plan's row.
        val home = startAs(user, "1", MainActivity::class.java)
        val rows = home.findViewById<RecyclerView>(R.id.recyclerView)
        // Waits until the first row's show-picture view is visible.
        await { rows.findViewHolderForAdapterPosition(0)?.itemView?.findViewById<View>(R.id.tv_show_picture_plan)?.visibility == View.VISIBLE }
        rows.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.tv_show_picture_plan).performClick()
        // Frames before this index came from earlier screens and are excluded below.
        val before = lock.received.size
        started(LockManagerActivity::class.java)
        // The lock screen opens the lock a second time without a tap.
        await { lock.unlocked == 2 }
        // Only the lock screen talks to the lock now: one token order on its link.
        assertEquals(1, lock.received.drop(before).count { (it[0].toInt() and 0xff) == 0x06 })
    }
}
