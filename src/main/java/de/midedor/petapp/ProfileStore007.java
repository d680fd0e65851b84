/*
 * Keeps one JSON save file on disk and controls every change to it. The methods that touch the
 * file hold the shared LOCK and read the current file through load and parse; most then compare
 * the caller's revision, profile id and epoch with it, build the next text, validate it again with
 * parse and hand it to persist. persist writes atomically and reads the result back. Replies are
 * JSON strings built by response, rejected or failure, with reasons carried by Invalid. Before
 * migrateLocal or restoreLocal replace the save, retain stores the old text under its SHA-256
 * name, and listRecovery and readRecovery page through and open those copies. The _localSave04
 * block ties snapshots to a per-install identifier, and _onlineSync0111 holds a pending queue that
 * write appends to and acknowledgeSync drains from the front.
 */
package de.midedor.petapp;

import android.content.Context;
import android.util.AtomicFile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.Normalizer;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

final class ProfileStore007 {
  /**
   * Inclusive upper bound for revisions, epochs and sequences read by integer. It is 2^53 − 1, so
   * any whole number that passes also converts exactly through the double check there. Callers
   * refuse to add one to a value already at this bound; for example, migrateLocal with revision
   * equal to it answers invalid_revision.
   */
  static final long MAX_REVISION = 9_007_199_254_740_991L;
  /**
   * Static, so every instance in the process waits on the same monitor, even two stores created
   * for the same path.
   */
  static final Object LOCK = new Object();

  private final AtomicFile file;
  private final File migrationDirectory;
  private final AtomicFile installationFile;
  private String installation;
  /**
   * Cap for one profile snapshot, 2,097,152 UTF-8 bytes. snapshot measures it with the sync block
   * stripped, and restoreLocal and stateHash apply it to incoming text.
   */
  static final int SNAPSHOT_BYTES = 2 * 1024 * 1024;
  /**
   * Cap for the whole save file: three snapshots plus 512 KiB, 6,291,456 + 524,288 = 6,815,744
   * bytes. load, parse, retain and recoveryFile stop reading once the next chunk would pass it.
   */
  static final int TOTAL_BYTES = 3 * SNAPSHOT_BYTES + 512 * 1024;

  /**
   * Result of parse: the exact text and its parsed root, plus the profiles007 manager (null for a
   * bare snapshot). revision is extSeq, or 0 when absent. profileId is the active id, empty
   * without a manager or without an active profile. epoch is the manager epoch, 0 without a
   * manager.
   */
  static final class Saved {
    final String raw;
    final JSONObject root;
    final JSONObject manager;
    final long revision;
    final String profileId;
    final long epoch;
    Saved(
      String raw,
      JSONObject root,
      JSONObject manager,
      long revision,
      String profileId,
      long epoch
    ) {
      this.raw = raw;
      this.root = root;
      this.manager = manager;
      this.revision = revision;
      this.profileId = profileId;
      this.epoch = epoch;
    }
  }

  /**
   * Consulted by acknowledgeSync only when the queue has no owner (playerId is JSON null). It
   * receives the caller's profile id and the parsed acknowledgement; a false answer or a missing
   * verifier ends in sync_guest_proof.
   */
  interface GuestAckVerifier {
    boolean accepts(String authIdentity, JSONObject ack);
  }

  /**
   * The save goes in the app files directory and backups go under the no-backup directory. The
   * installation id file sits beside the migration directory, so it also lands in the no-backup
   * directory.
   */
  ProfileStore007(Context context) {
    this(
      new File(context.getFilesDir(), "profiles007.json"),
      new File(context.getNoBackupFilesDir(), "local04-migration")
    );
  }

  /**
   * Puts the migration directory beside the target, so the installation id file ends up in the
   * same directory as the target.
   */
  ProfileStore007(File target) {
    this(target, new File(target.getParentFile(), "local04-migration"));
  }

  private ProfileStore007(File target, File migrationRoot) {
    this.file = new AtomicFile(target);
    migrationDirectory = migrationRoot;
    installationFile = new AtomicFile(new File(
      migrationDirectory.getParentFile(),
      "local04-installation.id"
    ));
  }

  /**
   * Returns the cached identifier, else one read from disk, else a fresh random UUID written
   * atomically and read back. A stored value counts only if it is 36 characters of lowercase hex
   * and dashes; anything else, including an empty file, is replaced. If the directory cannot be
   * created, or the write or read-back fails, it throws installation_binding_failed.
   */
  private String installationId() throws Exception {
    if (installation != null) return installation;
    try (FileInputStream input = installationFile.openRead()) {
      // One byte more than a UUID, so when read returns everything, a file with trailing content
      // yields 37 characters and fails the 36-character pattern.
      byte[] buffer = new byte[37];
      int bytes = input.read(buffer);
      String value = bytes > 0
        ? new String(buffer, 0, bytes, StandardCharsets.UTF_8)
        : "";
      if (value.matches("[a-f0-9-]{36}")) return installation = value;
    } catch (FileNotFoundException ignored) {}
    String generated = UUID.randomUUID().toString();
    File parent = installationFile.getBaseFile().getParentFile();
    if (!parent.isDirectory() && !parent.mkdirs())
      throw new Invalid("installation_binding_failed");
    FileOutputStream output = null;
    try {
      output = installationFile.startWrite();
      output.write(generated.getBytes(StandardCharsets.UTF_8));
      output.getFD().sync();
      installationFile.finishWrite(output);
    } catch (Exception failure) {
      if (output != null) installationFile.failWrite(output);
      throw new Invalid("installation_binding_failed");
    }
    // Read the identifier back to confirm it reached the disk intact.
    try (FileInputStream verify = installationFile.openRead()) {
      byte[] buffer = new byte[37];
      int bytes = verify.read(buffer);
      // A short read, extra bytes or different text all fail here, and the cache stays unset so
      // the next call tries again.
      if (bytes != 36 ||
        !generated.equals(new String(buffer, 0, bytes, StandardCharsets.UTF_8)))
        throw new Invalid("installation_binding_failed");
    }
    return installation = generated;
  }

  /**
   * True only when the object carries a _localSave04 block whose installationId equals expected; a
   * missing block or field counts as not bound.
   */
  private boolean boundHere(JSONObject raw, String expected) {
    JSONObject state = raw.optJSONObject("_localSave04");
    return state != null && expected.equals(state.optString("installationId"));
  }

  /**
   * Binding is needed when the root or any inactive slot snapshot is not bound to expected. Null
   * slots and the active slot, whose save is JSON null, fall through the null check.
   */
  private boolean bindingRequired(Saved state, String expected) throws Exception {
    if (!boundHere(state.root, expected)) return true;
    if (state.manager != null) {
      JSONArray slots = state.manager.getJSONArray("slots");
      for (int index = 0; index < slots.length(); index++) {
        JSONObject slot = slots.optJSONObject(index);
        JSONObject profile = slot == null ? null : slot.optJSONObject("save");
        if (profile != null && !boundHere(profile, expected)) return true;
      }
    }
    return false;
  }

