/*
 * A mutable, Parcelable snapshot of one plan. It holds the manager and player identities, the card
 * counters with their initial values, timing and freeze settings, display options, custom cards
 * and an optional BluetoothLock. The secondary constructor reads fields in exactly the sequence
 * that writeToParcel writes them, so the two methods must change together. Nullable Int and Long
 * fields travel in two ways: through writeValue/readValue, which keeps null, or through
 * writeInt/writeLong with a 0 fallback, which turns null into 0. CREATOR rebuilds instances from
 * that stream.
 */
package com.peldevik.planB.ui.home

import android.os.Parcel
import android.os.Parcelable
import com.peldevik.planB.ui.profile.bluetooth.lock.BluetoothLock

/**
 * The primary no-arg constructor leaves every property at its initializer. The parcel constructor
 * delegates to it first, so each field starts from that default before it is overwritten.
 */
class BasePlanModel() : Parcelable {
    /**
     * This is the only non-null String among the plan identifiers. The parcel constructor maps a
     * null read to "" so this stays true after a round trip.
     */
    var planId: String = ""
    var planCode: String? = null

    var managerId: String? = ""
    var managerName: String? = ""
    var managerCode: String? = ""

    var playerId: String? = ""
    var playerName: String? = ""
    var playerCode: String? = ""

    var planType: String? = ""
    var planUserCode: String? = ""

    var propFlag: String? = ""

    /**
     * The counters from propNum through startDate, plus frozenEndDate, go through
     * writeValue/readValue. A null written here comes back as null, not 0.
     */
    var propNum: Int? = 0
    var cardRed: Int? = 0
    var cardRedInitial: Int? = 0
    var cardYellow: Int? = 0
    var cardYellowInitial: Int? = 0
    var cardBlue: Int? = 0
    var cardBlueInitial: Int? = 0
    var cardPurple: Int? = 0
    var cardPurpleInitial: Int? = 0
    var cardBlack: Int? = 0
    var cardBlackInitial: Int? = 0
    var cardGreen: Int? = 0
    var cardGreenInitial: Int? = 0
    var cardReset: Int? = 0
    var cardResetInitial: Int? = 0

    var planIntervalMin: Int? = 0 //gap time 最小
    var planIntervalMax: Int? = 0 // gap time 最大
    var planInterval: Int? = 0 // gap time 默认

    var countDown: Long? = 0L //倒计时时间
    var showCountDown: String? = ""
    var cardAccumulateFlag: String? = "" //是否累计
    var pumpNum: Int? = 0 //允许泵卡次数
    var startDate: Long? = 0L //开始时间
    var diachronic: String? = ""
    var frozenPumpCard: String? = "" //是否有冰冻泵卡
    var changeCard: String? = "" //是否有改变泵卡
    var restartCard: String? = "" //是否有再次开始泵卡
    var hideCountDown: String? = "" //是否隐藏计时
    var changeCountDown: String? = "" //是否改变计时
    var frozenCountDown: String? = "" //是否冰冻计时
    var frozenStatus: String? = "" //是否冻结
    var frozenEndDate: Long? = 0L //冰冻结束时间
    /**
     * Its values line up with the TYPE_SHOW_* constants in the companion. The default "1" equals
     * TYPE_SHOW_ALWAYS.
     */
    var showType: String? = "1" //展示方式 1：一直展示 ，2 ：条数限制，3 ： 频率限制
    var showWaterLine: String? = "1"
    var showProbability: String? = "0" //展示概率

    var showDetail: String? = "0" //展示详情

    /**
     * cardEnd, unlockTime and the two login dates are nullable but are written with
     * writeInt/writeLong and a 0 fallback. A null here is read back as 0 or 0L.
     */
    var cardEnd: Int? = 0
    var managerLastLoginDate: Long? = 0L //计划者上次登录时间
    var playerLastLoginDate: Long? = 0L //玩家上次登录时间
    var temporaryUnlock: String? = "" //临时解锁
    var unlockRole: String? = "" //临时解锁角色
    var unlockTime: Int? = 0 //临时解锁时长
    var status: String? = ""
    var addPumpCard: String? = ""  //是否有加泵卡
    var showPunish: String? = "0" //是否展示惩罚功能
    var unlockPunish: String? = "0" //是否展示解锁惩罚功能
    var planCodeType: String? = "" //启停方式

