/*
 * Runs a background check for a newer tester build and keeps its result in one JSON record, tied
 * to the installed app's identity, in private preferences. Only one network check runs at a time,
 * on a single daemon thread. requestCheck claims the check under LOCK and writes a provisional
 * check_incomplete record; runClaimedCheck then fetches and validates the manifest, re-checks the
 * installed identity and stores the result, and finish posts the notification, broadcasts and
 * wakes waiting callbacks. loadLocked rejects any record whose keys, ranges, state combination or
 * recorded identity do not match. Two alternating job IDs keep an hourly job chain going.
 */
package de.midedor.petapp;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static-only holder; its shared state (running, WAITERS, both preference files) is read and
 * written under LOCK.
 */
final class TesterLiveUpdateCoordinator {
    /**
     * One hour. Both the due test in requestCheck and the job delay in scheduleFromRecord measure
     * from lastNetworkAttemptAt against it.
     */
    static final long CHECK_INTERVAL_MS = 60L * 60L * 1000L;
    /**
     * Broadcast, limited to this package, that finish sends only after a result was persisted.
     */
    static final String ACTION_STATE_CHANGED =
            "com.ln55studio.petapp.beta.action.UPDATE_CHECK_STATE_CHANGED";

    /**
     * Return codes of requestCheck. Only REQUEST_STARTED means this call launched a network check;
     * REQUEST_JOINED means the callback, if any, was queued on the check already running.
     */
    static final int REQUEST_STARTED = 1;
    static final int REQUEST_JOINED = 2;
    static final int REQUEST_NOT_DUE = 3;
    static final int REQUEST_OFFLINE = 4;
    static final int REQUEST_UNAVAILABLE = 5;

    /**
     * The record lives alone in this file, and loadLocked treats any other key here as a corrupt
     * cache.
     */
    private static final String PREFS_NAME = "petapp_testerlive_update_check_v2";
    private static final String RECORD_KEY = "record_json";
    /**
     * Written into each record and required to match exactly on load, so changing it makes older
     * records load as cache_invalid and get cleared.
     */
    private static final int RECORD_SCHEMA = 1;
    /**
     * Two job IDs alternate, so a finishing job can schedule its successor under the other ID
     * without cancelling itself.
     */
    private static final int JOB_ID_A = 1347704113;
    private static final int JOB_ID_B = 1347704114;
    private static final int NOTICE_ID = 1347704115;
    private static final String NOTICE_CHANNEL = "pettapp_testerlive_updates";
    /**
     * Separate file for notification bookkeeping (prompt flag, last notified versionCode, open
     * token), so the clear() in persistLocked never touches it.
     */
    private static final String NOTICE_PREFS = "petapp_testerlive_update_notices_v1";
    private static final String OPEN_UPDATE_ACTION =
            "com.ln55studio.petapp.beta.action.OPEN_VERIFIED_UPDATE";
    private static final String OPEN_UPDATE_TOKEN = "update_notice_token";
    /**
     * Clock tolerance: loaded timestamps may lie up to five minutes in the future, and a success
     * stamp may trail its attempt by at most this much.
     */
    private static final long CLOCK_SKEW_MS = 5L * 60L * 1000L;
    private static final Object LOCK = new Object();
    /**
     * Callbacks waiting for the current check; requestCheck caps them at 64.
     */
    private static final List<Callback> WAITERS = new ArrayList<>();
    /**
     * A single daemon thread keeps checks serialized and never keeps the process alive.
     */
    private static final ExecutorService EXECUTOR =
            Executors.newSingleThreadExecutor(runnable -> {
                Thread thread = new Thread(runnable, "PeTTApp-UpdateCheck");
                thread.setDaemon(true);
                return thread;
            });
    /**
     * True from the moment requestCheck claims a check until finish clears it.
     */
    private static boolean running;

    interface Callback {
        void onComplete(Snapshot snapshot);
    }

    private TesterLiveUpdateCoordinator() {
    }

