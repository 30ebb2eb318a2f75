/*
 * Lets a user edit the six card counts and the log-visibility flag of a plan, then save them to
 * the server. The plan arrives as a Parcelable CardChangeRequest extra, put there by start.
 * onCreate copies its values into six EditTexts and a switch. The add/reduce buttons routed
 * through onClick change the text directly. The save menu item reads the fields back through
 * number, writes them into that same request object and enqueues a Retrofit call. On a status-0
 * reply it posts a refresh event on the default EventBus and closes.
 */
package com.peldevik.planB.ui.home

import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.EditText
import android.widget.Switch
import android.widget.Toast
import com.peldevik.planB.R
import com.peldevik.planB.ui.AbsBaseActivity
import com.peldevik.planB.web.http.BaseResponse
import com.peldevik.planB.web.http.PlanService
import com.peldevik.planB.web.http.RetrofitManager
import org.greenrobot.eventbus.EventBus
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Acts as its own click listener; onClick picks the target field by view id.
 */
class CardNumberResetActivity : AbsBaseActivity(), View.OnClickListener {

    companion object {
        const val TAG = "CardNumberResetActivity"
        /**
         * Key shared by start, which writes the extra, and onCreate, which reads it back.
         */
        const val EXTRA_PLAN_CHANGE = "extra_plan_change"

        /**
         * The request travels by value through the Intent, so the edits made here never reach the
         * caller's object.
         */
        fun start(context: Context, planChanged: CardChangeRequest) {
            val intent = Intent(context, CardNumberResetActivity::class.java)
            intent.putExtra(EXTRA_PLAN_CHANGE, planChanged)
            context.startActivity(intent)
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_card_number_reset
    }

    /**
     * The one request edited in place. It is null only when the extra is missing, and then
     * onCreate finishes before any view is bound.
     */
    private var planChanged: CardChangeRequest? = null

    /**
     * Each field is bound once in onCreate; add, reduce and number read and write its text.
     */
    private var redCardNumberEditText: EditText? = null
    private var yellowCardNumberEditText: EditText? = null
    private var blueCardNumberEditText: EditText? = null
    private var purpleCardNumberEditText: EditText? = null
    private var blackCardNumberEditText: EditText? = null
    private var grayCardNumberEditText: EditText? = null

    /**
     * A checked switch stands for changeCardLogShowFlag "0", which the data class comment defines
     * as hidden.
     */
    private var hideCardChangeNumberSwitch: Switch? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.setTitle("更改卡牌")
        // A missing extra gives null here, so the activity shows a toast and returns early, before
        // the views below would dereference planChanged with !!.
        planChanged = intent.getParcelableExtra(EXTRA_PLAN_CHANGE)
        if (planChanged == null) {
            Toast.makeText(this, "未知错误", Toast.LENGTH_SHORT).show()
            finish()
            return
        }
        redCardNumberEditText = findViewById(R.id.et_red_card)
        redCardNumberEditText?.setText(planChanged!!.cardRed.toString())

        yellowCardNumberEditText = findViewById(R.id.et_yellow_card)
        yellowCardNumberEditText?.setText(planChanged!!.cardYellow.toString())

        blueCardNumberEditText = findViewById(R.id.et_blue_card)
        blueCardNumberEditText?.setText(planChanged!!.cardBlue.toString())

        purpleCardNumberEditText = findViewById(R.id.et_purple_card)
        purpleCardNumberEditText?.setText(planChanged!!.cardPurple.toString())

        blackCardNumberEditText = findViewById(R.id.et_black_card)
        blackCardNumberEditText?.setText(planChanged!!.cardBlack.toString())

        grayCardNumberEditText = findViewById(R.id.et_gray_card)
        // The gray row edits cardReset; cardGreen is never shown or changed, so it goes back to
        // the server as received.
        grayCardNumberEditText?.setText(planChanged!!.cardReset.toString())

        hideCardChangeNumberSwitch = findViewById(R.id.sw_hide_card_change_number)
        // A flag of "0" turns the switch on; any other value, such as "1", leaves it off.
        hideCardChangeNumberSwitch?.isChecked = planChanged?.changeCardLogShowFlag == "0"
    }

