/*
 * Hosts the invitation screen, which shows either a QR code fragment or a link fragment for the
 * same download URL. The URL is built from the server base URL and the current user's invite code.
 * On creation, the QR fragment is added to fl_content. A click on tv_switch then swaps fragments
 * and changes the ll_contain background to match.
 */
package com.peldevik.planB.ui.profile.award

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.View

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentTransaction

import com.peldevik.planB.R
import com.peldevik.planB.ui.AbsBaseActivity
import com.peldevik.planB.user.UserManager
import com.peldevik.planB.web.http.RetrofitManager

class InvitationActivity : AbsBaseActivity(), View.OnClickListener {

    companion object {
        fun start(context: Context) {
            val starter = Intent(context, InvitationActivity::class.java)
            context.startActivity(starter)
        }

    }

    /**
     * This is evaluated once, when the activity is constructed. With no logged-in user or no
     * invite code, an empty string is appended, so the URL ends in "inviteCode=".
     */
    private val Qr_Code = RetrofitManager.URL + "/api/sys-manage/apk-download-page?inviteCode=" +
            (UserManager.user?.inviteCode ?: "")
    private var linkFragment: InvitationLinkFragment? = null
    private var qrCodeFragment: InvitationQrCodeFragment? = null
    private var currentFragment: Fragment? = null
    private var containView: View? = null

    override fun getLayoutId(): Int {
        return R.layout.activity_invitation
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.setTitle("")
        containView = findViewById(R.id.ll_contain)
        // The QR fragment is built eagerly. The link fragment is built lazily on the first switch
        // and then reused, so it is created at most once per activity instance.
        qrCodeFragment = InvitationQrCodeFragment.newInstance(Qr_Code)
        currentFragment = qrCodeFragment
        // After a recreation the system has restored the shown fragment: it is taken back as the
        // current one instead of adding another.
        savedInstanceState?.let {
            currentFragment = supportFragmentManager.findFragmentById(R.id.fl_content)
            (currentFragment as? InvitationQrCodeFragment)?.let { qrCodeFragment = it }
            (currentFragment as? InvitationLinkFragment)?.let {
                linkFragment = it
                containView?.setBackgroundResource(R.drawable.bg_app)
            }
            return
        }
        // add() is used here because the container is still empty. Later swaps use replace() so
        // that only one fragment is shown at a time.
        supportFragmentManager.beginTransaction().add(R.id.fl_content, currentFragment!!)
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE).commit()
    }

    override fun onClick(v: View?) {
        if (v?.id == R.id.tv_switch) {
            // The comparison relies on currentFragment always holding one of the two stored
            // fragment references.
            if (currentFragment == qrCodeFragment) {
                if (linkFragment === null) {
                    linkFragment = InvitationLinkFragment.newInstance(Qr_Code)
                }
                currentFragment = linkFragment
                containView?.setBackgroundResource(R.drawable.bg_app)
            } else {
                currentFragment = qrCodeFragment
                // The QR view gets a dark solid background, while the link view gets the bg_app
                // drawable.
                containView?.setBackgroundColor(Color.parseColor("#111111"))
            }
            supportFragmentManager.beginTransaction().replace(R.id.fl_content, currentFragment!!)
                    .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE).commit()
        }

    }


}
