/*
 * Response body with an optional Data holding a number and card text.
 */
package com.peldevik.planB.ui.home.more

import com.peldevik.planB.web.http.BaseResponse

class CardDetailShowResponse : BaseResponse(){

    var data: Data? = null

    data class Data(
        var num: Int,
        var card: String
    )
}
