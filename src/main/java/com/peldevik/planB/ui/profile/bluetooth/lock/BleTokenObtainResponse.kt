/*
 * The JSON data field maps to token, which stays null when the server omits it.
 */
package com.peldevik.planB.ui.profile.bluetooth.lock

import com.google.gson.annotations.SerializedName
import com.peldevik.planB.web.http.BaseResponse

class BleTokenObtainResponse : BaseResponse() {

    @SerializedName("data")
    var token: String? = null

}
