/*
 * Tests the bridge that opens a second WebView for one generation, a UUID bound to profile p1,
 * epoch 1 and a guest player. The @Before method makes p1 current and starts a guest session, so
 * open requests carry a binding that matches. The child loads and fetches files only from its own
 * per-generation origin. Messages pass from its MessageOnly interface to the main page and back
 * through evaluated JavaScript. A new open replaces the child and a close destroys it, and from
 * then on requests, posts and messages from that generation fail.
 */
package de.midedor.petapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.io.InputStream;
import java.util.Collections;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 10 through MainActivity, with a guest player from the game API stand-in. */
@RunWith(RobolectricTestRunner.class)
public class OriginalContextTest {
    static final String DOC = "original_context.html";
    MainActivity activity;
    WebView web;
    /**
     * Second child of the main WebView's parent; the bridge adds each opened child view here.
     */
    ViewGroup container;
    OriginalContextBridge context;
    String player;

    @Before
    public void start() throws Exception {
        activity = StartApp.launch("120.0.6099.43").get();
        web = StartApp.mainWebView(activity);
        container = (ViewGroup) ((ViewGroup) web.getParent()).getChildAt(1);
        context = (OriginalContextBridge) shadowOf(web).getJavascriptInterface("PetOriginalContext");
        // The bridge is looked up before the page is trusted, and the same object is used once
        // pageStarted has run.
        StartApp.pageStarted(web);
        currentProfile();
        player = guestPlayer();
    }

    /** Profile p1, epoch 1, made current through the page's save bridge. */
    void currentProfile() throws Exception {
        ProfileStoreBridge007 save =
            (ProfileStoreBridge007) shadowOf(web).getJavascriptInterface("PetSaveBridge007");
        String base = "{'v':1,'onboarded':true,'pets':[],'eggs':[],'coins':5";
        // Initializing with a save and then calling manage with revision 0, no profile and epoch 0
        // makes p1, epoch 1, the active profile.
        assertTrue(new JSONObject(save.initialize(j(base + "}"))).getBoolean("ok"));
        assertTrue(new JSONObject(save.manage(0, "", 0, j(base + ",'extSeq':1,'playerNickname':'Mia',"
            + "'profiles007':{'schema':1,'activeId':'p1','epoch':1,"
            + "'slots':[{'id':'p1','nickname':'Mia','save':null},null,null]}}"))).getBoolean("ok"));
    }

    /** Guest mode and a guest session on the stand-in; returns the session's player id. */
    String guestPlayer() throws Exception {
        OnlineIdentityBridge online =
            (OnlineIdentityBridge) shadowOf(web).getJavascriptInterface("PetOnlineIdentity");
        // Guest mode first, since a guest session can only be started from there.
        online.chooseMode("p1", 1, true);
        assertTrue(online.request("p1", 1, "q1", "POST", "/v1/guest/session", "{}"));
        // Up to 200 polls 50 ms apart; it returns at the first event, assuming that event is the
        // session response.
        for (int i = 0; i < 200; i++) {
            JSONArray events = new JSONArray(online.poll("p1", 1));
            for (int e = 0; e < events.length(); e++) {
                JSONObject response = events.getJSONObject(e).getJSONObject("response");
                assertEquals(200, response.getInt("status"));
                return response.getJSONObject("data").getString("playerId");
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no guest session");
    }

    /**
     * Lets the JSON be written with single quotes; this only works because no value contains a
     * single quote.
     */
    static String j(String text) { return text.replace('\'', '"'); }

    String openRequest(String gen, String url, long epoch, String playerId) {
        // The URL's fragment carries the generation, and the binding has to match the current
        // profile, epoch and guest player for open to succeed.
        return j("{'generation':'" + gen + "','url':'" + url + "','binding':{'profileId':'p1',"
            + "'profileEpoch':" + epoch + ",'playerId':'" + playerId + "'}}");
    }

    static String message(String gen, String type, String playerId) {
        return j("{'channel':'petapp-original-context-v1','generation':'" + gen + "','type':'" + type
            + "'" + (playerId == null ? "" : ",'profileId':'p1','profileEpoch':1,'playerId':'" + playerId + "'")
            + "}");
    }

    /** Opens DOC under a new generation and returns the child view. */
    WebView open(String gen) {
        assertTrue(context.open(openRequest(gen, DOC + "#" + gen, 1, player)));
        // The child view is added on the main looper, so it is idled before the container is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, container.getChildCount());
        return (WebView) container.getChildAt(0);
    }

    static WebResourceResponse fetch(WebView child, String url) {
        // A minimal GET request for a subresource, handed straight to the child's WebViewClient so
        // that the bridge's serving rules are tested without loading anything.
        WebResourceRequest request = new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return false; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
        return shadowOf(child).getWebViewClient().shouldInterceptRequest(child, request);
    }

    static OriginalContextBridge.MessageOnly messenger(WebView child) {
        // The only interface the child gets, through which it can post messages and nothing else.
        return (OriginalContextBridge.MessageOnly)
            shadowOf(child).getJavascriptInterface("PetOriginalContextBridge");
    }

    /**
     * Each generation gets its own host, so a file served to one generation cannot be fetched
     * under another.
     */
    static String origin(String gen) { return "https://" + gen + ".original.petapp.invalid/"; }

    @Test
    public void job10_opensServesRelaysClosesAndConsumesBack() throws Exception {
        String gen = UUID.randomUUID().toString();
        WebView child = open(gen);
        // The child loads DOC from the generation's origin, keeping the fragment from the open
        // request.
        assertEquals(origin(gen) + DOC + "#" + gen, shadowOf(child).getLastLoadedUrl());

        WebResourceResponse page = fetch(child, origin(gen) + DOC);
        assertEquals("text/html", page.getMimeType());
        // The served bytes must equal the asset, served with the text/html MIME type.
        try (InputStream expected = activity.getAssets().open(DOC); InputStream served = page.getData()) {
            assertArrayEquals(expected.readAllBytes(), served.readAllBytes());
        }
        // index.html is listed nowhere; original_care_context.html is listed (with its true hash)
        // only for the other document; a query alters the request: all 403.
        for (String url : new String[] {origin(gen) + "index.html",
                origin(gen) + "original_care_context.html", origin(gen) + DOC + "?v=2"}) {
            assertEquals(url, 403, fetch(child, url).getStatusCode());
        }

        // The child's ready message goes to the main page's PetOriginalContextHost.receive, tagged
        // with the generation.
        messenger(child).postMessage(message(gen, "ready", null));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(web).getLastEvaluatedJavascript().startsWith(
            "window.PetOriginalContextHost&&window.PetOriginalContextHost.receive("));
        assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains(gen));
        // An init from the page with the current binding is delivered into the child through
        // receiveNative.
        assertTrue(context.post(gen, message(gen, "init", player)));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(child).getLastEvaluatedJavascript().contains("receiveNative("));

