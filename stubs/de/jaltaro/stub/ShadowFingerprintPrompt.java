// Stands in for the device's fingerprint sensor behind BiometricPrompt: the prompt waits until
// touch() says whether the finger was accepted, then answers the app's callback.
package de.jaltaro.stub;

import android.hardware.biometrics.BiometricPrompt;
import android.os.CancellationSignal;
import java.util.concurrent.Executor;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(BiometricPrompt.class)
public class ShadowFingerprintPrompt {
    private static BiometricPrompt.CryptoObject crypto;
    private static Executor executor;
    private static BiometricPrompt.AuthenticationCallback callback;

    @Implementation
    protected void authenticate(BiometricPrompt.CryptoObject crypto, CancellationSignal cancel, Executor executor,
                                BiometricPrompt.AuthenticationCallback callback) {
        ShadowFingerprintPrompt.crypto = crypto;
        ShadowFingerprintPrompt.executor = executor;
        ShadowFingerprintPrompt.callback = callback;
    }

    /** An accepted finger ends the prompt with its cipher; a rejected one leaves it open. */
    public static void touch(boolean accepted) throws ReflectiveOperationException {
        BiometricPrompt.AuthenticationCallback answer = callback;
        if (answer == null) throw new IllegalStateException("Kein Fingerabdruck wird erwartet.");
        if (!accepted) {
            executor.execute(answer::onAuthenticationFailed);
            return;
        }
        BiometricPrompt.AuthenticationResult result = BiometricPrompt.AuthenticationResult.class
            .getDeclaredConstructor(BiometricPrompt.CryptoObject.class, int.class).newInstance(crypto, BiometricPrompt.AUTHENTICATION_RESULT_TYPE_BIOMETRIC);
        callback = null;
        executor.execute(() -> answer.onAuthenticationSucceeded(result));
    }
}
