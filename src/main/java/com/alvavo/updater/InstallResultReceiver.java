/*
 * Turns a package installer session result into install_state reports on the live RezorInstaller,
 * opening Android's confirmation screen when the session waits for the user.
 */
package com.alvavo.updater;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;

public final class InstallResultReceiver extends BroadcastReceiver {
	@Override public void onReceive(Context c, Intent i) {
		// A missing status extra counts as a failure.
		int status = i.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
		// May be null once the plugin is gone; the confirmation still opens, but nothing is
		// reported.
		RezorInstaller p = RezorInstaller.instance.get();
		if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
			Intent confirm = i.getParcelableExtra(Intent.EXTRA_INTENT);
			try {
				if (confirm == null) throw new IllegalStateException("Missing confirmation");
				// A receiver context needs NEW_TASK to start an activity; if the intent is missing
				// or the launch throws, the user is asked to retry from the app.
				confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); c.startActivity(confirm);
				if (p != null) p.report("retry", "Confirm installation in Android, or tap Install again if you canceled.");
			} catch (RuntimeException ignored) {
				if (p != null) p.report("retry", "Return to Rezor and tap Install again to open Android's confirmation.");
			}
		} else if (p != null) {
			if (status == PackageInstaller.STATUS_SUCCESS) p.report("success", "Update installed.");
			else if (status == PackageInstaller.STATUS_FAILURE_STORAGE) p.report("retry", "Android needs more storage. Free some space and retry installation.");
			else p.report("retry", "Installation was canceled or could not finish. Your download is saved; tap Install to retry.");
		}
	}
}
