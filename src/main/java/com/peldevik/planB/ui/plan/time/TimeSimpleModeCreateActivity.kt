/*
 * Simplified version of the time-plan creation screen, built on TimeModeCreateActivity. It hides
 * several inherited views and replaces the duration pickers with a wheel dialog that has an hour
 * column and a minute column. minDurationSet and maxDurationSet each open a new dialog through
 * initDialog, then attach an OK callback that checks the choice against the other duration's text
 * view before writing hour and minute text into its own. The two text views are the shared state
 * that next() reads, parses with calculateByHourMinuteFormat and sends through Retrofit as a
 * TimeSimpleCreateRequest.
 */
package com.peldevik.planB.ui.plan.time

import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Toast
import com.peldevik.planB.R
import com.peldevik.planB.ui.home.AdministratorHomeFragment
import com.peldevik.planB.ui.plan.PlanCreateResponse
import com.peldevik.planB.ui.profile.RoleManager
import com.peldevik.planB.user.UserManager
import com.peldevik.planB.web.http.PlanService
import com.peldevik.planB.web.http.RetrofitManager
import jsc.kit.wheel.base.WheelItem
import jsc.kit.wheel.dialog.ColumnWheelDialog
import kotlin.math.roundToInt
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * 极简版
 */
class TimeSimpleModeCreateActivity : TimeModeCreateActivity() {

    companion object {
        private const val TAG = "TimeModeCreateActivity"
        /**
         * The lock type passed in here is stored under ExtraLockType; next() reads it back and
         * falls back to TypeLockPassword when it is absent.
         */
        fun start(context: Context, lockType: Int) {
            val i = Intent(context, TimeSimpleModeCreateActivity::class.java)
            i.putExtra(ExtraLockType, lockType)
            context.startActivity(i)
        }
    }

