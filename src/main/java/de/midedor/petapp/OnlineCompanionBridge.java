/*
 * Gives the page a JavaScript view of the current profile id, its epoch and whether the hosting
 * activity is in the foreground, and fires a window event whenever that state changes.
 */
package de.midedor.petapp;

import android.content.Context;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import org.json.JSONObject;

final class OnlineCompanionBridge {
    private final ProfileStoreBridge007 bridge;
    private final WebView webView;
    private final ProfileStore007 profiles;
    /**
     * Volatile because JavaScript reads it on a WebView thread while lifecycle calls set it on the
     * UI thread.
     */
    private volatile boolean active = true;

    OnlineCompanionBridge(Context context, WebView webView, ProfileStoreBridge007 bridge) {
        this.bridge = bridge;
        this.webView = webView;
        profiles = new ProfileStore007(context);
    }

    /**
     * Returns "{}" when the bridge is not trusted, the profile is not ok, or any needed field is
     * missing.
     */
    @JavascriptInterface public String context() {
        if (!bridge.isTrusted()) return "{}";
        try {
            JSONObject profile = new JSONObject(profiles.read());
            if (!profile.optBoolean("ok")) return "{}";
            return new JSONObject().put("profileId", profile.getString("profileId"))
                    .put("epoch", profile.getLong("epoch")).put("active", active).toString();
        } catch (Exception ignored) { return "{}"; }
    }

    void setActive(boolean value) {
        active = value;
        if (!bridge.isTrusted()) return;
        // The event carries no value, so the page must call context() to learn the new state.
        webView.evaluateJavascript("window.dispatchEvent(new Event('pet-companion-visibility'))", null);
    }

    /**
     * Sets the flag to inactive without dispatching an event to the page.
     */
    void close() { active = false; }
}
