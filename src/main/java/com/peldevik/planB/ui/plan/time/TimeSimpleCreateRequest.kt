/*
 * Carries the basic settings of a timed plan between screens as a Parcelable, without countdown,
 * unlock or permission options. writeToParcel writes the fields in declaration order, and the
 * Parcel constructor reads them back in that same order. Any new field must therefore be added at
 * the same position in both, or every later value is read into the wrong property.
 */
package com.peldevik.planB.ui.plan.time

import android.os.Parcel
import android.os.Parcelable

data class TimeSimpleCreateRequest(
    /** 锁类型 */
    val codeType: String?,
    /** 锁模式 */
    val planType: String?,
    /** 使用道具（0不允许） */
    val propFlag: String?,
    /** 需要道具的数量 */
    val propNum: Int,
    /** 计时区间（min） */
    val planIntervalMin: Int,
    /** 计时区间（max） */
    val planIntervalMax: Int,
    /** 创建用户 */
    val createUser: String?,
    /** 创建用户的角色 */
    val createUserRole: String?
) : Parcelable {
    /**
     * Called from CREATOR.createFromParcel. Each read must match the type and position of the
     * corresponding write in writeToParcel.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readInt(),
        parcel.readInt(),
        parcel.readInt(),
        parcel.readString(),
        parcel.readString()
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(codeType)
        parcel.writeString(planType)
        parcel.writeString(propFlag)
        parcel.writeInt(propNum)
        parcel.writeInt(planIntervalMin)
        parcel.writeInt(planIntervalMax)
        parcel.writeString(createUser)
        parcel.writeString(createUserRole)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Android rebuilds Parcelable objects through a static member named CREATOR, which this
     * companion object provides.
     */
    companion object CREATOR : Parcelable.Creator<TimeSimpleCreateRequest> {
        override fun createFromParcel(parcel: Parcel): TimeSimpleCreateRequest {
            return TimeSimpleCreateRequest(parcel)
        }

        override fun newArray(size: Int): Array<TimeSimpleCreateRequest?> {
            return arrayOfNulls(size)
        }
    }
}
