/*
 * Request body for adding a Bluetooth lock. Gson sends name, mac and type under the server's
 * blt-prefixed keys.
 */
package com.peldevik.planB.ui.profile.bluetooth.lock

import com.google.gson.annotations.SerializedName

data class BleLockAddRequest(
    @SerializedName("userId")
    val userId: String,
    @SerializedName("bltName")
    val name: String,
    @SerializedName("bltAddress")
    val mac: String,
    @SerializedName("bltType")
    val type: String,
)
