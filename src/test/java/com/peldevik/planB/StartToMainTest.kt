/*
 * Follows the app from SplashActivity to MainActivity under Robolectric. It covers the update
 * check and APK download with its MD5 check and failures, registration with area code and inviter,
 * SMS login including an unknown number and a wrong code, the agreement pages, nickname change,
 * logout, and sessions the backend no longer accepts. splashAfterConsent() writes the privacy
 * consent before building the splash. loginScreen() and settings() build on it, or on
 * startLoggedIn(), to reach the screen a test starts from. Results are checked in screens, toasts
 * and started intents, in UserManager's token and user, and against the backend through call().
 */
package com.peldevik.planB

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView

import com.peldevik.planB.ui.SplashActivity
import com.peldevik.planB.ui.login.AreaCodeSelectActivity
import com.peldevik.planB.ui.login.LoginHelperActivity
import com.peldevik.planB.ui.login.LoginPhoneActivity
import com.peldevik.planB.ui.login.LoginRegisterActivity
import com.peldevik.planB.ui.login.VerificationActivity
import com.peldevik.planB.ui.profile.NameActivity
import com.peldevik.planB.ui.profile.RoleManager
import com.peldevik.planB.ui.settings.SettingsActivity
import com.peldevik.planB.update.DownloadingDialog
import com.peldevik.planB.user.UserManager
import com.peldevik.planB.web.http.RetrofitManager

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast

import java.net.URL

/** From the app's start to the main screen: update, register, log in, agreements, nickname, log out. */
@RunWith(RobolectricTestRunner::class)
class StartToMainTest : AppTest() {

    /**
     * The consent flag is written before SplashActivity is built. apply() updates the in-memory
     * preferences at once, so the splash sees the agreement immediately. setup() then runs the
     * activity through create, start and resume.
     */
    private fun splashAfterConsent(): SplashActivity {
        app.getSharedPreferences("s_PrivacyPolicyAgree", 0).edit().putBoolean("k_PrivacyPolicyAgree", true).apply()
        return Robolectric.buildActivity(SplashActivity::class.java).setup().get()
    }

    /**
     * Returns the update dialog once it is the latest dialog, for tests to read its message or
     * press its buttons.
     */
    private fun updateDialog(): AlertDialog {
        await { ShadowDialog.getLatestDialog() is AlertDialog }
        return ShadowDialog.getLatestDialog() as AlertDialog
    }

