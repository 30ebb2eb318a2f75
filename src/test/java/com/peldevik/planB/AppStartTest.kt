/*
 * Robolectric tests of first launch: SplashActivity shows a non-cancelable privacy dialog, and the
 * answer decides what follows. Declining finishes the screen without storing consent. Agreeing
 * stores it and runs an update check, which leads to login when the backend answers; when the
 * backend cannot be reached, the screen finishes with a toast and starts nothing.
 */
package com.peldevik.planB

import android.content.Context
import android.view.View

import com.peldevik.planB.ui.PrivacyPolicyShowDialog
import com.peldevik.planB.ui.SplashActivity
import com.peldevik.planB.ui.login.LoginRegisterActivity
import com.peldevik.planB.web.http.RetrofitManager

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class AppStartTest : AppTest() {

    /**
     * Reads the same preferences file and key that AppTest.startAsController writes; false means
     * no consent is stored.
     */
    private fun privacyAgreed() = app.getSharedPreferences("s_PrivacyPolicyAgree", Context.MODE_PRIVATE)
        .getBoolean("k_PrivacyPolicyAgree", false)

    private fun startAndAnswerPrivacy(agree: Boolean): SplashActivity {
        assertTrue(app is App)
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        val dialog = splash.supportFragmentManager.findFragmentByTag("d_show_pp") as PrivacyPolicyShowDialog
        assertFalse(dialog.isCancelable)
        dialog.dialog!!.findViewById<View>(if (agree) R.id.tv_agree else R.id.tv_disagree).performClick()
        return splash
    }

    @Test
    fun declinePrivacyClosesTheApp() {
        val splash = startAndAnswerPrivacy(false)
        assertTrue(splash.isFinishing)
        assertFalse(privacyAgreed())
    }

    @Test
    fun agreeStoresConsentAndTheUpdateCheckLeadsToLogin() {
        val splash = startAndAnswerPrivacy(true)
        assertTrue(privacyAgreed())
        // The update check's reply comes from another thread, so the looper is run until the
        // screen finishes.
        await { splash.isFinishing }
        assertEquals(LoginRegisterActivity::class.java.name, shadowOf(splash).nextStartedActivity.component!!.className)
    }

    @Test
    fun aFailedUpdateCheckClosesTheApp() {
        // Overrides the backend address that startHost set, for this test only, so the update
        // check fails.
        RetrofitManager.URL = "http://127.0.0.1:1"
        val splash = startAndAnswerPrivacy(true)
        await { splash.isFinishing }
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("检测更新失败"))
        assertEquals(null, shadowOf(splash).nextStartedActivity)
    }
}
