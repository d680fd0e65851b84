/*
 * Exercises the app's update feature under Robolectric: checking, the hourly job and its notice,
 * the block-wise download, and the hand-off to the installer. Each test writes an APK and
 * latest.json under the directory named by the standins.dir property, signs the install with
 * TestHost.CERTIFICATE, and starts work from the page bridge, the job service or the coordinator.
 * That work runs on background threads that report back through the main looper, so tests wait
 * with await, which idles that looper between polls. Results are read from the coordinator's
 * snapshot, the bridge's state JSON, the preferences record and the last JavaScript the WebView
 * evaluated.
 */
package de.midedor.petapp;

import static android.Manifest.permission.POST_NOTIFICATIONS;
import static android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET;
import static android.net.NetworkCapabilities.NET_CAPABILITY_VALIDATED;
import static java.nio.charset.StandardCharsets.UTF_8;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Looper;
import android.os.PersistableBundle;
import android.webkit.WebView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Arrays;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkCapabilities;

/** Jobs 16-18 against the update stand-in: check, notice, download, install. */
@RunWith(RobolectricTestRunner.class)
public class TesterLiveUpdateTest {
    /**
     * One mebibyte; the resume cases assume the app splits downloads at this same size, so their
     * kept blocks line up with its boundaries.
     */
    private static final int BLOCK = 1024 * 1024;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * controller, webView and page are set by launch; the test that calls the coordinator directly
     * leaves them null.
     */
    private ActivityController<MainActivity> controller;
    private WebView webView;
    private MainActivity.AppBridge page;

    /** Publishes an update signed like the install, and its APK, on the update stand-in. */
    private static String publish(long versionCode, byte[] apk) throws Exception {
        // Paths.get throws when the standins.dir property is not set, so the test run must supply
        // it.
        Path root = Paths.get(System.getProperty("standins.dir"), "updates");
        String sha = TestHost.sha256(apk);
        // Same versionCode/sha/PeTTApp.apk tail that TestHost.manifest puts in the url, so a
        // download reaches exactly this file.
        Path file = root.resolve(versionCode + "/" + sha + "/PeTTApp.apk");
        Files.createDirectories(file.getParent());
        Files.write(file, apk);
        // latest.json is overwritten on each call, so the last publish decides what a check sees;
        // earlier APK files stay on disk.
        Files.write(root.resolve("latest.json"), TestHost.manifest(versionCode, apk,
            TestHost.sha256(TestHost.CERTIFICATE)).getBytes(UTF_8));
        return sha;
    }

    private static byte[] apk(int size) {
        byte[] data = new byte[size];
        // Random content gives each APK a different hash; the first four bytes are the ZIP
        // local-header signature, so the data begins like an APK.
        new Random().nextBytes(data);
        data[0] = 'P'; data[1] = 'K'; data[2] = 3; data[3] = 4;
        return data;
    }

    /**
     * Replaces the active network's capabilities; network(false) keeps INTERNET but drops
     * VALIDATED, which the tests below expect to yield network_offline.
     */
    private void network(boolean validated) {
        ConnectivityManager manager = app.getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addCapability(NET_CAPABILITY_INTERNET);
        if (validated) shadowOf(capabilities).addCapability(NET_CAPABILITY_VALIDATED);
        shadowOf(manager).setNetworkCapabilities(manager.getActiveNetwork(), capabilities);
    }

    /** Signs the install, brings the network up and opens the app on its trusted page. */
    private MainActivity launch() {
        TestHost.signInstall(app, TestHost.CERTIFICATE);
        network(true);
        controller = StartApp.launch("120.0.6099.43");
        webView = StartApp.mainWebView(controller.get());
        StartApp.pageStarted(webView);
        // Cast to AppBridge so the test can call the page's update methods directly, as the page's
        // JavaScript would.
        page = (MainActivity.AppBridge) shadowOf(webView).getJavascriptInterface("PetAppNative");
        return controller.get();
    }

    /** Runs the main looper until done (background threads report through it), 30 s at most. */
    private static void await(BooleanSupplier done) throws InterruptedException {
        // 1500 rounds with a 20 ms sleep give the 30 s cap; idling first runs posted main-thread
        // tasks, so a finished result is delivered before done is tested.
        for (int i = 0; i < 1500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            Thread.sleep(20);
        }
        throw new AssertionError("timed out");
    }

    private String state() {
        return TesterLiveUpdateCoordinator.loadSnapshot(app).state;
    }

    private void checkFromPage(String expected) throws Exception {
        // updateCheck only reports that a check started; its outcome is awaited through the stored
        // snapshot's state.
        assertEquals(TesterLiveUpdateCoordinator.REQUEST_STARTED, page.updateCheck());
        await(() -> expected.equals(state()));
    }

