/*
 * Keeps per-key JSON records in one AES-GCM-encrypted file whose key lives in the Android Keystore
 * under ALIAS and is created on first use. Each public method takes the static LOCK and runs a
 * full read, decrypt, modify, encrypt and write cycle through load and write, so nothing is held
 * in memory between calls and each put rewrites the whole file. get hands out copies, putResponse
 * and services guard the locally owned fields, enable and chooseMode set the mode flags, and
 * publicStatus reduces a record to fields without tokens.
 */
package de.midedor.petapp;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.AtomicFile;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.Iterator;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONObject;

public final class OnlineIdentityStore {
  private static final String ALIAS = "ln55.petapp.online.011";
  /**
   * Static, so every instance in the process shares one lock for the shared file; the public
   * methods call get and put while already holding it, which works because Java monitors are
   * reentrant.
   */
  private static final Object LOCK = new Object();
  private final AtomicFile file;

  public OnlineIdentityStore(Context context) {
    file = new AtomicFile(new File(context.getNoBackupFilesDir(), "petapp-online-011.enc"));
  }

  /**
   * Returns the stored key when ALIAS exists; otherwise the provider generates and keeps a 256-bit
   * AES key limited to GCM without padding, so later calls take the first branch.
   */
  private SecretKey key() throws Exception {
    KeyStore store = KeyStore.getInstance("AndroidKeyStore");
    store.load(null);
    if (store.containsAlias(ALIAS)) {
      return (SecretKey) store.getKey(ALIAS, null);
    }
    KeyGenerator generator =
        KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
    generator.init(new KeyGenParameterSpec.Builder(
        ALIAS,
        KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
        .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
        .setKeySize(256)
        .build());
    return generator.generateKey();
  }

  private JSONObject load() throws Exception {
    // With neither the file nor AtomicFile's .bak backup present the store is empty; if only the
    // backup exists, openRead restores it.
    if (!file.getBaseFile().exists() && !new File(file.getBaseFile() + ".bak").exists())
      return new JSONObject();
    ByteArrayOutputStream output = new ByteArrayOutputStream();
    try (FileInputStream input = file.openRead()) {
      byte[] buffer = new byte[4096];
      int count;
      while ((count = input.read(buffer)) != -1) {
        // Checked before each append, so a file of exactly 262144 bytes still loads while a larger
        // one fails without being buffered past the limit.
        if (output.size() + count > 262144) throw new Exception("identity_size");
        output.write(buffer, 0, count);
      }
    }
    JSONObject envelope =
        new JSONObject(new String(output.toByteArray(), StandardCharsets.UTF_8));
    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
    // The 128-bit tag length and the AAD below must match write; a different key, AAD or altered
    // ciphertext makes doFinal throw, and that exception reaches every public method through load.
    cipher.init(
        Cipher.DECRYPT_MODE, key(),
        new GCMParameterSpec(128, Base64.decode(envelope.getString("iv"), Base64.NO_WRAP)));
    cipher.updateAAD("petapp-online-011".getBytes(StandardCharsets.UTF_8));
    byte[] plaintext =
        cipher.doFinal(
            Base64.decode(envelope.getString("ciphertext"), Base64.NO_WRAP));
    return new JSONObject(new String(plaintext, StandardCharsets.UTF_8));
  }

  private void write(JSONObject value) throws Exception {
    byte[] plaintext = value.toString().getBytes(StandardCharsets.UTF_8);
    // Oversized records are refused before encryption; the Base64 envelope is measured again
    // below.
    if (plaintext.length > 200000) throw new Exception("identity_size");
    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
    // No IV is passed, so the Keystore cipher picks a fresh one per write, which getIV returns for
    // the envelope.
    cipher.init(Cipher.ENCRYPT_MODE, key());
    cipher.updateAAD("petapp-online-011".getBytes(StandardCharsets.UTF_8));
    JSONObject envelope =
        new JSONObject()
            .put("iv", Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP))
            .put(
                "ciphertext",
                Base64.encodeToString(cipher.doFinal(plaintext), Base64.NO_WRAP));
    byte[] sealed = envelope.toString().getBytes(StandardCharsets.UTF_8);
    // load refuses a file above 262144 bytes, so a larger one is not written over a readable one.
    if (sealed.length > 262144) throw new Exception("identity_size");
    FileOutputStream output = null;
    try {
      output = file.startWrite();
      output.write(sealed);
      // The sync makes the new bytes durable before finishWrite commits them over the old file.
      output.getFD().sync();
      file.finishWrite(output);
    } catch (Throwable error) {
      // failWrite drops the partial file and keeps the previous contents; the original error is
      // rethrown.
      if (output != null) file.failWrite(output);
      throw error;
    }
  }

  public JSONObject get(String key) throws Exception {
    synchronized (LOCK) {
      JSONObject all = load();
      JSONObject value = all.optJSONObject(key);
      // Reparsing the text returns a copy, so callers change nothing stored until they call put; a
      // missing key gives an empty object.
      return new JSONObject(value == null ? "{}" : value.toString());
    }
  }

  public void put(String key, JSONObject value) throws Exception {
    synchronized (LOCK) {
      JSONObject all = load();
      // Replaces the whole record; nothing is merged with the earlier value.
      all.put(key, value);
      write(all);
    }
  }

  public void putResponse(String key, JSONObject response) throws Exception {
    synchronized (LOCK) {
      JSONObject existing = get(key);
      // These four fields always come from the stored record: a response value is overwritten, or
      // removed if the record lacks the field. The caller's response object is changed in place.
      for (String preserve : new String[] {"enabled", "modeChosen", "playMode", "services04"}) {
        if (existing.has(preserve)) response.put(preserve, existing.get(preserve));
        else response.remove(preserve);
      }
      put(key, response);
    }
  }

