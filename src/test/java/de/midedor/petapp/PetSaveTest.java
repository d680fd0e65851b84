/*
 * Robolectric tests for the save bridge the main WebView exposes as PetSaveBridge007, with the
 * online-identity bridge and the app bridge, all driven through JSON strings. Each test gets a
 * freshly launched activity from start(). It marks the page trusted with StartApp.pageStarted,
 * then calls bridge methods that answer JSON carrying either ok or a reason. The helpers build
 * save documents as single-quoted text converted by j, so managed, sync, entry and ack nest into
 * one another. Most calls must pass the current revision, profile id and epoch, and boundSave
 * leaves revision 2 and epoch 1 for later steps.
 */
package de.midedor.petapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PetSaveTest {
    /**
     * A JSON string literal with its quotes, so it drops straight into sync and ack as the
     * playerId; the bare text "null" is used instead for a guest owner.
     */
    static final String U = "'22222222-2222-4222-8222-222222222222'";
    /**
     * The requestId shared by entry and ack, so an ack names the same request as the pending
     * entry.
     */
    static final String R = "11111111-1111-4111-8111-111111111111";
    /**
     * Asset URL prefix; index.html under it is the page the main bridge accepts, and overlay.html
     * and lock.html are used to show refusals.
     */
    static final String A = "file:///android_asset/";
    /**
     * 64 characters used as afterHash in both entry and ack; a guest proof is accepted only when
     * its stateHash equals this value.
     */
    static final String H1 = "a".repeat(64);
    /**
     * A version-1 save with no profiles; initialize takes it, and P2 nests it as the inactive
     * slot's snapshot.
     */
    static final String LEGACY = j("{'v':1,'onboarded':true,'pets':[],'eggs':[],'coins':5}");
    static final String P2 = j("{'id':'p2','nickname':'Bo','save':" + LEGACY + "}");
    MainActivity activity;
    WebView web;
    ProfileStoreBridge007 save;

    /**
     * Every single quote becomes a double quote, so a value built with j cannot contain an
     * apostrophe.
     */
    static String j(String text) { return text.replace('\'', '"'); }

    static JSONObject o(String json) throws Exception { return new JSONObject(json); }

    /**
     * Gives "" when the answer has no reason member, so a successful answer compares unequal to
     * any reason.
     */
    static String reason(String json) throws Exception { return o(json).optString("reason"); }

    /**
     * Hashes the UTF-8 bytes with the same helper the tests compare stateHash and recovery ids
     * against.
     */
    static String sha(String text) throws Exception {
        return TestHost.sha256(text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Fails with the whole answer as the message when ok is false; otherwise returns the parsed
     * answer.
     */
    static JSONObject ok(String json) throws Exception {
        assertTrue(json, o(json).getBoolean("ok"));
        return o(json);
    }

    /** Active profile p1 "Mia"; more: extra members; slot2: the second slot. */
    static String managed(long seq, long epoch, int coins, String more, String slot2) {
        // seq fills extSeq and epoch the profiles007 epoch, and the third slot is always null.
        // more is spliced right after extSeq, so it must start with a comma, as sync's output
        // does. Example: managed(1, 1, 5, "", P2) gives coins 5, extSeq 1, active p1 with save
        // null, then p2 holding LEGACY.
        return j("{'v':1,'onboarded':true,'pets':[],'eggs':[],'coins':" + coins + ",'extSeq':" + seq
            + more + ",'playerNickname':'Mia','profiles007':{'schema':1,'activeId':'p1','epoch':"
            + epoch + ",'slots':[{'id':'p1','nickname':'Mia','save':null}," + slot2 + ",null]}}");
    }

    /**
     * owner is raw JSON (U or "null") and pending holds entry strings; the result starts with a
     * comma so it can be passed to managed as more.
     */
    static String sync(String owner, long server, long local, String pending) {
        return j(",'_onlineSync0111':{'schema':1,'playerId':" + owner + ",'serverRevision':"
            + server
            + ",'localSequence':" + local + ",'acknowledgedSequence':0,'pending':[" + pending
            + "],'lastAck':null}");
    }

    /**
     * One pending change with sequence 1 and an all-zero beforeHash; only guest entries carry an
     * undo list.
     */
    static String entry(long expected, boolean guest) {
        return j("{'sequence':1,'expectedRevision':" + expected + ",'requestId':'" + R
            + "','beforeHash':'" + "0".repeat(64) + "','afterHash':'" + H1
            + "','patch':[],'cause':{}" + (guest ? ",'undo':[]" : "") + "}");
    }

    /**
     * A server answer for sequence 1 that moves serverRevision to server; it repeats R and H1 so
     * it matches entry.
     */
    static String ack(long server, String owner) {
        return j("{'requestId':'" + R + "','sequence':1,'serverRevision':" + server
            + ",'afterHash':'" + H1 + "','playerId':" + owner + "}");
    }

    /**
     * Binding adds _localSave04.installationId; this throws if the save was never bound.
     */
    static String installation(JSONObject save) throws Exception {
        return save.getJSONObject("_localSave04").getString("installationId");
    }

    @Before
    public void start() {
        // Each test starts from a new activity, and the bridge is the instance registered on the
        // main WebView.
        activity = StartApp.launch("120.0.6099.43").get();
        web = StartApp.mainWebView(activity);
        save = (ProfileStoreBridge007) shadowOf(web).getJavascriptInterface("PetSaveBridge007");
    }

    /** Initialize, create p1 with an inactive p2, bind both (revision 2, epoch 1). */
    String boundSave() throws Exception {
        // Without this the bridge treats the document as untrusted and refuses every call.
        StartApp.pageStarted(web);
        ok(save.initialize(LEGACY));
        // Revision 0, empty profile and epoch 0 create the profile set from LEGACY; the stored
        // revision becomes 1.
        ok(save.manage(0, "", 0, managed(1, 1, 5, "", P2)));
        // Binding raises extSeq from 1 to 2 and adds _localSave04 to the save and to the inactive
        // p2 snapshot.
        return ok(save.migrateLocal(1, "p1", 1)).getString("raw");
    }

    @Test
    public void job2_keepsTheSaveOnlyForTheTrustedPage() throws Exception {
        // Before pageStarted even a read is refused.
        assertEquals("untrusted_document", reason(save.read()));
        StartApp.pageStarted(web);
        // Trusted but not initialized: raw is JSON null rather than an error.
        assertEquals(JSONObject.NULL, ok(save.read()).get("raw"));
        assertEquals(0, ok(save.initialize(LEGACY)).getLong("revision"));
        JSONObject created = ok(save.manage(0, "", 0, managed(1, 1, 5, "", "null")));
        assertEquals("p1", created.getString("profileId"));
        assertEquals(1, created.getLong("epoch"));
        String next = managed(2, 1, 9, "", "null");
        // The write names the current revision 1, profile p1 and epoch 1, and the answer reports
        // revision 2.
        assertEquals(2, ok(save.write(1, "p1", 1, next)).getLong("revision"));
        JSONObject read = ok(save.read());
        assertEquals(next, read.getString("raw"));
        // This save was written without migrateLocal, so it is still reported as needing local
        // binding.
        assertTrue(read.getBoolean("localBindingRequired"));
        assertEquals(sha(next), save.stateHash(next));

        WebViewClient client = shadowOf(web).getWebViewClient();
        // Returning true blocks the foreign navigation; from then on writes are refused and
        // stateHash answers "".
        assertTrue(client.shouldOverrideUrlLoading(web, "https://elsewhere.example/"));
        assertEquals("untrusted_document", reason(save.write(2, "p1", 1, next)));
        assertEquals("", save.stateHash(next));
        // The asset index page loads normally and onPageStarted for it restores trust, with
        // revision 2 kept. overlay.html under the same prefix is refused by the main bridge.
        assertFalse(client.shouldOverrideUrlLoading(web, A + "index.html"));
        client.onPageStarted(web, A + "index.html", null);
        assertEquals(2, ok(save.read()).getLong("revision"));
        client.onPageStarted(web, A + "overlay.html", null);
        assertEquals("untrusted_document", reason(save.read()));
    }

    @Test
    public void job3_bindsTheSaveAndRecoversTheOlderOne() throws Exception {
        JSONObject bound = o(boundSave());
        assertEquals(2, bound.getLong("extSeq"));
        String here = installation(bound);
        // The inactive p2 snapshot carries the same installationId as the active save.
        assertEquals(here, installation(bound.getJSONObject("profiles007").getJSONArray("slots")
            .getJSONObject(1).getJSONObject("save")));
        assertFalse(ok(save.read()).getBoolean("localBindingRequired"));

        // listRecovery(profile, epoch, 0) finds one entry, the save from before binding, whose id
        // is the SHA-256 of the exact text passed to manage.
        JSONArray entries = ok(save.listRecovery("p1", 1, 0)).getJSONArray("entries");
        assertEquals(1, entries.length());
        String id = entries.getJSONObject(0).getString("id");
        assertEquals(sha(managed(1, 1, 5, "", P2)), id);
        JSONObject recovery = ok(save.readRecovery("p1", 1, id));
        String old = recovery.getString("raw");
        assertEquals(sha(old), recovery.getString("hash"));

        // Revision 2 becomes 3, with coins set to 0 and extSeq raised to 3.
        ok(save.write(2, "p1", 1, new JSONObject(bound.toString()).put("coins", 0).put("extSeq", 3)
            .toString()));
        // Restoring at revision 3 gives revision 4 and raises the epoch to 2. The old coins (5)
        // return, but the current installationId is kept, and the bound save's lineId becomes the
        // first parent.
        JSONObject restored = ok(save.restoreLocal(3, "p1", 1, old));
        assertEquals(4, restored.getLong("revision"));
        assertEquals(2, restored.getLong("epoch"));
        JSONObject raw = o(restored.getString("raw"));
        assertEquals(5, raw.getInt("coins"));
        assertEquals(here, installation(raw));
        assertEquals(bound.getJSONObject("_localSave04").getString("lineId"),
            raw.getJSONObject("_localSave04").getJSONArray("parents").getString(0));
        // The new epoch 2 must be passed, and two recovery entries are now listed.
        assertEquals(2, ok(save.listRecovery("p1", 2, 0)).getJSONArray("entries").length());
    }

    @Test
    public void job4_acknowledgesGuestWithProofAndOwnedEntriesAndAdopts() throws Exception {
        StartApp.pageStarted(web);
        OnlineIdentityBridge online = (OnlineIdentityBridge)
            shadowOf(web).getJavascriptInterface("PetOnlineIdentity");
        save.initialize(LEGACY);
        // Guest save: owner null, serverRevision 12, one pending guest entry expecting revision
        // 12.
        ok(save.manage(0, "", 0, managed(1, 1, 5, sync("null", 12, 1, entry(12, true)), "null")));
        // A guest ack without a stored proof is refused.
        assertEquals("sync_guest_proof", reason(save.acknowledgeSync("p1", 1, ack(13, "null"))));
        // Guest checkpoint record; HASH is replaced below, and guestWrite accepts it only when
        // stateHash equals the ack's afterHash H1.
        String record = j("{'schema':1,'profileId':'p1','checkpoint':{'schema':3,'revision':13,"
            + "'stateHash':'HASH','signature':'" + "c".repeat(64) + "','timeZone':'UTC',"
            + "'receipt':{'response':" + ack(13, "null") + "},'followUp':null}}");
        assertFalse(online.guestWrite("p1", 1, record.replace("HASH", "b".repeat(64))));
        assertTrue(online.guestWrite("p1", 1, record.replace("HASH", H1)));
        // With the proof the ack succeeds while the local revision stays 1; serverRevision moves
        // to 13 and pending empties.
        JSONObject acked = ok(save.acknowledgeSync("p1", 1, ack(13, "null")));
        assertEquals(1, acked.getLong("revision"));
        JSONObject guest = o(acked.getString("raw")).getJSONObject("_onlineSync0111");
        assertEquals(13, guest.getLong("serverRevision"));
        assertEquals(0, guest.getJSONArray("pending").length());

        String adopted = managed(2, 1, 7, sync(U, 14, 0, ""), "null");
        // adoptSync at revision 1 stores the given owned save exactly as passed.
        assertEquals(adopted, ok(save.adoptSync(1, "p1", 1, adopted)).getString("raw"));
        // An owned entry expects 14 and has no undo; its ack to 15 with owner U needs no guest
        // proof.
        ok(save.write(2, "p1", 1, managed(3, 1, 7, sync(U, 14, 1, entry(14, false)), "null")));
        JSONObject owned = o(ok(save.acknowledgeSync("p1", 1, ack(15, U))).getString("raw"))
            .getJSONObject("_onlineSync0111");
        // Structural comparison, since key order in the stored lastAck may differ from the ack
        // text.
        assertTrue(ProfileStore007.equal(o(ack(15, U)), owned.get("lastAck")));
        assertEquals(0, owned.getJSONArray("pending").length());
    }

    @Test
    public void job14_keepsOfflineRecordsAndWriteOnceJournalChunks() throws Exception {
        MainActivity.AppBridge app = (MainActivity.AppBridge)
            shadowOf(web).getJavascriptInterface("PetAppNative");
        String record = j("{'schema':1,'profileId':'p1','coins':3}");
        // The app bridge reports failures as an uppercase error member, not as reason.
        assertEquals("UNTRUSTED_DOCUMENT", o(app.offlineWrite("p1", record)).getString("error"));
        StartApp.pageStarted(web);
        ok(app.offlineWrite("p1", record));
        assertEquals(record, app.offlineRead("p1"));
        String journal = "33333333-3333-4333-8333-333333333333";
        String chunk = j("{'journalId':'" + journal + "','chunkIndex':0,'moves':[1]}");
        // The first write of a chunk index is not a replay and an identical rewrite is. Different
        // content at the same index is a conflict, and the first chunk stays stored.
        assertFalse(ok(app.offlineWriteChunk("p1", journal, 0, chunk)).getBoolean("replayed"));
        assertTrue(ok(app.offlineWriteChunk("p1", journal, 0, chunk)).getBoolean("replayed"));
        assertEquals("OFFLINE_CHUNK_CONFLICT", o(app.offlineWriteChunk("p1", journal, 0,
            chunk.replace("[1]", "[2]"))).getString("error"));
        assertEquals(chunk, app.offlineReadChunk("p1", journal, 0));
    }

    @Test
    public void staleRevisionEpochOrProfileAndFormatConflicts() throws Exception {
        // next is valid only for write(2, "p1", 1) because its extSeq 3 exceeds the bound 2.
        String next = o(boundSave()).put("extSeq", 3).toString();
        // Each call has exactly one wrong argument: revision 1 instead of 2, epoch 0, the inactive
        // profile p2, or a stale revision. None succeeds, so the state stays at revision 2 through
        // the array.
        for (String answer : new String[] {save.write(1, "p1", 1, next),
                save.write(2, "p1", 0, next), save.write(2, "p2", 1, next),
                save.migrateLocal(2, "p1", 0), save.restoreLocal(1, "p1", 1, LEGACY),
                save.acknowledgeSync("p2", 1, ack(1, "null")), save.listRecovery("p1", 0, 0),
                save.readRecovery("p2", 1, H1)}) {
            assertEquals(answer, "conflict", reason(answer));
        }
        // A conflict answer still reports the current revision.
        assertEquals(2, o(save.write(1, "p1", 1, next)).getLong("revision"));
        assertEquals("already_initialized", reason(save.initialize(LEGACY)));
        // The stored extSeq is 2, so a write with extSeq 2 does not increase it.
        assertEquals("revision_not_increased",
            reason(save.write(2, "p1", 1, o(next).put("extSeq", 2).toString())));
        // The page may not replace the _localSave04 block itself.
        assertEquals("local_format_conflict", reason(save.write(2, "p1", 1,
            o(next).put("_localSave04", new JSONObject()).toString())));
        // Renaming the inactive profile Bo through write is refused; profile changes go through
        // manage.
        assertEquals("profile_change_requires_manage",
            reason(save.write(2, "p1", 1, next.replace("\"Bo\"", "\"Bea\""))));
        // manage must raise the epoch, and next still carries epoch 1.
        assertEquals("epoch_not_increased", reason(save.manage(2, "p1", 1, next)));
        // adoptSync refuses a save that carries a local binding; that state is reached only with
        // restoreLocal.
        assertEquals("local_save_requires_explicit_restore",
            reason(save.adoptSync(2, "p1", 1, next)));
    }

    @Test
    public void threeSlotNicknameSizeAndDepthRules() throws Exception {
        StartApp.pageStarted(web);
        ok(save.initialize(LEGACY));
        String good = managed(1, 1, 5, "", P2);
        // Its padding alone is longer than SNAPSHOT_BYTES.
        String big = "{\"v\":1,\"b\":\"" + "x".repeat(ProfileStore007.SNAPSHOT_BYTES) + "\"}";
        // Each row is a mutation of good and the reason manage gives. Dropping ",null]" leaves two
        // slots, and renaming p2 to p1 duplicates an id. Putting {} into p1 gives the active slot
        // a snapshot. Replacing "'save':{" gives p2 a null save plus an unknown member x.
        String[][] cases = {
            {good.replace(",null]", "]"), "three_slots_required"},
            {good.replace(j("'p2'"), j("'p1'")), "invalid_slot_id"},
            {good.replace(j("'save':null"), j("'save':{}")), "active_snapshot_must_be_null"},
            {good.replace(j("'save':{"), j("'save':null,'x':{")), "invalid_slot"},
            {good.replace(j("'playerNickname':'Mia'"), j("'playerNickname':'Bo'")),
                "nickname_mismatch"},
            {good.replace(j("'activeId':'p1'"), j("'activeId':''"))
                .replace(j("'save':null"), j("'save':{}")), "active_profile_required"},
            {managed(1, 1, 5, "", P2.replace(LEGACY, "null")), "inactive_snapshot_required"},
            {"{\"d\":" + "[".repeat(48) + "]".repeat(48) + "}", "json_too_deep"},
            {big, "snapshot_too_large"},
            {"x".repeat(ProfileStore007.TOTAL_BYTES + 1), "save_too_large"},
            {good.replace(j("'save':{"), j("'save':{'profiles007':{},")), "recursive_profiles"}};
        // manage from the empty state (0, "", 0) is used, so only validation decides each reason.
        for (String[] c : cases) assertEquals(c[1], reason(save.manage(0, "", 0, c[0])));
        // Rejected: trailing space, double space, zero-width space, a decomposed e with combining
        // diaeresis, and 15 characters.
        for (String bad : new String[] {"Mo ", "M  o", "M\u200Bo", "Zoe\u0308", "a".repeat(15)}) {
            assertEquals(bad, "invalid_nickname",
                reason(save.manage(0, "", 0, good.replace("Mia", bad))));
        }
        // Input over the snapshot limit yields "" instead of a hash.
        assertEquals("", save.stateHash(big));
        // An oversized ack is rejected by shape even though the profile "" and epoch 0 are also
        // wrong.
        assertEquals("sync_ack_shape", reason(save.acknowledgeSync("", 0, " ".repeat(2049))));
        // A precomposed ë with one inner space is accepted.
        ok(save.manage(0, "", 0, good.replace("Mia", "Zo\u00eb Lu")));
    }

    @Test
    public void handsetBridgeLimits() throws Exception {
        String bound = boundSave();
        // A second bridge for overlay.html that reads the same stored save as the main bridge.
        ProfileStoreBridge007 hand =
            new ProfileStoreBridge007(activity, "overlay.html", false, true);
        hand.pageStarted(A + "overlay.html");
        assertEquals(bound, ok(hand.read()).getString("raw"));
        // Each managing operation is refused on this bridge.
        for (String answer : new String[] {hand.initialize(LEGACY), hand.manage(2, "p1", 1, bound),
                hand.restoreLocal(2, "p1", 1, LEGACY), hand.listRecovery("p1", 1, 0),
                hand.readRecovery("p1", 1, H1), hand.adoptSync(2, "p1", 1, LEGACY)}) {
            assertEquals(answer, "manager_required", reason(answer));
        }
        // Replacing the bound save with a freshly built one is refused here, while raising only
        // extSeq is accepted.
        assertEquals("server_confirmation_required",
            reason(hand.write(2, "p1", 1, managed(3, 1, 5, "", P2))));
        ok(hand.write(2, "p1", 1, o(bound).put("extSeq", 3).toString()));
        // The write moved the revision to 3, so revision 2 is now stale.
        assertEquals("conflict", reason(hand.migrateLocal(2, "p1", 1)));
        // A page other than overlay.html makes this bridge untrusted.
        hand.pageStarted(A + "lock.html");
        assertEquals("untrusted_document", reason(hand.read()));
        try {
            // This bridge refuses to be built for index.html.
            new ProfileStoreBridge007(activity, "index.html", false, true);
            fail();
        } catch (IllegalArgumentException expected) {
            assertEquals("handset_document", expected.getMessage());
        }
    }
}
