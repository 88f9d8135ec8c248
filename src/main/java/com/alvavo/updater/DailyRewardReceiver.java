/*
 * Keeps one daily reminder alive. schedule stores an enabled flag, a wall-clock deadline and the
 * text, then arms an alarm. cancel clears them. onReceive reads the same preferences, posts the
 * reminder, moves the deadline forward by whole days and arms the next alarm, so the chain runs
 * only while the flag is true.
 */
package com.alvavo.updater;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.SystemClock;

/** Posts the daily reward reminder and re-arms the alarm for the next day; any other broadcast only re-arms the alarm. */
public final class DailyRewardReceiver extends BroadcastReceiver {
	private static final String CHANNEL = "daily_reward";
	private static final String ACTION = "com.alvavo.DAILY_REWARD";
	private static final int ID = 4924;
	private static final long DAY = 86_400_000L;
	/**
	 * The preferences file has the channel's name, and RezorInstaller keeps its
	 * permission_requested flag in the same file.
	 */
	private static SharedPreferences prefs(Context c) { return c.getSharedPreferences(CHANNEL, Context.MODE_PRIVATE); }
	/**
	 * Every call builds an equal PendingIntent (same request code, class and action), so cancel
	 * matches the armed alarm and arming again replaces it.
	 */
	private static PendingIntent alarmIntent(Context c) {
		return PendingIntent.getBroadcast(c, ID, new Intent(c, DailyRewardReceiver.class).setAction(ACTION),
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
	}
	private static void arm(Context c, long delay) {
		AlarmManager a = (AlarmManager)c.getSystemService(Context.ALARM_SERVICE);
		// The delay is at least one second; elapsed realtime is unaffected by wall-clock changes,
		// and the allow-while-idle variant can fire during Doze.
		a.setAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + Math.max(1000, delay), alarmIntent(c));
	}
	static void schedule(Context c, long seconds, String title, String body) {
		SharedPreferences p = prefs(c); long now = System.currentTimeMillis(); long delay = seconds * 1000;
		// next is kept as wall-clock time so onReceive can catch up and re-arm; any reminder
		// already shown is removed before arming.
		p.edit().putBoolean("enabled", true).putLong("next", now + delay).putString("title", title).putString("body", body).apply();
		((NotificationManager)c.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(ID); arm(c, delay);
	}
	static void cancel(Context c) {
		prefs(c).edit().putBoolean("enabled", false).remove("next").apply();
		((AlarmManager)c.getSystemService(Context.ALARM_SERVICE)).cancel(alarmIntent(c));
		((NotificationManager)c.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(ID);
	}
	@Override public void onReceive(Context c, Intent i) {
		SharedPreferences p = prefs(c); if (!p.getBoolean("enabled", false)) return;
		long now = System.currentTimeMillis(); long next = p.getLong("next", 0);
		// Any other broadcast only re-arms for the time left to next, at least one second, without
		// posting or moving next.
		if (!ACTION.equals(i.getAction())) { arm(c, Math.max(1000, next - now)); return; }
		NotificationManager manager = (NotificationManager)c.getSystemService(Context.NOTIFICATION_SERVICE);
		String title = p.getString("title", ""); String body = p.getString("body", "");
		// The channel takes the stored title as its visible name.
		if (Build.VERSION.SDK_INT >= 26) manager.createNotificationChannel(new NotificationChannel(CHANNEL, title, NotificationManager.IMPORTANCE_DEFAULT));
		Intent launch = c.getPackageManager().getLaunchIntentForPackage(c.getPackageName());
		// If nothing is posted here, the alarm is still re-armed below.
		if (launch != null && (Build.VERSION.SDK_INT < 33 || c.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED)) {
			PendingIntent contentIntent = PendingIntent.getActivity(c, ID, launch, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
			Notification.Builder b = Build.VERSION.SDK_INT >= 26 ? new Notification.Builder(c, CHANNEL) : new Notification.Builder(c);
			b.setSmallIcon(android.R.drawable.ic_dialog_info).setContentTitle(title).setContentText(body).setContentIntent(contentIntent).setAutoCancel(true);
			manager.notify(ID, b.build());
		}
		// Steps past now by whole days: next 3 days 1 hour ago gives 3 + 1 = 4 days, landing 23
		// hours ahead; if next is over a day ahead, the sum drops below one and max keeps one day.
		long catchUp = Math.max(1, (now - next) / DAY + 1); next += catchUp * DAY;
		p.edit().putLong("next", next).apply(); arm(c, next - now);
	}
}
