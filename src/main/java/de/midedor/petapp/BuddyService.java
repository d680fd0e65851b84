/*
 * Keeps a transparent WebView overlay floating above other apps from a foreground service, and
 * when the lockpet preference is set it tries to bring up LockActivity over the keyguard after the
 * screen turns on. onStartCommand dispatches on the intent action. The start path posts the
 * notification, creates or removes the overlay according to the overlay preference, registers the
 * screen receiver and opens a lock-launch window. Screen broadcasts keep screenOn current, and
 * both showOverlayIfAllowed and attemptLockLaunch read it. Lock attempts are retried on the main
 * handler at fixed offsets and are dropped whenever wakeGeneration changes. The page moves and
 * resizes its window through the Droid bridge.
 */
package de.midedor.petapp;

import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.os.Vibrator;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;

/**
 * Der schwebende Bewegungs-Freund.
 * Läuft als Service mit fester Notification im Vordergrund und zeichnet
 * einen transparenten WebView als Overlay über andere Apps
 * (braucht die Berechtigung „Über andere Apps anzeigen“; ohne sie stoppt
 * sich der Service selbst).
 *
 * Die Bewegung liegt im WebView (assets/overlay.html) — der Service setzt
 * nur Position und Größe des Fensters (JS-Bridge Droid.setPos/setSize).
 * Bei eingeschaltetem Bildschirm und gesperrtem Gerät startet er
 * zusätzlich die LockActivity.
 */
public class BuddyService extends Service {

    /** Sichtbarkeit des Overlays umschalten. */
    public static final String ACTION_HIDE = "de.midedor.petapp.HIDE";
    public static final String ACTION_SHOW = "de.midedor.petapp.SHOW";
    /**
     * Any action that onStartCommand does not match, apply included, runs the start path. A null
     * intent after a system restart does the same.
     */
    public static final String ACTION_START = "de.midedor.petapp.START";
    public static final String ACTION_STOP = "de.midedor.petapp.STOP";
    /** Einstellungen neu anwenden. */
    public static final String ACTION_APPLY = "de.midedor.petapp.APPLY";

    /** Lauscht auf Bildschirm an/aus und Entsperren. */
    private BroadcastReceiver screenReceiver;
    /**
     * Seeded from PowerManager in onCreate and then kept current by the screen receiver. While it
     * is false, both overlay display and lock launches are blocked.
     */
    private boolean screenOn;
    private static final String TAG = "PeTTAppLock";
    /**
     * Offsets measured from lockWakeStartedAt, not gaps between attempts. There are four attempts
     * at most, and the last is due about 1.1 s after the wake.
     */
    private static final long[] LOCK_RETRY_AT_MS = {120, 300, 650, 1100};
    private Handler mainHandler;
    /**
     * The one pending retry runnable, kept so it can be removed. It is cleared when it runs or
     * when the window ends.
     */
    private Runnable lockRetryCallback;
    private long lockWakeStartedAt;
    private boolean lockLaunchPending;
    /**
     * Bumped on every begin and cancel. Each scheduled attempt captures the value and returns
     * early if it has changed since, so older callbacks do nothing.
     */
    private int wakeGeneration;
    private ProfileStoreBridge007 profileStoreBridge;
    private OnlineCompanionBridge onlineCompanionBridge;

    /** running = der Service läuft im Vordergrund. */
    public static volatile boolean running = false;

    private WindowManager wm;
    private WebView webView;

