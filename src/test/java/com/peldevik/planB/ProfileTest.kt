/*
 * Drives MainActivity's profile tab under Robolectric and checks each screen reached from it: the
 * user's own fields, a late answer after the activity is gone, switching role, VIP and prop
 * orders, the notice, gift codes, invitation rewards, the invitation poster and link, and
 * settings. Every test except the late-answer one starts through profile(), which registers a
 * user, runs an optional hook, starts MainActivity as that user and waits until the tab shows the
 * user's name. Results are checked on screen, in toasts and intents, and against the backend
 * through call() on the user-info endpoint.
 */
package com.peldevik.planB

import android.content.ClipboardManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.TextView

import androidx.appcompat.app.AlertDialog

import com.google.gson.JsonObject
import com.peldevik.planB.ui.home.AdministratorHomeFragment
import com.peldevik.planB.ui.profile.notice.NoticeActivity
import com.peldevik.planB.ui.profile.RoleChangeActivity
import com.peldevik.planB.ui.profile.VipAboutActivity
import com.peldevik.planB.ui.profile.award.InvitationActivity
import com.peldevik.planB.ui.profile.award.InviteAwardActivity
import com.peldevik.planB.ui.settings.GiftCodeActivity
import com.peldevik.planB.ui.settings.SettingsActivity

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

import java.net.URL

/** The profile tab: profile, role, VIP and props, notice, gift code, invitations and settings. */
@RunWith(RobolectricTestRunner::class)
class ProfileTest : AppTest() {

    /**
     * Token and info of the registered user. first goes to call() in the slot other tests fill
     * with UserManager.token, and second holds the fields read here (userId, userCode, userName,
     * inviteCode). Being lateinit, it must be assigned by profile() or by the test before it is
     * read.
     */
    private lateinit var user: Pair<String, JsonObject>

    /**
     * Order matters here. before() runs after this user exists but before the activity starts, so
     * anything it sets up, such as a friend registered with this user's invite code, is already on
     * the backend when the tab loads. The method returns only once nameTextView contains the
     * registered userName, so the tab's answer has been applied.
     */
    private fun profile(role: String = "1", before: () -> Unit = {}): MainActivity {
        user = register("13600000001")
        before()
        val main = startAs(user, role, MainActivity::class.java)
        main.findViewById<View>(R.id.navigation_profile).performClick()
        await { main.findViewById<TextView?>(R.id.nameTextView)?.text?.contains(user.second.get("userName").asString) == true }
        return main
    }

    /**
     * findViewById gives a platform type here, so a missing id throws at .text instead of yielding
     * null.
     */
    private fun text(main: android.app.Activity, id: Int) = main.findViewById<TextView>(id).text.toString()

    /**
     * Waits until the latest dialog is an AlertDialog, then clicks the list row at index, passing
     * index as both position and id. In the purchase test, 0 and 1 pick goods whose goodId ends
     * the order URL.
     */
    private fun pickFromList(index: Int) {
        await { ShadowDialog.getLatestDialog() is AlertDialog }
        val list = (ShadowDialog.getLatestDialog() as AlertDialog).listView
        list.performItemClick(list, index, index.toLong())
    }

