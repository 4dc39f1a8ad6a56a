// Stands in for the parts of an Android device that the Robolectric host lacks, and starts the
// server stand-in; the start and the tests call install() before the app runs.
package de.jaltaro.stub;

import android.app.KeyguardManager;
import androidx.core.content.FileProvider;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.security.Security;
import java.util.Arrays;
import java.util.Map;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowMediaPlayer;
import sun.misc.Unsafe;

public final class Host {
    private Host() {}

    public static StubServer install() {
        StubServer server = StubServer.start();
        allowPatch();
        if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(new AndroidKeyStoreStandIn());
        Shadows.shadowOf(RuntimeEnvironment.getApplication().getSystemService(KeyguardManager.class)).setIsDeviceSecure(true);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        FolderProvider.install();
        freshFileProvider();
        Device.network(true, false);
        return server;
    }

    /**
     * A new process starts with an empty FileProvider path cache; Robolectric gives every test its
     * own data folder but keeps the cache, which then points at an earlier test's folders.
     */
    static void freshFileProvider() {
        try {
            Field cache = FileProvider.class.getDeclaredField("sCache");
            cache.setAccessible(true);
            ((Map<?, ?>) cache.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Android's HttpURLConnection sends PATCH; the JDK's refuses the method unless it is listed. */
    static void allowPatch() {
        try {
            Field methods = HttpURLConnection.class.getDeclaredField("methods");
            Field field = Unsafe.class.getDeclaredField("theUnsafe");
            field.setAccessible(true);
            Unsafe unsafe = (Unsafe) field.get(null);
            Object base = unsafe.staticFieldBase(methods);
            long offset = unsafe.staticFieldOffset(methods);
            String[] known = (String[]) unsafe.getObject(base, offset);
            if (Arrays.asList(known).contains("PATCH")) return;
            String[] more = Arrays.copyOf(known, known.length + 1);
            more[known.length] = "PATCH";
            unsafe.putObject(base, offset, more);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