  public JSONObject services(String key) throws Exception {
    synchronized (LOCK) {
      JSONObject record = get(key);
      JSONObject services = record.optJSONObject("services04");
      // The first call creates revision 0 with a random deviceId and stores it, so later calls see
      // the same deviceId.
      if (services == null) {
        services =
            new JSONObject()
                .put("schema", 1).put("revision", 0).put("deviceId", UUID.randomUUID().toString())
                .put("social", false).put("cloud", new JSONObject().put("enabled", false));
        record.put("services04", services);
        put(key, record);
      }
      return new JSONObject(services.toString());
    }
  }

  /**
   * Compare-and-set. It applies only if the stored revision equals expectedRevision and the
   * candidate carries exactly expectedRevision + 1. Rejected input returns false, but malformed
   * JSON throws. ProfileStore007.MAX_REVISION is 2^53 - 1, the largest integer JavaScript
   * represents exactly.
   */
  public boolean services(String key, long expectedRevision, String document) throws Exception {
    synchronized (LOCK) {
      if (document == null
          || document.getBytes(StandardCharsets.UTF_8).length > 8192) return false;
      JSONObject candidate = new JSONObject(document);
      JSONObject current = services(key);
      JSONObject cloud = candidate.optJSONObject("cloud");
      // The length check plus these tests pin the candidate to exactly schema, revision, social,
      // deviceId and cloud. Example: stored revision 4 and expectedRevision 4 accept only revision
      // 5; if another write already stored 5, false is returned.
      if (expectedRevision < 0
          || expectedRevision >= ProfileStore007.MAX_REVISION
          || current.getLong("revision") != expectedRevision
          || candidate.length() != 5 || candidate.optInt("schema") != 1
          || candidate.optLong("revision", -1) != expectedRevision + 1
          || !(candidate.opt("social") instanceof Boolean)
          || !current.getString("deviceId").equals(candidate.optString("deviceId"))
          || cloud == null || !(cloud.opt("enabled") instanceof Boolean)) return false;
      for (Iterator<String> iterator = cloud.keys(); iterator.hasNext(); ) {
        if (!Arrays.asList("enabled", "playerId", "lineId", "revision", "lastHash", "lastSavedAt",
            "pending").contains(iterator.next())) return false;
      }
      for (String id : new String[] {"playerId", "lineId"}) {
        if (cloud.has(id) && !cloud.getString(id).matches("[a-f0-9-]{36}")) return false;
      }
      if (cloud.has("revision")
          && (cloud.getDouble("revision") != cloud.getLong("revision")
              || cloud.getLong("revision") < 0
              || cloud.getLong("revision") > ProfileStore007.MAX_REVISION)) return false;
      if (cloud.has("lastHash") && !cloud.getString("lastHash").matches("[a-f0-9]{64}"))
        return false;
      if (cloud.has("lastSavedAt") && cloud.getString("lastSavedAt").length() > 40) return false;
      JSONObject pending = cloud.optJSONObject("pending");
      // Exactly three keys, which the tests below pin to requestId, hash and a non-negative
      // sourceRevision.
      if (cloud.has("pending")
          && (pending == null || pending.length() != 3
              || !pending.optString("requestId").matches("[a-f0-9-]{36}")
              || !pending.optString("hash").matches("[a-f0-9]{64}")
              || pending.optLong("sourceRevision", -1) < 0)) return false;
      JSONObject record = get(key);
      record.put("services04", candidate);
      put(key, record);
      // Reads back through services to report whether the stored value matches the candidate's
      // serialization.
      return services(key).toString().equals(candidate.toString());
    }
  }

  /**
   * Disabling drops tokens and sessionId, so publicStatus then reports signedIn false; binding and
   * importRequest are created once and kept across toggles.
   */
  public synchronized JSONObject enable(String key, boolean enabled) throws Exception {
    synchronized (LOCK) {
      JSONObject record = get(key);
      record.put("enabled", enabled);
      if (!record.has("binding")) record.put("binding", UUID.randomUUID().toString());
      if (!record.has("importRequest"))
        record.put("importRequest", UUID.randomUUID().toString());
      if (!enabled) {
        record.remove("accessToken");
        record.remove("refreshToken");
        record.remove("sessionId");
      }
      put(key, record);
      return publicStatus(record);
    }
  }

  public JSONObject chooseMode(String key, boolean online) throws Exception {
    synchronized (LOCK) {
      JSONObject record = get(key);
      // Guest sets enabled to false; unlike enable with false, stored tokens are not removed here.
      record.put("modeChosen", true).put("playMode", online ? "online" : "guest").put("enabled", online);
      if (!record.has("binding")) record.put("binding", UUID.randomUUID().toString());
      if (!record.has("importRequest"))
        record.put("importRequest", UUID.randomUUID().toString());
      put(key, record);
      return publicStatus(record);
    }
  }

  public static JSONObject publicStatus(JSONObject record) throws Exception {
    // Unset flags default to false and playMode to online; tokens never leave, signedIn only
    // reflects whether accessToken exists.
    JSONObject status =
        new JSONObject().put("enabled", record.optBoolean("enabled", false))
            .put("signedIn", record.has("accessToken"));
    status.put("modeChosen", record.optBoolean("modeChosen", false))
        .put("playMode", record.optString("playMode", "online"));
    for (String key : new String[] {"binding", "playerId", "publicId", "importRequest"})
      if (record.has(key)) status.put(key, record.get(key));
    return status;
  }
}
