/*
 * Parcelable holder for a sector's sort, effect and effectTime. The Parcel constructor reads the
 * three fields back in the exact order writeToParcel writes them, and turns null strings into
 * empty ones.
 */
package com.peldevik.planB.ui.plan.time

import android.os.Parcel
import android.os.Parcelable

data class Sector(
    val sort: String,
    val effect: String,
    val effectTime: Int
) : Parcelable {
    /**
     * Any reordering or new field must be applied here and in writeToParcel alike.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readInt()
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(sort)
        parcel.writeString(effect)
        parcel.writeInt(effectTime)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<Sector> {
        override fun createFromParcel(parcel: Parcel): Sector {
            return Sector(parcel)
        }

        override fun newArray(size: Int): Array<Sector?> {
            return arrayOfNulls(size)
        }
    }

}
