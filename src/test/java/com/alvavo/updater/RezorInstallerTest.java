/*
 * Tests the RezorInstaller plugin and its UpdateDownloadService under GodotHost: daily reward
 * alarms and notifications, downloads from a local https server, saved download state, and APK
 * installs. Downloads run off the main thread, so tests poll download_status with real sleeps
 * until the state leaves starting, downloading and verifying and the service's static runningId is
 * empty. newProcess clears the service's static task and statusJson so that the next read comes
 * from download.json, as in a fresh process. Installs go through GodotHost.KeptSession, so settle
 * answers each commit with a pending-user-action status and then a success status.
 */
package com.alvavo.updater;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.SystemClock;
import android.provider.Settings;

import com.alvavo.GodotHost;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = GodotHost.KeptSession.class)
public class RezorInstallerTest {
    /**
     * One day in milliseconds, the gap between reminder alarms as the asserts below show.
     */
    private static final long DAY = 86_400_000L;
    /**
     * The transfer id shared by every transfer and by cancel_download.
     */
    private static final String ID = "0123456789abcdef0123456789abcdef";
    private final GodotHost host = new GodotHost();
    /**
     * A stalling server holds its response on this until stop counts it down or two seconds pass.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private HttpsServer server;
    private Application app;

    @Before public void start() throws Exception {
        // Runs before start, so that statics left by an earlier test are not read as this one's
        // state.
        newProcess();
        host.start();
        app = host.activity.getApplication();
    }

    @After public void stop() throws Exception {
        // Releases a stalled handler, stops the server, then waits for any download worker to end
        // before the next test begins.
        release.countDown();
        if (server != null) server.stop(0);
        awaitDownload();
    }

    @Test public void availableBytesIsTheFreeSpaceOfTheFilesFolder() throws Exception {
        long bytes = (Long) host.call("RezorInstaller", "available_bytes");
        // The comparison allows 1 << 30 bytes of difference because free space can change while
        // the test runs.
        assertTrue(bytes > 0 && Math.abs(bytes - app.getFilesDir().getUsableSpace()) < 1 << 30);
    }

    @Test public void dailyRewardPostsEachDayRearmsOnBootAndCancels() throws Exception {
        long start = SystemClock.elapsedRealtime();
        // The delay is in seconds: the first alarm lands 60_000 ms after start, and the one after
        // it one DAY later.
        host.step("RezorInstaller", "schedule_daily_reward", 60, "Daily reward", "Your chest is ready");
        assertEquals(start + 60_000, nextAlarm());
        host.step("wait", 60_000);
        assertEquals("[notification 4924 Daily reward | Your chest is ready]", host.output.toString());
        assertEquals(start + 60_000 + DAY, nextAlarm());
        notifications().cancelAll();
        // GodotHost's boot step cancels every alarm. The plugin re-arms the same time on
        // BOOT_COMPLETED, and clearing the notifications first shows that boot itself posts
        // nothing.
        host.step("boot");
        assertEquals(0, notifications().getActiveNotifications().length);
        assertEquals(start + 60_000 + DAY, nextAlarm());
        host.step("wait", DAY);
        assertEquals(1, notifications().getActiveNotifications().length);
        // Cancelling removes the posted reminder and leaves no alarm scheduled.
        host.step("RezorInstaller", "cancel_daily_reward");
        assertEquals(0, notifications().getActiveNotifications().length);
        assertNull(shadowOf(app.getSystemService(AlarmManager.class)).peekNextScheduledAlarm());
    }

    @Test public void reminderCatchesUpOverdueDaysAndPostsNothingWithoutPermission() throws Exception {
        long start = SystemClock.elapsedRealtime();
        host.step("RezorInstaller", "schedule_daily_reward", 60, "Daily reward", "Your chest is ready");
        // The clock jumps 2.5 days past the first due time without running the looper. settle then
        // fires the overdue alarm once, posts one notification and schedules the first slot after
        // now: start + 60_000 + 3 * DAY, skipping the missed slots at 1 and 2 days.
        ShadowSystemClock.advanceBy(Duration.ofMillis(60_000 + DAY * 5 / 2));
        host.settle();
        assertEquals(1, notifications().getActiveNotifications().length);
        assertEquals(start + 60_000 + 3 * DAY, nextAlarm());
        notifications().cancelAll();
        // With POST_NOTIFICATIONS denied, the alarm at +3 DAY still fires half a day later and
        // re-arms to +4 DAY, but nothing is posted.
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        host.step("wait", DAY / 2);
        assertEquals(0, notifications().getActiveNotifications().length);
        assertEquals(start + 60_000 + 4 * DAY, nextAlarm());
    }

    @Test public void downloadEndsReadyWithTheVerifiedFile() throws Exception {
        byte[] body = new byte[200_000];
        Arrays.fill(body, (byte) 7);
        String url = serve(body, body.length, false);
        host.step("RezorInstaller", "start_download", transfer(url, sha256(body), "apk", body.length));
        // The first printed line, right after start, is the starting status.
        assertTrue(host.output.get(0).contains("\"state\":\"starting\""));
        JSONObject status = awaitDownload();
        assertEquals("ready", status.getString("state"));
        assertEquals(body.length, status.getLong("received"));
        // The verified file is kept as updates/<sha256>.<kind>.
        assertTrue(Arrays.equals(body, Files.readAllBytes(new File(app.getFilesDir(), "updates/" + sha256(body) + ".apk").toPath())));
    }

    @Test public void downloadEndsCanceledByTheGameOrTheNotification() throws Exception {
        byte[] body = new byte[200_000];
        // A stalled server sends 100_000 of the 200_000 bytes and waits, so the transfer is still
        // downloading when it is cancelled.
        String url = serve(body, body.length, true);
        // On the first pass the plugin cancels by transfer id; on the second, the PendingIntent of
        // the download notification's first action is sent.
        for (int way = 0; way < 2; way++) {
            host.step("RezorInstaller", "start_download", transfer(url, sha256(body), "pck", body.length));
            // Polls at most 100 times, 20 ms of real time each, until the worker reports
            // downloading.
            for (int i = 0; i < 100 && !status().getString("state").equals("downloading"); i++) host.step("sleep", 20);
            if (way == 0) host.step("RezorInstaller", "cancel_download", ID);
            else { cancelAction().send(); host.settle(); }
            JSONObject status = awaitDownload();
            assertEquals("error", status.getString("state"));
            assertEquals("Download canceled. Tap Retry to start again.", status.getString("message"));
        }
    }

    @Test public void transferThatFailsValidationDoesNotStart() throws Exception {
        String hash = sha256(new byte[1]);
        // A plain http URL and a transfer with only an id are both refused with the same message.
        for (String transfer : new String[]{transfer("http://localhost/u", hash, "apk", 1), "{\"id\":\"x\"}"}) {
            host.call("RezorInstaller", "start_download", transfer);
            assertEquals("Download could not start. Return to Rezor, check storage, and retry.", status().getString("message"));
        }
        // call never settles, so any service start would still be queued; an empty queue shows
        // that none was started.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test public void wrongSizeOrWrongHashFromTheServerFails() throws Exception {
        byte[] body = new byte[1000];
        // The server's length is one more than the expected total, which fails as an incorrect
        // size; the next case serves the right size but a hash of other bytes.
        host.step("RezorInstaller", "start_download", transfer(serve(body, body.length + 1, false), sha256(body), "apk", body.length));
        assertEquals("Download failed: Incorrect download size. Check connection and storage, then retry.", awaitDownload().getString("message"));
        host.step("RezorInstaller", "start_download", transfer(serve(body, body.length, false), sha256(new byte[1]), "apk", body.length));
        assertEquals("Download failed: Incomplete or damaged download. Check connection and storage, then retry.", awaitDownload().getString("message"));
        // After both failures only the saved state file is left in updates.
        assertEquals("[download.json]", Arrays.toString(new File(app.getFilesDir(), "updates").list()));
    }

    @Test public void savedStateOfADeadProcessAndACompleteFileOnDisk() throws Exception {
        File updates = new File(app.getFilesDir(), "updates");
        updates.mkdirs();
        // A saved state stuck in downloading, as a process that died mid-transfer leaves it.
        Files.writeString(new File(updates, "download.json").toPath(), "{\"id\":\"" + ID + "\",\"state\":\"downloading\"}");
        newProcess();
        // Read anew, that state is reported as an interrupted download.
        assertEquals("Download interrupted. Tap Retry to start again.", status().getString("message"));
        byte[] body = {1, 2, 3};
        Files.write(new File(updates, sha256(body) + ".pck").toPath(), body);
        // No server listens there: the saved copy is verified before the URL would be opened.
        host.step("RezorInstaller", "start_download", transfer("https://localhost:1/none", sha256(body), "pck", body.length));
        assertEquals("ready", awaitDownload().getString("state"));
    }

    @Test public void installOfANewerSameSignerApkSucceeds() throws Exception {
        // One version above the installed one, signed by aa, the signer that update gives the
        // installed package.
        String apk = update(new byte[4096], version() + 1, "aa");
        host.step("RezorInstaller", "install_apk", apk, sha256(new byte[4096]), 4096);
        awaitInstallState();
        // The last line is the install_state that comes from settle's success answer.
        assertEquals("signal RezorInstaller.install_state [\"success\",\"Update installed.\"]", host.output.get(host.output.size() - 1));
    }

    @Test public void installChecksTheFileVersionSignerAndHash() throws Exception {
        byte[] body = new byte[100];
        String hash = sha256(body), wrongHash = sha256(new byte[1]);
        String notNewer = "This APK is not a newer compatible Rezor installation. Check for updates again.";
        String notPrepared = "Android could not prepare the update. Check available storage and retry installation.";
        String apk = "updates/" + hash + ".apk";
        // Each case: the version above the installed one, the signer, the file in files/, the hash given, the outcome.
        Object[][] cases = {
            {1, "aa", hash + ".apk", hash, notPrepared},
            {1, "aa", "updates/game.apk", hash, notPrepared},
            {0, "aa", apk, hash, notNewer},
            {1, "bb", apk, hash, notNewer},
            {1, "aa", apk, wrongHash, notPrepared},
        };
        for (Object[] c : cases) {
            // Each case rewrites updates/<hash>.apk and its archive info; the first two cases then
            // install a file at another place or name, and both end as notPrepared.
            update(body, version() + (int) c[0], (String) c[1]);
            File file = new File(app.getFilesDir(), (String) c[2]);
            Files.write(file.toPath(), body);
            host.output.clear();
            // Passes the written file's full path with the case's hash and the 100-byte size.
            host.step("RezorInstaller", "install_apk", file.getPath(), c[3], body.length);
            awaitInstallState();
            assertEquals("signal RezorInstaller.install_state [\"retry\",\"" + c[4] + "\"]", host.output.get(0));
        }
    }

    @Test public void installWithoutPermissionOpensTheSettingThenAsksToRetry() throws Exception {
        // Takes back the install permission that GodotHost.start grants.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(false);
        host.step("RezorInstaller", "install_apk", update(new byte[10], version() + 1, "aa"), sha256(new byte[10]), 10);
        ShadowActivity.IntentForResult settings = shadowOf(host.activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.intent.getAction());
        // Result code 0 with no data reports the return from the setting, and the plugin then asks
        // for a retry instead of installing.
        host.plugins.get("RezorInstaller").onMainActivityResult(settings.requestCode, 0, null);
        assertEquals("[signal RezorInstaller.install_state [\"retry\",\"Tap Install Downloaded APK to continue. Android must allow installs from Rezor.\"]]", host.output.toString());
    }

    @Test public void installResultReceiverMapsEachStatus() throws Exception {
        Object[][] cases = {
            {PackageInstaller.STATUS_SUCCESS, null, "success", "Update installed."},
            {PackageInstaller.STATUS_FAILURE_STORAGE, null, "retry", "Android needs more storage. Free some space and retry installation."},
            {PackageInstaller.STATUS_PENDING_USER_ACTION, new Intent("confirm"), "retry", "Confirm installation in Android, or tap Install again if you canceled."},
            {PackageInstaller.STATUS_PENDING_USER_ACTION, null, "retry", "Return to Rezor and tap Install again to open Android's confirmation."},
            {PackageInstaller.STATUS_FAILURE_ABORTED, null, "retry", "Installation was canceled or could not finish. Your download is saved; tap Install to retry."},
        };
        for (Object[] c : cases) {
            host.output.clear();
            // Each case gives a new receiver a status and, when the case has one, a confirm
            // Intent.
            new InstallResultReceiver().onReceive(app, new Intent().putExtra(PackageInstaller.EXTRA_STATUS, (int) c[0]).putExtra(Intent.EXTRA_INTENT, (Intent) c[1]));
            assertEquals("[signal RezorInstaller.install_state [\"" + c[2] + "\",\"" + c[3] + "\"]]", host.output.toString());
        }
        // The pending case that carried an Intent started that Intent as an activity.
        assertEquals("confirm", shadowOf(app).getNextStartedActivity().getAction());
    }

    /** A process that starts anew: the service's state is read again from its file. */
    private static void newProcess() throws Exception {
        // Clears both statics through reflection; a field that is not there throws
        // NoSuchFieldException.
        for (String name : new String[]{"task", "statusJson"}) field(name).set(null, null);
    }

