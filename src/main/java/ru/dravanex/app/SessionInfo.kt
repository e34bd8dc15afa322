/*
 * Holds the session action's answer, with false or empty for missing fields.
 */
package ru.dravanex.app

data class SessionInfo(
    val ok: Boolean,
    val session: Boolean,
    val access: Boolean,
    val status: String,
    val email: String,
    val trialEndsAt: String,
    val subscriptionUntil: String
)
