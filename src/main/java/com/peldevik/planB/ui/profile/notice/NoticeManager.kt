/*
 * Keeps two notice strings, a last one and a current one, in a single private SharedPreferences
 * file; each getter returns null when that string was never saved.
 */
package com.peldevik.planB.ui.profile.notice

import android.content.Context
import android.content.SharedPreferences

object NoticeManager {
    private const val Shared_Preferences_Key_Current_Notice = "shared_preferences_key_current_notice"
    private const val Shared_Preferences_Key_Last_Notice = "shared_preferences_key_last_notice"
    private const val Shared_Preferences_Notice = "shared_preferences_notice"

    fun lastNotice(context: Context): String? {
        // Mode 0 is Context.MODE_PRIVATE; every method opens this same file by name.
        val settings: SharedPreferences = context.getSharedPreferences(Shared_Preferences_Notice, 0)
        return settings.getString(Shared_Preferences_Key_Last_Notice, null)
    }

    fun currentNotice(context: Context): String? {
        val settings: SharedPreferences = context.getSharedPreferences(Shared_Preferences_Notice, 0)
        return settings.getString(Shared_Preferences_Key_Current_Notice, null)
    }

    fun saveLastNotice(context: Context, notice: String?) {
        val settings: SharedPreferences = context.getSharedPreferences(Shared_Preferences_Notice, 0)
        // commit writes synchronously before returning, while saveCurrentNotice uses apply, which
        // writes in the background; a null notice removes the key.
        settings.edit().putString(Shared_Preferences_Key_Last_Notice, notice).commit()
    }

    fun saveCurrentNotice(context: Context, notice: String?) {
        val settings: SharedPreferences = context.getSharedPreferences(Shared_Preferences_Notice, 0)
        settings.edit().putString(Shared_Preferences_Key_Current_Notice, notice).apply()
    }
}
