/*
 * Drives one kind of Bluetooth smart lock through a vendor BLE library behind the app's Lockable
 * interface. init stores the MAC and a 16-byte key in the library's global parameters and
 * registers this object for callbacks. connect starts the link, and the lock's answers arrive
 * later on the IBLEResponseListener methods. A successful connection is reported to the
 * LockConnectListener and followed by a token request; the token reply asks for battery power and,
 * 1500 ms later, sets a new keypad password.
 */
package com.peldevik.planB.ui.profile.bluetooth.lock.m3

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.clj.fastble.data.BleDevice
import com.peldevik.planB.ui.profile.bluetooth.lock.LockConnectListener
import com.peldevik.planB.ui.profile.bluetooth.lock.Lockable
import com.renvetix.blelibrary.WLSAPI
import com.renvetix.blelibrary.inter.IBLEResponseListener
import com.renvetix.blelibrary.utils.BLEUtils
import com.renvetix.blelibrary.utils.GlobalParameterUtils
import java.security.SecureRandom

class M3LockHelper: Lockable, IBLEResponseListener {
    private val TAG = "M3LockHelper"
    /**
     * Used only for the delayed keypad-password command, so destroy can cancel that command if it
     * has not run yet.
     */
    private val mHandler = Handler(Looper.getMainLooper())
    private var activity: Activity? = null
    /**
     * Set only by connect after its key check passes; until then the callbacks' safe calls on it
     * do nothing.
     */
    private var lockConnectListener: LockConnectListener? = null
    override fun init(activity: Activity, mac: String, key: String?): Boolean {
        this.activity = activity
        // The MAC is stored even when the key below is missing or malformed.
        GlobalParameterUtils.getInstance().mac = mac
        // Returns before the listener is registered, so no lock callbacks reach this object.
        if (key == null) return false
        try {
            // Reads the key as 16 hex pairs, each parsed in base 16 and narrowed to a byte, so
            // "ff" becomes -1. A string that is too short, or a pair that is not hex, throws and
            // ends in the false below.
            GlobalParameterUtils.getInstance().key = byteArrayOf(
                Integer.parseInt(key.substring(0, 2), 16).toByte(),
                Integer.parseInt(key.substring(2, 4), 16).toByte(),
                Integer.parseInt(key.substring(4, 6), 16).toByte(),
                Integer.parseInt(key.substring(6, 8), 16).toByte(),
                Integer.parseInt(key.substring(8, 10), 16).toByte(),
                Integer.parseInt(key.substring(10, 12), 16).toByte(),
                Integer.parseInt(key.substring(12, 14), 16).toByte(),
                Integer.parseInt(key.substring(14, 16), 16).toByte(),
                Integer.parseInt(key.substring(16, 18), 16).toByte(),
                Integer.parseInt(key.substring(18, 20), 16).toByte(),
                Integer.parseInt(key.substring(20, 22), 16).toByte(),
                Integer.parseInt(key.substring(22, 24), 16).toByte(),
                Integer.parseInt(key.substring(24, 26), 16).toByte(),
                Integer.parseInt(key.substring(26, 28), 16).toByte(),
                Integer.parseInt(key.substring(28, 30), 16).toByte(),
                Integer.parseInt(key.substring(30), 16).toByte(),
            )
        } catch (e: Exception) {
            return false
        }
        // Registered only once the key is set; from here on every lock reply comes to the
        // callbacks in this class.
        WLSAPI.addWLSCmdListener(activity, this)
        return true
    }

    override fun connect(lock: BleDevice, lockConnectListener: LockConnectListener) {
        // Fails at once with code -1 and without storing this listener.
        if (GlobalParameterUtils.getInstance().key == null) {
            lockConnectListener.onLockConnect(false,-1)
            return
        }
        this.lockConnectListener = lockConnectListener
        // Only starts the link; the outcome comes later through wlsBleConnectionSucceeded or
        // wlsBleConnectionFailed.
        BLEUtils.connectLockByBLE(this.activity, lock.device)
    }

    override fun unlock() {
        // Sends the command only; the lock's answer arrives in wlsUnlock, which just logs it.
        WLSAPI.UNLOCK("000000")
    }

    override fun disconnect(lock: BleDevice) {
        BLEUtils.disconnectBLE(this.activity)
    }

    override fun destroy() {
        WLSAPI.removeWLSCmdListener(activity)
        BLEUtils.disconnectBLE(this.activity)
        // Drops a keypad-password post still waiting from wlsGetToken.
        mHandler.removeCallbacksAndMessages(null)
    }

