/*
 * Rename request body. The lock is identified by MAC under bltAddress, and the new name goes under
 * bltName.
 */
package com.peldevik.planB.ui.profile.bluetooth.lock

import com.google.gson.annotations.SerializedName

data class BleNameChangeRequest(
    @SerializedName("userId")
    val userId: String,
    @SerializedName("bltAddress")
    val mac: String,
    @SerializedName("bltName")
    val name: String
)
