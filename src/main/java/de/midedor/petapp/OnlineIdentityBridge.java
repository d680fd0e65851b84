/*
 * Connects a web page to an HTTPS game API and a WebSocket on behalf of one active profile. Nearly
 * every entry point first checks the caller's profile id and epoch against the record in
 * ProfileStore007, the trusted supplier and the activity state, and returns an empty or false
 * result when the caller is stale. Requests are checked against a route allow-list and size
 * limits, then run on one worker thread; their results and socket messages come back as events in
 * a bounded queue, which the page drains with poll after a main-thread wakeup. Account tokens are
 * kept out of the page: authenticated attaches them, refreshes once on 401, and strips them from
 * token-bearing successful responses, while a guest session lives only in a static in-memory
 * identity. A socket needs a ticket fetched first, and disconnect bumps a generation number so
 * that callbacks from older sockets go silent.
 */
package de.midedor.petapp;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Collections;
import java.util.TimeZone;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLParameters;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft_6455;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONArray;
import org.json.JSONObject;

public final class OnlineIdentityBridge {
	/**
	 * Used as-is for HTTPS requests and, with the scheme swapped to wss, for the socket.
	 */
	public static final String ORIGIN = "https://game-api.example";
	/**
	 * Static, so authenticated calls from every bridge instance run one at a time and a token
	 * refresh cannot interleave with another request's storage update.
	 */
	private static final Object AUTH_LOCK = new Object();
	/**
	 * Guest bearer token held only in memory, tagged with the profile id and epoch it was issued
	 * for; cleared by a successful DELETE of the session, by any guest 401, or by close when built
	 * from MainActivity.
	 */
	private static volatile JSONObject guestIdentity = null;
	/**
	 * Cap on the UTF-8 bytes of queued events plus the pending snapshot: 10 * 1024 * 1024 =
	 * 10,485,760.
	 */
	private static final int MAX_EVENT_BYTES = 10 * 1024 * 1024;
	/**
	 * One thread with a queue of 8, so one job runs and at most 8 wait; a further submission
	 * throws RejectedExecutionException and request or connect returns false. Jobs run in
	 * submission order.
	 */
	private final ThreadPoolExecutor jobs = new ThreadPoolExecutor(1, 1, 0,
			TimeUnit.MILLISECONDS, new ArrayBlockingQueue<>(8));
	/**
	 * Guarded by synchronized(events), together with eventBytes and latestSnapshot.
	 */
	private final ArrayDeque<JSONObject> events = new ArrayDeque<>();
	private final Context activity;
	private final BooleanSupplier trusted;
	private final Runnable wakeup;
	private final ProfileStore007 profiles;
	private final OnlineIdentityStore identities;
	/**
	 * While set, request, connect and send refuse work; only a final care stop still gets through
	 * request.
	 */
	private volatile boolean suspended;
	/**
	 * Running UTF-8 size of the queue alone; the held snapshot is counted separately when needed.
	 */
	private int eventBytes;
	/**
	 * At most one snapshot is held outside the queue, so that a newer one with the same key can
	 * replace it instead of piling up.
	 */
	private JSONObject latestSnapshot;
	private volatile WebSocketClient socket;
	private volatile boolean closed;
	/**
	 * Bumped by every connect and disconnect; socket callbacks compare it with the value they
	 * captured.
	 */
	private volatile long socketGeneration;

	public OnlineIdentityBridge(Context activity, BooleanSupplier trusted, Runnable wakeup) {
		// Selects slf4j's no-op provider, which the WebSocket library logs through, so its log
		// output is discarded.
		System.setProperty("slf4j.provider", "org.slf4j.nop.NOPServiceProvider");
		this.activity = activity;
		this.trusted = trusted;
		this.wakeup = wakeup;
		profiles = new ProfileStore007(activity);
		identities = new OnlineIdentityStore(activity);
	}

	public OnlineIdentityBridge(Context activity, BooleanSupplier trusted) {
		// No wakeup: events are queued and the page must poll on its own.
		this(activity, trusted, () -> {});
	}

	/**
	 * Any failure to read or parse the stored profile counts as stale. This is rechecked after
	 * each network round trip, so a result that arrives after a profile switch is dropped.
	 */
	private boolean current(String profileId, long epoch) {
		if (closed || !trusted.getAsBoolean()
				|| (activity instanceof Activity && ((Activity) activity).isFinishing()))
			return false;
		try {
			JSONObject active = new JSONObject(profiles.read());
			return active.optBoolean("ok") && profileId.equals(active.optString("profileId"))
					&& epoch == active.optLong("epoch", -1)
					&& !profileId.isEmpty();
		} catch (Exception ex) { return false; }
	}

