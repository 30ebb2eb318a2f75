/*
 * Lets the user pick one of their Bluetooth locks, connect to it and submit a plan, or re-lock an
 * existing plan. onCreate chooses the mode: re-lock mode takes the lock from the intent, while
 * normal mode fetches the user's locks from the server and preselects one; the selection dialog
 * reports back through onLockClick. Connecting runs checkPermission, then checkBleEnable, then
 * LockManager.scan, and onRequestPermissionsResult and onActivityResult re-enter that chain after
 * the system prompts. onLockFound matches scanned devices against the selected lock's MAC, builds
 * a helper for the lock type and connects. The methods share currentSelectLock, bluetoothLocks and
 * lockable.
 */
package com.peldevik.planB.ui.plan.lock

import android.Manifest
import android.app.Activity
import android.app.ProgressDialog
import android.bluetooth.BluetoothAdapter
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.util.Log
import android.view.Menu
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import androidx.core.content.PermissionChecker
import com.clj.fastble.data.BleDevice
import com.peldevik.planB.R
import com.peldevik.planB.ui.plan.forget.AbsCodeActivity
import com.peldevik.planB.ui.plan.picture.PlanTipsFragment
import com.peldevik.planB.ui.profile.bluetooth.lock.BLUETOOTH_LOCK_TYPE_M3
import com.peldevik.planB.ui.profile.bluetooth.lock.BleLockListResponse
import com.peldevik.planB.ui.profile.bluetooth.lock.BluetoothLock
import com.peldevik.planB.ui.profile.bluetooth.lock.LockBatteryView
import com.peldevik.planB.ui.profile.bluetooth.lock.LockConnectListener
import com.peldevik.planB.ui.profile.bluetooth.lock.LockManager
import com.peldevik.planB.ui.profile.bluetooth.lock.Lockable
import com.peldevik.planB.ui.profile.bluetooth.lock.NewLockAddDialog
import com.peldevik.planB.ui.profile.bluetooth.lock.m3.B1LockHelper
import com.peldevik.planB.ui.profile.bluetooth.lock.m3.M3LockHelper
import com.peldevik.planB.user.CommonRequest
import com.peldevik.planB.user.UserManager
import com.peldevik.planB.web.http.BluetoothLockService
import com.peldevik.planB.web.http.RetrofitManager
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Acts as its own click handler, scan listener (onLockFound, onFinished) and selection-dialog
 * listener (onLockClick).
 */
