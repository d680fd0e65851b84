/*
 * Helpers that load fixed host facts into Robolectric. signInstall records the given certificates
 * as the app's own signing info in the shadow package manager. sha256 returns a lowercase hex
 * digest. manifest builds the update JSON from an APK's bytes: its digest, its size and a signer
 * hash.
 */
package de.midedor.petapp;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;

import java.security.MessageDigest;
import java.util.Locale;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSigningInfo;

/** The host's facts that tests set: the install's signing certificate; and a SHA-256 helper. */
final class TestHost {
    /**
     * Fixed bytes that tests sign the install with and hash for the manifest's signerSha256, so
     * both sides must use this same array.
     */
    static final byte[] CERTIFICATE = {0x30, 0x03, 0x02, 0x01, 0x07};

    private TestHost() { }

    static void signInstall(Context context, byte[]... certificates) {
        Signature[] signatures = new Signature[certificates.length];
        for (int i = 0; i < certificates.length; i++) signatures[i] = new Signature(certificates[i]);
        SigningInfo info = new SigningInfo();
        ShadowSigningInfo shadow = Shadow.extract(info);
        shadow.setSignatures(signatures);
        // The package info is changed in place, so this signing info replaces whatever an earlier
        // call set, for every later lookup of this package.
        PackageInfo packageInfo = shadowOf(context.getPackageManager())
            .getInternalMutablePackageInfo(context.getPackageName());
        packageInfo.signingInfo = info;
    }

    static String sha256(byte[] data) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte value : MessageDigest.getInstance("SHA-256").digest(data)) {
            // Masking with 0xff maps a negative byte into 0-255, so -1 becomes "ff" rather than a
            // sign-extended value, and each byte yields exactly two digits.
            hex.append(String.format(Locale.ROOT, "%02x", value & 0xff));
        }
        return hex.toString();
    }

    /** An update manifest for the TesterLive channel, as the update server publishes it. */
    static String manifest(long versionCode, byte[] apk, String signer) throws Exception {
        String sha = sha256(apk);
        return "{\"schemaVersion\":1,\"productId\":\"petapp\",\"channel\":\"testerlive\","
            + "\"platform\":\"android\",\"packageName\":\"com.ln55studio.petapp.beta\","
            + "\"versionName\":\"1." + versionCode + "\",\"versionCode\":" + versionCode
            + ",\"minSdk\":26,\"sizeBytes\":" + apk.length + ",\"sha256\":\"" + sha
            + "\",\"signerSha256\":\"" + signer + "\",\"url\":\""
            + "https://updates.sample-vendor.example/petapp/testerlive/" + versionCode + "/" + sha
            + "/PeTTApp.apk\",\"publishedAt\":\"2026-12-01T10:00:00Z\","
            + "\"patchNotes\":[\"Neu: Test\"]}";
    }
}
