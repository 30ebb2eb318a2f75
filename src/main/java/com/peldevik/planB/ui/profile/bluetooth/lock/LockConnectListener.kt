package com.peldevik.planB.ui.profile.bluetooth.lock

/**
 * onLockPower has an empty default, so implementers only need to handle connection changes.
 */
interface LockConnectListener {
    /**
     * 监听连接状态变化
     * @param success 是否连接
     */
    fun onLockConnect(success: Boolean, code: Int)

    /**
     * 监听蓝牙锁电量。
     */
    fun onLockPower(power: Int) {}
}
