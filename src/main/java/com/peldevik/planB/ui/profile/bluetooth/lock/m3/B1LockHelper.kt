/*
 * Drives a Bluetooth LE lock through the FastBle BleManager singleton. connect() opens a GATT link
 * and subscribes to a notify characteristic, then runs a handshake in which each reply decides the
 * next write. The flags checkInitKey and checkInitPassword record which retry or stage of the key
 * and password checks is active, and every reply is routed by its first byte. A successful
 * password reply starts a battery subscription and tells the LockConnectListener the lock is
 * ready. write() needs currentDevice, so commands only go out after onConnectSuccess has stored
 * it, and delayed steps run on a main-thread Handler that destroy() clears.
 */
package com.peldevik.planB.ui.profile.bluetooth.lock.m3

import android.app.Activity
import android.bluetooth.BluetoothGatt
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.widget.Toast

import com.clj.fastble.BleManager
import com.clj.fastble.callback.BleGattCallback
import com.clj.fastble.callback.BleNotifyCallback
import com.clj.fastble.callback.BleWriteCallback
import com.clj.fastble.data.BleDevice
import com.clj.fastble.exception.BleException
import com.peldevik.planB.ui.profile.bluetooth.lock.LockConnectListener
import com.peldevik.planB.ui.profile.bluetooth.lock.Lockable

/**
 * Holds one current device and one listener at a time, so a second connect() replaces both.
 */
class B1LockHelper : Lockable {

    /**
     * Set by init() and used only as the context for failure Toasts; it stays null if init() was
     * never called.
     */
    private var activity: Activity? = null
    private var lockConnectListener: LockConnectListener? = null
    /**
     * Set in onConnectSuccess and cleared on connect failure; write() silently does nothing while
     * it is null.
     */
    private var currentDevice: BleDevice? = null
    /**
     * Bound to the main looper, so the delayed handshake start and the battery subscription run on
     * the main thread.
     */
    private val mHandler = Handler(Looper.getMainLooper())
    /**
     * While true, an accepted 0x59 key reply leads to modifyKey() and a rejected one gets a single
     * retry after the flag is cleared.
     */
    private var checkInitKey = true
    /**
     * Same pattern for the 0x60 password reply: while true, a rejection clears it and retries
     * once; it is set back to true when the password stage begins.
     */
    private var checkInitPassword = true

    companion object {
        private const val TAG = "B1LockHelper"

        private const val WriteServiceUUID = ""

        private const val NotifyServiceUUID = ""

        private const val BatteryLevelServiceUUID = ""

        private const val WriteCharacteristicUUID = ""

        private const val NotifyCharacteristicUUID = ""

        private const val BatteryLevelCharacteristicUUID = ""

        /**
         * 字节数组转16进制字符串
         */
        fun byteToHex(bytes: ByteArray): String {
            // Formats each byte in array order and joins the pieces; used only for log lines, and
            // an empty array gives an empty result.
            val stringBuilder = StringBuilder()
            var tmp: String
            for (i in bytes.indices) {
                tmp = String.format("", bytes[i])
                stringBuilder.append(tmp)
            }
            return stringBuilder.toString()
        }
    }

    /**
     * Only stores the activity for later Toasts; mac and key are not used here and the result is
     * always true.
     */
    override fun init(activity: Activity, mac: String, key: String?): Boolean {
        this.activity = activity
        return true
    }