  /**
   * Rebinds every snapshot in the save to this installation. After the state checks it backs up
   * the current text with retain, then rewrites the root and each inactive slot through
   * migrateSnapshot and raises extSeq by one. When a snapshot was already bound elsewhere and a
   * manager exists, it also raises the manager epoch. If nothing needs rebinding, the state is
   * returned unchanged.
   */
  String migrateLocal(
    long revision,
    String profileId,
    long epoch
  ) {
    synchronized (LOCK) {
      try {
        Saved state = load();
        if (state == null) return failure("not_initialized").toString();
        if (
          revision != state.revision ||
          epoch != state.epoch ||
          !state.profileId.equals(profileId)
        ) return rejected("conflict", state).toString();
        // A bare snapshot without a v field has nothing to bind, so it is reported as is, before
        // any installation id is created.
        if (state.manager == null && !state.root.has("v"))
          return response(state).toString();
        String installation = installationId();
        boolean required = bindingRequired(state, installation);
        // legacyPending marks a save bound by a different installation, as opposed to one never
        // bound. Only that case raises the epoch, so afterwards callers still holding the old
        // epoch get conflict.
        boolean legacyPending =
          state.root.has("_localSave04") &&
          !boundHere(state.root, installation);
        if (state.manager != null) {
          JSONArray slots = state.manager.getJSONArray("slots");
          for (int index = 0; index < slots.length(); index++) {
            JSONObject slot = slots.optJSONObject(index);
            JSONObject profile = slot == null ? null : slot.optJSONObject("save");
            if (
              profile != null &&
              profile.has("_localSave04") &&
              !boundHere(profile, installation)
            ) legacyPending = true;
          }
        }
        if (!required) return response(state).toString();
        // Both values grow by one below, so each must be under MAX_REVISION first; the epoch is
        // checked only when it will grow.
        if (
          state.revision >= MAX_REVISION ||
          (legacyPending && state.epoch >= MAX_REVISION)
        ) return rejected("invalid_revision", state).toString();
        // The backup is taken before anything is rewritten, so a later failure still leaves a copy
        // named by the hash of the old text.
        retain(state);
        // Works on a fresh parse of raw, so state.root stays untouched if a later step throws.
        JSONObject migrated = new JSONObject(state.raw);
        migrateSnapshot(migrated);
        if (state.manager != null) {
          JSONArray slots = migrated.getJSONObject("profiles007")
            .getJSONArray("slots");
          for (int index = 0; index < slots.length(); index++) {
            JSONObject slot = slots.optJSONObject(index);
            JSONObject profile = slot == null ? null : slot.optJSONObject("save");
            if (profile != null) migrateSnapshot(profile);
          }
        }
        if (legacyPending && state.manager != null)
          migrated.getJSONObject("profiles007")
            .put("epoch", state.epoch + 1L);
        migrated.put("extSeq", state.revision + 1L);
        String next = migrated.toString();
        // Runs the same rules as load, so an invalid rewrite throws before the file is touched.
        parse(next);
        persist(next);
        return response(load()).toString();
      } catch (Exception error) {
        return failure(reason(error)).toString();
      }
    }
  }

  /**
   * Stores raw as <sha256>.json in the migration directory, writing only if no such file exists,
   * then reads the file back and requires byte equality with raw. Because the name is the content
   * hash, the same state saved twice shares one file. A file of that name holding other bytes
   * makes the backup fail.
   */
  private void retain(Saved state) throws Exception {
    if (!migrationDirectory.isDirectory() && !migrationDirectory.mkdirs())
      throw new Invalid("migration_backup_failed");
    String identifier = stateHashUnbounded(state.raw);
    AtomicFile retained = new AtomicFile(new File(
      migrationDirectory,
      identifier + ".json"
    ));
    if (!retained.getBaseFile().exists()) {
      FileOutputStream output = null;
      try {
        output = retained.startWrite();
        output.write(state.raw.getBytes(StandardCharsets.UTF_8));
        output.flush();
        output.getFD().sync();
        retained.finishWrite(output);
      } catch (Exception error) {
        if (output != null) retained.failWrite(output);
        throw new Invalid("migration_backup_failed");
      }
    }
    // The comparison also runs when the file already existed, so an older copy whose content
    // changed is caught here.
    try (FileInputStream input = retained.openRead()) {
      ByteArrayOutputStream buffer = new ByteArrayOutputStream();
      byte[] chunk = new byte[16_384];
      int bytes;
      while ((bytes = input.read(chunk)) != -1) {
        if (buffer.size() + bytes > TOTAL_BYTES)
          throw new Invalid("migration_backup_failed");
        buffer.write(chunk, 0, bytes);
      }
      byte[] stored = buffer.toByteArray();
      if (!Arrays.equals(
        stored,
        state.raw.getBytes(StandardCharsets.UTF_8)
      )) throw new Invalid("migration_backup_failed");
    }
  }

  /**
   * Opens a backup by id. The id must be 64 lowercase hex characters, and the file must sit at
   * exactly that path after canonical resolution. Its size must stay within TOTAL_BYTES, its bytes
   * must be valid UTF-8 that hashes back to the id, and the text must pass parse.
   */
  private Saved recoveryFile(String identifier) throws Exception {
    if (identifier == null || !identifier.matches("[a-f0-9]{64}"))
      throw new Invalid("recovery_id_invalid");
    File candidate = new File(migrationDirectory, identifier + ".json");
    // Comparing canonical paths refuses a name that resolves, for example through a link, to a
    // file outside the migration directory.
    if (
      !candidate.isFile() ||
      !candidate.getCanonicalFile().equals(new File(
        migrationDirectory.getCanonicalFile(),
        identifier + ".json"
      ))
    ) throw new Invalid("recovery_not_found");
    byte[] bytes;
    try (FileInputStream input = new FileInputStream(candidate)) {
      ByteArrayOutputStream buffer = new ByteArrayOutputStream();
      byte[] chunk = new byte[16_384];
      int count;
      while ((count = input.read(chunk)) != -1) {
        if (buffer.size() + count > TOTAL_BYTES)
          throw new Invalid("recovery_invalid");
        buffer.write(chunk, 0, count);
      }
      bytes = buffer.toByteArray();
    }
    String raw = new String(bytes, StandardCharsets.UTF_8);
    // The String constructor replaces malformed bytes, so re-encoding gives the same bytes only
    // when the file was valid UTF-8. The hash check then ties the content to its file name.
    if (
      !Arrays.equals(bytes, raw.getBytes(StandardCharsets.UTF_8)) ||
      !identifier.equals(stateHashUnbounded(raw))
    ) throw new Invalid("recovery_invalid");
    return parse(raw);
  }

  /**
   * Picks the snapshot for profileId from a backup. A bare snapshot, or a managed save whose
   * active profile is profileId, yields a copy of the whole root; otherwise the slot with that id
   * and a non-null save is copied. Returns null when nothing matches.
   */
  private JSONObject recoveryProfile(Saved recovery, String profileId)
    throws Exception {
    JSONObject profile = null;
    if (recovery.manager == null || recovery.profileId.equals(profileId))
      profile = new JSONObject(recovery.raw);
    else {
      JSONArray slots = recovery.manager.getJSONArray("slots");
      for (int index = 0; index < slots.length(); index++) {
        JSONObject slot = slots.optJSONObject(index);
        if (
          slot != null &&
          profileId.equals(slot.optString("id")) &&
          slot.optJSONObject("save") != null
        ) profile = new JSONObject(slot.getJSONObject("save").toString());
      }
    }
    // Stripping the manager and nickname gives a managed root the same shape as a slot snapshot.
    if (profile != null) {
      profile.remove("profiles007");
      profile.remove("playerNickname");
    }
    return profile;
  }

