package de.midedor.petapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.function.Supplier;

import org.json.JSONObject;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Jobs 11 (contact form) and 12 (server status) against the running stand-ins. The contact
 * stand-in allows 3 requests in 10 s (refused ones count too), so the methods run in name order:
 * the single requests first, the flood that provokes RATE_LIMIT last.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ContactAndStatusTest {
    private static final String PENDING = "{\"state\":\"pending\"}";
    private static final String UNAVAILABLE = "{\"state\":\"unavailable\"}";

    private ActivityController<MainActivity> controller;

    private Object bridge(String name, boolean trusted) {
        controller = StartApp.launch("120.0.6099.43");
        WebView webView = StartApp.mainWebView(controller.get());
        if (trusted) StartApp.pageStarted(webView);
        return shadowOf(webView).getJavascriptInterface(name);
    }

    private static JSONObject form() throws Exception {
        return new JSONObject().put("name", "Mia").put("email", "mia@example.org")
            .put("subject", "Frage").put("message", "Hallo\nPet \uD83D\uDC3E").put("website", "");
    }

    private static JSONObject await(Supplier<String> poll) throws Exception {
        long deadline = System.currentTimeMillis() + 30_000;
        String state = poll.get();
        while (state.equals(PENDING)) {
            if (System.currentTimeMillis() > deadline) fail("still pending");
            Thread.sleep(20);
            state = poll.get();
        }
        return new JSONObject(state);
    }

    /** True (after waiting the stand-in's 10 s window out) for a RATE_LIMIT left by others. */
    private static boolean waitedOut(JSONObject result) throws Exception {
        if (!result.getString("code").equals("RATE_LIMIT")) return false;
        Thread.sleep(10_500);
        return true;
    }

    private static Path standins() {
        return Paths.get(System.getProperty("standins.dir"));
    }

    @Test
    public void a_contactFormJob() throws Exception {
        ContactFormBridge contact = (ContactFormBridge) bridge("PetContactForm", true);
        String raw = form().toString();
        String id;
        JSONObject result;
        int tries = 0;
        do {
            String current = id = contact.newRequestId();
            synchronized (contact) { // holds the worker's result back: the request stays pending
                assertTrue(contact.submit(id, raw));
                assertEquals(PENDING, contact.poll(id));
                assertFalse(contact.submit(contact.newRequestId(), raw));
            }
            assertEquals(UNAVAILABLE, contact.poll(contact.newRequestId()));
            result = await(() -> contact.poll(current));
        } while (tries++ == 0 && waitedOut(result));
        assertEquals("ACCEPTED", result.getString("code"));
        assertEquals(202, result.getInt("status"));
        assertEquals(result.toString(), contact.poll(id));
        JSONObject line = null;
        for (String text : Files.readAllLines(standins().resolve("contact.jsonl"))) {
            if (new JSONObject(text).optString("requestId").equals(id)) line = new JSONObject(text);
        }
        assertTrue("request reached the stand-in", line != null);
        for (String key : new String[] {"name", "email", "subject", "message", "website"}) {
            assertEquals(form().get(key), line.get(key));
        }
    }

    @Test
    public void b_contactFormMapsTheServersRefusals() throws Exception {
        ContactFormBridge contact = (ContactFormBridge) bridge("PetContactForm", true);
        // Under the bridge's 16384-byte limit as written, over the server's once org.json
        // escapes every '/' on the way out: the server's 413 is INVALID_FIELDS.
        String big = form().put("message", "\u20ac".repeat(4800) + "/".repeat(1200)).toString()
            .replace("\\/", "/");
        assertTrue(big.getBytes(StandardCharsets.UTF_8).length <= 16_384);
        JSONObject result;
        int tries = 0;
        do {
            String id = contact.newRequestId();
            assertTrue(contact.submit(id, big));
            result = await(() -> contact.poll(id));
        } while (tries++ == 0 && waitedOut(result));
        assertEquals("INVALID_FIELDS", result.getString("code"));
        assertEquals(413, result.getInt("status"));
        // The stand-in answers 429 to the 4th request within 10 s at the latest.
        for (int sent = 1; ; sent++) {
            String id = contact.newRequestId();
            assertTrue(contact.submit(id, form().toString()));
            result = await(() -> contact.poll(id));
            if (!result.getString("code").equals("ACCEPTED") || sent == 4) break;
        }
        assertEquals("RATE_LIMIT", result.getString("code"));
        assertEquals(429, result.getInt("status"));
    }

    @Test
    public void contactFormRefusals() throws Exception {
        ContactFormBridge contact = (ContactFormBridge) bridge("PetContactForm", false);
        String id = "0f8fad5b-d9cb-469f-a165-70867728950e";
        String valid = form().toString();
        assertEquals("", contact.newRequestId()); // untrusted page
        assertFalse(contact.submit(id, valid));
        StartApp.pageStarted(StartApp.mainWebView(controller.get()));
        for (String bad : new String[] {null, id.toUpperCase(), "0f8fad5b-d9cb-169f-a165-70867728950e"}) {
            assertFalse(bad, contact.submit(bad, valid));
        }
        String[] bodies = {null, "{", " ".repeat(16_400) + valid,
            form().put("phone", "1").toString(), remove("website"), form().put("name", 5).toString(),
            form().put("name", "x".repeat(81)).toString(), form().put("name", "a\u0001").toString(),
            form().put("subject", "a\nb").toString(), form().put("message", "\uD83D!").toString(),
            form().put("message", "!\uDC3E").toString(), form().put("subject", " \t").toString(),
            form().put("message", " ").toString(),
            form().put("email", "mia@example").toString()};
        for (String bad : bodies) {
            assertFalse(bad, contact.submit(id, bad));
        }
        assertEquals(UNAVAILABLE, contact.poll(id)); // nothing was sent
        controller.pause();
        assertEquals("", contact.newRequestId());
        assertFalse(contact.submit(id, valid));
        controller.resume();
        assertEquals(36, contact.newRequestId().length());
        controller.pause().stop().destroy();
        assertEquals("", contact.newRequestId());
        assertFalse(contact.submit(id, valid));
    }

    private static String remove(String key) throws Exception {
        JSONObject body = form();
        body.remove(key);
        return body.toString();
    }

    @Test
    public void serverStatusJob() throws Exception {
        ServerStatusBridge status = (ServerStatusBridge) bridge("PetServerStatus", true);
        assertTrue(status.fetch());
        JSONObject result = await(status::poll);
        Path own = standins().resolve("status.json");
        Path served = Files.exists(own) ? own : Paths.get("stubs", "status.json");
        assertTrue(result.toString(), result.getBoolean("ok"));
        assertEquals(200, result.getInt("status"));
        assertEquals(new String(Files.readAllBytes(served), StandardCharsets.UTF_8),
            result.getString("body"));
        assertTrue(result.getLong("serverDate") > 0);
    }

    @Test
    public void serverStatusIsSpacedTenSecondsAndNeedsATrustedPage() throws Exception {
        ServerStatusBridge status = (ServerStatusBridge) bridge("PetServerStatus", false);
        assertFalse(status.fetch());
        assertEquals(UNAVAILABLE, status.poll());
        StartApp.pageStarted(StartApp.mainWebView(controller.get()));
        assertTrue(status.fetch());
        assertTrue(await(status::poll).getBoolean("ok"));
        assertFalse(status.fetch());
        idle(9_999);
        assertFalse(status.fetch());
        idle(1);
        synchronized (status) { // the request stays pending while the result is held back
            assertTrue(status.fetch());
            assertEquals(PENDING, status.poll());
            idle(10_000);
            assertFalse(status.fetch());
        }
        assertTrue(await(status::poll).getBoolean("ok"));
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
