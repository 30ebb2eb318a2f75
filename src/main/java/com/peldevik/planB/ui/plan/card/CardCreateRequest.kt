/*
 * Carries a card plan's settings as one value that can travel inside an Intent or Bundle.
 * Parcelling stores the whole object as a single JSON string made by Gson and rebuilds it from
 * that string, so the parcel has no per-field layout. Adding, removing or reordering properties
 * needs no change to the parcel code. The JSON keys are the property names Gson reads from the
 * class, so renaming a property changes the stored form.
 */
package com.peldevik.planB.ui.plan.card

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.Gson

/**
 * The body of create-card-plan: a card plan as chosen on the two card-mode screens or taken from a template.
 * Its fields keep the order the callers pass them in; it is parcelled as its JSON form.
 */
data class CardCreateRequest(
    val planType: String,
    val propFlag: String?,
    val propNum: Int?,
    val cardRedMin: Int?,
    val cardRedMax: Int?,
    val cardYellowFlag: String?,
    val cardYellowMin: Int?,
    val cardYellowMax: Int?,
    val cardYellowEffectMin: Int?,
    val cardYellowEffectMax: Int?,
    val cardBlueFlag: String?,
    val cardBlueMin: Int?,
    val cardBlueMax: Int?,
    val cardBlueEffectMin: Int?,
    val cardBlueEffectMax: Int?,
    val cardPurpleFlag: String?,
    val cardPurpleMin: Int?,
    val cardPurpleMax: Int?,
    val cardBlackFlag: String?,
    val cardBlackMin: Int?,
    val cardBlackMax: Int?,
    val cardResetFlag: String?,
    val cardResetMin: Int?,
    val cardResetMax: Int?,
    val cardGreenMin: Int?,
    val cardGreenMax: Int?,
    val planIntervalMin: Int?,
    val planIntervalMax: Int,
    val cardAccumulateFlag: String?,
    val endCardNumNeed: Int?,
    val frozenPumpCard: String?,
    val changeCard: String?,
    val restartCard: String?,
    val createUser: String,
    val createUserRole: String?,
    val saveFlag: String,
    val showWaterLine: String?,
    val showProbability: String?,
    val showDetail: String?,
    val showType: String?,
    val showTypeTimes: Int?,
    val showTypeRate: Int?,
    val showPunish: String?,
    val temporaryUnlock: String?,
    val unlockRole: String?,
    val unlockTime: Int?,
    val unlockType: String?,
    val unlockLimitRate: Int?,
    val unlockLimitTimes: Int?,
    val unlockPunish: String?,
    val addPumpCard: String?,
    val codeType: String?,
    val unlockPropFlag: String?,
    val unlockPropNum: Int?,
    val cardCustom1Flag: String?,
    val cardCustom1Min: Int?,
    val cardCustom1Max: Int?,
    val cardCustom1Name: String?,
    val cardCustom1Info: String?,
    val cardCustom2Flag: String?,
    val cardCustom2Min: Int?,
    val cardCustom2Max: Int?,
    val cardCustom2Name: String?,
    val cardCustom2Info: String?,
    val cardCustom3Flag: String?,
    val cardCustom3Min: Int?,
    val cardCustom3Max: Int?,
    val cardCustom3Name: String?,
    val cardCustom3Info: String?,
    val cardCustom4Flag: String?,
    val cardCustom4Min: Int?,
    val cardCustom4Max: Int?,
    val cardCustom4Name: String?,
    val cardCustom4Info: String?,
    val cardCustom5Flag: String?,
    val cardCustom5Min: Int?,
    val cardCustom5Max: Int?,
    val cardCustom5Name: String?,
    val cardCustom5Info: String?
) : Parcelable {

    // Writes exactly one string. createFromParcel reads exactly one string back, so the two must
    // change together. The flags are not consulted.
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(Gson().toJson(this))
    }

    // The parcel holds only a string and no file descriptors, so this returns 0.
    override fun describeContents(): Int = 0

    // The Parcelable creator the platform looks up. It is declared as the named companion CREATOR,
    // so it is reachable from Java as the class's static CREATOR field.
    companion object CREATOR : Parcelable.Creator<CardCreateRequest> {
        override fun createFromParcel(parcel: Parcel): CardCreateRequest {
            // Reads the single JSON string written by writeToParcel and lets Gson build a
            // CardCreateRequest from it.
            return Gson().fromJson(parcel.readString(), CardCreateRequest::class.java)
        }

        /**
         * Used when an array of these is unparcelled. Every slot starts null and is filled one
         * element at a time.
         */
        override fun newArray(size: Int): Array<CardCreateRequest?> {
            return arrayOfNulls(size)
        }
    }
}
