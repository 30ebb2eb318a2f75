/*
 * Builds one OkHttp client when the object is first accessed and hands out Retrofit services that
 * share it. Each request passes three interceptors in the order added: the first stamps headers
 * from UserManager, the second logs, and the last peeks at the JSON reply. On status -2 that last
 * interceptor opens login and clears the stored session. createService binds any service interface
 * to a base URL with Gson conversion.
 */
package com.peldevik.planB.web.http

import android.util.Log
import com.peldevik.planB.App
import com.peldevik.planB.MainActivity
import com.peldevik.planB.user.UserManager
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import okhttp3.logging.HttpLoggingInterceptor.Level
import okhttp3.logging.HttpLoggingInterceptor.Logger
import org.json.JSONObject
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object RetrofitManager {
    var URL = "https://api.service.example"
    /** Origin of the plans' password photos (a setting like URL). */
    var IMAGE_URL = "http://images.example:8005"
    private val mRetrofitBuilder: Retrofit.Builder

    init {
        val httpLoggingInterceptor =
            HttpLoggingInterceptor(Logger { message -> Log.d("PetalRetrofit", message) })
        // Only request lines and response codes: bodies carry the session token and the user's data.
        httpLoggingInterceptor.level = Level.BASIC
        httpLoggingInterceptor.redactHeader("token")
        val okHttpClient = OkHttpClient.Builder()
            .addInterceptor(Interceptor { chain ->
                val original = chain.request()
                // Header values are read for each request, so a token stored after login is sent
                // with the next call. With no user, the userId header is empty.
                val requestBuilder = original.newBuilder()
                    .addHeader("androidVersion", "4.1.2")
                    .addHeader("token", UserManager.token)                    //添加token
                    .addHeader("userId", UserManager.user?.userId ?: "")  //将userId添加进header中
                val request = requestBuilder.build()
                chain.proceed(request)
            })
            .addInterceptor(httpLoggingInterceptor)
            .addInterceptor(Interceptor { chain ->
                val request = chain.request()
                val response = chain.proceed(request)
                // Copies the whole body into memory without consuming it, which leaves the
                // original stream for the Retrofit converter downstream.
                val body = response.peekBody(Long.MAX_VALUE)
                val responseBodyString = body.string()
                // JSONObject throws on bodies that are not JSON, such as downloads, and the empty
                // catch lets them through untouched.
                try {
                    val json = JSONObject(responseBodyString)
                    // optInt returns 0 when status is missing or not a number, so only an explicit
                    // -2 triggers this branch.
                    if (json.optInt("status") == -2) {
                        App.context?.let { context ->
                            val toLogin = {
                                MainActivity.startToLogin(context)
                                UserManager.token = ""
                                UserManager.user = null
                            }
                            toLogin()
                        }
                    }
                } catch (e: Exception) {

                }
                // The response is returned as received in every branch, so the caller still sees
                // the -2 reply.
                response
            })
            .sslSocketFactory(SSLSocketClient.getSSLSocketFactory()!!, SSLSocketClient.trustManager)
            .build()
        mRetrofitBuilder = Retrofit.Builder()
            .addConverterFactory(GsonConverterFactory.create())
            .client(okHttpClient)
    }

    /**
     * Each call sets the base URL on the one shared builder and builds a new Retrofit, so every
     * service reuses the same OkHttpClient. Retrofit throws on a malformed url.
     */
    fun <T> createService(url: String, service: Class<T>): T {
        val retrofit = mRetrofitBuilder.baseUrl(url).build()
        return retrofit.create(service)
    }
}