    /**
     * The listener is stored in the field, which battery updates use, and is also captured by the
     * callbacks below, which report through the parameter directly.
     */
    override fun connect(lock: BleDevice, lockConnectListener: LockConnectListener) {
        this.lockConnectListener = lockConnectListener
        BleManager.getInstance().connect(
                lock,
                object : BleGattCallback() {
                    override fun onStartConnect() {
                    }

                    override fun onConnectFail(
                            bleDevice: BleDevice?,
                            exception: BleException
                    ) {
                        Log.e(TAG, "")
                        // Clearing the device makes later write() and unlock() calls no-ops until
                        // a new connection succeeds.
                        currentDevice = null
                        lockConnectListener.onLockConnect(false, exception.code)
                    }

                    override fun onConnectSuccess(
                            bleDevice: BleDevice,
                            gatt: BluetoothGatt?,
                            status: Int
                    ) {
                        Log.d(TAG, "")
                        // Must be stored before the first write, since write() reads
                        // currentDevice; the subscription below is what lets the handshake replies
                        // arrive.
                        currentDevice = bleDevice
                        // 开始订阅执行
                        BleManager.getInstance().notify(
                                bleDevice,
                                NotifyServiceUUID,
                                NotifyCharacteristicUUID,
                                object : BleNotifyCallback() {
                                    override fun onNotifySuccess() {
                                        Log.d(TAG, "订阅普通通知成功")
                                        // The first write waits 100 ms after the subscription
                                        // succeeds; checkInitKey is reset here, but
                                        // checkInitPassword keeps whatever value an earlier run
                                        // left.
                                        mHandler.postDelayed(object : Runnable {
                                            override fun run() {
                                                checkInitKey = true
                                                Log.d(TAG, "")
                                                write(byteArrayOf())
                                            }
                                        }, 100)
                                    }

                                    override fun onNotifyFailure(
                                            exception: BleException?
                                    ) {
                                        Log.e(TAG, "")
                                        // A failed subscription reports false with the library's
                                        // error code, or -1 when no exception object is supplied.
                                        lockConnectListener.onLockConnect(false, exception?.code ?: -1)
                                    }

                                    override fun onCharacteristicChanged(data: ByteArray) {

                                        Log.v(TAG, "Receive data " + byteToHex(data))
                                        // Byte two equal to 0xf0 means success for every handled
                                        // opcode; any other first byte is ignored and the reply
                                        // has no effect.
                                        when (data[0]) {
                                            0x60.toByte() ->
                                            {
                                                // Success ends the handshake: the battery
                                                // subscription is scheduled and the listener gets
                                                // true with the status captured from
                                                // onConnectSuccess; both branches report the same
                                                // result and differ only in the log line.
                                                if (data[1] == 0xf0.toByte()) {
                                                    // 发送订阅电池
                                                    notifyBattery(bleDevice)
                                                    if (checkInitPassword) {
                                                        Log.i(TAG, "初始物理密码修改成功，开始！")
                                                        lockConnectListener.onLockConnect(true, status)
                                                    } else {
                                                        Log.i(TAG, "自定义物理密码修改成功，开始！")
                                                        lockConnectListener.onLockConnect(true, status)
                                                    }

                                                } else {
                                                    // First rejection clears the flag and writes once
                                                    // more; a second rejection, with the flag already
                                                    // false, reports false with -1 and shows a Toast.
                                                    if (checkInitPassword) {
                                                        Log.d(TAG, "")
                                                        checkInitPassword = false
                                                        write(byteArrayOf())
                                                    } else {
                                                        Log.e(TAG, "")
                                                        lockConnectListener.onLockConnect(false, -1)
                                                        Toast.makeText(activity, "", Toast.LENGTH_LONG).show()
                                                    }
                                                }
                                            }
                                            0x59.toByte() -> {
                                                // Typical run: 0x59 0xf0 with checkInitKey true
                                                // calls modifyKey(), 0x58 0xf0 clears the flag and
                                                // writes again, the next 0x59 0xf0 takes the else
                                                // branch and starts the password stage, and 0x60
                                                // 0xf0 finishes with true.
                                                if (data[1] == 0xf0.toByte()) {
                                                    //如果还没有修改初始key
                                                    if (checkInitKey) {
                                                        Log.d(TAG, "")
                                                        modifyKey()
                                                    } else {
                                                        //前面都修改好了，应该去修改物理密码了
                                                        Log.d(TAG, "")
                                                        // Setting this back to true gives the password stage
                                                        // its one retry again, even if an earlier run left
                                                        // it false.
                                                        checkInitPassword = true //确定物理密码状体
                                                        write(byteArrayOf())
                                                    }
                                                } else {
                                                    // Rejection with the flag still true clears it and
                                                    // writes once more; with the flag already false it
                                                    // reports false with -1 and shows a Toast.
                                                    if (checkInitKey) {
                                                        Log.d(TAG, "")
                                                        checkInitKey = false
                                                        write(byteArrayOf())
                                                    } else {
                                                        Log.e(TAG, "")
                                                        Toast.makeText(activity, "", Toast.LENGTH_LONG)
                                                            .show()
                                                        lockConnectListener.onLockConnect(false, -1)
                                                    }
                                                }
                                            }
                                            0x58.toByte() -> {
                                                //key修改成功
                                                if (data[1] == 0xf0.toByte()) {
                                                    // Clearing checkInitKey first means the 0x59 reply
                                                    // to the write below advances to the password stage
                                                    // instead of calling modifyKey() again.
                                                    Log.d(TAG, "key修改成功，准备校验自定义key")
                                                    checkInitKey = false
                                                    write(byteArrayOf())
                                                } else {
                                                    //key修改失败
                                                    Log.e(TAG, "")
                                                    Toast.makeText(activity, "", Toast.LENGTH_LONG).show()
                                                    // A failed key change has no retry path and reports
                                                    // false with -1 whatever either flag holds.
                                                    lockConnectListener.onLockConnect(false, -1)
                                                }
                                            }
                                        }
                                    }
                                })
                    }

                    override fun onDisConnected(
                            isActiveDisConnected: Boolean,
                            bleDevice: BleDevice?,
                            gatt: BluetoothGatt?,
                            status: Int
                    ) {
                    }
                })
    }