class BluetoothLockCreateActivity : AbsCodeActivity(), View.OnClickListener,
    LockManager.OnLockFoundListener, NewLockAddDialog.OnLockClickListener {

    private var lockSelectTextView: TextView? = null
    private var lockNameTextView: TextView? = null
    private var emptyTextView: TextView? = null
    private var loadingView: View? = null
    private var contentLayoutView: View? = null
    private var contentPanelView: View? = null
    /**
     * These views are updated from the connect listener's callbacks in onLockFound, always through
     * runOnUiThread.
     */
    internal var lockStatusTextView: TextView? = null
    internal var connectLockTextView: TextView? = null
    internal var lockBatteryView: LockBatteryView? = null
    internal var lockBatteryTextView: TextView? = null

    /**
     * Stays null until the list request succeeds with status 0; while it is null the select button
     * does nothing.
     */
    private var bluetoothLocks: List<BluetoothLock>? = null

    private var dialog: BluetoothLockSelectDialog? = null

    /**
     * Assigned as soon as a scanned device matches, before init and connect run, so non-null does
     * not by itself mean the lock is connected.
     */
    private var lockable: Lockable? = null

    /**
     * True only while lockable reports the selected lock connected; unlocking needs it.
     */
    private var lockConnected = false

    /**
     * The selected lock comes from the intent in re-lock mode, from the server list or from the
     * dialog otherwise; when it is null, showLockDetail hides the content panel.
     */
    private var currentSelectLock: BluetoothLock? = null

    /**
     * Kept in a field so that onFinished can close the scan dialog opened in checkBleEnable.
     */
    private var lockProgressDialog: ProgressDialog? = null

    override fun getLayoutId(): Int {
        return R.layout.activity_bluetooth_lock_plan
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)


        supportActionBar?.title = "蓝牙锁"

        lockSelectTextView = findViewById(R.id.tv_lock_select)
        lockNameTextView = findViewById(R.id.tv_lock_name)
        emptyTextView = findViewById(R.id.tv_empty)
        loadingView = findViewById(R.id.pb_loading)
        contentLayoutView = findViewById(R.id.cl_content)
        contentPanelView = findViewById(R.id.contentPanel)
        lockStatusTextView = findViewById(R.id.tv_lock_status)
        connectLockTextView = findViewById(R.id.tv_connect_lock)
        lockBatteryView = findViewById(R.id.lb_battery)
        lockBatteryTextView = findViewById(R.id.tv_lock_battery)
        // Both views stay hidden until re-lock mode or the list result decides which one to show.
        contentLayoutView?.visibility = View.GONE
        emptyTextView?.visibility = View.GONE

        val lockNameModify = findViewById<View>(R.id.tv_lock_name_modify)
        lockNameModify.visibility = View.INVISIBLE

        // Re-lock mode skips the network request and hides the selection controls; if the
        // "again_lock" extra is missing, currentSelectLock stays null and the panel is hidden.
        if (intent.getBooleanExtra("lock_again", false)) {
            contentLayoutView?.visibility = View.VISIBLE
            loadingView?.visibility = View.GONE
            val title = findViewById<View>(R.id.tv_lock_select_title)
            title.visibility = View.GONE
            val tipsIcon = findViewById<View>(R.id.iv_lock_plan_tips)
            tipsIcon.visibility = View.GONE
            lockSelectTextView?.visibility = View.GONE
            currentSelectLock = intent.getParcelableExtra("again_lock")

            findViewById<TextView>(R.id.btn_submit_lock)?.text = "重新上锁完成"

            showLockDetail()
        } else {
            list()
        }
    }

    /**
     * Requests the lock list for the current user id, sending an empty string when no user is set.
     * Every failure path (network error, non-2xx response, nonzero status) hides the spinner and
     * shows the empty view with a toast.
     */
    fun list() {
        val lockService = RetrofitManager.createService(RetrofitManager.URL, BluetoothLockService::class.java)
        lockService.lockList(
            CommonRequest(
                userId = (UserManager.user?.userId ?: "")
            )
        ).enqueue(object : Callback<BleLockListResponse> {
            override fun onFailure(call: Call<BleLockListResponse>, t: Throwable) {
                loadingView?.visibility = View.GONE
                emptyTextView?.visibility = View.VISIBLE
                Toast.makeText(this@BluetoothLockCreateActivity, "请求失败${t.localizedMessage}", Toast.LENGTH_LONG)
                    .show()
            }

            override fun onResponse(
                call: Call<BleLockListResponse>,
                response: Response<BleLockListResponse>
            ) {
                loadingView?.visibility = View.GONE

                if (response.isSuccessful) {
                    // A successful response without a body throws here.
                    val body = response.body()!!
                    if (body.status == 0) {
                        contentLayoutView?.visibility = View.VISIBLE
                        bluetoothLocks = body.data
                        // Preselect the first lock that is not yet bound to a plan
                        currentSelectLock = bluetoothLocks?.firstOrNull {
                            it.planCode.isNullOrBlank()
                        }
                        showLockDetail()
                    } else {
                        emptyTextView?.visibility = View.VISIBLE
                        // The literal 1 has the same value as Toast.LENGTH_LONG.
                        Toast.makeText(this@BluetoothLockCreateActivity, "${body.message} (code ${body.status})", 1).show()
                    }
                } else {
                    Log.e(
                        TAG,
                        "onResponse failure ${response.code()}"
                    )
                    emptyTextView?.visibility = View.VISIBLE
                    Toast.makeText(
                        this@BluetoothLockCreateActivity,
                        "服务器错误 HTTP code ${response.code()}",
                        1
                    ).show()
                }
            }
        })
    }

    /**
     * Closes the selection dialog first, then replaces the selection and refreshes the labels.
     */
    override fun onLockClick(lockClick: BluetoothLock) {
        // A dialog the system restored after a recreation is not in the field, so it is found by
        // its tag.
        (dialog ?: supportFragmentManager.findFragmentByTag("d_lock_select") as? BluetoothLockSelectDialog)?.dismiss()
        if (lockClick.mac != currentSelectLock?.mac) {
            // The link, if any, is to the previous lock: the new one has to be connected first.
            lockConnected = false
            lockStatusTextView?.text = "未连接"
            connectLockTextView?.visibility = View.VISIBLE
        }
        currentSelectLock = lockClick
        showLockDetail()
    }

    /**
     * Only sets text from the selected lock's name and never resets the connection or battery
     * views (onLockClick resets the connection views for another lock). A null selection hides
     * the panel instead.
     */
    private fun showLockDetail() {
        if (currentSelectLock != null) {
            lockSelectTextView?.let {
                it.text = "蓝牙锁  " + currentSelectLock!!.name
            }
            lockNameTextView?.text = currentSelectLock!!.name
        } else {
            contentPanelView?.visibility = View.GONE
        }
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.tv_lock_select -> {
                if (bluetoothLocks != null) {
                    // The dialog is built from the current list and stored so that onLockClick can
                    // dismiss it.
                    dialog = BluetoothLockSelectDialog(bluetoothLocks!!)
                    dialog?.show(supportFragmentManager, "d_lock_select")
                }
            }
            R.id.btn_submit_lock -> {
                val builder = AlertDialog.Builder(this)
                // The confirmation dialog must be acknowledged before anything is submitted.
                // Cancel simply closes it.
                builder.setMessage("使用蓝牙设备创建的计划如果出现问题，可以在计划开始后5分钟内，点击“开锁”按钮中的“提前开锁”直接开锁，此过程不消耗道具")
                    .setPositiveButton(android.R.string.ok) { dialog, which ->
                        dialog.dismiss()
                        // Submits only when a lock is selected. The share code and plan id come
                        // from the extras and are null if they were not passed.
                        currentSelectLock?.let {
                            commitPlan(
                                this,
                                lockAgain = intent.getBooleanExtra("lock_again", false),
                                shareCode = intent.getStringExtra("share_code"),
                                planCode = it.mac,
                                planId = intent.getStringExtra("plan_id")
                            )
                        }
                    }.setNegativeButton(android.R.string.cancel) { dialog, which ->
                        dialog.dismiss()
                    }
                builder.create().show()
            }
            R.id.iv_open_lock -> {
                // Unlocking needs a helper created by onLockFound that has connected the selected
                // lock. Before that, only a toast is shown.
                if (lockable == null || !lockConnected) {
                    Toast.makeText(this, "请先确保设备已连接", Toast.LENGTH_LONG).show()
                } else {
                    lockable?.unlock()
                }
            }
            R.id.tv_connect_lock -> {
                checkPermission()
            }
            R.id.iv_lock_plan_tips -> {
                PlanTipsFragment.show(
                    "1.首先需要准备一个蓝牙锁，并在“我的蓝牙锁”中绑定设备",
                    "2.根据需求创建一个上锁计划（可选“卡牌模式”或“时间模式”），并在“锁详情”界面检查无误后点击“下一步”",
                    "3.在“蓝牙锁”界面中选择蓝牙锁并点击“连接设备”，连接成功后将想锁的物品或钥匙放入蓝牙锁并上锁，完成后点击“上锁完成”",
                    "4.当上锁计划完成后，点击计划中的“开锁”即可连接蓝牙锁开锁",
                    supportFragmentManager
                )
            }
        }
    }

    private fun checkPermission() {
        // If either location permission is not granted (denied, or refused through app-ops), both
        // are requested under request code 200;
        // otherwise the flow moves straight to the Bluetooth check.
        if (PermissionChecker.checkSelfPermission(
                this,
                Manifest.permission.ACCESS_COARSE_LOCATION
            ) != PermissionChecker.PERMISSION_GRANTED ||
            PermissionChecker.checkSelfPermission(
                this,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) != PermissionChecker.PERMISSION_GRANTED
        ) {
            ActivityCompat.requestPermissions(
                this,
                arrayOf(
                    android.Manifest.permission.ACCESS_COARSE_LOCATION,
                    android.Manifest.permission.ACCESS_FINE_LOCATION
                ), 200
            )
        } else {
            checkBleEnable()
        }
    }

    private fun checkBleEnable() {
        // When Bluetooth is off, the system enable prompt is launched with request code 300 and
        // the flow resumes in onActivityResult. When it is on, the scan starts behind a progress
        // dialog.
        if (!LockManager.isBleEnable()) {
            val enableBluetoothIntent =
                Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
            startActivityForResult(enableBluetoothIntent, 300)
        } else {
            lockProgressDialog = ProgressDialog.show(this, "正在操作", "")
            LockManager.scan(this)
        }
    }

    /**
     * Called for every scanned device. Devices whose MAC differs from the selected lock are
     * ignored, and scanning stops at the first match.
     */
    override fun onLockFound(lock: BleDevice) {
        if (lock.mac == currentSelectLock?.mac) {
            LockManager.stopScan()
            lockable?.destroy()
            lockConnected = false

            // The M3 type gets M3LockHelper, and every other type, including null, gets
            // B1LockHelper.
            if (currentSelectLock?.type == BLUETOOTH_LOCK_TYPE_M3) {
                lockable = M3LockHelper()
            } else {
                lockable = B1LockHelper()
            }

            if (currentSelectLock?.mac != null) {
                // init receives the MAC and the stored token. A false result skips connecting and
                // shows the support toast instead.
                if (lockable?.init(
                        this,
                        currentSelectLock?.mac!!,
                        currentSelectLock?.token
                    ) == true
                ) {
                    // This local dialog covers only the connect attempt and is separate from the
                    // scan dialog in lockProgressDialog.
                    val dialog = ProgressDialog.show(this, "正在处理", "")
                    lockable?.connect(lock, object : LockConnectListener {
                        override fun onLockConnect(success: Boolean, code: Int) {
                            // runOnUiThread keeps the view updates on the main thread whichever
                            // thread delivers the callback.
                            runOnUiThread {
                                dialog.dismiss()
                                lockConnected = success
                                if (success) {
                                    lockStatusTextView?.text = "已连接"
                                    connectLockTextView?.visibility = View.GONE
                                } else {
                                    lockStatusTextView?.text = "未连接"
                                    connectLockTextView?.visibility = View.VISIBLE
                                }
                            }
                        }

                        override fun onLockPower(power: Int) {
                            runOnUiThread {
                                // The percentage is converted to a fraction for the view; for
                                // example, power 75 gives 0.75 and the label "75%".
                                lockBatteryView?.batteryLevel = power / 100.0f
                                lockBatteryTextView?.text = "$power%"
                                lockBatteryView?.visibility = View.VISIBLE
                                lockBatteryTextView?.visibility = View.VISIBLE
                            }
                        }
                    })
                } else {
                    Toast.makeText(this, "设备出现问题，请联系客服", Toast.LENGTH_LONG)
                        .show()
                }
            }
        }
    }

    /**
     * Called when scanning ends and closes the scan dialog whether or not a lock matched.
     */
    override fun onFinished() {
        lockProgressDialog?.dismiss()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == 200) {
            // Only the first result is checked, which is coarse location given the order used in
            // checkPermission. On a grant the flow continues to the Bluetooth check.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                checkBleEnable()
            } else {
                Toast.makeText(this, "需要定位权限才能扫描蓝牙锁", Toast.LENGTH_SHORT).show()
            }
        }
    }

    override fun onDestroy() {
        LockManager.stopScan()
        lockable?.destroy()
        super.onDestroy()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Code 300 matches the enable request in checkBleEnable. On RESULT_OK the whole chain
        // restarts from checkPermission, which then reaches the scan.
        if (requestCode == 300) {
            if (resultCode == Activity.RESULT_OK) {
                checkPermission()
            } else {
                Toast.makeText(this, "蓝牙未启动", Toast.LENGTH_SHORT).show()
            }
        }
    }

    companion object {
        private const val TAG = "LockCreateActivity"

        /**
         * Writes the extras that onCreate and the submit button read. The lock is only read when
         * lockAgain is true.
         */
        fun start(
            activity: Activity,
            shareCode: String,
            planId: String,
            lockAgain: Boolean,
            lock: BluetoothLock? = null
        ) {
            val intent = Intent(activity, BluetoothLockCreateActivity::class.java)
            intent.putExtra("share_code", shareCode)
            intent.putExtra("lock_again", lockAgain)
            intent.putExtra("plan_id", planId)
            intent.putExtra("again_lock", lock)
            activity.startActivity(intent)
        }
    }

    /**
     * Returning true without inflating anything gives an options menu with no items.
     */
    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        return true
    }
}
