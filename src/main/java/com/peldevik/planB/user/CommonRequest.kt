/*
 * Holds a required user id plus optional pageNum and pageSize, both kept as strings.
 */
package com.peldevik.planB.user

data class CommonRequest(
    var userId: String,
    var pageNum: String? = null,
    var pageSize: String? = null
)
