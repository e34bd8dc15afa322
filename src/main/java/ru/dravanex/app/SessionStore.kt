/*
 * Keeps the session token in private SharedPreferences, and a missing token reads as an empty
 * string. Writes use apply, so they finish asynchronously, but later reads in the same process see
 * them.
 */
package ru.dravanex.app

import android.content.Context

object SessionStore {
    private const val PREFS = "dravanex_native"
    private const val KEY_TOKEN = "session_token"

    fun getToken(context: Context): String =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(KEY_TOKEN, "")
            .orEmpty()

    fun saveToken(context: Context, token: String) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_TOKEN, token)
            .apply()
    }

    fun clear(context: Context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .remove(KEY_TOKEN)
            .apply()
    }
}