    /**
     * Prefers the application context, so the executor task and the delayed handler do not hold an
     * Activity. Falls back to the given context when it has none, and returns null for null.
     */
    private static Context appContext(Context context) {
        Context value = context == null ? null : context.getApplicationContext();
        return value == null ? context : value;
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    private static SharedPreferences noticePreferences(Context context) {
        return context.getSharedPreferences(NOTICE_PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Returns true at most once per installation: on API 33 and up, while notification permission
     * is missing, it stores the prompt flag and reports whether that write committed. Callers
     * therefore prompt only after the flag is saved. Any runtime failure yields false.
     */
    static boolean claimNotificationPermissionPrompt(Context context) {
        try {
            if (context == null || !MainActivity.testerLiveIdentityVerified(context)
                    || Build.VERSION.SDK_INT < 33
                    || context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                    == PackageManager.PERMISSION_GRANTED) return false;
            // Holding the lock makes the read-then-set atomic, so two callers cannot both get
            // true.
            synchronized (LOCK) {
                SharedPreferences preferences = noticePreferences(context);
                if (preferences.getBoolean("permission_prompted", false)) return false;
                return preferences.edit().putBoolean("permission_prompted", true).commit();
            }
        } catch (RuntimeException exception) {
            Log.w("PeTTAppUpdate", "Update-Benachrichtigungsfreigabe konnte nicht vorbereitet werden.",
                    exception);
            return false;
        }
    }

    /**
     * Re-posts or cancels the notice from the stored record without network access. Loading with
     * discardInvalid true clears a record that no longer validates.
     */
    static void notifyCachedAvailable(Context context) {
        Context appContext = appContext(context);
        if (appContext == null || !MainActivity.testerLiveIdentityVerified(appContext)) return;
        synchronized (LOCK) {
            notifyAvailableLocked(appContext, loadLocked(appContext, true));
        }
    }

    /**
     * Accepts only the explicit intent built in notifyAvailableLocked: matching action, no data,
     * this package's MainActivity as component, and a token extra equal to the stored token. A
     * missing stored token reads as "" and fails the length-32 test.
     */
    static boolean isTrustedNotificationIntent(
            Context context, Intent intent) {
        try {
        if (context == null || !MainActivity.testerLiveIdentityVerified(context)
                || intent == null || !OPEN_UPDATE_ACTION.equals(intent.getAction())
                || intent.getData() != null || intent.getComponent() == null
                || !context.getPackageName().equals(intent.getComponent().getPackageName())
                || !MainActivity.class.getName().equals(intent.getComponent().getClassName())) {
            return false;
        }
        String expected = noticePreferences(context)
                .getString(OPEN_UPDATE_TOKEN, "");
        String actual = intent.getStringExtra(OPEN_UPDATE_TOKEN);
        return expected != null && expected.length() >= 32 && expected.equals(actual);
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    /**
     * Must be called under LOCK. A "current" snapshot cancels any shown notice. An "available" one
     * is revalidated and posted only if all of these hold: its version is newer than the installed
     * one, permission and notifications are enabled, the channel is not blocked, and that version
     * was not notified before. Every exception ends in the outer catch and is only logged.
     */
    private static void notifyAvailableLocked(Context context, Snapshot snapshot) {
        try {
        if (!MainActivity.testerLiveIdentityVerified(context)) return;
        NotificationManager manager = (NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) return;
        if ("current".equals(snapshot.state)) {
            manager.cancel(NOTICE_ID);
            return;
        }
        if (!"available".equals(snapshot.state) || snapshot.manifest == null) return;
        MainActivity.UpdateManifest manifest = snapshot.manifest;
        MainActivity.validateManifestForInstalledTesterLive(context, manifest);
        Binding binding = installedBinding(context);
        if (manifest.versionCode <= binding.versionCode) return;
        if (Build.VERSION.SDK_INT >= 33 && context.checkSelfPermission(
                Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) return;
        if (!manager.areNotificationsEnabled()) return;
        // Uses German texts when the first configured locale's language is "de", English
        // otherwise.
        boolean deviceGerman = "de".equals(context.getResources().getConfiguration()
                .getLocales().get(0).getLanguage());
        // Creating an existing channel keeps the user's chosen importance, so the effective
        // channel is read back afterwards.
        NotificationChannel channel = new NotificationChannel(
                NOTICE_CHANNEL,
                deviceGerman ? "TesterLive-Updates" : "TesterLive updates",
                NotificationManager.IMPORTANCE_DEFAULT);
        channel.setDescription(deviceGerman
                ? "Neue TesterLive-Versionen" : "New TesterLive versions");
        manager.createNotificationChannel(channel);
        NotificationChannel effectiveChannel = manager.getNotificationChannel(NOTICE_CHANNEL);
        if (effectiveChannel == null
                || effectiveChannel.getImportance() == NotificationManager.IMPORTANCE_NONE) return;
        SharedPreferences noticePrefs = noticePreferences(context);
        // Dedup by version: if 5 was already notified, a later result for 5 returns here, while 6
        // would post again.
        long previous = noticePrefs.getLong("last_notified_code", 0L);
        if (previous >= manifest.versionCode) return;
        String token = noticePrefs.getString(OPEN_UPDATE_TOKEN, "");
        // Reuses the stored token when it has at least 32 characters. A random UUID string has 36,
        // so a fresh token passes isTrustedNotificationIntent.
        if (token == null || token.length() < 32) token = UUID.randomUUID().toString();
        Intent open = new Intent(context, MainActivity.class);
        open.setAction(OPEN_UPDATE_ACTION);
        open.setPackage(context.getPackageName());
        open.putExtra(OPEN_UPDATE_TOKEN, token);
        open.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The same request code with FLAG_UPDATE_CURRENT replaces the earlier pending intent, so
        // only the newest token is live. FLAG_IMMUTABLE stops the sender from filling in other
        // extras.
        PendingIntent openIntent = PendingIntent.getActivity(
                context, NOTICE_ID, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification notification = new Notification.Builder(context, NOTICE_CHANNEL)
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setContentTitle(deviceGerman ? "Update verfügbar!" : "Update available!")
                .setContentText("PeTTApp TesterLive " + manifest.versionName)
                .setCategory(Notification.CATEGORY_STATUS)
                .setOnlyAlertOnce(true)
                .setAutoCancel(true)
                .setContentIntent(openIntent)
                .build();
        // Token and version are stored before notify, so a tap can only carry a token that
        // isTrustedNotificationIntent already accepts. If the commit fails, nothing is shown.
        if (!noticePrefs.edit()
                .putString(OPEN_UPDATE_TOKEN, token)
                .putLong("last_notified_code", manifest.versionCode).commit()) return;
        try {
            manager.notify(NOTICE_ID, notification);
        } catch (RuntimeException exception) {
            // Rolls back the dedup marker so the same version is tried again next time; the
            // rethrown exception then reaches the outer log.
            noticePrefs.edit().putLong("last_notified_code", previous).commit();
            throw exception;
        }
        } catch (Exception exception) {
            // A notification failure is only logged; the in-app update display stays usable.
            Log.w("PeTTAppUpdate",
                    "Updatehinweis konnte nicht angezeigt werden; die In-App-Anzeige bleibt nutzbar.",
                    exception);
        }
    }

    /**
     * Stands for "no record yet". Its zero attempt time makes requestCheck treat a check as due.
     */
    private static Snapshot idle() {
        return new Snapshot("idle", "", null, 0L, 0L, false);
    }

    /**
     * retryOnce becomes retryWhenValidated; only the offline path in runClaimedCheck passes true.
     */
    private static Snapshot error(String code, long lastAttempt, long lastSuccess,
            boolean retryOnce) {
        return new Snapshot("error", code, null, lastAttempt, lastSuccess, retryOnce);
    }

    /**
     * True only when the key set equals requiredKeys exactly, so a missing key and an extra key
     * both fail.
     */
    private static boolean exactKeys(JSONObject object, String... requiredKeys) {
        Set<String> actual = new HashSet<>();
        Iterator<String> iterator = object.keys();
        while (iterator.hasNext()) actual.add(iterator.next());
        Set<String> expected = new HashSet<>();
        Collections.addAll(expected, requiredKeys);
        return actual.equals(expected);
    }

    /**
     * Rejects non-string values, such as numbers JSONObject would otherwise coerce, and strings
     * longer than maximum. Each problem maps to cache_invalid.
     */
    private static String strictString(JSONObject object, String name, int maximum)
            throws MainActivity.UpdateException {
        try {
            Object value = object.get(name);
            if (!(value instanceof String)) {
                throw new MainActivity.UpdateException("cache_invalid");
            }
            String text = (String) value;
            if (text.length() > maximum) {
                throw new MainActivity.UpdateException("cache_invalid");
            }
            return text;
        } catch (JSONException exception) {
            throw new MainActivity.UpdateException("cache_invalid", exception);
        }
    }

    /**
     * Accepts any JSON number with an exact whole value. For example, 3 and 3.0 pass; 3.5 fails
     * because 3.5 != 3; NaN and infinity fail the finite test.
     */
    private static long strictLong(JSONObject object, String name)
            throws MainActivity.UpdateException {
        try {
            Object value = object.get(name);
            if (!(value instanceof Number)) {
                throw new MainActivity.UpdateException("cache_invalid");
            }
            Number number = (Number) value;
            double decimal = number.doubleValue();
            long whole = number.longValue();
            if (!Double.isFinite(decimal) || decimal != whole) {
                throw new MainActivity.UpdateException("cache_invalid");
            }
            return whole;
        } catch (JSONException exception) {
            throw new MainActivity.UpdateException("cache_invalid", exception);
        }
    }

    /**
     * Requires a nested JSON object; a string holding JSON text is rejected.
     */
    private static JSONObject strictObject(JSONObject object, String name)
            throws MainActivity.UpdateException {
        try {
            Object value = object.get(name);
            if (!(value instanceof JSONObject)) {
                throw new MainActivity.UpdateException("cache_invalid");
            }
            return (JSONObject) value;
        } catch (JSONException exception) {
            throw new MainActivity.UpdateException("cache_invalid", exception);
        }
    }

    /**
     * Identity of the installed app captured for a check. It is stored with each record, so a
     * result is only reused while package, label, version and signer are unchanged.
     */
    private static final class Binding {
        final String packageName;
        final String applicationLabel;
        final String versionName;
        final long versionCode;
        final String signerSha256;

        Binding(String packageName, String applicationLabel, String versionName,
                long versionCode, String signerSha256) {
            this.packageName = packageName;
            this.applicationLabel = applicationLabel;
            this.versionName = versionName;
            this.versionCode = versionCode;
            this.signerSha256 = signerSha256;
        }
    }

    /**
     * State is "idle", "current", "available" or "error", and manifest is set only for
     * "available". Snapshots built by loadLocked always carry retryWhenValidated false.
     */
    static final class Snapshot {
        final String state;
        final String errorCode;
        final MainActivity.UpdateManifest manifest;
        final long lastNetworkAttemptAt;
        final long lastSuccessfulCheckAt;
        final boolean retryWhenValidated;

        Snapshot(String state, String errorCode, MainActivity.UpdateManifest manifest,
                long lastNetworkAttemptAt, long lastSuccessfulCheckAt,
                boolean retryWhenValidated) {
            this.state = state;
            this.errorCode = errorCode;
            this.manifest = manifest;
            this.lastNetworkAttemptAt = lastNetworkAttemptAt;
            this.lastSuccessfulCheckAt = lastSuccessfulCheckAt;
            this.retryWhenValidated = retryWhenValidated;
        }
    }

    /**
     * Throws identity_mismatch unless package name, context package, application label, version
     * name and a positive version code all match expectations, and rethrows that unchanged. Any
     * other failure while reading package data becomes identity_unavailable.
     */
    static Binding installedBinding(Context context)
            throws MainActivity.UpdateException {
        try {
            PackageInfo info = MainActivity.installedPackageInfo(context, true);
            CharSequence rawLabel = context.getPackageManager().getApplicationLabel(
                    context.getPackageManager().getApplicationInfo(info.packageName, 0));
            String label = rawLabel == null ? "" : rawLabel.toString();
            long code = MainActivity.packageVersionCode(info);
            if (!ServerUpdateManifest.PACKAGE.equals(info.packageName)
                    || !ServerUpdateManifest.PACKAGE.equals(context.getPackageName())
                    || !"PeTTApp TesterLive".equals(label)
                    || !MainActivity.validVersionName(info.versionName) || code < 1L) {
                throw new MainActivity.UpdateException("identity_mismatch");
            }
            return new Binding(info.packageName, label, info.versionName, code,
                    MainActivity.packageSignerSha256(info));
        } catch (MainActivity.UpdateException exception) {
            throw exception;
        } catch (Exception exception) {
            throw new MainActivity.UpdateException("identity_unavailable", exception);
        }
    }

    /**
     * A null on either side compares unequal.
     */
    private static boolean sameBinding(Binding left, Binding right) {
        return left != null && right != null
                && left.versionCode == right.versionCode
                && left.packageName.equals(right.packageName)
                && left.applicationLabel.equals(right.applicationLabel)
                && left.versionName.equals(right.versionName)
                && left.signerSha256.equals(right.signerSha256);
    }

    /**
     * These field names must stay in step with the exactKeys list in parseBinding.
     */
    private static JSONObject bindingJson(Binding binding) throws JSONException {
        JSONObject value = new JSONObject();
        value.put("packageName", binding.packageName);
        value.put("applicationLabel", binding.applicationLabel);
        value.put("versionName", binding.versionName);
        value.put("versionCode", binding.versionCode);
        value.put("signerSha256", binding.signerSha256);
        return value;
    }

    /**
     * The signer is lower-cased before the 64-hex-digit check, so upper-case hex is accepted.
     */
    private static Binding parseBinding(JSONObject object) throws MainActivity.UpdateException {
        if (!exactKeys(object, "packageName", "applicationLabel", "versionName",
                    "versionCode", "signerSha256")) {
            throw new MainActivity.UpdateException("cache_invalid");
        }
        String packageName = strictString(object, "packageName", 128);
        String label = strictString(object, "applicationLabel", 64);
        String version = strictString(object, "versionName", 32);
        long code = strictLong(object, "versionCode");
        String signer = strictString(object, "signerSha256", 64)
                .toLowerCase(Locale.ROOT);
        if (!ServerUpdateManifest.PACKAGE.equals(packageName)
                || !"PeTTApp TesterLive".equals(label)
                || !MainActivity.validVersionName(version) || code < 1L
                || !signer.matches("^[a-f0-9]{64}$")) {
            throw new MainActivity.UpdateException("cache_invalid");
        }
        return new Binding(packageName, label, version, code, signer);
    }

    /**
     * The manifest is kept as its own JSON string inside the record (empty when there is none), so
     * loadLocked parses it again through parseUpdateManifest.
     */
    private static String recordJson(Binding binding, Snapshot snapshot) throws JSONException {
        JSONObject value = new JSONObject();
        value.put("schema", RECORD_SCHEMA);
        value.put("binding", bindingJson(binding));
        value.put("state", snapshot.state);
        value.put("errorCode", snapshot.errorCode);
        value.put("lastNetworkAttemptAt", snapshot.lastNetworkAttemptAt);
        value.put("lastSuccessfulCheckAt", snapshot.lastSuccessfulCheckAt);
        value.put("manifestJson", snapshot.manifest == null
                ? "" : snapshot.manifest.storageJson());
        return value.toString();
    }

    /**
     * clear() first drops any stray keys, keeping the file to the single RECORD_KEY that
     * loadLocked demands. A failure returns false instead of throwing.
     */
    private static boolean persistLocked(
            Context context, Binding binding, Snapshot snapshot) {
        try {
            return preferences(context).edit().clear()
                    .putString(RECORD_KEY, recordJson(binding, snapshot)).commit();
        } catch (Exception exception) {
            Log.e("PeTTAppUpdate",
                    "Update-Pruefzustand konnte nicht persistent geschrieben werden.",
                    exception);
            return false;
        }
    }

    /**
     * Must be called under LOCK. An empty file means idle. Otherwise keys, types, ranges and the
     * state combination are checked, and the recorded identity must equal the installed one. Any
     * failure yields an error snapshot with zero timestamps, and with discardInvalid the file is
     * also cleared.
     */
    private static Snapshot loadLocked(Context context, boolean discardInvalid) {
        SharedPreferences preferences = preferences(context);
        if (preferences.getAll().isEmpty()) return idle();
        try {
            if (!preferences.getAll().keySet().equals(
                    Collections.singleton(RECORD_KEY))) {
                throw new MainActivity.UpdateException("cache_invalid");
            }
            String text = preferences.getString(RECORD_KEY, "");
            // Caps the stored text at 1024 * 1024 characters before parsing.
            if (text == null || text.isEmpty() || text.length() > 1024 * 1024) {
                throw new MainActivity.UpdateException("cache_invalid");
            }
            JSONObject object = new JSONObject(text);
            if (!exactKeys(object, "schema", "binding", "state", "errorCode",
                    "lastNetworkAttemptAt", "lastSuccessfulCheckAt", "manifestJson")
                    || strictLong(object, "schema") != RECORD_SCHEMA) {
                throw new MainActivity.UpdateException("cache_invalid");
            }
            Binding recorded = parseBinding(strictObject(object, "binding"));
            Binding installed = installedBinding(context);
            if (!sameBinding(recorded, installed)) {
                throw new MainActivity.UpdateException("cache_identity");
            }
            String state = strictString(object, "state", 16);
            String errorCode = strictString(object, "errorCode", 64);
            String manifestJson = strictString(object, "manifestJson",
                    ServerUpdateManifest.MAX_MANIFEST);
            long lastAttempt = strictLong(object, "lastNetworkAttemptAt");
            long lastSuccess = strictLong(object, "lastSuccessfulCheckAt");
            long now = System.currentTimeMillis();
            // A stored "idle" is rejected, because a missing record already means idle.
            if (!("current".equals(state) || "available".equals(state)
                    || "error".equals(state))
                    || lastAttempt < 0L || lastSuccess < 0L
                    || lastAttempt > now + CLOCK_SKEW_MS
                    || lastSuccess > now + CLOCK_SKEW_MS) {
                throw new MainActivity.UpdateException("cache_invalid");
            }
            MainActivity.UpdateManifest manifest = null;
            if ("available".equals(state)) {
                // A success stamp must fall within CLOCK_SKEW_MS after a real attempt. Example:
                // attempt 1000 with success 301000 passes, while success 301001 fails.
                if (!errorCode.isEmpty() || lastAttempt <= 0L
                        || lastSuccess < lastAttempt
                        || lastSuccess - lastAttempt > CLOCK_SKEW_MS
                        || manifestJson.isEmpty()) {
                    throw new MainActivity.UpdateException("cache_invalid");
                }
                manifest = MainActivity.parseUpdateManifest(manifestJson);
                MainActivity.validateManifestForInstalledTesterLive(context, manifest);
                // A stored "available" that the installed app has since reached, for instance
                // after updating, is dropped as cache_version.
                if (manifest.versionCode <= installed.versionCode) {
                    throw new MainActivity.UpdateException("cache_version");
                }
            } else if ("current".equals(state)) {
                if (!errorCode.isEmpty() || !manifestJson.isEmpty()
                        || lastAttempt <= 0L || lastSuccess < lastAttempt
                        || lastSuccess - lastAttempt > CLOCK_SKEW_MS) {
                    throw new MainActivity.UpdateException("cache_invalid");
                }
            } else if (!manifestJson.isEmpty()
                    || !errorCode.matches("^[a-z0-9_]{1,64}$")
                    || lastSuccess > lastAttempt) {
                throw new MainActivity.UpdateException("cache_invalid");
            }
            return new Snapshot(state, errorCode, manifest, lastAttempt,
                    lastSuccess, false);
        } catch (Exception exception) {
            if (discardInvalid && !preferences.edit().clear().commit()) {
                Log.w("PeTTAppUpdate",
                        "Ungueltiger Update-Pruefzustand konnte nicht geloescht werden.");
            }
            // Keeps the specific code, such as cache_identity, for callers; other exceptions, for
            // example JSON parse errors, become cache_invalid.
            String code = exception instanceof MainActivity.UpdateException
                    ? ((MainActivity.UpdateException) exception).code : "cache_invalid";
            return error(code, 0L, 0L, false);
        }
    }

    /**
     * Returns idle without touching storage when the identity check fails.
     */
    static Snapshot loadSnapshot(Context context) {
        Context appContext = appContext(context);
        if (appContext == null || !MainActivity.testerLiveIdentityVerified(appContext)) {
            return idle();
        }
        synchronized (LOCK) {
            return loadLocked(appContext, true);
        }
    }

    /**
     * Needs both INTERNET and VALIDATED on the active network. A missing capability or any runtime
     * failure counts as offline.
     */
    static boolean hasValidatedInternet(Context context) {
        try {
            ConnectivityManager manager = (ConnectivityManager)
                    context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (manager == null) return false;
            Network network = manager.getActiveNetwork();
            NetworkCapabilities capabilities =
                    manager.getNetworkCapabilities(network);
            return capabilities != null
                    && capabilities.hasCapability(
                            NetworkCapabilities.NET_CAPABILITY_INTERNET)
                    && capabilities.hasCapability(
                            NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        } catch (RuntimeException exception) {
            return false;
        }
    }

    /**
     * While a check runs, the callback joins WAITERS (up to 64). Otherwise a non-forced request
     * within the hour is REQUEST_NOT_DUE; for example, a last attempt 40 minutes ago gives 40 < 60
     * minutes. Being offline returns OFFLINE, and an identity failure or a failed provisional
     * write returns UNAVAILABLE; none of these claim the check.
     */
    static int requestCheck(Context context, boolean force,
            Callback callback) {
        Context appContext = appContext(context);
        if (appContext == null || !MainActivity.testerLiveIdentityVerified(appContext)) {
            return REQUEST_UNAVAILABLE;
        }
        final Binding binding;
        final Snapshot previous;
        final long attemptAt;
        synchronized (LOCK) {
            if (running) {
                if (callback != null) {
                    if (WAITERS.size() >= 64) return REQUEST_UNAVAILABLE;
                    WAITERS.add(callback);
                }
                return REQUEST_JOINED;
            }
            previous = loadLocked(appContext, true);
            attemptAt = System.currentTimeMillis();
            if (!force && previous.lastNetworkAttemptAt > 0L
                    && attemptAt - previous.lastNetworkAttemptAt < CHECK_INTERVAL_MS) {
                return REQUEST_NOT_DUE;
            }
            if (!hasValidatedInternet(appContext)) return REQUEST_OFFLINE;
            try {
                binding = installedBinding(appContext);
            } catch (MainActivity.UpdateException exception) {
                return REQUEST_UNAVAILABLE;
            }
            // The provisional check_incomplete record with the new attempt time is written before
            // the thread starts. A crash mid-check therefore leaves an error record, and the
            // interval counts from this attempt.
            if (!persistLocked(appContext, binding, error(
                    "check_incomplete", attemptAt,
                    previous.lastSuccessfulCheckAt, false))) {
                return REQUEST_UNAVAILABLE;
            }
            running = true;
            // running was false here, so leftover waiters belong to no check and are dropped
            // before this callback is added.
            WAITERS.clear();
            if (callback != null) WAITERS.add(callback);
        }
        try {
            EXECUTOR.execute(new Runnable() {
                @Override
                public void run() {
                    runClaimedCheck(appContext, binding, previous, attemptAt);
                }
            });
            return REQUEST_STARTED;
        } catch (RejectedExecutionException exception) {
            // If the executor refuses the task, the claim is undone and the previous record
            // restored, or the file cleared when there was none. The refused attempt then does not
            // delay the next check.
            synchronized (LOCK) {
                running = false;
                WAITERS.clear();
                if ("idle".equals(previous.state)) {
                    preferences(appContext).edit().clear().commit();
                } else {
                    persistLocked(appContext, binding, previous);
                }
            }
            return REQUEST_UNAVAILABLE;
        }
    }

    /**
     * Runs on the executor thread. It restores the previous record if the network vanished.
     * Otherwise it fetches and validates the manifest, confirms the identity did not change during
     * the download, and builds a current, available or error snapshot that is persisted before
     * finish.
     */
    private static void runClaimedCheck(Context context, Binding binding,
            Snapshot previous, long attemptAt) {
        Snapshot result;
        if (!hasValidatedInternet(context)) {
            synchronized (LOCK) {
                if ("idle".equals(previous.state)) {
                    preferences(context).edit().clear().commit();
                } else {
                    persistLocked(context, binding, previous);
                }
            }
            // Offline keeps the previous attempt time, sets retryWhenValidated and passes
            // notifyUser false, so only callbacks learn of it; no notice or broadcast is sent.
            finish(context, error("network_offline", previous.lastNetworkAttemptAt,
                    previous.lastSuccessfulCheckAt,
                    true), false);
            return;
        }
        try {
            MainActivity.UpdateManifest manifest = MainActivity.parseUpdateManifest(
                    MainActivity.readPublicServerManifest());
            MainActivity.validateManifestForInstalledTesterLive(context, manifest);
            Binding revalidated = installedBinding(context);
            if (!sameBinding(binding, revalidated)) {
                throw new MainActivity.UpdateException("identity_changed");
            }
            long succeededAt = System.currentTimeMillis();
            // Equal version codes count as current; only a strictly higher manifest version is
            // available.
            if (manifest.versionCode <= revalidated.versionCode) {
                result = new Snapshot("current", "", null, attemptAt, succeededAt, false);
            } else {
                result = new Snapshot("available", "", manifest,
                        attemptAt, succeededAt, false);
            }
        } catch (MainActivity.UpdateException exception) {
            result = error(exception.code, attemptAt,
                    previous.lastSuccessfulCheckAt, false);
        } catch (Exception exception) {
            result = error("update_failed", attemptAt,
                    previous.lastSuccessfulCheckAt, false);
        }
        // Identity is checked again under the lock, so a result is never stored against a
        // different installed build.
        boolean persisted;
        synchronized (LOCK) {
            Binding currentIdentity = null;
            boolean identityUnchanged = false;
            try {
                currentIdentity = installedBinding(context);
                identityUnchanged = sameBinding(binding, currentIdentity);
                if (!identityUnchanged) {
                    throw new MainActivity.UpdateException("identity_changed");
                }
                persisted = persistLocked(context, currentIdentity, result);
            } catch (MainActivity.UpdateException exception) {
                persisted = false;
            }
            // After a failed write with unchanged identity, the provisional check_incomplete
            // record stays. With a changed identity the file is cleared, and the reported error
            // carries zero timestamps.
            if (!persisted) {
                if (!identityUnchanged) {
                    preferences(context).edit().clear().commit();
                }
                String code = identityUnchanged ? "cache_persist" : "identity_changed";
                result = error(code, identityUnchanged ? attemptAt : 0L,
                        identityUnchanged ? previous.lastSuccessfulCheckAt : 0L, false);
            }
        }
        // Only a persisted result triggers the notice and the broadcast, so listeners that reload
        // find it stored.
        finish(context, result, persisted);
    }

    /**
     * Posts or cancels the notice while still holding LOCK, then releases the claim and copies the
     * waiters. Callbacks run outside the lock, so one that calls requestCheck starts a new check
     * instead of joining this one. A failing callback is logged and the rest still run.
     */
    private static void finish(
            Context context, Snapshot result, boolean notifyUser) {
        List<Callback> callbacks;
        synchronized (LOCK) {
            if (notifyUser) notifyAvailableLocked(context, result);
            running = false;
            callbacks = new ArrayList<>(WAITERS);
            WAITERS.clear();
        }
        if (notifyUser) {
            try {
                Intent changed = new Intent(ACTION_STATE_CHANGED);
                changed.setPackage(context.getPackageName());
                context.sendBroadcast(changed);
            } catch (RuntimeException exception) {
                Log.w("PeTTAppUpdate",
                        "Updatezustands-Signal konnte nicht gesendet werden.", exception);
            }
        }
        for (Callback callback : callbacks) {
            try {
                callback.onComplete(result);
            } catch (RuntimeException exception) {
                Log.w("PeTTAppUpdate", "Updatezustands-Empfaenger ist ausgefallen.", exception);
            }
        }
    }

    /**
     * Cancels both jobs when the identity check fails. Otherwise it schedules JOB_ID_A only when
     * neither ID is pending, so repeated calls do not reset the chain's delay.
     */
    static void ensureScheduled(Context context) {
        Context appContext = appContext(context);
        if (appContext == null) return;
        JobScheduler scheduler = (JobScheduler)
                appContext.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        if (scheduler == null) return;
        if (!MainActivity.testerLiveIdentityVerified(appContext)) {
            scheduler.cancel(JOB_ID_A);
            scheduler.cancel(JOB_ID_B);
            return;
        }
        try {
            if (scheduler.getPendingJob(JOB_ID_A) != null
                    || scheduler.getPendingJob(JOB_ID_B) != null) return;
            scheduleFromRecord(appContext, scheduler, JOB_ID_A);
        } catch (RuntimeException exception) {
            Log.w("PeTTAppUpdate",
                    "Stuendlicher TesterLive-Updatejob konnte nicht geplant werden.",
                    exception);
        }
    }

    /**
     * The delay is whatever remains of the hour since the last attempt: 20 minutes ago gives 40
     * minutes. No attempt, or one over an hour ago, gives 0, and a future timestamp counts as 0
     * elapsed, giving a full hour.
     */
    private static void scheduleFromRecord(
            Context context, JobScheduler scheduler, int jobId) {
        try {
            Snapshot snapshot = loadSnapshot(context);
            long elapsed = snapshot.lastNetworkAttemptAt <= 0L
                    ? CHECK_INTERVAL_MS
                    : Math.max(0L, System.currentTimeMillis()
                            - snapshot.lastNetworkAttemptAt);
            long delay = Math.max(0L, CHECK_INTERVAL_MS - elapsed);
            JobInfo.Builder builder = new JobInfo.Builder(jobId,
                    new ComponentName(context, TesterLiveUpdateJobService.class))
                    .setMinimumLatency(delay).setPersisted(true)
                    .setBackoffCriteria(30_000L, JobInfo.BACKOFF_POLICY_EXPONENTIAL);
            // Before API 28 any network is enough here; validation is then left to requestCheck
            // and runClaimedCheck.
            if (Build.VERSION.SDK_INT >= 28) {
                builder.setRequiredNetwork(new NetworkRequest.Builder()
                        .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                        .addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
                        .build());
            } else {
                builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
            }
            if (scheduler.schedule(builder.build()) != JobScheduler.RESULT_SUCCESS) {
                Log.w("PeTTAppUpdate", "Stuendlicher TesterLive-Updatejob wurde nicht angenommen.");
            }
        } catch (RuntimeException exception) {
            Log.w("PeTTAppUpdate",
                    "Naechste TesterLive-Updategelegenheit konnte nicht geplant werden.",
                    exception);
        }
    }

    static void scheduleNextFromFinishedJob(Context context, int completedJobId) {
        Context appContext = appContext(context);
        if (appContext == null || !MainActivity.testerLiveIdentityVerified(appContext)) {
            return;
        }
        JobScheduler scheduler = (JobScheduler)
                appContext.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        if (scheduler == null) return;
        // Alternates the IDs: after A finishes B is scheduled, and after B, A. Cancelling the
        // target first drops any stale job under that ID.
        int target = completedJobId == JOB_ID_A ? JOB_ID_B : JOB_ID_A;
        scheduler.cancel(target);
        scheduleFromRecord(appContext, scheduler, target);
    }

    /**
     * Returns at once. The posted task runs ensureScheduled on the main thread, which repeats the
     * identity check before scheduling.
     */
    static void ensureScheduledAfterActivityCheck(Context context) {
        Context appContext = appContext(context);
        if (appContext == null || !MainActivity.testerLiveIdentityVerified(appContext)) {
            return;
        }
        // Defer scheduling briefly so it runs after the activity launch has settled.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                ensureScheduled(appContext);
            }
        }, 750L);
    }
}
