/*
 * Drives the PetOnlineIdentity bridge of the trusted main page end to end against the game API.
 * Each test launches MainActivity, starts the page, and creates a fresh profile through
 * PetSaveBridge007.manage. It then passes the resulting profile id and epoch to every bridge call.
 * Page requests go in through online.request under generated request ids, and their answers come
 * back as events from online.poll, which await loops on while idling the main looper. standIn
 * talks to the game API directly, to expire or spend tokens behind the app's back. The @After
 * method tears the activity down after each test.
 */
package de.midedor.petapp;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.json.JSONObject.NULL;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.os.Looper;
import android.webkit.WebView;

import java.io.OutputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.UUID;
import java.util.function.Predicate;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Jobs 7, 8 and 9 through PetOnlineIdentity of the trusted main page, against the stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class OnlineIdentityTest {
    /**
     * Activity controller of the current test; stop destroys it after each test.
     */
    private ActivityController<MainActivity> app;
    private WebView webView;
    private ProfileStoreBridge007 save;
    private OnlineIdentityBridge online;
    /**
     * Profile id from the latest newProfile; every bridge call passes it together with epoch, and
     * aProfileChangeRefusesTheOldProfilesWork shows that calls with an outdated pair are refused.
     */
    private String id;
    private long epoch;
    /**
     * Counter behind call's request ids q1, q2, …, so each response event can be matched to its
     * own request.
     */
    private int requests;

    @Test
    public void job7OnlineAccount() throws Exception {
        start(null);
        // enable answers with a JSON object whose enabled flag the test checks.
        assertTrue(new JSONObject(online.enable(id, epoch, true)).getBoolean("enabled"));
        signIn();
        JSONObject player = bindPlayer();
        String publicId = player.getString("public_id");
        JSONObject status = new JSONObject(online.status(id, epoch));
        assertEquals(player.getString("id"), status.getString("playerId"));
        assertEquals(publicId, status.getString("publicId"));
        // Reads the record straight from OnlineIdentityStore, bypassing the bridge, so the test
        // can see the tokens the page never gets.
        JSONObject record = stored(id);
        String disk = new String(Files.readAllBytes(app.get().getNoBackupFilesDir().toPath()
            .resolve("petapp-online-011.enc")), UTF_8);
        // The file on disk must contain neither token, nor the field name refreshToken, nor the
        // public id as plain text.
        for (String plain : new String[] {record.getString("accessToken"),
                record.getString("refreshToken"), "refreshToken", publicId}) {
            assertFalse(plain, disk.contains(plain));
        }
        // An expired access token is refreshed once and the call is retried.
        standIn("/__standin/expire-access", null, "{}");
        // The bind call is made after the access token was expired directly on the server; a 200
        // here means the app refreshed and retried, and the next line confirms that a new access
        // token was stored.
        assertEquals(200, status("POST", "/v1/players/bind", json("binding", status.getString("binding"))));
        assertNotEquals(record.getString("accessToken"), stored(id).getString("accessToken"));
        // copyId must put the public id on the system clipboard, which the next two lines read
        // back.
        assertTrue(online.copyId(id, epoch));
        ClipboardManager clipboard = app.get().getSystemService(ClipboardManager.class);
        assertEquals(publicId, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        JSONObject services = new JSONObject(online.servicesRead(id, epoch));
        assertEquals(0, services.getInt("revision"));
        services.put("revision", 1).put("social", true);
        // Written with expected revision 0 (the revision just read) and a body carrying revision
        // 1; the read that follows must return exactly that body.
        assertTrue(online.servicesWrite(id, epoch, 0, services.toString()));
        assertEquals(services.toString(), online.servicesRead(id, epoch));
        // The logout response carries the identity state next to the server answer; signedIn false
        // and the removed refresh token show the session was cleared locally.
        JSONObject logout = call("POST", "/v1/auth/logout", "{}");
        assertFalse(logout.getJSONObject("identity").getBoolean("signedIn"));
        assertFalse(stored(id).has("refreshToken"));
        // A record that is sealed past load's 262144-byte limit is refused; the stored one stays.
        JSONObject grown = stored(id).put("note", "x".repeat(198_000));
        // A new store on the same context must throw on put, and the next line checks that the
        // record already on disk was left as it was.
        assertThrows(Exception.class, () -> new OnlineIdentityStore(app.get()).put(id, grown));
        assertFalse(stored(id).has("note"));
    }

    @Test
    public void job8GuestPlayAndTheGuestModeChoice() throws Exception {
        start(null);
        // Online is switched on first, so that choosing guest play has something to turn off.
        online.enable(id, epoch, true);
        // Choosing guest play records "guest" and turns online off.
        JSONObject mode = new JSONObject(online.chooseMode(id, epoch, true));
        assertEquals("guest", mode.getString("playMode"));
        assertFalse(mode.getBoolean("enabled"));
        // In guest mode an account call comes back as a response event with status 503.
        assertEquals(503, status("GET", "/v1/players", "{}"));
        // Without a guest session only the two onboarding calls may start.
        assertEquals(503, status("GET", "/v1/guest/session", "{}"));
        JSONObject onboard = call("POST", "/v1/guest/session", "{}").getJSONObject("data");
        // The onboarding answer must not hand any access token to the page.
        assertFalse(onboard.has("accessToken"));
        JSONObject session = call("GET", "/v1/guest/session", "{}").getJSONObject("data");
        assertEquals(onboard.getString("sessionId"), session.getString("sessionId"));
        assertEquals(onboard.getString("playerId"), session.getString("playerId"));
        // Before any write, guestRead returns the literal string "null".
        assertEquals("null", online.guestRead(id, epoch));
        // A guest record with a schema 2 checkpoint whose iv, tag and data fields have fixed
        // lengths; it must come back unchanged from guestRead.
        String record = json("schema", 1, "profileId", id, "checkpoint", json("schema", 2,
            "iv", "0".repeat(24), "tag", "f".repeat(32), "data", "Z3Vlc3Q")).toString();
        assertTrue(online.guestWrite(id, epoch, record));
        assertEquals(record, online.guestRead(id, epoch));
        // Deleting the guest session ends it, so the next GET falls back to 503 as before
        // onboarding.
        assertEquals(200, status("DELETE", "/v1/guest/session", "{}"));
        assertEquals(503, status("GET", "/v1/guest/session", "{}"));
    }

    @Test
    public void job9LiveConnection() throws Exception {
        start(null);
        signIn();
        JSONObject player = bindPlayer();
        // The welcome event must name the player bound just before, and the main page must have
        // been woken with onlineWakeup().
        assertTrue(online.connect(id, epoch));
        JSONObject welcome = await(type("welcome"));
        assertEquals(player.getString("id"), welcome.getString("playerId"));
        assertTrue(shadowOf(webView).getLastEvaluatedJavascript().contains("onlineWakeup()"));
        // The connection echoes a ping back with the same n, which is how the test knows the frame
        // went through.
        assertTrue(online.send(id, epoch, "{\"type\":\"ping\",\"n\":1}"));
        assertEquals(1, await(type("ping")).getInt("n"));
        online.disconnect();
        // After disconnect, send is refused.
        assertFalse(online.send(id, epoch, "{\"type\":\"ping\",\"n\":2}"));
        // Switching to guest mode, onboarding a guest player, then connecting as guest; the
        // welcome must be flagged guest and name that player.
        online.chooseMode(id, epoch, true);
        String guest = call("POST", "/v1/guest/onboard", "{}").getJSONObject("data").getString("playerId");
        assertTrue(online.connectGuest(id, epoch));
        welcome = await(type("welcome"));
        assertTrue(welcome.getBoolean("guest"));
        assertEquals(guest, welcome.getString("playerId"));
        assertTrue(online.send(id, epoch, "{\"type\":\"ping\",\"n\":3}"));
        assertEquals(3, await(type("ping")).getInt("n"));
    }

    @Test
    public void refreshSkipsAuthRoutesAndAFailedRefreshClearsTheSession() throws Exception {
        start(null);
        signIn();
        standIn("/__standin/expire-access", null, "{}");
        // Logout is an auth route, so an expired access token is not refreshed there: the 401
        // comes straight back and the refresh token stays stored.
        assertEquals(401, status("POST", "/v1/auth/logout", "{}"));
        assertTrue(stored(id).has("refreshToken"));
        // The stored refresh token is spent elsewhere, so the app's own refresh is refused.
        standIn("/v1/auth/refresh", null, json("refreshToken", stored(id).getString("refreshToken")));
        // A non-auth call now tries to refresh with the spent token; the refusal comes back as 401
        // with signedIn false, and the stored refresh token is removed.
        JSONObject refused = call("GET", "/v1/players", "{}");
        assertEquals(401, refused.getInt("status"));
        assertFalse(refused.getJSONObject("identity").getBoolean("signedIn"));
        assertFalse(stored(id).has("refreshToken"));
    }

    @Test
    public void aProfileChangeRefusesTheOldProfilesWork() throws Exception {
        start(null);
        signIn();
        String oldId = id;
        long oldEpoch = epoch;
        // The old profile's access token, kept to check afterwards that the server never received
        // the queued logout.
        String token = stored(oldId).getString("accessToken");
        // Holding the store's lock makes the switch land before the queued logout runs.
        synchronized (ProfileStore007.LOCK) {
            assertTrue(online.request(oldId, oldEpoch, "qold", "POST", "/v1/auth/logout", "{}"));
            newProfile(null);
        }
        // For the outdated id and epoch, status returns an empty object and new requests are
        // refused.
        assertEquals("{}", online.status(oldId, oldEpoch));
        assertFalse(online.request(oldId, oldEpoch, "qx", "GET", "/v1/players", "{}"));
        // The one worker runs in order: once the new profile's call is answered, the old one ran.
        assertEquals(503, status("GET", "/v1/players", "{}"));
        // The old profile's queued logout delivers no event, and the next line shows its token
        // still works, so the logout never reached the server.
        assertEquals("[]", online.poll(oldId, oldEpoch));
        assertEquals(200, standIn("/v1/players", token, null));
    }

    @Test
    public void guestCheckpointRevisionRules() throws Exception {
        String request = UUID.randomUUID().toString(), before = "b".repeat(64), after = "a".repeat(64);
        // Seeds sync state: server revision 5, with one pending change from hash "b…" to hash "a…"
        // that expects revision 5.
        start(json("schema", 1, "playerId", NULL, "serverRevision", 5, "localSequence", 1,
            "acknowledgedSequence", 0, "lastAck", NULL, "pending", new JSONArray().put(json(
                "sequence", 1, "expectedRevision", 5, "requestId", request, "beforeHash", before,
                "afterHash", after, "patch", new JSONArray(), "cause", json(), "undo", new JSONArray()))));
        JSONObject none = json(), receipt = json("response", json("requestId", request,
            "sequence", 1, "serverRevision", 6, "afterHash", after, "playerId", NULL));
        // Revision 4 is below the server revision and is refused; revision 7 skips past what the
        // receipt confirms (6) and is refused too.
        assertFalse(online.guestWrite(id, epoch, checkpoint(4, before, none)));
        assertFalse(online.guestWrite(id, epoch, checkpoint(7, after, receipt)));
        // At revision 5 without a receipt, only the before hash is accepted; the pending change's
        // after hash is not.
        assertFalse(online.guestWrite(id, epoch, checkpoint(5, after, none)));
        assertTrue(online.guestWrite(id, epoch, checkpoint(5, before, none)));
        // Revision 6 with the after hash is accepted only together with the receipt that matches
        // the pending request id, sequence and hash.
        assertFalse(online.guestWrite(id, epoch, checkpoint(6, after, none)));
        assertTrue(online.guestWrite(id, epoch, checkpoint(6, after, receipt)));
        // Once revision 6 is stored, going back to revision 5 is refused, and the read returns the
        // last accepted checkpoint.
        assertFalse(online.guestWrite(id, epoch, checkpoint(5, before, none)));
        assertEquals(checkpoint(6, after, receipt), online.guestRead(id, epoch));
    }

    @Test
    public void eventQueueOverflowsAt32() throws Exception {
        start(null);
        signIn();
        bindPlayer();
        assertTrue(online.connect(id, epoch));
        await(type("welcome"));
        // 32 echoes fit the event queue; with 33 the poll starts with EVENT_OVERFLOW and carries
        // no ping at all.
        assertEquals(32, echoes(32).length());
        JSONArray events = echoes(33);
        assertEquals("EVENT_OVERFLOW", events.getJSONObject(0).getString("code"));
        assertFalse(events.toString().contains("ping"));
        // After the overflow, send is refused, so the test connects again before the second case.
        assertFalse(online.send(id, epoch, "{\"type\":\"ping\"}"));
        // A snapshot held aside behind 32 queued events would be the 33rd entry.
        assertTrue(online.connect(id, epoch));
        await(type("welcome"));
        // 32 pings followed by one snapshot frame, for the case the comment above describes.
        events = echoes(32, "{\"type\":\"snapshot\",\"matchId\":\"m\"}");
        assertEquals("EVENT_OVERFLOW", events.getJSONObject(0).getString("code"));
        assertTrue(events.length() <= 32);
    }

    @After
    public void stop() {
        if (app != null) app.pause().stop().destroy();
    }

    /**
     * Launches, marks the page started, picks up both bridges and makes a fresh profile; sync,
     * when given, is seeded into that profile's state.
     */
    private void start(JSONObject sync) throws Exception {
        app = StartApp.launch("120.0.6099.43");
        webView = StartApp.mainWebView(app.get());
        StartApp.pageStarted(webView);
        save = (ProfileStoreBridge007) shadowOf(webView).getJavascriptInterface("PetSaveBridge007");
        online = (OnlineIdentityBridge) shadowOf(webView).getJavascriptInterface("PetOnlineIdentity");
        newProfile(sync);
    }

    /** Creates a fresh profile as the page does (manage with a one-slot profiles block). */
    private void newProfile(JSONObject sync) throws Exception {
        JSONObject now = new JSONObject(save.read());
        // The first read in a new app has raw null, and the store has to be initialized before
        // manage can be used.
        if (now.isNull("raw")) now = new JSONObject(save.initialize("{}"));
        String profile = "p" + UUID.randomUUID().toString().replace("-", "");
        // extSeq is the current revision plus one and epoch the current epoch plus one; the
        // profiles block has three slots, of which only the first is filled.
        JSONObject state = json("extSeq", now.getLong("revision") + 1, "playerNickname", "Max",
            "profiles007", json("schema", 1, "activeId", profile, "epoch", now.getLong("epoch") + 1,
                "slots", new JSONArray().put(json("id", profile, "nickname", "Max", "save", NULL))
                    .put(NULL).put(NULL)));
        if (sync != null) state.put("_onlineSync0111", sync);
        // manage gets the current revision, profile id and epoch as the state the page expects to
        // be replacing.
        JSONObject made = new JSONObject(save.manage(now.getLong("revision"),
            now.getString("profileId"), now.getLong("epoch"), state.toString()));
        // made's id and epoch become the pair every later bridge call uses.
        assertTrue(made.toString(), made.getBoolean("ok"));
        id = made.getString("profileId");
        epoch = made.getLong("epoch");
    }

    private void signIn() throws Exception {
        // Online mode has to be chosen first; otherwise the account calls are answered with 503,
        // as in the guest test.
        JSONObject mode = new JSONObject(online.chooseMode(id, epoch, false));
        assertTrue(mode.getBoolean("enabled") && "online".equals(mode.getString("playMode")));
        // A unique email on each run, so register returns 201 rather than running into an existing
        // account.
        JSONObject account = json("email", "p-" + UUID.randomUUID() + "@example.org",
            "password", "correct horse");
        assertEquals(201, status("POST", "/v1/auth/register", account));
        JSONObject login = call("POST", "/v1/auth/login", account);
        assertEquals(200, login.getInt("status"));
        // The login data seen by the page contains no field with "Token" in it.
        assertFalse(login.getJSONObject("data").toString().contains("Token"));
    }

    private JSONObject bindPlayer() throws Exception {
        String binding = new JSONObject(online.status(id, epoch)).getString("binding");
        // The binding comes from status and ties the new server player to this profile; setting
        // the session player afterwards must answer 200.
        JSONObject player = call("POST", "/v1/players/bind", json("binding", binding, "name", "Max"))
            .getJSONObject("data").getJSONObject("player");
        assertEquals(200, status("POST", "/v1/session/player", json("playerId", player.getString("id"))));
        return player;
    }

    private JSONObject stored(String profile) throws Exception {
        // A new store instance on each call, so the result reflects what is on disk now.
        return new OnlineIdentityStore(app.get()).get(profile);
    }

    /** The page's request and the response event it is answered with. */
    private JSONObject call(String method, String path, Object body) throws Exception {
        String request = "q" + ++requests;
        assertTrue(path, online.request(id, epoch, request, method, path, body.toString()));
        // Waits for the response event carrying this request id and returns its response object,
        // which holds status, data and identity.
        return await(event -> "response".equals(event.optString("type"))
            && request.equals(event.optString("requestId"))).getJSONObject("response");
    }

    private int status(String method, String path, Object body) throws Exception {
        return call(method, path, body).getInt("status");
    }

    /**
     * Arguments alternate key and value; an odd count runs past the array and throws.
     */
    private static JSONObject json(Object... pairs) throws Exception {
        JSONObject object = new JSONObject();
        for (int index = 0; index < pairs.length; index += 2) {
            object.put((String) pairs[index], pairs[index + 1]);
        }
        return object;
    }

    private static Predicate<JSONObject> type(String type) {
        return event -> type.equals(event.optString("type"));
    }

    /** Polls as the page does on its wakeup until a matching event comes, for up to 10 s. */
    private JSONObject await(Predicate<JSONObject> match) throws Exception {
        // Up to 10 s, every 20 ms: idling the main looper lets work posted to it run before each
        // poll.
        for (long end = System.nanoTime() + 10_000_000_000L; System.nanoTime() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            JSONArray events = new JSONArray(online.poll(id, epoch));
            for (int index = 0; index < events.length(); index++) {
                if (match.test(events.getJSONObject(index))) return events.getJSONObject(index);
            }
        }
        throw new AssertionError("no matching event");
    }

    /** Sends count pings, then the last frames; lets their echoes arrive unpolled, then polls once. */
    private JSONArray echoes(int count, String... last) throws Exception {
        int sent = 0;
        // A refused send is retried every 5 ms, within 10 s in total; sent advances only on
        // success, so pings go first and then each frame of last in order.
        for (long end = System.nanoTime() + 10_000_000_000L; sent < count + last.length && System.nanoTime() < end;) {
            if (online.send(id, epoch, sent < count ? "{\"type\":\"ping\"}" : last[sent - count])) sent++;
            else Thread.sleep(5);
        }
        assertEquals(count + last.length, sent);
        // Waiting 1.5 s without polling lets the echoes pile up in the queue, and the one poll
        // afterwards sees them all together.
        Thread.sleep(1500);
        shadowOf(Looper.getMainLooper()).idle();
        return new JSONArray(online.poll(id, epoch));
    }

    private String checkpoint(long revision, String hash, JSONObject receipt) throws Exception {
        // A schema 3 checkpoint; only the revision, the state hash and the receipt vary between
        // the cases of guestCheckpointRevisionRules.
        return json("schema", 1, "profileId", id, "checkpoint", json("schema", 3, "revision", revision,
            "stateHash", hash, "signature", "c".repeat(64), "timeZone", "Europe/Berlin",
            "receipt", receipt, "followUp", NULL)).toString();
    }

    /** A direct call to the game-API stand-in: GET without a body, else POST. */
    private static int standIn(String path, String token, Object body) throws Exception {
        // A non-null body turns on output, which HttpURLConnection sends as a POST; without a body
        // the request is a GET.
        HttpsURLConnection connection = (HttpsURLConnection)
            new URL(OnlineIdentityBridge.ORIGIN + path).openConnection();
        // The token is sent as a Bearer header, as in aProfileChangeRefusesTheOldProfilesWork, to
        // check that an old token is still accepted.
        if (token != null) connection.setRequestProperty("Authorization", "Bearer " + token);
        if (body != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            try (OutputStream output = connection.getOutputStream()) {
                output.write(body.toString().getBytes(UTF_8));
            }
        }
        return connection.getResponseCode();
    }
}