        // Back goes to the child; its "home" answer asks the page to close the context.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        shadowOf(child).getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains("PetOnlineOriginalContext.close()"));

        // After close, the container is empty, the child is destroyed, the page is told through
        // closed() with the generation, and back is no longer taken by a child.
        context.close(gen);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, container.getChildCount());
        assertTrue(shadowOf(child).wasDestroyCalled());
        assertEquals("window.PetOriginalContextHost&&window.PetOriginalContextHost.closed(\"" + gen + "\")",
            shadowOf(web).getLastEvaluatedJavascript());
        assertFalse(context.back());
    }

    @Test
    public void refusesForeignBindingWrongUrlOrGenerationAndPostsAfterClose() throws Exception {
        String gen = UUID.randomUUID().toString(), other = UUID.randomUUID().toString();
        // The four opens use, in order, another player, epoch 2, a fragment naming another
        // generation, and a file other than DOC; each is refused and no view is added.
        assertFalse(context.open(openRequest(gen, DOC + "#" + gen, 1, other)));
        assertFalse(context.open(openRequest(gen, DOC + "#" + gen, 2, player)));
        assertFalse(context.open(openRequest(gen, DOC + "#" + other, 1, player)));
        assertFalse(context.open(openRequest(gen, "index.html#" + gen, 1, player)));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, container.getChildCount());

        WebView first = open(gen);
        OriginalContextBridge.MessageOnly firstMessenger = messenger(first);
        // A message must carry the current binding.
        assertFalse(context.post(gen, message(gen, "init", other)));
        // A second open replaces the child: the first one's requests and messages now fail.
        WebView second = open(other);
        OriginalContextBridge.MessageOnly secondMessenger = messenger(second);
        assertTrue(shadowOf(first).wasDestroyCalled());
        // The old child is refused its own document, and the new child is refused the old
        // generation's origin.
        assertEquals(403, fetch(first, origin(gen) + DOC).getStatusCode());
        assertEquals(403, fetch(second, origin(gen) + DOC).getStatusCode());
        assertFalse(context.post(gen, message(gen, "init", player)));
        String before = shadowOf(web).getLastEvaluatedJavascript();
        // A message from the first child's messenger changes nothing, so the last script the main
        // page evaluated is still the same.
        firstMessenger.postMessage(message(gen, "ready", null));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(before, shadowOf(web).getLastEvaluatedJavascript());

        context.close(other);
        shadowOf(Looper.getMainLooper()).idle();
        // The script the close produced; the late message below must not replace it.
        String closed = shadowOf(web).getLastEvaluatedJavascript();
        assertFalse(context.post(other, message(other, "init", player)));
        secondMessenger.postMessage(message(other, "ready", null));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(closed, shadowOf(web).getLastEvaluatedJavascript());
        // After close, even the closed generation's own document is answered with 403.
        assertEquals(403, fetch(second, origin(other) + DOC).getStatusCode());
    }
}