	// Snapshots of the same stream share a key, so a newer one replaces the pending one.
	private static String snapshotKey(JSONObject event) {
		// Examples: {type:"snapshot", matchId:"m1"} gives "control:m1"; a relay whose body type is
		// "game-snapshot" from seat 2 gives "relay:m1:2:game-snapshot", and a missing seat gives
		// -1. Everything else gives "", which means it is never coalesced.
		String type = event.optString("type");
		if ("snapshot".equals(type)) return "control:" + event.optString("matchId");
		JSONObject body = event.optJSONObject("body");
		String inner = body == null ? "" : body.optString("type");
		return "relay".equals(type)
				&& ("snapshot".equals(inner) || "game-snapshot".equals(inner))
				? "relay:" + event.optString("matchId") + ":"
						+ event.optInt("fromSeat", -1) + ":" + inner : "";
	}

	/**
	 * Stamps the event with profile and epoch, then either holds it as the pending snapshot or
	 * appends it to the queue.
	 */
	private void event(String profileId, long epoch, JSONObject event) {
		if (!current(profileId, epoch)) return;
		synchronized (events) {
			try {
				event.put("profileId", profileId).put("profileEpoch", epoch);
				String snapshot = snapshotKey(event);
				// A snapshot is held only when nothing is held yet or the held one has the same
				// key; a snapshot with a different key takes the else branch, which flushes the
				// held one and then queues the new one directly.
				if (!snapshot.isEmpty()
						&& (latestSnapshot == null || snapshot.equals(snapshotKey(latestSnapshot)))) {
					int bytes = event.toString().getBytes(StandardCharsets.UTF_8).length;
					// The replaced snapshot is not in eventBytes, so only the queue plus the new
					// snapshot is measured. On overflow the socket is closed and the whole backlog
					// is replaced by a single EVENT_OVERFLOW error, whose size becomes the new
					// total.
					if (events.size() >= 32 || eventBytes + bytes > MAX_EVENT_BYTES) {
						if (socket != null) socket.close();
						events.clear();
						latestSnapshot = null;
						JSONObject overflow = new JSONObject().put("type", "error")
								.put("code", "EVENT_OVERFLOW").put("profileId", profileId)
								.put("profileEpoch", epoch);
						events.add(overflow);
						eventBytes = overflow.toString().getBytes(StandardCharsets.UTF_8).length;
					} else {
						latestSnapshot = event;
					}
				} else {
					int bytes = event.toString().getBytes(StandardCharsets.UTF_8).length;
					// The held snapshot counts as queued because it is about to be appended; for
					// example, 31 queued events plus a held snapshot gives 32 and triggers
					// overflow.
					int queued = events.size() + (latestSnapshot == null ? 0 : 1);
					int latestBytes = latestSnapshot == null ? 0
							: latestSnapshot.toString().getBytes(StandardCharsets.UTF_8).length;
					if (queued >= 32 || eventBytes + latestBytes + bytes > MAX_EVENT_BYTES) {
						if (socket != null) socket.close();
						events.clear();
						eventBytes = 0;
						latestSnapshot = null;
						// The incoming event itself is dropped and the error is queued in its
						// place.
						event = new JSONObject().put("type", "error")
								.put("code", "EVENT_OVERFLOW").put("profileId", profileId)
								.put("profileEpoch", epoch);
						bytes = event.toString().getBytes(StandardCharsets.UTF_8).length;
					}
					// The held snapshot goes in ahead of the new event, so arrival order is kept.
					if (latestSnapshot != null) {
						events.add(latestSnapshot);
						eventBytes += latestSnapshot.toString()
								.getBytes(StandardCharsets.UTF_8).length;
						latestSnapshot = null;
					}
					events.add(event);
					eventBytes += bytes;
				}
			} catch (Exception ignored) {}
		}
		// The wakeup is posted even when building the event threw, and it is rechecked on the main
		// thread so a profile switch in between suppresses it.
		new Handler(Looper.getMainLooper()).post(() -> {
			if (current(profileId, epoch)) wakeup.run();
		});
	}

	@JavascriptInterface
	public String status(String profileId, long epoch) {
		if (!current(profileId, epoch)) return "{}";
		try {
			return OnlineIdentityStore.publicStatus(identities.get(profileId)).toString();
		} catch (Exception ex) { return "{\"error\":\"IDENTITY_STORE_UNAVAILABLE\"}"; }
	}

	@JavascriptInterface
	public String servicesRead(String profileId, long epoch) {
		if (!current(profileId, epoch)) return "{}";
		try { return identities.services(profileId).toString(); } catch (Exception ex) { return "{}"; }
	}

	@JavascriptInterface
	public boolean servicesWrite(String profileId, long epoch, long revision, String document) {
		// The check and the write both happen under ProfileStore007.LOCK, so any code taking that
		// lock sees them as one step.
		synchronized (ProfileStore007.LOCK) {
			if (!current(profileId, epoch)) return false;
			try { return identities.services(profileId, revision, document); }
			catch (Exception ex) { return false; }
		}
	}

