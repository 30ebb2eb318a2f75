/*
 * Wraps the shared BleManager to scan for BLE devices and turn them into BluetoothLock values.
 * init must run first, since it sets up the manager with the application context and its retry and
 * timeout settings. scan passes each found device to the listener and then reports the end, and
 * the scan callbacks keep a flag that stopScan checks.
 */
package com.peldevik.planB.ui.profile.bluetooth.lock

import android.app.Activity

import com.clj.fastble.BleManager
import com.clj.fastble.callback.BleScanCallback
import com.clj.fastble.data.BleDevice

object LockManager {

    /**
     * Set true when a scan starts and false once it finishes, so stopScan cancels only while this
     * is true.
     */
    private var isScanning: Boolean = false
    private var currentConnectLock: BluetoothLock? = null

    fun init(activity: Activity) {
        BleManager.getInstance().init(activity.application)
        // Reconnects up to 3 times, 5000 ms apart, and times out operations after 5000 ms.
        BleManager.getInstance()
                .enableLog(true)
                .setReConnectCount(3, 5000)
                .setOperateTimeout(5000)
    }

    fun isBleEnable(): Boolean {
        return BleManager.getInstance().isBlueEnable
    }

    fun scan(onLockFoundListener: OnLockFoundListener) {
        BleManager.getInstance().scan(object : BleScanCallback() {
            override fun onScanStarted(success: Boolean) {
                isScanning = true
            }

            override fun onScanning(bleDevice: BleDevice) {
                onLockFoundListener.onLockFound(bleDevice)
            }

            override fun onScanFinished(scanResultList: MutableList<BleDevice>?) {
                onLockFoundListener.onFinished()
                isScanning = false
            }
        })
    }

    fun stopScan() {
        if (isScanning) BleManager.getInstance().cancelScan()
    }

    interface OnLockFoundListener {
        fun onLockFound(lock: BleDevice)
        fun onFinished()
    }

    // Devices whose name starts with "LOCK" are B1 locks; all others, including unnamed ones, are M3.
    fun toBluetoothLock(lock: BleDevice): BluetoothLock {
        return BluetoothLock(
                name = lock.name,
                mac = lock.mac,
                type = lock.name?.toUpperCase()?.let {
                    // Upper-casing first makes the match ignore case, so "lock_01" yields B1.
                    if (it.startsWith("LOCK")) BLUETOOTH_LOCK_TYPE_B1 else BLUETOOTH_LOCK_TYPE_M3
                } ?: BLUETOOTH_LOCK_TYPE_M3)
    }
}