    /**
     * This is non-null with a "0" default, and the parcel constructor falls back to "0" when it
     * reads null.
     */
    var changeCardLogShowFlag: String = "0" //玩家是否可见切换道具日志

    var unlockDiachronic: Int = 0

    /**
     * This is a nested Parcelable and may be null. writeParcelable records a null marker, and
     * readParcelable then returns null.
     */
    var userBlt: BluetoothLock? = null
    var showTimeType: String? = null
    var showPlanTime: Boolean = false
    /**
     * diachronicTime, the cardCustomN counts and initials, and unlockPropNum start as null but are
     * written with writeInt(x ?: 0). After a round trip, null becomes 0. For example, cardCustom3
     * = null arrives as cardCustom3 = 0.
     */
    var diachronicTime: Int? = null
    var cardCustom1Name: String? = null
    var cardCustom1: Int? = null
    var cardCustom1Initial: Int? = null
    var cardCustom2Name: String? = null
    var cardCustom2: Int? = null
    var cardCustom2Initial: Int? = null
    var cardCustom3Name: String? = null
    var cardCustom3: Int? = null
    var cardCustom3Initial: Int? = null
    var cardCustom4Name: String? = null
    var cardCustom4: Int? = null
    var cardCustom4Initial: Int? = null
    var cardCustom5Name: String? = null
    var cardCustom5: Int? = null
    var cardCustom5Initial: Int? = null
    var unlockPropFlag: String? = null //是否可以使用道具
    var unlockPropNum: Int? = null //解锁道具数量
    var cardCustom1Flag: String? = null
    var cardCustom2Flag: String? = null
    var cardCustom3Flag: String? = null
    var cardCustom4Flag: String? = null
    var cardCustom5Flag: String? = null
    var playerForceEndFlag: String? = null //玩家是否允许强制解锁

