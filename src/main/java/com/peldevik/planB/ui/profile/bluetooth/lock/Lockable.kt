package com.peldevik.planB.ui.profile.bluetooth.lock

import android.app.Activity

import com.clj.fastble.data.BleDevice

/**
 * A Bluetooth lock the app can talk to, whatever its type (M3LockHelper, B1LockHelper).
 */
interface Lockable {
    /**
     * Prepares the helper for the lock with this MAC and key; false when the key is unusable.
     */
    fun init(activity: Activity, mac: String, key: String?): Boolean

    fun connect(lock: BleDevice, lockConnectListener: LockConnectListener)

    fun unlock()

    fun disconnect(lock: BleDevice)

    fun destroy()
}