    /**
     * Decrements the field's integer, clamped at zero: "3" becomes "2", "0" gives -1 and is
     * written as "0", and blank text becomes "0". Text that is not an integer makes toInt throw
     * NumberFormatException.
     */
    private fun reduce(editText: EditText?) {
        val text = editText?.text?.toString()
        val last = if (text.isNullOrBlank()) {
            0
        } else {
            text.toInt() - 1
        }
        editText?.setText((if (last >= 0) {
            last
        } else {
            0
        }).toString())
    }

    /**
     * Increments the field's integer with no upper bound. Blank text becomes "0", not "1", and "4"
     * becomes "5".
     */
    private fun add(editText: EditText?) {
        val text = editText?.text?.toString()
        val last = if (text.isNullOrBlank()) {
            0
        } else {
            text.toInt() + 1
        }
        editText?.setText(last.toString())
    }

    /**
     * Reads a field for saving, with blank text counted as 0.
     */
    fun number(editText: EditText?): Int {
        val text = editText?.text?.toString()
        return if (text.isNullOrBlank()) 0 else text.toInt()
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.card_change_save_menu, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.menu_save) {
            // The indeterminate dialog is shown before the call and dismissed in both callbacks,
            // so each outcome clears it.
            val dialog = ProgressDialog.show(this, "", "请求中", true)
            // These writes change the shared planChanged object before the call. After a failure
            // it keeps the edited values, and a retry rereads the fields anyway.
            planChanged?.cardRed = number(redCardNumberEditText)
            planChanged?.cardYellow = number(yellowCardNumberEditText)
            planChanged?.cardBlue = number(blueCardNumberEditText)
            planChanged?.cardPurple = number(purpleCardNumberEditText)
            planChanged?.cardBlack = number(blackCardNumberEditText)
            planChanged?.cardReset = number(grayCardNumberEditText)
            // A checked switch maps to "0" (hidden); an unchecked or unbound switch maps to "1".
            planChanged?.changeCardLogShowFlag = if (hideCardChangeNumberSwitch != null && hideCardChangeNumberSwitch!!.isChecked) {
                "0"
            } else {
                "1"
            }

            // A new service instance is created on every save.
            val service = RetrofitManager.createService(RetrofitManager.URL, PlanService::class.java)
            // enqueue runs the request asynchronously; Retrofit on Android delivers these
            // callbacks on the main thread, so they can touch the dialog and show toasts.
            service.adminChangeCardNumberPlan(planChanged!!).enqueue(object : Callback<BaseResponse> {
                override fun onFailure(call: Call<BaseResponse>, t: Throwable) {
                    Log.e(TAG, "onFailure", t)
                    dialog.dismiss()
                    Toast.makeText(this@CardNumberResetActivity, "请求失败" + t.localizedMessage, Toast.LENGTH_LONG).show()
                }

                // There are three outcomes. HTTP success with body status 0 refreshes and closes.
                // Success with any other status shows the server message and code. A non-2xx reply
                // shows the HTTP code. Only the first closes the activity.
                override fun onResponse(call: Call<BaseResponse>, response: Response<BaseResponse>) {
                    dialog.dismiss()
                    if (response.isSuccessful) {
                        val body = response.body() as BaseResponse
                        if (body.status == 0) {
                            // Listeners subscribed to AbsHomeFragment.RefreshEvent can reload
                            // after the change.
                            EventBus.getDefault().post(AbsHomeFragment.RefreshEvent())
                            finish()
                        } else {
                            Toast.makeText(this@CardNumberResetActivity, body.message + " (code " + body.status + ")", Toast.LENGTH_LONG).show()
                        }
                    } else {
                        Log.e(TAG, "onResponse failure " + response.code())
                        Toast.makeText(this@CardNumberResetActivity, "服务器错误 HTTP code " + response.code(), Toast.LENGTH_LONG).show()
                    }
                }
            })
        }

