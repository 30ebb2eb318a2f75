/*
 * Row data for the plan list. A planType of "1" means card mode, and any other value means time
 * mode.
 */
package com.peldevik.planB.ui.plan

data class Plan(
    var planStoreId: String,
    var planType: String?,//计划类型（1：卡牌模式，其他：时间模式）
    var createDate: Long?//创建时间
)
