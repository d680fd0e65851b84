package de.midedor.petapp;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

/**
 * The start of the app in the Robolectric host (this machine has no device): launches
 * MainActivity as Android would and prints the page it loaded and the bridges it registered.
 * Only the host's part is done here: the device's WebView provider version, its key store
 * (AndroidKeyStoreStandIn) and the page-start signal that the WebView gives when the page loads.
 * Run it with: bash stubs/run.sh mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    static final String[] BRIDGES = {"PetSaveBridge007", "PetOnlineIdentity", "PetOriginalContext",
        "PetContactForm", "PetServerStatus", "PetSupportReport", "PetAppNative"};

    /** Sets the host's WebView provider (null: none), then launches MainActivity. */
    static ActivityController<MainActivity> launch(String webViewVersion) {
        AndroidKeyStoreStandIn.install();
        PackageInfo provider = null;
        if (webViewVersion != null) {
            provider = new PackageInfo();
            provider.packageName = "com.android.webview";
            provider.versionName = webViewVersion;
        }
        ShadowWebView.setCurrentWebViewPackage(provider);
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    /** The main page's WebView, or null when the activity shows something else. */
    static WebView mainWebView(MainActivity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        ViewGroup root = (ViewGroup) content.getChildAt(0);
        return root.getChildAt(0) instanceof WebView ? (WebView) root.getChildAt(0) : null;
    }

    /** The WebView's signal that its current page started loading. */
    static void pageStarted(WebView webView) {
        shadowOf(webView).getWebViewClient().onPageStarted(webView,
            shadowOf(webView).getLastLoadedUrl(), null);
    }

    @Test
    public void start() {
        MainActivity activity = launch(System.getProperty("webview.version", "120.0.6099.43")).get();
        WebView webView = mainWebView(activity);
        if (webView == null) {
            System.out.println("MainActivity shows the WebView update warning.");
            return;
        }
        pageStarted(webView);
        System.out.println("MainActivity loaded " + shadowOf(webView).getLastLoadedUrl());
        for (String name : BRIDGES) {
            Object bridge = shadowOf(webView).getJavascriptInterface(name);
            System.out.println("  " + name + " -> "
                + (bridge == null ? "(none)" : bridge.getClass().getName()));
        }
        ProfileStoreBridge007 save = (ProfileStoreBridge007)
            shadowOf(webView).getJavascriptInterface("PetSaveBridge007");
        System.out.println("Page trusted: " + save.isTrusted() + "; save: " + save.read());
    }
}