  /**
   * Lists up to 16 backups from offset, newest first, for the caller's active profile. A file that
   * throws in recoveryFile or recoveryProfile is counted in invalid; one without an onboarded
   * snapshot for this profile is skipped without counting. For 20 files, offset 0 gives files 0–15
   * and nextOffset 16, and offset 16 gives files 16–19 and nextOffset null.
   */
  String listRecovery(
    String profileId,
    long epoch,
    int offset
  ) {
    synchronized (LOCK) {
      try {
        Saved state = load();
        // Only a caller holding the current non-empty active profile id and epoch may look at
        // backups; revision is not compared.
        if (
          state == null ||
          profileId == null ||
          !profileId.equals(state.profileId) ||
          epoch != state.epoch ||
          profileId.isEmpty()
        ) return failure("conflict").toString();
        // Keeps offset + 16 far from int overflow. An offset past the end yields an empty page
        // with nextOffset null, since limit then equals the file count.
        if (offset < 0 || offset > 100_000)
          return failure("recovery_page_invalid").toString();
        File[] found = migrationDirectory.listFiles((directory, name) ->
          name.matches("[a-f0-9]{64}\\.json")
        );
        File[] files = found == null ? new File[0] : found;
        // Newest first, ties broken by name.
        Arrays.sort(files, (left, right) -> {
          int created = Long.compare(
            right.lastModified(),
            left.lastModified()
          );
          return created == 0
            ? left.getName().compareTo(right.getName())
            : created;
        });
        JSONArray entries = new JSONArray();
        int invalid = 0;
        int limit = Math.min(files.length, offset + 16);
        for (int index = offset; index < limit; index++) {
          try {
            String identifier = files[index].getName().substring(0, 64);
            Saved recovery = recoveryFile(identifier);
            JSONObject profile = recoveryProfile(recovery, profileId);
            if (profile == null || !profile.optBoolean("onboarded")) continue;
            // createdAt is the file modification time, the same value used for sorting. legacy
            // marks a backup of a bare snapshot without a manager.
            entries.put(
              new JSONObject()
                .put("id", identifier)
                .put("createdAt", files[index].lastModified())
                .put("coins", profile.optLong("coins"))
                .put(
                  "pets",
                  profile.optJSONArray("pets") == null
                    ? 0
                    : profile.getJSONArray("pets").length()
                )
                .put(
                  "legacy",
                  recovery.manager == null
                )
            );
          } catch (Exception ignored) {
            invalid++;
          }
        }
        // nextOffset is the index after this page while files remain, else JSON null.
        return new JSONObject()
          .put("ok", true)
          .put("entries", entries)
          .put("invalid", invalid)
          .put("nextOffset", limit < files.length
            ? limit : JSONObject.NULL)
          .toString();
      } catch (Exception error) {
        return failure(reason(error)).toString();
      }
    }
  }

  /**
   * Returns the caller's snapshot from one backup as text with its SHA-256, after the same profile
   * and epoch guard as listRecovery. The hash is taken over the stripped text, without the size
   * limit of stateHash.
   */
  String readRecovery(
    String profileId,
    long epoch,
    String identifier
  ) {
    synchronized (LOCK) {
      try {
        Saved state = load();
        if (
          state == null ||
          profileId == null ||
          !profileId.equals(state.profileId) ||
          epoch != state.epoch ||
          profileId.isEmpty()
        ) return failure("conflict").toString();
        Saved recovery = recoveryFile(identifier);
        JSONObject profile = recoveryProfile(recovery, profileId);
        if (profile == null)
          return failure("recovery_not_found").toString();
        String raw = profile.toString();
        return new JSONObject()
          .put("ok", true)
          .put("raw", raw)
          .put("hash", stateHashUnbounded(raw))
          .toString();
      } catch (Exception error) {
        return failure(reason(error)).toString();
      }
    }
  }

  /**
   * Binds one snapshot to this installation in place; it does nothing if the snapshot is already
   * bound here. The previous lineId and its parents become the new parents list, capped at 64 and
   * each required to be UUID-shaped. Title preferences are folded into lang and sound.music, both
   * online blocks are dropped, and a new _localSave04 gets a fresh lineId. Example: lineId A with
   * parents [B] becomes lineId C with parents [A, B].
   */
  private void migrateSnapshot(JSONObject save) throws Exception {
    String installation = installationId();
    if (boundHere(save, installation)) return;
    JSONObject old = save.optJSONObject("_localSave04");
    LinkedHashSet<String> parents = new LinkedHashSet<>();
    if (old != null) {
      String lineId = old.optString("lineId");
      // A malformed lineId is dropped quietly, whereas a malformed parent below aborts the
      // migration.
      if (lineId.matches("[a-f0-9-]{36}")) parents.add(lineId);
      JSONArray inherited = old.optJSONArray("parents");
      if (inherited != null) {
        for (int index = 0; index < inherited.length(); index++) {
          String parent = inherited.getString(index);
          if (!parent.matches("[a-f0-9-]{36}"))
            throw new Invalid("restore_lineage_invalid");
          parents.add(parent);
        }
      }
      if (parents.size() > 64) throw new Invalid("restore_lineage_limit");
    }
    // lang is copied only when it is de or en. music is copied only when it is a real boolean and
    // the save already has a sound object.
    JSONObject titlePreferences =
      save.optJSONObject("_onlineTitlePreferences0111");
    if (titlePreferences != null) {
      String language = titlePreferences.optString("lang");
      if ("de".equals(language) || "en".equals(language))
        save.put("lang", language);
      JSONObject audio = save.optJSONObject("sound");
      if (audio != null && titlePreferences.opt("music") instanceof Boolean)
        audio.put("music", titlePreferences.getBoolean("music"));
    }
    // After this, write refuses a regular write that keeps the _localSave04 block and brings
    // _onlineSync0111 back.
    save.remove("_onlineSync0111");
    save.remove("_onlineTitlePreferences0111");
    JSONObject local = new JSONObject()
      .put("schema", 1)
      .put(
        "lineId",
        UUID.randomUUID().toString()
      )
      .put("installationId", installation);
    if (!parents.isEmpty()) local.put("parents", new JSONArray(parents));
    save.put("_localSave04", local);
  }

  /**
   * Lowercase hex of SHA-256 over the UTF-8 bytes, two digits per byte, so 64 characters as
   * recoveryFile expects. Unlike stateHash it accepts any length.
   */
  private static String stateHashUnbounded(String raw)
    throws Exception {
    StringBuilder hex = new StringBuilder();
    for (byte value : MessageDigest.getInstance("SHA-256")
      .digest(raw.getBytes(StandardCharsets.UTF_8)))
      hex.append(String.format(Locale.ROOT, "%02x", value & 255));
    return hex.toString();
  }