    private static Field field(String name) throws Exception {
        Field field = UpdateDownloadService.class.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    private JSONObject status() throws Exception { return new JSONObject((String) host.call("RezorInstaller", "download_status")); }

    /** Waits until the transfer and its worker have ended. */
    private JSONObject awaitDownload() throws Exception {
        for (int i = 0; i < 200; i++) {
            JSONObject status = status();
            // A download has ended when its state is none of the three running ones and runningId
            // is empty, so a worker still finishing after its status is final is waited for too.
            // The loop makes at most 200 tries of 50 ms, about 10 s.
            if (!status.optString("state").matches("starting|downloading|verifying") && field("runningId").get(null).equals("")) return status;
            host.step("sleep", 50);
        }
        throw new AssertionError("Download did not end");
    }

    private void awaitInstallState() throws Exception {
        // Waits up to about 10 s; it does not fail on timeout, so the assert that follows reports
        // a missing state.
        for (int i = 0; i < 200 && !host.output.toString().contains("install_state"); i++) host.step("sleep", 50);
    }

    private PendingIntent cancelAction() {
        for (android.service.notification.StatusBarNotification n : notifications().getActiveNotifications())
            if (n.getNotification().actions != null) return n.getNotification().actions[0].actionIntent;
        throw new AssertionError("No Cancel action");
    }

    private NotificationManager notifications() { return app.getSystemService(NotificationManager.class); }

    /**
     * triggerAtTime of the earliest scheduled alarm; with none scheduled the dereference throws.
     */
    private long nextAlarm() { return shadowOf(app.getSystemService(AlarmManager.class)).peekNextScheduledAlarm().triggerAtTime; }

    private long version() throws Exception { return app.getPackageManager().getPackageInfo(app.getPackageName(), 0).getLongVersionCode(); }

    /** Writes an APK's bytes into the updates folder and tells the device its package, version and signer. */
    private String update(byte[] body, long version, String signer) throws Exception {
        PackageManager pm = app.getPackageManager();
        // The installed package is always signed by aa, so the signer argument decides whether the
        // archive matches it.
        shadowOf(pm).getInternalMutablePackageInfo(app.getPackageName()).signingInfo = GodotHost.signedBy(new Signature("aa"));
        File file = new File(app.getFilesDir(), "updates/" + sha256(body) + ".apk");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), body);
        PackageInfo archive = new PackageInfo();
        archive.packageName = app.getPackageName();
        archive.setLongVersionCode(version);
        archive.signingInfo = GodotHost.signedBy(new Signature(signer));
        // Keyed by canonical path, the same form that GodotHost's signed step uses.
        shadowOf(pm).setPackageArchiveInfo(file.getCanonicalPath(), archive);
        return file.getPath();
    }

    private static String transfer(String url, String sha256, String kind, long total) throws Exception {
        // release is fixed at 1.1; kind becomes the extension of the saved file.
        return new JSONObject().put("id", ID).put("url", url).put("sha256", sha256).put("kind", kind).put("total", total).put("release", "1.1").toString();
    }

    private static String sha256(byte[] body) throws Exception {
        StringBuilder hex = new StringBuilder();
        // b & 255 makes each byte unsigned, so it prints as exactly two lowercase hex digits.
        for (byte b : MessageDigest.getInstance("SHA-256").digest(body)) hex.append(String.format("%02x", b & 255));
        return hex.toString();
    }

    /** An https server on this machine, with the certificate that the tests ship; a stalled one sends half and waits. */
    private String serve(byte[] body, long length, boolean stall) throws Exception {
        // The keystore password, used both to load the PKCS12 file and to unlock its key.
        char[] password = "changeit".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = getClass().getResourceAsStream("/localhost.p12")) { keys.load(in, password); }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance("SunX509");
        keyManagers.init(keys, password);
        TrustManagerFactory trust = TrustManagerFactory.getInstance("PKIX");
        // The same keystore serves as the trust store, so a client accepts the server's own
        // certificate.
        trust.init(keys);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), trust.getTrustManagers(), null);
        // Set as the JVM-wide default, so HttpsURLConnections opened in this JVM trust this
        // server.
        HttpsURLConnection.setDefaultSSLSocketFactory(ssl.getSocketFactory());
        // One server per test: a second serve stops the first.
        if (server != null) server.stop(0);
        // Port 0 lets the system choose a free port, which is read back for the URL.
        server = HttpsServer.create(new InetSocketAddress("localhost", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        HttpHandler handler = exchange -> {
            // The declared length may differ from the bytes sent, as the wrong-size test needs.
            exchange.sendResponseHeaders(200, length);
            try {
                // A stalled server writes only the first half of the body.
                exchange.getResponseBody().write(body, 0, stall ? body.length / 2 : body.length);
                exchange.getResponseBody().flush();
                // The JDK's disconnect waits for a blocked read (Android's does not), so a stalled
                // server gives up after two seconds.
                if (stall) release.await(2, TimeUnit.SECONDS);
            } catch (Exception ignored) {
                // The client went away.
            }
            exchange.close();
        };
        server.createContext("/", handler);
        // A cached pool, so a stalled handler does not hold up other requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        return "https://localhost:" + server.getAddress().getPort() + "/update";
    }
}
