/*
 * Shows a second WebView over the host page that runs one bundled HTML document, answering every
 * request it makes from app assets whose SHA-256 matches the hash in that document's binding
 * manifest. open, post and close are exposed to the host page's JavaScript; the child can only
 * answer through MessageOnly, and each message must carry the current generation and the profile,
 * epoch and player bound at open. valid() is checked on both sides of every hop to the UI thread,
 * since a newer open, a close, a dispose or lost trust may come in between. back, pause, resume
 * and destroy forward lifecycle events to the child.
 */
package de.midedor.petapp;

import android.app.Activity;
import android.graphics.Color;
import android.net.Uri;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;

public final class OriginalContextBridge {
  private static final int MAX_BYTES = 6_815_744;
  private static final String CHANNEL = "petapp-original-context-v1";
  private final Activity activity;
  private final WebView parent;
  private final FrameLayout container;
  private final BooleanSupplier trusted;
  private final OnlineIdentityBridge identity;
  /**
   * Filled only in the constructor with each usable document and its unmodifiable asset-to-hash
   * map; later calls only read it.
   */
  private final Map<String, Map<String, String>> documents = new HashMap<>();
  /**
   * These four fields describe the open child and are volatile because JavaScript interface calls
   * read them off the UI thread; empty strings and -1 mean nothing is open.
   */
  private volatile String generation = "";
  private volatile String profile = "";
  private volatile String player = "";
  private volatile long epoch = -1;
  private volatile boolean destroyed;
  private WebView child;

  public OriginalContextBridge(Activity activity, WebView parent, FrameLayout container,
      BooleanSupplier trusted, OnlineIdentityBridge identity) {
    this.activity = activity;
    this.parent = parent;
    this.container = container;
    this.trusted = trusted;
    this.identity = identity;
    for (String name : new String[] {"original_context.html", "original_care_context.html"}) {
      Map<String, String> results = new HashMap<>();
      // Each document's manifest shares its base name, e.g. original_context.binding.json for
      // original_context.html.
      try (InputStream input = activity.getAssets().open(name.replace(".html", ".binding.json"))) {
        JSONObject manifest = new JSONObject(new String(read(input, 1024 * 1024), StandardCharsets.UTF_8));
        if (manifest.getInt("schema") != 1) throw new IllegalArgumentException();
        for (String section : new String[] {"originalSources", "generatedSources", "adapters"}) {
          JSONObject values = manifest.getJSONObject(section);
          for (Iterator<String> keys = values.keys(); keys.hasNext(); ) {
            String asset = keys.next();
            String sha = values.getString(asset);
            // Names cannot hold a slash or start with a dot, so each allowed asset is one file at
            // the assets root.
            if (!asset.matches("[A-Za-z0-9][A-Za-z0-9_.-]*") || !sha.matches("[a-f0-9]{64}"))
              throw new IllegalArgumentException();
            String duplicate = results.put(asset, sha);
            // An asset listed in several sections must carry the same hash each time.
            if (duplicate != null && !duplicate.equals(sha)) throw new IllegalArgumentException();
          }
        }
        // The document must list itself, or asset() would refuse its main frame.
        if (!results.containsKey(name)) throw new IllegalArgumentException();
        documents.put(name, Collections.unmodifiableMap(results));
      } catch (Exception ignored) {}
    }
  }

  /**
   * A stream of exactly limit bytes is accepted; one byte more throws.
   */
  private static byte[] read(InputStream input, int limit) throws Exception {
    ByteArrayOutputStream output = new ByteArrayOutputStream(); byte[] buffer = new byte[65536]; int size;
    while ((size = input.read(buffer)) != -1) {
      if (output.size() + size > limit) throw new IllegalArgumentException();
      output.write(buffer, 0, size);
    }
    return output.toByteArray();
  }

  private boolean valid(String id) {
    // A stale id, the empty generation left by dispose, a finishing activity, a false trusted
    // supplier or a failed ownsOriginalPlayer check on the stored binding each fail it.
    return id != null && !destroyed && !activity.isFinishing() && trusted.getAsBoolean() &&
        id.equals(generation) && !id.isEmpty() && identity.ownsOriginalPlayer(profile, epoch, player);
  }

