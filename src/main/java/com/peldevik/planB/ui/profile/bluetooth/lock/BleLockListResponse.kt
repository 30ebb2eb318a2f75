/*
 * Server response listing Bluetooth locks. Data stays null when the list is absent.
 */
package com.peldevik.planB.ui.profile.bluetooth.lock

import com.peldevik.planB.web.http.BaseResponse

class BleLockListResponse : BaseResponse() {

    var data: List<BluetoothLock>? = null

}