    /** Aktuelle LayoutParams — hält der WebView für setPos/setSize per JS. */
    private WindowManager.LayoutParams lp;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Overlay and lock work is posted here because window and WebView calls belong on the main
        // thread, while @JavascriptInterface calls arrive on a WebView background thread.
        mainHandler = new Handler(Looper.getMainLooper());
        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        // A missing PowerManager counts as screen off.
        screenOn = pm != null && pm.isInteractive();
    }

    private boolean canDrawOverlayNow() {
        return Settings.canDrawOverlays(this);
    }

    /**
     * Makes every scheduled attempt stale by bumping the generation, then removes the one known
     * callback. The reason only goes to the log.
     */
    private void cancelLockLaunch(String reason) {
        wakeGeneration++;
        lockLaunchPending = false;
        if (mainHandler != null && lockRetryCallback != null) {
            mainHandler.removeCallbacks(lockRetryCallback);
        }
        lockRetryCallback = null;
        Log.d(TAG, "Lock start stopped: " + reason);
    }

    /**
     * Restarts the retry window from now; any previous callback is removed and its generation
     * becomes stale. Does nothing before onCreate has set the handler.
     */
    private void beginLockLaunch() {
        if (mainHandler == null) return;
        if (lockRetryCallback != null) mainHandler.removeCallbacks(lockRetryCallback);
        wakeGeneration++;
        lockWakeStartedAt = SystemClock.uptimeMillis();
        lockLaunchPending = true;
        scheduleLockAttempt(wakeGeneration, 0);
    }

    /**
     * Posts attempt number attempt so it fires at its offset from the wake time. Example: 180 ms
     * after the wake, attempt 1 gets a delay of 300 − 180 = 120 ms. At 400 ms, max clamps the
     * delay to 0 and it runs at once.
     */
    private void scheduleLockAttempt(final int generation, final int attempt) {
        if (!lockLaunchPending || generation != wakeGeneration) return;
        // An attempt index outside the table closes the window instead of indexing past the array.
        if (attempt < 0 || attempt >= LOCK_RETRY_AT_MS.length) {
            lockLaunchPending = false;
            lockRetryCallback = null;
            Log.d(TAG, "Lock start window ended");
            return;
        }
        long elapsed = SystemClock.uptimeMillis() - lockWakeStartedAt;
        long delay = Math.max(0, LOCK_RETRY_AT_MS[attempt] - elapsed);
        lockRetryCallback = new Runnable() {
            public void run() {
                // Clears the field only if no newer callback has replaced it, so a later schedule
                // is not lost.
                if (lockRetryCallback == this) lockRetryCallback = null;
                attemptLockLaunch(generation, attempt);
            }
        };
        mainHandler.postDelayed(lockRetryCallback, delay);
    }

    /**
     * After the fourth attempt there is no further offset and the window closes. Otherwise the
     * next attempt is timed from the original wake, not from now.
     */
    private void nextLockAttempt(int generation, int attempt, String reason) {
        int next = attempt + 1;
        if (next >= LOCK_RETRY_AT_MS.length) {
            lockLaunchPending = false;
            lockRetryCallback = null;
            Log.d(TAG, "Lock start window ended: " + reason);
            return;
        }
        Log.d(TAG, "Lock start retry scheduled: " + reason);
        scheduleLockAttempt(generation, next);
    }

    /**
     * Conditions that will not settle on their own cancel the window: screen off, feature
     * disabled, no overlay permission, activity already visible. States that can still change
     * shortly after a wake retry instead: screen not yet interactive, keyguard not yet locked.
     */
    private void attemptLockLaunch(int generation, int attempt) {
        if (!lockLaunchPending || generation != wakeGeneration) return;
        if (!screenOn) {
            cancelLockLaunch("screen_off");
            return;
        }
        if (!getSharedPreferences("petapp", MODE_PRIVATE).getBoolean("lockpet", false)) {
            cancelLockLaunch("disabled");
            return;
        }
        if (!canDrawOverlayNow()) {
            cancelLockLaunch("overlay_permission_missing");
            return;
        }
        if (LockActivity.showing) {
            cancelLockLaunch("activity_visible");
            return;
        }
        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        if (pm == null || !pm.isInteractive()) {
            nextLockAttempt(generation, attempt, "not_interactive");
            return;
        }
        KeyguardManager km = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
        if (km == null || !km.isKeyguardLocked()) {
            nextLockAttempt(generation, attempt, "keyguard_transition");
            return;
        }
        // Single-top plus clear-top reuse an existing LockActivity instance instead of stacking a
        // new one.
        Intent lock = new Intent(this, LockActivity.class);
        lock.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        try {
            startActivity(lock);
            Log.d(TAG, "Lock activity start requested: attempt " + (attempt + 1));
        } catch (RuntimeException e) {
            Log.w(TAG, "Lock activity start rejected: " + e.getClass().getSimpleName());
        }
        // startActivity does not wait for the activity to appear, so while showing is still false
        // the next attempt checks again.
        if (LockActivity.showing) {
            cancelLockLaunch("activity_visible");
        } else {
            nextLockAttempt(generation, attempt, "awaiting_activity");
        }
    }

    /**
     * Creates the silent, low-importance "buddy" channel on each call; registering an existing
     * channel ID again is accepted. The ongoing notification opens MainActivity on tap, and its
     * action sends ACTION_STOP back to this service.
     */
    private Notification buildNotification() {
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        NotificationChannel ch = new NotificationChannel(
                "buddy", "Bildschirm-Buddy", NotificationManager.IMPORTANCE_LOW);
        ch.setDescription("Dein PetApp-Freund auf dem Bildschirm");
        ch.setSound(null, null);
        ch.enableVibration(false);
        ch.setShowBadge(false);
        nm.createNotificationChannel(ch);

        Notification.Builder b = new Notification.Builder(this, "buddy");
        Intent open = new Intent(this, MainActivity.class);
        open.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent openPi = PendingIntent.getActivity(this, 1, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Intent stop = new Intent(this, BuddyService.class);
        stop.setAction(ACTION_STOP);
        PendingIntent stopPi = PendingIntent.getService(this, 2, stop,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        b.setContentTitle("PetApp");
        b.setContentText("Dein Knuddel spaziert über den Bildschirm 🐾");
        b.setSmallIcon(R.mipmap.ic_launcher);
        b.setOngoing(true);
        b.setContentIntent(openPi);
        b.addAction(new Notification.Action.Builder(null, "Beenden", stopPi).build());
        return b.build();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent means the system restarted the sticky service, so it is treated as a
        // start.
        String action = intent != null ? intent.getAction() : ACTION_START;
        if (ACTION_STOP.equals(action)) {
            // Cancelled before stopSelf so no posted attempt can launch LockActivity during
            // shutdown.
            cancelLockLaunch("service_stop");
            stopSelf();
            return START_NOT_STICKY;
        }
        if (ACTION_HIDE.equals(action)) {
            if (LockActivity.showing) cancelLockLaunch("activity_visible");
            // Hiding only pauses and hides the WebView; it stays attached, so SHOW can bring it
            // back without reloading the page.
            mainHandler.post(new Runnable() { public void run() {
                if (webView != null) {
                    if (onlineCompanionBridge != null) onlineCompanionBridge.setActive(false);
                    webView.setVisibility(View.GONE);
                    webView.onPause();
                }
            }});
            return START_STICKY;
        }
        if (ACTION_SHOW.equals(action)) {
            // Show only re-evaluates visibility, so the overlay stays hidden while the screen is
            // off, the companion is in the foreground in MainActivity, or LockActivity is showing.
            mainHandler.post(new Runnable() { public void run() { showOverlayIfAllowed(); } });
            return START_STICKY;
        }

        // ACTION_START (oder Neustart durch das System nach Kill)
        startForeground(1, buildNotification());
        running = true;
        boolean overlayOn = getSharedPreferences("petapp", MODE_PRIVATE)
                .getBoolean("overlay", true);
        // The overlay preference defaults to on. Repeated starts neither duplicate nor remove the
        // WebView unless the preference has changed.
        if (overlayOn && webView == null) {
            createOverlay();
        }
        if (!overlayOn && webView != null) {
            removeOverlay();
        }
        // Registered once per service instance; onDestroy unregisters it.
        if (screenReceiver == null) registerScreenReceiver();
        if (!getSharedPreferences("petapp", MODE_PRIVATE)
                .getBoolean("lockpet", false)) {
            cancelLockLaunch("disabled");
        } else if (screenOn) {
            beginLockLaunch();
        }
        return START_STICKY;
    }

    /**
     * The one place that decides visibility, from screenOn and the two activity flags. The
     * companion bridge is kept active only while the WebView is visible. resumeTimers undoes the
     * process-wide pauseTimers issued on screen off.
     */
    private void showOverlayIfAllowed() {
        if (webView == null) return;
        boolean visible = screenOn && !MainActivity.companionForeground && !LockActivity.showing;
        if (visible) {
            webView.resumeTimers();
            webView.onResume();
            webView.setVisibility(View.VISIBLE);
        } else {
            webView.setVisibility(View.GONE);
            webView.onPause();
        }
        if (onlineCompanionBridge != null) onlineCompanionBridge.setActive(visible);
    }

    @SuppressWarnings("deprecation")
    private void createOverlay() {
        wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        // Bridges are added before loadUrl so the page can reach them on its first load.
        webView = new WebView(this);
        profileStoreBridge = new ProfileStoreBridge007(this, "overlay.html", false, true);
        webView.addJavascriptInterface(profileStoreBridge, "PetSaveBridge007");
        webView.setWebViewClient(profileStoreBridge.client());
        onlineCompanionBridge = new OnlineCompanionBridge(this, webView, profileStoreBridge);
        webView.addJavascriptInterface(onlineCompanionBridge, "PetCompanionNative");
        WebSettings s = webView.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setAllowFileAccess(true);
        s.setTextZoom(100);         // System-Schriftgröße-Einstellung ignorieren
        webView.setBackgroundColor(Color.TRANSPARENT);
        webView.addJavascriptInterface(new Droid(), "Droid");

        DisplayMetrics dm = new DisplayMetrics();
        wm.getDefaultDisplay().getRealMetrics(dm);
        // The window starts at 210×205 dp; at density 2.75 that is 577×563 px after truncation.
        int w = (int) (210 * dm.density), h = (int) (205 * dm.density);
        // Not focusable and not touch-modal, so keys go to the app below and touches outside the
        // window pass through.
        lp = new WindowManager.LayoutParams(
                w, h,
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                        | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                PixelFormat.TRANSLUCENT);
        // Top-start gravity makes x and y absolute pixel offsets from the screen's top-left
        // corner, the same coordinates setPos receives.
        lp.gravity = Gravity.TOP | Gravity.START;
        // The left edge starts at mid-screen, and the bottom sits 48 dp above the screen bottom.
        // Example: height 2400, density 2.75 gives y = 2400 − 563 − 132 = 1705.
        lp.x = dm.widthPixels / 2;
        // Startposition: knapp über der Unterkante
        lp.y = dm.heightPixels - h - (int) (dm.density * 48);
        try {
            // Fails mainly when the overlay permission is missing. The service then stops and the
            // page is never loaded.
            wm.addView(webView, lp);
        } catch (Exception e) {
            // Berechtigung fehlt o. Ä. — Service beenden
            stopSelf();
            return;
        }
        // Visibility is settled before loading, so a start with the screen off leaves the WebView
        // hidden and paused.
        showOverlayIfAllowed();
        webView.loadUrl("file:///android_asset/overlay.html");
    }

    @SuppressWarnings("deprecation")
    private void removeOverlay() {
        // Closes both bridges first, then detaches and destroys the WebView. Nulling webView lets
        // a later start create a fresh overlay.
        if (onlineCompanionBridge != null) { onlineCompanionBridge.close(); onlineCompanionBridge = null; }
        if (profileStoreBridge != null) { profileStoreBridge.close(); profileStoreBridge = null; }
        try {
            if (webView != null) {
                wm.removeView(webView);
                webView.destroy();
                webView = null;
            }
        } catch (Exception e) {
            // schon weg
        }
    }

    /** Pausiert bzw. zeigt das Overlay je nach Bildschirmzustand und steuert den Sperrbildschirm-Start. */
    private void registerScreenReceiver() {
        screenReceiver = new BroadcastReceiver() {
            public void onReceive(Context ctx, Intent i) {
                if (Intent.ACTION_SCREEN_OFF.equals(i.getAction())) {
                    // Screen off also pauses JS timers for every WebView in the process; only
                    // showOverlayIfAllowed resumes them.
                    screenOn = false;               // Overlay sofort pausieren
                    cancelLockLaunch("screen_off"); // ausstehende Sperr-Starts verwerfen
                    if (webView != null) {
                        if (onlineCompanionBridge != null) onlineCompanionBridge.setActive(false);
                        webView.setVisibility(View.GONE);
                        webView.onPause();
                        webView.pauseTimers();
                    }
                } else if (Intent.ACTION_SCREEN_ON.equals(i.getAction())) {
                    screenOn = true;
                    // Visibility is recalculated before the lock window starts, so the overlay
                    // stays hidden if LockActivity is already showing.
                    showOverlayIfAllowed();
                    beginLockLaunch();
                } else if (Intent.ACTION_USER_PRESENT.equals(i.getAction())) {
                    // Gerät ist entriegelt — Sperrbildschirm-Start abbrechen.
                    screenOn = true;
                    // Unlocking ends the window; otherwise attempts would keep retrying on
                    // keyguard_transition until the offsets ran out.
                    cancelLockLaunch("user_present");
                    showOverlayIfAllowed();
                }
            }
        };
        IntentFilter f = new IntentFilter();
        f.addAction(Intent.ACTION_SCREEN_OFF);
        f.addAction(Intent.ACTION_SCREEN_ON);
        f.addAction(Intent.ACTION_USER_PRESENT);
        registerReceiver(screenReceiver, f);
    }

    /** JS-Schnittstelle im Overlay-WebView. */
    private class Droid {
        @JavascriptInterface
        public String metrics() {
            DisplayMetrics dm = new DisplayMetrics();
            wm.getDefaultDisplay().getRealMetrics(dm);
            int fb = (int) (24 * dm.density); // Boden-Abstand
            return "{\"w\":" + dm.widthPixels + ",\"h\":" + dm.heightPixels
                    + ",\"density\":" + dm.density + ",\"bottom\":" + fb + "}";
        }

        @JavascriptInterface
        public void setPos(final int x, final int y) {
            mainHandler.post(new Runnable() {
                public void run() {
                    if (webView == null || lp == null) return;
                    lp.x = x;
                    lp.y = y;
                    try { wm.updateViewLayout(webView, lp); } catch (Exception e) { }
                }
            });
        }

        @JavascriptInterface
        public void setSize(final int w, final int h) {
            mainHandler.post(new Runnable() {
                public void run() {
                    if (webView == null || lp == null) return;
                    lp.width = w;
                    lp.height = h;
                    try { wm.updateViewLayout(webView, lp); } catch (Exception e) { }
                }
            });
        }

        @JavascriptInterface
        public void openApp() {
            Intent open = new Intent(BuddyService.this, MainActivity.class);
            open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            try { startActivity(open); } catch (Exception e) { }
        }

        @JavascriptInterface
        public void stop() {
            stopSelf();
        }

        @JavascriptInterface
        public void vibrate(int ms) {
            try {
                Vibrator v = (Vibrator) getSystemService(VIBRATOR_SERVICE);
                if (v != null) v.vibrate(Math.min(ms, 200));
            } catch (Exception e) { }
        }
    }

    // Beim Wegwischen der App weiterlaufen.
    @Override
    public void onTaskRemoved(Intent rootIntent) {
    }

    @Override
    public void onDestroy() {
        running = false;
        cancelLockLaunch("service_destroyed");
        try {
            if (screenReceiver != null) unregisterReceiver(screenReceiver);
        } catch (Exception e) { }
        removeOverlay();
        super.onDestroy();
    }
}
