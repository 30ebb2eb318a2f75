/*
 * Shows the signed-in user's profile screen. It binds views once in onViewCreated, arranges them
 * by role through OnRoleChanged, and fetches fresh user info from the server each time the
 * fragment resumes or is shown again. That fetch replaces UserManager.user and updates the name,
 * VIP days and prop count. It also shows the notice badge when the server's notice differs from
 * the last notice the user opened, a value recorded by the announcement click. A single onClick
 * handles every row, opening other screens, dialogs or a purchase URL in an external viewer.
 */
package com.peldevik.planB.ui.profile

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.core.view.isInvisible
import androidx.core.view.isVisible

import com.peldevik.planB.R
import com.peldevik.planB.ui.AbsFragment
import com.peldevik.planB.ui.SplashActivity
import com.peldevik.planB.ui.profile.award.AwardIndicateUtil
import com.peldevik.planB.ui.profile.award.InviteAwardActivity
import com.peldevik.planB.ui.profile.bluetooth.lock.LockListActivity
import com.peldevik.planB.ui.profile.notice.NoticeActivity
import com.peldevik.planB.ui.profile.notice.NoticeManager
import com.peldevik.planB.ui.settings.GiftCodeActivity
import com.peldevik.planB.user.User
import com.peldevik.planB.user.UserManager
import com.peldevik.planB.user.UserManager.USER_ROLE_PARTICIPATOR
import com.peldevik.planB.web.http.RetrofitManager
import com.peldevik.planB.web.http.UserService

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ProfileFragment: AbsFragment(), View.OnClickListener {

    /**
     * All view references stay null until onViewCreated binds them, so every later use goes
     * through ?. and does nothing if a view is absent from the layout.
     */
    private var nickNameTextView: TextView? = null
    private var vipStatusTextView: TextView? = null
    private var indicateTextView: TextView? = null
    private var roleTextView: TextView? = null
    private var vipTitleStatusTextView: TextView? = null
    private var propTextView: TextView? = null
    private var noticeIndicateTextView: TextView? = null

    private var vipIconTextView: ImageView? = null

    private var propView: View? = null
    private var propLineView: View? = null

    private var vipStatusView: View? = null

    private var propBuyView: View? = null
    private var propBuyLineView: View? = null
    private var lockListView: View? = null
    private var lockListLineView: View? = null

    /**
     * Holds the notice text from the latest successful fetch, or null if none arrived; the
     * announcement click saves it as the last seen notice.
     */
    private var currentNotice: String? = null

    override fun onAttach(context: Context) {
        // Assigned ahead of super.onAttach, so any use of TAG during the base class's attach
        // already sees this value.
        TAG = "ProfileFragment"
        super.onAttach(context)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_profile, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        nickNameTextView = view.findViewById(R.id.nameTextView)
        val idTextView = view.findViewById<TextView>(R.id.idTextView)
        // The ID is filled once from the cached user; unlike the name, VIP days and prop count, it
        // is not refreshed after the server fetch.
        idTextView.text = "用户ID：${UserManager.user?.userCode}"
        propView = view.findViewById(R.id.ll_prop)
        propLineView = view.findViewById(R.id.fl_prop)
        propBuyView = view.findViewById(R.id.ll_prop_buy)
        propBuyLineView = view.findViewById(R.id.fl_prop_buy)
        vipStatusView = view.findViewById(R.id.ll_vip_status)

        roleTextView = view.findViewById(R.id.roleTextView)
        propTextView = view.findViewById(R.id.propTextView)
        vipStatusTextView = view.findViewById(R.id.vipStatusTextView)
        vipTitleStatusTextView = view.findViewById(R.id.tv_vip_status_title)
        vipIconTextView = view.findViewById(R.id.iv_vip_icon)
        noticeIndicateTextView = view.findViewById(R.id.tv_notice_indicate)
        val giftCodeView = view.findViewById<View>(R.id.ll_gift_code)
        giftCodeView.setOnClickListener(this)
        val announcementView = view.findViewById<View>(R.id.ll_announcement)
        announcementView.setOnClickListener(this)
        val inviteAwardView = view.findViewById<View>(R.id.ll_invite_award)
        inviteAwardView.setOnClickListener(this)

        propView?.setOnClickListener(this)
        propBuyView?.setOnClickListener(this)
        vipStatusView?.setOnClickListener(this)
        indicateTextView = view.findViewById(R.id.tv_indicate)
        lockListView = view.findViewById(R.id.ll_lock_list)
        lockListLineView = view.findViewById(R.id.fl_lock_list)

        // The role layout is applied only after every view above is bound, since earlier calls
        // would hit null fields and leave the layout's defaults; both steps are skipped when no
        // activity is attached.
        activity?.let { context ->
            OnRoleChanged(RoleManager.getCurrentUserRole(context))
            if (AwardIndicateUtil.needAwardShowIndicate(context)) {
                indicateTextView?.isVisible = true
            } else {
                // isInvisible keeps the badge's space in the layout, so the row does not shift
                // when the badge comes and goes.
                indicateTextView?.isInvisible = true
            }
        }
        lockListView?.setOnClickListener(this)
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, including the return from NoticeActivity, which is when a
        // just-read notice loses its badge.
        obtainUserInfo()
    }

    private fun obtainUserInfo() {
        RetrofitManager.createService(RetrofitManager.URL, UserService::class.java)
                .info(User(userId = UserManager.user?.userId))
                .enqueue(object : Callback<SplashActivity.UserInfoResponse> {
                    override fun onResponse(
                            call: Call<SplashActivity.UserInfoResponse>,
                            response: Response<SplashActivity.UserInfoResponse>
                    ) {
                        // A reply that arrives after the user has left the screen has nothing to show.
                        val context = context ?: return
                        // Views and UserManager.user change only for an HTTP success whose status
                        // is 0 and whose data is non-null; any other reply leaves the screen as it
                        // was.
                        if (response.isSuccessful) {
                            val infoResponse = response.body() as SplashActivity.UserInfoResponse
                            if (infoResponse.status == 0) {
                                infoResponse.data?.also {
                                    currentNotice = it.notice
                                    // Example: the server sends "B" while the last opened notice
                                    // is "A", so the badge shows; after the user opens
                                    // announcements, the last notice becomes "B" and the next
                                    // fetch hides it.
                                    if (currentNotice != null) {
                                        NoticeManager.saveCurrentNotice(context, currentNotice)
                                        if (NoticeManager.lastNotice(context) !=  currentNotice) {
                                            noticeIndicateTextView?.isVisible = true
                                        } else {
                                            noticeIndicateTextView?.isVisible = false
                                        }
                                    } else {
                                        // With no notice from the server the badge is set to GONE,
                                        // so it takes no space.
                                        noticeIndicateTextView?.isVisible = false
                                    }
                                    // The shared user object is replaced wholesale by one built
                                    // from this response, so other screens reading
                                    // UserManager.user see these values from now on.
                                    UserManager.user = (
                                            User(phone = it.phone,
                                                    userId = it.userId,
                                                    userCode = it.userCode,
                                                    userName = it.userName,
                                                    balance = it.balance,
                                                    role = it.role,
                                                    vipDays = it.vipDays,
                                                    propNum = it.propNum,
                                                    inviteCode = it.inviteCode,
                                                    inviteNum = it.inviteNum)
                                    )
                                    // These read back the user assigned just above; a null vipDays
                                    // or propNum is shown as 0.
                                    nickNameTextView?.apply {
                                        text = "用户名称：${UserManager.user?.userName}"
                                    }
                                    vipStatusTextView?.apply {
                                        text = "剩余${UserManager.user?.vipDays ?: 0}天"
                                    }
                                    propTextView?.apply {
                                        text = "${UserManager.user?.propNum ?: 0}"
                                    }
                                }
                            }
                        }
                    }

                    override fun onFailure(call: Call<SplashActivity.UserInfoResponse>, t: Throwable) {
                    }

                })
    }

    /**
     * Showing a hidden fragment through a transaction does not trigger onResume, so the un-hide
     * path needs its own refresh.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (!hidden) {
            obtainUserInfo()
        }
    }

    override fun OnRoleChanged(role: String?) {
        super.OnRoleChanged(role)
        // Any role other than USER_ROLE_PARTICIPATOR, null included, gets the manager layout with
        // the prop, prop-buy and lock-list rows hidden.
        if (role == USER_ROLE_PARTICIPATOR) {
            // 参与者界面
            propView?.isVisible = true
            propLineView?.isVisible = true
            propBuyView?.isVisible = true
            propBuyLineView?.isVisible = true
            roleTextView?.setText("我是：参与者")
            vipTitleStatusTextView?.setText("参与者VIP：")
            vipIconTextView?.setImageResource(R.drawable.ic_vip_m)
            lockListView?.isVisible = true
            lockListLineView?.isVisible = true
        } else {
            // 管理者界面
            propView?.isVisible = false
            propLineView?.isVisible = false
            propBuyView?.isVisible = false
            propBuyLineView?.isVisible = false
            roleTextView?.setText("我是：管理者")
            vipIconTextView?.setImageResource(R.drawable.ic_vip_s)
            vipTitleStatusTextView?.setText("管理者VIP：")
            lockListView?.isVisible = false
            lockListLineView?.isVisible = false
        }
    }

    override fun onClick(v: View?) {
        // Clicks are routed by view ID, so a row only works if onViewCreated registered this
        // fragment as its listener.
        when (v?.id) {
            R.id.ll_gift_code -> {
                GiftCodeActivity.start(requireContext())
            }
            R.id.ll_vip_status -> {
                activity?.let {
                    VipAboutActivity.start(it)
                }
            }
            R.id.ll_prop -> {
                activity?.let {
                    // An information-only dialog; its OK button just dismisses it.
                    AlertDialog.Builder(it)
                            .setTitle("使用道具钥匙可以提前解锁")
                            .setPositiveButton(android.R.string.ok) { di, _ ->
                                di?.dismiss()
                            }
                            .create()
                            .show()
                }
            }
            R.id.ll_prop_buy -> {
                activity?.let { context ->
                    AlertDialog.Builder(context)
                            .setTitle("道具钥匙")
                            .setItems(arrayOf("道具钥匙1把（¥25）", "道具钥匙2把（¥45）", "道具钥匙3把（¥55）")) { di, position ->
                                di?.dismiss()
                                val intent = Intent()
                                intent.action = Intent.ACTION_VIEW
                                // The tapped item's position selects which goodId goes into the
                                // order URL, for example position 1, the second item, uses the
                                // second ID. The user's ID is included in every URL.
                                when (position) {
                                    0 -> intent.data =
                                            Uri.parse("${RetrofitManager.URL}/api/order-manage/good?userId=${UserManager.user?.userId}&goodId=74360324d6f049e08c94d3e2b1f7df02")
                                    1 -> intent.data =
                                            Uri.parse("${RetrofitManager.URL}/api/order-manage/good?userId=${UserManager.user?.userId}&goodId=aad3a1c972474ac280ae5233fe78abbc")
                                    2 -> intent.data =
                                            Uri.parse("${RetrofitManager.URL}/api/order-manage/good?userId=${UserManager.user?.userId}&goodId=bbca9a95d99742a7a5a19dc96d42c8fc")
                                    else -> intent.data =
                                            Uri.parse("${RetrofitManager.URL}/api/order-manage/good?userId=${UserManager.user?.userId}&goodId=123456")
                                }
                                // ACTION_VIEW with a web URL hands the order page to whatever app
                                // handles such links, usually a browser.
                                startActivity(intent)
                            }
                            .create()
                            .show()
                }
            }
            R.id.ll_lock_list -> {
                LockListActivity.start(this)
            }
            R.id.ll_announcement -> {
                // The current notice is recorded before opening the notice screen, so the fetch in
                // onResume after the return finds it equal and hides the badge.
                NoticeManager.saveLastNotice(requireContext(), currentNotice)
                NoticeActivity.start(requireContext())
            }
            R.id.ll_invite_award -> {
                activity?.let {context ->
                    InviteAwardActivity.start(context)
                    // The badge is hidden at once, and the stored flag is reset so that
                    // needAwardShowIndicate decides whether it shows when the view is next
                    // created.
                    indicateTextView?.isInvisible = true
                    AwardIndicateUtil.resetAwardShowIndicate(context)
                }
            }
        }
    }

    companion object {
        @JvmStatic
        fun newInstance(title: String): ProfileFragment {
            val fragment = ProfileFragment()
            val args = Bundle()
            // The title is stored in the fragment's arguments, so it is kept when the system
            // recreates the fragment.
            args.putString("arguments_key_title", title)
            fragment.arguments = args
            return fragment
        }
    }
}