    /**
     * Each read must match the write at the same position and use the same primitive, whether
     * writeString, writeValue, writeInt, writeLong or writeParcelable. Adding, removing or
     * reordering one field on only one side shifts every later read onto the wrong bytes. To add a
     * field safely, put it at the same spot in both methods, ideally at the end.
     */
    constructor(parcel: Parcel) : this() {
        planId = parcel.readString() ?: ""
        planCode = parcel.readString()
        managerId = parcel.readString()
        managerName = parcel.readString()
        managerCode = parcel.readString()
        playerId = parcel.readString()
        playerName = parcel.readString()
        playerCode = parcel.readString()
        planType = parcel.readString()
        planUserCode = parcel.readString()
        propFlag = parcel.readString()
        // readValue reads a type tag and then the value. The as? Int cast gives null both for a
        // stored null and for a value of another type. Int::class.java is the primitive int class,
        // whose classLoader is null; that is enough for boxed Integer and Long.
        propNum = parcel.readValue(Int::class.java.classLoader) as? Int
        cardRed = parcel.readValue(Int::class.java.classLoader) as? Int
        cardRedInitial = parcel.readValue(Int::class.java.classLoader) as? Int
        cardYellow = parcel.readValue(Int::class.java.classLoader) as? Int
        cardYellowInitial = parcel.readValue(Int::class.java.classLoader) as? Int
        cardBlue = parcel.readValue(Int::class.java.classLoader) as? Int
        cardBlueInitial = parcel.readValue(Int::class.java.classLoader) as? Int
        cardPurple = parcel.readValue(Int::class.java.classLoader) as? Int
        cardPurpleInitial = parcel.readValue(Int::class.java.classLoader) as? Int
        cardBlack = parcel.readValue(Int::class.java.classLoader) as? Int
        cardBlackInitial = parcel.readValue(Int::class.java.classLoader) as? Int
        cardGreen = parcel.readValue(Int::class.java.classLoader) as? Int
        cardGreenInitial = parcel.readValue(Int::class.java.classLoader) as? Int
        cardReset = parcel.readValue(Int::class.java.classLoader) as? Int
        cardResetInitial = parcel.readValue(Int::class.java.classLoader) as? Int
        planIntervalMin = parcel.readValue(Int::class.java.classLoader) as? Int
        planIntervalMax = parcel.readValue(Int::class.java.classLoader) as? Int
        planInterval = parcel.readValue(Int::class.java.classLoader) as? Int
        countDown = parcel.readValue(Long::class.java.classLoader) as? Long
        showCountDown = parcel.readString()
        cardAccumulateFlag = parcel.readString()
        pumpNum = parcel.readValue(Int::class.java.classLoader) as? Int
        startDate = parcel.readValue(Long::class.java.classLoader) as? Long
        diachronic = parcel.readString()
        frozenPumpCard = parcel.readString()
        changeCard = parcel.readString()
        restartCard = parcel.readString()
        hideCountDown = parcel.readString()
        changeCountDown = parcel.readString()
        frozenCountDown = parcel.readString()
        frozenStatus = parcel.readString()
        frozenEndDate = parcel.readValue(Long::class.java.classLoader) as? Long
        // status is read here, after frozenEndDate, even though it is declared much later. The
        // stream order comes from these two methods, not from property declaration order.
        status = parcel.readString()
        showType = parcel.readString()
        showWaterLine = parcel.readString()
        showProbability = parcel.readString()
        showDetail = parcel.readString()
        // From here on, plain readInt/readLong calls match the writer's 0-substituted
        // writeInt/writeLong. So these fields are never null after unparcelling, even though their
        // types allow it.
        cardEnd = parcel.readInt()
        managerLastLoginDate = parcel.readLong()
        playerLastLoginDate = parcel.readLong()
        temporaryUnlock = parcel.readString()
        unlockRole = parcel.readString()
        unlockTime = parcel.readInt()
        addPumpCard = parcel.readString()
        showPunish = parcel.readString()
        unlockPunish = parcel.readString()
        unlockDiachronic = parcel.readInt()
        planCodeType = parcel.readString()
        changeCardLogShowFlag = parcel.readString() ?: "0"
        // BluetoothLock's own class loader is passed so the nested Parcelable's CREATOR can be
        // resolved.
        userBlt = parcel.readParcelable(BluetoothLock::class.java.classLoader)
        diachronicTime = parcel.readInt()
        cardCustom1Name = parcel.readString()
        cardCustom1 = parcel.readInt()
        cardCustom1Initial = parcel.readInt()
        cardCustom2Name = parcel.readString()
        cardCustom2 = parcel.readInt()
        cardCustom2Initial = parcel.readInt()
        cardCustom3Name = parcel.readString()
        cardCustom3 = parcel.readInt()
        cardCustom3Initial = parcel.readInt()
        cardCustom4Name = parcel.readString()
        cardCustom4 = parcel.readInt()
        cardCustom4Initial = parcel.readInt()
        cardCustom5Name = parcel.readString()
        cardCustom5 = parcel.readInt()
        cardCustom5Initial = parcel.readInt()
        unlockPropFlag = parcel.readString()
        unlockPropNum = parcel.readInt()
        cardCustom1Flag = parcel.readString()
        cardCustom2Flag = parcel.readString()
        cardCustom3Flag = parcel.readString()
        cardCustom4Flag = parcel.readString()
        cardCustom5Flag = parcel.readString()
        playerForceEndFlag = parcel.readString()
    }

