/*
 * Keeps a static reference to the running application so static helpers can reach it without being
 * passed a context. It also reads the channel name from manifest meta-data and pulls a certificate
 * out of the installed APK's signature block file.
 */
package com.evrivio.sdanalytics;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import java.io.IOException;
import java.io.InputStream;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.Collection;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

public class ACRAApplication extends Application {

    private static ACRAApplication s_instance;

    @Override
    public void onCreate() {
        super.onCreate();
        // getInfoStr answers null until this has run, since it needs the instance to find the APK
        // path.
        s_instance = this;
    }

    // The "LobbyChannelName" meta-data of the application, or "" when it is absent
    public static String getChannelName(Context context) {
        try {
            ApplicationInfo aInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            // metaData is null when the manifest declares no meta-data; the resulting
            // NullPointerException is caught below and also yields "".
            return aInfo.metaData.getString("LobbyChannelName", "");
        } catch (Exception ex) {
            return "";
        }
    }

    // The encoded signing certificate from the installed APK's own signature block
    // (META-INF/*.RSA, *.DSA or *.EC), or null when there is none
    public static byte[] getInfoStr() {
        if (s_instance == null) {
            return null;
        }
        try (JarFile apk = new JarFile(s_instance.getApplicationInfo().sourceDir)) {
            Enumeration<JarEntry> entries = apk.entries();
            while (entries.hasMoreElements()) {
                JarEntry entry = entries.nextElement();
                // Matches only files directly under META-INF, e.g. META-INF/CERT.RSA, not
                // META-INF/x/CERT.RSA or CERT.PEM. A matching file with no certificates moves the
                // search on, while a parse failure ends it with null.
                if (entry.getName().matches("META-INF/[^/]+\\.(RSA|DSA|EC)")) {
                    try (InputStream in = apk.getInputStream(entry)) {
                        Collection<? extends Certificate> certs = CertificateFactory.getInstance("X.509").generateCertificates(in);
                        if (!certs.isEmpty()) {
                            // The DER encoding of the first certificate in the first matching
                            // file.
                            return certs.iterator().next().getEncoded();
                        }
                    }
                }
            }
        } catch (IOException | CertificateException e) {
        }
        return null;
    }
}
