/*
 * Holds one page of results (current page, page count, records), mapped by Gson.
 */
package com.peldevik.planB.ui.home

import com.google.gson.annotations.SerializedName

data class ModelData(
    var current: Int,
    var pages: Int,
    @SerializedName("records")
    var records: List<BasePlanModel>?
)
