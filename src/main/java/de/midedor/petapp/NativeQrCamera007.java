/*
 * Shows a full-screen rear-camera scanner over the activity and streams centred, square-cropped
 * JPEG frames as base64 strings to a Callbacks receiver, which must acknowledge each frame before
 * the next is sent. start ranks the rear lenses, adds the overlay, starts an encoder thread and
 * asks for camera permission. maybeOpen opens the chosen lens once permission, texture and
 * callbacks allow it, and configure starts a repeating preview. Texture updates schedule pump on
 * the main thread, which throttles, crops and hands a bitmap to the worker thread for encoding. A
 * generation counter, bumped on start, lens switch and close, lets camera, timeout and encoder
 * callbacks recognise that they are stale.
 */
package de.midedor.petapp;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.GradientDrawable;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Base64;
import android.util.Size;
import android.util.SizeF;
import android.view.Gravity;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Camera, session, timeout and encoder-result callbacks are all delivered through the main
 * handler, so apart from JPEG compression on the worker thread the fields below change on one
 * looper.
 */
final class NativeQrCamera007 {
    /**
     * start passes this code to requestPermissions, so a permission result carrying it is the one
     * that permissionResult expects.
     */
    static final int PERMISSION_REQUEST = 87;

    /**
     * current() gates every state event and each camera step; frame receives one base64 JPEG per
     * acknowledged round, and state receives an event name plus a JSON payload, both tagged with
     * the request id.
     */
    interface Callbacks { boolean current(); void frame(String id, String base64); void state(String id, String event, String json); }

    /**
     * focus is the minimum focus distance in diopters (0 when missing or fixed focus), equivalent
     * is the 35 mm equivalent focal length (0 when unknown), and rank is the ascending sort key.
     */
    private static final class Lens { String id; CameraCharacteristics characteristics; float focal; float sensorWidth; float focus; float equivalent; double rank; }

    private final Activity activity;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<Lens> lenses = new ArrayList<>();
    private Callbacks callbacks;
    private Handler encoder;
    private HandlerThread worker;
    private FrameLayout overlay;
    private FrameLayout preview;
    private TextureView texture;
    /**
     * Set while a pump is queued on the main handler, so a burst of texture updates collapses into
     * a single pending pump.
     */
    private boolean pumpPosted;
    private Reticle reticle;
    private TextView title;
    private Button choose;
    private CameraDevice camera;
    private CameraCaptureSession capture;
    private Surface surface;
    private String requestId = "";
    private boolean active;
    private boolean permissionPending;
    private boolean english;
    private boolean opening;
    private boolean ready;
    /**
     * True from handing a frame to the encoder until ack, a stale result or close clears it; while
     * set, pump sends nothing.
     */
    private boolean inFlight;
    /**
     * Remembers which generation the in-flight frame belongs to, so a stale result clears inFlight
     * only when no newer frame has taken its place.
     */
    private long inFlightGeneration;
    /**
     * Uptime in ms after which an unacknowledged frame counts as a decoder timeout; 0 means no
     * deadline.
     */
    private long ackDeadline;
    /**
     * Each async callback captures this value and compares it through current(long); any bump
     * makes the older callbacks no-ops.
     */
    private long generation;
    private long lastFrame;
    /**
     * Index into lenses after sorting, so 0 is the best-ranked lens.
     */
    private int selected;
    private int afMode;
    private int rotation;
    private Size buffer;
    private JSONObject metadata = new JSONObject();
    /**
     * Upper bound in bytes for one encoded frame, checked after each compression attempt.
     */
    private static final int MAX_JPEG = 300_000;

    NativeQrCamera007(Activity activity) { this.activity = activity; }

    boolean active() { return active; }

