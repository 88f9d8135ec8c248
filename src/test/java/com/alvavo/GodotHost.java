/*
 * Runs game plugins under Robolectric, taking the part of both the engine and the device. start
 * builds an Activity, routes the Godot signal listener into print, and creates each plugin that
 * the manifest metadata names, keyed by plugin name. step applies one script line, which is either
 * a device event or a reflective call into a plugin's @UsedByGodot method, and always ends in
 * settle. settle drains the main looper, grants the newest permission request once, starts or
 * restarts requested services, answers install commits kept by KeptSession, and prints
 * notification changes. Every printed line lands in output, which tests read back through signal;
 * start must run before step, call or settle, since they all use activity and plugins.
 */
package com.alvavo;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Bundle;
import android.os.Looper;
import android.service.notification.StatusBarNotification;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.ProductDetails;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.cert.CertificateFactory;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.godotengine.godot.Godot;
import org.godotengine.godot.plugin.GodotPlugin;
import org.godotengine.godot.plugin.UsedByGodot;
import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPackageInstaller;

/**
 * The Godot host example: under Robolectric it does the engine's part (loads the plugins that the
 * manifest registers and prints their signals) and the device's part (alarms, services, boot, the
 * store, accounts, signers and the installer), reading a script of calls, one JSON array a line.
 * Run it with: mvn test -Dtest=GodotHost -Dscript=FILE
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = GodotHost.KeptSession.class)
public class GodotHost {
    /**
     * Loaded plugins keyed by the name each reports, in manifest order; call looks plugins up here
     * by a script line's first element.
     */
    public final Map<String, GodotPlugin> plugins = new LinkedHashMap<>();
    /**
     * Every printed line in order; print appends under a lock on this list, so signals raised off
     * the main thread can add to it too.
     */
    public final List<String> output = new ArrayList<>();
    public Activity activity;
    /**
     * Service controllers by class name, so a later start of a service that is still running
     * reaches the same instance instead of building a new one.
     */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Notifications as settle last saw them, by id; settle compares them by identity with the
     * current ones to print only new or replaced posts and removals.
     */
    private final Map<Integer, Notification> shown = new HashMap<>();
    /**
     * The permission request already granted, kept so that settle does not grant the same request
     * object again.
     */
    private Object granted;

    /**
     * Script mode: reads the file named by the script system property, skips blank lines and hands
     * each line to step as a JSON array.
     */
    @Test public void run() throws Exception {
        start();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("script")))) if (!line.isBlank()) step(new JSONArray(line));
    }

    /** Builds the game's Activity and loads each plugin that the manifest registers, as the engine does. */
    public void start() throws Exception {
        BillingClient.resetStore();
        // setup runs the Activity through create, start and resume, so plugins are built against a
        // live Activity.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        PackageManager pm = activity.getPackageManager();
        // The device's user says yes: the game has a launcher and may install updates.
        shadowOf(pm).addIntentFilterForActivity(activity.getComponentName(), launcher());
        shadowOf(pm).setCanRequestPackageInstalls(true);
        // Alarms fire when the main looper's clock reaches their time, which is what the wait step
        // relies on.
        ShadowAlarmManager.setAutoSchedule(true);
        Godot godot = new Godot(activity);
        // Each signal becomes one output line, "signal Plugin.name" followed by its arguments as a
        // JSON array, which is the form signal() parses back.
        godot.setSignalListener((plugin, signal, args) -> print("signal " + plugin + "." + signal + " " + new JSONArray(Arrays.asList(args))));
        Bundle meta = pm.getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA).metaData;
        for (String key : meta.keySet()) {
            // Only keys under this prefix name a plugin class; any other metadata is skipped.
            if (!key.startsWith("org.godotengine.plugin.v2.")) continue;
            // The named class must have a public constructor taking a Godot, or this line throws
            // and start fails.
            GodotPlugin plugin = (GodotPlugin) Class.forName(meta.getString(key)).getConstructor(Godot.class).newInstance(godot);
            // A later plugin that reports the same name replaces the earlier one.
            plugins.put(plugin.getPluginName(), plugin);
        }
    }

    /**
     * A MAIN/LAUNCHER filter, registered for the Activity so that the package manager reports it
     * as the game's launcher.
     */
    private static IntentFilter launcher() {
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        return filter;
    }

    /** One script line: a plugin call or a device event; then Android does its part. */
    public void step(JSONArray line) throws Exception {
        Application app = activity.getApplication();
        PackageManager pm = app.getPackageManager();
        // The first element picks a device event; anything else is read as a plugin name, with the
        // method name second and the arguments after it.
        switch (line.getString(0)) {
            // wait moves the main looper's clock forward and runs whatever falls due, alarms
            // included; sleep blocks for real time instead, so background threads can make
            // progress.
            case "wait": shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(line.getLong(1))); break;
            case "sleep": Thread.sleep(line.getLong(1)); break;
            case "boot":
                // A restart drops every alarm; then the boot-completed broadcast comes.
                app.getSystemService(AlarmManager.class).cancelAll();
                app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
                break;
            // store_product id currency micros formatted adds a product with one one-time offer,
            // whose two token strings come from the id: gems gets gems.buy and gems.offer. The
            // tests repeat an id to change its price.
            case "store_product":
                String id = line.getString(1);
                BillingClient.putProduct(new ProductDetails(id, List.of(new ProductDetails.OneTimePurchaseOfferDetails(
                    line.getString(2), line.getLong(3), line.getString(4), id + ".buy", id + ".offer", null, null, null))));
                break;
            // Adds a device account of type com.google with the given name.
            case "google_account": shadowOf(AccountManager.get(app)).addAccount(new Account(line.getString(1), "com.google")); break;
            // signer certfile makes the X.509 certificate in that file the signer of the installed
            // game.
            case "signer": shadowOf(pm).getInternalMutablePackageInfo(app.getPackageName()).signingInfo = signedBy(line.getString(1)); break;
            case "signed":
                // signed path certfile takes the package info the device reports for that archive,
                // swaps in the certificate's signer and stores it back under the canonical path;
                // {files} is expanded first.
                String path = new File(files(line.getString(1))).getCanonicalPath();
                PackageInfo archive = pm.getPackageArchiveInfo(path, 0);
                archive.signingInfo = signedBy(line.getString(2));
                shadowOf(pm).setPackageArchiveInfo(path, archive);
                break;
            default:
                // Arguments start at the third element; strings get {files} expanded, and other
                // values pass through as org.json returns them.
                Object[] args = new Object[line.length() - 2];
                for (int i = 0; i < args.length; i++) args[i] = line.get(i + 2) instanceof String ? files(line.getString(i + 2)) : line.get(i + 2);
                Object result = call(line.getString(0), line.getString(1), args);
                // A void method also returns null through invoke, so it prints nothing.
                if (result != null) print("return " + result);
        }
        settle();
    }

    /** A script line given as its parts. */
    public void step(Object... parts) throws Exception { step(new JSONArray(Arrays.asList(parts))); }

    /** Calls a plugin's @UsedByGodot method by name and number of arguments, a number going to a long. */
    public Object call(String plugin, String name, Object... args) throws Exception {
        // Takes the first public @UsedByGodot method whose name and parameter count match.
        for (Method method : plugins.get(plugin).getClass().getMethods()) {
            if (!method.isAnnotationPresent(UsedByGodot.class) || !method.getName().equals(name) || method.getParameterCount() != args.length) continue;
            // Script numbers arrive as Integer, Long or Double, so each argument that fills a long
            // parameter is converted through Number in place. For example, 60 from a script
            // becomes 60L; a non-number there throws ClassCastException.
            for (int i = 0; i < args.length; i++) if (method.getParameterTypes()[i] == long.class) args[i] = ((Number) args[i]).longValue();
            return method.invoke(plugins.get(plugin), args);
        }
        // Reached when no method matches both the name and the argument count.
        throw new NoSuchMethodException(plugin + "." + name);
    }

    /** Android's part after each line: due work, granted permissions, started services, installer answers, posted notifications. */
    public void settle() throws Exception {
        Application app = activity.getApplication();
        // Runs everything already queued on the main looper, so that the permission requests and
        // service starts it makes are visible below.
        shadowOf(Looper.getMainLooper()).idle();
        // The user says yes to each permission request, once.
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        // getLastRequestedPermission keeps returning the latest request, so the identity check
        // grants each request object only once; a later request, even for the same permissions, is
        // a new object and is granted again.
        if (asked != null && asked != granted) { shadowOf(app).grantPermissions(asked.requestedPermissions); granted = asked; }
        // Drains every queued startService intent, in order.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> service = services.get(name);
            // A new controller is built when the class was never started or its instance stopped
            // itself; otherwise the running instance receives another onStartCommand.
            if (service == null || shadowOf(service.get()).isStoppedBySelf()) {
                service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
                services.put(name, service);
            }
            // Every start is delivered with flags 0 and start id 1.
            service.withIntent(intent).startCommand(0, 1);
        }
        // Android asks the user to confirm a committed install, then installs it.
        for (IntentSender receiver : KeptSession.take()) {
            Intent confirm = new Intent("android.content.pm.action.CONFIRM_INSTALL");
            // Each kept receiver first gets STATUS_PENDING_USER_ACTION with a confirm Intent; the
            // looper then runs so its handler can react, and then it gets STATUS_SUCCESS.
            receiver.sendIntent(app, 0, new Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION).putExtra(Intent.EXTRA_INTENT, confirm), null, null);
            shadowOf(Looper.getMainLooper()).idle();
            receiver.sendIntent(app, 0, new Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS), null, null);
        }
        // Runs the broadcasts just sent, and anything they posted, before the notifications are
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        Map<Integer, Notification> now = new HashMap<>();
        for (StatusBarNotification n : app.getSystemService(NotificationManager.class).getActiveNotifications()) now.put(n.getId(), n.getNotification());
        // The comparison is by identity: a notification posted again under the same id with a new
        // object prints again, while an unchanged object prints nothing.
        for (Map.Entry<Integer, Notification> n : now.entrySet()) if (n.getValue() != shown.get(n.getKey()))
            print("notification " + n.getKey() + " " + n.getValue().extras.getCharSequence(Notification.EXTRA_TITLE) + " | " + n.getValue().extras.getCharSequence(Notification.EXTRA_TEXT));
        // Ids that were showing last time but are absent now print as removed.
        for (Integer gone : shown.keySet()) if (!now.containsKey(gone)) print("notification " + gone + " removed");
        // Becomes the baseline for the next settle.
        shown.clear(); shown.putAll(now);
    }

    /** "{files}" in a script's text stands for the game's files folder, which only the device knows. */
    private String files(String text) { return text.replace("{files}", activity.getFilesDir().getPath()); }

    /**
     * Reads one X.509 certificate from the file and uses its encoded bytes as the package
     * signature.
     */
    private static SigningInfo signedBy(String certificateFile) throws Exception {
        try (FileInputStream in = new FileInputStream(certificateFile)) {
            return signedBy(new Signature(CertificateFactory.getInstance("X.509").generateCertificate(in).getEncoded()));
        }
    }

    /** What the device knows of the signer of an installed or archived package. */
    public static SigningInfo signedBy(Signature signature) {
        SigningInfo info = new SigningInfo();
        shadowOf(info).setSignatures(new Signature[]{signature});
        return info;
    }

    /** The arguments of the printed line at index, which must be that signal. */
    public JSONArray signal(int index, String name) throws Exception {
        // The prefix includes the trailing space, so name must be the full Plugin.signal; any
        // other line at that index throws an AssertionError showing the line, and the remainder is
        // parsed as the argument array.
        String prefix = "signal " + name + " ";
        if (!output.get(index).startsWith(prefix)) throw new AssertionError(output.get(index));
        return new JSONArray(output.get(index).substring(prefix.length()));
    }

    private void print(String line) {
        // Locks output so that lines added from worker threads and the main thread at the same
        // moment are both kept.
        synchronized (output) { output.add(line); }
        System.out.println(line);
    }

    /** Keeps a committed install's result receiver, so that the host answers as Android does. */
    @Implements(PackageInstaller.Session.class)
    public static class KeptSession extends ShadowPackageInstaller.ShadowSession {
        /**
         * Static, so it is shared by every session and every test in the JVM; take empties it.
         */
        private static final List<IntentSender> KEPT = new ArrayList<>();

        /**
         * Replaces the real commit: the receiver is only kept here, and settle answers it later.
         */
        @Implementation @Override protected void commit(IntentSender statusReceiver) { synchronized (KEPT) { KEPT.add(statusReceiver); } }

        /**
         * Copies and clears under the lock, so a commit made while settle answers this batch waits
         * for the next settle.
         */
        static List<IntentSender> take() { synchronized (KEPT) { List<IntentSender> kept = new ArrayList<>(KEPT); KEPT.clear(); return kept; } }
    }
}
