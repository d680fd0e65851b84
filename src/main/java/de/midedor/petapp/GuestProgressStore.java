/*
 * Keeps one JSON progress record per guest profile in the app's no-backup files area, writes it
 * atomically, and checks it both when it is saved and when it is loaded. Reads and writes hold the
 * same lock object as ProfileStore007. A write can therefore read the current profile and the
 * stored record and then replace the file without another thread interleaving. Schema-3
 * checkpoints are only accepted when their revision and state hash line up with the profile's
 * online sync state. acknowledges later tests whether a server acknowledgement matches what was
 * stored.
 */
package de.midedor.petapp;

import android.content.Context;
import android.util.AtomicFile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;

final class GuestProgressStore {
    /**
     * Shared with ProfileStore007 so both stores serialize on one monitor; write and acknowledges
     * call read while already holding it, which Java's reentrant monitors allow.
     */
    private static final Object LOCK = ProfileStore007.LOCK;
    /**
     * 8 << 20 is 8,388,608 bytes (8 MiB), the cap for both a stored file and an incoming text.
     */
    private static final int LIMIT = 8 << 20;
    private final File root;
    private final ProfileStore007 profileStore;

    GuestProgressStore(Context context) {
        root = new File(context.getNoBackupFilesDir(), "guest-progress-0111");
        profileStore = new ProfileStore007(context);
    }

    private AtomicFile file(String profileId) throws Exception {
        // The id pattern admits no dots or slashes, so the file name cannot leave the directory;
        // null is rejected here as well.
        if (profileId == null || !profileId.matches("[A-Za-z0-9_-]{1,48}")) throw new Exception("GUEST_PROFILE");
        if (!root.isDirectory() && !root.mkdirs()) throw new Exception("GUEST_STORAGE");
        File file = new File(root, profileId + ".json");
        // The canonical comparison catches any remaining escape, such as through a symlink, by
        // requiring the resolved parent to be the store directory itself.
        if (!file.getCanonicalFile().getParentFile().equals(root.getCanonicalFile())) throw new Exception("GUEST_PATH");
        return new AtomicFile(file);
    }

    String read(String profileId) throws Exception {
        synchronized (LOCK) {
            AtomicFile file = file(profileId);
            // The literal string "null" signals that no record exists; a leftover .bak on its own
            // still counts as present, because AtomicFile.openRead restores it.
            if (!file.getBaseFile().exists() && !new File(file.getBaseFile() + ".bak").exists()) return "null";
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            try (FileInputStream input = file.openRead()) {
                byte[] buffer = new byte[65536];
                int count;
                while ((count = input.read(buffer)) != -1) {
                    // The check runs before each append, so reading stops as soon as the total
                    // would pass LIMIT instead of buffering an oversized file.
                    if (output.size() + count > LIMIT) throw new Exception("GUEST_SIZE");
                    output.write(buffer, 0, count);
                }
            }
            String text = new String(output.toByteArray(), StandardCharsets.UTF_8);
            // Stored content is revalidated on every read, so a damaged or altered file makes read
            // throw rather than return it.
            validate(profileId, text);
            return text;
        }
    }

    private void validate(String profileId, String text) throws Exception {
        // Every record needs schema 1, the same profileId as its file name, and a checkpoint. It
        // must carry none of the keys accessToken, refreshToken or password.
        JSONObject root = new JSONObject(text);
        if (root.getInt("schema") != 1 || !profileId.equals(root.getString("profileId"))
                || !root.has("checkpoint") || root.has("accessToken") || root.has("refreshToken")
                || root.has("password")) throw new Exception("GUEST_RECORD");
        JSONObject checkpoint = root.getJSONObject("checkpoint");
        // optInt gives 0 when schema is missing, so such a checkpoint falls through to the
        // schema-2 check, where getInt throws.
        if (checkpoint.optInt("schema") == 3) {
            Object revision = checkpoint.opt("revision");
            // Schema 3 is strict: the record has exactly its three keys and the checkpoint exactly
            // its seven named keys. Revision must be an integral number from 0 to 2147483646; 5.5
            // fails because it differs from its long value 5. Both hashes must be 64 lowercase hex
            // digits, and the whole checkpoint may be at most 8192 UTF-8 bytes.
            if (root.length() != 3 || checkpoint.length() != 7 || !(revision instanceof Number)
                    || !Double.isFinite(((Number) revision).doubleValue())
                    || ((Number) revision).doubleValue() != ((Number) revision).longValue()
                    || ((Number) revision).longValue() < 0
                    || ((Number) revision).longValue() > 2147483646
                    || !checkpoint.getString("stateHash").matches("[a-f0-9]{64}")
                    || !checkpoint.getString("signature").matches("[a-f0-9]{64}")
                    || checkpoint.getString("timeZone").length() > 100
                    || !checkpoint.has("receipt") || !checkpoint.has("followUp")
                    || checkpoint.toString().getBytes(StandardCharsets.UTF_8).length > 8192) {
                throw new Exception("GUEST_CHECKPOINT");
            }
            return;
        }
        // Any other checkpoint must be schema 2 with a 24-hex-digit iv (12 bytes), a 32-hex-digit
        // tag (16 bytes) and data of 1 to 2,800,000 letters, digits, underscores or hyphens. The
        // record's key count is not limited in this branch.
        if (checkpoint.getInt("schema") != 2 || !checkpoint.getString("iv").matches("[a-f0-9]{24}")
                || !checkpoint.getString("tag").matches("[a-f0-9]{32}")
                || !checkpoint.getString("data").matches("[A-Za-z0-9_-]{1,2800000}")) {
            throw new Exception("GUEST_CHECKPOINT");
        }
    }

