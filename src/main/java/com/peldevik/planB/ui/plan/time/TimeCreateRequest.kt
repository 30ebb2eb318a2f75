package com.peldevik.planB.ui.plan.time

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.Gson

/**
 * The body of create-time-plan: a time plan as chosen on the time-mode screen or taken from a template.
 * Its fields keep the order the callers pass them in; it is parcelled as its JSON form.
 */
data class TimeCreateRequest(
    val planType: String,
    val propFlag: String?,
    val propNum: Int?,
    val planIntervalMin: Int,
    val planIntervalMax: Int,
    val showCountDown: String?,
    val endCountDown: String,
    val hideCountDown: String?,
    val changeCountDown: String?,
    val frozenCountDown: String?,
    val createUser: String,
    val createUserRole: String?,
    val saveFlag: String,
    val temporaryUnlock: String?,
    val unlockRole: String?,
    val unlockTime: Int?,
    val unlockType: String?,
    val unlockLimitRate: Int?,
    val unlockLimitTimes: Int?,
    val unlockPunish: String?,
    val addPumpCard: String? = null,
    val codeType: String?,
    val unlockPropFlag: String?,
    val unlockPropNum: Int?,
    val showTimeType: String?,
    val showType: String?,
    val showTypeTimes: Int?,
    val showTypeRate: Int?,
    val showPunish: String?
) : Parcelable {

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(Gson().toJson(this))
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<TimeCreateRequest> {
        override fun createFromParcel(parcel: Parcel): TimeCreateRequest {
            return Gson().fromJson(parcel.readString(), TimeCreateRequest::class.java)
        }

        override fun newArray(size: Int): Array<TimeCreateRequest?> {
            return arrayOfNulls(size)
        }
    }
}
