/*
 * Runs the main screen as bottom-navigation tabs whose fragments share the nav_host_fragment
 * container. Each tab's fragment is created on first selection and is then hidden or shown, never
 * removed, while lastFragment tracks the visible one. The current user role picks the home
 * fragment type and decides whether the third tab opens the join or the plan fragment. A
 * role-change event or a FLAG_TO_HOME intent drops every cached tab and starts again from a new
 * home fragment. A FLAG_TO_LOGIN intent sends the user to login and closes this screen.
 */
package com.peldevik.planB

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction

import com.google.android.material.bottomnavigation.BottomNavigationView
import com.peldevik.planB.ui.AbsFragment
import com.peldevik.planB.ui.MaintainFragment
import com.peldevik.planB.ui.creation.CreationFragment
import com.peldevik.planB.ui.home.AdministratorHomeFragment
import com.peldevik.planB.ui.home.ParticipatorHomeFragment
import com.peldevik.planB.ui.join.JoinFragment
import com.peldevik.planB.ui.login.LoginRegisterActivity
import com.peldevik.planB.ui.profile.NameActivity
import com.peldevik.planB.ui.profile.ProfileFragment
import com.peldevik.planB.ui.profile.RoleManager
import com.peldevik.planB.ui.profile.RoleMessageEvent
import com.peldevik.planB.ui.profile.award.AwardIndicateUtil
import com.peldevik.planB.ui.profile.bluetooth.lock.LockManager
import com.peldevik.planB.ui.settings.SettingsActivity
import com.peldevik.planB.user.PlanCommonRequest
import com.peldevik.planB.user.UserManager
import com.peldevik.planB.user.UserManager.USER_ROLE_PARTICIPATOR
import com.peldevik.planB.web.http.BaseResponse
import com.peldevik.planB.web.http.RetrofitManager
import com.peldevik.planB.web.http.UserService

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class MainActivity : AppCompatActivity() {

    /**
     * Tab fragments stay null until their tab is first selected, and return to null when a role
     * change or home reset discards them; the navigation listener reuses any non-null one through
     * hide/show.
     */
    private var homeFragment: AbsFragment? = null

    private var creationFragment: AbsFragment? = null

    private var planFragment: AbsFragment? = null

    private var joinFragment: AbsFragment? = null

    private var profileFragment: AbsFragment? = null

    /**
     * The fragment now shown, which the next tab switch hides; most branches dereference it with
     * !!, so it must be set before any tab other than home is chosen.
     */
    private var lastFragment: AbsFragment? = null

    private var mFragmentManager: FragmentManager? = null

    private var navView: BottomNavigationView? = null

    /**
     * Kept so that every selection can first put all four icons back to their unselected
     * drawables.
     */
    private var homeMenuItem: MenuItem? = null

    private var createMenuItem: MenuItem? = null

    private var planMenuItem: MenuItem? = null

    private var profileMenuItem: MenuItem? = null

    companion object {
        const val FLAG_TO_HOME = "flag_to_home"

        const val FLAG_TO_LOGIN = "flag_to_login"

        /**
         * newUser makes onCreate open the name screen afterwards; the FLAG_TO_HOME extra is read
         * only in onNewIntent, not in onCreate.
         */
        fun start(context: Context, toHome : Boolean = false, newUser : Boolean = false) {
            val intent = Intent(context, MainActivity::class.java)
            intent.putExtra("new_user", newUser)
            intent.putExtra(FLAG_TO_HOME, toHome)
            context.startActivity(intent)
        }

        fun startToLogin(context: Context) {
            val intent = Intent(context, MainActivity::class.java)
            intent.putExtra(FLAG_TO_LOGIN, true)
            // NEW_TASK lets callers without an activity context start this; the activity then
            // opens login and finishes itself.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // Registration comes before the early login return, so the unregister in onDestroy still
        // matches it when the activity finishes at once.
        EventBus.getDefault().register(this)

        if (intent.getBooleanExtra(FLAG_TO_LOGIN, false)) {
            LoginRegisterActivity.start(this)
            finish()
            return
        }

        LockManager.init(this)

        mFragmentManager = supportFragmentManager
        // Tab fragments the system restored after a recreation are held by none of the fields
        // below, so they are removed and the tabs are built again from home.
        if (savedInstanceState != null) {
            val restored = supportFragmentManager.beginTransaction()
            supportFragmentManager.fragments.forEach { restored.remove(it) }
            restored.commitNow()
        }
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar?.setTitle(getString(R.string.app_name))
        navView = findViewById(R.id.nav_view)

        homeMenuItem = navView?.menu?.findItem(R.id.navigation_home)
        createMenuItem = navView?.menu?.findItem(R.id.navigation_create)
        planMenuItem = navView?.menu?.findItem(R.id.navigation_plan)
        profileMenuItem = navView?.menu?.findItem(R.id.navigation_profile)
        // Sets the third tab's icon and title for the stored role before the first selection runs.
        resetPlanOrJoin(RoleManager.getCurrentUserRole(this))
        // A null tint keeps the drawables' own colours, because selection is shown by swapping
        // icons by hand below.
        navView?.itemIconTintList = null
        navView?.setItemTextColor(resources.getColorStateList(R.color.nav_text_selector))

        // Each selection first resets every icon to its unselected form, with the profile icon
        // showing the award indicator when needed, then lets the chosen branch set its own
        // selected icon.
        navView?.setOnNavigationItemSelectedListener(object : BottomNavigationView.OnNavigationItemSelectedListener {
            override fun onNavigationItemSelected(item: MenuItem): Boolean {
                val currentUserRole = RoleManager.getCurrentUserRole(this@MainActivity)
                resetPlanOrJoin(currentUserRole)
                homeMenuItem?.setIcon(R.drawable.icon_dashboard_home)
                createMenuItem?.setIcon(R.drawable.icon_dashboard_create)
                if (AwardIndicateUtil.needProfileShowIndicate(this@MainActivity)) {
                    profileMenuItem?.setIcon(R.drawable.icon_dashboard_profile_indicate)
                } else {
                    profileMenuItem?.setIcon(R.drawable.icon_dashboard_profile)
                }
                val transaction = mFragmentManager?.beginTransaction()
                // Every branch follows one pattern: create and add the fragment while hiding the
                // previous one, or hide the previous one and show the cached one, or call refresh
                // when the tab is already showing; then lastFragment is updated.
                when (item.itemId) {
                    R.id.navigation_create -> {
                        item.setIcon(R.drawable.icon_dashboard_create_selected)
                        if (creationFragment == null) {
                            creationFragment = CreationFragment.newInstance(getString(R.string.title_create))
                            // lastFragment!! assumes another tab is already showing, which the
                            // initial home selection in onCreate ensures.
                            transaction?.hide(lastFragment!!)?.add(R.id.nav_host_fragment, creationFragment!!)
                        } else if (lastFragment != creationFragment) {
                            transaction?.hide(lastFragment!!)?.show(creationFragment!!)
                        } else {
                            lastFragment?.refresh()
                        }
                        lastFragment = creationFragment
                    }
                    R.id.navigation_home -> {
                        item.setIcon(R.drawable.icon_dashboard_home_select)
                        if (homeFragment == null) {
                            // The home type is fixed at creation; a later role change is applied
                            // by onMessageEvent replacing the fragment, not by this branch.
                            homeFragment = if (RoleManager.getCurrentUserRole(this@MainActivity) == USER_ROLE_PARTICIPATOR)
                                ParticipatorHomeFragment.newInstance(getString(R.string.app_name))
                            else
                                AdministratorHomeFragment.newInstance(getString(R.string.app_name))
                            if (lastFragment != null) {
                                transaction?.hide(lastFragment!!)
                            }
                            transaction?.add(R.id.nav_host_fragment, homeFragment!!)
                        } else if (lastFragment != homeFragment) {
                            transaction?.hide(lastFragment!!)?.show(homeFragment!!)
                        } else {
                            lastFragment?.refresh()
                        }
                        lastFragment = homeFragment
                    }
                    R.id.navigation_plan -> {
                        // Join and plan fragments are cached apart, so after a role change without
                        // a reset the other one is created the first time and then reused.
                        if (currentUserRole == USER_ROLE_PARTICIPATOR) {
                            item.setIcon(R.drawable.icon_dashboard_join_press)
                            if (joinFragment == null) {
                                joinFragment = JoinFragment.newInstance("加入锁")
                                transaction?.hide(lastFragment!!)?.add(R.id.nav_host_fragment, joinFragment!!)
                            } else if (lastFragment != joinFragment) {
                                transaction?.hide(lastFragment!!)?.show(joinFragment!!)
                            } else {
                                lastFragment?.refresh()
                            }
                            lastFragment = joinFragment
                        } else {
                            item.setIcon(R.drawable.icon_dashboard_plan_selected)
                            if (planFragment == null) {
                                planFragment = MaintainFragment.newInstance(getString(R.string.title_plan))
                                transaction?.hide(lastFragment!!)?.add(R.id.nav_host_fragment, planFragment!!)
                            } else if (lastFragment != planFragment) {
                                transaction?.hide(lastFragment!!)?.show(planFragment!!)
                            } else {
                                lastFragment?.refresh()
                            }
                            lastFragment = planFragment
                        }
                    }
                    R.id.navigation_profile -> {
                        // Clearing the indicator here makes the check at the top of the next
                        // selection show the plain profile icon.
                        AwardIndicateUtil.resetProfileShowIndicate(this@MainActivity)
                        item.setIcon(R.drawable.icon_dashboard_profile_select)
                        if (profileFragment == null) {
                            profileFragment = ProfileFragment.newInstance(getString(R.string.title_profile))
                            transaction?.hide(lastFragment!!)?.add(R.id.nav_host_fragment, profileFragment!!)
                        } else if (lastFragment != profileFragment) {
                            transaction?.hide(lastFragment!!)?.show(profileFragment!!)
                        } else {
                            lastFragment?.refresh()
                        }
                        lastFragment = profileFragment
                    }
                }
                // The refresh case commits a transaction with no operations;
                // commitAllowingStateLoss does not throw after the state is saved, but the change
                // can then be lost on recreation.
                transaction?.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)?.commitAllowingStateLoss()
                // Makes onPrepareOptionsMenu run again so that the settings item follows the new
                // lastFragment.
                invalidateOptionsMenu()
                return true
            }

        })

        // Choosing home runs the listener above with lastFragment still null, the one case the
        // home branch allows, so the first tab is built here.
        navView?.selectedItemId = R.id.navigation_home

        updateLogin()

        // Runs after the tabs are set up, so the name screen opens over a ready main screen.
        if (intent.getBooleanExtra("new_user", false)) {
            NameActivity.start(this)
        }

    }

    // Role "1" is a participator: the plan tab becomes the join tab
    private fun resetPlanOrJoin(role: String?) {
        if (role == USER_ROLE_PARTICIPATOR) {
            planMenuItem?.setIcon(R.drawable.icon_dashboard_join)
            planMenuItem?.title = "加入锁"
        } else {
            planMenuItem?.setIcon(R.drawable.icon_dashboard_plan)
            planMenuItem?.setTitle(R.string.title_plan)
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)

        // Same login routing as onCreate, for an instance that is already running.
        if (intent.getBooleanExtra(FLAG_TO_LOGIN, false)) {
            LoginRegisterActivity.start(this)
            finish()
            return
        }

        if (intent.getBooleanExtra(FLAG_TO_HOME, false)) {
            // The home fragment is rebuilt for the stored role, and the other tabs are set to null
            // so that each is created again on its next selection.
            homeFragment = if (RoleManager.getCurrentUserRole(this@MainActivity) == USER_ROLE_PARTICIPATOR)
                ParticipatorHomeFragment.newInstance(getString(R.string.app_name))
            else
                AdministratorHomeFragment.newInstance(getString(R.string.app_name))
            creationFragment = null
            planFragment = null
            joinFragment = null
            profileFragment = null
            // replace takes out the fragments already in the container, including the hidden
            // cached tabs, before it adds the new home.
            mFragmentManager?.beginTransaction()?.replace(R.id.nav_host_fragment, homeFragment!!)?.commitAllowingStateLoss()
            lastFragment = homeFragment
            // Because lastFragment is already homeFragment, the listener takes the refresh branch
            // and only resets the icons and the menu.
            navView?.selectedItemId = R.id.navigation_home
        }
    }

    /**
     * Delivered on the main thread, so the fragment transaction and the view changes below can run
     * directly from the event.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: RoleMessageEvent) {
        // The role comes from the event, while the listener later reads RoleManager; the two are
        // assumed to agree once the event is posted.
        homeFragment = if (event.role == USER_ROLE_PARTICIPATOR)
            ParticipatorHomeFragment.newInstance(getString(R.string.app_name))
        else
            AdministratorHomeFragment.newInstance(getString(R.string.app_name))
        creationFragment = null
        planFragment = null
        joinFragment = null
        profileFragment = null
        mFragmentManager?.beginTransaction()?.replace(R.id.nav_host_fragment, homeFragment!!)?.commitAllowingStateLoss()
        lastFragment = homeFragment
        navView?.selectedItemId = R.id.navigation_home
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.main_settings, menu)
        return true
    }

    override fun onPrepareOptionsMenu(menu: Menu?): Boolean {
        // Settings is visible only while the profile tab is the one shown.
        menu?.findItem(R.id.menu_settings)?.isVisible = lastFragment is ProfileFragment
        return super.onPrepareOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.menu_settings -> {
                SettingsActivity.start(this)
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Sends the login-time update and ignores the result, since both callbacks are empty; a
     * missing user sends a null userId.
     */
    private fun updateLogin() {
        RetrofitManager.createService(RetrofitManager.URL, UserService::class.java).updateLoginTime(PlanCommonRequest(null, null, UserManager.user?.userId))
            .enqueue(object : Callback<BaseResponse> {
                override fun onFailure(call: Call<BaseResponse>, t: Throwable) {

                }

                override fun onResponse(call: Call<BaseResponse>, response: Response<BaseResponse>) {
                }

            })
    }

    override fun onDestroy() {
        super.onDestroy()
        // Matches the registration made at the start of onCreate.
        EventBus.getDefault().unregister(this)
    }

}