    boolean write(String profileId, String text) throws Exception {
        synchronized (LOCK) {
            // Character count is tested first because UTF-8 never needs fewer bytes than chars, so
            // an overlong string is rejected before it is encoded.
            if (text == null || text.length() > LIMIT || text.getBytes(StandardCharsets.UTF_8).length > LIMIT)
                throw new Exception("GUEST_SIZE");
            validate(profileId, text);
            JSONObject checkpoint = new JSONObject(text).getJSONObject("checkpoint");
            // Only schema-3 checkpoints are tied to the profile's sync state; schema-2 records go
            // straight to the file write.
            if (checkpoint.optInt("schema") == 3) {
                JSONObject profile = new JSONObject(profileStore.read());
                // The guest record must belong to the profile that ProfileStore007 currently
                // reports as ok.
                if (!profile.optBoolean("ok") || !profileId.equals(profile.optString("profileId")))
                    throw new Exception("GUEST_PROFILE");
                JSONObject save = new JSONObject(profile.getString("raw"));
                JSONObject state = save.getJSONObject("_onlineSync0111");
                // opt returns Java null for a missing key, which also differs from
                // JSONObject.NULL, so playerId must be present and explicitly JSON null.
                if (state.opt("playerId") != JSONObject.NULL) throw new Exception("GUEST_PROFILE");
                long server = state.getLong("serverRevision");
                long revision = checkpoint.getLong("revision");
                // Only the acknowledged server revision or the next one is allowed: with
                // serverRevision 4, revisions 4 and 5 pass, while 3 or 6 throw.
                if (revision < server || revision > server + 1) throw new Exception("GUEST_PROOF_REVISION");
                String current = read(profileId);
                // Refuses to replace a stored schema-3 checkpoint with an older revision; an equal
                // revision may overwrite it.
                if (!"null".equals(current)) {
                    JSONObject existing = new JSONObject(current).getJSONObject("checkpoint");
                    if (existing.optInt("schema") == 3 && existing.getLong("revision") > revision)
                        throw new Exception("GUEST_PROOF_REVISION");
                }
                JSONArray pending = state.getJSONArray("pending");
                // For revision == server, the expected hash is the first pending request's
                // beforeHash, otherwise lastAck's afterHash, otherwise null, which skips the hash
                // check. The next-revision case is settled below.
                String allowed = revision == server + 1
                        ? null : pending.length() > 0 ? pending.getJSONObject(0).getString("beforeHash")
                        : state.optJSONObject("lastAck") == null ? null : state.getJSONObject("lastAck").getString("afterHash");
                if (revision == server + 1) {
                    // Advancing one revision needs a pending request whose receipt response
                    // matches it: same requestId and sequence, serverRevision equal to the new
                    // revision, and playerId JSON null. The expected hash then becomes that
                    // request's afterHash.
                    if (pending.length() == 0) throw new Exception("GUEST_PROOF_REVISION");
                    JSONObject request = pending.getJSONObject(0);
                    JSONObject ack = checkpoint.getJSONObject("receipt").getJSONObject("response");
                    if (!request.getString("requestId").equals(ack.getString("requestId"))
                            || request.getLong("sequence") != ack.getLong("sequence")
                            || ack.getLong("serverRevision") != revision || ack.opt("playerId") != JSONObject.NULL)
                        throw new Exception("GUEST_PROOF_REVISION");
                    allowed = request.getString("afterHash");
                }
                if (allowed != null && !allowed.equals(checkpoint.getString("stateHash")))
                    throw new Exception("GUEST_PROOF_HASH");
            }
            // The new bytes go through startWrite, are synced to disk, and are committed only by
            // finishWrite. Any error, even a non-Exception Throwable, makes failWrite discard them
            // and is then rethrown.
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

    /**
     * True only when the stored checkpoint is schema 3 and its revision, stateHash and stored
     * receipt response all match the acknowledgement. When there is no record, read returns
     * "null", which new JSONObject rejects, so that case yields false like any other failure.
     */
    boolean acknowledges(String profileId, JSONObject acknowledgement) {
        synchronized (LOCK) {
            try {
                JSONObject checkpoint = new JSONObject(read(profileId)).getJSONObject("checkpoint");
                return checkpoint.getInt("schema") == 3
                        && checkpoint.getLong("revision") == acknowledgement.getLong("serverRevision")
                        && checkpoint.getString("stateHash").equals(acknowledgement.getString("afterHash"))
                        && ProfileStore007.equal(checkpoint.getJSONObject("receipt").getJSONObject("response"), acknowledgement);
            } catch (Exception ignored) {
                return false;
            }
        }
    }
}
