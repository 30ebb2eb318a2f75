package com.peldevik.planB

import android.os.Looper

import org.robolectric.Shadows.shadowOf

/**
 * Runs the main looper until a condition holds: Retrofit's callbacks come from OkHttp's threads
 * and are posted to the main looper.
 */
object Await {
    init {
        // The host is Robolectric on a JVM: Retrofit picks its Android platform, which delivers
        // callbacks on the main looper as on a device, only under the Android VM's name.
        System.setProperty("java.vm.name", "Dalvik")
    }


    fun until(timeoutMs: Long = 10000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            check(System.currentTimeMillis() < end) { "condition not met in $timeoutMs ms" }
            Thread.sleep(20)
        }
    }
}