    @Test
    fun myProfileShowsWhoIAm() {
        val main = profile()
        // The checks use contains, so labels around the values may change without breaking the
        // test.
        assertTrue(text(main, R.id.idTextView).contains(user.second.get("userCode").asString))
        assertTrue(text(main, R.id.nameTextView).contains(user.second.get("userName").asString))
        assertTrue(text(main, R.id.roleTextView).contains("参与者"))
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.ll_prop_buy).visibility)
    }

    @Test
    fun anAnswerThatComesAfterLeavingTheProfileIsDropped() {
        user = register("13600000001")
        // The controller is kept so the test can drive pause, stop and destroy itself.
        val controller = startAsController(user, "1", MainActivity::class.java)
        settle()
        // The profile request is made while backend's monitor is held. A server that answers under
        // that same lock can reply only after the activity has been paused, stopped and destroyed.
        synchronized(backend) {
            controller.get().findViewById<View>(R.id.navigation_profile).performClick()
            // Idling the main looper runs the click's queued work (tab switch, request start)
            // before the activity is torn down.
            shadowOf(android.os.Looper.getMainLooper()).idle()
            controller.pause().stop().destroy()
        }
        // There is no assertion. settle() lets the late answer arrive, and the test fails only if
        // handling it throws.
        settle()
    }

    @Test
    fun switchRoleSwapsTheHomeTab() {
        val main = profile()
        // Settings is opened from the options menu item, not from a view.
        shadowOf(main).clickMenuItem(R.id.menu_settings)
        val settings = started(SettingsActivity::class.java)
        settings.findViewById<View>(R.id.ll_role).performClick()
        val roles = started(RoleChangeActivity::class.java)
        roles.findViewById<View>(R.id.roleAdministratorTextView).performClick()
        // The role screen finishes once the choice is handled, so waiting for isFinishing orders
        // the checks below after it.
        await { roles.isFinishing }
        // The role is checked in three places: locally, then as a visible
        // AdministratorHomeFragment on the home tab, then as role "2" in the server's user-info.
        assertEquals("2", com.peldevik.planB.ui.profile.RoleManager.getCurrentUserRole(app))
        main.findViewById<View>(R.id.navigation_home).performClick()
        await { main.supportFragmentManager.fragments.any { it is AdministratorHomeFragment && it.isVisible } }
        assertEquals("2", call("/api/user-manage/user-info", "{}", user.first, user.second.get("userId").asString)
            .getAsJsonObject("data").get("role").asString)
    }

    @Test
    fun buyingVipOrPropKeysOpensAnOrderThatStaysUnpaid() {
        val main = profile()
        main.findViewById<View>(R.id.ll_vip_status).performClick()
        val vip = started(VipAboutActivity::class.java)
        vip.findViewById<View>(R.id.tv_buy_vip).performClick()
        pickFromList(0)
        // The purchase leaves the app: the next started activity is an ACTION_VIEW intent for the
        // order page, whose URL ends with the chosen goodId.
        val order = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, order.action)
        assertTrue(order.dataString!!.endsWith("goodId=291368cb443048e6aeed920f55940aef"))
        // Reading the URL asks the backend for the order page, which must show the unpaid status
        // text.
        assertTrue(URL(order.dataString).readText().contains("未支付"))

        main.findViewById<View>(R.id.ll_prop_buy).performClick()
        pickFromList(1)
        val props = shadowOf(app).nextStartedActivity
        assertTrue(props.dataString!!.endsWith("goodId=aad3a1c972474ac280ae5233fe78abbc"))
        assertTrue(URL(props.dataString).readText().contains("未支付"))
        // Nothing was paid, so vipDays and propNum both stay 0 on the server.
        val info = call("/api/user-manage/user-info", "{}", user.first, user.second.get("userId").asString).getAsJsonObject("data")
        assertEquals(0, info.get("vipDays").asInt)
        assertEquals(0, info.get("propNum").asInt)
    }

    @Test
    fun theNoticeFromUserInfoIsShown() {
        // The notice is set before profile() starts the user, so the first user-info answer
        // already carries it.
        backend.notice = "系统维护通知"
        val main = profile()
        // The test waits on the stored preference, not on a view, so the notice is saved before
        // NoticeActivity is opened.
        await { app.getSharedPreferences("shared_preferences_notice", 0).getString("shared_preferences_key_current_notice", null) == "系统维护通知" }
        main.findViewById<View>(R.id.ll_announcement).performClick()
        val notice = started(NoticeActivity::class.java)
        assertEquals("系统维护通知", text(notice, R.id.tv_notice))
    }

    @Test
    fun giftCodesAreRefused() {
        val main = profile()
        main.findViewById<View>(R.id.ll_gift_code).performClick()
        val gift = started(GiftCodeActivity::class.java)
        gift.findViewById<View>(R.id.btn_exchange).performClick()
        // An empty field is refused with a toast straight away, which is why no await comes before
        // this check.
        assertEquals("请输入兑换码", ShadowToast.getTextOfLatestToast())
        gift.findViewById<EditText>(R.id.et_gift_code).setText("FREEVIP")
        gift.findViewById<View>(R.id.btn_exchange).performClick()
        // A filled code goes to the backend and is refused. The toast shows the server's message
        // followed by its status in brackets, and the screen stays open.
        await { ShadowToast.getTextOfLatestToast() == "兑换码无效 (code 2)" }
        assertFalse(gift.isFinishing)
    }

    @Test
    fun anInvitedFriendEarnsSevenVipDaysAndAHigherTierStaysLocked() {
        // The hook registers a second phone with this user's invite code before MainActivity
        // starts, so the award screen loads with one invite.
        val main = profile { register("13600000002", user.second.get("inviteCode").asString) }
        main.findViewById<View>(R.id.ll_invite_award).performClick()
        val award = started(InviteAwardActivity::class.java)
        // The layout starts with the same words, disabled: the answer enables them.
        await { text(award, R.id.tv_pick_award) == "点击领取" && award.findViewById<View>(R.id.tv_pick_award).isEnabled }
        // With one invite, the next tier's button stays disabled.
        assertFalse(award.findViewById<View>(R.id.tv_pick_award_25).isEnabled)
        award.findViewById<View>(R.id.tv_pick_award).performClick()
        await { ShadowToast.getTextOfLatestToast() == "成功领取vip7天" }
        val info = call("/api/user-manage/user-info", "{}", user.first, user.second.get("userId").asString).getAsJsonObject("data")
        // Claiming the first tier for one friend adds 7 VIP days on the server.
        assertEquals(7, info.get("vipDays").asInt)
    }

    /**
     * Native graphics mode gives the saved poster real pixels, which ZXing needs to find a QR code
     * in it.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun inviteFriendsWithTheQrPosterOrTheLink() {
        val main = profile()
        main.findViewById<View>(R.id.ll_invite_award).performClick()
        val award = started(InviteAwardActivity::class.java)
        award.findViewById<View>(R.id.tv_ask_for_award).performClick()
        val invitationController = startedController(InvitationActivity::class.java)
        val invitation = invitationController.get()
        // Storage permission is granted before the click, so saving happens at once and the toast
        // is checked without waiting.
        shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
        invitation.findViewById<View>(R.id.save_to_album).performClick()
        assertEquals("已保存", ShadowToast.getTextOfLatestToast())
        // The saved poster's QR, under the icon drawn on its centre, still scans to the download page.
        val saved = java.io.File(invitation.getExternalFilesDir(android.os.Environment.DIRECTORY_PICTURES), "invitation_qr_code.jpg").readBytes()
        val poster = android.graphics.BitmapFactory.decodeByteArray(saved, 0, saved.size)
        // getPixels fills ARGB ints row by row, the layout RGBLuminanceSource expects.
        // QRCodeReader.decode throws if it finds no code, which fails the test.
        val pixels = IntArray(poster.width * poster.height).also { poster.getPixels(it, 0, poster.width, 0, 0, poster.width, poster.height) }
        val scanned = com.google.zxing.qrcode.QRCodeReader().decode(com.google.zxing.BinaryBitmap(com.google.zxing.common.HybridBinarizer(
            com.google.zxing.RGBLuminanceSource(poster.width, poster.height, pixels)))).text
        // tv_switch swaps the poster for the link page. The copy button exists only once that page
        // is attached, hence the wait.
        invitation.findViewById<View>(R.id.tv_switch).performClick()
        await { invitation.findViewById<View?>(R.id.tv_copy_link) != null }
        invitation.findViewById<View>(R.id.tv_copy_link).performClick()
        assertEquals("复制成功，快去分享吧", ShadowToast.getTextOfLatestToast())
        // The copied link must name the download page with this user's invite code and equal the
        // text scanned from the QR. Fetching it must return a page that shows the code.
        val link = (app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!.getItemAt(0).text.toString()
        assertTrue(link.endsWith("/api/sys-manage/apk-download-page?inviteCode=" + user.second.get("inviteCode").asString))
        assertEquals(link, scanned)
        assertTrue(URL(link).readText().contains(user.second.get("inviteCode").asString))
        // Turning the device keeps the link page alone, and the switch still goes back to the poster.
        val turned = invitationController.recreate().get()
        assertEquals(1, turned.supportFragmentManager.fragments.size)
        // After the recreate, the switch must bring back the poster's save button and remove the
        // link's copy button.
        turned.findViewById<View>(R.id.tv_switch).performClick()
        await { turned.findViewById<View?>(R.id.save_to_album) != null && turned.findViewById<View?>(R.id.tv_copy_link) == null }
    }

    @Test
    fun settingsShowTheUserAndTheAboutDialog() {
        val main = profile()
        shadowOf(main).clickMenuItem(R.id.menu_settings)
        val settings = started(SettingsActivity::class.java)
        // The name field is filled asynchronously from the screen's own request, so the other
        // checks wait for it.
        await { text(settings, R.id.nameTextView).isNotEmpty() }
        assertTrue(text(settings, R.id.idTextView).contains(user.second.get("userCode").asString))
        assertTrue(text(settings, R.id.roleTextView).contains("参与者"))
        settings.findViewById<View>(R.id.tv_about).performClick()
        await { ShadowDialog.getLatestDialog() is AlertDialog }
        // The about dialog's text is in the platform's android.R.id.message view inside the
        // AlertDialog.
        assertTrue((ShadowDialog.getLatestDialog() as AlertDialog).findViewById<TextView>(android.R.id.message)!!.text.contains("联系方式"))
    }
}