	@JavascriptInterface
	public String enable(String profileId, long epoch, boolean enabled) {
		if (!current(profileId, epoch)) return "{}";
		try {
			// The socket is dropped before the store is updated when going offline.
			if (!enabled) disconnect();
			return identities.enable(profileId, enabled).toString();
		} catch (Exception ex) {
			return "{\"error\":\"IDENTITY_STORE_UNAVAILABLE\"}";
		}
	}

	@JavascriptInterface
	public String chooseMode(String profileId, long epoch, boolean guest) {
		if (!current(profileId, epoch)) return "{}";
		try {
			disconnect();
			// The store takes the opposite flag (true for account mode), and any socket opened
			// under the previous mode is closed first.
			return identities.chooseMode(profileId, !guest).toString();
		} catch (Exception ex) {
			return "{\"error\":\"IDENTITY_STORE_UNAVAILABLE\"}";
		}
	}

	@JavascriptInterface
	public String guestRead(String profileId, long epoch) {
		// Unlike the other readers, a stale caller gets an explicit PROFILE_CHANGED error instead
		// of "{}".
		if (!current(profileId, epoch)) return "{\"error\":\"PROFILE_CHANGED\"}";
		try { return new GuestProgressStore(activity).read(profileId); }
		catch (Exception ex) {
			return "{\"error\":\"GUEST_STORAGE_UNAVAILABLE\"}";
		}
	}

	@JavascriptInterface
	public boolean guestWrite(String profileId, long epoch, String text) {
		synchronized (ProfileStore007.LOCK) {
			if (!current(profileId, epoch)) return false;
			try { return new GuestProgressStore(activity).write(profileId, text); }
			catch (Exception ex) { return false; }
		}
	}

	/**
	 * Called from native code only. Guest mode compares against the in-memory guest identity,
	 * which carries a playerId only from non-handset onboarding. Account mode needs the profile to
	 * be enabled and signed in, with a matching playerId.
	 */
	public boolean ownsOriginalPlayer(String profileId, long epoch, String expectedPlayerId) {
		if (!current(profileId, epoch)) return false;
		try {
			JSONObject identity = identities.get(profileId);
			if ("guest".equals(identity.optString("playMode"))) {
				JSONObject guest = guestIdentity;
				return guest != null
						&& profileId.equals(guest.optString("profileId"))
						&& epoch == guest.optLong("profileEpoch", -1)
						&& expectedPlayerId.equals(guest.optString("playerId"));
			}
			JSONObject status = OnlineIdentityStore.publicStatus(identity);
			return status.optBoolean("enabled")
					&& status.optBoolean("signedIn")
					&& expectedPlayerId.equals(status.optString("playerId"));
		} catch (Exception ex) { return false; }
	}

	@JavascriptInterface
	public boolean copyId(String profileId, long epoch) {
		if (!current(profileId, epoch)) return false;
		try {
			String publicId = identities.get(profileId).optString("publicId");
			// Only ids made of "P" followed by 24 uppercase hex digits are copied; anything else
			// returns false without touching the clipboard.
			if (!publicId.matches("P[0-9A-F]{24}")) return false;
			ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
			clipboard.setPrimaryClip(ClipData.newPlainText("PetApp Spieler-ID", publicId));
			return true;
		} catch (Exception ex) { return false; }
	}

	@JavascriptInterface
	public String poll(String profileId, long epoch) {
		// A stale poll also tears down the socket, so a page left on an old profile cannot keep
		// one open.
		if (!current(profileId, epoch)) { disconnect(); return "[]"; }
		synchronized (events) {
			JSONArray batch = new JSONArray();
			// Drains the whole queue, discarding events stamped with another profile or epoch; the
			// held snapshot is appended last.
			while (!events.isEmpty()) {
				JSONObject event = events.remove();
				if (profileId.equals(event.optString("profileId"))
						&& epoch == event.optLong("profileEpoch")) batch.put(event);
			}
			eventBytes = 0;
			if (latestSnapshot != null
					&& profileId.equals(latestSnapshot.optString("profileId"))
					&& epoch == latestSnapshot.optLong("profileEpoch")) batch.put(latestSnapshot);
			latestSnapshot = null;
			return batch.toString();
		}
	}

