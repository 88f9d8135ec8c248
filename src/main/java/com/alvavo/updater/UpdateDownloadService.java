/*
 * Downloads one update file at a time in a foreground service and checks it against the SHA-256
 * digest and size the caller supplies. start validates a JSON transfer description, records it as
 * state "starting" in an atomically written state file and launches the service. onStartCommand
 * claims that transfer and hands a snapshot of it to a single worker thread running transfer.
 * Shared transfer state lives in static fields guarded by LOCK, and each progress step goes
 * through update, which rewrites the state file and the notification. Callers poll status for the
 * JSON; cancel, a timer, the system timeout or onDestroy end a transfer by marking it error and
 * disconnecting, which the worker notices through active.
 */
package com.alvavo.updater;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.AtomicFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

public final class UpdateDownloadService extends Service {
    private static final String CHANNEL = "rezor_updates";
    private static final int NOTIFICATION = 4922;
    /**
     * Ten minutes (600,000 ms). It is the worker's deadline and the delay of the timeout timer,
     * and the wake lock is held 30 s beyond it.
     */
    private static final long TIMEOUT_MS = 10L * 60L * 1_000L;
    private static final Object LOCK = new Object();
    /**
     * A single thread, so at most one transfer body runs at a time; a second submitted task would
     * wait behind the first.
     */
    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor();

    // Shared transfer state, changed under LOCK; statusJson is also read without it as a cache.
    // The state file keeps the task so a process kill cannot silently resume a download.
    private static String runningId = "";
    private static volatile String statusJson;
    private static JSONObject task;
    /**
     * The worker's open connection, published under LOCK so cancel and the timer can disconnect it
     * and break a blocked read.
     */
    private static HttpsURLConnection connection;

    private PowerManager.WakeLock wakeLock;
    /**
     * Id this service instance claimed in onStartCommand; onDestroy and onTimeout cancel it, and
     * the worker's finally clears it.
     */
    private String ownedId = "";

    private static File directory(Context context) { return new File(context.getFilesDir(), "updates"); }
    private static AtomicFile stateFile(Context context) { return new AtomicFile(new File(directory(context), "download.json")); }

    /**
     * Reads the state file once per process, since later calls return at once while task is
     * non-null. A missing or unreadable file yields an empty task. The worker and runningId do not
     * outlive the process, so an active state found here belongs to a transfer that died with an
     * earlier process; it is turned into an error and saved.
     */
    private static void load(Context context) {
        if (task != null) return;
        try {
            task = new JSONObject(new String(stateFile(context).readFully(), StandardCharsets.UTF_8));
        } catch (Exception e) {
            task = new JSONObject();
        }
        if (isActive(task.optString("state"))) {
            put("state", "error");
            put("message", "Download interrupted. Tap Retry to start again.");
            save(context);
        }
    }

    private static boolean isActive(String state) {
        return state.equals("starting") || state.equals("downloading") || state.equals("verifying");
    }

    /**
     * Wraps JSONObject.put so callers need not handle its checked JSONException, for example on a
     * non-finite number.
     */
    private static void put(String key, Object value) {
        try { task.put(key, value); } catch (Exception e) { throw new IllegalStateException(e); }
    }

    /**
     * statusJson is refreshed before writing, so status shows the new state even if the write
     * fails. AtomicFile replaces the file only on finishWrite; on failure, failWrite discards the
     * partial write and false is returned.
     */
    private static boolean save(Context context) {
        statusJson = task.toString();
        directory(context).mkdirs();
        AtomicFile file = stateFile(context);
        FileOutputStream out = null;
        try {
            out = file.startWrite();
            out.write(statusJson.getBytes(StandardCharsets.UTF_8));
            file.finishWrite(out);
            return true;
        } catch (Exception e) { if (out != null) file.failWrite(out); return false; }
    }

