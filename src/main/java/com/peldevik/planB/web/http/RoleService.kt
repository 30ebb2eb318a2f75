/*
 * Retrofit call that posts a UserRole to change the user's role and gets back a BaseResponse.
 */
package com.peldevik.planB.web.http

import com.peldevik.planB.ui.profile.UserRole
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.POST

interface RoleService {
    @POST("/api/user-manage/user-change-role")
    fun changeRole(@Body role: UserRole): Call<BaseResponse>
}