    /**
     * close runs first, so a previous session reports "replaced" to its own callbacks before they
     * are swapped for the new ones.
     */
    void start(String id, String language, Callbacks callback) {
        close("replaced");
        callbacks = callback;
        requestId = id;
        english = "en".equals(language);
        active = true;
        // The bump comes after close's own bump, so the new session never shares a generation with
        // the old one.
        generation += 1;
        lastFrame = 0;
        // active is already true here, so this close sends a "closed" event if the receiver is
        // current again by then; state otherwise drops it.
        if (!callback.current()) { close("document_changed"); return; }
        try {
            findLenses();
            if (lenses.isEmpty()) { error("no_rear_camera"); return; }
            // Lenses are sorted by rank, so a new session always starts on the best-ranked lens.
            selected = 0;
            showOverlay();
            // The worker thread exists only for JPEG compression and is quit in close.
            worker = new HandlerThread("PeTTAppQrJPEG007");
            worker.start();
            encoder = new Handler(worker.getLooper());
            // Without permission the open is deferred: permissionPending blocks maybeOpen until
            // permissionResult clears it.
            if (activity.checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                permissionPending = true;
                state("permission", data("reason", "camera_permission"));
                activity.requestPermissions(new String[]{Manifest.permission.CAMERA}, PERMISSION_REQUEST);
            } else maybeOpen();
        } catch (Exception e) { error("camera_unavailable"); }
    }

    /**
     * Ignores results that arrive after close or without a pending request, so a late dialog
     * answer cannot reopen a closed scanner.
     */
    void permissionResult(boolean granted) {
        if (!active || !permissionPending) return;
        permissionPending = false;
        if (granted) maybeOpen(); else error("permission_denied");
    }

    void pause() { if (active) close("paused"); }

    void stop(String id) { if (active && requestId.equals(id)) close("stopped"); }

    /**
     * Only the current request id clears the in-flight flag, letting pump send the next frame on a
     * later texture update.
     */
    void ack(String id) {
        if (!active || !requestId.equals(id) || !inFlight) return;
        inFlight = false;
        ackDeadline = 0;
    }

    /**
     * Takes alternating keys and values; if put throws, the loop stops there and the pairs already
     * added are kept.
     */
    private static JSONObject data(Object... values) {
        JSONObject object = new JSONObject();
        try { for (int i = 0; i < values.length; i += 2) object.put((String) values[i], values[i + 1]); } catch (Exception ignored) {}
        return object;
    }

    private void state(String event, JSONObject data) {
        if (callbacks != null && callbacks.current()) callbacks.state(requestId, event, data.toString());
    }

    /**
     * Does nothing once inactive, which stops one failure from reporting twice; otherwise it sends
     * "error" and then close sends "closed" with the same code as reason.
     */
    private void error(String code) {
        if (!active) return;
        state("error", data("code", code));
        close(code);
    }

    /**
     * A callback is stale if the session closed, the generation moved on, or the receiver no
     * longer counts as current.
     */
    private boolean current(long wanted) { return active && generation == wanted && callbacks != null && callbacks.current(); }

    /**
     * Converts dp to pixels, e.g. 16 dp at density 2.5 gives round(40.0) = 40.
     */
    private int dp(float value) { return Math.round(value * activity.getResources().getDisplayMetrics().density); }

    private void styleButton(Button button) {
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(Color.rgb(70, 93, 80));
        shape.setCornerRadius(dp(16));
        shape.setStroke(dp(1), Color.rgb(157, 185, 159));
        button.setBackground(shape);
        button.setTextColor(Color.rgb(242, 230, 209));
        button.setAllCaps(false);
        button.setTextSize(13);
        button.setPadding(dp(8), dp(4), dp(8), dp(4));
        button.setMinHeight(dp(48));
    }

