// Stands in for the device's package parser (getPackageArchiveInfo: package, versionCode and v1 signers of an APK file)
// and for the installed app's signer, the Dateihafen signing key that the build makes (target/update/signing.jks).
package de.jaltaro.stub;

import android.app.ApplicationPackageManager;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.content.res.XmlBlock;
import android.content.res.XmlResourceParser;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.CodeSigner;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplicationPackageManager;
import org.robolectric.shadows.ShadowSigningInfo;

@Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
public class ShadowApkPackageManager extends ShadowApplicationPackageManager {
    static final String ANDROID = "http://schemas.android.com/apk/res/android";

    /** What the parser reads: the manifest's package and versionCode, and the signers of every entry (null if any is unsigned). */
    @Implementation
    @Override
    protected PackageInfo getPackageArchiveInfo(String path, int flags) {
        try (JarFile jar = new JarFile(path, true)) {
            XmlResourceParser xml = new XmlBlock(jar.getInputStream(jar.getEntry("AndroidManifest.xml")).readAllBytes()).newParser();
            while (xml.next() != XmlResourceParser.START_TAG) {}
            PackageInfo info = new PackageInfo();
            info.packageName = xml.getAttributeValue(null, "package");
            info.versionName = xml.getAttributeValue(ANDROID, "versionName");
            info.setLongVersionCode(xml.getAttributeIntValue(ANDROID, "versionCode", 0));
            Set<Signature> signers = new LinkedHashSet<>();
            for (JarEntry entry : Collections.list(jar.entries())) {
                if (entry.isDirectory() || entry.getName().startsWith("META-INF/")) continue;
                try (InputStream in = jar.getInputStream(entry)) { in.transferTo(OutputStream.nullOutputStream()); }
                CodeSigner[] codeSigners = entry.getCodeSigners();
                if (codeSigners == null) return null;
                for (CodeSigner signer : codeSigners)
                    signers.add(new Signature(signer.getSignerCertPath().getCertificates().get(0).getEncoded()));
            }
            if ((flags & PackageManager.GET_SIGNING_CERTIFICATES) != 0) info.signingInfo = signing(new ArrayList<>(signers));
            return info;
        } catch (Exception e) {
            return null;
        }
    }

    /** The installed app is signed with the Dateihafen signing key. */
    @Implementation
    @Override
    protected PackageInfo getPackageInfo(String packageName, int flags) throws PackageManager.NameNotFoundException {
        PackageInfo info = super.getPackageInfo(packageName, flags);
        if ((flags & PackageManager.GET_SIGNING_CERTIFICATES) != 0 && packageName.equals(RuntimeEnvironment.getApplication().getPackageName())) {
            try {
                char[] password = System.getProperty("stub.keystore.password", "changeit").toCharArray();
                KeyStore store = KeyStore.getInstance(new File("target/update/signing.jks"), password);
                info.signingInfo = signing(List.of(new Signature(store.getCertificate("dateihafen").getEncoded())));
            } catch (Exception e) {
                throw new IllegalStateException("Dateihafen-Signaturschlüssel fehlt (target/update/signing.jks)", e);
            }
        }
        return info;
    }

    private static SigningInfo signing(List<Signature> signers) {
        SigningInfo info = new SigningInfo();
        ((ShadowSigningInfo) Shadow.extract(info)).setSignatures(signers.toArray(new Signature[0]));
        return info;
    }
}
