/*
 * Renders the sign-in and unlock screens as stateless Compose functions that share one scrollable
 * page layout. Callers own every value and receive each edit or action through a callback. The
 * busy flag disables input and navigation while work is running. Links to the portal open in a
 * browser through a view intent. If no app can handle the intent, a toast shows the full address
 * instead.
 */
package de.jaltaro.app.update

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp

/**
 * Prefix for every external link; the paths passed in begin with "/", so "/password-reset.html"
 * becomes BASE followed by that path.
 */
private const val BASE = "https://portal.example"

/**
 * Starts a view activity for BASE plus path; when no installed app handles the intent, the
 * ActivityNotFoundException is caught and a long toast asks the user to open that address in a
 * browser.
 */
private fun openPage(context: Context, path: String) {
    try {
        context.startActivity(
            Intent(Intent.ACTION_VIEW, Uri.parse("$BASE$path"))
        )
    } catch (e: ActivityNotFoundException) {
        Toast.makeText(context, "Bitte $BASE$path im Browser öffnen.", Toast.LENGTH_LONG).show()
    }
}

/**
 * Shared frame for both screens: a fixed heading, title, description, optional error, the caller's
 * content, and finally the community link.
 */
@Composable
private fun AccountPage(
    title: String,
    description: String,
    error: String,
    content: @Composable ColumnScope.() -> Unit,
) {
    val context = LocalContext.current
    Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        // System-bar and keyboard insets are applied before verticalScroll, so the scroll viewport
        // shrinks when the keyboard opens and fields can scroll into view. The padding after the
        // scroll modifier lies inside the scrolled content.
        Column(
            Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding().imePadding()
                .verticalScroll(rememberScrollState()).padding(horizontal = 24.dp, vertical = 32.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            Text("Dateihafen", style = MaterialTheme.typography.headlineLarge)
            Text(title, style = MaterialTheme.typography.headlineSmall)
            Text(description, color = MaterialTheme.colorScheme.onSurfaceVariant)
            // Shown only for a non-blank error. Each "&#x20;" sequence is turned into a plain
            // space, so "Falsches&#x20;Passwort" displays as "Falsches Passwort".
            if (error.isNotBlank()) Text(error.replace("&#x20;", " "), color = MaterialTheme.colorScheme.error)
            // Runs inside the Column's scope, so the caller's fields share the 16dp spacing and
            // sit between the error and the community link.
            content()
            TextButton(
                onClick = {
                    try {
                        // Uses the same fallback as openPage but inline, with its own toast text.
                        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("$BASE/community")))
                    } catch (e: ActivityNotFoundException) {
                        Toast.makeText(context, "Discord: $BASE/community", Toast.LENGTH_LONG).show()
                    }
                },
            ) { Text("Mitglied unserer Dateihafen-Community auf Discord werden") }
        }
    }
}

/**
 * Holds no state itself: typed text goes out through onEmail and onPassword, and the caller must
 * pass the new values back in.
 */
@Composable
fun Login(email: String, password: String, error: String, busy: Boolean, onEmail: (String) -> Unit, onPassword: (String) -> Unit, onLogin: () -> Unit) {
    val context = LocalContext.current
    AccountPage(
        title = "Willkommen zur Dateihafen-Beta",
        description = "Neue Konten benötigen eine Admin-Freigabe. In der Regel erhältst du innerhalb von 24 Stunden eine Freischaltung oder Ablehnung per E-Mail. Gelegentlich kann die Prüfung etwas länger dauern.",
        error = error,
    ) {
        OutlinedTextField(email, onEmail, Modifier.fillMaxWidth(), enabled = !busy, label = { Text("E-Mail") }, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email), singleLine = true)
        OutlinedTextField(password, onPassword, Modifier.fillMaxWidth(), enabled = !busy, label = { Text("Passwort") }, visualTransformation = PasswordVisualTransformation(), keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password), singleLine = true)
        // Enabled only when not busy, the email is non-blank and the password is non-empty. A
        // password of spaces counts as filled, but an email of spaces does not.
        Button(onLogin, Modifier.fillMaxWidth(), enabled = !busy && email.isNotBlank() && password.isNotEmpty()) { Text(if (busy) "Anmeldung läuft …" else "Anmelden") }
        // Opens the reset page in the browser; disabled while busy, like the signup link below.
        TextButton({ openPage(context, "/password-reset.html") }, enabled = !busy) { Text("Passwort vergessen?") }
        Text(
            "Du erhältst per E-Mail einen Link für ein neues Passwort. Ein aktivierter zweiter Faktor bleibt erforderlich.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
        TextButton({ openPage(context, "/#signup") }, enabled = !busy) { Text("Neues Konto erstellen") }
    }
}

/**
 * Unlock form for a known account. A blank name gives the generic title; otherwise the name is put
 * into the greeting.
 */
@Composable
fun Unlock(
    name: String,
    password: String,
    error: String,
    busy: Boolean,
    biometricAvailable: Boolean,
    onPassword: (String) -> Unit,
    onUnlock: () -> Unit,
    onBiometric: () -> Unit,
) {
    val context = LocalContext.current
    AccountPage(
        title = if (name.isBlank()) "Dateien entsperren" else "Hallo, $name",
        description = "Entsperre deine verschlüsselten Dateien auf diesem Gerät.",
        error = error,
    ) {
        OutlinedTextField(password, onPassword, Modifier.fillMaxWidth(), enabled = !busy, label = { Text("Passwort") }, visualTransformation = PasswordVisualTransformation(), keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password), singleLine = true)
        // Needs only a non-empty password, since the account is already known.
        Button(onUnlock, Modifier.fillMaxWidth(), enabled = !busy && password.isNotEmpty()) { Text(if (busy) "Wird entsperrt …" else "Dateien öffnen") }
        // Composed only when biometricAvailable is true. It does not depend on the password field
        // and is blocked only while busy.
        if (biometricAvailable) OutlinedButton(onBiometric, Modifier.fillMaxWidth(), enabled = !busy) { Text("Biometrie verwenden") }
        TextButton({ openPage(context, "/password-reset.html") }, enabled = !busy) { Text("Mit E-Mail zurücksetzen") }
        Text(
            "Nach dem Zurücksetzen erneut mit dem neuen Passwort anmelden.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}
