/*
 * Declares the Retrofit POST calls behind the Bluetooth lock screens: getting a lock token,
 * listing, adding, renaming and removing a user's locks, and force-ending a plan. Each method
 * returns an unexecuted Call, so the caller chooses execute or enqueue. When the service is
 * created through RetrofitManager.createService, request and reply objects are converted to and
 * from JSON by Gson.
 */
package com.peldevik.planB.web.http

import com.peldevik.planB.ui.profile.bluetooth.lock.BleLockAddRequest
import com.peldevik.planB.ui.profile.bluetooth.lock.BleLockDeleteRequest
import com.peldevik.planB.ui.profile.bluetooth.lock.BleLockListResponse
import com.peldevik.planB.ui.profile.bluetooth.lock.BleNameChangeRequest
import com.peldevik.planB.ui.profile.bluetooth.lock.BleTokenObtainRequest
import com.peldevik.planB.ui.profile.bluetooth.lock.BleTokenObtainResponse
import com.peldevik.planB.user.CommonRequest
import com.peldevik.planB.user.PlanCommonRequest
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.POST

interface BluetoothLockService {
    @POST("/api/blt-manage/user-blt-token")
    fun obtainToken(@Body body: BleTokenObtainRequest): Call<BleTokenObtainResponse>

    @POST("/api/blt-manage/user-blts")
    fun lockList(@Body body: CommonRequest): Call<BleLockListResponse>

    @POST("/api/blt-manage/user-add-blt")
    fun addLock(@Body body: BleLockAddRequest):Call<BaseResponse>

    @POST("/api/blt-manage/change-blt-name")
    fun changeBleLockName(@Body body: BleNameChangeRequest):Call<BaseResponse>

    /**
     * This call lives under the plan-manage path, not blt-manage, and its body is a plan request
     * rather than a lock request.
     */
    @POST("/api/plan-manage/player-force-end-plan")
    fun forceUnlock(@Body body: PlanCommonRequest):Call<BaseResponse>

    @POST("/api/blt-manage/user-move-blt")
    fun deleteLock(@Body body: BleLockDeleteRequest):Call<BaseResponse>
}