	// Routes and methods the web layer may call through this bridge.
	private static boolean allowed(String method, String path) {
		// Specific routes are matched first. The query-carrying messages route must match inside
		// the length-limited block, because the generic fallback further down rejects any path
		// containing "?".
		if ("/v1/local04/cloud".equals(path)) return "GET".equals(method) || "POST".equals(method);
		if ("/v1/social/inbox".equals(path)) return "GET".equals(method);
		if ("/v1/local04/status".equals(path)) return "GET".equals(method);
		if (path != null && path.matches("/v1/local04/legacy(?:/[0-9]{1,15})?"))
			return "GET".equals(method);
		if (path != null && path.matches(
				"/v1/account/cloud/[a-f0-9-]{36}/[a-f0-9-]{36}/[1-9][0-9]{0,15}"))
			return "GET".equals(method);
		if (path != null && path.matches("/v1/local04/awards/[a-f0-9-]{36}"))
			return "GET".equals(method);
		if (path != null && path.matches("/v1/local04/awards/[a-f0-9-]{36}/ack"))
			return "POST".equals(method);
		if (path != null && path.matches(
				"/v1/local04/cloud/[a-f0-9-]{36}/[1-9][0-9]{0,15}"))
			return "GET".equals(method);
		if (path != null && path.length() <= 180) {
			if (path.matches("/v1/social/(friends|conversations|invitations)"))
				return "GET".equals(method) || ("POST".equals(method)
						&& path.endsWith("/friends"));
			if (path.matches("/v1/social/conversations/[0-9a-fA-F-]{36}/messages"))
				return "GET".equals(method) || "POST".equals(method);
			if (path.matches(
					"/v1/social/conversations/[0-9a-fA-F-]{36}/messages\\?connectionEpoch="
							+ "[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-"
					+ "[0-9a-fA-F]{12}(&(before|after)=[0-9]{1,19})?"))
				return "GET".equals(method);
			if (path.matches("/v1/social/invitations/[0-9a-fA-F-]{36}"))
				return "POST".equals(method);
		}
		if ("/v1/online/save".equals(path)) return "GET".equals(method);
		if ("/v1/online/save/awards".equals(path)) return "GET".equals(method);
		if ("/v1/online/save/open".equals(path)) return "POST".equals(method);
		if ("/v1/session/context".equals(path)) return "POST".equals(method);
		if ("/v1/online/solo".equals(path)) return "POST".equals(method);
		if ("/v1/guest/session".equals(path))
			return "GET".equals(method) || "POST".equals(method) || "DELETE".equals(method);
		if ("/v1/guest/care/actions".equals(path)) return "POST".equals(method);
		if ("/v1/guest/onboard".equals(path) || "/v1/online/onboard".equals(path))
			return "POST".equals(method);
		if ("/v1/guest/solo".equals(path) || "/v1/guest/socket-ticket".equals(path))
			return "POST".equals(method);
		if ("/v1/guest/config".equals(path) || (path != null && path.matches(
				"/v1/guest/matches/[a-f0-9-]{36}")))
			return "GET".equals(method);
		// Fallback for everything not matched above: one of four methods, at most 180 characters,
		// and no "..", "?" or "#".
		if (method == null || !method.matches("GET|POST|PATCH|DELETE")) return false;
		if (path == null || path.length() > 180 || path.contains("..")
				|| path.contains("?") || path.contains("#"))
			return false;
		if (path.equals("/v1/online/original-state/preview")
				|| path.equals("/v1/online/original-state/import")) return method.equals("POST");
		return path.matches("/v1/(auth/(register|resend-verification|login|forgot-password|"
			+ "reset-password|logout)|account(/sessions(/[0-9a-f-]{36})?|/export|"
			+ "/deletion-request|/email-change)?|"
			+ "players(/bind|/[0-9a-f-]{36}|/by-id/P[0-9A-F]{24})?|"
			+ "session/player|online/(config|import|progress|care(/actions)?|leaderboard|friends|"
			+ "challenges(/[0-9a-f-]{36})?|matches/[0-9a-f-]{36})|"
			+ "matchmaking/tickets(/[0-9a-f-]{36})?)");
	}

	/**
	 * Three large POST uploads get their own caps (4,200,000; 2,810,000; 2,105,344), and
	 * everything else gets 8,192. The result is applied to the body's character count and UTF-8
	 * byte count in request, and again in http.
	 */
	private static int requestLimit(String method, String path) {
		if ("POST".equals(method) && "/v1/local04/cloud".equals(path))
			return 4_200_000;
		if ("POST".equals(method) && "/v1/guest/session".equals(path))
			return 2_810_000;
		return "POST".equals(method)
				&& ("/v1/online/original-state/preview".equals(path)
						|| "/v1/online/original-state/import".equals(path))
				? 2_105_344 : 8_192;
	}

