/*
 * Request body pairing a user id with the role to assign.
 */
package com.peldevik.planB.ui.profile

data class UserRole(var userId: String, var userRole: String) {
}
