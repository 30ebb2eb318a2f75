package com.peldevik.planB.ui.profile.bluetooth.lock

/**
 * Lock type codes stored in BluetoothLock.type; M3 is the default for new instances.
 */
val BLUETOOTH_LOCK_TYPE_M3 = "2"
val BLUETOOTH_LOCK_TYPE_B1 = "1"