    /**
     * Lock-free fast path once statusJson is set; the first call in a process loads the file under
     * LOCK.
     */
    public static String status(Context context) {
        String cached = statusJson;
        if (cached != null) return cached;
        synchronized (LOCK) {
            load(context);
            statusJson = task.toString();
            return statusJson;
        }
    }

    public static void start(Context context, String transfer) {
        synchronized (LOCK) {
            load(context);
            // Returns silently while a worker holds runningId or the saved state is in progress,
            // which also covers a start that has not yet reached onStartCommand.
            if (!runningId.isEmpty() || isActive(task.optString("state"))) return;  // one bounded worker only
            try {
                JSONObject candidate = new JSONObject(transfer);
                String hash = candidate.getString("sha256"), kind = candidate.getString("kind"), id = candidate.getString("id");
                String url = candidate.getString("url");
                URL parsed = new URL(url);
                long total = candidate.getLong("total");
                // Requires a 64-digit lowercase hex digest (the format hash produces), a 32-digit
                // hex id, kind pck or apk, and a size of 1 to Integer.MAX_VALUE bytes. The URL
                // must be https, without user info, under 2048 characters and without line breaks.
                if (!hash.matches("[a-f0-9]{64}") || !id.matches("[a-f0-9]{32}") ||
                        (!kind.equals("pck") && !kind.equals("apk")) || total <= 0 || total > Integer.MAX_VALUE ||
                        !parsed.getProtocol().equals("https") || parsed.getUserInfo() != null || url.length() >= 2048 ||
                        url.contains("\n") || url.contains("\r")) {
                    throw new IllegalArgumentException("Invalid transfer");
                }
                // The candidate replaces task only after validation, so a rejected description
                // leaves the previous record in place.
                task = candidate;
                put("state", "starting"); put("received", 0); put("message", "Starting download…");
                // The state is saved before the service is launched, so onStartCommand finds the
                // transfer active.
                if (!save(context)) throw new IOException("Cannot save download state");
                Intent intent = new Intent(context, UpdateDownloadService.class).putExtra("id", id);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) context.startForegroundService(intent);
                else context.startService(intent);
            } catch (Exception hiddenFailure) {
                // Any failure, including unparsable JSON, marks whichever task is current as
                // error; for a rejected description that is the previous record.
                put("state", "error");
                put("message", "Download could not start. Return to Rezor, check storage, and retry.");
                save(context);
            }
        }
    }

    public static void cancel(Context context, String id) {
        synchronized (LOCK) {
            load(context);
            // Ignores unknown ids and finished transfers, so a late notification tap cannot cancel
            // a newer transfer.
            if (id == null || !id.equals(task.optString("id")) || !isActive(task.optString("state"))) return;
            put("state", "error");
            put("message", "Download canceled. Tap Retry to start again.");
            save(context);
            HttpsURLConnection current = connection;
            if (current != null) current.disconnect();  // unblocks the worker
        }
    }

    /**
     * Caller must hold LOCK. Returns true while the id is the current task and its state is still
     * in progress; the worker polls this so that a cancel, a timeout or a newer task stops it.
     */
    private static boolean active(String id) {
        return id != null && id.equals(task.optString("id")) && isActive(task.optString("state"));
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent starts nothing and the start is stopped.
        if (intent == null) { stopSelf(startId); return START_NOT_STICKY; }
        String id = intent.getStringExtra("id");
        // Cancel taps from the notification arrive here. The service stops now only if no worker
        // is running; otherwise the worker's finally stops it.
        if ("cancel".equals(intent.getAction())) {
            cancel(this, id);
            synchronized (LOCK) { if (runningId.isEmpty()) stopSelf(startId); }
            return START_NOT_STICKY;
        }
        synchronized (LOCK) {
            load(this);
            // Skips ids that are not the current in-progress task and any second start while a
            // worker runs. stopSelf is called only when nothing is running, so a live worker's
            // service keeps going.
            if (!active(id) || !runningId.isEmpty()) { if (runningId.isEmpty()) stopSelf(startId); return START_NOT_STICKY; }
            try {
                Notification notification = notification("Starting download…", true);
                // API 29 and later pass an explicit data-sync foreground type.
                if (Build.VERSION.SDK_INT >= 29) startForeground(NOTIFICATION, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
                else startForeground(NOTIFICATION, notification);
                runningId = id; ownedId = id;
                wakeLock = ((PowerManager) getSystemService(POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "rezor:update-download");
                // The timeout lets the lock lapse on its own 630,000 ms after acquire, 30 s past
                // the transfer deadline, if release is missed.
                wakeLock.acquire(TIMEOUT_MS + 30_000L);
                // The worker gets a copy, so later edits to task by cancel or a new start leave
                // its URL, size and digest unchanged.
                final JSONObject snapshot = new JSONObject(task.toString());
                WORKER.execute(() -> transfer(id, snapshot, startId));
            } catch (Exception hiddenFailure) {
                // If entering the foreground or starting the worker fails, the claim is rolled
                // back and an error is recorded.
                runningId = ""; ownedId = "";
                put("state", "error");
                put("message", "Android could not start the download service. Retry from Rezor.");
                save(this); releaseWakeLock(); stopForeground(true); stopSelf(startId);
            }
            return START_NOT_STICKY;
        }
    }

    /**
     * Runs on the worker. It throws Canceled if the task was canceled, timed out or replaced,
     * which sends transfer to its catch without overwriting the newer state.
     */
    private void update(String id, String state, String message, long received) throws IOException {
        synchronized (LOCK) {
            if (!active(id)) throw new IOException("Canceled");
            put("state", state); put("message", message); put("received", received);
            if (!save(this)) throw new IOException("Cannot save download state");
            try {
                ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(
                        NOTIFICATION, notification(message, isActive(state)));
            } catch (RuntimeException notificationFailure) {
                // Notification failures are ignored; the saved status still drives the UI.
            }
        }
    }

    /**
     * Cancellation is checked under LOCK. The deadline is compared on the elapsed-realtime clock,
     * which keeps counting through deep sleep.
     */
    private void checkActive(String id, long deadline) throws IOException {
        synchronized (LOCK) { if (!active(id)) throw new IOException("Canceled"); }
        if (SystemClock.elapsedRealtime() >= deadline) throw new IOException("Timed out");
    }

    /**
     * Streams the file in 64 KiB chunks and returns the digest as lowercase hex.
     */
    private String hash(File file, String id, long deadline) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream in = new FileInputStream(file)) {
            byte[] chunk = new byte[65_536]; int n;
            // Never return or use a verdict if the user canceled while the digest was running.
            while ((n = in.read(chunk)) != -1) { checkActive(id, deadline); digest.update(chunk, 0, n); }
        }
        StringBuilder out = new StringBuilder();
        // Masking with 0xff keeps negative bytes from printing with a sign; the 32 bytes give 64
        // characters, the format start accepts.
        for (byte b : digest.digest()) out.append(String.format("%02x", b & 0xff));
        return out.toString();
    }

    private void transfer(String id, JSONObject snapshot, int startId) {
        // The deadline and timer both start here, so the ten minutes cover checking a saved copy,
        // the download and the final hash.
        long deadline = SystemClock.elapsedRealtime() + TIMEOUT_MS;
        ScheduledExecutorService canceller = Executors.newSingleThreadScheduledExecutor();
        // Fires once after TIMEOUT_MS and disconnects the connection, which frees a read blocked
        // in the network, where checkActive cannot run.
        canceller.schedule(() -> {
            // The active check keeps a late timer from canceling a newer transfer.
            synchronized (LOCK) {
                if (active(id)) {
                    put("state", "error");
                    put("message", "Download timed out. Tap Retry to start again.");
                    save(this);
                    HttpsURLConnection current = connection;
                    if (current != null) current.disconnect();
                }
            }
        }, TIMEOUT_MS, TimeUnit.MILLISECONDS);
        File part = null;
        try {
            String digest = snapshot.getString("sha256");
            long total = snapshot.getLong("total");
            // Files are named by digest and kind, e.g. <digest>.apk, and the download is written
            // beside it as <digest>.apk.part.
            File destination = new File(directory(this), digest + "." + snapshot.getString("kind"));
            part = new File(directory(this), destination.getName() + ".part");
            update(id, "verifying", "Checking saved download…", 0L);
            // A complete copy already on local storage is verified before the URL is opened.
            if (destination.isFile()) {
                // A matching saved copy skips the network entirely; a mismatch falls through and
                // is replaced after the download.
                if (destination.length() == total && hash(destination, id, deadline).equals(digest)) {
                    update(id, "ready", "Update ready. Open Rezor to install or apply it.", total);
                    return;
                }
            }
            // Needs twice the file size plus 16 MiB free; for example, a 100 MiB update needs 216
            // MiB.
            if (directory(this).getUsableSpace() < total * 2L + 16L * 1_048_576L) throw new IOException("Not enough storage");
            File[] stale = directory(this).listFiles();
            // Deletes only .part files and completed APKs other than the destination; completed
            // .pck files and other names are kept.
            if (stale != null) for (File file : stale) {
                // Leftover partial downloads and other APKs are removed before downloading.
                if (!file.getName().matches("[a-f0-9]{64}\\.(apk|pck)\\.part") &&
                        !(file.getName().matches("[a-f0-9]{64}\\.apk") && !file.equals(destination))) continue;
                file.delete();
            }
            HttpsURLConnection opened = (HttpsURLConnection) new URL(snapshot.getString("url")).openConnection();
            // The connection is published only if the transfer is still active; from then on
            // cancel can disconnect it, and a cancel before this point is caught here.
            synchronized (LOCK) { checkActive(id, deadline); connection = opened; }
            // With redirects off, any 3xx response fails the status check below.
            opened.setInstanceFollowRedirects(false);
            opened.setConnectTimeout(20_000); opened.setReadTimeout(20_000);
            // Request uncompressed bytes so the size and hash checks apply to the file itself.
            opened.setRequestProperty("Accept-Encoding", "identity");
            if (opened.getResponseCode() != HttpsURLConnection.HTTP_OK) throw new IOException("Download server unavailable");
            long advertised = opened.getContentLengthLong();
            // A length of -1 means the server sent none; then only the per-chunk limit and the
            // final count check the size.
            if (advertised >= 0 && advertised != total) throw new IOException("Incorrect download size");

            // nextSave holds the time of the last save and starts at 0, so the first chunk saves
            // progress; after that, saves come at most every 500 ms.
            long received = 0L, nextSave = 0L;
            update(id, "downloading", "Downloading Rezor " + snapshot.optString("release") + "…", received);
            try (InputStream in = opened.getInputStream(); FileOutputStream out = new FileOutputStream(part)) {
                byte[] chunk = new byte[65_536]; int n;
                while ((n = in.read(chunk)) != -1) {
                    checkActive(id, deadline);
                    // Fails as soon as the count passes the expected total, before the excess is
                    // written.
                    if ((received += n) > total) throw new IOException("Oversized download");
                    out.write(chunk, 0, n);
                    if (SystemClock.elapsedRealtime() - nextSave >= 500L) { update(id, "downloading", "Downloading Rezor " + snapshot.optString("release") + "…", received); nextSave = SystemClock.elapsedRealtime(); }
                }
                // Flushes the part file to storage before it is hashed and renamed.
                out.getFD().sync();
            }
            update(id, "verifying", "Verifying download…", received);
            if (received != total || !hash(part, id, deadline).equals(digest)) throw new IOException("Incomplete or damaged download");
            // The destination is replaced under LOCK after a final active check, so a cancel or
            // timeout cannot interleave with the rename. A cancel after this point still wins,
            // because the next update throws and the catch keeps the canceled state.
            synchronized (LOCK) {
                checkActive(id, deadline);
                if (destination.exists() && !destination.delete()) throw new IOException("Cannot replace download");
                if (!part.renameTo(destination)) throw new IOException("Cannot save download");
            }
            update(id, "ready", "Update ready. Open Rezor to install or apply it.", total);
        } catch (Exception failure) {
            synchronized (LOCK) {
                // An error is recorded only while the transfer is active, so a cancel or timeout
                // message, set before its disconnect caused this exception, is kept.
                if (active(id)) { put("state", "error"); put("message", "Download failed: " + failure.getMessage() + ". Check connection and storage, then retry."); save(this); }
            }
        } finally {
            // Stops the timer so it cannot fire after this transfer ends.
            canceller.shutdownNow();
            // After a successful rename the part file no longer exists and the delete has no
            // effect.
            if (part != null) part.delete();
            synchronized (LOCK) {
            HttpsURLConnection current = connection; if (current != null) { current.disconnect(); connection = null; }
            // Clearing runningId lets start and onStartCommand accept a new transfer.
            runningId = ""; ownedId = ""; releaseWakeLock(); stopForeground(true);
            // Replaces the ongoing notification with a dismissible one carrying the final saved
            // message.
            try {
                ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(NOTIFICATION, notification(task.optString("message"), false));
            } catch (RuntimeException notificationFailure) {
                // Notification failures are ignored; the saved status still drives the UI.
            }
            stopSelf();
            }
        }
    }

    private Notification notification(String text, boolean ongoing) {
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= 26) manager.createNotificationChannel(new NotificationChannel(CHANNEL, "Rezor updates", NotificationManager.IMPORTANCE_LOW));
        Notification.Builder notification = Build.VERSION.SDK_INT >= 26 ? new Notification.Builder(this, CHANNEL) : new Notification.Builder(this);
        Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (launch != null) {
            launch.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // Tapping the notification opens the app's launch activity, reusing an instance
            // already on top.
            notification.setContentIntent(PendingIntent.getActivity(this, NOTIFICATION, launch, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        }
        notification.setSmallIcon(android.R.drawable.stat_sys_download).setContentTitle("Rezor update").setContentText(text)
                .setOnlyAlertOnce(true).setOngoing(ongoing).setAutoCancel(!ongoing);
        if (ongoing) {
            // Clamped to at least 1 so the percentage cannot divide by zero; e.g. 50 of 200 bytes
            // shows 25. The bar is indeterminate in any state other than downloading.
            long total = Math.max(task.optLong("total", 1L), 1L);
            notification.setProgress(100, (int) (task.optLong("received") * 100L / total), !task.optString("state").equals("downloading"));
            // The Cancel button sends the cancel action with the current task id to
            // onStartCommand, where cancel ignores it once that id is stale.
            notification.addAction(android.R.drawable.ic_menu_close_clear_cancel, "Cancel",
                    // This PendingIntent targets only the app's own service and its current transfer id.
                    PendingIntent.getService(this, NOTIFICATION, new Intent(this, UpdateDownloadService.class).setAction("cancel")
                            .putExtra("id", task.optString("id")), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        }
        return notification.build();
    }

    private void releaseWakeLock() {
        if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
        wakeLock = null;
    }

    /**
     * Cancels this instance's transfer, so the worker sees it as inactive and stops, then releases
     * the wake lock and stops the service.
     */
    @Override public void onTimeout(int startId, int fgsType) {
        // Called when the system's foreground-service time limit is reached.
        synchronized (LOCK) { cancel(this, ownedId); }
        releaseWakeLock(); stopForeground(true); stopSelf();
    }

    @Override public void onDestroy() {
        // A service destroyed while it still owns an id cancels that transfer, so the saved state
        // does not stay in progress.
        synchronized (LOCK) { if (!ownedId.isEmpty()) cancel(this, ownedId); }
        releaseWakeLock(); super.onDestroy();
    }
    @Override public IBinder onBind(Intent intent) { return null; }
}