    /**
     * Collects rear-facing cameras that can output to a SurfaceTexture and sorts them by how close
     * they are to a normal wide lens with near focus.
     */
    private void findLenses() throws Exception {
        lenses.clear();
        CameraManager manager = (CameraManager) activity.getSystemService(Context.CAMERA_SERVICE);
        for (String id : manager.getCameraIdList()) {
            CameraCharacteristics characteristics = manager.getCameraCharacteristics(id);
            Integer facing = characteristics.get(CameraCharacteristics.LENS_FACING);
            StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            // Front, external and cameras without SurfaceTexture sizes are skipped, so maybeOpen
            // can rely on the map and its sizes being non-null.
            if (facing == null || facing != CameraCharacteristics.LENS_FACING_BACK || map == null || map.getOutputSizes(SurfaceTexture.class) == null) continue;
            float[] focals = characteristics.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS);
            SizeF physical = characteristics.get(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE);
            Float minimum = characteristics.get(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE);
            Lens lens = new Lens();
            lens.id = id;
            lens.characteristics = characteristics;
            lens.focal = focals == null || focals.length == 0 ? 0f : focals[0];
            lens.sensorWidth = physical == null ? 0f : physical.getWidth();
            lens.focus = minimum == null ? 0f : minimum;
            // For example 4.25 mm focal length on a 6.4 mm wide sensor gives 36*4.25/6.4 ≈ 23.9
            // mm, so rank starts near |ln(0.996)| ≈ 0.004, while a 72 mm equivalent starts at ln 3
            // ≈ 1.10 and an unknown one at 5.0.
            lens.equivalent = lens.focal > 0f && lens.sensorWidth > 0f ? 36f * lens.focal / lens.sensorWidth : 0f;
            // Lower rank is better: close to a 24 mm equivalent, penalized for fixed or distant focus.
            lens.rank = lens.equivalent > 0f ? Math.abs(Math.log(lens.equivalent / 24.0)) : 5.0;
            // A focus of 10 diopters adds 0.15/10 = 0.015 and 0.5 diopters adds 0.3; the max caps
            // the penalty at 1.5, the same as fixed focus.
            lens.rank = lens.focus <= 0f ? lens.rank + 1.5 : lens.rank + 0.15 / Math.max(0.1, lens.focus);
            lenses.add(lens);
        }
        // The sort is stable, so lenses with equal rank keep the camera id list order.
        lenses.sort(Comparator.comparingDouble(value -> value.rank));
    }

    private void showOverlay() {
        overlay = new FrameLayout(activity);
        overlay.setBackgroundColor(Color.rgb(16, 35, 39));
        // A clickable overlay consumes the touches that land on it, so views underneath do not
        // react while scanning.
        overlay.setClickable(true);
        overlay.setFocusableInTouchMode(true);

        LinearLayout pane = new LinearLayout(activity);
        pane.setOrientation(LinearLayout.VERTICAL);
        pane.setPadding(dp(16), dp(20), dp(16), dp(20));
        overlay.addView(pane, new FrameLayout.LayoutParams(-1, -1));

        title = new TextView(activity);
        title.setTextColor(Color.WHITE);
        title.setTextSize(17);
        title.setGravity(Gravity.CENTER);
        title.setText(english ? "Opening rear camera …" : "Rückkamera wird geöffnet …");
        pane.addView(title, new LinearLayout.LayoutParams(-1, dp(58)));

        preview = new FrameLayout(activity);
        preview.setClipChildren(true);
        preview.setBackgroundColor(Color.BLACK);
        pane.addView(preview, new LinearLayout.LayoutParams(-1, 0, 1f));
        texture = new TextureView(activity);
        texture.setOpaque(true);
        // The texture starts at 1x1 and gets its real size from layoutPreview once the buffer size
        // and preview size are known.
        preview.addView(texture, new FrameLayout.LayoutParams(1, 1, Gravity.CENTER));
        reticle = new Reticle(activity);
        reticle.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        preview.addView(reticle, new FrameLayout.LayoutParams(-1, -1));

        TextView hint = new TextView(activity);
        hint.setTextColor(Color.WHITE);
        hint.setTextSize(14);
        hint.setGravity(Gravity.CENTER);
        hint.setPadding(0, dp(10), 0, dp(8));
        hint.setText(english ? "Keep the whole QR inside the frame. Images stay on this phone." : "Halte den ganzen QR in den Rahmen. Die Bilder bleiben auf diesem Handy.");
        pane.addView(hint, new LinearLayout.LayoutParams(-1, -2));

        LinearLayout controls = new LinearLayout(activity);
        controls.setOrientation(LinearLayout.HORIZONTAL);
        controls.setBaselineAligned(false);
        pane.addView(controls, new LinearLayout.LayoutParams(-1, -2));
        choose = new Button(activity);
        choose.setText(english ? "Change rear camera" : "Rückkamera wechseln");
        // Switching needs at least two rear lenses; with one the button stays disabled.
        choose.setEnabled(lenses.size() > 1);
        controls.addView(choose, new LinearLayout.LayoutParams(0, dp(54), 1f));
        // Advances cyclically through the ranked lenses; the generation bump makes callbacks and
        // the open timeout of the previous lens stale before the camera is closed and reopened.
        choose.setOnClickListener(view -> {
            if (!active || permissionPending) return;
            selected = (selected + 1) % lenses.size();
            generation += 1;
            closeCamera();
            ready = false;
            lastFrame = 0;
            title.setText(english ? "Switching camera …" : "Kamera wird gewechselt …");
            maybeOpen();
        });
        Button close = new Button(activity);
        close.setText(english ? "Cancel" : "Abbrechen");
        LinearLayout.LayoutParams closeParams = new LinearLayout.LayoutParams(0, dp(54), 1f);
        closeParams.leftMargin = dp(10);
        controls.addView(close, closeParams);
        close.setOnClickListener(view -> close("cancelled"));
        styleButton(choose);
        styleButton(close);

        activity.addContentView(overlay, new ViewGroup.LayoutParams(-1, -1));
        overlay.requestFocus();
        // Refits the texture and reticle whenever the preview area is resized, but only once a
        // buffer size has been chosen.
        preview.addOnLayoutChangeListener((view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            if (active && buffer != null) layoutPreview();
        });
        // Callbacks from a texture that has since been replaced are ignored.
        TextureView ownedTexture = texture;
        texture.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                if (texture == ownedTexture) maybeOpen();
            }
            @Override public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {}
            @Override public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                if (texture == ownedTexture) closeCamera();
                return true;
            }
            @Override public void onSurfaceTextureUpdated(SurfaceTexture surface) {
                // Repeated updates while a pump is queued are dropped; the posted task clears the
                // flag before pumping, so the next update can queue again.
                if (texture != ownedTexture || pumpPosted) return;
                pumpPosted = true;
                main.post(() -> {
                    if (texture != ownedTexture) return;
                    pumpPosted = false;
                    pump();
                });
            }
        });
    }

    /**
     * Called from start, permissionResult, the texture-available callback and a lens switch;
     * whichever of these finds all conditions met last opens the camera, and the others return
     * early.
     */
    private void maybeOpen() {
        if (!active || permissionPending || opening || camera != null || texture == null || !texture.isAvailable() || !callbacks.current()) return;
        // Captured so that open, disconnect, error and timeout callbacks can tell whether they
        // still belong to this attempt.
        long expected = generation;
        opening = true;
        Lens lens = lenses.get(selected);
        try {
            // Scoring example: 1280x960 scores 0, while 1920x1080 scores (1.778-1.333)*2000 + 640
            // ≈ 1529, so 1280x960 wins; if nothing fits the limits, the first listed size is used.
            Size[] sizes = lens.characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP).getOutputSizes(SurfaceTexture.class);
            // Prefer a 4:3 buffer close to 1280 px wide, no larger than 1920x1080.
            buffer = Arrays.stream(sizes)
                .filter(size -> size.getWidth() <= 1920 && size.getHeight() <= 1080)
                .min(Comparator.comparingDouble(size -> Math.abs(size.getWidth() / (double) size.getHeight() - 4.0 / 3.0) * 2000.0 + Math.abs(size.getWidth() - 1280)))
                .orElse(sizes[0]);
            // The texture is fitted before its buffer size is set; if the preview has no size yet,
            // the layout listener repeats the fit later.
            layoutPreview();
            texture.getSurfaceTexture().setDefaultBufferSize(buffer.getWidth(), buffer.getHeight());
            CameraManager manager = (CameraManager) activity.getSystemService(Context.CAMERA_SERVICE);
            manager.openCamera(lens.id, new CameraDevice.StateCallback() {
                @Override public void onOpened(CameraDevice opened) {
                    // A device opened for a stale attempt is closed right away, since closeCamera
                    // of the newer state would not know it.
                    if (!current(expected)) { opened.close(); return; }
                    opening = false;
                    camera = opened;
                    configure(expected);
                }
                @Override public void onDisconnected(CameraDevice disconnected) {
                    disconnected.close();
                    if (current(expected)) error("camera_disconnected");
                }
                @Override public void onError(CameraDevice failed, int errorCode) {
                    failed.close();
                    if (current(expected)) error("camera_open_" + errorCode);
                }
            }, main);
            // If the preview has not become ready within 10 s for this same generation, the
            // scanner fails with camera_timeout; a lens switch or close makes this check a no-op.
            main.postDelayed(() -> {
                if (current(expected) && !ready) error("camera_timeout");
            }, 10_000);
        } catch (Exception e) {
            opening = false;
            error("camera_open_failed");
        }
    }

    /**
     * Wraps the texture's SurfaceTexture in a Surface, used as the only session output and
     * released in closeCamera.
     */
    private void configure(long expected) {
        try {
            surface = new Surface(texture.getSurfaceTexture());
            Surface target = surface;
            camera.createCaptureSession(Arrays.asList(target), new CameraCaptureSession.StateCallback() {
                @Override public void onConfigured(CameraCaptureSession configured) {
                    // A session configured after close or a lens switch, or after the device was
                    // closed, is closed instead of adopted.
                    if (!current(expected) || camera == null) { configured.close(); return; }
                    capture = configured;
                    try {
                        Lens lens = lenses.get(selected);
                        CaptureRequest.Builder request = camera.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
                        request.addTarget(target);
                        request.set(CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_AUTO);
                        int[] modes = lens.characteristics.get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES);
                        afMode = CaptureRequest.CONTROL_AF_MODE_OFF;
                        // Preference order is continuous picture, continuous video, single auto,
                        // then focus off when none is listed.
                        if (contains(modes, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE)) afMode = CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE;
                        else if (contains(modes, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO)) afMode = CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO;
                        else if (contains(modes, CaptureRequest.CONTROL_AF_MODE_AUTO)) afMode = CaptureRequest.CONTROL_AF_MODE_AUTO;
                        request.set(CaptureRequest.CONTROL_AF_MODE, afMode);
                        request.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_IDLE);
                        configured.setRepeatingRequest(request.build(), null, main);
                        // Single-auto focus only moves on a trigger, so one extra capture with
                        // TRIGGER_START follows the idle repeating request.
                        if (afMode == CaptureRequest.CONTROL_AF_MODE_AUTO) {
                            request.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_START);
                            configured.capture(request.build(), null, main);
                        }
                        // ready gates pump and the open timeout, and the second layoutPreview call
                        // now also reports the camera selection.
                        ready = true;
                        layoutPreview();
                        title.setText(english ? "Point at a PeTTApp QR" : "Auf einen PeTTApp-QR richten");
                        state("ready", metadata);
                    } catch (Exception e) { error("camera_session_failed"); }
                }
                @Override public void onConfigureFailed(CameraCaptureSession failed) {
                    failed.close();
                    if (current(expected)) error("camera_configuration_failed");
                }
            }, main);
        } catch (Exception e) { error("camera_session_failed"); }
    }

    private static boolean contains(int[] values, int wanted) {
        if (values == null) return false;
        for (int value : values) if (value == wanted) return true;
        return false;
    }

    /**
     * Computes the relative rotation, sizes the texture to fit the preview, rotates it against the
     * display and places the reticle, then rebuilds the metadata JSON.
     */
    private void layoutPreview() {
        if (preview == null || buffer == null || preview.getWidth() == 0 || preview.getHeight() == 0) return;
        Lens lens = lenses.get(selected);
        Integer sensor = lens.characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
        int display = activity.getWindowManager().getDefaultDisplay().getRotation() * 90;
        // Display rotation is stored in quarter turns, hence the *90; for example sensor 90 with
        // the display at 1 (90°) gives (90-90+360)%360 = 0, so no quarter turn.
        rotation = ((sensor == null ? 90 : sensor) - display + 360) % 360;
        boolean quarter = rotation == 90 || rotation == 270;
        // TextureView already shows the image upright in the natural orientation, so the texture
        // takes the buffer turned by the sensor orientation and is rotated only against the display.
        boolean sensorQuarter = (sensor == null ? 90 : sensor) % 180 != 0;
        float visibleWidth = quarter ? buffer.getHeight() : buffer.getWidth();
        float visibleHeight = quarter ? buffer.getWidth() : buffer.getHeight();
        // The fit uses the extent on screen. For example a 1080x1600 preview with a 1280x960
        // buffer, a sensor at 90 and the display at 0 gives scale min(1.125, 1.25) = 1.125, and
        // the texture becomes 1080x1440, not rotated.
        float scale = Math.min(preview.getWidth() / visibleWidth, preview.getHeight() / visibleHeight);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) texture.getLayoutParams();
        int width = Math.max(1, Math.round((sensorQuarter ? buffer.getHeight() : buffer.getWidth()) * scale));
        int height = Math.max(1, Math.round((sensorQuarter ? buffer.getWidth() : buffer.getHeight()) * scale));
        if (params.width != width || params.height != height) {
            params.width = width;
            params.height = height;
            params.gravity = Gravity.CENTER;
            texture.setLayoutParams(params);
        }
        // Display rotation 90 gives a texture rotation of 270, and 0 stays 0.
        texture.setRotation((360 - display) % 360);
        // The reticle square is 78% of the shorter on-screen image side, matching the 0.78 crop in
        // pump; with the 1080x1440 example it is 842.4 px.
        reticle.side = Math.min(visibleWidth * scale, visibleHeight * scale) * 0.78f;
        reticle.invalidate();
        JSONArray cameras = new JSONArray();
        for (Lens value : lenses) cameras.put(data("cameraId", value.id, "focalLength", value.focal, "sensorWidth", value.sensorWidth, "minFocusDiopters", value.focus, "equivalent35mm", value.equivalent));
        // Besides the camera list, this reports the chosen camera, buffer and preview sizes, and
        // the reticle square in preview pixels; the same JSON is sent with "ready".
        metadata = data("cameraId", lens.id, "focalLength", lens.focal, "sensorWidth", lens.sensorWidth, "minFocusDiopters", lens.focus, "AFmode", afMode, "rotation", rotation, "bufferWidth", buffer.getWidth(), "bufferHeight", buffer.getHeight(), "previewWidth", preview.getWidth(), "previewHeight", preview.getHeight(), "roiX", (preview.getWidth() - reticle.side) / 2f, "roiY", (preview.getHeight() - reticle.side) / 2f, "roiSize", reticle.side, "roiFraction", 0.78, "maxFramePixels", 600, "cameras", cameras);
        // Before ready the metadata is only stored; afterwards every relayout reports it again.
        if (ready) state("cameraelection", metadata);
    }

    /**
     * Sends at most one frame per 333 ms and never more than one unacknowledged frame, which the
     * receiver releases through ack.
     */
    private void pump() {
        if (!active || !ready || !callbacks.current()) return;
        long now = SystemClock.uptimeMillis();
        if (inFlight) {
            // The deadline is only checked on the next texture update, so the timeout fires on the
            // first pump after 6 s without an ack.
            if (ackDeadline > 0 && now > ackDeadline) error("decoder_timeout");
            return;
        }
        // 333 ms between frames caps the rate at about three frames per second.
        if (now - lastFrame < 333) return;
        lastFrame = now;
        long expected = generation;
        try {
            ViewGroup.LayoutParams shape = texture.getLayoutParams();
            float aspect = shape.width / (float) shape.height;
            // The texture is sampled in its own proportions, long side at 800 px. A 1080x1440
            // texture gives 600x800, the crop side is round(600*0.78)=468, and no downscale
            // happens because 468 <= 600.
            int bitmapWidth = aspect >= 1f ? 800 : Math.round(800 * aspect);
            int bitmapHeight = aspect >= 1f ? Math.round(800 / aspect) : 800;
            Bitmap bitmap = texture.getBitmap(bitmapWidth, bitmapHeight);
            if (bitmap == null) return;
            Matrix matrix = new Matrix();
            // Rotating by the texture's own rotation gives the bitmap the same orientation as on
            // screen, so the centred crop matches the reticle.
            matrix.postRotate(texture.getRotation());
            Bitmap oriented = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            // createBitmap may return the source itself when nothing changes, so the source is
            // recycled only when a new bitmap was made.
            if (oriented != bitmap) bitmap.recycle();
            int side = Math.max(1, Math.round(Math.min(oriented.getWidth(), oriented.getHeight()) * 0.78f));
            Bitmap cropped = Bitmap.createBitmap(oriented, (oriented.getWidth() - side) / 2, (oriented.getHeight() - side) / 2, side, side);
            if (cropped != oriented) oriented.recycle();
            // The crop is downscaled only when its side exceeds 600 px, so sent frames are at most
            // 600x600.
            Bitmap scaled = side > 600 ? Bitmap.createScaledBitmap(cropped, 600, 600, true) : cropped;
            if (scaled != cropped) cropped.recycle();
            inFlight = true;
            inFlightGeneration = expected;
            // The deadline starts when the frame is queued, so the 6 s include encoding, delivery
            // and decoding.
            ackDeadline = now + 6_000;
            // post returns false once the worker's looper has quit; the bitmap then stays here and
            // is recycled before failing.
            if (!encoder.post(() -> {
                String base64 = null;
                try {
                    ByteArrayOutputStream output = new ByteArrayOutputStream();
                    scaled.compress(Bitmap.CompressFormat.JPEG, 82, output);
                    // One retry at quality 60 when quality 82 exceeds MAX_JPEG; if it is still too
                    // large, base64 stays null.
                    if (output.size() > MAX_JPEG) { output.reset(); scaled.compress(Bitmap.CompressFormat.JPEG, 60, output); }
                    if (output.size() > 0 && output.size() <= MAX_JPEG) base64 = Base64.encodeToString(output.toByteArray(), Base64.NO_WRAP);
                } catch (RuntimeException ignored) {
                } finally { scaled.recycle(); }
                String result = base64;
                main.post(() -> {
                    // A stale result is dropped; inFlight is cleared only if the session is still
                    // active and no newer frame has replaced this one.
                    if (!current(expected)) {
                        if (active && inFlightGeneration == expected) { inFlight = false; ackDeadline = 0; }
                        return;
                    }
                    // A null result (too large, empty or failed compression) ends the session,
                    // since sending no frame would leave nothing to acknowledge.
                    if (result == null) error("frame_too_large"); else callbacks.frame(requestId, result);
                });
            })) { scaled.recycle(); error("encoder_closed"); }
        } catch (Exception e) { error("frame_unavailable"); }
    }

    /**
     * Stops the repeating request before closing the session, then closes the device and releases
     * the output surface; each step is skipped when its object is already gone.
     */
    private void closeCamera() {
        ready = false;
        opening = false;
        if (capture != null) { try { capture.stopRepeating(); } catch (Exception ignored) {} capture.close(); capture = null; }
        if (camera != null) { camera.close(); camera = null; }
        if (surface != null) { surface.release(); surface = null; }
    }

    /**
     * Safe to call repeatedly: the "closed" event is only sent when the session was active, and it
     * goes out before callbacks and requestId are cleared, so it still reaches the old receiver.
     */
    void close(String reason) {
        boolean wasActive = active;
        active = false;
        // Invalidates every pending camera, timeout and encoder callback of this session.
        generation += 1;
        permissionPending = false;
        pumpPosted = false;
        closeCamera();
        inFlight = false;
        ackDeadline = 0;
        if (overlay != null) {
            ViewGroup parent = (ViewGroup) overlay.getParent();
            if (parent != null) parent.removeView(overlay);
        }
        overlay = null;
        preview = null;
        texture = null;
        reticle = null;
        buffer = null;
        // quitSafely lets the encoder finish messages already due; their main-thread results then
        // find the session inactive and are dropped.
        if (worker != null) { worker.quitSafely(); worker = null; encoder = null; }
        if (wasActive) state("closed", data("reason", reason));
        callbacks = null;
        requestId = "";
    }

    /**
     * Dims everything outside a centred square of side px and outlines the square with a 3 dp
     * stroke; with side 0 or less it draws nothing.
     */
    private static final class Reticle extends View {
        float side;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        Reticle(Context context) { super(context); setLayerType(View.LAYER_TYPE_SOFTWARE, null); }
        @Override protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            if (side <= 0) return;
            float left = (getWidth() - side) / 2f;
            float top = (getHeight() - side) / 2f;
            // Four rectangles cover the areas above, below, left and right of the square, so the
            // square itself stays undimmed.
            paint.setColor(0x66000000); paint.setStyle(Paint.Style.FILL);
            canvas.drawRect(0, 0, getWidth(), top, paint);
            canvas.drawRect(0, top + side, getWidth(), getHeight(), paint);
            canvas.drawRect(0, top, left, top + side, paint);
            canvas.drawRect(left + side, top, getWidth(), top + side, paint);
            paint.setColor(0xFFB1F5DD); paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(3 * getResources().getDisplayMetrics().density);
            canvas.drawRect(left, top, left + side, top + side, paint);
        }
    }
}
