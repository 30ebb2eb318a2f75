package com.peldevik.planB

import android.content.Context
import android.os.Looper
import android.view.View

import com.peldevik.planB.ui.PrivacyPolicyShowDialog
import com.peldevik.planB.ui.SplashActivity
import com.peldevik.planB.web.http.RetrofitManager

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class AppStartTest {

    init {
        Await
    }

    private fun privacyAgreed() = RuntimeEnvironment.getApplication()
        .getSharedPreferences("s_PrivacyPolicyAgree", Context.MODE_PRIVATE)
        .getBoolean("k_PrivacyPolicyAgree", false)

    @Test
    fun declinePrivacyClosesTheApp() {
        assertTrue(RuntimeEnvironment.getApplication() is App)
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        val dialog = splash.supportFragmentManager.findFragmentByTag("d_show_pp") as PrivacyPolicyShowDialog
        assertFalse(dialog.isCancelable)
        dialog.dialog!!.findViewById<View>(R.id.tv_disagree).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(splash.isFinishing)
        assertFalse(privacyAgreed())
    }

    @Test
    fun agreeStoresConsentThenAFailedUpdateCheckCloses() {
        RetrofitManager.URL = "http://127.0.0.1:1"
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        val dialog = splash.supportFragmentManager.findFragmentByTag("d_show_pp") as PrivacyPolicyShowDialog
        dialog.dialog!!.findViewById<View>(R.id.tv_agree).performClick()
        assertTrue(privacyAgreed())
        Await.until { splash.isFinishing }
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("检测更新失败"))
    }
}
