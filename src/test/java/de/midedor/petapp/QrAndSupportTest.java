/*
 * Robolectric tests for the QR camera flow behind the app bridge (qrStart, qrStop, qrAck) and for
 * the support-report bridge. Camera tests register shadow cameras, answer the permission dialog
 * through an activity result and hand the overlay's TextureView a surface. They then read the
 * script the native side last evaluated into window.PetAppHost. Support tests call openEmail on a
 * separate thread, then idle the main looper so the queued UI task starts the mail intent. Trust
 * is lost by navigating to a foreign URL, after which both bridges refuse or report unavailable.
 */
package de.midedor.petapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Looper;
import android.util.Size;
import android.util.SizeF;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.time.Duration;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

@RunWith(RobolectricTestRunner.class)
public class QrAndSupportTest {
    private static final int BACK = CameraCharacteristics.LENS_FACING_BACK;
    /**
     * The only recipient openEmail accepts.
     */
    private static final String TO = SupportReportBridge.RECIPIENT;
    private MainActivity activity;
    private WebView webView;
    private ViewGroup content;
    private MainActivity.AppBridge app;
    private SupportReportBridge support;
    private TextureView texture;
    private SurfaceTexture surface;

    private void startTrusted() {
        activity = StartApp.launch("120.0.6099.43").get();
        webView = StartApp.mainWebView(activity);
        StartApp.pageStarted(webView);
        content = activity.findViewById(android.R.id.content);
        app = (MainActivity.AppBridge) shadowOf(webView).getJavascriptInterface("PetAppNative");
        support = (SupportReportBridge) shadowOf(webView).getJavascriptInterface("PetSupportReport");
    }

    private void loseTrust() {
        // Blocking a foreign navigation makes the page untrusted for every bridge.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "https://elsewhere.example/");
    }

