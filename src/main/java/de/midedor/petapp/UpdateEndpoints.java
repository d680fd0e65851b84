/*
 * Pins the update channel to fixed URL strings. latest accepts only the exact manifest URL.
 * artifact accepts only URLs under the channel root whose path is the given version, then the
 * given hash, then a single APK file name.
 */
package de.midedor.petapp;

import java.net.URL;

/**
 * Fixed endpoints of the tester-live update channel and checks that a URL
 * points exactly at them.
 */
public final class UpdateEndpoints {
    public static final int MAX_MANIFEST_BYTES = 256 * 1024;
    public static final String LATEST =
        "https://updates.sample-vendor.example/petapp/testerlive/latest.json";
    public static final String HOST = "updates.sample-vendor.example";
    private static final String ROOT =
        "https://updates.sample-vendor.example/petapp/testerlive/";

    private UpdateEndpoints() { }

    public static boolean latest(URL url) {
        // The comparison is an exact string match, so any added port, query, fragment or case
        // change fails.
        return url != null && LATEST.equals(url.toExternalForm());
    }

    public static boolean artifact(URL url, long versionCode, String sha256) {
        if (url == null || versionCode < 1L || sha256 == null
                || !sha256.matches("[0-9a-f]{64}")) return false;
        // For example, version 42 with hash h needs the prefix ROOT + "42/h/", followed by a name
        // like "app-1.2.apk". Slashes are not in the allowed set, so extra segments or a query
        // fail. An uppercase hash is rejected here even though uriFor would lowercase it.
        String prefix = ROOT + versionCode + "/" + sha256 + "/";
        String value = url.toExternalForm();
        return value.startsWith(prefix)
            && value.substring(prefix.length())
                .matches("[A-Za-z0-9_.-]{1,128}\\.apk");
    }
}
