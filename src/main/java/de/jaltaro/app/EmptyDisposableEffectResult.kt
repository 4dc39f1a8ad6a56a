/*
 * Supplies a DisposableEffectResult whose dispose step releases nothing.
 */
package de.jaltaro.app

import androidx.compose.runtime.DisposableEffectResult

class EmptyDisposableEffectResult : DisposableEffectResult {

    override fun dispose() {
        // Nothing to release.
    }

}
