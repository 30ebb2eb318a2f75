package com.peldevik.planB

import android.Manifest
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView

import com.google.gson.JsonObject
import com.peldevik.planB.ui.plan.lock.BluetoothLockCreateActivity
import com.peldevik.planB.ui.plan.time.TimeModeDetailActivity
import com.peldevik.planB.ui.plan.time.TimeSimpleModeCreateActivity
import com.peldevik.planB.ui.profile.bluetooth.lock.LockListActivity
import com.peldevik.planB.ui.profile.bluetooth.lock.LockManagerActivity

import lockdevice.M3Lock

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Bluetooth locks: the list, binding, managing, locking a plan with one and opening it afterwards. */
@RunWith(RobolectricTestRunner::class)
class BluetoothTest : AppTest() {

    private val mac = "C1:22:33:44:55:66"
    private lateinit var user: Pair<String, JsonObject>
    private lateinit var lock: M3Lock

    private fun id(u: Pair<String, JsonObject>) = u.second.get("userId").asString

    /** A lock near the phone, and its entry in the lock maker's list on the backend. */
    private fun lockNearby(bound: Boolean, known: Boolean = true) {
        user = register("13500000001")
        lock = M3Lock("BS_LOCK_01", mac, ByteArray(16) { (it * 5 + 1).toByte() })
        lock.install(app)
        if (known) backend.provisionLock(mac, lock.keyHex())
        if (bound) call("/api/blt-manage/user-add-blt", """{"bltName":"BS_LOCK_01","bltAddress":"$mac","bltType":"2"}""", user.first, id(user))
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
    }

    private fun lockList(): LockListActivity {
        val main = startAs(user, "1", MainActivity::class.java)
        main.findViewById<View>(R.id.navigation_profile).performClick()
        await { main.findViewById<View?>(R.id.ll_lock_list) != null }
        main.findViewById<View>(R.id.ll_lock_list).performClick()
        return started(LockListActivity::class.java)
    }

    private fun rows(activity: android.app.Activity, count: Int): RecyclerView {
        var list: RecyclerView? = null
        await {
            list = activity.supportFragments().mapNotNull { it.view as? RecyclerView }.firstOrNull()
            (list?.adapter?.itemCount ?: 0) >= count && (count == 0 || list!!.findViewHolderForAdapterPosition(count - 1) != null)
        }
        return list!!
    }

    private fun android.app.Activity.supportFragments() =
        (this as androidx.fragment.app.FragmentActivity).supportFragmentManager.fragments

    /** The add menu's scan dialog lists the lock nearby; it is tapped. */
    private fun pickTheLockTheScanFinds(list: LockListActivity) {
        shadowOf(list).clickMenuItem(R.id.menu_add_new_lock)
        var found: RecyclerView? = null
        await {
            found = (ShadowDialog.getLatestDialog() as? AlertDialog)?.findViewById(R.id.rv_new_lock)
            found?.findViewHolderForAdapterPosition(0) != null
        }
        found!!.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
    }

    @Test
    fun bindANewLockFoundByTheScan() {
        lockNearby(bound = false)
        val list = lockList()
        pickTheLockTheScanFinds(list)
        await { ShadowToast.getTextOfLatestToast() == "绑定成功" }
        val rows = rows(list, 1)
        assertTrue(rows.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<TextView>(R.id.tv_lock_name).text.contains("BS_LOCK_01"))
        assertEquals(1, call("/api/blt-manage/user-blts", "{}", user.first, id(user)).getAsJsonArray("data").size())
    }

    @Test
    fun aLockTheBackendDoesNotKnowCannotBeBound() {
        lockNearby(bound = false, known = false)
        val list = lockList()
        pickTheLockTheScanFinds(list)
        await { ShadowToast.getTextOfLatestToast() == "设备出现问题，请联系客服" }
    }