    /*-------------------------------------- WLSAPI IBLEResponseListener --------------------------------------*/
    override fun wlsBleConnecting(code: Int) {
        // 连接中
        Log.d(TAG, "连接中")
    }

    override fun wlsBleConnectionSucceeded(code: Int) {
        Log.d(TAG, "连接成功")
        // Success is reported before the token exchange, so the caller hears of the connection
        // before the lock is initialised.
        lockConnectListener?.onLockConnect(true, code)
        // 获取Token
        WLSAPI.GET_TOKEN(300)
    }

    override fun wlsBleConnectionFailed(code: Int) {
        // 连接失败
        Log.e(TAG, "连接失败(code $code)")
        lockConnectListener?.onLockConnect(false, code)
    }

    override fun wlsReadLogProgress(progress: Int, openType: Int, openStatus: Int, time: Long, data: ByteArray?) {
    }

    override fun wlsReadLogStart(count: Int) {
    }

    override fun wlsUpdateLockDoorInfo(success: Boolean, code: Int) {
    }

    override fun wlsGetPower(success: Boolean, power: Int) {
        // 本地调用API后的回调
        Log.d(TAG, "获取电量：" + success + "，电量：" + power)
        // Forwards the level asked for by GET_POWER in wlsGetToken; the success flag is only
        // logged.
        lockConnectListener?.onLockPower(power)
    }

    override fun wlsSetOpenDirection(success: Boolean, code: Int) {
    }

    override fun wlsUndefinedFeedback(cmd: String?, data: ByteArray?) {
    }

    override fun wlsCmdTimeOut() {
    }

    override fun wlsDeletePassword(success: Boolean, code: Int) {
    }

    override fun wlsFingerprintCheck(success: Boolean, code: Int) {
    }

    override fun wlsSetTime(success: Boolean, code: Int) {
    }

    override fun wlsWifiStatus(success: Boolean, code: Int) {
    }

    override fun wlsRegisterFingerprint(success: Boolean, progress: Int) {
    }

    override fun wlsSetWifiPassword(success: Boolean, code: Int) {
    }

    override fun wlsSetMotorTorque(success: Boolean, code: Int) {
    }

    override fun wlsChangePassword(success: Boolean, code: Int) {
    }

    override fun wlsPauseUnlock(success: Boolean, code: Int) {
    }

    override fun wlsSetWifiName(success: Boolean, code: Int) {
    }

    override fun wlsGetLockStatus(status: Int) {
        //门锁状态
    }

    override fun wlsQueryFingerprint(number: Int) {
    }

    override fun wlsWriteCardResult(success: Boolean, code: Int, id: Long) {
    }

    override fun wlsResetCloseLock(success: Boolean, code: Int) {
    }

    override fun wlsRegisterFingerprintSuccess(success: Boolean, code: Int, id: Int) {
    }

    override fun wlsRegisterFingerprintStatus(success: Boolean, code: Int) {
    }

    override fun wlsDeleteCardById(success: Boolean, code: Int) {
    }

    override fun wlsSetLockDelay(success: Boolean, code: Int) {
    }

    override fun wlsResetDevice(success: Boolean, code: Int) {
    }

    override fun wlsSetKeyPassword(success: Boolean, code: Int) {
    }

    /**
     * Power is requested first. The key-password command is posted 1500 ms later on the main
     * looper, so the two commands are not sent back to back. Each lock gets a random keypad
     * password that nobody is told, so the lock opens only through the app.
     */
    override fun wlsGetToken(token: ByteArray, version: String) {
        // 初始化数据，同步到门锁
        WLSAPI.GET_POWER(300)
        // Runs on the main looper 1500 ms after the token arrives, unless destroy clears it first.
        mHandler.postDelayed({
            Log.d(TAG, "准备修改按键密码")
            // nextInt(10000) gives 0 to 9999 and %04d pads it, so 42 is sent as 0042, always four
            // digits.
            WLSAPI.SET_KEY_PASSWORD(String.format("%04d", SecureRandom().nextInt(10000)))
        }, 1500)
    }

    override fun wlsWriteCardMode(success: Boolean, code: Int) {
    }

    override fun wlsLock(success: Boolean, code: Int) {
    }

    override fun wlsResetFingerprint(success: Boolean, code: Int) {
    }

    override fun wlsDeleteFingerprint(success: Boolean, code: Int) {
    }

    override fun wlsUnlock(success: Boolean, code: Int) {
        // The unlock result is only logged, not passed to the listener.
        Log.d(TAG, "开锁：" + success + "，code：" + code)
    }
}
