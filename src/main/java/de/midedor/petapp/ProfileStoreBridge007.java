/*
 * Exposes a profile store to a WebView page through JavaScript-callable methods, gated by whether
 * the page now loaded is the one bundled asset this bridge was built for. The WebViewClient from
 * client() feeds page starts and navigation requests into pageStarted and navigation, which set or
 * clear the trusted flag, and close clears it for good. Every method that reads or changes the
 * flag or calls the store holds the shared ProfileStore007.LOCK, so flag changes and store calls
 * never interleave. read and acknowledgeSync need only the flag. The other store calls also
 * require the manager role, though migrateLocal, write and adoptSync also admit handset mode, the
 * last two only when the state passes handsetSave.
 */
package de.midedor.petapp;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.json.JSONObject;

final class ProfileStoreBridge007 {
  private final ProfileStore007 store;
  private final String asset;
  private final boolean manager;
  /**
   * Set only by the Context constructors. The ProfileStore007 constructor leaves it null, and
   * acknowledgeSync then passes null instead of a method reference.
   */
  private GuestProgressStore guestProofs;
  /**
   * Stays false unless the four-argument constructor accepted it for overlay.html or lock.html.
   */
  private boolean handset;
  /**
   * trusted holds only between a page start for the expected asset and the next foreign
   * navigation. closed is one-way and overrides trusted in every check.
   */
  private boolean trusted;
  private boolean closed;

  ProfileStoreBridge007(Context context, String asset, boolean manager) {
    this(new ProfileStore007(context), asset, manager);
    // Assigned after delegation because the delegated constructor takes a ready store, not a
    // Context.
    guestProofs = new GuestProgressStore(context);
  }

  ProfileStoreBridge007(Context context, String asset, boolean manager,
      boolean handset) {
    this(context, asset, manager);
    // Handset mode is limited to two assets, so for example main.html with handset true aborts
    // construction.
    if (handset && !"overlay.html".equals(asset) && !"lock.html".equals(asset)) {
      throw new IllegalArgumentException("handset_document");
    }
    this.handset = handset;
  }

  ProfileStoreBridge007(ProfileStore007 store, String asset, boolean manager) {
    this.store = store;
    this.asset = asset;
    this.manager = manager;
  }

  private boolean allowed(String url) {
    try {
      Uri uri = Uri.parse(url);
      return "file".equals(uri.getScheme()) && (uri.getAuthority() == null
          || uri.getAuthority().isEmpty())
          && ("/android_asset/" + asset).equals(uri.getPath());
    } catch (Exception exception) {
      return false;
    }
  }

  void pageStarted(String url) {
    synchronized (ProfileStore007.LOCK) {
      // Recomputed on every page start, so loading another document drops the flag, and a closed
      // bridge never regains it.
      trusted = !closed && allowed(url);
    }
  }

  void close() {
    synchronized (ProfileStore007.LOCK) {
      closed = true;
      trusted = false;
    }
  }

  boolean isTrusted() {
    synchronized (ProfileStore007.LOCK) {
      return trusted && !closed;
    }
  }

  boolean navigation(String url) {
    synchronized (ProfileStore007.LOCK) {
      // Returning false lets the WebView load the expected asset itself. Any other target is
      // cancelled (true) and also clears the flag, so calls made while the old page still runs are
      // denied.
      if (allowed(url)) return false;
      trusted = false;
      return true;
    }
  }

  private String denied() {
    return ProfileStore007.failure("untrusted_document").toString();
  }

  @JavascriptInterface
  public String read() {
    synchronized (ProfileStore007.LOCK) {
      // A denied call returns the failure JSON as text rather than throwing into the page.
      return trusted && !closed ? store.read() : denied();
    }
  }

  @JavascriptInterface
  public String migrateLocal(long revision, String profileId, long epoch) {
    synchronized (ProfileStore007.LOCK) {
      if (!trusted || closed) return denied();
      // Unlike the other role-checked calls, handset mode alone is enough here, with no check on
      // the content.
      return !manager && !handset ? ProfileStore007.failure("manager_required")
          .toString() : store.migrateLocal(revision, profileId, epoch);
    }
  }

  @JavascriptInterface
  public String restoreLocal(long revision, String profileId, long epoch,
      String state) {
    synchronized (ProfileStore007.LOCK) {
      if (!trusted || closed) return denied();
      return manager ? store.restoreLocal(revision, profileId, epoch, state)
          : ProfileStore007.failure("manager_required").toString();
    }
  }

