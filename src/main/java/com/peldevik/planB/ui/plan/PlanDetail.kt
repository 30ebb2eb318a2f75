package com.peldevik.planB.ui.plan

/**
 * 计划详情
 */
data class PlanDetail(
    // 计划参数
    val planId: String?,
    val planCode: String?,
    val planShareCode: String?,
    val planUser: String?,
    val planUserCode : String?,
    val codeType: String?,
    // 计划类型
    val planType: String?,
    val propFlag: String?,
    val propNum: Int?,
    // 是否显示计划倒计时
    val showCountDown: String?,
    // 计划倒计时
    val endCountDown: String?,
    val startDate: Long?,
    val cardRedMin: Int?,
    val cardRedMax: Int?,
    val cardRed: Int?,
    val cardRedInitial: Int?,

    val cardYellowFlag: String?,
    val cardYellowMin: Int?,
    val cardYellowMax: Int?,
    val cardYellow: Int?,
    val cardYellowInitial: Int?,
    val cardYellowEffectMin: Int?,
    val cardYellowEffectMax: Int?,
    val cardYellowEffect: Int?,

    val cardBlueFlag: String?,
    val cardBlueMin: Int?,
    val cardBlueMax: Int?,
    val cardBlue: Int?,
    val cardBlueInitial: Int?,
    val cardBlueEffectMin: Int?,
    val cardBlueEffectMax: Int?,
    val cardBlueEffect: Int?,

    val cardPurpleFlag: String?,
    val cardPurpleMin: Int?,
    val cardPurpleMax: Int?,
    val cardPurple: Int?,
    val cardPurpleInitial: Int?,

    val cardBlackFlag: String?,
    val cardBlackMin: Int?,
    val cardBlackMax: Int?,
    val cardBlack: Int?,
    val cardBlackInitial: Int?,

    val cardGreen: Int?,
    val cardGreenInitial: Int?,
    val cardGreenMin: Int?,
    val cardGreenMax: Int?,

    val cardResetFlag: String?,
    val cardReset: Int?,
    val cardResetInitial: Int?,
    val cardResetMin: Int?,
    val cardResetMax: Int?,

    val cardCustom1Flag: String?,
    val cardCustom1: Int?,
    val cardCustom1Initial: Int?,
    val cardCustom1Min: Int?,
    val cardCustom1Max: Int?,
    val cardCustom1Name: String?,
    val cardCustom1Info: String?,

    val cardCustom2Flag: String?,
    val cardCustom2: Int?,
    val cardCustom2Initial: Int?,
    val cardCustom2Min: Int?,
    val cardCustom2Max: Int?,
    val cardCustom2Name: String?,
    val cardCustom2Info: String?,

    val cardCustom3Flag: String?,
    val cardCustom3: Int?,
    val cardCustom3Initial: Int?,
    val cardCustom3Min: Int?,
    val cardCustom3Max: Int?,
    val cardCustom3Name: String?,
    val cardCustom3Info: String?,

    val cardCustom4Flag: String?,
    val cardCustom4: Int?,
    val cardCustom4Initial: Int?,
    val cardCustom4Min: Int?,
    val cardCustom4Max: Int?,
    val cardCustom4Name: String?,
    val cardCustom4Info: String?,

    val cardCustom5Flag: String?,
    val cardCustom5: Int?,
    val cardCustom5Initial: Int?,
    val cardCustom5Min: Int?,
    val cardCustom5Max: Int?,
    val cardCustom5Name: String?,
    val cardCustom5Info: String?,

    val planIntervalMin: Int?,
    val planIntervalMax: Int?,
    val planInterval: Int?,

    val cardAccumulateFlag: String?,

    val endCardNumNeed: Int?,

    val endCardNum: Int?,
    val cardEnd: Int?,

    val addPumpTime: Int?,
    val pumpCardNum: Int?,

    val showWaterLine: String?,
    val showProbability: String?,
    val showDetail: String?,
    val showTimeType: String?,
    val showType: String?,
    val showTypeTimes: Int?,
    val showTypeRate: Int?,

    val showPunish: String?,

    val frozenPumpCard: String?,

    val changeCard: String?,
    val restartCard: String?,

    val addPumpCard: String?,

    val hideCountDown: String?,
    val changeCountDown: String?,
    val frozenCountDown: String?,

    val changeCardLogShowFlag: String?,
    val temporaryUnlock: String?,
    val unlockRole: String?,
    val unlockTime: Int?,

    val unlockStartDate: Long?,

    val unlockEndDate: Long?,

    val unlockType: String?,

    val unlockLimitRate: Int?,

    val unlockLimitTimes: Int?,

    val unlockPunish: String?,

    val unlockPropFlag: String?,
    val unlockPropNum: Int?,
    val unlockPropStatus: String?,

    val frozenEndDate: Long?,
    val frozenStatus: String?,
    val frozenDate: Long?,

    val endDate: Long?,


    val status: String?,

    val createUser: String?,
    val createUserRole: String?,
    val createDate: Long?,

    // 管理方是否删除计划
    val managerDeleteFlag: String?,
    val playerDeleteFlag: String?,

    val playerId: String?,
    val playerCode: String?,
    val playerName: String?,
    val playerLastLoginDate: Long?,

    val managerId: String?,
    val managerCode: String?,
    val managerName: String?,
    val managerLastLoginDate: Long?,

    val playerForceEndFlag: String,
    val playerForceEndCountDown: Int
)