  /**
   * Replaces the active profile's data with a caller-supplied bare snapshot while keeping the
   * current manager, nickname and awards. The replacement is checked for size, shape and private
   * keys, then given a fresh binding whose parents join both lineages. Epoch and extSeq each rise
   * by one, and the old text is backed up just before the write.
   */
  String restoreLocal(
    long revision,
    String profileId,
    long epoch,
    String replacementRaw
  ) {
    synchronized (LOCK) {
      try {
        Saved current = load();
        if (
          current == null ||
          current.manager == null ||
          current.profileId.isEmpty()
        ) return failure("profile_required").toString();
        if (
          revision != current.revision ||
          epoch != current.epoch ||
          !current.profileId.equals(profileId)
        ) return rejected("conflict", current).toString();
        // Both values grow by one below, so either one at the bound is refused.
        if (revision >= MAX_REVISION || epoch >= MAX_REVISION)
          return rejected("invalid_revision", current).toString();
        // Measured in UTF-8 bytes, the same unit snapshot uses.
        if (
          replacementRaw == null ||
          replacementRaw.getBytes(StandardCharsets.UTF_8).length
            > SNAPSHOT_BYTES
        ) return failure("snapshot_too_large").toString();
        Saved replacement = parse(replacementRaw);
        // A restore source must be a bare snapshot with a v field and pets and eggs arrays, never
        // a managed save.
        if (replacement.manager != null || !replacement.root.has("v") ||
          replacement.root.optJSONArray("pets") == null ||
          replacement.root.optJSONArray("eggs") == null)
          return failure("restore_snapshot_invalid").toString();
        JSONObject safe = new JSONObject(replacementRaw);
        // Any of these top-level keys stops the restore; nested occurrences are not inspected.
        for (String key : new String[] {
          "auth", "identity", "account", "credentials",
          "photos", "files", "photoData"
        }) if (safe.has(key))
          return failure("restore_private_data").toString();
        // Collects lineId and parents from the current root and then from the replacement, without
        // duplicates. More than 64 distinct ids, or any malformed parent, ends the restore.
        LinkedHashSet<String> lineage = new LinkedHashSet<>();
        for (JSONObject state : new JSONObject[] {
          current.root.optJSONObject("_localSave04"),
          safe.optJSONObject("_localSave04")
        }) {
          if (state == null) continue;
          String lineId = state.optString("lineId");
          if (lineId.matches("[a-f0-9-]{36}")) lineage.add(lineId);
          JSONArray inherited = state.optJSONArray("parents");
          if (inherited != null) for (int index = 0; index < inherited.length(); index++) {
            String parent = inherited.getString(index);
            if (!parent.matches("[a-f0-9-]{36}"))
              return failure("restore_lineage_invalid").toString();
            lineage.add(parent);
          }
        }
        if (lineage.size() > 64)
          return failure("restore_lineage_limit").toString();
        // Removing the incoming block makes migrateSnapshot create a new binding with a fresh
        // lineId, even if the source was bound here. Its parents are then set to the combined
        // lineage, even when empty.
        safe.remove("_localSave04");
        migrateSnapshot(safe);
        safe.getJSONObject("_localSave04")
          .put("parents", new JSONArray(lineage));
        // Current awards are merged over the restored ones key by key, so every award key in the
        // current save is kept and the current value wins on a shared key.
        JSONObject currentAwards =
          current.root.optJSONObject("_localAwards04");
        JSONObject restoredAwards =
          safe.optJSONObject("_localAwards04");
        if (currentAwards != null) {
          if (restoredAwards == null) restoredAwards = new JSONObject();
          Iterator<String> keys = currentAwards.keys();
          while (keys.hasNext()) {
            String key = keys.next();
            restoredAwards.put(key, currentAwards.get(key));
          }
          safe.put("_localAwards04", restoredAwards);
        }
        // The manager is copied with only the epoch raised, so slots and activeId stay as they
        // were. The nickname comes from the current root, which parse already matched to the
        // active slot.
        JSONObject manager = new JSONObject(current.manager.toString());
        manager.put("epoch", epoch + 1L);
        safe.put("profiles007", manager)
          .put("playerNickname", current.root.getString("playerNickname"))
          .put("extSeq", revision + 1L);
        String raw = safe.toString();
        parse(raw);
        // The backup of the current text is taken only after the new text validated.
        retain(current);
        persist(raw);
        return response(load()).toString();
      } catch (Exception error) {
        return failure(reason(error)).toString();
      }
    }
  }

  /**
   * Returns the stored state, or raw JSON null with zeros when there is no file. For a managed
   * save or a snapshot with v it adds localBindingRequired, which may create the installation id
   * on first use.
   */
  String read() {
    synchronized (LOCK) {
      try {
        Saved saved = load();
        JSONObject response = response(saved);
        if (saved != null && (saved.manager != null || saved.root.has("v")))
          response.put(
            "localBindingRequired",
            bindingRequired(saved, installationId())
          );
        return response.toString();
      } catch (Exception error) {
        return failure(reason(error)).toString();
      }
    }
  }

  /**
   * Writes the first save when no file exists. An existing file is answered with
   * already_initialized and its state, and the incoming text must parse as a bare snapshot.
   */
  String initialize(String incomingRaw) {
    synchronized (LOCK) {
      try {
        Saved current = load();
        if (current != null) return rejected("already_initialized", current).toString();
        Saved incoming = parse(incomingRaw);
        if (incoming.manager != null) return failure("legacy_required").toString();
        persist(incomingRaw);
        return response(incoming).toString();
      } catch (Exception error) {
        return failure(reason(error)).toString();
      }
    }
  }

  /**
   * Accepts a new save text that matches the current revision, profile id and epoch and has a
   * higher extSeq. With createsProfile the epoch must grow by exactly one. Otherwise the manager
   * and nickname must stay equal, and the sync queue may only gain one entry at its end. A bound
   * save must keep its binding unchanged, and an unbound one may not gain a binding here.
   */
  String write(
    long expectedRevision,
    String expectedProfileId,
    long expectedEpoch,
    String incomingRaw,
    boolean createsProfile
  ) {
    synchronized (LOCK) {
      try {
        Saved current = load();
        if (current == null) return failure("not_initialized").toString();
        if (
          expectedRevision != current.revision ||
          expectedEpoch != current.epoch ||
          expectedProfileId == null ||
          !expectedProfileId.equals(current.profileId)
        ) return rejected("conflict", current).toString();
        Saved incoming = parse(incomingRaw);
        // Any increase is accepted, for example from 7 to 9; only equal or lower revisions are
        // refused.
        if (incoming.revision <= current.revision)
          return rejected("revision_not_increased", current).toString();
        if (incoming.manager == null)
          return rejected("profile_required", current).toString();
        // Outside profile creation, a bound save must carry over a binding equal to the current
        // one under equal and stay free of the online sync block.
        if (
          current.root.has("_localSave04") && !createsProfile &&
          (!equal(
            current.root.opt("_localSave04"),
            incoming.root.opt("_localSave04")
          ) ||
            incoming.root.has("_onlineSync0111"))
        )
          return rejected("local_format_conflict", current).toString();
        // Binding is added only by migrateLocal or restoreLocal, never by a write.
        if (
          !current.root.has("_localSave04") &&
          incoming.root.has("_localSave04")
        )
          return rejected("migration_required", current).toString();
        // Example: with current epoch 4 the incoming manager must say 5. At MAX_REVISION no
        // further increase is possible.
        if (createsProfile) {
          if (
            current.epoch >= MAX_REVISION ||
            incoming.epoch != current.epoch + 1L
          ) return rejected("epoch_not_increased", current).toString();
        } else {
          if (current.manager == null || current.profileId.isEmpty())
            return rejected("profile_required", current).toString();
          // Switching or renaming profiles is reserved for createsProfile writes. equal compares
          // structure, so key order and 1 versus 1.0 do not matter.
          if (
            !equal(current.manager, incoming.manager) ||
            !equal(
              current.root.opt("playerNickname"),
              incoming.root.opt("playerNickname")
            )
          ) return rejected("profile_change_requires_manage", current).toString();
          JSONObject currentSync =
            current.root.optJSONObject("_onlineSync0111");
          JSONObject incomingSync =
            incoming.root.optJSONObject("_onlineSync0111");
          if (currentSync != null) {
            if (incomingSync == null)
              return rejected("sync_conflict", current).toString();
            // A regular write must leave these four fields exactly as they are.
            for (String field : new String[] {
              "playerId", "serverRevision",
              "acknowledgedSequence", "lastAck"
            }) if (!equal(currentSync.opt(field), incomingSync.opt(field)))
              return rejected("sync_conflict", current).toString();
            // A regular write may only append exactly one pending entry.
            JSONArray currentPending = currentSync.getJSONArray("pending");
            JSONArray incomingPending = incomingSync.getJSONArray("pending");
            // Example: a current queue of 2 entries needs exactly 3 incoming entries, the first 2
            // equal to the current ones in order.
            if (incomingPending.length() != currentPending.length() + 1)
              return rejected("sync_conflict", current).toString();
            for (int index = 0; index < currentPending.length(); index++)
              if (
                !equal(
                  currentPending.get(index),
                  incomingPending.get(index)
                )
              ) return rejected("sync_conflict", current).toString();
          }
        }
        persist(incomingRaw);
        return response(incoming).toString();
      } catch (Exception error) {
        return failure(reason(error)).toString();
      }
    }
  }

