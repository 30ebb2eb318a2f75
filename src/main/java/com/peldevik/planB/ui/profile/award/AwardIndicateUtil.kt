/*
 * Decides whether the profile and award indicators should be shown, using timestamps kept in one
 * private SharedPreferences file under two separate keys. Each need* check returns true only once
 * more than 72 hours have passed since the matching reset* call stored the current time. Because a
 * missing key reads as 0, an indicator that was never reset shows at once. Callers are expected to
 * call reset* after showing an indicator, which hides it again for the next 72 hours.
 */
package com.peldevik.planB.ui.profile.award

import android.content.Context

import java.util.Calendar

internal object AwardIndicateUtil {
    private const val SharedPreferencesLastIndicateShow = "LastIndicateShow"
    private const val SharedPreferencesKeyProfileLastIndicateShow = "keyLastProfileIndicateShow"

    fun needProfileShowIndicate(context: Context): Boolean {
        val lastShowTime = context.getSharedPreferences(SharedPreferencesLastIndicateShow, Context.MODE_PRIVATE)
            .getLong(SharedPreferencesKeyProfileLastIndicateShow, 0)
        val currentTime = Calendar.getInstance().timeInMillis
        val anHour = 60 * 60 * 1000L
        // 未过 72 小时
        if (currentTime - lastShowTime <= anHour * 72) {
            return false
        }
        return true
    }

    fun resetProfileShowIndicate(context: Context) {
        val currentTime = Calendar.getInstance().timeInMillis
        val sharedPreferences = context.getSharedPreferences(SharedPreferencesLastIndicateShow, Context.MODE_PRIVATE)
        // apply() writes asynchronously, so a need* call made right away still sees the new value
        // through the shared in-memory preferences.
        sharedPreferences.edit().putLong(SharedPreferencesKeyProfileLastIndicateShow, currentTime).apply()
    }

    private const val SharedPreferencesKeyAwardLastIndicateShow = "keyLastAwardProfileIndicateShow"

    fun needAwardShowIndicate(context: Context): Boolean {
        val lastShowTime = context.getSharedPreferences(SharedPreferencesLastIndicateShow, Context.MODE_PRIVATE)
            .getLong(SharedPreferencesKeyAwardLastIndicateShow, 0)
        val currentTime = Calendar.getInstance().timeInMillis
        val anHour = 60 * 60 * 1000L
        // 未过 72 小时
        if (currentTime - lastShowTime <= anHour * 72) {
            return false
        }
        return true
    }

    fun resetAwardShowIndicate(context: Context) {
        val currentTime = Calendar.getInstance().timeInMillis
        val sharedPreferences = context.getSharedPreferences(SharedPreferencesLastIndicateShow, Context.MODE_PRIVATE)
        sharedPreferences.edit().putLong(SharedPreferencesKeyAwardLastIndicateShow, currentTime).apply()
    }

}
