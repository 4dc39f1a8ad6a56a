/*
 * Exposes the admin data reload as a suspend function, passing context and all four state holders
 * unchanged to AdminScreensState.refresh.
 */
package de.jaltaro.app.update

import android.content.Context
import androidx.compose.runtime.MutableState
import org.json.JSONObject

/**
 * Suspending wrapper that lets a coroutine call AdminScreensState.refresh directly.
 */
suspend fun adminRefreshCoroutine(
    context: Context,
    loading: MutableState<Boolean>,
    cookie: MutableState<String>,
    data: MutableState<JSONObject?>,
    issue: MutableState<String?>,
) {
    AdminScreensState.refresh(context, loading, cookie, data, issue)
}
