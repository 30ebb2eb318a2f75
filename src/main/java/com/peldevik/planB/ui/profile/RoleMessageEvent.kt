/*
 * EventBus payload carrying the role that RoleManager has just saved.
 */
package com.peldevik.planB.ui.profile

data class RoleMessageEvent(var role: String)