  /**
   * Replaces the save with a server-provided text whose extSeq is exactly one above the current
   * one and whose manager and nickname are unchanged. The new queue must be empty and reset. A
   * current queue, if any, must have nothing pending, belong to the same player unless it had no
   * owner, and not be ahead in server revision. Saves bound by _localSave04 are refused outright.
   */
  String adoptSync(
    long expectedRevision,
    String expectedProfileId,
    long expectedEpoch,
    String canonicalRaw
  ) {
    synchronized (LOCK) {
      try {
        Saved current = load();
        if (current == null) return failure("not_initialized").toString();
        if (current.root.has("_localSave04"))
          return rejected("local_save_requires_explicit_restore",
            current).toString();
        if (
          expectedRevision != current.revision ||
          expectedEpoch != current.epoch ||
          expectedProfileId == null ||
          !expectedProfileId.equals(current.profileId)
        ) return rejected("conflict", current).toString();
        Saved canonical = parse(canonicalRaw);
        // Example: at revision 12, only a canonical text with extSeq 13 is taken.
        if (
          current.manager == null || current.profileId.isEmpty() ||
          canonical.revision != current.revision + 1L ||
          !equal(current.manager, canonical.manager) ||
          !equal(
            current.root.opt("playerNickname"),
            canonical.root.opt("playerNickname")
          )
        ) return rejected("sync_adoption_binding", current).toString();
        JSONObject currentSync =
          current.root.optJSONObject("_onlineSync0111");
        JSONObject canonicalSync =
          canonical.root.optJSONObject("_onlineSync0111");
        // The adopted queue starts fresh: no pending entries, both sequences 0, and lastAck
        // present as JSON null; a missing lastAck fails too.
        if (
          canonicalSync == null ||
          canonicalSync.getJSONArray("pending").length() != 0 ||
          canonicalSync.getLong("localSequence") != 0 ||
          canonicalSync.getLong("acknowledgedSequence") != 0 ||
          canonicalSync.opt("lastAck") != JSONObject.NULL
        ) return rejected("sync_adoption_metadata", current).toString();
        if (currentSync != null) {
          if (currentSync.getJSONArray("pending").length() != 0)
            return rejected("sync_pending", current).toString();
          // A guest queue (playerId null) may be adopted by any player; an owned one only by the
          // same player.
          if (
            currentSync.opt("playerId") != JSONObject.NULL &&
            !equal(
              currentSync.opt("playerId"),
              canonicalSync.opt("playerId")
            )
          ) return rejected("sync_owner", current).toString();
          // For the same owner, including two guest queues, the server revision may stay or rise
          // but not fall.
          if (
            equal(
              currentSync.opt("playerId"),
              canonicalSync.opt("playerId")
            ) && canonicalSync.getLong("serverRevision") <
              currentSync.getLong("serverRevision")
          ) return rejected("sync_revision", current).toString();
        }
        persist(canonicalRaw);
        return response(load()).toString();
      } catch (Exception error) {
        return failure(reason(error)).toString();
      }
    }
  }

  /**
   * Same as the four-argument form without a verifier, so a new guest acknowledgement that reaches
   * the proof check fails with sync_guest_proof.
   */
  String acknowledgeSync(
    String expectedProfileId,
    long expectedEpoch,
    String ack
  ) {
    return acknowledgeSync(
      expectedProfileId,
      expectedEpoch,
      ack,
      null
    );
  }

  /**
   * Applies one server acknowledgement to the front of the pending queue. The ack must hold
   * exactly requestId, sequence, serverRevision, afterHash and playerId, match the queue owner and
   * the first pending entry, and pass the verifier for a guest queue. The entry is then removed,
   * and acknowledgedSequence, serverRevision and lastAck are updated. extSeq stays the same, and
   * revision is not compared.
   */
  String acknowledgeSync(
    String expectedProfileId,
    long expectedEpoch,
    String ack,
    GuestAckVerifier guestVerifier
  ) {
    synchronized (LOCK) {
      try {
        // The character limit is checked before parsing, so oversized input is refused without
        // being parsed.
        if (ack == null || ack.length() > 2_048)
          throw new Invalid("sync_ack_shape");
        Saved current = load();
        if (current == null) return failure("not_initialized").toString();
        if (
          expectedProfileId == null ||
          !expectedProfileId.equals(current.profileId) ||
          expectedEpoch != current.epoch
        ) return rejected("conflict", current).toString();
        JSONObject response = new JSONObject(ack);
        JSONObject sync = current.root.optJSONObject("_onlineSync0111");
        if (
          sync == null || response.length() != 5 ||
          !response.has("requestId") || !response.has("sequence") ||
          !response.has("serverRevision") || !response.has("afterHash") ||
          !response.has("playerId")
        ) throw new Invalid("sync_ack_shape");
        validateSync(sync);
        long sequence = integer(response.opt("sequence"), "sync_sequence");
        long serverRevision =
          integer(response.opt("serverRevision"), "sync_revision");
        if (!equal(sync.opt("playerId"), response.opt("playerId")))
          throw new Invalid("sync_owner");
        // A repeated acknowledgement is answered without changes.
        JSONObject previous = sync.optJSONObject("lastAck");
        if (previous != null && equal(previous, response))
          return response(current).toString();
        JSONArray pending = sync.getJSONArray("pending");
        if (pending.length() == 0) throw new Invalid("sync_ack_unknown");
        JSONObject first = pending.getJSONObject(0);
        // Example: with a first entry of sequence 5 and expectedRevision 10, only an ack with
        // sequence 5, the same requestId and afterHash, and serverRevision 11 is accepted.
        if (
          sequence != first.getLong("sequence") ||
          !first.getString("requestId").equals(response.getString("requestId")) ||
          !first.getString("afterHash").equals(response.getString("afterHash")) ||
          serverRevision != first.getLong("expectedRevision") + 1L
        ) throw new Invalid("sync_ack_binding");
        if (
          sync.opt("playerId") == JSONObject.NULL &&
          (
            guestVerifier == null ||
            !guestVerifier.accepts(expectedProfileId, response)
          )
        ) throw new Invalid("sync_guest_proof");
        // Removing the head keeps validateSync's rules. With acknowledged 4, revision 10 and
        // pending sequences 5 and 6, the ack leaves acknowledged 5, revision 11 and one entry with
        // sequence 6 and expectedRevision 11 = 11 + 0.
        pending.remove(0);
        sync.put("acknowledgedSequence", sequence)
          .put("serverRevision", serverRevision)
          .put("lastAck", response);
        validateSync(sync);
        // sync is a child of current.root, so the edits above are already part of this text.
        String updated = current.root.toString();
        parse(updated);
        persist(updated);
        return response(load()).toString();
      } catch (Exception error) {
        return failure(reason(error)).toString();
      }
    }
  }