    /** The page's download request; returns the code the page is told at its end. */
    private String download() throws Exception {
        // Evaluating an empty script replaces the last evaluated JavaScript, so the wait below
        // cannot match an updateDownloaded call left by an earlier download.
        webView.evaluateJavascript("", null);
        assertTrue(page.updateDownload());
        await(() -> shadowOf(webView).getLastEvaluatedJavascript().contains("updateDownloaded("));
        String call = shadowOf(webView).getLastEvaluatedJavascript();
        // Takes the quoted argument: updateDownloaded("sha256_mismatch") gives sha256_mismatch,
        // and an empty argument gives "" for success.
        return call.substring(call.indexOf("(\"") + 2, call.lastIndexOf("\")"));
    }

    private static JobParameters parameters(int jobId) {
        // Only the job id matters to these tests; the remaining constructor arguments are nulls,
        // an empty bundle, zero and false.
        return new JobParameters(null, null, jobId, new PersistableBundle(), null, null, 0,
            false, false, false, null, null, null);
    }

    private SharedPreferences records() {
        // Must match the preferences file the coordinator writes; its record_json key holds the
        // stored check.
        return app.getSharedPreferences("petapp_testerlive_update_check_v2", 0);
    }

    @Test
    public void hourlyJobRecordsTheUpdateSchedulesItsFollowUpAndItsNoticeOpensTheApp()
            throws Exception {
        publish(2, apk(70_000));
        MainActivity activity = launch();
        // Launching requests POST_NOTIFICATIONS; the test grants it and advances the main looper
        // by 750 ms before expecting exactly one pending job with no delay.
        assertEquals(POST_NOTIFICATIONS,
            shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app).grantPermissions(POST_NOTIFICATIONS);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(750));
        JobScheduler scheduler = app.getSystemService(JobScheduler.class);
        assertEquals(1, scheduler.getAllPendingJobs().size());
        JobInfo job = scheduler.getAllPendingJobs().get(0);
        assertEquals(0, job.getMinLatencyMillis());

        TesterLiveUpdateJobService service =
            Robolectric.buildService(TesterLiveUpdateJobService.class).create().get();
        // onStartJob returning true means the work continues in the background; the test waits for
        // jobFinished and checks it asked for no reschedule.
        assertTrue(service.onStartJob(parameters(job.getId())));
        await(() -> shadowOf(service).getIsJobFinished());
        assertFalse(shadowOf(service).getIsRescheduleNeeded());
        JSONObject state = new JSONObject(page.updateState());
        assertEquals("available", state.getString("state"));
        assertEquals("1.2", state.getString("versionName"));
        assertFalse(state.getBoolean("open"));
        // The follow-up is told apart from the first job by its id; its delay must exceed 59
        // minutes, matching the hourly cadence.
        JobInfo next = scheduler.getAllPendingJobs().stream()
            .filter(pending -> pending.getId() != job.getId()).findFirst().get();
        assertTrue(next.getMinLatencyMillis() > 59 * 60_000L);

        NotificationManager notices = app.getSystemService(NotificationManager.class);
        Notification notice = shadowOf(notices).getAllNotifications().get(0);
        Intent tap = shadowOf(notice.contentIntent).getSavedIntent();
        assertTrue(TesterLiveUpdateCoordinator.isTrustedNotificationIntent(app, tap));
        // The same intent with a fresh random token must be rejected, so trust rests on the token
        // the notice carried.
        assertFalse(TesterLiveUpdateCoordinator.isTrustedNotificationIntent(app,
            new Intent(tap).putExtra("update_notice_token", UUID.randomUUID().toString())));
        // Delivering the tap as a new intent makes the page run showUpdate() and marks the update
        // as open in the bridge state.
        controller.newIntent(tap);
        assertTrue(shadowOf(webView).getLastEvaluatedJavascript().contains("showUpdate()"));
        assertTrue(new JSONObject(page.updateState()).getBoolean("open"));

