package com.peldevik.planB.web.http

/**
 * The envelope of the server's answers: status 0 is success, any other status comes with a
 * message.
 */
open class BaseResponse(var status: Int = 0, var message: String? = null)