  /**
   * Hash helper for callers: same output as stateHashUnbounded, but null or text over
   * SNAPSHOT_BYTES is refused with snapshot_too_large.
   */
  static String stateHash(String value) throws Exception {
    if (value == null ||
      value.getBytes(StandardCharsets.UTF_8).length > SNAPSHOT_BYTES)
      throw new Invalid("snapshot_too_large");
    StringBuilder hex = new StringBuilder();
    for (byte item : MessageDigest.getInstance("SHA-256")
      .digest(value.getBytes(StandardCharsets.UTF_8)))
      hex.append(String.format(Locale.ROOT, "%02x", item & 255));
    return hex.toString();
  }

  /**
   * Checks a sync block: at most 128 KiB, exactly seven keys with schema 1, and an owner that is
   * JSON null or a lowercase UUID. Revision and sequences must be whole numbers, and localSequence
   * − acknowledgedSequence must equal the pending count, at most 256. Each entry is numbered right
   * after the acknowledged one and expects a server revision in step with its position.
   */
  private static void validateSync(JSONObject sync) throws Exception {
    if (sync.toString().getBytes(StandardCharsets.UTF_8).length > 128 * 1024 ||
      sync.length() != 7 || sync.optInt("schema") != 1 ||
      !sync.has("playerId") || !sync.has("serverRevision") ||
      !sync.has("localSequence") || !sync.has("acknowledgedSequence") ||
      !sync.has("pending") || !sync.has("lastAck"))
      throw new Invalid("sync_metadata");
    Object owner = sync.opt("playerId");
    if (
      owner != JSONObject.NULL && (
        !(owner instanceof String) ||
          !((String) owner).matches(
            "[a-f0-9]{8}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{12}"
          )
      )
    ) throw new Invalid("sync_owner");
    long revision = integer(sync.opt("serverRevision"), "sync_revision");
    long latest = integer(sync.opt("localSequence"), "sync_sequence");
    long acknowledged =
      integer(sync.opt("acknowledgedSequence"), "sync_sequence");
    JSONArray pending = sync.optJSONArray("pending");
    // Example: acknowledged 4 and localSequence 6 require exactly 2 pending entries; acknowledged
    // 7 with localSequence 6 is refused.
    if (pending == null || pending.length() > 256 ||
      acknowledged > latest || pending.length() != latest - acknowledged)
      throw new Invalid("sync_sequence");
    // Guest entries carry an extra "undo" list.
    for (int index = 0; index < pending.length(); index++) {
      JSONObject entry = pending.getJSONObject(index);
      Object undo = entry.opt("undo");
      // Owned entries have exactly seven keys: sequence, expectedRevision, requestId, beforeHash,
      // afterHash, patch and cause. With acknowledged 4 and serverRevision 10, entry 0 must have
      // sequence 5 and expectedRevision 10, and entry 1 sequence 6 and expectedRevision 11.
      if (
        entry.length() != (owner == JSONObject.NULL ? 8 : 7) ||
        (owner == JSONObject.NULL && !(undo instanceof JSONArray)) ||
        integer(entry.opt("sequence"), "sync_sequence") !=
          acknowledged + index + 1L ||
        integer(entry.opt("expectedRevision"), "sync_revision") !=
          revision + index ||
        !entry.getString("requestId").matches(
          "[a-f0-9]{8}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{12}"
        ) || !entry.getString("beforeHash").matches("[a-f0-9]{64}") ||
        !entry.getString("afterHash").matches("[a-f0-9]{64}") ||
        !(entry.opt("patch") instanceof JSONArray) ||
        !(entry.opt("cause") instanceof JSONObject)
      ) throw new Invalid("sync_entry");
    }
  }

  /**
   * Reads the save through AtomicFile, refusing more than TOTAL_BYTES, decodes it strictly as
   * UTF-8 and parses it. Returns null only when neither the file nor its .bak or .new companions
   * exist. A companion without a readable file gives storage_unreadable instead of an empty store.
   */
  private Saved load() throws Exception {
    byte[] bytes;
    try (FileInputStream input = file.openRead()) {
      ByteArrayOutputStream buffer = new ByteArrayOutputStream();
      byte[] chunk = new byte[16_384];
      int count;
      while ((count = input.read(chunk)) != -1) {
        if (buffer.size() + count > TOTAL_BYTES)
          throw new Invalid("stored_save_too_large");
        buffer.write(chunk, 0, count);
      }
      bytes = buffer.toByteArray();
    } catch (FileNotFoundException missing) {
      if (
        file.getBaseFile().exists() ||
        new File(file.getBaseFile() + ".bak").exists() ||
        new File(file.getBaseFile() + ".new").exists()
      ) throw new Invalid("storage_unreadable");
      return null;
    }
    // REPORT makes malformed bytes throw instead of being replaced. That exception is not an
    // Invalid, so outside persist callers report it as storage_invalid.
    String raw = StandardCharsets.UTF_8
      .newDecoder()
      .onMalformedInput(CodingErrorAction.REPORT)
      .onUnmappableCharacter(CodingErrorAction.REPORT)
      .decode(ByteBuffer.wrap(bytes))
      .toString();
    // Every parse error, including a JSON library exception, is reported as stored_save_invalid.
    try {
      return parse(raw);
    } catch (Exception error) {
      throw new Invalid("stored_save_invalid");
    }
  }

  /**
   * Writes raw through AtomicFile with flush and fsync before the commit, then loads the file
   * again and requires the same text. Any failure on either side becomes storage_write_failed.
   */
  private void persist(String raw) throws Exception {
    FileOutputStream output = null;
    try {
      output = file.startWrite();
      output.write(raw.getBytes(StandardCharsets.UTF_8));
      output.flush();
      output.getFD().sync();
      file.finishWrite(output);
    } catch (Exception error) {
      if (output != null) file.failWrite(output);
      throw new Invalid("storage_write_failed");
    }
    // Read the committed file back and require the exact same content.
    try {
      Saved written = load();
      if (written == null || !raw.equals(written.raw))
        throw new Invalid("storage_write_failed");
    } catch (Exception error) {
      throw new Invalid("storage_write_failed");
    }
  }

