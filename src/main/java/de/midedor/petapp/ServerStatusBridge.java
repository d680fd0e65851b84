/*
 * Fetches a small JSON status document over HTTPS on one background daemon thread and hands the
 * outcome to a WebView page by polling. The page calls fetch to start a request, then calls poll
 * to read pending, the last published result or unavailable. Both are synchronized on the bridge,
 * which guards lastStart, generation, pending and result. Requests start only after resume has
 * been called, before close, and while the supplied trusted check holds. suspend and close cut off
 * an in-flight connection through the shared volatile field.
 */
package de.midedor.petapp;

import android.os.SystemClock;
import android.webkit.JavascriptInterface;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

public final class ServerStatusBridge {
  static final String ENDPOINT =
      "https://downloads.petapp-vendor.example/petapp/status.json";

  /**
   * Minimum gap between request starts, measured on the elapsedRealtime clock.
   */
  private static final long MIN_INTERVAL_MS = 10_000L;
  /**
   * Cap on the response body: exactly 4096 bytes is accepted, 4097 is rejected.
   */
  private static final int MAX_BYTES = 4096;

  private final BooleanSupplier trusted;
  private final ExecutorService jobs = Executors.newSingleThreadExecutor(task -> {
    Thread thread = new Thread(task, "petapp-status");
    thread.setDaemon(true);
    return thread;
  });
  private long lastStart;
  private int generation;
  private boolean pending;
  private volatile boolean active;
  private volatile boolean closed;
  private volatile HttpsURLConnection connection;
  /**
   * Returned by poll until a request publishes.
   */
  private String result = "{\"state\":\"idle\"}";

  public ServerStatusBridge(BooleanSupplier trusted) {
    this.trusted = trusted;
  }

  public void resume() {
    active = true;
  }

  public void suspend() {
    active = false;
    HttpsURLConnection current = connection;
    // Copied to a local first because the worker may null the field at any moment.
    if (current != null) current.disconnect();
  }

  public void close() {
    closed = true;
    active = false;
    HttpsURLConnection current = connection;
    if (current != null) current.disconnect();
    // After shutdownNow, execute rejects new jobs; fetch catches that and reports false.
    jobs.shutdownNow();
  }

  private boolean allowed() {
    return !closed && active && trusted.getAsBoolean();
  }

  @JavascriptInterface
  public synchronized boolean fetch() {
    long now = SystemClock.elapsedRealtime();
    // Throttle example: with lastStart 50000 ms and now 55000 ms, the gap of 5000 is under
    // MIN_INTERVAL_MS, so the call returns false. A lastStart of 0 means no request yet and skips
    // the gap check.
    if (!allowed() || pending || lastStart > 0
        && now - lastStart < MIN_INTERVAL_MS) {
      return false;
    }
    pending = true;
    lastStart = now;
    // Each started request takes a new generation number that its job compares before publishing.
    int current = ++generation;
    try {
      jobs.execute(() -> {
        boolean ok = false;
        int status = 0;
        long serverDate = 0;
        String body = "";
        try {
          HttpsURLConnection request = (HttpsURLConnection) new URL(ENDPOINT)
              .openConnection();
          connection = request;
          // Redirects are not followed, so a 3xx reply ends with that status and ok false.
          request.setInstanceFollowRedirects(false);
          request.setConnectTimeout(6_000);
          request.setReadTimeout(6_000);
          request.setRequestMethod("GET");
          request.setUseCaches(false);
          request.setAllowUserInteraction(false);
          request.setRequestProperty("Accept", "application/json");
          request.setRequestProperty("User-Agent", "PeTTApp-Status/1");
          status = request.getResponseCode();
          // Read before the status check, so a non-200 reply still reports its status and server
          // Date header (0 when absent).
          serverDate = request.getHeaderFieldDate("Date", 0);
          if (status == 200) {
            String type = request.getContentType();
            // Only application/json, optionally with ; charset=utf-8, in any letter case. Anything
            // else throws and leaves ok false with an empty body.
            if (type == null || !type.toLowerCase(Locale.ROOT).matches(
                "application/json(?:;\\s*charset=utf-8)?")) throw new Exception("type");
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            try (InputStream input = request.getInputStream()) {
              byte[] data = new byte[1024]; int read;
              while ((read = input.read(data)) != -1) {
                // Checked before writing each chunk, so the buffer never grows past MAX_BYTES.
                if (buffer.size() + read > MAX_BYTES) throw new Exception("size");
                buffer.write(data, 0, read);
              }
            }
            // A strict decoder throws on malformed UTF-8 instead of substituting replacement
            // characters, so bad bytes fail the request.
            body = StandardCharsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(buffer.toByteArray())).toString();
            ok = true;
          }
        } catch (Exception ignored) {
        } finally {
          // Reads the field rather than request, since openConnection may have thrown before the
          // field was set.
          HttpsURLConnection open = connection;
          connection = null;
          if (open != null) open.disconnect();
        }
        synchronized (ServerStatusBridge.this) {
          // Only the newest request may publish its result.
          if (current == generation) {
            try {
              result = new JSONObject().put("state", "done").put("ok", ok)
                  .put("status", status).put("body", body).put("serverDate", serverDate)
                  .toString();
            } catch (Exception ignored) {
              // Fallback with a fixed shape if building the JSON fails.
              result = "{\"state\":\"done\",\"ok\":false,\"status\":0,\"body\":\"\"}";
            }
          }
          // Cleared for every finished job, published or not, which lets fetch start again.
          pending = false;
        }
      });
      return true;
    } catch (RejectedExecutionException exception) {
      // Reset here because no job will run to clear it.
      pending = false;
      return false;
    }
  }

  @JavascriptInterface
  public synchronized String poll() {
    // Checks the supplier and closed but not active, so a suspended page can still read the last
    // result.
    if (!trusted.getAsBoolean() || closed) return "{\"state\":\"unavailable\"}";
    return pending ? "{\"state\":\"pending\"}" : result;
  }
}
