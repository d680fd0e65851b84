/*
 * Persists offline progress for each profile as one JSON record plus a journal of numbered chunk
 * files, all written through AtomicFile under one class-wide lock. The main record is checked only
 * for schema, a matching profileId and the absence of credential keys. Chunks are bound to a
 * journal id and an index and are written once. An identical resend succeeds without writing,
 * while different content is rejected. writeChunk returns a SHA-256 of the chunk text so the
 * caller can confirm what was kept.
 */
package de.midedor.petapp;

import android.content.Context;
import android.util.AtomicFile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;

import org.json.JSONObject;

final class OfflineProgressStore {
    /**
     * Separate from ProfileStore007's lock, so this store serializes only with itself; writeChunk
     * re-entering it through readChunk is allowed.
     */
    private static final Object LOCK = new Object();
    private static final int LIMIT = 8 << 20;
    private final File root;

    OfflineProgressStore(Context context) {
        root = new File(context.getFilesDir(), "offline-progress-0111");
    }

    private AtomicFile file(String profileId) throws Exception {
        // Ids of 1 to 48 letters, digits, underscores or hyphens keep profileId + ".json" inside
        // root.
        if (!profileId.matches("[A-Za-z0-9_-]{1,48}")) throw new Exception("OFFLINE_PROFILE");
        if (!root.isDirectory() && !root.mkdirs()) throw new Exception("OFFLINE_STORAGE");
        File file = new File(root, profileId + ".json");
        if (!file.getCanonicalFile().getParentFile().equals(root.getCanonicalFile())) throw new Exception("OFFLINE_PATH");
        return new AtomicFile(file);
    }

    String read(String profileId) throws Exception {
        synchronized (LOCK) {
            AtomicFile file = file(profileId);
            // Returns the string "null" when neither the file nor an AtomicFile backup exists.
            if (!file.getBaseFile().exists() && !new File(file.getBaseFile() + ".bak").exists()) return "null";
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            try (FileInputStream input = file.openRead()) {
                byte[] buffer = new byte[65536];
                int count;
                while ((count = input.read(buffer)) != -1) {
                    if (output.size() + count > LIMIT) throw new Exception("OFFLINE_SIZE");
                    output.write(buffer, 0, count);
                }
            }
            String text = new String(output.toByteArray(), StandardCharsets.UTF_8);
            // Only checks that the content parses as a JSON object; the parsed result is discarded
            // and the text is returned as read.
            new JSONObject(text);
            return text;
        }
    }

    boolean write(String profileId, String text) throws Exception {
        synchronized (LOCK) {
            // The character count is checked first as a cheap reject, since the UTF-8 byte length
            // is never smaller than it.
            if (text == null || text.length() > LIMIT
                    || text.getBytes(StandardCharsets.UTF_8).length > LIMIT) throw new Exception("OFFLINE_SIZE");
            JSONObject root = new JSONObject(text);
            if (root.getInt("schema") != 1 || !profileId.equals(root.getString("profileId"))
                    || root.has("accessToken") || root.has("refreshToken") || root.has("password"))
                throw new Exception("OFFLINE_RECORD");
            AtomicFile file = file(profileId);
            FileOutputStream output = null;
            try {
                output = file.startWrite();
                output.write(text.getBytes(StandardCharsets.UTF_8));
                output.getFD().sync();
                file.finishWrite(output);
                return true;
            } catch (Throwable error) {
                if (output != null) file.failWrite(output);
                throw error;
            }
        }
    }

    // Jeder Journal-Abschnitt liegt in einer eigenen Datei unter <profil>-games/<journalId>/.
    private AtomicFile chunk(String profileId, String journalId, int chunkIndex) throws Exception {
        // Called only for its checks: it rejects a bad profileId and creates the root directory,
        // and the returned file is unused.
        file(profileId);
        // journalId must be a lowercase hyphenated UUID, and chunkIndex must lie from 0 to 100000.
        if (!journalId.matches("[a-f0-9]{8}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{12}")
                || chunkIndex < 0 || chunkIndex > 100000)
            throw new Exception("OFFLINE_JOURNAL_BINDING");
        File directory = new File(root, profileId + "-games/" + journalId);
        if (!directory.isDirectory() && !directory.mkdirs()) throw new Exception("OFFLINE_STORAGE");
        // The trailing separator stops a sibling directory whose name merely starts with root's
        // name from passing.
        if (!directory.getCanonicalPath().startsWith(root.getCanonicalPath() + File.separator))
            throw new Exception("OFFLINE_PATH");
        // Zero-padded names keep chunks in index order: index 42 becomes 000042.json, and 100000
        // still fits six digits.
        return new AtomicFile(new File(directory, String.format(Locale.ROOT, "%06d.json", chunkIndex)));
    }

    String readChunk(String profileId, String journalId, int chunkIndex) throws Exception {
        synchronized (LOCK) {
            AtomicFile file = chunk(profileId, journalId, chunkIndex);
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            // openRead throws when the chunk was never written, so a missing chunk is an error
            // rather than empty text.
            try (FileInputStream input = file.openRead()) {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = input.read(buffer)) != -1) {
                    // Chunks are capped at 256 KiB (262,144 bytes), checked before each append.
                    if (output.size() + count > 256 * 1024) throw new Exception("OFFLINE_CHUNK_SIZE");
                    output.write(buffer, 0, count);
                }
            }
            return new String(output.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    String writeChunk(String profileId, String journalId, int chunkIndex, String text) throws Exception {
        synchronized (LOCK) {
            if (text == null || text.length() > 256 * 1024
                    || text.getBytes(StandardCharsets.UTF_8).length > 256 * 1024)
                throw new Exception("OFFLINE_CHUNK_SIZE");
            JSONObject root = new JSONObject(text);
            // The chunk must name the same journal and index it is stored under.
            if (!journalId.equals(root.getString("journalId"))
                    || chunkIndex != root.getInt("chunkIndex"))
                throw new Exception("OFFLINE_CHUNK_BINDING");
            AtomicFile file = chunk(profileId, journalId, chunkIndex);
            // An existing chunk is never rewritten: the same text counts as a replay and succeeds,
            // while any difference throws OFFLINE_CHUNK_CONFLICT.
            boolean replayed = file.getBaseFile().exists() || new File(file.getBaseFile() + ".bak").exists();
            if (replayed && !readChunk(profileId, journalId, chunkIndex).equals(text))
                throw new Exception("OFFLINE_CHUNK_CONFLICT");
            if (!replayed) {
                FileOutputStream output = null;
                try {
                    output = file.startWrite();
                    output.write(text.getBytes(StandardCharsets.UTF_8));
                    output.getFD().sync();
                    file.finishWrite(output);
                } catch (Throwable error) {
                    if (output != null) file.failWrite(output);
                    throw error;
                }
            }
            StringBuilder digest = new StringBuilder();
            for (byte value : MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8)))
                digest.append(String.format(Locale.ROOT, "%02x", value & 255));
            // The digest covers the submitted text, which on a replay equals the stored text.
            return new JSONObject().put("ok", true).put("chunkIndex", chunkIndex)
                    .put("sha256", digest.toString()).put("replayed", replayed).toString();
        }
    }
}