    /**
     * Runs queued main-looper tasks; later also advances the clock, so timed tasks such as the
     * decoder deadline fire.
     */
    private static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    private static void later(int seconds) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds)); }

    /** One camera; its 35 mm equivalent is 36 * focal / sensorWidth, focus at 10 diopters. */
    private void camera(String id, int facing, float focal) {
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadow = shadowOf(characteristics);
        shadow.set(CameraCharacteristics.LENS_FACING, facing);
        shadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP,
            StreamConfigurationMapBuilder.newBuilder().addOutputSize(new Size(1280, 960)).build());
        shadow.set(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS, new float[] {focal});
        shadow.set(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE, new SizeF(6f, 4.5f));
        shadow.set(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE, 10f);
        shadow.set(CameraCharacteristics.SENSOR_ORIENTATION, 90);
        // The sensor is 6 mm wide, so focal 2 gives 36 * 2 / 6 = 12 mm and focal 4 gives 24 mm;
        // 1280x960 is the only output size.
        shadowOf(activity.getSystemService(CameraManager.class)).addCamera(id, characteristics);
    }

    /** The arguments of the last PetAppHost call, which must be fn. */
    private JSONArray told(String fn) throws Exception {
        // Only the latest script is kept, so each check sees just the most recent host call. The
        // prefix and the closing parenthesis are cut and the rest is wrapped in brackets. Example:
        // qrState("q1","ready","{...}") parses to ["q1","ready","{...}"].
        String js = shadowOf(webView).getLastEvaluatedJavascript();
        String prefix = "window.PetAppHost&&window.PetAppHost." + fn + "(";
        assertTrue(js, js != null && js.startsWith(prefix));
        return new JSONArray("[" + js.substring(prefix.length(), js.length() - 1) + "]");
    }

    /** The last qrState call: id, event and its data. */
    private JSONObject qrState(String id, String event) throws Exception {
        JSONArray args = told("qrState");
        assertEquals(id, args.getString(0));
        assertEquals(event, args.getString(1));
        // The third argument is JSON passed as a string, so it is parsed again.
        return new JSONObject(args.getString(2));
    }

    private static View find(View view, Class<?> type) {
        if (type.isInstance(view)) return view;
        View found = null;
        // Depth-first; the loop stops at the first match, taken in child order.
        for (int i = 0; found == null && view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            found = find(((ViewGroup) view).getChildAt(i), type);
        }
        return found;
    }

    private void click(String text) {
        ArrayList<View> buttons = new ArrayList<>();
        content.findViewsWithText(buttons, text, View.FIND_VIEWS_WITH_TEXT);
        // Clicks the first view with that text, then idles so its handlers run.
        buttons.get(0).performClick();
        idle();
    }

    /** The host's part: a drawn TextureView gets its SurfaceTexture and tells its listener. */
    private void giveSurface() {
        texture = (TextureView) find(content, TextureView.class);
        surface = new SurfaceTexture(0);
        texture.setSurfaceTexture(surface);
        // Robolectric draws nothing, so the listener is called directly as the host would.
        texture.getSurfaceTextureListener().onSurfaceTextureAvailable(surface, 1280, 960);
        idle();
    }

    /** The user's answer to the system's permission dialog, delivered as the system does. */
    private void answer(boolean granted) {
        if (granted) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // The permission request is started as an activity for result; answering with the names
        // and results extras is how the activity learns the outcome.
        Intent dialog = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(dialog, Activity.RESULT_OK, new Intent()
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[] {Manifest.permission.CAMERA})
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS,
                new int[] {granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED}));
        idle();
    }

    /** A new preview image in the texture (Robolectric draws none, so frames are blank). */
    private void frameUpdate() { texture.getSurfaceTextureListener().onSurfaceTextureUpdated(surface); idle(); }

    @Test
    public void qrCameraAsksPermissionCyclesRearLensesInRankOrderAndCloses() throws Exception {
        startTrusted();
        camera("0", BACK, 2f); // 12 mm
        camera("1", CameraCharacteristics.LENS_FACING_FRONT, 4f);
        camera("2", BACK, 4f); // 24 mm: the best rank
        app.qrStart("q1", "en");
        // The overlay is added on top of the WebView, so content goes from one child to two.
        assertEquals(2, content.getChildCount());
        var asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(NativeQrCamera007.PERMISSION_REQUEST, asked.requestCode);
        assertEquals(Manifest.permission.CAMERA, asked.requestedPermissions[0]);
        // Before the user answers, the page is told the scan waits for permission.
        assertEquals("camera_permission", qrState("q1", "permission").getString("reason"));
        answer(false);
        assertEquals("permission_denied", qrState("q1", "closed").getString("reason"));
        // A denial closes the scan and removes the overlay.
        assertEquals(1, content.getChildCount());

        app.qrStart("q2", "en");
        giveSurface();
        qrState("q2", "permission");
        answer(true);
        JSONObject ready = qrState("q2", "ready");
        // Camera 2 (24 mm) ranks first, the front camera is left out, and the 12 mm camera comes
        // second.
        assertEquals("2", ready.getString("cameraId"));
        JSONArray cameras = ready.getJSONArray("cameras");
        assertEquals(2, cameras.length());
        assertEquals("0", cameras.getJSONObject(1).getString("cameraId"));
        // An upright phone, its back sensor at 90: TextureView already shows the image upright,
        // so the texture is as tall as the turned 1280x960 buffer and is not rotated again.
        assertEquals(90, ready.getInt("rotation"));
        assertEquals(0f, texture.getRotation(), 0f);
        // Height over width equals 1280 / 960, the buffer turned upright.
        assertEquals(1280f / 960f, texture.getLayoutParams().height / (float) texture.getLayoutParams().width, 0.01f);
        // Each press moves to the next rear camera and wraps: 2, 0, 2.
        click("Change rear camera");
        assertEquals("0", qrState("q2", "ready").getString("cameraId"));
        click("Change rear camera");
        assertEquals("2", qrState("q2", "ready").getString("cameraId"));
        click("Cancel");
        assertEquals("cancelled", qrState("q2", "closed").getString("reason"));
        assertEquals(1, content.getChildCount());

        app.qrStart("q3", "de");
        // Stopping the already closed q2 leaves q3's overlay in place.
        app.qrStop("q2");
        assertEquals(2, content.getChildCount());
        app.qrStop("q3");
        assertEquals("stopped", qrState("q3", "closed").getString("reason"));
        assertEquals(1, content.getChildCount());
    }

    @Test
    public void qrFramesWaitForTheirOwnAckAndAnUntrustedPageGetsNoCamera() throws Exception {
        startTrusted();
        camera("0", BACK, 4f);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        app.qrStart("q1", "en");
        giveSurface();
        qrState("q1", "ready");
        later(1);
        frameUpdate();
        // The frame arrives asynchronously, so the main looper is polled for up to about 5 s until
        // the last script is no longer a qrState call.
        for (int i = 0; i < 500 && shadowOf(webView).getLastEvaluatedJavascript().contains("qrState"); i++) {
            Thread.sleep(10);
            idle();
        }
        JSONArray frame = told("qrFrame");
        assertEquals("q1", frame.getString(0));
        // The frame's image data is a non-empty string.
        assertFalse(frame.getString(1).isEmpty());
        // The frame's own ack frees the slot: past the 6 s decoder deadline the next frame goes out.
        app.qrAck("q1");
        later(7);
        frameUpdate();
        told("qrFrame");
        // An ack for another request leaves that frame outstanding until the deadline ends the scan.
        app.qrAck("q2");
        later(7);
        frameUpdate();
        assertEquals("decoder_timeout", qrState("q1", "closed").getString("reason"));

        loseTrust();
        app.qrStart("q4", "en");
        // Without trust, qrStart shows no overlay and sends nothing; the last host call is still
        // the q1 close.
        assertEquals(1, content.getChildCount());
        assertEquals("decoder_timeout", qrState("q1", "closed").getString("reason"));
    }

    private static String report(String id, String recipient, Object body) throws Exception {
        // The report shape openEmail expects: requestId, recipient, subject and body.
        return new JSONObject().put("requestId", id).put("recipient", recipient)
            .put("subject", "Pet stuck").put("body", body).toString();
    }

    /** The page's calls come on the WebView's bridge thread, not the UI thread. */
    private static void onBridgeThread(Runnable call) throws InterruptedException {
        Thread thread = new Thread(call);
        thread.start();
        // join makes sure the call has returned before the test asserts on its answer.
        thread.join();
    }

    private static String result(String id, String status) {
        return "{\"requestId\":\"" + id + "\",\"status\":\"" + status + "\"}";
    }

    @Test
    public void supportReportGivesMetadataOpensTheMailAppOnceAndCopiesTheReport() throws Exception {
        startTrusted();
        // The metadata is filled from the build and the installed WebView package.
        JSONObject metadata = new JSONObject(support.getMetadata(true));
        assertEquals("com.ln55studio.petapp.beta", metadata.getString("packageName"));
        assertEquals("PeTTApp TesterLive", metadata.getString("app"));
        assertEquals("1.0", metadata.getString("versionName"));
        assertEquals(1, metadata.getLong("versionCode"));
        assertEquals("com.android.webview 120.0.6099.43", metadata.getJSONObject("device").getString("webView"));

        String first = report("r1", TO, "It sleeps all day.");
        String[] answer = new String[1];
        onBridgeThread(() -> answer[0] = support.openEmail(first));
        // The bridge-thread call answers opening at once; the mail app is started later by a UI
        // task.
        assertEquals(result("r1", "opening"), answer[0]);
        // While r1 is in flight another request gets busy, reported under r1's id.
        assertEquals(result("r1", "busy"), support.openEmail(report("r2", TO, "x")));
        assertEquals(result("r1", "opening"), support.emailStatus("r1"));
        // Running the UI task starts one SENDTO mailto intent with recipient, subject and body,
        // and the status becomes opened.
        idle();
        assertEquals(result("r1", "opened"), support.emailStatus("r1"));
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
        assertEquals(TO, mail.getData().getSchemeSpecificPart());
        assertEquals(TO, mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("Pet stuck", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("It sleeps all day.", mail.getStringExtra(Intent.EXTRA_TEXT));

        assertTrue(support.copyReport("the report"));
        ClipboardManager clipboard = activity.getSystemService(ClipboardManager.class);
        assertEquals("the report", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void supportReportRefusesInvalidReportsAndAnUntrustedPage() throws Exception {
        startTrusted();
        // Each is rejected with an empty requestId: another recipient, an extra cc member, a
        // non-string body.
        String[] invalid = {
            report("r1", "someone@else.example", "x"),
            new JSONObject(report("r1", TO, "x")).put("cc", "a").toString(),
            report("r1", TO, 7),
        };
        for (String input : invalid) assertEquals(input, result("", "invalid_report"), support.openEmail(input));
        // No invalid report starts any activity.
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Trust lost between the call and its UI task: no mail app starts.
        String valid = report("r1", TO, "x");
        onBridgeThread(() -> support.openEmail(valid));
        loseTrust();
        idle();
        assertNull(shadowOf(activity).getNextStartedActivity());
        // Without trust the metadata is an empty object, and every other call reports unavailable
        // or false.
        assertEquals("{}", support.getMetadata(true));
        assertEquals(result("", "unavailable"), support.openEmail(valid));
        assertEquals(result("", "unavailable"), support.emailStatus("r1"));
        assertFalse(support.copyReport("the report"));
        assertNull(activity.getSystemService(ClipboardManager.class).getPrimaryClip());
    }
}
