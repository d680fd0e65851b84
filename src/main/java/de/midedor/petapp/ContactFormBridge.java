/*
 * Lets a WebView page send one contact request at a time to a fixed HTTPS endpoint and read the
 * outcome by polling. The page gets an ID from newRequestId, passes it to submit along with a JSON
 * string, then calls poll with the same ID until the state is no longer pending. submit validates
 * the body and runs the request on a single daemon thread. That thread stores the final result
 * under the object's lock, the same lock the synchronized bridge methods use for pending,
 * requestId and result. Every call answers only while the bridge is resumed, not closed, and the
 * supplied check returns true.
 */
package de.midedor.petapp;

import android.webkit.JavascriptInterface;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

/** Kapselt die Online-Kontaktanfrage ohne Zugang zu Dateien oder Deep-Links. */
public final class ContactFormBridge {
    private static final String ENDPOINT = "https://contact-api.example/kontakt/anfrage";
    /**
     * Checked on every call; false makes the bridge answer as if disabled.
     */
    private final BooleanSupplier trusted;
    /**
     * A single daemon worker, so requests run one at a time and the thread does not keep the
     * process alive.
     */
    private final ExecutorService jobs = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "petapp-contact");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * Volatile so close, on another thread, can disconnect the request in flight.
     */
    private volatile HttpsURLConnection connection;
    private String requestId = "";
    private String result = "";
    /**
     * Guarded by the object's monitor. It is true from an accepted submit until the worker stores
     * a result.
     */
    private boolean pending;
    private volatile boolean active;
    private volatile boolean closed;

    public ContactFormBridge(BooleanSupplier trusted) { this.trusted = trusted; }
    public void resume() { active = true; }
    public void suspend() { active = false; }
    /**
     * Irreversible, because resume after close still fails allowed(). shutdownNow interrupts the
     * worker and makes later submits be rejected.
     */
    public void close() {
        closed = true; active = false;
        HttpsURLConnection current = connection; if (current != null) current.disconnect();
        jobs.shutdownNow();
    }
    private boolean allowed() { return !closed && active && trusted.getAsBoolean(); }

    @JavascriptInterface public String newRequestId() {
        // Random UUIDs have the lowercase version-4 form that submit requires. An empty string
        // signals that the bridge is off.
        return allowed() ? UUID.randomUUID().toString() : "";
    }

    /**
     * Any failure throws a bare Exception, which submit turns into false. Exactly the five listed
     * keys are required, each a string within its limit. Example: an 81-character name fails, and
     * an email of "a@b" fails the pattern because there is no dot after the @.
     */
    private static JSONObject body(String raw) throws Exception {
        // Size is checked in UTF-8 bytes before parsing, 16 384 at most.
        if (raw == null || raw.getBytes(StandardCharsets.UTF_8).length > 16_384) throw new Exception();
        JSONObject output = new JSONObject(raw);
        HashSet<String> keys = new HashSet<>();
        Iterator<String> iterator = output.keys();
        while (iterator.hasNext()) keys.add(iterator.next());
        HashSet<String> expected = new HashSet<>(Arrays.asList(
                "name", "email", "subject", "message", "website"));
        if (!keys.equals(expected)) throw new Exception();
        // Limits count UTF-16 chars, so a character outside the BMP uses two.
        String[] names = {"name", "email", "subject", "message", "website"}; int[] limits = {80, 254, 120, 6000, 200};
        for (int offset = 0; offset < names.length; offset++) {
            Object current = output.get(names[offset]); if (!(current instanceof String)) throw new Exception();
            String value = (String) current;
            // The class rejects control characters except tab, line feed and carriage return; line
            // breaks are then allowed only in message.
            if (value.length() > limits[offset] || value.matches("(?s).*[\\x00-\\x08\\x0b\\x0c\\x0e-\\x1f\\x7f].*")) throw new Exception();
            if (!names[offset].equals("message") && (value.indexOf('\r') >= 0 || value.indexOf('\n') >= 0)) throw new Exception();
            // Rejects unpaired surrogates, which have no valid UTF-8 encoding.
            for (int index = 0; index < value.length(); index++) {
                char character = value.charAt(index);
                if (Character.isHighSurrogate(character)) { index++; if (index >= value.length() || !Character.isLowSurrogate(value.charAt(index))) throw new Exception(); }
                else if (Character.isLowSurrogate(character)) throw new Exception();
            }
        }
        // Subject and message must contain non-blank text; name and website may be empty.
        if (output.getString("subject").trim().isEmpty() || output.getString("message").trim().isEmpty()
                || !output.getString("email").matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw new Exception();
        return output;
    }

    @JavascriptInterface public synchronized boolean submit(String id, String raw) {
        // The ID must be a lowercase version-4 UUID; uppercase is rejected.
        if (!allowed() || pending || id == null || !id.matches("[a-f0-9]{8}-[a-f0-9]{4}-4[a-f0-9]{3}-[89ab][a-f0-9]{3}-[a-f0-9]{12}")) return false;
        JSONObject payload; try { payload = body(raw); } catch (Exception e) { return false; }
        // Reserving the slot before execute makes a second submit fail until the worker finishes.
        // Replacing requestId makes poll report unavailable for any older ID.
        pending = true; requestId = id; result = "";
        try { jobs.execute(() -> {
            // Any exception below leaves the result as DELIVERY_UNCONFIRMED with status 0.
            int status = 0; String code = "DELIVERY_UNCONFIRMED";
            try {
                HttpsURLConnection request = (HttpsURLConnection) new URL(ENDPOINT).openConnection();
                // Redirects are not followed, and a 3xx response counts as failure.
                connection = request; request.setInstanceFollowRedirects(false); request.setConnectTimeout(10_000); request.setReadTimeout(20_000); request.setRequestMethod("POST");
                request.setUseCaches(false); request.setAllowUserInteraction(false); request.setRequestProperty("Cookie", ""); request.setRequestProperty("User-Agent", "PeTTApp-Contact/1");
                request.setRequestProperty("Content-Type", "application/json"); request.setRequestProperty("Origin", "https://contact-api.example"); request.setRequestProperty("X-LN55-Contact", "1");
                request.setRequestProperty("X-Request-ID", id); request.setRequestProperty("Accept", "application/json");
                byte[] sent = payload.toString().getBytes(StandardCharsets.UTF_8); request.setDoOutput(true); request.setFixedLengthStreamingMode(sent.length);
                try (OutputStream output = request.getOutputStream()) { output.write(sent); }
                status = request.getResponseCode(); if (status >= 300 && status < 400) throw new Exception();
                // Only application/json is read, optionally with charset=utf-8.
                String type = request.getContentType(); if (type == null || !type.toLowerCase(Locale.ROOT).matches("application/json(?:;\\s*charset=utf-8)?")) throw new Exception();
                // Error statuses are read from the error stream, so the server's JSON is still
                // parsed.
                try (InputStream incoming = status >= 400 ? request.getErrorStream() : request.getInputStream(); ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                    if (incoming == null) throw new Exception(); byte[] chunk = new byte[1024]; int count;
                    // Fails as soon as the body would exceed 4096 bytes.
                    while ((count = incoming.read(chunk)) != -1) { if (output.size() + count > 4096) throw new Exception(); output.write(chunk, 0, count); }
                    // Strict UTF-8 decoding fails on malformed bytes instead of substituting them.
                    JSONObject answer = new JSONObject(StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT).onUnmappableCharacter(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(output.toByteArray())).toString());
                    // ACCEPTED needs status 202 plus ok true and code ACCEPTED in the body. A
                    // parsed 429 maps to RATE_LIMIT, 400 or 413 to INVALID_FIELDS. Example: a
                    // parsed 500 reports status 500 with DELIVERY_UNCONFIRMED.
                    if (status == 202 && Boolean.TRUE.equals(answer.opt("ok")) && answer.optString("code").equals("ACCEPTED")) code = "ACCEPTED";
                    else if (status == 429) code = "RATE_LIMIT";
                    else if (status == 400 || status == 413) code = "INVALID_FIELDS";
                }
            } catch (Exception e) { code = "DELIVERY_UNCONFIRMED"; status = 0; }
            finally { HttpsURLConnection done = connection; connection = null; if (done != null) done.disconnect(); }
            // Stores the result and frees the slot under poll's lock, so poll returns either
            // pending or the complete result.
            synchronized(this) { try { result = new JSONObject().put("state", "done").put("status", status).put("code", code).toString(); } catch (Exception e) { result = "{\"state\":\"done\",\"status\":0,\"code\":\"DELIVERY_UNCONFIRMED\"}"; } pending = false; }
        }); }
        catch (RejectedExecutionException e) { pending = false; return false; }
        return true;
    }

    @JavascriptInterface public synchronized String poll(String id) {
        // Returns pending, the stored result, or unavailable when the bridge is off or the ID is
        // not the latest one submitted.
        return allowed() && id != null && id.equals(requestId) ? (pending ? "{\"state\":\"pending\"}" : result) : "{\"state\":\"unavailable\"}";
    }
}