	/**
	 * 4,718,592 is 4.5 MiB, 2,105,344 is 2 MiB plus 8 KiB, 6,815,744 is 6.5 MiB, and the default
	 * 1,048,576 is 1 MiB.
	 */
	private static int responseLimit(String path) {
		if (path != null && (path.startsWith("/v1/local04/cloud/")
				|| path.startsWith("/v1/account/cloud/")
				|| path.startsWith("/v1/local04/legacy/"))) {
			return 4_718_592;
		}
		if ("/v1/online/save".equals(path)
				|| "/v1/online/save/open".equals(path)) return 2_105_344;
		if (path != null && path.startsWith("/v1/guest/")) return 6_815_744;
		return "/v1/online/care".equals(path)
				|| "/v1/online/care/actions".equals(path)
				|| "/v1/online/original-state/preview".equals(path)
				|| "/v1/online/original-state/import".equals(path)
				|| (path != null && path.matches("/v1/online/matches/[0-9a-fA-F-]{36}"))
				? 4_718_592 : 1_048_576;
	}

	/**
	 * Returns {status, data}. The body must parse as a JSON object, so an empty or non-JSON body
	 * throws, and the caller turns that into a failure.
	 */
	private JSONObject http(String method, String path, JSONObject body, String token)
			throws Exception {
		HttpsURLConnection connection = (HttpsURLConnection)
				new URL(ORIGIN + path).openConnection();
		connection.setRequestProperty("X-Petapp-Protocol", "local-save-04-v1");
		connection.setRequestProperty("User-Agent", "PeTTApp-Online/1");
		// With redirects off, a 3xx reaches the check below and fails the call instead of being
		// followed.
		connection.setInstanceFollowRedirects(false);
		connection.setConnectTimeout(10000);
		connection.setReadTimeout(15000);
		connection.setRequestMethod(method);
		connection.setRequestProperty("Accept", "application/json");
		if (token != null && !token.isEmpty())
			connection.setRequestProperty("Authorization", "Bearer " + token);
		if (!"GET".equals(method) && body != null) {
			byte[] json = body.toString().getBytes(StandardCharsets.UTF_8);
			// The size is checked before anything is sent. The body is not streamed: with a
			// streamed body the JDK's connection withholds a 401's body (HttpRetryException), and
			// the refresh below needs that 401.
			if (json.length > requestLimit(method, path)) throw new Exception("request_size");
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/json");
			try (OutputStream output = connection.getOutputStream()) {
				output.write(json);
			}
		}
		try {
			int status = connection.getResponseCode();
			if (status >= 300 && status < 400) throw new Exception("redirect");
			ByteArrayOutputStream output = new ByteArrayOutputStream();
			// Status 400 and above is read from the error stream, which may be null and then
			// leaves an empty body.
			try (InputStream input = status >= 400
					? connection.getErrorStream() : connection.getInputStream()) {
				if (input != null) {
					byte[] buffer = new byte[4096];
					for (int count; (count = input.read(buffer)) != -1;) {
						// The limit is checked before each write. With the 1 MiB limit, 1,045,000
						// bytes already read plus a 4,096-byte chunk makes 1,049,096, which
						// throws.
						if (output.size() + count > responseLimit(path)) {
							throw new Exception("response_size");
						}
						output.write(buffer, 0, count);
					}
				}
			}
			JSONObject data = new JSONObject(new String(output.toByteArray(),
					StandardCharsets.UTF_8));
			return new JSONObject().put("status", status).put("data", data);
		} finally {
			// Runs on success and on every exception.
			connection.disconnect();
		}
	}

	private JSONObject authenticated(String profileId, long epoch, String method,
			String path, JSONObject body) throws Exception {
		synchronized (AUTH_LOCK) {
			return authenticatedSerial(profileId, epoch, method, path, body);
		}
	}