    /**
     * Fields are written in the same order the parcel constructor reads them. The flags parameter
     * is not consulted anywhere in this method.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(planId)
        parcel.writeString(planCode)
        parcel.writeString(managerId)
        parcel.writeString(managerName)
        parcel.writeString(managerCode)
        parcel.writeString(playerId)
        parcel.writeString(playerName)
        parcel.writeString(playerCode)
        parcel.writeString(planType)
        parcel.writeString(planUserCode)
        parcel.writeString(propFlag)
        // writeValue stores a type tag with each boxed value, so null is kept. For example,
        // propNum = null is read back as null, while cardEnd = null further down is read back as
        // 0.
        parcel.writeValue(propNum)
        parcel.writeValue(cardRed)
        parcel.writeValue(cardRedInitial)
        parcel.writeValue(cardYellow)
        parcel.writeValue(cardYellowInitial)
        parcel.writeValue(cardBlue)
        parcel.writeValue(cardBlueInitial)
        parcel.writeValue(cardPurple)
        parcel.writeValue(cardPurpleInitial)
        parcel.writeValue(cardBlack)
        parcel.writeValue(cardBlackInitial)
        parcel.writeValue(cardGreen)
        parcel.writeValue(cardGreenInitial)
        parcel.writeValue(cardReset)
        parcel.writeValue(cardResetInitial)
        parcel.writeValue(planIntervalMin)
        parcel.writeValue(planIntervalMax)
        parcel.writeValue(planInterval)
        parcel.writeValue(countDown)
        parcel.writeString(showCountDown)
        parcel.writeString(cardAccumulateFlag)
        parcel.writeValue(pumpNum)
        parcel.writeValue(startDate)
        parcel.writeString(diachronic)
        parcel.writeString(frozenPumpCard)
        parcel.writeString(changeCard)
        parcel.writeString(restartCard)
        parcel.writeString(hideCountDown)
        parcel.writeString(changeCountDown)
        parcel.writeString(frozenCountDown)
        parcel.writeString(frozenStatus)
        parcel.writeValue(frozenEndDate)
        parcel.writeString(status)
        parcel.writeString(showType)
        parcel.writeString(showWaterLine)
        parcel.writeString(showProbability)
        parcel.writeString(showDetail)
        // ?: 0 is needed because writeInt takes a primitive Int. A null cardEnd is stored as 0.
        parcel.writeInt(cardEnd ?: 0)
        parcel.writeLong(managerLastLoginDate ?: 0L)
        parcel.writeLong(playerLastLoginDate ?: 0L)
        parcel.writeString(temporaryUnlock)
        parcel.writeString(unlockRole)
        parcel.writeInt(unlockTime ?: 0)
        parcel.writeString(addPumpCard)
        parcel.writeString(showPunish)
        parcel.writeString(unlockPunish)
        parcel.writeInt(unlockDiachronic)
        parcel.writeString(planCodeType)
        parcel.writeString(changeCardLogShowFlag)
        // The flags value is 0 here, not the flags received by writeToParcel.
        parcel.writeParcelable(userBlt, 0)
        parcel.writeInt(diachronicTime ?: 0)
        parcel.writeString(cardCustom1Name)
        parcel.writeInt(cardCustom1 ?: 0)
        parcel.writeInt(cardCustom1Initial ?: 0)
        parcel.writeString(cardCustom2Name)
        parcel.writeInt(cardCustom2 ?: 0)
        parcel.writeInt(cardCustom2Initial ?: 0)
        parcel.writeString(cardCustom3Name)
        parcel.writeInt(cardCustom3 ?: 0)
        parcel.writeInt(cardCustom3Initial ?: 0)
        parcel.writeString(cardCustom4Name)
        parcel.writeInt(cardCustom4 ?: 0)
        parcel.writeInt(cardCustom4Initial ?: 0)
        parcel.writeString(cardCustom5Name)
        parcel.writeInt(cardCustom5 ?: 0)
        parcel.writeInt(cardCustom5Initial ?: 0)
        parcel.writeString(unlockPropFlag)
        parcel.writeInt(unlockPropNum ?: 0)
        parcel.writeString(cardCustom1Flag)
        parcel.writeString(cardCustom2Flag)
        parcel.writeString(cardCustom3Flag)
        parcel.writeString(cardCustom4Flag)
        parcel.writeString(cardCustom5Flag)
        parcel.writeString(playerForceEndFlag)
    }

    /**
     * 0 means the parcel carries no file descriptors.
     */
    override fun describeContents(): Int {
        return 0
    }

    /**
     * Naming the companion CREATOR makes it a static CREATOR field on BasePlanModel, which is
     * where Parcel looks for the factory. It also holds the showType constants.
     */
    companion object CREATOR : Parcelable.Creator<BasePlanModel> {
        /**
         * The three constants match showType values "1", "2" and "3". Because of private set, only
         * code inside the companion can reassign them.
         */
        var TYPE_SHOW_ALWAYS: String = "1"
            private set
        var TYPE_SHOW_LIMIT_COUNT: String = "2"
            private set
        var TYPE_SHOW_LIMIT_FREQUENCY: String = "3"
            private set
        /**
         * This delegates to the parcel constructor, which consumes the stream in writeToParcel's
         * order.
         */
        override fun createFromParcel(parcel: Parcel): BasePlanModel {
            return BasePlanModel(parcel)
        }

        /**
         * The array starts with every slot null, and the caller fills it.
         */
        override fun newArray(size: Int): Array<BasePlanModel?> {
            return arrayOfNulls(size)
        }
    }
}
