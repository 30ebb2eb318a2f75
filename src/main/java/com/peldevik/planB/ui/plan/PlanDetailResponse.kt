/*
 * Reply for one plan's details: a status, an optional message and a nullable PlanDetail.
 */
package com.peldevik.planB.ui.plan

data class PlanDetailResponse(
    var status: String,
    var message: String?,
    var data: PlanDetail?
)