	private JSONObject authenticatedSerial(String profileId, long epoch, String method,
			String path, JSONObject body) throws Exception {
		// Guest routes never touch the stored account tokens.
		if (path.startsWith("/v1/guest/")) {
			return guestAuthenticated(profileId, epoch, method, path, body);
		}
		if ("POST".equals(method) && "/v1/session/context".equals(path)) {
			// Whatever the page sent is replaced by the device's time zone id.
			body = new JSONObject().put("timeZone", TimeZone.getDefault().getID());
		}
		JSONObject identity = identities.get(profileId);
		// Caught by the request job and reported as a 503 CONNECTION_FAILED response.
		if (!identity.optBoolean("enabled")) throw new Exception("online_disabled");
		JSONObject response = http(method, path, body,
				identity.optString("accessToken", ""));
		// A single refresh attempt, made only for a 401 outside /v1/auth/ when a refresh token is
		// stored. On success the original call is retried with the new token. A 401 or 403 from
		// the refresh wipes the token set. Any other status leaves the tokens in place, and the
		// refresh response becomes the result.
		if (response.getInt("status") == 401 && identity.has("refreshToken")
				&& !path.startsWith("/v1/auth/")) {
			response = http("POST", "/v1/auth/refresh", new JSONObject()
					.put("refreshToken", identity.getString("refreshToken")), null);
			// Checked before saving, so tokens fetched for a profile that was switched away are
			// not written to it.
			if (!current(profileId, epoch)) throw new Exception("profile_changed");
			if (response.getInt("status") == 200) {
				savePair(identity, response.getJSONObject("data"));
				identities.putResponse(profileId, identity);
				response = http(method, path, body, identity.getString("accessToken"));
			} else if (response.getInt("status") == 401 || response.getInt("status") == 403) {
				identity.remove("accessToken");
				identity.remove("refreshToken");
				identity.remove("sessionId");
				identities.putResponse(profileId, identity);
			}
		}
		if (!current(profileId, epoch)) throw new Exception("profile_changed");
		JSONObject data = response.getJSONObject("data");
		// Any 200 carrying tokens, such as a login, is saved, and the tokens are removed from what
		// the page receives.
		if (response.getInt("status") == 200 && data.has("accessToken")) {
			savePair(identity, data);
			// After login the stored player selection is dropped, so a player chosen under an
			// earlier sign-in does not carry over.
			if ("/v1/auth/login".equals(path)) {
				identity.remove("playerId");
				identity.remove("publicId");
			}
			identities.putResponse(profileId, identity);
			data.remove("accessToken");
			data.remove("refreshToken");
		}
		if (response.getInt("status") == 200 && "/v1/auth/logout".equals(path)) {
			identity.remove("accessToken");
			identity.remove("refreshToken");
			identity.remove("sessionId");
			identities.putResponse(profileId, identity);
		}
		// Records the chosen player, then looks up its public id in /v1/players. If the lookup
		// fails or the id is absent, publicId stays removed.
		if (response.getInt("status") == 200 && "/v1/session/player".equals(path)) {
			identity.put("playerId", body.getString("playerId"));
			identity.remove("publicId");
			JSONObject players = http("GET", "/v1/players", null,
					identity.optString("accessToken"));
			if (!current(profileId, epoch)) throw new Exception("profile_changed");
			if (players.getInt("status") == 200) {
				JSONArray list = players.getJSONObject("data").getJSONArray("players");
				for (int index = 0; index < list.length(); index++) {
					JSONObject player = list.getJSONObject(index);
					if (body.getString("playerId").equals(player.getString("id"))) {
						identity.put("publicId", player.getString("public_id"));
					}
				}
			}
			identities.putResponse(profileId, identity);
		}
		if (response.getInt("status") == 200 && "/v1/players/bind".equals(path)) {
			identity.put("publicId", data.getJSONObject("player").getString("public_id"));
			identities.putResponse(profileId, identity);
		}
		// Re-read from the store so the status reflects what was saved. It is both returned and
		// queued as an identity event.
		JSONObject publicStatus = OnlineIdentityStore.publicStatus(identities.get(profileId));
		response.put("identity", publicStatus);
		event(profileId, epoch, new JSONObject().put("type", "identity")
				.put("identity", publicStatus));
		return response;
	}

	private static void savePair(JSONObject identity, JSONObject payload) throws Exception {
		// getString throws when any of the three keys is missing, which fails the whole call.
		for (String key : new String[] {"accessToken", "refreshToken", "sessionId"}) {
			identity.put(key, payload.getString(key));
		}
	}

	private JSONObject guestAuthenticated(String profileId, long epoch, String method,
			String path, JSONObject body) throws Exception {
		JSONObject local = identities.get(profileId);
		if (!"guest".equals(local.optString("playMode"))) {
			throw new Exception("guest_not_selected");
		}
		// Only these two POSTs may start a session; every other guest call needs a guest identity
		// for the same profile and epoch.
		boolean onboarding = "POST".equals(method)
				&& ("/v1/guest/session".equals(path)
						|| "/v1/guest/onboard".equals(path));
		JSONObject current = guestIdentity;
		if (!onboarding && (current == null
				|| !profileId.equals(current.optString("profileId"))
				|| epoch != current.optLong("profileEpoch", -1))) {
			throw new Exception("guest_session_required");
		}
		if (onboarding) {
			body.put("timeZone", TimeZone.getDefault().getID());
		}
		JSONObject response = http(method, path, body,
				onboarding ? null : current.getString("accessToken"));
		if (!current(profileId, epoch)) throw new Exception("profile_changed");
		JSONObject data = response.getJSONObject("data");
		if (onboarding && response.getInt("status") == 200) {
			String accessToken = data.getString("accessToken");
			String sessionId = data.getString("sessionId");
			boolean handset = body.optBoolean("handset");
			// Token: 43 characters from A-Z, a-z, 0-9, _ and -. Session id: 36 characters of
			// lowercase hex or dashes. A handset onboarding must carry a playerId key whose value
			// is null; otherwise the response is rejected.
			if (!accessToken.matches("[A-Za-z0-9_-]{43}")
					|| !sessionId.matches("[a-f0-9-]{36}")
					|| (handset && (!data.has("playerId") || !data.isNull("playerId")))) {
				throw new Exception("guest_response");
			}
			// Replaces any earlier guest identity, and in both branches the token is removed from
			// the data handed back to the page.
			guestIdentity = new JSONObject()
					.put("profileId", profileId)
					.put("profileEpoch", epoch)
					.put("sessionId", sessionId)
					.put("accessToken", accessToken);
			if (handset) {
				data.remove("accessToken");
			} else {
				guestIdentity.put("playerId", data.getString("playerId"));
				data.remove("accessToken");
			}
		}
		if ("DELETE".equals(method) && response.getInt("status") == 200) {
			guestIdentity = null;
		}
		// Any 401 ends the guest session, so the next guest call needs onboarding again.
		if (response.getInt("status") == 401) guestIdentity = null;
		return response;
	}