        // A manifest that is not newer than the install: "current", and the notice is withdrawn.
        publish(1, apk(70_000));
        checkFromPage("current");
        // Withdrawing the notice can land after the state change, so it is awaited on its own.
        await(() -> shadowOf(notices).getAllNotifications().isEmpty());
    }

    @Test
    public void pageDownloadLeavesAVerifiedApkAndResumesAtTheBlockBoundary() throws Exception {
        // BLOCK + 70_000 bytes gives one full block and a partial second one, so resuming has a
        // boundary to act on.
        byte[] apk = apk(BLOCK + 70_000);
        String sha = publish(2, apk);
        launch();
        checkFromPage("available");
        assertEquals("", download());
        // The update is looked up by version code and hash, which the file name also carries, as
        // 2-<sha>.apk in no-backup storage.
        MainActivity.ReadyUpdate ready = MainActivity.findVerifiedTesterLiveUpdate(app, 2, sha);
        assertEquals(new File(app.getNoBackupFilesDir(), "testerlive-update/2-" + sha + ".apk"),
            ready.file);
        assertArrayEquals(apk, Files.readAllBytes(ready.file.toPath()));
        assertTrue(new JSONObject(page.updateState()).getBoolean("ready"));

        // One whole block and a torn tail: the tail is cut off and the rest fetched after it.
        File part = new File(ready.file.getPath() + ".part");
        assertTrue(ready.file.delete());
        byte[] torn = Arrays.copyOf(apk, BLOCK + 500);
        // Trace: the part file holds 1,049,076 bytes, the first 1,048,576 matching the APK and the
        // last 500 set to 0x55; the download must drop those 500 and fetch from 1,048,576 on.
        Arrays.fill(torn, BLOCK, torn.length, (byte) 0x55);
        Files.write(part.toPath(), torn);
        assertEquals("", download());
        assertNotNull(MainActivity.findVerifiedTesterLiveUpdate(app, 2, sha));

        // A kept block that is wrong is not fetched again: the hash fails and the part file goes.
        assertTrue(ready.file.delete());
        // A full block of zeros counts as already fetched, so only the tail is downloaded and the
        // whole-file hash cannot match.
        Files.write(part.toPath(), new byte[BLOCK]);
        assertEquals("sha256_mismatch", download());
        assertFalse(part.exists());
        assertNull(MainActivity.findVerifiedTesterLiveUpdate(app, 2, sha));

        // A range redirected to another trusted location is followed, and the later blocks go
        // straight there (the fixture origin stands for the trusted update host).
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        AtomicInteger redirects = new AtomicInteger();
        // The old path answers each request with 302 and counts it; the final check of one
        // redirect shows that later ranges went to /new.apk directly.
        server.createContext("/old.apk", exchange -> {
            redirects.incrementAndGet();
            exchange.getResponseHeaders().add("Location", "/new.apk");
            exchange.sendResponseHeaders(302, -1);
            exchange.close();
        });
        server.createContext("/new.apk", exchange -> {
            // substring(6) drops "bytes=", so bytes=0-1048575 gives start 0 and an inclusive end
            // of 1048575; the reply length end - start + 1 follows that inclusive end.
            String[] range = exchange.getRequestHeaders().getFirst("Range").substring(6).split("-");
            int start = Integer.parseInt(range[0]), end = Integer.parseInt(range[1]);
            exchange.getResponseHeaders().add("Content-Type", "application/octet-stream");
            exchange.getResponseHeaders().add("Content-Range", "bytes " + start + "-" + end + "/" + apk.length);
            exchange.sendResponseHeaders(206, end - start + 1);
            exchange.getResponseBody().write(apk, start, end - start + 1);
            exchange.close();
        });
        server.start();
        try {
            URL moved = new URL("http://127.0.0.1:" + server.getAddress().getPort() + "/old.apk");
            File complete = new File(app.getCacheDir(), "moved.apk");
            // The part and complete files go to the cache directory, away from the verified update
            // file that the page download produced.
            new TesterLiveRangeDownloader(moved, sha, apk.length, sha, BLOCK, false)
                .download(new File(app.getCacheDir(), "moved.apk.part"), complete, null);
            assertArrayEquals(apk, Files.readAllBytes(complete.toPath()));
            assertEquals(1, redirects.get());
        } finally {
            // stop(0) shuts the server down at once, even when the download threw.
            server.stop(0);
        }
    }

    @Test
    public void pageInstallHandsTheProviderUriToTheInstallerWhichReadsOnlyThatFile()
            throws Exception {
        byte[] apk = apk(70_000);
        String sha = publish(2, apk);
        MainActivity activity = launch();
        checkFromPage("available");
        // Before any download, install answers not_ready; after it, while the app may not request
        // package installs, it answers install_permission and starts an activity, which the next
        // line consumes so the installer intent is read next.
        assertEquals("not_ready", page.updateInstall());
        assertEquals("", download());
        assertEquals("install_permission", page.updateInstall());
        shadowOf(activity).getNextStartedActivity();
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        assertEquals("installer_started", page.updateInstall());
        Intent installer = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        Uri uri = installer.getData();
        // The installer receives the provider's content URI for this version and hash, not a file
        // path.
        assertEquals(TesterLiveUpdateProvider.uriFor(2, sha), uri);

        ContentResolver resolver = app.getContentResolver();
        assertEquals("application/vnd.android.package-archive", resolver.getType(uri));
        // The stream closes the descriptor: Robolectric's ParcelFileDescriptor.close would need
        // "--add-opens java.base/java.io=ALL-UNNAMED" on Java 17.
        try (InputStream input = new FileInputStream(
                resolver.openFileDescriptor(uri, "r").getFileDescriptor())) {
            assertArrayEquals(apk, input.readAllBytes());
        }
        // Write mode, a hash with no downloaded file and an extra path segment are each refused:
        // the first two as missing files, the last as a security violation.
        assertThrows(FileNotFoundException.class, () -> resolver.openFileDescriptor(uri, "rw"));
        assertThrows(FileNotFoundException.class, () -> resolver.openFileDescriptor(
            TesterLiveUpdateProvider.uriFor(2, TestHost.sha256(new byte[1])), "r"));
        assertThrows(SecurityException.class, () -> resolver.openFileDescriptor(
            uri.buildUpon().appendPath("x").build(), "r"));
    }

    @Test
    public void hourlyThrottleOfflineAndAnotherIdentityKeepTheRecordHonest() throws Exception {
        publish(2, apk(70_000));
        TestHost.signInstall(app, TestHost.CERTIFICATE);
        network(true);
        BlockingQueue<TesterLiveUpdateCoordinator.Snapshot> results = new LinkedBlockingQueue<>();
        // With false the first check is due and starts; results::add receives its snapshot when it
        // completes.
        assertEquals(TesterLiveUpdateCoordinator.REQUEST_STARTED,
            TesterLiveUpdateCoordinator.requestCheck(app, false, results::add));
        assertEquals("available", results.poll(30, SECONDS).state);
        // Straight after a success and again after aging the record by 59 minutes the check is not
        // due; only after one more minute, 60 in all, is it due again.
        assertEquals(TesterLiveUpdateCoordinator.REQUEST_NOT_DUE,
            TesterLiveUpdateCoordinator.requestCheck(app, false, null));
        age(59);
        assertEquals(TesterLiveUpdateCoordinator.REQUEST_NOT_DUE,
            TesterLiveUpdateCoordinator.requestCheck(app, false, null));
        age(1);

        // Due again, but offline: nothing is written and the job asks to be run again.
        network(false);
        // The record is saved before the offline run so it can be compared exactly afterwards.
        String record = records().getString("record_json", null);
        TesterLiveUpdateJobService service =
            Robolectric.buildService(TesterLiveUpdateJobService.class).create().get();
        assertTrue(service.onStartJob(parameters(7)));
        await(() -> shadowOf(service).getIsJobFinished());
        assertTrue(shadowOf(service).getIsRescheduleNeeded());
        assertEquals(record, records().getString("record_json", null));

        // The network drops between the claim and the run: the earlier record comes back.
        network(true);
        // The first callback blocks on release after reporting, holding up the next check: the
        // forced check claims the record (check_incomplete) but runs only after release, once the
        // network is down.
        CountDownLatch entered = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        assertEquals(TesterLiveUpdateCoordinator.REQUEST_STARTED,
            TesterLiveUpdateCoordinator.requestCheck(app, false, snapshot -> {
                results.add(snapshot);
                entered.countDown();
                try { release.await(30, SECONDS); } catch (InterruptedException ignored) { }
            }));
        assertTrue(entered.await(30, SECONDS));
        assertEquals("available", results.take().state);
        record = records().getString("record_json", null);
        assertEquals(TesterLiveUpdateCoordinator.REQUEST_STARTED,
            TesterLiveUpdateCoordinator.requestCheck(app, true, results::add));
        assertTrue(records().getString("record_json", "").contains("check_incomplete"));
        network(false);
        release.countDown();
        TesterLiveUpdateCoordinator.Snapshot offline = results.poll(30, SECONDS);
        assertEquals("network_offline", offline.errorCode);
        assertTrue(offline.retryWhenValidated);
        // The earlier record is restored exactly, so a failed run leaves no claim behind.
        assertEquals(record, records().getString("record_json", null));

        // A record written for another signing certificate is discarded, not shown.
        TestHost.signInstall(app, new byte[] {0x30, 0x03, 0x02, 0x01, 0x08});
        assertEquals("cache_identity", TesterLiveUpdateCoordinator.loadSnapshot(app).errorCode);
        // Loading the snapshot has cleared every preference in the file, and the state falls back
        // to idle.
        assertTrue(records().getAll().isEmpty());
        assertEquals("idle", state());
    }

    /** Moves the stored check back by the given minutes, as if it ran that much earlier. */
    private void age(int minutes) throws Exception {
        // Both timestamps move by minutes × 60,000 ms; for 59 that is 3,540,000 ms earlier.
        JSONObject record = new JSONObject(records().getString("record_json", null));
        for (String key : new String[] {"lastNetworkAttemptAt", "lastSuccessfulCheckAt"}) {
            record.put(key, record.getLong(key) - minutes * 60_000L);
        }
        // commit writes synchronously and reports success, which the assertion checks before the
        // next request reads the record.
        assertTrue(records().edit().putString("record_json", record.toString()).commit());
    }
}
