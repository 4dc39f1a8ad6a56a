/*
 * Builds the password unlock form inside a column: a masked single-line password field, an error
 * line, a password button and, only when biometric is true, a biometric button. The caller holds
 * all state, and each control just reports typing or clicks through its callback. Busy disables
 * both buttons while an unlock is running.
 */
package de.jaltaro.app

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Fingerprint
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp

@Composable
fun ColumnScope.ModernUnlockContent(password: String, onPassword: (String) -> Unit, error: String, busy: Boolean, onUnlock: () -> Unit, biometric: Boolean, onBiometric: () -> Unit) {
    OutlinedTextField(password, onPassword, Modifier.fillMaxWidth(), singleLine = true, label = { Text("Passwort") }, visualTransformation = PasswordVisualTransformation(), shape = RoundedCornerShape(16.dp))
    // Passes the error text and an empty second argument to the shared message display.
    JaltaRoModernUi.ModernMessages(error, "")
    // Enabled only when not busy and the password holds a non-whitespace character, so "   " keeps
    // it disabled.
    Button(onUnlock, Modifier.fillMaxWidth().height(54.dp), enabled = !busy && password.isNotBlank(), shape = RoundedCornerShape(16.dp)) {
        Text(if (busy) "Wird entsperrt …" else "Mit Passwort öffnen", fontWeight = FontWeight.Bold)
    }
    if (biometric) {
        OutlinedButton(onBiometric, Modifier.fillMaxWidth().height(52.dp), enabled = !busy, shape = RoundedCornerShape(16.dp)) {
            Icon(Icons.Rounded.Fingerprint, null)
            Spacer(Modifier.width(8.dp))
            Text("Mit Biometrie", fontWeight = FontWeight.SemiBold)
        }
    }
}
