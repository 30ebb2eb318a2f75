/*
 * Delete request body. Gson sends the lock id under the key bltId.
 */
package com.peldevik.planB.ui.profile.bluetooth.lock

import com.google.gson.annotations.SerializedName

data class BleLockDeleteRequest(
    @SerializedName("bltId")
    val id: String
)
