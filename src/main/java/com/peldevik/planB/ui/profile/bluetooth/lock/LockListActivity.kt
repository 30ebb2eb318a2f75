/*
 * Shows the user's Bluetooth locks and lets them add new ones. The hosted LockListFragment runs
 * its checks on every resume: location permission first, then Bluetooth state. Once both pass, it
 * fetches the lock list from the server and fills its RecyclerView. Adding starts from the options
 * menu: NewLockAddDialog reports the chosen lock to onLockClick, which scans for a device with the
 * same MAC, picks an M3 or B1 helper, fetches a token, connects, and on success calls bindLock to
 * record the lock on the server. A successful bind finds the fragment by its tag and reloads the
 * list, so the tag used in onCreate and bindLock must match.
 */
package com.peldevik.planB.ui.profile.bluetooth.lock

import android.Manifest
import android.app.Activity
import android.app.ProgressDialog
import android.bluetooth.BluetoothAdapter
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.PermissionChecker
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.clj.fastble.data.BleDevice
import com.peldevik.planB.R
import com.peldevik.planB.ui.AbsBaseActivity
import com.peldevik.planB.ui.profile.bluetooth.lock.m3.B1LockHelper
import com.peldevik.planB.ui.profile.bluetooth.lock.m3.M3LockHelper
import com.peldevik.planB.user.CommonRequest
import com.peldevik.planB.user.UserManager
import com.peldevik.planB.web.http.BaseResponse
import com.peldevik.planB.web.http.BluetoothLockService
import com.peldevik.planB.web.http.RetrofitManager

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * 蓝牙锁列表
 */
