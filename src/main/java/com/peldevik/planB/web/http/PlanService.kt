/*
 * Declares the plan-related Retrofit calls: administrator and participator home pages, creating
 * time, simple time and card plans, joining, cancelling, deleting, card pickups, change records,
 * picture upload and the plan store. Each call is a POST whose JSON body and reply Gson converts,
 * and each returns an unexecuted Call. Many plan actions reuse ChangeRecordViewModel.RecordRequest
 * as the body, while others take PlanCommonRequest, so the body type follows the endpoint rather
 * than the kind of action. Many actions answer with a bare BaseResponse, which leaves the caller
 * to check its status.
 */
package com.peldevik.planB.web.http

import com.peldevik.planB.ui.home.AdministratorHomeFragment
import com.peldevik.planB.ui.home.BasePlanModelResponse
import com.peldevik.planB.ui.home.CardNumberResetActivity
import com.peldevik.planB.ui.home.ParticipatorHomeFragment
import com.peldevik.planB.ui.home.more.CardDetailShowResponse
import com.peldevik.planB.ui.home.more.ChangeRecordViewModel
import com.peldevik.planB.ui.join.JoinFragment
import com.peldevik.planB.ui.plan.Plan
import com.peldevik.planB.ui.plan.PlanCreateResponse
import com.peldevik.planB.ui.plan.PlanDetailResponse
import com.peldevik.planB.ui.plan.PlanViewModel
import com.peldevik.planB.ui.plan.card.CardCreateRequest
import com.peldevik.planB.ui.plan.card.CardModeDetailActivity
import com.peldevik.planB.ui.plan.picture.PictureTakeActivity
import com.peldevik.planB.ui.plan.time.TimeCreateRequest
import com.peldevik.planB.ui.plan.time.TimeSimpleCreateRequest
import com.peldevik.planB.user.CommonRequest
import com.peldevik.planB.user.PlanCommonRequest
import okhttp3.RequestBody
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.POST

interface PlanService {
    /**
     * This call has the same body and reply types as participatorHomePage. Only the path separates
     * the administrator variant from the participator one.
     */
    @POST("/api/plan-manage/manager-homePage")
    fun adminHomePage(@Body request: CommonRequest): Call<BasePlanModelResponse>

    @POST("/api/plan-manage/player-homePage")
    fun participatorHomePage(@Body request: CommonRequest): Call<BasePlanModelResponse>

    /**
     * The body reuses the change-record request type, and the reply type is nested in
     * ParticipatorHomeFragment.
     */
    @POST("/api/plan-manage/pump-card")
    fun participatorPickupCard(@Body request: ChangeRecordViewModel.RecordRequest): Call<ParticipatorHomeFragment.CardPickupResponse>

    @POST("/api/plan-manage/show-plan-time")
    fun participatorShowPlanTime(@Body request: ChangeRecordViewModel.RecordRequest): Call<ParticipatorHomeFragment.TimeShowResponse>

    @POST("/api/plan-manage/end-plan-by-prop")
    fun participatorUnlockPlan(@Body request: ChangeRecordViewModel.RecordRequest): Call<BaseResponse>

    @POST("/api/plan-manage/manager-change-count-down")
    fun adminChangeCountDownPlan(@Body request: ChangeRecordViewModel.RecordRequest): Call<BaseResponse>

    @POST("/api/plan-manage/manager-cancel-plan")
    fun adminCancelPlan(@Body request: ChangeRecordViewModel.RecordRequest): Call<BaseResponse>

    @POST("/api/plan-manage/player-cancel-plan")
    fun participatorCancelPlan(@Body request: ChangeRecordViewModel.RecordRequest): Call<BaseResponse>

    @POST("/api/plan-manage/player-delete-plan")
    fun participatorDeletePlan(@Body request: ChangeRecordViewModel.RecordRequest): Call<BaseResponse>

    @POST("/api/plan-manage/manager-delete-plan")
    fun adminDeletePlan(@Body request: ChangeRecordViewModel.RecordRequest): Call<BaseResponse>

    @POST("/api/plan-manage/create-time-plan")
    fun createTimePlan(@Body request: TimeCreateRequest): Call<PlanCreateResponse>

