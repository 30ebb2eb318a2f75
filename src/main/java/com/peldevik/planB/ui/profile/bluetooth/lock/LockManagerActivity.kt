/*
 * Manages one bound Bluetooth lock. On create it starts a scan. When the scan reports a device
 * whose MAC matches the lock passed in, it stops scanning and drives a Lockable, chosen by the
 * lock's type, through init and connect. The connect and battery callbacks are posted to the main
 * thread with runOnUiThread to update the status text, the battery view and the reconnect button.
 * The open_lock extra triggers a single unlock after the first battery answer. Rename and unbind
 * go to the server through one shared callback, which sets RESULT_OK on status 0.
 */
package com.peldevik.planB.ui.profile.bluetooth.lock

import android.app.ProgressDialog
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment

import com.clj.fastble.data.BleDevice
import com.peldevik.planB.R
import com.peldevik.planB.ui.AbsBaseActivity
import com.peldevik.planB.ui.profile.bluetooth.lock.m3.B1LockHelper
import com.peldevik.planB.ui.profile.bluetooth.lock.m3.M3LockHelper
import com.peldevik.planB.user.UserManager
import com.peldevik.planB.web.http.BaseResponse
import com.peldevik.planB.web.http.BluetoothLockService
import com.peldevik.planB.web.http.RetrofitManager

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * One bound lock: connects to it (M3LockHelper or B1LockHelper by its type), shows its state and
 * battery, opens it, renames it and unbinds it. Started with openLock from a finished plan, it
 * opens the lock as soon as the lock has handed out its token.
 */
