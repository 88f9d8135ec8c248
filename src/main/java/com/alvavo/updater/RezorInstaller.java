/*
 * Exposes reminder, download and install calls to the Godot game and reports install progress as
 * install_state signals carrying a state and a message. Reminder calls go to DailyRewardReceiver
 * and download calls to UpdateDownloadService. install_apk checks a downloaded APK's path, size,
 * hash, package, version and signers on a worker thread, then commits it through a
 * PackageInstaller session. The result reaches InstallResultReceiver, which reports through the
 * static instance.
 */
package com.alvavo.updater;

import android.Manifest;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.godotengine.godot.Godot;
import org.godotengine.godot.plugin.GodotPlugin;
import org.godotengine.godot.plugin.SignalInfo;
import org.godotengine.godot.plugin.UsedByGodot;

public final class RezorInstaller extends GodotPlugin {
	private static final int PERMISSION_REQUEST = 4921;
	/**
	 * True while a worker prepares a session; overlapping install_apk calls return with no report.
	 */
	private final AtomicBoolean preparing = new AtomicBoolean(false);
	/**
	 * Weak, so InstallResultReceiver can report without keeping the plugin alive; the latest
	 * constructed plugin wins.
	 */
	static WeakReference<RezorInstaller> instance = new WeakReference<>(null);
	public RezorInstaller(Godot godot) { super(godot); instance = new WeakReference<>(this); }

