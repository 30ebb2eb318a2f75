package com.peldevik.planB.update

import com.peldevik.planB.web.http.BaseResponse

/**
 * The latest APK the server offers: its version code, download url and MD5.
 */
class UpdateResponse : BaseResponse() {
    var data: Data? = null

    class Data(var versionCode: String? = null, var url: String? = null, var md5: String? = null)
}
