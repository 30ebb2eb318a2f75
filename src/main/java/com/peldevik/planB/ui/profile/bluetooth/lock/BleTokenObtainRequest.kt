/*
 * Asks the server for a lock token, keyed by MAC address under bltAddress.
 */
package com.peldevik.planB.ui.profile.bluetooth.lock

import com.google.gson.annotations.SerializedName

data class BleTokenObtainRequest(
    @SerializedName("bltAddress")
    val mac: String
)
