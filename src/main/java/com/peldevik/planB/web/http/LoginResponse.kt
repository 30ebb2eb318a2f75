/*
 * Login and register reply: the BaseResponse fields plus an optional nested token and user
 * profile.
 */
package com.peldevik.planB.web.http

import com.peldevik.planB.user.User

class LoginResponse : BaseResponse() {
    var data: Data? = null

    class Data {
        var token: String? = null
        var userInfo: User? = null
    }
}
