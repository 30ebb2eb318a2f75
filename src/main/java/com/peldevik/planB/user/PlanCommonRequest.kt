/*
 * Four nullable mutable strings; only userId and planUserCode default to null.
 */
package com.peldevik.planB.user

data class PlanCommonRequest(
	var shareCode: String?,
	var planId: String?,
	var userId: String? = null,
	var planUserCode: String? = null
)
