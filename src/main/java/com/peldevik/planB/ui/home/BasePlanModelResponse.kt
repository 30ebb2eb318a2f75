/*
 * Holds a response's status, message and optional data field, read by Gson.
 */
package com.peldevik.planB.ui.home

import com.google.gson.annotations.SerializedName

data class BasePlanModelResponse(
    var status: String,
    var message: String?,
    @SerializedName("data") var data: ModelData? = null
)
