/*
 * Shows the pet's lock-screen page in a full-screen WebView above the keyguard and closes itself
 * once the device is unlocked or the screen goes off. While it is started, the BuddyService
 * overlay is hidden so the pet is not drawn twice, and on stop it is shown again. The page talks
 * to native code through three JavaScript objects. LockDroid's toApp asks the system to dismiss
 * the keyguard and opens MainActivity only after that succeeds.
 */
package de.midedor.petapp;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;

/**
 * Eigenes, SICHTBARES Lockscreen-UI.
 *
 * setShowWhenLocked(true) zeigt diese Activity direkt AUF der Lockscreen-Ebene.
 * Beim Wechsel in die App wird requestDismissKeyguard() aufgerufen, und erst
 * wenn der Standard-Lockscreen wirklich weg ist (onDismissSucceeded), wird
 * MainActivity gestartet.
 */
public class LockActivity extends Activity {

    /** true wenn die Schutz-UI gerade sichtbar ist. */
    public static volatile boolean showing = false;

    /**
     * Created in onCreate and destroyed in onDestroy; the lifecycle methods null-check it.
     */
    private WebView wv;
    private ProfileStoreBridge007 profileStoreBridge;
    /**
     * Told on every resume and pause whether the page is in the foreground.
     */
    private OnlineCompanionBridge onlineCompanionBridge;
    /** Schliesst die Activity bei USER_PRESENT oder SCREEN_OFF. */
    private BroadcastReceiver unlockRx;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        // Window features must be requested before setContentView, which is why this comes first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // setShowWhenLocked exists from API 27; older releases use the equivalent window flag.
        if (Build.VERSION.SDK_INT >= 27) {
            setShowWhenLocked(true);
        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        }
        getWindow().getDecorView().setSystemUiVisibility(
            View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);

        wv = new WebView(this);
        profileStoreBridge = new ProfileStoreBridge007(this, "lock.html", false, true);
        wv.addJavascriptInterface(profileStoreBridge, "PetSaveBridge007");
        // The profile bridge supplies the WebViewClient, and the companion bridge created next
        // reuses that bridge for its trust check.
        wv.setWebViewClient(profileStoreBridge.client());
        onlineCompanionBridge = new OnlineCompanionBridge(this, wv, profileStoreBridge);
        wv.addJavascriptInterface(onlineCompanionBridge, "PetCompanionNative");
        WebSettings s = wv.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setAllowFileAccess(true);
        s.setTextZoom(100);
        wv.setBackgroundColor(Color.parseColor("#1B2140"));
        // All JavaScript interfaces are added before loadUrl because WebView exposes them only to
        // pages loaded afterwards.
        wv.addJavascriptInterface(new LockBridge(), "LockDroid");
        setContentView(wv);
        wv.loadUrl("file:///android_asset/lock.html");

        // Bei USER_PRESENT (Geraet entsperrt) oder SCREEN_OFF diese Activity schliessen.
        unlockRx = new BroadcastReceiver() {
            @Override public void onReceive(Context c, Intent i) {
                String a = i.getAction();
                if (Intent.ACTION_USER_PRESENT.equals(a) || Intent.ACTION_SCREEN_OFF.equals(a)) finish();
            }
        };
        IntentFilter f = new IntentFilter();
        f.addAction(Intent.ACTION_USER_PRESENT);
        f.addAction(Intent.ACTION_SCREEN_OFF);
        // Stays registered for the activity's whole life and is unregistered in onDestroy.
        registerReceiver(unlockRx, f);
    }

    @Override protected void onStart() {
        super.onStart();
        showing = true;
        // LockActivity zeigt den Pet dieses Mal schon — WindowManager-Overlay
        // waehrend dieser Zeit ausblenden (sonst doppelt sichtbar).
        if (BuddyService.running) {
            Intent i = new Intent(this, BuddyService.class);
            i.setAction(BuddyService.ACTION_HIDE); startService(i);
        }
    }

    @Override protected void onResume() {
        super.onResume();
        // Restarts page rendering and JavaScript timers when the activity returns to the
        // foreground.
        if (wv != null) { wv.onResume(); wv.resumeTimers(); }
        if (onlineCompanionBridge != null) onlineCompanionBridge.setActive(true);
        // Ist das Geraet nicht (mehr) gesperrt, wird diese Activity direkt geschlossen.
        KeyguardManager km = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
        if (km != null && !km.isKeyguardLocked()) finish();
    }

    @Override protected void onPause() {
        // Marks the page inactive on leaving the foreground; setActive also dispatches the
        // visibility event to the page.
        if (onlineCompanionBridge != null) onlineCompanionBridge.setActive(false);
        super.onPause();
    }

    @Override protected void onStop() {
        super.onStop();
        showing = false;
        // Das native Overlay wieder einblenden, damit der Pet weiter auf dem Bildschirm sitzt.
        if (BuddyService.running) {
            Intent i = new Intent(this, BuddyService.class);
            i.setAction(BuddyService.ACTION_SHOW); startService(i);
        }
    }

    @Override protected void onDestroy() {
        // Bridges are closed before the WebView is destroyed. Failures from unregistering or
        // destroying are ignored so teardown always reaches super.onDestroy.
        if (onlineCompanionBridge != null) onlineCompanionBridge.close();
        if (profileStoreBridge != null) profileStoreBridge.close();
        try { if (unlockRx != null) unregisterReceiver(unlockRx); } catch (Exception e) {}
        try { if (wv != null) wv.destroy(); } catch (Exception e) {}
        super.onDestroy();
    }

    @Override public void onBackPressed() { finish(); }

    /** Bittet den ORIGINALEN Lockscreen um Abschied — erst nach echtem Erfolg
     *  wird MainActivity gestartet. Ohne KeyguardManager wird direkt gestartet. */
    private void goToApp() {
        KeyguardManager km = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
        final Intent open = new Intent(this, MainActivity.class);
        // NEW_TASK allows the start from this activity into the app's task, and SINGLE_TOP reuses
        // a MainActivity that is already on top instead of stacking another.
        open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        if (km != null) {
            // Only onDismissSucceeded is overridden, so if dismissal is cancelled or fails nothing
            // happens and the lock page stays open.
            km.requestDismissKeyguard(this, new KeyguardManager.KeyguardDismissCallback() {
                @Override public void onDismissSucceeded() {
                    // A failed start is ignored, and the activity still finishes.
                    try { startActivity(open); } catch (Exception e) {}
                    finish();
                }
            });
        } else {
            try { startActivity(open); } catch (Exception e) {}
            finish();
        }
    }

    /**
     * JavaScript interface calls arrive on a WebView background thread, so close and toApp post
     * their work to the UI thread.
     */
    private class LockBridge {
        @JavascriptInterface public void close() { runOnUiThread(new Runnable() { @Override public void run() { finish(); } }); }
        @JavascriptInterface public void toApp() { runOnUiThread(new Runnable() { @Override public void run() { goToApp(); } }); }
        @JavascriptInterface public void vibrate(int ms) {
            try {
                Vibrator vib = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                // Caps each vibration at 200 ms: a request for 500 vibrates for 200.
                if (vib != null) vib.vibrate(Math.min(ms, 200));
            } catch (Exception e) {}
        }
    }
}