        // Every item, save included, is passed on to the superclass, whose result is returned.
        return super.onOptionsItemSelected(item)
    }

    /**
     * Each colour has a reduce/add id pair; a null view or an unknown id falls through and does
     * nothing.
     */
    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.tv_red_card_number_reduce -> {
                reduce(redCardNumberEditText)
            }
            R.id.tv_red_card_number_add -> {
                add(redCardNumberEditText)
            }

            R.id.tv_yellow_card_number_reduce -> {
                reduce(yellowCardNumberEditText)
            }
            R.id.tv_yellow_card_number_add -> {
                add(yellowCardNumberEditText)
            }

            R.id.tv_blue_card_number_reduce -> {
                reduce(blueCardNumberEditText)
            }
            R.id.tv_blue_card_number_add -> {
                add(blueCardNumberEditText)
            }

            R.id.tv_purple_card_number_reduce -> {
                reduce(purpleCardNumberEditText)
            }
            R.id.tv_purple_card_number_add -> {
                add(purpleCardNumberEditText)
            }

            R.id.tv_black_card_number_reduce -> {
                reduce(blackCardNumberEditText)
            }
            R.id.tv_black_card_number_add -> {
                add(blackCardNumberEditText)
            }

            R.id.tv_gray_card_number_reduce -> {
                reduce(grayCardNumberEditText)
            }
            R.id.tv_gray_card_number_add -> {
                add(grayCardNumberEditText)
            }
        }
    }

    /**
     * 接口请求数据
     *
     * 更新卡牌数量
     */
    data class CardChangeRequest(
            var planId: String,
            /**
             * 红牌
             */
            var cardRed: Int,
            /**
             * 是否使用黄牌数量 1是0否(默认1)
             */
            var cardYellowFlag: String,
            /**
             * 黄牌数量
             */
            var cardYellow: Int,
            /**
             * 是否操作蓝牌 1是0否(默认1)
             */
            var cardBlueFlag: String,
            /**
             * 蓝牌数量
             */
            var cardBlue: Int,
            /**
             * 是否使用紫牌 1是0否(默认1)
             */
            var cardPurpleFlag: String,
            /**
             * 紫牌
             */
            var cardPurple: Int,
            /**
             * 是否使用黑牌 1是0否(默认1)
             */
            var cardBlackFlag: String,
            /**
             * 黑牌数量
             */
            var cardBlack: Int,
            /**
             * 绿牌数量
             */
            var cardGreen: Int,
            /**
             * 是否操作绿牌 1是0否(默认1)
             */
            var cardResetFlag: String,
            /**
             * 绿牌数量
             */
            var cardReset: Int,
            /**
             * order显示/隐藏（隐藏0/显示1）
             * 0:隐藏 1:显示
             */
            var changeCardLogShowFlag: String = "0"
    ) : Parcelable {
        /**
         * Reads values in exactly the order writeToParcel writes them. A null string falls back to
         * "" for planId, "1" for the use flags and "0" for the log flag.
         */
        constructor(parcel: Parcel) : this(
                parcel.readString() ?: "",
                parcel.readInt(),
                parcel.readString() ?: "1",
                parcel.readInt(),
                parcel.readString() ?: "1",
                parcel.readInt(),
                parcel.readString() ?: "1",
                parcel.readInt(),
                parcel.readString() ?: "1",
                parcel.readInt(),
                parcel.readInt(),
                parcel.readString() ?: "1",
                parcel.readInt(),
                parcel.readString() ?: "0") {
        }

        /**
         * This write order is the contract with the Parcel constructor, so a new field must go in
         * at the same position in both.
         */
        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeString(planId)
            parcel.writeInt(cardRed)
            parcel.writeString(cardYellowFlag)
            parcel.writeInt(cardYellow)
            parcel.writeString(cardBlueFlag)
            parcel.writeInt(cardBlue)
            parcel.writeString(cardPurpleFlag)
            parcel.writeInt(cardPurple)
            parcel.writeString(cardBlackFlag)
            parcel.writeInt(cardBlack)
            parcel.writeInt(cardGreen)
            parcel.writeString(cardResetFlag)
            parcel.writeInt(cardReset)
            parcel.writeString(changeCardLogShowFlag)
        }

        /**
         * Returns 0 because no file descriptors are written.
         */
        override fun describeContents(): Int {
            return 0
        }

        /**
         * Android looks up this CREATOR to rebuild the request from the Intent extra in onCreate.
         */
        companion object CREATOR : Parcelable.Creator<CardChangeRequest> {
            override fun createFromParcel(parcel: Parcel): CardChangeRequest {
                return CardChangeRequest(parcel)
            }

            /**
             * Returns an array of nulls of the requested size, as Parcelable.Creator expects.
             */
            override fun newArray(size: Int): Array<CardChangeRequest?> {
                return arrayOfNulls(size)
            }
        }
    }
}
