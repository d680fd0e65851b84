/*
 * Parses and validates an update manifest given as JSON text, then checks it against the installed
 * app. The constructor runs a small private Reader that accepts one top-level object whose values
 * are strings, arrays of strings or integers. It then requires exactly the keys in KEYS and checks
 * each field's type, range and format before storing it in a final field. Every failure surfaces
 * as an IOException whose message is a short code such as manifest_hash. After construction,
 * compatible decides whether the manifest is an installable update for a given package, version,
 * Android level and signer.
 */
package de.midedor.petapp;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ServerUpdateManifest {
  public static final String LATEST =
      "https://downloads.petapp-vendor.example/petapp/testerlive/latest.json";
  public static final String PACKAGE = "com.ln55studio.petapp.beta";
  /**
   * Limit in UTF-8 bytes rather than characters: 256 KiB.
   */
  public static final int MAX_MANIFEST = 256 * 1024;

  public final String raw;
  public final String versionName;
  public final long versionCode;
  public final long sizeBytes;
  public final String sha256;
  public final String signerSha256;
  public final String url;
  public final int minSdk;
  public final String publishedAt;
  public final List<String> patchNotes;

  public ServerUpdateManifest(String text) throws IOException {
    if (text == null || text.getBytes(StandardCharsets.UTF_8)
        .length > MAX_MANIFEST) throw error("manifest_size");
    raw = text;
    Map<String, Object> value = new Reader(text).object();
    // The key set must match exactly, so an extra or missing key fails here before any field is
    // read.
    if (!value.keySet().equals(KEYS)) throw error("manifest_fields");
    if (number(value, "schemaVersion", 1, 1) != 1
        || !"petapp".equals(value.get("productId"))
        || !"testerlive".equals(value.get("channel"))
        || !"android".equals(value.get("platform"))
        || !PACKAGE.equals(value.get("packageName")))
      throw error("manifest_identity");
    versionName = string(value, "versionName", 32);
    if (!versionName.matches("[0-9]+\\.[0-9]+(?:\\.[0-9]+)?"))
      throw error("manifest_versionName");
    versionCode = number(value, "versionCode", 1, 2_100_000_000L);
    // Range is 64 KiB to 512 MiB. The reader yields only Long, so a number outside the long range
    // fails earlier as manifest_json.
    sizeBytes = number(value, "sizeBytes", 65_536, 512L * 1024 * 1024);
    minSdk = (int) number(value, "minSdk", 26, 100);
    sha256 = string(value, "sha256", 64);
    signerSha256 = string(value, "signerSha256", 64);
    // string already caps both at 64 characters, and the pattern then demands exactly 64 lowercase
    // hex digits.
    if (!sha256.matches("[0-9a-f]{64}")
        || !signerSha256.matches("[0-9a-f]{64}"))
      throw error("manifest_hash");
    url = string(value, "url", 512);
    try {
      // The URL must be accepted by UpdateEndpoints.artifact together with this versionCode and
      // sha256. A malformed URL gets the same manifest_url code.
      if (!UpdateEndpoints.artifact(new URL(url), versionCode, sha256))
        throw error("manifest_url");
    } catch (MalformedURLException exception) { throw error("manifest_url"); }
    publishedAt = string(value, "publishedAt", 40);
    try {
      // Requires four digits and a hyphen at the start, then a full offset timestamp. Both
      // failures are RuntimeExceptions and map to manifest_date.
      if (!publishedAt.matches("[0-9]{4}-.*")) throw new IllegalArgumentException();
      OffsetDateTime.parse(publishedAt);
    } catch (RuntimeException exception) { throw error("manifest_date"); }
    Object rawNotes = value.get("patchNotes");
    if (!(rawNotes instanceof List<?>) || ((List<?>) rawNotes).size() > 60)
      throw error("manifest_notes");
    List<String> notes = new ArrayList<String>();
    for (Object note : (List<?>) rawNotes) {
      // Each note must be a non-empty string of at most 2000 characters.
      if (!(note instanceof String) || ((String) note).isEmpty()
          || ((String) note).length() > 2000) throw error("manifest_notes");
      notes.add((String) note);
    }
    // Wrapped read-only so callers cannot change the notes.
    patchNotes = Collections.unmodifiableList(notes);
  }

  public void compatible(String packageName, long installedCode,
      int androidSdk, String installedSigner) throws IOException {
    // Checks run in this order and the first failure wins. Installed code 42 against manifest code
    // 42 throws no_update, while 41 goes on to the minSdk and signer checks.
    if (!PACKAGE.equals(packageName)) throw error("channel_disabled");
    if (versionCode <= installedCode) throw error("no_update");
    if (minSdk > androidSdk) throw error("android_unsupported");
    if (!signerSha256.equals(installedSigner)) throw error("apk_signer");
  }  static IOException error(String code) { return new IOException(code); }

  /**
   * Exactly the keys the constructor reads. The reader builds a HashMap, so key order in the text
   * does not matter.
   */
  private static final Set<String> KEYS = new HashSet<String>(Arrays.asList(
      "schemaVersion", "productId", "channel", "platform", "packageName",
      "versionName", "versionCode", "minSdk", "sizeBytes", "sha256",
      "signerSha256", "url", "publishedAt", "patchNotes"));

  private static String string(Map<String, Object> values, String key, int max)
      throws IOException {
    Object value = values.get(key);
    // A missing key gives null, which fails instanceof, so absence and wrong type share the
    // manifest_<key> code.
    if (!(value instanceof String) || ((String) value).isEmpty()
        || ((String) value).length() > max)
      throw error("manifest_" + key);
    return (String) value;
  }

  private static long number(Map<String, Object> values, String key,
      long min, long max) throws IOException {
    Object value = values.get(key);
    // Example: minSdk 25 against the range 26 to 100 throws manifest_minSdk.
    if (!(value instanceof Long) || ((Long) value) < min
        || ((Long) value) > max) throw error("manifest_" + key);
    return (Long) value;
  }

  private static final class Reader {
    final String text;
    int pos;

    Reader(String text) { this.text = text; }

    /**
     * Only space, CR, LF and tab count as whitespace.
     */
    void ws() {
      while (pos < text.length() && " \r\n\t".indexOf(text.charAt(pos)) >= 0) pos++;
    }

    char peek() throws IOException {
      ws();
      // Running out of text where a token is expected is a JSON error.
      if (pos >= text.length()) throw error("manifest_json");
      return text.charAt(pos);
    }

    void take(char expected) throws IOException {
      if (peek() != expected) throw error("manifest_json");
      pos++;
    }

    Map<String, Object> object() throws IOException {
      take('{');
      Map<String, Object> values = new HashMap<String, Object>();
      // An empty object is accepted here and then fails the key check in the constructor.
      if (peek() == '}') pos++;
      else for (;;) {
        String key = str();
        take(':');
        // value never returns null, so a non-null previous value means the key repeated.
        if (values.put(key, value()) != null) throw error("manifest_duplicate");
        if (peek() == '}') { pos++; break; }
        take(',');
      }
      ws();
      // Anything but whitespace after the closing brace rejects the whole document, so object
      // serves only the top level.
      if (pos != text.length()) throw error("manifest_json");
      return values;
    }

    Object value() throws IOException {
      char next = peek();
      // There is no branch for objects, true, false or null; those fall into the number code below
      // and fail as manifest_json.
      if (next == '"') return str();
      if (next == '[') {
        take('[');
        List<Object> values = new ArrayList<Object>();
        if (peek() == ']') pos++;
        else for (;;) {
          // Items are read with str, so a number or nested array inside an array fails.
          values.add(str());
          // Checked after adding, so the 61st item throws.
          if (values.size() > 60) throw error("manifest_notes");
          if (peek() == ']') { pos++; break; }
          take(',');
        }
        return values;
      }
      int begin = pos;
      if (next == '-') pos++;
      if (pos >= text.length() || text.charAt(pos) < '0'
          || text.charAt(pos) > '9') throw error("manifest_json");
      // A leading zero ends the number, so 012 stops after 0 and the following 1 fails the next
      // take. Fractions and exponents fail the same way.
      if (text.charAt(pos) == '0') pos++;
      else while (pos < text.length() && text.charAt(pos) >= '0'
          && text.charAt(pos) <= '9') pos++;
      try {
        // Digits beyond the long range make parseLong throw, which is reported as manifest_json.
        return Long.parseLong(text.substring(begin, pos));
      } catch (RuntimeException exception) { throw error("manifest_json"); }
    }

    String str() throws IOException {
      take('"');
      StringBuilder result = new StringBuilder();
      boolean closed = false;
      while (pos < text.length()) {
        char value = text.charAt(pos++);
        if (value == '"') { closed = true; break; }
        // Raw control characters below 0x20 must be escaped.
        if (value < 0x20) throw error("manifest_json");
        if (value == '\\') {
          if (pos >= text.length()) throw error("manifest_json");
          value = text.charAt(pos++);
          switch (value) {
            case '"': case '\\': case '/': break;
            case 'b': value = '\b'; break;
            case 'f': value = '\f'; break;
            case 'n': value = '\n'; break;
            case 'r': value = '\r'; break;
            case 't': value = '\t'; break;
            case 'u':
              if (pos + 4 > text.length()) throw error("manifest_json");
              try {
                if (!text.substring(pos, pos + 4).matches("[0-9a-fA-F]{4}"))
                  throw new IllegalArgumentException();
                value = (char) Integer.parseInt(text.substring(pos, pos + 4), 16);
              } catch (RuntimeException exception) { throw error("manifest_json"); }
              pos += 4; break;
            default: throw error("manifest_json");
          }
        }
        result.append(value);
        // The 2000-character limit counts unescaped UTF-16 units and applies to every string, keys
        // included.
        if (result.length() > 2000) throw error("manifest_string");
      }
      if (!closed) throw error("manifest_json");
      String text = result.toString();
      for (int index = 0; index < text.length(); index++) {
        char value = text.charAt(index);
        if (Character.isHighSurrogate(value)) {
          index++;
          if (index >= text.length() || !Character.isLowSurrogate(text.charAt(index)))
            throw error("manifest_unicode");
        } else if (Character.isLowSurrogate(value)) throw error("manifest_unicode");
      }
      return text;
    }
  }
}