  @JavascriptInterface
  public boolean open(String raw) {
    // Runs off the UI thread and only validates and schedules; true means the child was scheduled,
    // not loaded.
    if (raw == null || raw.length() > 1024 || destroyed || !trusted.getAsBoolean() || documents.isEmpty()) return false;
    String id, url, asset, profileId, playerId; long requestedEpoch; Map<String, String> allowed;
    try {
      JSONObject request = new JSONObject(raw); JSONObject binding = request.getJSONObject("binding");
      id = request.getString("generation");
      profileId = binding.getString("profileId");
      playerId = binding.getString("playerId");
      requestedEpoch = binding.getLong("profileEpoch");
      // Example: original_context.html#<generation> gives asset original_context.html; a url
      // without '#' gives an empty asset, which has no manifest.
      url = request.getString("url"); asset = url.contains("#") ? url.substring(0, url.indexOf('#')) : ""; allowed = documents.get(asset);
      if (request.length() != 3 || binding.length() != 3 || !id.matches("[a-f0-9-]{36}") ||
          !playerId.matches("[a-f0-9-]{36}") ||
          !profileId.matches("[A-Za-z0-9_-]{1,48}") ||
          requestedEpoch < 0 || requestedEpoch > ProfileStore007.MAX_REVISION || allowed == null ||
          !url.equals(asset + "#" + id)) return false;
      if (!identity.ownsOriginalPlayer(profileId, requestedEpoch, playerId)) return false;
    } catch (Exception error) {
      return false;
    }
    activity.runOnUiThread(() -> {
      // The old child is disposed silently before the new binding is stored, so its queued
      // callbacks fail valid().
      dispose(false); generation = id; profile = profileId; epoch = requestedEpoch; player = playerId;
      // Rechecked because trust, ownership or a later open may have changed since validation.
      if (!valid(id)) { dispose(false); return; }
      child = new WebView(activity); WebSettings settings = child.getSettings();
      settings.setJavaScriptEnabled(true); settings.setDomStorageEnabled(false);
      settings.setAllowFileAccess(false); settings.setAllowContentAccess(false);
      settings.setAllowFileAccessFromFileURLs(false); settings.setAllowUniversalAccessFromFileURLs(false);
      // Storage, file, content and network loads are off, so resources come only through
      // shouldInterceptRequest.
      settings.setBlockNetworkLoads(true); settings.setMediaPlaybackRequiresUserGesture(false);
      settings.setTextZoom(parent.getSettings().getTextZoom());
      child.setBackgroundColor(Color.parseColor("#233643"));
      child.setWebChromeClient(new WebChromeClient() {
        @Override public void onPermissionRequest(PermissionRequest request) { request.deny(); }
      });
      child.setWebViewClient(new WebViewClient() {
        @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
          // Returning true cancels any navigation other than the exact start URL.
          return !request.getUrl().toString().equals("https://" + id + ".original.petapp.invalid/" + asset + "#" + id);
        }
        @Override public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
          return OriginalContextBridge.this.asset(request, id, asset, allowed);
        }
      });
      // The child gets MessageOnly bound to this generation, never this bridge.
      child.addJavascriptInterface(new MessageOnly(id), "PetOriginalContextBridge");
      container.addView(child, new FrameLayout.LayoutParams(-1, -1));
      // The generation in the .invalid host gives each open its own origin; asset() answers every
      // request, so it is never resolved.
      child.loadUrl("https://" + id + ".original.petapp.invalid/" + asset + "#" + id);
    });
    return true;
  }

  private WebResourceResponse asset(
      WebResourceRequest request, String id, String expected, Map<String, String> assets) {
    try {
      Uri uri = request.getUrl(); String path = uri.getPath();
      // Only a plain GET to this generation's https host, with no port, user info or query, gets
      // through.
      if (!valid(id) || !"GET".equals(request.getMethod()) || !"https".equals(uri.getScheme()) ||
          !(id + ".original.petapp.invalid").equals(uri.getHost()) || uri.getPort() != -1 || uri.getUserInfo() != null ||
          uri.getQuery() != null || path == null || !path.startsWith("/")) throw new IllegalArgumentException();
      String asset = path.substring("/".length());
      // Unlisted names, including any subdirectory path, fail; subframes may load any listed
      // asset, the main frame only the opened document.
      if (!assets.containsKey(asset) || (request.isForMainFrame() && !asset.equals(expected))) throw new IllegalArgumentException();
      byte[] bytes; try (InputStream input = activity.getAssets().open(asset)) { bytes = read(input, 64 * 1024 * 1024); }
      MessageDigest digest = MessageDigest.getInstance("SHA-256"); StringBuilder hex = new StringBuilder();
      for (byte value : digest.digest(bytes)) hex.append(String.format(Locale.ROOT, "%02x", value & 255));
      // Hashed on each request, so an asset whose bytes differ from the manifest is refused.
      if (!hex.toString().equals(assets.get(asset))) throw new IllegalArgumentException();
      String type = asset.endsWith(".html") ? "text/html" :
          asset.endsWith(".js") ? "application/javascript" : "application/json";
      return new WebResourceResponse(type, "UTF-8", new ByteArrayInputStream(bytes));
    } catch (Exception ignored) {
      // Every failure gets the same empty 403.
      return new WebResourceResponse("text/plain", "UTF-8", 403, "Forbidden",
          Collections.emptyMap(), new ByteArrayInputStream(new byte[0]));
    }
  }


  private boolean envelope(JSONObject value, String id, boolean ready) {
    // The child's ready message passes with channel and generation alone; all other messages must
    // repeat profile, epoch and player.
    return CHANNEL.equals(value.optString("channel")) && id.equals(value.optString("generation")) &&
        ((ready && "ready".equals(value.optString("type"))) || (profile.equals(value.optString("profileId")) &&
            epoch == value.optLong("profileEpoch", -1) && player.equals(value.optString("playerId"))));
  }

  @JavascriptInterface
  public boolean post(String id, String raw) {
    // Chars are checked first, then UTF-8 bytes, since one char can take three bytes.
    if (raw == null || raw.length() > MAX_BYTES || raw.getBytes(StandardCharsets.UTF_8).length > MAX_BYTES || !valid(id)) return false;
    try { if (!envelope(new JSONObject(raw), id, false)) return false; }
    catch (Exception error) {
      return false;
    }
    activity.runOnUiThread(() -> {
      if (valid(id) && child != null) child.evaluateJavascript(
          "window.PetOriginalRealm&&window.PetOriginalRealm.receiveNative(" + JSONObject.quote(raw) + ")", null);
    });
    return true;
  }

  @JavascriptInterface
  public void close(String id) {
    // Ids of an older child are ignored; the UI-thread recheck covers an open that replaces the
    // generation in between.
    if (id == null || !id.equals(generation)) return;
    activity.runOnUiThread(() -> { if (id.equals(generation)) dispose(true); });
  }

  private void dispose(boolean notify) {
    // Clearing generation first fails valid() in callbacks still queued for the old child.
    String old = generation; generation = "";
    if (child != null) {
      container.removeView(child); child.stopLoading();
      child.removeJavascriptInterface("PetOriginalContextBridge"); child.destroy(); child = null;
    }
    // Only ending a live generation notifies the host page, with the old id.
    if (notify && !old.isEmpty()) parent.evaluateJavascript(
        "window.PetOriginalContextHost&&window.PetOriginalContextHost.closed(" + JSONObject.quote(old) + ")", null);
    profile = ""; player = ""; epoch = -1;
  }

  public boolean back() {
    // false leaves the back press to the caller when no child is shown.
    if (child == null) return false;
    String id = generation;
    // The script returns true only on the child's home screen with no deep view, overlay, game or
    // running TIEFEN; otherwise the page's own back handler runs, or the realm closes, and the
    // press is consumed.
    child.evaluateJavascript("(()=>{const home=typeof UI!=='undefined'&&UI.scr==='home'&&!document.body.classList.contains('deep-open')&&!(typeof TIEFEN!=='undefined'&&TIEFEN.run)&&!document.getElementById('ovl')?.classList.contains('on')&&!document.getElementById('game')?.classList.contains('on');if(!home){window.__handleBack?window.__handleBack():window.PetOriginalRealm.close();}return home;})()", result -> {
      // At home the host closes the context, then goes home, if the generation is still valid.
      if ("true".equals(result) && valid(id)) parent.evaluateJavascript(
          "Promise.resolve(window.PetOnlineOriginalContext.close()).then(()=>window.PetBridge&&PetBridge.goHome()).catch(()=>{})", null);
    });
    return true;
  }
  /**
   * The page suspends and pauses any running game before the WebView pauses.
   */
  public void pause() { if (child != null) { child.evaluateJavascript("Promise.resolve(window.PetOriginalRealm?.suspend()).catch(()=>{});typeof Games!=='undefined'&&Games.cur&&Games.pause()", null); child.onPause(); } }
  public void resume() {
    if (child == null) return;
    // A child that lost validity while paused is closed with a notice instead of resumed.
    if (!valid(generation)) { dispose(true); return; }
    child.onResume();
    child.evaluateJavascript("Promise.resolve(window.PetOriginalRealm?.resume()).catch(()=>{})", null);
  }
  /**
   * destroyed makes valid() fail from now on; the host page gets no notice.
   */
  public void destroy() { destroyed = true; dispose(false); }

  public final class MessageOnly {
    private final String id;
    MessageOnly(String id) { this.id = id; }
    /**
     * The child's only route out: it can pass messages up but cannot open, close or post.
     */
    @JavascriptInterface public void postMessage(String raw) {
      if (raw == null || raw.length() > MAX_BYTES || raw.getBytes(StandardCharsets.UTF_8).length > MAX_BYTES || !valid(id)) return;
      try {
        JSONObject value = new JSONObject(raw);
        if (!envelope(value, id, true)) return;
        activity.runOnUiThread(() -> { if (valid(id)) parent.evaluateJavascript(
            "window.PetOriginalContextHost&&window.PetOriginalContextHost.receive(" + JSONObject.quote(raw) + ")", null); });
      } catch (Exception ignored) {}
    }
  }
}