  /**
   * Validates a complete save text and splits it into a Saved. Size is checked in characters
   * first, since each character takes at least one UTF-8 byte; stringShape then limits nesting
   * before the tokener runs, and the byte size is checked last. A root without profiles007 is a
   * bare snapshot. Otherwise the manager must have exactly schema 1, activeId, epoch and three
   * slots, each JSON null or an id, nickname and save triple.
   */
  static Saved parse(String raw) throws Exception {
    if (raw == null || raw.length() > TOTAL_BYTES)
      throw new Invalid("save_too_large");
    stringShape(raw);
    if (raw.getBytes(StandardCharsets.UTF_8).length > TOTAL_BYTES)
      throw new Invalid("save_too_large");
    JSONTokener tokener = new JSONTokener(raw);
    Object parsed = tokener.nextValue();
    // nextClean returning 0 means only whitespace follows the object, so trailing text such as a
    // second object is refused.
    if (!(parsed instanceof JSONObject) || tokener.nextClean() != '\0')
      throw new Invalid("invalid_json");
    JSONObject root = (JSONObject) parsed;
    // A missing extSeq counts as revision 0; a present one must be a whole number from 0 to
    // MAX_REVISION.
    long revision = root.has("extSeq")
      ? integer(root.opt("extSeq"), "invalid_revision")
      : 0L;
    Object rawManager = root.opt("profiles007");
    // opt gives Java null only when the key is absent. An explicit JSON null is not a JSONObject
    // and fails below as invalid_profiles.
    if (rawManager == null) {
      snapshot(root);
      return new Saved(raw, root, null, revision, "", 0L);
    }
    if (!(rawManager instanceof JSONObject))
      throw new Invalid("invalid_profiles");
    JSONObject manager = (JSONObject) rawManager;
    if (
      manager.length() != 4 ||
      !manager.has("schema") ||
      !manager.has("activeId") ||
      !manager.has("epoch") ||
      !manager.has("slots")
    ) throw new Invalid("invalid_profiles");
    if (integer(manager.opt("schema"), "invalid_schema") != 1L)
      throw new Invalid("invalid_schema");
    Object rawActive = manager.opt("activeId");
    if (!(rawActive instanceof String))
      throw new Invalid("invalid_active_id");
    String active = (String) rawActive;
    if (!active.isEmpty() && !id(active))
      throw new Invalid("invalid_active_id");
    long epoch = integer(manager.opt("epoch"), "invalid_epoch");
    JSONArray slots = manager.optJSONArray("slots");
    if (slots == null || slots.length() != 3)
      throw new Invalid("three_slots_required");
    Set<String> ids = new HashSet<>();
    int activeFound = 0;
    int usedSlots = 0;
    String activeName = "";
    for (int index = 0; index < 3; index++) {
      Object item = slots.opt(index);
      if (item == JSONObject.NULL) continue;
      if (!(item instanceof JSONObject))
        throw new Invalid("invalid_slot");
      JSONObject slot = (JSONObject) item;
      Object rawId = slot.opt("id");
      Object rawNickname = slot.opt("nickname");
      if (
        slot.length() != 3 ||
        !slot.has("id") ||
        !slot.has("nickname") ||
        !slot.has("save")
      ) throw new Invalid("invalid_slot");
      // ids.add returning false means the same id appears in two slots.
      if (
        !(rawId instanceof String) ||
        !id((String) rawId) ||
        !ids.add((String) rawId)
      ) throw new Invalid("invalid_slot_id");
      if (
        !(rawNickname instanceof String) ||
        !nickname((String) rawNickname)
      ) throw new Invalid("invalid_nickname");
      String nickname = (String) rawNickname;
      usedSlots++;
      if (!slot.has("save")) throw new Invalid("missing_snapshot");
      // The active profile lives in the root; only inactive slots hold a save.
      if (active.equals(rawId)) {
        activeFound++;
        activeName = nickname;
        if (slot.opt("save") != JSONObject.NULL)
          throw new Invalid("active_snapshot_must_be_null");
      } else {
        Object rawSave = slot.opt("save");
        if (!(rawSave instanceof JSONObject))
          throw new Invalid("inactive_snapshot_required");
        snapshot((JSONObject) rawSave);
      }
    }
    // With no active profile, every slot must be null and the root nickname empty. Otherwise
    // exactly one slot must carry the active id, and its nickname must equal the root's
    // playerNickname.
    if (active.isEmpty()) {
      if (usedSlots != 0) throw new Invalid("active_profile_required");
      if (!"".equals(root.opt("playerNickname")))
        throw new Invalid("nickname_mismatch");
    } else if (activeFound != 1 || 
      !activeName.equals(root.opt("playerNickname")))
      throw new Invalid("nickname_mismatch");
    // The root is checked as a snapshot without its manager key, which noNestedProfiles would
    // otherwise refuse.
    JSONObject rootSnapshot = new JSONObject();
    Iterator<String> keys = root.keys();
    while (keys.hasNext()) {
      String key = keys.next();
      if (!key.equals("profiles007")) rootSnapshot.put(key, root.get(key));
    }
    snapshot(rootSnapshot);
    return new Saved(
      raw,
      root,
      manager,
      revision,
      active,
      epoch
    );
  }

  /**
   * 1 to 48 ASCII letters, digits, underscores or hyphens.
   */
  private static boolean id(String value) {
    return value.matches("[A-Za-z0-9_-]{1,48}");
  }

  /**
   * Accepts NFC text of 1 to 14 code points with paired surrogates, none of the listed control or
   * formatting characters, only single ASCII spaces between other characters, and at least one
   * character counted below. For example, "Mia Max" passes.
   */
  static boolean nickname(String value) {
    if (
      !Normalizer.isNormalized(value, Normalizer.Form.NFC) ||
      value.codePointCount(0, value.length()) < 1 ||
      value.codePointCount(0, value.length()) > 14
    ) return false;
    // word starts true, so a leading space fails. It turns true after each space, so a second
    // space fails. It must be false at the end, so a trailing space fails. " Mia", "Mia " and "Mia
    // Max" are all refused.
    boolean word = true;
    boolean alphabetic = false;
    for (int index = 0; index < value.length();) {
      char unit = value.charAt(index);
      if (Character.isHighSurrogate(unit)) {
        if (
          index + 1 >= value.length() ||
          !Character.isLowSurrogate(value.charAt(index + 1))
        ) return false;
      } else if (Character.isLowSurrogate(unit)) return false;
      int code = value.codePointAt(index);
      // Control, invisible and bidirectional formatting characters are refused.
      if (
        Character.isISOControl(code) ||
        code == 0x061C ||
        code == 0x200B ||
        code == 0x200E ||
        code == 0x200F ||
        code == 0x2060 ||
        code == 0xFEFF ||
        code >= 0x202A && code <= 0x202E ||
        code >= 0x2066 && code <= 0x2069 ||
        code == 0x2028 ||
        code == 0x2029
      ) return false;
      // Only single ASCII spaces between visible characters are allowed.
      if (Character.isWhitespace(code) || Character.isSpaceChar(code)) {
        if (code != 0x0020 || word) return false;
        word = true;
      } else {
        word = false;
        int type = Character.getType(code);
        // In Java's type numbering, the range from DASH_PUNCTUATION to FINAL_QUOTE_PUNCTUATION
        // also takes in the math, currency, modifier and other symbol types, so "+++" counts as
        // having such a character.
        if (
          Character.isLetterOrDigit(code) ||
          type == Character.LETTER_NUMBER ||
          type == Character.OTHER_NUMBER ||
          type >= Character.DASH_PUNCTUATION &&
          type <= Character.FINAL_QUOTE_PUNCTUATION
        ) alphabetic = true;
      }
      index += Character.charCount(code);
    }
    return alphabetic && !word;
  }