	// A care "active-stop" is still let through while the bridge is suspended.
	private static boolean finalCareStop(String method, String path, String body) {
		// Bodies over 8,192 characters or without input.action equal to "active-stop" do not
		// qualify.
		if (!"POST".equals(method)
				|| (!"/v1/online/care/actions".equals(path)
						&& !"/v1/guest/care/actions".equals(path))
				|| body == null || body.length() > 8192) return false;
		try {
			return "active-stop".equals(new JSONObject(body).getJSONObject("input")
					.optString("action"));
		} catch (Exception ex) { return false; }
	}

	@JavascriptInterface
	public boolean request(String profileId, long epoch, String requestId, String method,
			String path, String body) {
		// The body must be present even for GET, because the job parses it as a JSON object; a
		// non-JSON body ends up as a CONNECTION_FAILED response.
		if ((suspended && !finalCareStop(method, path, body))
				|| !current(profileId, epoch)
				|| requestId == null || !requestId.matches("q[0-9a-z]{1,50}")
				|| !allowed(method, path) || body == null
				|| body.length() > requestLimit(method, path)
				|| body.getBytes(StandardCharsets.UTF_8).length > requestLimit(method, path)) return false;
		try {
			// true only means the job was queued; the outcome later arrives as a "response" event
			// carrying requestId, and any exception becomes a synthetic 503 CONNECTION_FAILED.
			jobs.execute(() -> {
				try {
					// Rechecked because the job may wait in the queue while the profile changes.
					if (!current(profileId, epoch)) return;
					event(profileId, epoch, new JSONObject().put("type", "response")
							.put("requestId", requestId)
							.put("response", authenticated(profileId, epoch,
									method, path, new JSONObject(body))));
				} catch (Exception ex) {
					try {
						event(profileId, epoch, new JSONObject().put("type", "response")
								.put("requestId", requestId)
								.put("response", new JSONObject().put("status", 503)
								.put("data", new JSONObject().put("error",
										new JSONObject().put("code", "CONNECTION_FAILED")))));
					} catch (Exception ignored) {}
				}
			});
			return true;
		} catch (RejectedExecutionException ex) { return false; }
	}

	@JavascriptInterface
	public boolean connect(String profileId, long epoch) {
		return connectSession(profileId, epoch, false);
	}

	@JavascriptInterface
	public boolean connectGuest(String profileId, long epoch) {
		return connectSession(profileId, epoch, true);
	}