    @POST("/api/plan-manage/create-simple-time-plan")
    fun createSimpleTimePlan(@Body request: TimeSimpleCreateRequest): Call<PlanCreateResponse>

    /**
     * The path names a page of plan logs, and the reply is ChangeRecordViewModel.RecordResponse.
     */
    @POST("/api/plan-manage/plan-log-page")
    fun planChangeRecord(@Body request: ChangeRecordViewModel.RecordRequest): Call<ChangeRecordViewModel.RecordResponse>

    /**
     * The body type is nested in AdministratorHomeFragment's companion. The path adds pump time to
     * a plan.
     */
    @POST("/api/plan-manage/manager-add-pump-time")
    fun increaseOpportunity(@Body request: AdministratorHomeFragment.Companion.IncreaseOpportunityRequest): Call<BaseResponse>

    @POST("/api/plan-manage/create-card-plan")
    fun createCardPlan(@Body request: CardCreateRequest): Call<PlanCreateResponse>

    @POST("/api/plan-manage/join-plan")
    fun joinPlan(@Body request: JoinFragment.JoinRequest): Call<BaseResponse>

    @POST("/api/plan-manage/planInfo")
    fun infoPlan(@Body request: PlanCommonRequest): Call<PlanDetailResponse>

    /**
     * This call takes a raw okhttp RequestBody, which Retrofit sends as given without Gson. The
     * caller must build the body and its content type itself, for example as a multipart form
     * holding the image.
     */
    @POST("/api/plan-manage/upload-plan-img")
    fun uploadPicture(@Body body: RequestBody): Call<PictureTakeActivity.Companion.PictureUploadResponse>

    /**
     * Posts to plan-test for a plan. The reply type is nested in CardModeDetailActivity.
     */
    @POST("/api/plan-manage/plan-test")
    fun cardPickupSimulation(@Body request: PlanCommonRequest): Call<CardModeDetailActivity.PlanCardPickupSimulationResponse>

    @POST("/api/plan-manage/manager-change-card")
    fun adminChangeCardNumberPlan(@Body request: CardNumberResetActivity.CardChangeRequest): Call<BaseResponse>

    /**
     * This call pairs with relock. Both send only a PlanCommonRequest and get a BaseResponse, so
     * the server's state depends on the order in which the caller sends them.
     */
    @POST("/api/plan-manage/plan-temporary-unlock")
    fun unlockTemporary(@Body request: PlanCommonRequest): Call<BaseResponse>

    @POST("/api/plan-manage/plan-lock")
    fun relock(@Body request: PlanCommonRequest): Call<BaseResponse>

    /**
     * Sends the whole Plan object as the body, serialized by Gson. infoPlan instead sends a
     * PlanCommonRequest, yet both reply with PlanDetailResponse.
     */
    @POST("/api/plan-manage/plan-store-info")
    fun planBookItemDetail(@Body plan: Plan): Call<PlanDetailResponse>

    //曝光
    @POST("/api/plan-manage/show-count-down")
    fun adminShowPlan(@Body request: ChangeRecordViewModel.RecordRequest): Call<BaseResponse>

    //冻结
    @POST("/api/plan-manage/manager-frozen-plan")
    fun adminFreezePlan(@Body request: ChangeRecordViewModel.RecordRequest): Call<BaseResponse>

    //强制解锁
    @POST("/api/plan-manage/manager-unlock-plan")
    fun adminUnlockPlan(@Body request: ChangeRecordViewModel.RecordRequest): Call<BaseResponse>

    //再次开始
    @POST("/api/plan-manage/manager-restart")
    fun adminRestartPlan(@Body request: ChangeRecordViewModel.RecordRequest): Call<BaseResponse>

    /**
     * Returns the plan store listing. The detail of a single store entry comes from
     * planBookItemDetail on plan-store-info.
     */
    @POST("/api/plan-manage/plan-store-page")
    fun planList(@Body role:CommonRequest): Call<PlanViewModel.PlanResponse>

    /**
     * Shows card detail for one plan, keyed by a PlanCommonRequest.
     */
    @POST("/api/plan-manage/show-plan-card")
    fun showPlanCard(@Body request: PlanCommonRequest): Call<CardDetailShowResponse>
}