class LockListActivity : AbsBaseActivity(),
    NewLockAddDialog.OnLockClickListener,
    View.OnClickListener {

    /**
     * Kept so onLockClick can dismiss the add dialog once a lock is picked; a new instance
     * replaces it each time the add menu item is tapped.
     */
    private var dialog: NewLockAddDialog? = null
    /**
     * Progress dialog shown while scanning; it is closed only by the scan listener's onFinished,
     * not when the matching lock is found.
     */
    var lockProgressDialog: ProgressDialog? = null

    /**
     * Helper for the lock currently being added, chosen by lock type in onLockClick and destroyed
     * as soon as its connect attempt reports back.
     */
    var lockable: Lockable? = null

    override fun getLayoutId(): Int {
        return R.layout.activity_lock_list
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.title = ""
        // The fragment is registered under the tag fragment_lock_list, which bindLock looks up to
        // refresh the list after a successful bind. After a recreation the system restores it.
        if (savedInstanceState == null) supportFragmentManager
            .beginTransaction()
            .add(R.id.fl_fragment_layout, LockListFragment.newInstance(), "fragment_lock_list")
            .commit()
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.menu_new_lock, menu)
        return true
    }

    /**
     * Only the add item opens the dialog; the call always falls through to super so other items
     * keep their default handling.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.menu_add_new_lock) {
            dialog = NewLockAddDialog()
            dialog!!.show(supportFragmentManager, "d_lock_list")
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Called by NewLockAddDialog with the picked lock. Steps run strictly in order: scan, match by
     * MAC, choose helper, fetch token, init, connect, then bindLock. A failure at any step ends in
     * a toast and no bind.
     */
    override fun onLockClick(lockClick: BluetoothLock) {
        dialog?.dismiss()
        lockProgressDialog = ProgressDialog.show(this, "正在扫描", "")

        val onLockFoundListener = object : LockManager.OnLockFoundListener {
            override fun onLockFound(lock: BleDevice) {
                // The scan reports every nearby device; all but the one whose MAC equals the
                // picked lock's are ignored, so only the first match stops the scan and continues
                // the flow.
                if (lock.mac != lockClick.mac) return
                // here we found the lock...
                LockManager.stopScan()
                // Any type other than BLUETOOTH_LOCK_TYPE_M3 gets the B1 helper.
                lockable = if (lockClick.type == BLUETOOTH_LOCK_TYPE_M3) {
                    M3LockHelper()
                } else {
                    B1LockHelper()
                }
                // The token request is asynchronous, so init runs only after the server answers; a
                // failed request passes null as the token.
                obtainLockToken(lockClick) { token ->
                    if (lockable?.init(this@LockListActivity, lockClick.mac, token) == true) {
                        val progressDialog =
                            ProgressDialog.show(this@LockListActivity, "正在处理", "")
                        // The helper's callback is handled through runOnUiThread below, so the
                        // dialog and toast are touched on the main thread whatever thread reports
                        // the result.
                        lockable?.connect(lock, object : LockConnectListener {
                            override fun onLockConnect(success: Boolean, code: Int) {
                                // The helper is destroyed whether or not the connection succeeded;
                                // the server bind that follows needs only the lock data.
                                this@LockListActivity.lockable?.destroy()
                                runOnUiThread {
                                    progressDialog.dismiss()
                                    if (success) {
                                        bindLock(lockClick)
                                    } else {
                                        Toast.makeText(
                                            this@LockListActivity,
                                            "连接失败",
                                            Toast.LENGTH_LONG
                                        ).show()
                                    }
                                }
                            }
                        })
                    } else {
                        // Reached when init returns false or lockable is null, including after a
                        // null token.
                        Toast.makeText(
                            this@LockListActivity,
                            "设备出现问题，请联系客服",
                            Toast.LENGTH_LONG
                        ).show()
                    }
                }
            }

            // Runs when the scan ends, closing the scanning dialog whether or not the lock was
            // found.
            override fun onFinished() {
                lockProgressDialog?.dismiss()
            }
        }
        LockManager.scan(onLockFoundListener)
    }

    /**
     * Obtain token from server, before connecting to the lock
     */
    fun obtainLockToken(lock: BluetoothLock, onToken: ((String?) -> Unit)) {
        // Asks the server for a token for the lock's MAC. onToken is called once per request: with
        // the token when HTTP succeeds and status is 0, otherwise with null after a toast showing
        // the server message, HTTP code or exception text.
        RetrofitManager.createService(RetrofitManager.URL, BluetoothLockService::class.java)
            .obtainToken(BleTokenObtainRequest(lock.mac))
            .enqueue(object : Callback<BleTokenObtainResponse> {
                override fun onResponse(
                    call: Call<BleTokenObtainResponse>,
                    response: Response<BleTokenObtainResponse>
                ) {
                    if (response.isSuccessful) {
                        val r = response.body()
                        // A missing body is treated like a non-zero status, so the toast can read
                        // as null message and null code.
                        if (r != null && r.status == 0) {
                            onToken(r.token)
                        } else {
                            Toast.makeText(
                                this@LockListActivity,
                                "${r?.message} (code ${r?.status})",
                                Toast.LENGTH_LONG
                            )
                                .show()
                            onToken(null)
                        }
                    } else {
                        Toast.makeText(
                            this@LockListActivity,
                            "服务器错误 HTTP code ${response.code()}",
                            Toast.LENGTH_LONG
                        )
                            .show()
                        Log.e(TAG, "onResponse failure ${response.code()}")
                        onToken(null)
                    }
                }

                override fun onFailure(call: Call<BleTokenObtainResponse>, t: Throwable) {
                    Toast.makeText(
                        this@LockListActivity,
                        "请求失败${t.localizedMessage}",
                        Toast.LENGTH_LONG
                    ).show()
                    onToken(null)
                }
            })
    }

    /**
     * Save the bound lock data to the server
     * The lock should be bound to this app successfully.
     */
    fun bindLock(lock: BluetoothLock) {
        // Records the lock for the current user. A missing user id or lock name is sent as an
        // empty string instead of stopping the request, so the server decides whether that is
        // accepted.
        RetrofitManager.createService(RetrofitManager.URL, BluetoothLockService::class.java)
            .addLock(
                BleLockAddRequest(
                    UserManager.user?.userId ?: "",
                    lock.name ?: "",
                    lock.mac,
                    lock.type
                )
            )
            .enqueue(object : Callback<BaseResponse> {
                override fun onResponse(
                    call: Call<BaseResponse>,
                    response: Response<BaseResponse>
                ) {
                    if (response.isSuccessful) {
                        val r = response.body()
                        // Only an HTTP success with status 0 counts as bound; every other outcome
                        // just shows a toast and leaves the list as it is.
                        if (r != null && r.status == 0) {
                            Toast.makeText(
                                this@LockListActivity,
                                "绑定成功",
                                Toast.LENGTH_LONG
                            )
                                .show()
                            // load data
                            val lockListFragment = supportFragmentManager.findFragmentByTag(
                                "fragment_lock_list"
                            )
                            // If no fragment with that tag exists or it has another type, the bind
                            // still stands but the list refreshes only on the fragment's next
                            // resume.
                            if (lockListFragment is LockListFragment) {
                                lockListFragment.list()
                            }
                        } else {
                            Toast.makeText(
                                this@LockListActivity,
                                "${r?.message} (code ${r?.status})",
                                Toast.LENGTH_LONG
                            ).show()
                        }
                    } else {
                        Log.e(TAG, "onResponse failure ${response.code()}")
                        Toast.makeText(
                            this@LockListActivity,
                            "服务器错误 HTTP code ${response.code()}",
                            Toast.LENGTH_LONG
                        ).show()
                    }
                }

                override fun onFailure(call: Call<BaseResponse>, t: Throwable) {
                    Toast.makeText(
                        this@LockListActivity,
                        "请求失败${t.localizedMessage}",
                        Toast.LENGTH_LONG
                    ).show()
                }
            })
    }

    /**
     * Only the buy-devices view reacts, opening the shop page in whatever app handles ACTION_VIEW;
     * clicks on other views are ignored.
     */
    override fun onClick(v: View?) {
        if (v?.id == R.id.tv_buy_devices) {
            // open the shop page
            val uri = Uri.parse("https://shop.example/")
            startActivity(Intent(Intent.ACTION_VIEW, uri))
        }
    }

    companion object {

        private const val TAG = "LockListActivity"

        /**
         * Two launchers so callers can start this screen from an activity or from a fragment.
         */
        fun start(activity: Activity) {
            activity.startActivity(Intent(activity, LockListActivity::class.java))
        }

        fun start(fragment: Fragment) {
            // requireContext means the fragment must be attached when this is called.
            fragment.startActivity(Intent(fragment.requireContext(), LockListActivity::class.java))
        }
    }

    /**
     * Lists the user's locks. Each resume re-runs the permission and Bluetooth checks, except the
     * one right after a prompt's answer, and the list loads only once both pass; tapping a lock opens LockManagerActivity unless it has a
     * plan code.
     */
    class LockListFragment : Fragment() {
        var mRecyclerView: RecyclerView? = null
            private set

        override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
        ): View? {
            val view = inflater.inflate(R.layout.fragment_lock_list, container, false)
            // The layout root must itself be the RecyclerView; otherwise mRecyclerView stays null
            // and loaded data has nowhere to go.
            if (view is RecyclerView) {
                val context = view.getContext()
                mRecyclerView = view
                // With columnCount at 1 the linear layout is used; a value above 1 would switch to
                // a grid with that many columns.
                if (columnCount <= 1) {
                    mRecyclerView!!.layoutManager = LinearLayoutManager(context)
                } else {
                    mRecyclerView!!.layoutManager = GridLayoutManager(
                        context,
                        columnCount
                    )
                }
            }
            return view
        }

        private var columnCount = 1

        /**
         * Set when a system prompt of the checks answers: the answer goes on with the checks, so
         * the resume that follows it does not start them (and the prompt) again.
         */
        private var answered = false

        override fun onResume() {
            super.onResume()
            if (answered) answered = false else checkPermission()
        }

        private fun checkPermission() {
            // Bluetooth is checked only when both location permissions are granted; otherwise both
            // are requested with request code 200, answered in onRequestPermissionsResult.
            if (PermissionChecker.checkSelfPermission(
                    requireContext(),
                    Manifest.permission.ACCESS_COARSE_LOCATION
                ) == PermissionChecker.PERMISSION_GRANTED
                && PermissionChecker.checkSelfPermission(
                    requireContext(),
                    Manifest.permission.ACCESS_FINE_LOCATION
                ) == PermissionChecker.PERMISSION_GRANTED
            ) {
                // Granted
                checkBleEnable()
            } else {
                requestPermissions(
                    arrayOf(
                        Manifest.permission.ACCESS_COARSE_LOCATION,
                        Manifest.permission.ACCESS_FINE_LOCATION
                    ),
                    200
                )
            }
        }

        private fun checkBleEnable() {
            // Request code 300 returns the user's answer to onActivityResult, which restarts the
            // checks on success.
            if (!LockManager.isBleEnable()) {
                // Bluetooth not enabled, ask to enable it
                startActivityForResult(
                    Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE),
                    300
                )
            } else {
                // enabled, load the lock list
                list()
            }
        }

        /**
         * Public so the activity can refresh after a bind. Each successful response builds a new
         * adapter from the data, with a null list becoming empty, and attaches a fresh click
         * listener.
         */
        fun list() {
            RetrofitManager.createService(RetrofitManager.URL, BluetoothLockService::class.java)
                .lockList(
                    CommonRequest(
                        UserManager.user?.userId ?: ""
                    )
                )
                .enqueue(object : Callback<BleLockListResponse> {
                    override fun onResponse(
                        call: Call<BleLockListResponse>,
                        response: Response<BleLockListResponse>
                    ) {
                        if (response.isSuccessful) {
                            val r = response.body() as BleLockListResponse
                            if (r.status == 0) {
                                // load data into the recyclerview
                                val adapter = ItemLockRecyclerViewAdapter(r.data ?: emptyList())
                                mRecyclerView?.adapter = adapter
                                adapter.onLockClickListener = (object : NewLockAddDialog.OnLockClickListener {
                                    override fun onLockClick(lockClick: BluetoothLock) {
                                        // A lock with a non-blank planCode belongs to a running
                                        // plan and is not opened, so it cannot be managed or
                                        // unbound from here.
                                        if (lockClick.planCode.isNullOrBlank()) {
                                            LockManagerActivity.start(this@LockListFragment, lockClick)
                                        } else {
                                            // plan running, cannot unbind
                                            Toast.makeText(
                                                requireContext(),
                                                "该设备正在计划中，如需解绑请先结束计划",
                                                Toast.LENGTH_LONG
                                            ).show()
                                        }
                                    }
                                })
                            } else {
                                Toast.makeText(
                                    activity,
                                    "${r.message} (code ${r.status})",
                                    Toast.LENGTH_LONG
                                )
                                    .show()
                            }
                        } else {
                            Log.e(TAG, "onResponse failure ${response.code()}")
                            Toast.makeText(
                                activity,
                                "服务器错误 HTTP code ${response.code()}",
                                Toast.LENGTH_LONG
                            )
                                .show()
                        }
                    }

                    override fun onFailure(call: Call<BleLockListResponse>, t: Throwable) {
                        Toast.makeText(
                            activity,
                            "请求失败${t.localizedMessage}",
                            Toast.LENGTH_LONG
                        ).show()
                    }
                })
        }

        override fun onRequestPermissionsResult(
            requestCode: Int,
            permissions: Array<String?>,
            grantResults: IntArray
        ) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults)
            // Only the first result, coarse location, decides; the fine location result is not
            // read. An empty results array counts as a refusal.
            if (requestCode == 200) {
                answered = true
                // location permission
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Granted
                    checkBleEnable()
                } else {
                    Toast.makeText(
                        requireContext(),
                        "需要定位权限才能扫描蓝牙锁",
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }
        }

        override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
            super.onActivityResult(requestCode, resultCode, data)
            // On RESULT_OK the chain restarts from the permission check rather than listing
            // directly, so the list loads only after both checks pass again.
            if (requestCode == 300) {
                answered = true
                // bluetooth activate request
                if (resultCode == AppCompatActivity.RESULT_OK) {
                    checkPermission()
                } else {
                    Toast.makeText(
                        requireContext(),
                        "蓝牙未启动",
                        Toast.LENGTH_SHORT
                    ).show()
                }
            } else if (requestCode == 400) {
                if (resultCode == AppCompatActivity.RESULT_OK) {
                    checkPermission()
                }
            }
        }

        companion object {
            /**
             * Separate tag so log lines from the fragment can be told apart from the activity's.
             */
            private const val TAG = "LockListActivity.frg"

            @JvmStatic
            fun newInstance() = LockListFragment()
        }
    }
}