	private boolean connectSession(String profileId, long epoch, boolean guest) {
		if (suspended || !current(profileId, epoch)) return false;
		disconnect();
		// disconnect already bumped the counter, and this second increment gives this connect
		// attempt its own generation.
		long generation = ++socketGeneration;
		try {
			jobs.execute(() -> {
				try {
					if (!current(profileId, epoch)) return;
					// Called directly rather than through allowed, so the account ticket route
					// needs no allow-list entry.
					JSONObject ticketResponse = authenticated(profileId, epoch, "POST",
							guest ? "/v1/guest/socket-ticket" : "/v1/online/socket-ticket",
							new JSONObject());
					if (ticketResponse.getInt("status") != 200) throw new Exception("socket_ticket");
					String ticket = ticketResponse.getJSONObject("data").getString("ticket");
					WebSocketClient client = new WebSocketClient(
							new URI(ORIGIN.replaceFirst("^https://", "wss://")
								+ "/v1/online/socket"),
							new Draft_6455(Collections.emptyList(), 263168),
							null, 10000) {
						// Only the newest socket of the still active profile may report events.
						private boolean valid() {
							return !suspended && generation == socketGeneration
									&& current(profileId, epoch);
						}

						@Override
						protected void onSetSSLParameters(SSLParameters parameters) {
							// Makes the TLS layer check the server certificate against the host
							// name.
							parameters.setEndpointIdentificationAlgorithm("HTTPS");
						}

						@Override
						public void onOpen(ServerHandshake handshake) {
							if (!valid()) { close(); return; }
							try {
								// The hello carries the ticket and the profile's social setting;
								// if building it fails, the socket closes with 1008.
								send(new JSONObject().put("type", "hello").put("protocol", 1)
										.put("ticket", ticket)
										.put("localProtocol", "local-save-04-v1")
										.put("social", identities.services(profileId).getBoolean("social"))
										.toString());
							} catch (Exception ex) { close(1008, "AUTH_INVALID"); }
						}

						@Override
						public void onMessage(String message) {
							if (!valid()) { close(); return; }
							// Every message becomes a queued event; a message that is not a JSON
							// object closes the socket with 1008.
							try { event(profileId, epoch, new JSONObject(message)); }
							catch (Exception ex) { close(1008, "invalid_message"); }
						}

						@Override
						public void onClose(int code, String reason, boolean remote) {
							if (!valid()) return;
							try {
								// Only the listed reasons are passed on; anything else, including
								// null, becomes CONNECTION_CLOSED.
								event(profileId, epoch, new JSONObject()
										.put("type", "disconnected").put("code", code)
										.put("reason", reason != null && reason.matches(
												"REPLACED|AUTH_INVALID|RATE_LIMITED|SLOW_CLIENT|"
														+ "FRAME_INVALID|FRAME_LIMIT|AUTH_TIMEOUT")
												? reason : "CONNECTION_CLOSED"));
							} catch (Exception ignored) {}
						}

						@Override
						public void onError(Exception ex) {
							if (!valid()) return;
							try { event(profileId, epoch, new JSONObject().put("type", "error")
									.put("code", "SOCKET_UNAVAILABLE")); }
							catch (Exception ignored) {}
						}
					};
					// Connection-lost checking at 20-second intervals.
					client.setConnectionLostTimeout(20);
					// A disconnect or newer connect during the ticket fetch changes the
					// generation, and the client is dropped without connecting.
					if (!current(profileId, epoch) || generation != socketGeneration) return;
					socket = client;
					// Recorded so that send only accepts callers for the profile that owns this
					// socket.
					activeProfile = profileId;
					activeEpoch = epoch;
					client.connect();
				} catch (Exception ex) {
					// Failures are reported only if this attempt is still the newest and the
					// bridge is not suspended.
					if (!suspended && generation == socketGeneration
							&& current(profileId, epoch)) {
						try {
							event(profileId, epoch, new JSONObject().put("type", "error")
									.put("code", "SOCKET_UNAVAILABLE"));
						} catch (Exception ignored) {}
					}
				}
			});
			return true;
		} catch (RejectedExecutionException ex) { return false; }
	}

	@JavascriptInterface
	public boolean send(String profileId, long epoch, String event) {
		WebSocketClient client = socket;
		if (suspended || !current(profileId, epoch) || !profileId.equals(activeProfile)
				|| epoch != activeEpoch || client == null
				|| !client.isOpen() || event == null || event.length() > 263168) {
			return false;
		}
		try {
			String type = new JSONObject(event).optString("type");
			// Byte caps by type: save 131,584, relay 263,168, care-* 16,384, anything else 4,096.
			// For example, a 5,000-byte "chat" is refused. A send is also refused while earlier
			// data is still buffered.
			int maximum = "save".equals(type) ? 131584
					: "relay".equals(type) ? 263168
					: type.startsWith("care-") ? 16 * 1024 : 4096;
			if (event.getBytes(StandardCharsets.UTF_8).length > maximum
					|| client.hasBufferedData()) return false;
			client.send(event);
			return true;
		} catch (Exception ignored) { return false; }
	}

	/**
	 * Written by the worker when a socket is installed and read by send on the caller's thread.
	 */
	private String activeProfile = "";
	private long activeEpoch = -1;

	@JavascriptInterface
	public void disconnect() {
		// The bump invalidates callbacks of the old socket. Queued "response" events survive, so
		// pending request results still reach the page, and eventBytes is recomputed from what is
		// kept.
		socketGeneration++;
		WebSocketClient client = socket;
		socket = null;
		if (client != null) client.close();
		synchronized (events) {
			events.removeIf(event -> !"response".equals(event.optString("type")));
			eventBytes = 0;
			for (JSONObject event : events) {
				eventBytes += event.toString().getBytes(StandardCharsets.UTF_8).length;
			}
			latestSnapshot = null;
		}
	}

	/**
	 * Blocks new work and drops the socket; queued requests still run.
	 */
	public void suspend() {
		suspended = true;
		disconnect();
	}

	/**
	 * Does not reconnect; the page has to call connect again.
	 */
	public void resume() { suspended = false; }

	public void close() {
		// Makes current false from now on, which turns every entry point into a no-op. shutdownNow
		// interrupts the running job and discards the queued ones.
		closed = true;
		if (activity instanceof MainActivity) {
			guestIdentity = null;
		}
		disconnect();
		jobs.shutdownNow();
	}
}