    /**
     * Starts as null, and initDialog replaces it each time a picker opens, so it always refers to
     * the most recent dialog.
     */
    private var mDialog: ColumnWheelDialog<WheelItem, WheelItem, WheelItem, WheelItem, WheelItem>? =
        null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The first two lookups assume the inherited layout contains these views; ll_admin_content
        // is looked up as nullable, so a layout without it is simply skipped.
        findViewById<View>(R.id.ll_left_time).visibility = View.GONE
        findViewById<View>(R.id.view_temporary_unlock).visibility = View.GONE
        findViewById<View?>(R.id.ll_admin_content)?.visibility = View.GONE
    }

    /**
     * Shows the dialog before configuring it, and sets no OK button, so every caller must attach
     * its own OK callback afterwards. Only the first two columns get items; the other three are
     * null.
     */
    private fun initDialog() {
        mDialog = ColumnWheelDialog(this)
        mDialog!!.show()
        mDialog!!.title = "选择时间"
        mDialog!!.titleBackgroundColor = resources.getColor(R.color.colorAccent)
        mDialog!!.setTitleColor(Color.WHITE, Color.WHITE, Color.WHITE)
        mDialog!!.setCancelButton("取消", null)
        mDialog!!.setItems(
            AdministratorHomeFragment.initHourItems(12),
            AdministratorHomeFragment.initMinuteItems(), null, null, null
        )
        mDialog!!.onSelectedChangedListener =
            object : ColumnWheelDialog.OnSelectedChangedListener {
                override fun onItem0Selected(selected: Int) {
                    // Hour index 0 rebuilds the minute column with initMinuteItems(1), and any
                    // other hour uses initMinuteItems(0), so the minute list depends on the chosen
                    // hour.
                    if (mDialog != null && mDialog!!.item0Selected == 0) {
                        mDialog!!.setItems(
                            AdministratorHomeFragment.initHourItems(12),
                            AdministratorHomeFragment.initMinuteItems(1), null, null, null
                        )
                        // If the old minute index no longer fits the new list, it is moved to the
                        // last index, e.g. index 5 with 4 items becomes 3.
                        val minsSelected = mDialog?.item1Selected ?: 0
                        val minSize = mDialog?.items1?.size ?: 0
                        if (minsSelected >= minSize) {
                            // keep the minute selection inside the shorter list
                            mDialog?.item1Selected = (mDialog?.items1?.size ?: 0) - 1
                        }
                    } else {
                        mDialog?.setItems(
                            AdministratorHomeFragment.initHourItems(12),
                            AdministratorHomeFragment.initMinuteItems(0), null, null, null
                        )
                    }
                }

                // Nothing needs to react here, and columns 2 to 4 never receive items, so these
                // handlers are left empty.
                override fun onItem1Selected(selected: Int) {

                }

                override fun onItem2Selected(selected: Int) {

                }

                override fun onItem3Selected(selected: Int) {

                }

                override fun onItem4Selected(selected: Int) {

                }

            }
    }

    override fun minDurationSet() {
        initDialog()
        mDialog!!.setOKButton(
            "确定",
            object :
                ColumnWheelDialog.OnClickCallBack<WheelItem?, WheelItem?, WheelItem?, WheelItem?, WheelItem?> {
                override fun callBack(
                    v: View?, item0: WheelItem?,
                    item1: WheelItem?, item2: WheelItem?, item3: WheelItem?, item4: WheelItem?
                ): Boolean {
                    val hour = item0?.showText
                    val minutes = item1?.showText
                    var result = true
                    // The new minimum is compared against the current maximum text; if no maximum
                    // has been chosen yet, any value is accepted.
                    val mDurationStr = maxDurationTextView?.text
                    if (!mDurationStr.isNullOrBlank()) {
                        val maxDurationMillis =
                            calculateByHourMinuteFormat(mDurationStr.toString())
                        val minDurationMillis =
                            calculateByHourMinuteFormat(String.format("%s%s", hour, minutes))
                        // An equal minimum and maximum passes; only a strictly larger minimum is
                        // rejected, and it leaves the text view unchanged.
                        if (minDurationMillis > maxDurationMillis) {
                            result = false
                            Toast.makeText(
                                this@TimeSimpleModeCreateActivity,
                                "最短时间不能大于最长时间",
                                Toast.LENGTH_LONG
                            )
                                .show()
                        }
                    }

                    if (result) {
                        minDurationTextView?.run {
                            text = String.format("%s%s", hour, minutes)
                            setTextColor(Color.WHITE)
                        }
                    }
                    // Returns false whether or not the check passed; only the text view update
                    // depends on result.
                    return false
                }
            })
    }

    override fun maxDurationSet() {
        initDialog()
        mDialog!!.setOKButton(
            "确定",
            object :
                ColumnWheelDialog.OnClickCallBack<WheelItem?, WheelItem?, WheelItem?, WheelItem?, WheelItem?> {
                override fun callBack(
                    v: View?,
                    item0: WheelItem?,
                    item1: WheelItem?,
                    item2: WheelItem?,
                    item3: WheelItem?,
                    item4: WheelItem?
                ): Boolean {
                    val hour = item0?.showText
                    val minutes = item1?.showText
                    var result = true
                    // Mirror of minDurationSet: the new maximum is checked against the stored
                    // minimum, and an empty minimum skips the check.
                    val mDurationStr = minDurationTextView?.text
                    if (!mDurationStr.isNullOrBlank()) {
                        val maxDurationMillis =
                            calculateByHourMinuteFormat(String.format("%s%s", hour, minutes))
                        val minDurationMillis =
                            calculateByHourMinuteFormat(mDurationStr.toString())
                        // Equal values are accepted here as well, so the two pickers agree on
                        // which pairs are valid.
                        if (maxDurationMillis < minDurationMillis) {
                            result = false
                            Toast.makeText(
                                this@TimeSimpleModeCreateActivity,
                                "最长时间不能小于最短时间",
                                Toast.LENGTH_LONG
                            ).show()
                        }
                    }
                    if (result) {
                        maxDurationTextView?.run {
                            text = String.format("%s%s", hour, minutes)
                            setTextColor(Color.WHITE)
                        }
                    }
                    return false
                }
            })
    }

    override fun next() {
        val mDurationStr = minDurationTextView?.text
        // Both durations are required, and both missing cases show the same message and stop
        // before any request is built.
        if (mDurationStr.isNullOrBlank()) {
            Toast.makeText(this, "请先设置计划时间", Toast.LENGTH_LONG).show()
            return
        }
        val minDuration = calculateByHourMinuteFormat(mDurationStr.toString())

        val mMaxDurationStr = maxDurationTextView?.text
        if (mMaxDurationStr.isNullOrBlank()) {
            Toast.makeText(this, "请先设置计划时间", Toast.LENGTH_LONG).show()
            return
        }
        val maxDurationInt = calculateByHourMinuteFormat(mMaxDurationStr.toString())
        // The lock type is sent as a string, like the other request flags.
        val lockType = intent.getIntExtra(ExtraLockType, TypeLockPassword).toString()
        val useProp = if (usePropSwitch?.isChecked == true) "1" else "0"
        // Uses the first range state of the seek bar, rounded to the nearest integer (2.6 becomes
        // 3). It becomes 0 if the bar or its state is missing.
        val propCardCount =
            usePropCardSeekBar?.rangeSeekBarState?.get(0)?.value?.roundToInt() ?: 0
        // Arguments are positional. The mode value is fixed at "3", and the user id becomes an
        // empty string when no user is logged in.
        val createRequest = TimeSimpleCreateRequest(
            lockType,
            "3",
            useProp,
            propCardCount,
            minDuration,
            maxDurationInt,
            UserManager.user?.userId ?: "", RoleManager.getCurrentUserRole(this)
        )
        // Blocks input while the request runs; both callbacks dismiss it before doing anything
        // else.
        val progressDialog = ProgressDialog.show(this, "", "请求中", true)
        val service =
            RetrofitManager.createService(RetrofitManager.URL, PlanService::class.java)
        // enqueue runs the call asynchronously, and Retrofit on Android delivers these callbacks
        // on the main thread, so they can touch views and show toasts directly.
        service.createSimpleTimePlan(createRequest).enqueue(object : Callback<PlanCreateResponse?> {
            override fun onResponse(
                call: Call<PlanCreateResponse?>,
                response: Response<PlanCreateResponse?>
            ) {
                progressDialog.dismiss()
                if (response.isSuccessful) {
                    // Assumes a successful HTTP response always has a parsed body.
                    val body = response.body()!!
                    // On success, the same request object is passed on to the detail screen,
                    // together with the share code and plan id, each defaulting to an empty
                    // string.
                    if (body.status == 0) {
                        //返回码为0，创建成功
                        TimeModeDetailActivity.start(
                            this@TimeSimpleModeCreateActivity,
                            createRequest, body.data?.shareCode ?: "", body.data?.planId ?: ""
                        )
                    } else {
                        //返回码不是0，创建失败
                        Toast.makeText(
                            this@TimeSimpleModeCreateActivity,
                            body.message + " (code " + body.status + ")",
                            Toast.LENGTH_LONG
                        ).show()
                    }
                } else {
                    // Reached for non-2xx HTTP codes; the code is both logged and shown to the
                    // user.
                    Log.e(TAG, "onResponse failure " + response.code())
                    Toast.makeText(
                        this@TimeSimpleModeCreateActivity,
                        "服务器错误 HTTP code " + response.code(),
                        Toast.LENGTH_LONG
                    ).show()
                }
            }

            // Called when no HTTP response arrives or the body cannot be converted; the
            // throwable's message is appended to the toast.
            override fun onFailure(call: Call<PlanCreateResponse?>, t: Throwable) {
                Log.e(TAG, "onFailure", t)
                progressDialog.dismiss()
                Toast.makeText(
                    this@TimeSimpleModeCreateActivity,
                    "请求失败" + t.localizedMessage, Toast.LENGTH_LONG
                ).show()
            }
        })
    }

}
