/*
 * Starts the app by running the backup hook, creating the API client and showing the Compose UI.
 * Its biometric method wraps a caller's Cipher in a BiometricPrompt and returns the authenticated
 * Cipher through onSuccess; failures go to onError.
 */
package de.jaltaro.app

import android.hardware.biometrics.BiometricPrompt
import android.os.Bundle
import android.os.CancellationSignal

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent

import javax.crypto.Cipher

class MainActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Any exception from the backup hook is caught and dropped, so the activity still builds
        // its UI.
        runCatching { BackupEntry.onHostCreated(this) }

        val api = JaltaRoApi(applicationContext)

        setContent { JaltaRoModernApp(api, this) }
        BackupBanner.install(this)
    }

    fun authenticateBiometric(
        cipher: Cipher,
        title: String,
        subtitle: String,
        onSuccess: (Cipher) -> Unit,
        onError: (String) -> Unit
    ) {
        val cryptoObject = BiometricPrompt.CryptoObject(cipher)
        val biometricPrompt = BiometricPrompt.Builder(this)
            .setTitle(title)
            .setSubtitle(subtitle)
            .setNegativeButton("Passwort verwenden", mainExecutor) { _, _ -> }
            .build()

        val cancellationSignal = CancellationSignal()
        val callback = object : BiometricPrompt.AuthenticationCallback() {
            override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                // Only the cipher returned after authentication is usable, so a missing crypto
                // object becomes an error instead of a success.
                val authenticatedCipher = result.cryptoObject?.cipher
                if (authenticatedCipher != null) {
                    onSuccess(authenticatedCipher)
                } else {
                    onError("Die biometrische Freigabe war unvollständig.")
                }
            }

            override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                // User or system cancellations trigger no callback, so the caller is not told when
                // the prompt is dismissed.
                if (
                    errorCode != BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED &&
                    errorCode != BiometricPrompt.BIOMETRIC_ERROR_CANCELED
                ) {
                    onError(errString.toString())
                }
            }

            override fun onAuthenticationFailed() {
                // Fires on each unrecognized attempt while the prompt stays open, so onError may
                // be called several times.
                onError("Fingerabdruck nicht erkannt. Bitte versuche es erneut.")
            }
        }
        biometricPrompt.authenticate(cryptoObject, cancellationSignal, mainExecutor, callback)
    }
}
