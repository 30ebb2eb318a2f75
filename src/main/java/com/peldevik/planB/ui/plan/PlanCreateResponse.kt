/*
 * Reply to creating a plan. Its data carries the new plan's share code and id, and any of these
 * can be null.
 */
package com.peldevik.planB.ui.plan

import com.peldevik.planB.web.http.BaseResponse

class PlanCreateResponse : BaseResponse() {
    var data: Data? = null

    class Data {
        //分享码
        var shareCode: String? = null
        var planId: String? = null
    }
}