	@Override public String getPluginName() { return "RezorInstaller"; }
	@Override public Set<SignalInfo> getPluginSignals() { return Collections.singleton(new SignalInfo("install_state", String.class, String.class)); }
	void report(String state, String message) { emitSignal("install_state", state, message); }
	@UsedByGodot public long available_bytes() { return getContext().getFilesDir().getUsableSpace(); }
	@UsedByGodot public void schedule_daily_reward(long seconds, String title, String body) {
		Activity a = getActivity();
		// Asks at most once: the flag is written before the request, so a denied or dismissed
		// prompt is not shown again by this method.
		if (a != null && Build.VERSION.SDK_INT >= 33 && !getContext().getSharedPreferences("daily_reward", Context.MODE_PRIVATE).getBoolean("permission_requested", false)) {
			getContext().getSharedPreferences("daily_reward", Context.MODE_PRIVATE).edit().putBoolean("permission_requested", true).apply();
			a.runOnUiThread(() -> { if (a.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) a.requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 4924); });
		}
		// Clamps to 1..86400 seconds, e.g. 0 becomes 1 and 200000 becomes 86400.
		DailyRewardReceiver.schedule(getContext(), Math.max(1, Math.min(86_400L, seconds)), title, body);
	}
	@UsedByGodot public void cancel_daily_reward() { DailyRewardReceiver.cancel(getContext()); }
	@UsedByGodot public String start_download(String transferJson) {
		Activity a = getActivity();
		// Same ask-once rule, but the flag lives in the activity's own preferences.
		if (a != null && Build.VERSION.SDK_INT >= 33 && !a.getPreferences(Context.MODE_PRIVATE).getBoolean("update_notification_requested", false)) {
			a.getPreferences(Context.MODE_PRIVATE).edit().putBoolean("update_notification_requested", true).apply();
			a.runOnUiThread(() -> { if (a.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) a.requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 4923); });
		}
		UpdateDownloadService.start(getContext(), transferJson);
		return UpdateDownloadService.status(getContext());
	}
	@UsedByGodot public void cancel_download(String id) { UpdateDownloadService.cancel(getContext(), id); }
	@UsedByGodot public String download_status() { return UpdateDownloadService.status(getContext()); }

	@UsedByGodot
	public void install_apk(String path, String sha256, long size) {
		Activity a = getActivity(); if (a == null) { report("retry", "Return to the game and tap Install again."); return; }
		// On API 26+ the app must be allowed to install packages; this call opens the settings
		// screen and ends, and onMainActivityResult asks the user to tap Install again.
		if (Build.VERSION.SDK_INT >= 26 && !a.getPackageManager().canRequestPackageInstalls()) {
			a.runOnUiThread(() -> { try { a.startActivityForResult(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + a.getPackageName())), PERMISSION_REQUEST); } catch (RuntimeException e) { report("retry", "Android could not open install settings. Allow installs from Rezor in Settings, then retry."); } });
			return;
		}
		// The early returns above never touch this flag.
		if (!preparing.compareAndSet(false, true)) return;
		new Thread(() -> {
			PackageInstaller installer = a.getPackageManager().getPackageInstaller(); int sessionId = -1;
			try {
				File apk = new File(path).getCanonicalFile();
				// After links and dots are resolved, the file must sit directly in files/updates,
				// have a 64-character lowercase hex name and a positive length equal to size, and
				// sha256 must be lowercase hex to compare with hex().
				if (!new File(a.getFilesDir(), "updates").getCanonicalFile().equals(apk.getParentFile()) || !apk.getName().matches("[a-f0-9]{64}\\.apk") || size <= 0 || apk.length() != size || !sha256.matches("[a-f0-9]{64}")) throw new IllegalArgumentException("Invalid download");
				PackageManager pm = a.getPackageManager(); int flags = Build.VERSION.SDK_INT >= 28 ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES;
				PackageInfo archive = pm.getPackageArchiveInfo(apk.getPath(), flags), installed = pm.getPackageInfo(a.getPackageName(), flags);
				// Accepts only the same package with a higher version and the same signers; this
				// return still runs finally, clearing preparing.
				if (archive == null || !installed.packageName.equals(archive.packageName) || version(archive) <= version(installed) || !sameSigners(archive, installed)) { report("retry", "This APK is not a newer compatible Rezor installation. Check for updates again."); return; }
				// Any session this app already owns for the package is abandoned before a new one
				// is created.
				for (PackageInstaller.SessionInfo existing : installer.getMySessions()) if (installed.packageName.equals(existing.getAppPackageName())) installer.abandonSession(existing.getSessionId());
				PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
				params.setAppPackageName(installed.packageName); params.setSize(size); if (Build.VERSION.SDK_INT >= 31) params.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_REQUIRED);
				sessionId = installer.createSession(params);
				try (PackageInstaller.Session session = installer.openSession(sessionId); FileInputStream input = new FileInputStream(apk); OutputStream output = session.openWrite("base.apk", 0, size)) {
					MessageDigest digest = MessageDigest.getInstance("SHA-256"); byte[] buffer = new byte[65536]; long total = 0; int read;
					// Hashes exactly the bytes written, so a file changed after the length check
					// is caught: growing past size aborts here, and a shorter or altered file
					// fails below.
					while ((read = input.read(buffer)) != -1) { total += read; if (total > size) throw new IllegalArgumentException("Changed download"); digest.update(buffer, 0, read); output.write(buffer, 0, read); }
					if (total != size || !hex(digest.digest()).equals(sha256)) throw new IllegalArgumentException("Damaged download");
					// The session stream must be synced and closed before commit.
					session.fsync(output); output.close();
					Intent result = new Intent(a, InstallResultReceiver.class); result.setAction(a.getPackageName() + ".INSTALL_RESULT." + sessionId);
					// The per-session action and request code keep each commit's PendingIntent
					// distinct; on API 31+ it is mutable so the installer can add the status
					// extras.
					session.commit(PendingIntent.getBroadcast(a, sessionId, result, PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= 31 ? PendingIntent.FLAG_MUTABLE : 0)).getIntentSender());
				}
			} catch (Exception ignored) {
				// Every failure, validation included, abandons any created session and sends one
				// generic message.
				try { if (sessionId >= 0) installer.abandonSession(sessionId); } catch (RuntimeException ignored2) {}
				report("retry", "Android could not prepare the update. Check available storage and retry installation.");
			} finally { preparing.set(false); }
		}, "rezor-apk-installer").start();
	}

	/**
	 * Ignores resultCode: after the settings screen the user is always asked to tap Install again.
	 */
	@Override public void onMainActivityResult(int requestCode, int resultCode, Intent data) { if (requestCode == PERMISSION_REQUEST) report("retry", "Tap Install Downloaded APK to continue. Android must allow installs from Rezor."); }
	private static long version(PackageInfo i) { return Build.VERSION.SDK_INT >= 28 ? i.getLongVersionCode() : i.versionCode; }
	private static boolean sameSigners(PackageInfo apk, PackageInfo installed) {
		Signature[] left = Build.VERSION.SDK_INT >= 28 && apk.signingInfo != null ? apk.signingInfo.getApkContentsSigners() : apk.signatures;
		Signature[] right = Build.VERSION.SDK_INT >= 28 && installed.signingInfo != null ? installed.signingInfo.getApkContentsSigners() : installed.signatures;
		// Compares signer sets regardless of order: {A} matches {A}, {A,B} does not match {A}, and
		// an empty signer list never matches.
		return left != null && right != null && left.length > 0 && new HashSet<>(Arrays.asList(left)).equals(new HashSet<>(Arrays.asList(right)));
	}
	/**
	 * Lowercase, two digits per byte; the & 255 stops negative bytes from sign-extending, e.g. -1
	 * becomes ff.
	 */
	private static String hex(byte[] bytes) { StringBuilder b = new StringBuilder(); for (byte x : bytes) b.append(String.format("%02x", x & 255)); return b.toString(); }
}
