/*
 * Caches the current user's role in the shared user preferences file and announces changes to it.
 * Reads fall back to the participant role whenever the context, the preferences or the stored
 * value is missing. Writes are skipped when the role is unchanged; otherwise they are committed
 * synchronously and followed by a RoleMessageEvent on the default EventBus.
 */
package com.peldevik.planB.ui.profile

import android.content.Context

import com.peldevik.planB.user.UserManager.SHARED_PREFERENCES_USER
import com.peldevik.planB.user.UserManager.USER_ROLE_PARTICIPATOR
import org.greenrobot.eventbus.EventBus

/**
 * 缓存的账户角色信息
 */
object RoleManager {

    private const val SHARED_PREFERENCES_USER_KEY_ROLE = "shared_preferences_user_key_role"

    fun getCurrentUserRole(context: Context?): String {
        var userRole: String = USER_ROLE_PARTICIPATOR
        context?.let {
            val sharedPreferences = context.getSharedPreferences(SHARED_PREFERENCES_USER, Context.MODE_PRIVATE)
            sharedPreferences?.let {
                userRole = sharedPreferences.getString(SHARED_PREFERENCES_USER_KEY_ROLE, USER_ROLE_PARTICIPATOR) ?:
                        USER_ROLE_PARTICIPATOR
            }
        }
        return userRole
    }

    fun saveCurrentUserRole(context: Context, role: String) {
        // Comparing first means subscribers receive an event only when the stored role actually
        // changes.
        if (getCurrentUserRole(context) != role) {
            context.getSharedPreferences(SHARED_PREFERENCES_USER, Context.MODE_PRIVATE)
                    .edit()
                    .putString(SHARED_PREFERENCES_USER_KEY_ROLE, role)
                    .commit()
            EventBus.getDefault().post(RoleMessageEvent(role))
        }
    }
}