    @Test
    fun manageALockShowsItsBatteryOpensRenamesAndUnbindsIt() {
        lockNearby(bound = true)
        val list = lockList()
        list.findViewById<View>(R.id.tv_buy_devices).performClick()
        assertEquals("https://shop.example/", shadowOf(app).nextStartedActivity.dataString)
        rows(list, 1).findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        val manager = started(LockManagerActivity::class.java)
        await { manager.findViewById<TextView>(R.id.tv_lock_battery).text == "80%" }
        assertEquals("已连接", manager.findViewById<TextView>(R.id.tv_lock_status).text.toString())
        manager.findViewById<View>(R.id.iv_open_lock).performClick()
        await { lock.unlocked == 1 }

        manager.findViewById<View>(R.id.tv_lock_name_modify).performClick()
        await { ShadowDialog.getLatestDialog()?.findViewById<View>(R.id.et_lock_name) != null }
        val rename = ShadowDialog.getLatestDialog()
        rename.findViewById<android.widget.EditText>(R.id.et_lock_name).setText("前门")
        rename.findViewById<View>(R.id.tv_ok).performClick()
        await { manager.findViewById<TextView>(R.id.tv_lock_name).text == "前门" }

        manager.findViewById<View>(R.id.tv_lock_unbind).performClick()
        await { manager.isFinishing }
        assertEquals(0, call("/api/blt-manage/user-blts", "{}", user.first, id(user)).getAsJsonArray("data").size())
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
        for (row in listOf(R.id.ll_min_duration, R.id.ll_max_duration)) {
            create.findViewById<View>(row).performClick()
            val wheel = ShadowDialog.getLatestDialog()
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
        assertEquals("请先确保设备已连接", ShadowToast.getTextOfLatestToast())
        plan.findViewById<View>(R.id.tv_connect_lock).performClick()
        await { plan.findViewById<TextView>(R.id.tv_lock_battery).text == "80%" }
        assertEquals("已连接", plan.findViewById<TextView>(R.id.tv_lock_status).text.toString())
        // Connecting again: each answer reaches one helper only, so the battery is asked for once more.
        plan.findViewById<View>(R.id.tv_connect_lock).performClick()
        await { lock.received.count { (it[0].toInt() and 0xff) == 0x06 } == 2 }
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3))
        assertEquals(2, lock.received.count { it[0].toInt() == 0x02 })
        plan.findViewById<View>(R.id.iv_open_lock).performClick()
        await { lock.unlocked == 1 }
        plan.findViewById<View>(R.id.btn_submit_lock).performClick()
        await { ShadowDialog.getLatestDialog() is AlertDialog }
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        started(MainActivity::class.java)
        assertEquals("加入成功", ShadowToast.getTextOfLatestToast())
        // The main screen (single task) comes back to the front and closes the plan screen above it.
        planScreen.pause().stop().destroy()
        val planInfo = call("/api/plan-manage/player-homePage", "{}", user.first, id(user)).getAsJsonObject("data")
            .getAsJsonArray("records")[0].asJsonObject
        assertEquals("1", planInfo.get("status").asString)

        // Opening it afterwards: the plan ends early with no keys needed in its first 5 minutes.
        call("/api/plan-manage/end-plan-by-prop", """{"planId":"${planInfo.get("planId").asString}"}""", user.first, id(user))
        val home = startAs(user, "1", MainActivity::class.java)
        val rows = home.findViewById<RecyclerView>(R.id.recyclerView)
        await { rows.findViewHolderForAdapterPosition(0)?.itemView?.findViewById<View>(R.id.tv_show_picture_plan)?.visibility == View.VISIBLE }
        rows.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.tv_show_picture_plan).performClick()
        val before = lock.received.size
        started(LockManagerActivity::class.java)
        await { lock.unlocked == 2 }
        // Only the lock screen talks to the lock now: one token order on its link.
        assertEquals(1, lock.received.drop(before).count { (it[0].toInt() and 0xff) == 0x06 })
    }
}