  /**
   * Accepts a JSON number that is finite, between 0 and MAX_REVISION and whole, judged through its
   * double value, and returns its long value. Example: 3.0 gives 3, while 2.5, −1 or a numeric
   * string throw with the given reason.
   */
  private static long integer(Object value, String reason) throws Exception {
    if (!(value instanceof Number))
      throw new Invalid(reason);
    double number = ((Number) value).doubleValue();
    if (
      !Double.isFinite(number) ||
      number < 0 ||
      number > MAX_REVISION ||
      number != Math.floor(number)
    ) throw new Invalid(reason);
    return ((Number) value).longValue();
  }

  /**
   * Checks one profile snapshot: no profiles007 key within 48 levels, a valid sync block if
   * present, and at most SNAPSHOT_BYTES with that block removed. The queue metadata therefore
   * counts only against its own 128 KiB cap.
   */
  private static void snapshot(JSONObject root) throws Exception {
    noNestedProfiles(root, 0);
    JSONObject snapshot = root;
    if (root.has("_onlineSync0111")) {
      validateSync(root.getJSONObject("_onlineSync0111"));
      JSONObject stripped = new JSONObject(root.toString());
      stripped.remove("_onlineSync0111");
      snapshot = stripped;
    }
    if (
      snapshot.toString().getBytes(StandardCharsets.UTF_8).length >
        SNAPSHOT_BYTES
    ) throw new Invalid("snapshot_too_large");
  }

  /**
   * Depth grows by one per nested object or array; more than 48 gives json_too_deep.
   */
  private static void noNestedProfiles(Object value, int depth)
    throws Exception {
    if (depth > 48) throw new Invalid("json_too_deep");
    if (value instanceof JSONObject) {
      JSONObject object = (JSONObject) value;
      Iterator<String> keys = object.keys();
      while (keys.hasNext()) {
        String key = keys.next();
        if (key.equals("profiles007"))
          throw new Invalid("recursive_profiles");
        noNestedProfiles(object.get(key), depth + 1);
      }
    } else if (value instanceof JSONArray) {
      JSONArray array = (JSONArray) value;
      for (int index = 0; index < array.length(); index++)
        noNestedProfiles(array.get(index), depth + 1);
    }
  }

  // Checks surrogate pairs and bracket nesting before the JSON parser runs.
  private static void stringShape(String raw) throws Exception {
    boolean inString = false;
    boolean escaped = false;
    int depth = 0;
    for (int index = 0; index < raw.length(); index++) {
      char unit = raw.charAt(index);
      if (Character.isHighSurrogate(unit)) {
        index++;
        if (index >= raw.length() || !Character.isLowSurrogate(raw.charAt(index)))
          throw new Invalid("invalid_unicode");
        continue;
      }
      if (Character.isLowSurrogate(unit))
        throw new Invalid("invalid_unicode");
      // Brackets are counted only outside string literals, and the escaped flag keeps an escaped
      // quote inside the string. Example: {"a":"]"} ends at depth 0 and passes, while [[ ends at
      // depth 2 and fails.
      if (inString) {
        if (escaped) escaped = false;
        else if (unit == '\\') escaped = true;
        else if (unit == '"') inString = false;
      } else if (unit == '"') inString = true;
      else if (unit == '{' || unit == '[') {
        depth++;
        if (depth > 48) throw new Invalid("json_too_deep");
      } else if (unit == '}' || unit == ']') {
        depth--;
        if (depth < 0) throw new Invalid("invalid_json");
      }
    }
    if (inString || depth != 0) throw new Invalid("invalid_json");
  }

  /**
   * Structural JSON equality. Objects match when they have the same key count and each key's value
   * matches, regardless of order; arrays match element by element in order. Numbers match by
   * decimal value, so 1 and 1.0 are equal, and other values use equals.
   */
  static boolean equal(Object left, Object right) throws Exception {
    if (left == right) return true;
    if (left == null || right == null) return false;
    if (left instanceof JSONObject && right instanceof JSONObject) {
      JSONObject first = (JSONObject) left;
      JSONObject second = (JSONObject) right;
      if (first.length() != second.length()) return false;
      Iterator<String> keys = first.keys();
      while (keys.hasNext()) {
        String key = keys.next();
        if (
          !second.has(key) ||
          !equal(first.get(key), second.get(key))
        ) return false;
      }
      return true;
    }
    if (!(left instanceof JSONArray) || !(right instanceof JSONArray)) {
      if (
        left instanceof Number &&
        right instanceof Number
      )
        return new BigDecimal(left.toString())
          .compareTo(new BigDecimal(right.toString())) == 0;
      return left.equals(right);
    }
    JSONArray first = (JSONArray) left;
    JSONArray second = (JSONArray) right;
    if (first.length() != second.length()) return false;
    for (int index = 0; index < first.length(); index++)
      if (!equal(first.get(index), second.get(index))) return false;
    return true;
  }

  /**
   * Success reply with the stored state. For null it reports raw JSON null, revision 0, empty
   * profileId and epoch 0.
   */
  private static JSONObject response(Saved saved) throws Exception {
    JSONObject response = new JSONObject();
    response
      .put("ok", true)
      .put("raw", saved == null ? JSONObject.NULL : saved.raw)
      .put("revision", saved == null ? 0L : saved.revision)
      .put(
        "profileId",
        saved == null ? "" : saved.profileId
      )
      .put("epoch", saved == null ? 0L : saved.epoch);
    return response;
  }

  /**
   * Failure reply that still carries the latest revision, profileId and epoch, so the caller can
   * retry against them, but not the raw text.
   */
  private static JSONObject rejected(String reason, Saved latest)
    throws Exception {
    JSONObject response = response(latest);
    response.put("ok", false).put("reason", reason).remove("raw");
    return response;
  }

  /**
   * Failure without state: only ok false and reason. The catch only satisfies the checked
   * exception declared by put.
   */
  static JSONObject failure(String reason) {
    JSONObject response = new JSONObject();
    try {
      response.put("ok", false).put("reason", reason);
    } catch (Exception ignored) {}
    return response;
  }

  /**
   * Invalid messages become the reply reasons; any other exception, such as a JSON or I/O error,
   * becomes storage_invalid.
   */
  private static String reason(Exception error) {
    return error instanceof Invalid ? error.getMessage() : "storage_invalid";
  }

  /**
   * Checked exception whose message is the reason string placed in replies.
   */
  private static final class Invalid extends Exception {
    Invalid(String reason) {
      super(reason);
    }
  }
}