    @Test
    fun aNewerVersionIsDownloadedCheckedAndHandedToTheInstaller() {
        // The release is set before the splash starts, so the splash's update check sees the
        // higher version code and shows the dialog.
        backend.setRelease(4001003, "planB apk 4.1.3".toByteArray())
        val splash = splashAfterConsent()
        val dialog = updateDialog()
        assertEquals("发现新版本，请立即更新", dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The installer intent comes only after an asynchronous download, so it is polled until
        // one has been started.
        var install: Intent? = null
        await { install = shadowOf(app).nextStartedActivity; install != null }
        assertEquals(Intent.ACTION_VIEW, install!!.action)
        assertEquals("application/vnd.android.package-archive", install!!.type)
        // The APK is handed over through the app's FileProvider authority with the package-archive
        // MIME type, and the splash stays open behind it.
        assertEquals("com.peldevik.planB.fileProvider", install!!.data!!.authority)
        assertTrue(!splash.isFinishing)
    }

    @Test
    fun aDownloadWhoseMd5DoesNotMatchFails() {
        backend.setRelease(4001003, "planB apk 4.1.3".toByteArray())
        // apkMd5 is overwritten after setRelease, so the reported checksum differs from that of
        // the served bytes.
        backend.apkMd5 = "0".repeat(32)
        splashAfterConsent()
        updateDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        await { ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.tv_download)?.text == "下载失败，请稍后重试" }
        // A failed check starts no installer.
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun aDownloadThatFailsCanBeClosed() {
        backend.setRelease(4001003, "planB apk 4.1.3".toByteArray())
        // First the server fails the download (HTTP 500), then it can't be reached at all.
        for (fail in listOf({ backend.apk = null }, { backend.stop() })) {
            // Each failure runs on a fresh splash and update dialog.
            splashAfterConsent()
            val update = updateDialog()
            // The failure is set up after the update dialog has shown, so the update check itself
            // succeeds and only the download fails. After the second pass the backend stays
            // stopped for the rest of this test.
            fail()
            update.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            await { ShadowDialog.getLatestDialog() is DownloadingDialog }
            val downloading = ShadowDialog.getLatestDialog()
            await { downloading.findViewById<TextView>(R.id.tv_download)?.text == "下载失败，请稍后重试" }
            // Back must close the downloading dialog even after a failure.
            downloading.onBackPressed()
            assertFalse(downloading.isShowing)
        }
    }

    @Test
    fun registerWithAreaCodeAndInviteCodeThenNameTheNewUser() {
        // An existing user whose invite code the new user enters, so the inviter's count can be
        // checked at the end.
        val (inviterToken, inviter) = register("13900000001")
        val splash = splashAfterConsent()
        await { splash.isFinishing }
        val loginRegister = started(LoginRegisterActivity::class.java)
        loginRegister.findViewById<View>(R.id.btn_register).performClick()
        // Without the agreement box checked, register only toasts and starts nothing.
        assertEquals("您必须同意我们的用户协议和隐私政策才能继续使用", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(loginRegister).nextStartedActivity)
        loginRegister.findViewById<CheckBox>(R.id.cb_agreement).isChecked = true
        loginRegister.findViewById<View>(R.id.btn_register).performClick()
        val phone = started(LoginPhoneActivity::class.java)

        phone.findViewById<View>(R.id.ll_area_code).performClick()
        // The area-code screen is requested for a result, but the shadow only records the request.
        // The test builds that activity from the same intent and hands its result back with
        // receiveResult.
        val pick = shadowOf(phone).nextStartedActivityForResult
        // Turning the device keeps one list.
        val areaCodes = Robolectric.buildActivity(AreaCodeSelectActivity::class.java, pick.intent).setup().recreate().get()
        assertEquals(1, areaCodes.supportFragmentManager.fragments.size)
        val list = areaCodes.findViewById<RecyclerView>(R.id.recyclerView)
        // A detached RecyclerView has no item views until it is measured and laid out. Laying it
        // out 1000 by 2000 pixels gives position 1 a view holder to click.
        list.measure(0, 0); list.layout(0, 0, 1000, 2000)
        // Position 1 is the entry that must show up as +852 on the phone screen.
        list.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        assertTrue(areaCodes.isFinishing)
        shadowOf(phone).receiveResult(pick.intent, Activity.RESULT_OK, shadowOf(areaCodes).resultIntent)
        assertEquals("+852", phone.findViewById<TextView>(R.id.tv_code).text.toString())

        phone.findViewById<EditText>(R.id.et_phone_number).setText("13900000002")
        phone.findViewById<EditText>(R.id.et_invite_number).setText(inviter.get("inviteCode").asString)
        phone.findViewById<View>(R.id.btn_next).performClick()
        val verification = started(VerificationActivity::class.java)
        // No button is pressed after the code is typed. Entering the last code the backend sent
        // must alone lead on to the next screens.
        verification.findViewById<EditText>(R.id.et_verification_number).setText(backend.lastSmsCode("13900000002"))

        // The expected order of started screens is LoginRegisterActivity, then MainActivity, then
        // NameActivity.
        val forward = started(LoginRegisterActivity::class.java)
        val main = started(MainActivity::class.java)
        assertTrue(UserManager.token.isNotEmpty())
        assertEquals("13900000002", UserManager.user!!.phone)
        val inviterInfo = call("/api/user-manage/user-info", "{}", inviterToken, inviter.get("userId").asString)
        // The inviter's inviteNum rising to 1 shows the invite code reached registration.
        assertEquals(1, inviterInfo.getAsJsonObject("data").get("inviteNum").asInt)
        started(NameActivity::class.java)
    }

    /**
     * Reaches the login/register screen the way a consenting user would: the splash must finish
     * and start LoginRegisterActivity.
     */
    private fun loginScreen(): LoginRegisterActivity {
        val splash = splashAfterConsent()
        await { splash.isFinishing }
        return started(LoginRegisterActivity::class.java)
    }

    @Test
    fun logInWithPhoneAndSmsCodeAWrongCodeStays() {
        val (_, info) = register("13900000011")
        // A second account is switched to role "2" on the server. The role "1" checked at the end
        // must therefore come from the account that logs in, not from any other.
        call("/api/user-manage/user-change-role", """{"userRole":"2"}""", register("13900000012").first, "")
        val loginRegister = loginScreen()
        loginRegister.findViewById<CheckBox>(R.id.cb_agreement).isChecked = true
        loginRegister.findViewById<View>(R.id.btn_login).performClick()
        val phone = started(LoginPhoneActivity::class.java)
        // Next stays disabled until a phone number is entered.
        assertFalse(phone.findViewById<View>(R.id.btn_next).isEnabled)
        // A number that has no account gets no code, and the code screen does not open.
        phone.findViewById<EditText>(R.id.et_phone_number).setText("13900000019")
        phone.findViewById<View>(R.id.btn_next).performClick()
        await { ShadowToast.getTextOfLatestToast() == "该手机号未注册 (code 2)" }
        assertNull(shadowOf(phone).nextStartedActivity)
        // Without the reset, the await after the wrong code would be met at once by this older
        // toast.
        ShadowToast.reset()
        phone.findViewById<EditText>(R.id.et_phone_number).setText("13900000011")
        phone.findViewById<View>(R.id.btn_next).performClick()
        val verification = started(VerificationActivity::class.java)
        // The code was just sent: asking again waits for the countdown.
        assertFalse(verification.findViewById<View>(R.id.btn_verification).isEnabled)
        val code = backend.lastSmsCode("13900000011")
        // The wrong code is derived from the real one so it can never equal it: "1111" when the
        // sent code is "0000", otherwise "0000".
        verification.findViewById<EditText>(R.id.et_verification_number).setText(if (code == "0000") "1111" else "0000")
        await { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("验证码错误 (code 1)", ShadowToast.getTextOfLatestToast())
        // A wrong code shows the server's message with status 1 and opens no screen.
        assertNull(shadowOf(verification).nextStartedActivity)

        verification.findViewById<View>(R.id.tv_cannot_login).performClick()
        started(LoginHelperActivity::class.java)

        // The right code then logs in and leads through the same screens as registration.
        verification.findViewById<EditText>(R.id.et_verification_number).setText(code)
        started(LoginRegisterActivity::class.java)
        // Turning the device rebuilds the tabs: one home tab shows.
        val main = startedController(MainActivity::class.java).recreate().get()
        assertEquals(1, main.supportFragmentManager.fragments.count { it.isVisible })
        assertEquals(info.get("userId").asString, UserManager.user!!.userId)
        assertTrue(UserManager.token.isNotEmpty())
        assertEquals("1", RoleManager.getCurrentUserRole(app))
        // The session token stays out of the device log.
        assertTrue(ShadowLog.getLogs().none { it.msg.contains(UserManager.token) })
    }

    @Test
    fun agreementLinksOpenTheBackendsPages() {
        val loginRegister = loginScreen()
        for ((id, path) in listOf(R.id.tv_user_agreement to "/api/sys-manage/user-agreement",
                R.id.tv_privacy_policy to "/api/sys-manage/privacy-policy")) {
            loginRegister.findViewById<View>(id).performClick()
            val browser = shadowOf(loginRegister).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, browser.action)
            // Each link opens the backend page directly with ACTION_VIEW. Its URL is
            // RetrofitManager.URL plus the path, and fetching it must return HTML with a heading.
            assertEquals(RetrofitManager.URL + path, browser.dataString)
            assertTrue(URL(browser.dataString).readText().contains("<h1>"))
        }
    }

    /**
     * Starts a logged-in role "1" user on MainActivity, opens the profile tab and the settings
     * menu item, and returns the settings screen.
     */
    private fun settings(): SettingsActivity {
        val main = startLoggedIn("13900000021", "1", MainActivity::class.java)
        main.findViewById<View>(R.id.navigation_profile).performClick()
        shadowOf(main).clickMenuItem(R.id.menu_settings)
        return started(SettingsActivity::class.java)
    }

    @Test
    fun changeTheNicknameFromSettingsAnEmptyOneIsRefused() {
        val settings = settings()
        settings.findViewById<View>(R.id.ll_name).performClick()
        val name = started(NameActivity::class.java)
        name.findViewById<EditText>(R.id.et_nick_name).setText("")
        name.findViewById<View>(R.id.btn_save).performClick()
        // An empty nickname is refused by a toast at once, before any request.
        assertEquals("请输入用户昵称", ShadowToast.getTextOfLatestToast())
        name.findViewById<EditText>(R.id.et_nick_name).setText("小明")
        name.findViewById<View>(R.id.btn_save).performClick()
        // A valid name makes the screen finish. The name must then appear both in UserManager and
        // in the server's user-info.
        await { name.isFinishing }
        assertEquals("保存成功", ShadowToast.getTextOfLatestToast())
        assertEquals("小明", UserManager.user!!.userName)
        val info = call("/api/user-manage/user-info", "{}", UserManager.token, UserManager.user!!.userId!!)
        assertEquals("小明", info.getAsJsonObject("data").get("userName").asString)
    }

    @Test
    fun logOutFromSettingsCancelKeepsEverything() {
        val settings = settings()
        val token = UserManager.token
        settings.findViewById<View>(R.id.tv_logout).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        // Cancel keeps the token and starts nothing.
        assertEquals(token, UserManager.token)
        assertNull(shadowOf(settings).nextStartedActivity)

        settings.findViewById<View>(R.id.tv_logout).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Confirming starts MainActivity and then LoginRegisterActivity, and clears the local
        // token and user.
        started(MainActivity::class.java)
        started(LoginRegisterActivity::class.java)
        assertEquals("", UserManager.token)
        assertNull(UserManager.user)
        // The old token now gets status -2 from the backend, so logout also ended the session on
        // the server.
        assertEquals(-2, call("/api/user-manage/user-info", "{}", token, "").get("status").asInt)
    }

    @Test
    fun anAnswerWithStatusMinus2SendsTheUserToLogin() {
        val settings = settings()
        // The screens' own user-info answers are in before the session is revoked elsewhere.
        await { settings.findViewById<TextView>(R.id.nameTextView).text.contains(UserManager.user!!.userName ?: "-") }
        // The session is ended on the backend directly, not through the app, so the app still
        // holds its token.
        call("/api/user-manage/logout", """{"token":"${UserManager.token}"}""", UserManager.token, UserManager.user!!.userId!!)
        // A new SettingsActivity makes a request with the revoked token. Its -2 answer must clear
        // the local session and route to login.
        Robolectric.buildActivity(SettingsActivity::class.java).setup()
        await { UserManager.token.isEmpty() && UserManager.user == null }
        started(MainActivity::class.java)
        started(LoginRegisterActivity::class.java)
    }

    @Test
    fun aSavedUserTheBackendDoesNotKnowGoesToLogin() {
        // A real login comes first. Its stored session is then replaced with a user and token the
        // backend does not know.
        startLoggedIn("13900000031", "1", MainActivity::class.java)
        UserManager.user = com.peldevik.planB.user.User(phone = "13900000031", userId = "nobody")
        UserManager.token = "revoked"
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        await { splash.isFinishing }
        // On start with that session, the splash must route to LoginRegisterActivity and clear the
        // token.
        assertEquals(LoginRegisterActivity::class.java.name, shadowOf(splash).nextStartedActivity.component!!.className)
        assertEquals("", UserManager.token)
    }
}
