/*
 * Keeps one cookie string under a fixed key in private shared preferences. commit() writes
 * synchronously, so a saved or cleared cookie is on disk when the call returns.
 */
package de.jaltaro.app

import android.content.Context

/**
 * Keeps the session cookie in the app's private preferences.
 */
class SecureSessionStore(context: Context) {
    private val preferences = context.getSharedPreferences("jaltaro_session", Context.MODE_PRIVATE)

    fun saveCookie(cookie: String) {
        preferences.edit().putString("cookie", cookie).commit()
    }

    fun loadCookie(): String? = preferences.getString("cookie", null)

    fun clear() {
        preferences.edit().remove("cookie").commit()
    }
}
