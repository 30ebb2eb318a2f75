/*
 * Represents one bound Bluetooth lock, read from JSON through Gson's SerializedName keys and
 * passed between Android components as a Parcelable. The Parcel constructor and writeToParcel must
 * handle the same eight fields in the same order. After a Parcel round trip, frozenNum and
 * frozenStartDate are null, so ItemLockRecyclerViewAdapter no longer shows the lock as frozen.
 */
package com.peldevik.planB.ui.profile.bluetooth.lock

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

val BLUETOOTH_LOCK_TYPE_M3 = "2"
val BLUETOOTH_LOCK_TYPE_B1 = "1"

data class BluetoothLock(
    @SerializedName("bltName")
    val name: String?,
    @SerializedName("bltAddress")
    val mac: String,
    @SerializedName("bltDate")
    val bindTime: Long = 0,
    @SerializedName("bltType")
    val type: String = BLUETOOTH_LOCK_TYPE_M3,
    @SerializedName("id")
    val id: String? = null,
    @SerializedName("bltToken")
    val token: String? = null,
    @SerializedName("status")
    val status: String = "0",
    @SerializedName("planCode")
    val planCode: String? = null,
    @SerializedName("frozenNum")
    val frozenNum: Int? = null, // 多少天开锁
    @SerializedName("frozenStartDate")
    val frozenStartDate: Long? = null, // 冻结开始时间
): Parcelable {

    // frozenNum 和 frozenStartDate 不写入 Parcel
    constructor(parcel: Parcel) : this(
        parcel.readString(),
        parcel.readString() ?: "",
        parcel.readLong(),
        parcel.readString() ?: "",
        parcel.readString(),
        parcel.readString(),
        parcel.readString() ?: "0",
        parcel.readString()
    )

    /**
     * Fields are written in constructor order; null strings round-trip as null, except that mac,
     * type and status fall back to "", "" and "0".
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(name)
        parcel.writeString(mac)
        parcel.writeLong(bindTime)
        parcel.writeString(type)
        parcel.writeString(id)
        parcel.writeString(token)
        parcel.writeString(status)
        parcel.writeString(planCode)
    }

    override fun describeContents(): Int = 0

    /**
     * Naming the companion CREATOR gives the class the static CREATOR field that Parcelable
     * unmarshalling looks up.
     */
    companion object CREATOR : Parcelable.Creator<BluetoothLock> {
        override fun createFromParcel(parcel: Parcel): BluetoothLock = BluetoothLock(parcel)

        override fun newArray(size: Int): Array<BluetoothLock?> = arrayOfNulls(size)
    }
}
