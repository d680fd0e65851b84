package de.midedor.petapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.KeyguardManager;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;

import java.lang.reflect.Method;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class CompanionTest {
    private Application app;

    @Before
    public void host() {
        BuddyService.running = false;
        LockActivity.showing = false;
        MainActivity.companionForeground = false;
        app = RuntimeEnvironment.getApplication();
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(app.getSystemService(android.os.PowerManager.class)).setIsInteractive(true);
    }

    @Test
    public void settingStartsTheOverlayThatHidesBehindTheAppAndStopsFromItsNotification() {
        ActivityController<MainActivity> main = StartApp.launch("120.0.6099.43");
        ServiceController<BuddyService> buddy = enable(main, false);
        Notification notice = shadowOf(buddy.get()).getLastForegroundNotification();
        assertTrue(BuddyService.running);
        assertNotNull(notice);
        WebView overlay = overlay();
        assertEquals("file:///android_asset/overlay.html", shadowOf(overlay).getLastLoadedUrl());
        for (String name : new String[] {"PetSaveBridge007", "PetCompanionNative", "Droid"}) {
            assertNotNull(name, shadowOf(overlay).getJavascriptInterface(name));
        }
        assertEquals(View.GONE, overlay.getVisibility());
        main.pause();
        deliver(buddy);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        main.resume();
        deliver(buddy);
        assertEquals(View.GONE, overlay.getVisibility());

        Intent stop = shadowOf(notice.actions[0].actionIntent).getSavedIntent();
        buddy.withIntent(stop).startCommand(0, 2);
        assertTrue(shadowOf(buddy.get()).isStoppedBySelf());
        buddy.destroy();
        assertFalse(BuddyService.running);
        assertNull(overlay());
    }

    @Test
    public void screenOnWhileLockedShowsTheLockPetWhichOpensTheAppAfterDismissal() throws Exception {
        ActivityController<MainActivity> main = StartApp.launch("120.0.6099.43");
        ServiceController<BuddyService> buddy = enable(main, true);
        later(2000); // the keyguard is not locked: the start's own lock chain ends unused
        assertNull(shadowOf(app).getNextStartedActivity());
        main.pause().stop();
        deliver(buddy);
        keyguard().setKeyguardLocked(true);
        screen(Intent.ACTION_SCREEN_ON);
        assertEquals(View.VISIBLE, overlay().getVisibility());
        later(120);
        Intent start = shadowOf(app).getNextStartedActivity();
        assertEquals(LockActivity.class.getName(), start.getComponent().getClassName());

        LockActivity lock = Robolectric.buildActivity(LockActivity.class, start).setup().get();
        assertTrue(LockActivity.showing);
        deliver(buddy);
        assertEquals(View.GONE, overlay().getVisibility());
        later(2000); // the showing activity ends the retries: no second start
        assertNull(shadowOf(app).getNextStartedActivity());

        WebView page = (WebView) ((ViewGroup) lock.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("file:///android_asset/lock.html", shadowOf(page).getLastLoadedUrl());
        call(shadowOf(page).getJavascriptInterface("LockDroid"), "toApp");
        assertNull(shadowOf(app).getNextStartedActivity());
        assertFalse(lock.isFinishing());
        keyguard().setKeyguardLocked(false); // the keyguard reports the dismissal as succeeded
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertTrue(lock.isFinishing());
    }

    @Test
    public void lockStartRulesAndTheRetryWindow() {
        app.getSharedPreferences("petapp", Context.MODE_PRIVATE).edit()
            .putBoolean("overlay", true).putBoolean("lockpet", false).commit();
        ServiceController<BuddyService> buddy = Robolectric.buildService(BuddyService.class,
            new Intent(app, BuddyService.class).setAction(BuddyService.ACTION_START))
            .create().startCommand(0, 1);
        keyguard().setKeyguardLocked(true);
        screen(Intent.ACTION_SCREEN_ON);
        later(2000);
        assertNull("setting off", shadowOf(app).getNextStartedActivity());

        app.getSharedPreferences("petapp", Context.MODE_PRIVATE).edit()
            .putBoolean("lockpet", true).commit();
        LockActivity.showing = true;
        screen(Intent.ACTION_SCREEN_ON);
        later(2000);
        assertNull("already showing", shadowOf(app).getNextStartedActivity());
        LockActivity.showing = false;
        screen(Intent.ACTION_SCREEN_ON);
        screen(Intent.ACTION_SCREEN_OFF);
        later(2000);
        assertNull("screen off", shadowOf(app).getNextStartedActivity());

        // The keyguard locks late: the fourth attempt (1100 ms after the wake) still starts it...
        keyguard().setKeyguardLocked(false);
        screen(Intent.ACTION_SCREEN_ON);
        later(1000);
        keyguard().setKeyguardLocked(true);
        later(150);
        assertNotNull("fourth attempt", shadowOf(app).getNextStartedActivity());
        // ...but after it the window has ended.
        keyguard().setKeyguardLocked(false);
        screen(Intent.ACTION_SCREEN_ON);
        later(1150);
        keyguard().setKeyguardLocked(true);
        later(3000);
        assertNull("window ended", shadowOf(app).getNextStartedActivity());
        buddy.destroy();
    }

    /** The page's setting on the trusted main page; runs the service start it asks for. */
    private ServiceController<BuddyService> enable(ActivityController<MainActivity> main,
            boolean lockpet) {
        WebView webView = StartApp.mainWebView(main.get());
        StartApp.pageStarted(webView);
        MainActivity.AppBridge bridge = (MainActivity.AppBridge)
            shadowOf(webView).getJavascriptInterface("PetAppNative");
        bridge.setCompanion(true, lockpet);
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(BuddyService.ACTION_START, start.getAction());
        ServiceController<BuddyService> buddy = Robolectric.buildService(BuddyService.class, start)
            .create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        return buddy;
    }

    /** Runs the service starts the app asked for, as the system would. */
    private void deliver(ServiceController<BuddyService> buddy) {
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            buddy.withIntent(i).startCommand(0, 3);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void screen(String action) {
        app.sendBroadcast(new Intent(action));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void later(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private org.robolectric.shadows.ShadowKeyguardManager keyguard() {
        return shadowOf(app.getSystemService(KeyguardManager.class));
    }

    private WebView overlay() {
        ShadowWindowManagerImpl wm = Shadow.extract(app.getSystemService(WindowManager.class));
        for (View view : wm.getViews()) {
            if (view instanceof WebView) return (WebView) view;
        }
        return null;
    }

    private static void call(Object bridge, String method) throws Exception {
        Method m = bridge.getClass().getDeclaredMethod(method);
        m.setAccessible(true);
        m.invoke(bridge);
    }
}