class LockManagerActivity : AbsBaseActivity(), View.OnClickListener,
    LockManager.OnLockFoundListener, BleLockNameModifyDialog.OnNameModifyListener {

    companion object {
        /**
         * Started for a result with request code 400, so the calling fragment receives RESULT_OK
         * after a rename or unbind. openLock asks for one automatic unlock once the lock has
         * connected.
         */
        fun start(fragment: Fragment, lock: BluetoothLock, openLock: Boolean = false) {
            val intent = Intent(fragment.requireContext(), LockManagerActivity::class.java)
            intent.putExtra("lock", lock)
            intent.putExtra("open_lock", openLock)
            fragment.startActivityForResult(intent, 400)
        }
    }

    /**
     * Read from the intent in onCreate. After a successful rename it is replaced with a copy that
     * carries the new name.
     */
    private lateinit var lock: BluetoothLock
    /**
     * Helper for the current connection attempt. On every matching scan hit the old helper is
     * destroyed and a new one replaces it.
     */
    private var lockable: Lockable? = null
    /**
     * Last result reported by onLockConnect. It alone decides whether the open button sends an
     * unlock.
     */
    private var connected = false
    /**
     * Dismissed in onFinished.
     */
    private var scanDialog: ProgressDialog? = null

    override fun getLayoutId() = R.layout.activity_lock_manager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The lock extra is required. Starting this screen without it throws here.
        lock = intent.getParcelableExtra("lock")!!
        supportActionBar?.title = "设备管理"
        // Shows the MAC when the lock has no name.
        showName(lock.name ?: lock.mac)
        connect()
    }

    private fun showName(name: String) {
        findViewById<TextView>(R.id.tv_lock_name).text = name
    }

    private fun connect() {
        // With Bluetooth off, no scan starts and no dialog is shown. The tv_connect_lock button
        // calls connect again.
        if (!LockManager.isBleEnable()) {
            Toast.makeText(this, "蓝牙未启动", Toast.LENGTH_SHORT).show()
            return
        }
        scanDialog = ProgressDialog.show(this, "正在扫描", "")
        LockManager.scan(this)
    }

    override fun onLockFound(lock: BleDevice) {
        if (lock.mac != this.lock.mac) {
            return
        }
        // Scanning stops at the first matching device, before any connection starts.
        LockManager.stopScan()
        lockable?.destroy()
        // Any type other than BLUETOOTH_LOCK_TYPE_M3 gets the B1 helper.
        val helper = if (this.lock.type == BLUETOOTH_LOCK_TYPE_M3) M3LockHelper() else B1LockHelper()
        lockable = helper
        // The helper is stored before init runs. A helper whose init fails is therefore still
        // destroyed in onDestroy or on the next match.
        if (!helper.init(this, this.lock.mac, this.lock.token)) {
            Toast.makeText(this, "设备出现问题，请联系客服", Toast.LENGTH_LONG).show()
            return
        }
        helper.connect(lock, object : LockConnectListener {
            override fun onLockConnect(success: Boolean, code: Int) {
                runOnUiThread {
                    connected = success
                    findViewById<TextView>(R.id.tv_lock_status).text = if (success) "已连接" else "未连接"
                    // The reconnect button is shown only while the lock is not connected.
                    findViewById<View>(R.id.tv_connect_lock).visibility = if (success) View.GONE else View.VISIBLE
                }
            }

            override fun onLockPower(power: Int) {
                runOnUiThread {
                    // power is a percentage. For example, 75 becomes 75 / 100.0f = 0.75f for the
                    // battery view.
                    findViewById<LockBatteryView>(R.id.lb_battery).batteryLevel = power / 100.0f
                    findViewById<TextView>(R.id.tv_lock_battery).text = "$power%"
                    // The battery answer follows the token, which the unlock frame must carry: open once, then.
                    if (intent.getBooleanExtra("open_lock", false)) {
                        // Removing the extra makes the unlock one-shot. Later battery answers,
                        // from this connection or from a reconnect, do not unlock again.
                        intent.removeExtra("open_lock")
                        helper.unlock()
                    }
                }
            }
        })
    }

    override fun onFinished() {
        scanDialog?.dismiss()
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.tv_connect_lock -> connect()
            R.id.iv_open_lock -> {
                // The unlock goes out only while the last connect result was a success. The toast
                // confirms that the command was sent, not that the lock opened.
                if (connected) {
                    lockable?.unlock()
                    Toast.makeText(this, "已发送开锁指令", Toast.LENGTH_SHORT).show()
                } else {
                    Toast.makeText(this, "请先确保设备已连接", Toast.LENGTH_LONG).show()
                }
            }
            // The dialog reports the new name back through onNameChange.
            R.id.tv_lock_name_modify -> BleLockNameModifyDialog().show(supportFragmentManager, "d_lock_name")
            R.id.tv_lock_unbind -> unbind()
        }
    }

    override fun onNameChange(name: String) {
        val service = RetrofitManager.createService(RetrofitManager.URL, BluetoothLockService::class.java)
        // With no stored user the request carries an empty userId.
        service.changeBleLockName(BleNameChangeRequest(UserManager.user?.userId ?: "", lock.mac, name))
            .enqueue(callback("修改成功") {
                // The local lock and the shown name change only after the server accepts the
                // rename.
                lock = lock.copy(name = name)
                showName(name)
                setResult(RESULT_OK)
            })
    }

    private fun unbind() {
        // A lock without a server id cannot be unbound, so the tap does nothing.
        val id = lock.id ?: return
        val service = RetrofitManager.createService(RetrofitManager.URL, BluetoothLockService::class.java)
        service.deleteLock(BleLockDeleteRequest(id)).enqueue(callback("解绑成功") {
            setResult(RESULT_OK)
            finish()
        })
    }

    /**
     * Shared by rename and unbind. An HTTP error or an empty body shows the code. Status 0 shows
     * the given text and then runs onSuccess. Any other status shows the server's message. No
     * progress dialog is involved.
     */
    private fun callback(success: String, onSuccess: () -> Unit) = object : Callback<BaseResponse> {
        override fun onResponse(call: Call<BaseResponse>, response: Response<BaseResponse>) {
            val body = response.body()
            if (!response.isSuccessful || body == null) {
                Toast.makeText(this@LockManagerActivity, "服务器错误 HTTP code ${response.code()}", Toast.LENGTH_LONG).show()
            } else if (body.status == 0) {
                Toast.makeText(this@LockManagerActivity, success, Toast.LENGTH_SHORT).show()
                onSuccess()
            } else {
                Toast.makeText(this@LockManagerActivity, "${body.message} (code ${body.status})", Toast.LENGTH_LONG).show()
            }
        }

        override fun onFailure(call: Call<BaseResponse>, t: Throwable) {
            // onSuccess does not run on failure.
            Toast.makeText(this@LockManagerActivity, "请求失败${t.localizedMessage}", Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Ends the scan and the lock connection together with the screen.
     */
    override fun onDestroy() {
        LockManager.stopScan()
        lockable?.destroy()
        super.onDestroy()
    }
}