  @JavascriptInterface
  public String listRecovery(String profileId, long epoch, int offset) {
    synchronized (ProfileStore007.LOCK) {
      if (!trusted || closed) return denied();
      return manager ? store.listRecovery(profileId, epoch, offset)
          : ProfileStore007.failure("manager_required").toString();
    }
  }

  @JavascriptInterface
  public String readRecovery(String profileId, long epoch, String identifier) {
    synchronized (ProfileStore007.LOCK) {
      if (!trusted || closed) return denied();
      return manager ? store.readRecovery(profileId, epoch, identifier)
          : ProfileStore007.failure("manager_required").toString();
    }
  }

  @JavascriptInterface
  public String initialize(String state) {
    synchronized (ProfileStore007.LOCK) {
      if (!trusted || closed) return denied();
      return manager ? store.initialize(state)
          : ProfileStore007.failure("manager_required").toString();
    }
  }

  /**
   * True only in handset mode for JSON whose _localSave04 member is an object, or whose
   * _onlineSync0111 object has integer schema 1. Non-JSON text, a missing member or a wrong type
   * throws inside the parse, getJSONObject or getInt and ends as false.
   */
  private boolean handsetSave(String state) {
    if (!handset || state == null) return false;
    try {
      JSONObject value = new JSONObject(state);
      return value.optJSONObject("_localSave04") != null
          || value.getJSONObject("_onlineSync0111").getInt("schema") == 1;
    } catch (Exception exception) {
      return false;
    }
  }

  @JavascriptInterface
  public String write(long revision, String profileId, long epoch, String state) {
    synchronized (ProfileStore007.LOCK) {
      if (!trusted || closed) return denied();
      // A manager writes any state, while other callers may write only a handsetSave state and
      // otherwise get server_confirmation_required. This path passes false to store.write, where
      // manage passes true.
      return !manager && !handsetSave(state)
          ? ProfileStore007.failure("server_confirmation_required").toString()
          : store.write(revision, profileId, epoch, state, false);
    }
  }

  @JavascriptInterface
  public String manage(long revision, String profileId, long epoch, String state) {
    synchronized (ProfileStore007.LOCK) {
      if (!trusted || closed) return denied();
      return manager ? store.write(revision, profileId, epoch, state, true)
          : ProfileStore007.failure("manager_required").toString();
    }
  }

  @JavascriptInterface
  public String acknowledgeSync(String profileId, long epoch, String ack) {
    synchronized (ProfileStore007.LOCK) {
      if (!trusted || closed) return denied();
      // The only store call besides read with no role check. guestProofs goes in as a method
      // reference, or null when the bridge was built around a ready store.
      return store.acknowledgeSync(profileId, epoch, ack,
          guestProofs == null ? null : guestProofs::acknowledges);
    }
  }

  @JavascriptInterface
  public String adoptSync(long revision, String profileId, long epoch,
      String state) {
    synchronized (ProfileStore007.LOCK) {
      if (!trusted || closed) return denied();
      // Same gate as write, but the refusal code is manager_required.
      return !manager && !handsetSave(state)
          ? ProfileStore007.failure("manager_required").toString()
          : store.adoptSync(revision, profileId, epoch, state);
    }
  }

  @JavascriptInterface
  public String stateHash(String state) {
    synchronized (ProfileStore007.LOCK) {
      // Returns an empty string both when refused and when hashing throws, so the page sees the
      // same value in both cases.
      if (!trusted || closed) return "";
      try { return ProfileStore007.stateHash(state); }
      catch (Exception exception) { return ""; }
    }
  }

  WebViewClient client() {
    // The returned client must be installed on the WebView for the flag to be set at all; if
    // onPageStarted never reaches pageStarted, trusted stays false and every call is denied.
    return new WebViewClient() {
      @Override
      public void onPageStarted(WebView view, String url, Bitmap icon) {
        pageStarted(url);
        super.onPageStarted(view, url, icon);
      }

      @Override
      public boolean shouldOverrideUrlLoading(WebView view,
          WebResourceRequest request) {
        // A request without a URL becomes a null string, which allowed refuses, so that navigation
        // is cancelled.
        return navigation(request == null || request.getUrl() == null ? null
            : request.getUrl().toString());
      }

      @SuppressWarnings("deprecation")
      @Override
      public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // The deprecated string overload applies the same rule.
        return navigation(url);
      }
    };
  }
}
