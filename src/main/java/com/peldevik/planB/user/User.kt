/*
 * Mutable user fields, nullable and null by default except inviteNum, which starts at zero;
 * UserManager serialises it as JSON.
 */
package com.peldevik.planB.user

class User(
	var phone: String? = null,
	var smsCode: String? = null,
	var userId: String? = null,
	var userCode: String? = null,
	var userName: String? = null,
	var balance: Double? = null,
	var role: String? = null,
	var vipDays: Int? = null,
	var propNum: Int? = null,
	var inviteCode: String? = null,
	var inviteNum: Int = 0
)