    /**
     * Its reply arrives as opcode 0x58 and is handled in the notification callback inside
     * connect().
     */
    private fun modifyKey() {
        write(byteArrayOf())
    }


    private fun notifyBattery(bleDevice: BleDevice) {
        // Runs 1 s after a successful password reply; it is scheduled on every such reply, so
        // repeated 0x60 successes subscribe again.
        mHandler.postDelayed(object : Runnable {
            override fun run() {
                BleManager.getInstance().notify(
                        bleDevice,
                        BatteryLevelServiceUUID,
                        BatteryLevelCharacteristicUUID,
                        object : BleNotifyCallback() {
                            override fun onNotifySuccess() {
                                Log.d(TAG, "订阅电池通知成功")
                            }

                            override fun onNotifyFailure(
                                    exception: BleException?
                            ) {
                                Log.e(TAG, "")
                            }

                            override fun onCharacteristicChanged(data: ByteArray) {
                                Log.d(TAG, "Receive battery data " + byteToHex(data))
                                // The first byte is a signed Kotlin Byte converted to Int, so 0x64
                                // gives 100 while 0xC8 gives -56; this uses the field listener, so
                                // nothing is reported if it is null.
                                lockConnectListener?.onLockPower(data[0].toInt())
                            }
                        })
            }
        }, 1000)
    }

    /**
     * Goes through write(), so it does nothing unless a device is currently stored; no reply
     * opcode for it is handled in the notification callback.
     */
    override fun unlock() {
        write(byteArrayOf())
    }

    private fun write(data: ByteArray) {
        // The outcome is only logged; neither success nor failure reaches the listener.
        currentDevice?.let {
            Log.v(TAG, "Begin to write " + byteToHex(data))
            BleManager.getInstance().write(
                    it,
                    WriteServiceUUID,
                    WriteCharacteristicUUID,
                    data,
                    object : BleWriteCallback() {
                        override fun onWriteSuccess(
                                current: Int,
                                total: Int,
                                justWrite: ByteArray?
                        ) {
                            Log.v(TAG, "Write " + total + " data")
                        }

                        override fun onWriteFailure(
                                exception: BleException?
                        ) {
                            Log.e(TAG, "Write error")
                        }
                    })
        }
    }

    /**
     * Disconnects only the given device; currentDevice and both flags keep their values.
     */
    override fun disconnect(lock: BleDevice) {
        BleManager.getInstance().disconnect(lock)
    }

    override fun destroy() {
        // Disconnects every device held by the BleManager singleton, not only this lock, then
        // destroys the manager.
        BleManager.getInstance().disconnectAllDevice()
        BleManager.getInstance().destroy()
        // Drops a still-pending handshake start or battery subscription so neither runs after the
        // manager is destroyed.
        mHandler.removeCallbacksAndMessages(null)
    }
}
