/*
 * Declares the Retrofit calls for fetching the latest APK information and for downloading a file
 * by URL.
 */
package com.peldevik.planB.web.http

import com.peldevik.planB.update.UpdateResponse
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Streaming
import retrofit2.http.Url

interface AppService {
    @POST("/api/sys-manage/lastet-apk-info")
    fun update(): Call<UpdateResponse>

    @Streaming
    @GET
    fun download(@Url url: String): Call<ResponseBody>
}
