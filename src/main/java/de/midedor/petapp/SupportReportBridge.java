/*
 * Exposes a JavaScript bridge through which WebView content reads app and device metadata, opens
 * the mail client with a validated support report, polls that launch, and copies report text to
 * the clipboard. Each bridge method first checks allowed(), which combines the supplied predicate
 * with the activity still being alive. openEmail validates input through buildIntent, stores the
 * request id and an "opening" status, then starts the mail app on the UI thread. emailStatus
 * reports that status only to a caller presenting the same id. The two volatile fields are written
 * by the UI-thread callback and read from bridge calls.
 */
package de.midedor.petapp;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.util.function.BooleanSupplier;

import org.json.JSONObject;

public final class SupportReportBridge {

    public static final String RECIPIENT = "report@petapp.example";
    public static final String PRODUCT = "petapp";

    private final Activity activity;
    private final BooleanSupplier trusted;
    private volatile String requestId = "";
    private volatile String status = "idle";

    public SupportReportBridge(Activity activity, BooleanSupplier trusted) {
        this.activity = activity;
        this.trusted = trusted;
    }

    /**
     * Re-evaluated on every call, so a predicate that turns false or an activity that starts
     * finishing stops all later bridge calls.
     */
    private boolean allowed() {
        return trusted.getAsBoolean() && !activity.isFinishing() && !activity.isDestroyed();
    }

    /**
     * Builds the JSON by concatenation, with JSONObject.quote escaping both values; result("r1",
     * "busy") yields {"requestId":"r1","status":"busy"}.
     */
    private static String result(String id, String status) {
        return "{\"requestId\":" + JSONObject.quote(id) + ",\"status\":" + JSONObject.quote(status) + "}";
    }

    @JavascriptInterface
    public String getMetadata(boolean includeDevice) {
        // Refusal returns the same "{}" as a failure, so the page cannot tell the two apart.
        if (!allowed()) return "{}";
        try {
            PackageInfo installed = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
            JSONObject value = new JSONObject();
            value.put("productId", PRODUCT);
            value.put("app", activity.getPackageManager().getApplicationLabel(activity.getApplicationInfo()).toString());
            value.put("packageName", installed.packageName);
            value.put("versionName", installed.versionName);
            // API 28 and later report the long version code; older releases fall back to the int
            // field.
            value.put("versionCode", Build.VERSION.SDK_INT >= 28 ? installed.getLongVersionCode() : installed.versionCode);
            // The release channel is derived from the installed package name.
            String channel = "de.example.petapp".equals(installed.packageName)
                    ? "tester"
                    : "com.example.petapp.beta".equals(installed.packageName)
                            ? "testerlive"
                            : "com.example.petapp".equals(installed.packageName) ? "live" : "unverified";
            value.put("channel", channel);
            if (includeDevice) {
                JSONObject device = new JSONObject();
                device.put("manufacturer", Build.MANUFACTURER);
                device.put("model", Build.MODEL);
                device.put("android", Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")");
                // This can be null when no WebView provider is available, which is reported as
                // "unavailable" rather than failing.
                PackageInfo webView = WebView.getCurrentWebViewPackage();
                device.put("webView", webView == null ? "unavailable" : webView.packageName + " " + webView.versionName);
                value.put("device", device);
            }
            return value.toString();
        } catch (Exception error) {
            return "{}";
        }
    }

    public static Intent buildIntent(String input) throws Exception {
        // Caps the raw text at 60,000 characters before parsing it.
        if (input == null || input.length() > 60_000) throw new IllegalArgumentException("report_size");
        JSONObject value = new JSONObject(input);
        // Requires exactly these four keys, so any extra key is rejected as well.
        if (value.length() != 4
                || !value.has("requestId")
                || !value.has("recipient")
                || !value.has("subject")
                || !value.has("body")) {
            throw new IllegalArgumentException("report_fields");
        }
        // getString would coerce numbers or booleans to text, so the types are checked on the raw
        // values first.
        if (!(value.get("requestId") instanceof String)
                || !(value.get("recipient") instanceof String)
                || !(value.get("subject") instanceof String)
                || !(value.get("body") instanceof String)) {
            throw new IllegalArgumentException("report_types");
        }
        String id = value.getString("requestId");
        String recipient = value.getString("recipient");
        String subject = value.getString("subject");
        String body = value.getString("body");
        // The id must be "r" followed by 1 to 60 lowercase letters or digits, so "r7f3a" passes
        // and "R1" fails. The subject is 1 to 200 characters with no line breaks, the body 1 to
        // 24,000, and neither may contain a NUL.
        if (!id.matches("r[a-z0-9]{1,60}") || !RECIPIENT.equals(recipient)
                || subject.length() < 1 || subject.length() > 200 || subject.indexOf('\r') >= 0 || subject.indexOf('\n') >= 0
                || body.length() < 1 || body.length() > 24_000 || subject.indexOf('\0') >= 0 || body.indexOf('\0') >= 0) {
            throw new IllegalArgumentException("report_invalid");
        }
        // The mailto address and the EXTRA_EMAIL value come from the constant, not from the input.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", RECIPIENT, null));
        intent.putExtra(Intent.EXTRA_EMAIL, new String[] { RECIPIENT });
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, body);
        return intent;
    }

    @JavascriptInterface
    public synchronized String openEmail(String input) {
        if (!allowed()) return result("", "unavailable");
        // While a launch is pending, the earlier request's id is returned with "busy".
        if ("opening".equals(status)) return result(requestId, "busy");
        Intent intent;
        String id;
        try {
            intent = buildIntent(input);
            // Input has already passed buildIntent, so this parse only extracts the validated id.
            id = new JSONObject(input).getString("requestId");
        } catch (Exception error) {
            return result("", "invalid_report");
        }
        requestId = id;
        status = "opening";
        // The call returns "opening" at once; the callback re-checks allowed() because the
        // activity may finish before it runs.
        activity.runOnUiThread(() -> {
            if (!allowed()) {
                status = "unavailable";
                return;
            }
            try {
                activity.startActivity(intent);
                status = "opened";
            } catch (ActivityNotFoundException error) {
                // Raised when no installed app handles the mailto intent.
                status = "no_client";
            } catch (RuntimeException error) {
                status = "unavailable";
            }
        });
        return result(id, "opening");
    }

    @JavascriptInterface
    public String emailStatus(String id) {
        // Only the latest request id gets a status; a stale or unknown id is answered with
        // "unavailable".
        if (!allowed() || id == null || !id.equals(requestId)) return result("", "unavailable");
        return result(id, status);
    }

    @JavascriptInterface
    public boolean copyReport(String input) {
        // Uses the same 24,000-character limit as a report body.
        if (!allowed() || input == null || input.length() > 24_000) return false;
        try {
            ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
            if (clipboard == null) return false;
            clipboard.setPrimaryClip(ClipData.newPlainText("PetApp support report", input));
            return true;
        } catch (RuntimeException error) {
            return false;
        }
    }
}
