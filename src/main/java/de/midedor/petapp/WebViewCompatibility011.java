/*
 * Reads the active WebView provider's versionName and parses its leading dot-separated number as
 * the major version. A missing provider, a missing name or an unparsable name all count as major
 * 0. Below 111, a German and English warning that shows the detected version is built in code and
 * set as the activity's content view.
 */
package de.midedor.petapp;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * Checks the current WebView provider and, when its major version is below
 * 111 or unknown, replaces the activity content with a static warning.
 * Returns true when the warning was shown.
 */
public final class WebViewCompatibility011 {
    private WebViewCompatibility011() { }

    public static boolean showIfUnsupported(Activity activity) {
        PackageInfo provider = null;
        try {
            // A RuntimeException leaves the provider null, so the version reads "unavailable" and
            // the warning is shown.
            provider = WebView.getCurrentWebViewPackage();
        } catch (RuntimeException ignored) {
            // A broken or absent provider already fails below.
        }
        String version = provider != null && provider.versionName != null
            ? provider.versionName : "unavailable";
        int major = 0;
        try {
            // For example, "110.0.5481.154" gives 110 and the warning, "120.0" gives 120 and
            // returns false, and "unavailable" fails to parse and gives 0.
            major = Integer.parseInt(version.split("\\.")[0]);
        } catch (Exception ignored) {
            major = 0;
        }
        if (major >= 111) return false;

        ScrollView root = new ScrollView(activity);
        root.setFillViewport(true);
        root.setBackgroundColor(Color.rgb(32, 62, 54));
        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setFitsSystemWindows(true);
        // Converts 24 dp to pixels; at density 2.75 this gives 66 px.
        int pad = Math.round(24f
            * activity.getResources().getDisplayMetrics().density);
        content.setPadding(pad, pad, pad, pad);
        String[] lines = new String[] {
            "PeTTApp · Sample Works",
            "Android WebView aktualisieren",
            "Diese WebView-Version ist zu alt. Bitte Android System WebView "
                + "beziehungsweise den aktiven Anbieter wie Chrome auf Version "
                + "111 oder neuer aktualisieren und die App erneut öffnen. "
                + "Deine lokalen Spielstände werden hier nicht verändert.",
            "Update Android WebView",
            "This WebView is too old. Update Android System WebView or its "
                + "active provider, such as Chrome, to version 111 or newer, "
                + "then reopen the app. Your local saves are not changed here.",
            "Gefundene Version / Detected version: " + version
        };
        for (int i = 0; i < lines.length; i++) {
            TextView label = new TextView(activity);
            label.setText(lines[i]);
            label.setTextColor(Color.rgb(246, 234, 214));
            label.setTextSize(i == 0 ? 27f
                : (i == 1 || i == 3 ? 21f : 17f));
            label.setPadding(0, i == 0 ? 0 : pad / 2, 0, 0);
            content.addView(label);
        }
        root.addView(content);
        activity.setContentView(root);
        return true;
    }
}
