/*
 * Checks the lock library's command path with Robolectric. An M3Lock is installed with a known key
 * and connected through BLEUtils, then WLSAPI commands are checked as the frames the lock received
 * and as the calls a listener got. The listener is a dynamic Proxy that records each callback's
 * name and arguments in calls, which tests wait on and read.
 */
package com.renvetix.blelibrary

import android.app.Activity
import android.bluetooth.BluetoothManager
import android.content.Context

import com.peldevik.planB.AppTest
import com.renvetix.blelibrary.inter.IBLEResponseListener
import com.renvetix.blelibrary.utils.BLEUtils
import com.renvetix.blelibrary.utils.GlobalParameterUtils

import lockdevice.M3Lock

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

import java.lang.reflect.Proxy

/**
 * The lock library's command job: WLSAPI's calls become encrypted 16-byte frames on the lock's
 * link, and the lock's encrypted replies reach the listener decoded.
 */
@RunWith(RobolectricTestRunner::class)
class WLSAPITest : AppTest() {

    /**
     * The same key goes to the lock and to GlobalParameterUtils, so both sides share it. Byte i is
     * i*7+3, giving 3, 10, 17, and so on.
     */
    private val key = ByteArray(16) { (it * 7 + 3).toByte() }
    private val calls = mutableListOf<Pair<String, List<Any?>>>()
    private lateinit var lock: M3Lock

    private fun hex(bytes: ByteArray, from: Int, to: Int) =
        bytes.copyOfRange(from, to).joinToString("") { "%02X".format(it) }

    @Before
    fun connect() {
        lock = M3Lock("BS_LOCK_01", "C1:22:33:44:55:66", key)
        lock.install(app)
        GlobalParameterUtils.getInstance().key = key
        val listener = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(IBLEResponseListener::class.java)) { _, m, args ->
            calls += m.name to (args?.toList() ?: emptyList())
            null
        } as IBLEResponseListener
        WLSAPI.addWLSCmdListener(Robolectric.buildActivity(Activity::class.java).get(), listener)
        val device = (app.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter.getRemoteDevice(lock.mac)
        BLEUtils.connectLockByBLE(app, device)
        // Returns only once the connection callback has arrived, so each test starts on an open
        // link.
        await { calls.any { it.first == "wlsBleConnectionSucceeded" } }
    }

    @Test
    fun commandsGoOutAsEncryptedFramesAndRepliesComeBackDecoded() {
        WLSAPI.GET_TOKEN(0)
        await { calls.any { it.first == "wlsGetToken" } }
        // received keeps frames in arrival order, one per command. The sizes 3 and 5 awaited below
        // therefore mean the add-password and torque frames.
        assertEquals("06010101", hex(lock.received[0], 0, 4))
        assertArrayEquals(lock.token, calls.first { it.first == "wlsGetToken" }.second[0] as ByteArray)
        assertEquals("1.2", calls.first { it.first == "wlsGetToken" }.second[1])

        WLSAPI.UNLOCK("123456")
        await { calls.any { it.first == "wlsUnlock" } }
        val unlock = lock.received.last()
        // The expected unlock frame ends with the first four bytes of the lock's token, so UNLOCK
        // must reuse the token from GET_TOKEN.
        assertEquals("050106313233343536" + hex(lock.token, 0, 4), hex(unlock, 0, 13))
        assertEquals(listOf<Any>(true, 0), calls.last().second)
        assertEquals(1, lock.unlocked)

        WLSAPI.ADD_PASSWORD("654321", "111111")
        await { lock.received.size == 3 }
        assertEquals("E1010D31313131313101363534333231", hex(lock.received.last(), 0, 16))

        WLSAPI.SET_KEY_PASSWORD("6666")
        await { calls.any { it.first == "wlsSetKeyPassword" } }
        assertEquals("6666", lock.keyPassword)

        WLSAPI.SET_MOTOR_TORQUE(WLSAPI.MOTOR_TORQUE_HIGH)
        await { lock.received.size == 5 }
        assertEquals("E8050102", hex(lock.received.last(), 0, 4))
    }

    @Test
    fun aReplyWithANonZeroStatusReachesTheListenerAsAFailure() {
        // A non-zero unlock status must reach the listener as false with that status, and the
        // lock's unlock count stays 0.
        lock.unlockStatus = 3
        WLSAPI.UNLOCK("000000")
        await { calls.any { it.first == "wlsUnlock" } }
        assertEquals(listOf<Any>(false, 3), calls.last().second)
        assertEquals(0, lock.unlocked)
    }
}
