/*
 * A button label whose text follows the busy flag, which is fixed when the label is built.
 */
package de.jaltaro.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

private class LoginButtonLabel(
    private val busy: Boolean,
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(scope: RowScope) {
        // The RowScope receiver is not used; when busy is true the in-progress text is shown,
        // otherwise the sign-in prompt.
        Text(if (busy) "Anmeldung läuft …" else "Sicher anmelden")
    }
}
