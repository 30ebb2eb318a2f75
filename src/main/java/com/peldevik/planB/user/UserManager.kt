/*
 * Holds the current user and token in memory and mirrors them into one private preferences file,
 * the user as Gson JSON and the token as a string. Each loads lazily on first read and writes
 * through on assignment, but only once context is set; before that they live in memory alone.
 */
package com.peldevik.planB.user

import android.content.Context
import com.google.gson.Gson

object UserManager {
	
	const val SHARED_PREFERENCES_USER = "shared_preferences_user"
	private const val SHARED_PREFERENCES_USER_MODEL = "shared_preferences_user_model"
	private const val SHARED_PREFERENCES_USER_TOKEN = "shared_preferences_user_key_token"
	
	const val USER_ROLE_PARTICIPATOR = "1"
	const val USER_ROLE_ADMINISTRATOR = "2"
	
	var context: Context? = null
		set(value) {
			// Only the application context is kept, so this singleton never holds an Activity.
			field = value?.applicationContext
		}
	
	var gson: Gson = Gson()
	
	// Lazily loaded from shared preferences on first access
	var user: User? = null
		get() {
			// A null field retries the read on every access until a stored model exists.
			if (field == null) {
				context?.run {
					field = obtainUser(this)
				}
			}
			return field
		}
		set(value) {
			field = value
			context?.run {
				saveUser(this, value)
			}
		}
	
	var token = ""
		get() {
			// Empty means unloaded, so a stored empty token is re-read on each access.
			if (field.isEmpty()) {
				context?.let {
					field = obtainToken(it)
				}
			}
			return field
		}
		set(value) {
			field = value
			context?.run {
				saveToken(this, value)
			}
		}
	
	private fun obtainToken(context: Context): String {
		val sp = context.getSharedPreferences(SHARED_PREFERENCES_USER, Context.MODE_PRIVATE)
		return sp.getString(SHARED_PREFERENCES_USER_TOKEN, "") ?: ""
	}
	
	private fun saveToken(context: Context, token: String) {
		val sp = context.getSharedPreferences(SHARED_PREFERENCES_USER, Context.MODE_PRIVATE)
		sp.edit().putString(SHARED_PREFERENCES_USER_TOKEN, token).apply()
	}
	
	private fun obtainUser(context: Context): User? {
		val sp = context.getSharedPreferences(SHARED_PREFERENCES_USER, Context.MODE_PRIVATE)
		val jsonString = sp.getString(SHARED_PREFERENCES_USER_MODEL, null)
		if (jsonString.isNullOrBlank()) {
			return null
		} else {
			return gson.fromJson(jsonString, User::class.java)
		}
	}
	
	// A null user clears all stored preferences, including the token
	private fun saveUser(context: Context, user: User?) {
		val sp = context.getSharedPreferences(SHARED_PREFERENCES_USER, Context.MODE_PRIVATE)
		if (user == null) {
			// The in-memory token field is left as it is.
			sp.edit().clear().apply()
		} else {
			sp.edit().putString(SHARED_PREFERENCES_USER_MODEL, gson.toJson(user)).apply()
		}
	}
}
