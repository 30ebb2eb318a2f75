/*
 * Declares the account Retrofit calls: login and register (which return a token and profile), SMS
 * verification, invite rewards, gift codes, user info, logout, last-login time and nickname
 * change. Each is a Gson-converted POST that returns an unexecuted Call.
 */
package com.peldevik.planB.web.http

import com.peldevik.planB.ui.SplashActivity
import com.peldevik.planB.ui.login.LoginPhoneActivity
import com.peldevik.planB.ui.profile.award.InviteAwardViewModel
import com.peldevik.planB.ui.settings.GiftCodeActivity
import com.peldevik.planB.ui.settings.SettingsActivity
import com.peldevik.planB.user.CommonRequest
import com.peldevik.planB.user.PlanCommonRequest
import com.peldevik.planB.user.User
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.POST

interface UserService {

    /**
     * With no leading slash, Retrofit resolves this path relative to the base URL's path, while
     * slash-prefixed paths resolve from the host root. With a root-only base such as
     * RetrofitManager.URL, both forms reach the same address.
     */
    @POST("api/user-manage/login")
    fun login(@Body user: User): Call<LoginResponse>

    @POST("/api/user-manage/register")
    fun register(@Body user: User): Call<LoginResponse>

    @POST("/api/sms-server/sendSms")
    fun verification(@Body user: LoginPhoneActivity.VerificationRequest): Call<BaseResponse>

    @POST("/api/user-manage/user-invite-reward-page")
    fun invite(@Body request: CommonRequest): Call<InviteAwardViewModel.InviteAwardResponse>

    @POST("/api/user-manage/user-get-invite-reward")
    fun pickAward(@Body request: InviteAwardViewModel.PickAwardRequest): Call<BaseResponse>

    @POST("api/user-manage/user-info")
    fun info(@Body user: User): Call<SplashActivity.UserInfoResponse>

    @POST("/api/activity-manage/exchange-gift-code")
    fun pickGiftCode(@Body request: GiftCodeActivity.GiftCodePickRequest): Call<BaseResponse>

    @POST("api/user-manage/logout")
    fun logout(@Body request: SettingsActivity.LogoutRequest): Call<BaseResponse>

    @POST("/api/user-manage/user-last-login-date")
    fun updateLoginTime(@Body request: PlanCommonRequest):Call<BaseResponse>

    @POST("/api/user-manage/user-modify")
    fun modifyNickName(@Body user: User): Call<BaseResponse>
}
