/*
 * Runs the app's activities and service through Robolectric controllers. The stack, the result
 * requests and the resumed set are static; reset empties them between tests, and restart empties
 * them when the process ends. settle idles the main looper, starts what the app asked for, returns
 * results and removes finished activities, round after round. setUp arms a security manager so
 * that System.exit throws Exited.
 */
package com.selravex.cryptophone.standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Binder;
import android.os.Environment;
import android.os.IInterface;
import android.os.Looper;

import com.selravex.cryptophone.service.CryptoPhoneService;

import java.io.File;
import java.lang.reflect.Field;
import java.security.Permission;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Stand-in for the parts of the phone around the app that Robolectric leaves to its caller: every
 * start of the app is a fresh process, external storage is mounted, the activities and services the
 * app starts are started (the service is bound when the app binds it), results reach the activity
 * that asked, finished activities leave, and an app that exits to restart is started again by its
 * alarm. Used by the launcher and the tests.
 */
public final class Device {

    /** Thrown in place of System.exit while the device runs the app. */
    public static final class Exited extends SecurityException {
        Exited() {
            super("System.exit");
        }
    }

    private static final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private static final Map<Activity, Object[]> requests = new HashMap<>();
    private static final Set<Activity> resumed = new HashSet<>();
    /** Intents for other apps (browser, share), in order. */
    public static final List<Intent> external = new ArrayList<>();
    private static ServiceController<CryptoPhoneService> service;
    private static boolean serviceCreated;
    // one trap for the JVM, whichever Robolectric sandbox set it
    private static final String ARMED = "standin.exit.armed";
    private static final String EXITED = "standin.exit.seen";

    private Device() {
    }

    /** Mounts external storage, joins the service binding and starts a fresh process state. */
    public static void setUp() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Environment.getExternalStorageDirectory().mkdirs();
        Robolectric.setupContentProvider(PhoneBookProvider.class, "com.android.contacts");
        newProcess();
        if (System.getSecurityManager() == null) {
            final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler((thread, e) -> {
                // the app's timer thread ends with the exit it asked for
                if (!isExit(e) && previous != null) {
                    previous.uncaughtException(thread, e);
                } else if (!isExit(e)) {
                    e.printStackTrace();
                }
            });
            System.setSecurityManager(new SecurityManager() {
                @Override
                public void checkExit(int status) {
                    if (Boolean.getBoolean(ARMED)) {
                        System.setProperty(EXITED, "true");
                        // Unlike a real exit, the JVM goes on: Exited unwinds the app's call
                        // stack, and exited() reports that the call happened.
                        throw new Exited();
                    }
                }

                @Override
                public void checkPermission(Permission perm) {
                }

                @Override
                public void checkPermission(Permission perm, Object context) {
                }
            });
        }
        System.setProperty(ARMED, "true");
    }

    private static boolean isExit(Throwable e) {
        return e instanceof SecurityException && "System.exit".equals(e.getMessage());
    }

    /** After each test: nothing of it reaches the next one. */
    public static void reset() {
        System.setProperty(ARMED, "false");
        System.clearProperty(EXITED);
        stack.clear();
        requests.clear();
        resumed.clear();
        external.clear();
        service = null;
        serviceCreated = false;
    }

    /**
     * The app's static state as a new process has it, the natives' memory and a service not yet
     * created.
     */
    public static void newProcess() {
        set("com.selravex.cryptophone.utils.AppEnv", "dataDirCache", null);
        set("com.selravex.cryptophone.utils.AppEnv", "filesDirCache", null);
        set("com.selravex.cryptophone.utils.ExternalStorage", "instance", null);
        set("com.selravex.cryptophone.utils.ExternalStorage", "pathsByType", new HashMap<>());
        set("com.selravex.cryptophone.utils.ExternalStorage", "listeners", new HashSet<>());
        set("com.selravex.cryptophone.utils.ExternalStorage", "secondaryFound", false);
        set("com.selravex.cryptophone.utils.BackupInfo", "path", "");
        set("com.selravex.cryptophone.utils.BackupInfo", "description", "");
        set("com.selravex.cryptophone.utils.ContactSync", "instance", null);
        set("com.selravex.cryptophone.utils.ContactHelper", "statusStrings", null);
        set("com.selravex.cryptophone.sms.SmsDispatcher", "listeners", new HashSet<>());
        set("com.selravex.cryptophone.sms.SmsDispatcher", "inboxPath",
                RuntimeEnvironment.getApplication().getApplicationInfo().dataDir + "/inbox/");
        set("com.selravex.cryptophone.sms.PendingSms", "sender", null);
        set("com.selravex.cryptophone.LoginSplash", "loginAllowed", true);
        set("com.selravex.cryptophone.LoginSplash", "failedLoginCount", 0);
        set("com.selravex.cryptophone.CryptoPhone", "statusText", "");
        set("com.selravex.cryptophone.jsdblib.JSStorage", "_instance", null);
        set("com.selravex.cryptophone.service.CryptoPhoneService", "instance", null);
        set("com.selravex.cryptophone.ui.tabs.SecureCallFragment", "vibrator", null);
        set("com.selravex.cryptophone.ui.tabs.SecureCallFragment", "vibrationEnabled", true);
        set("com.selravex.cryptophone.ui.tabs.CallHistoryTab", "cachedLabels", null);
        StandInProvider.resetNatives();

        Application app = RuntimeEnvironment.getApplication();
        service = Robolectric.buildService(CryptoPhoneService.class);
        serviceCreated = false;
        // the binder creates the service when the app's binding first uses it
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, CryptoPhoneService.class), new Binder() {
                    @Override
                    public IInterface queryLocalInterface(String descriptor) {
                        // onBind gets null here, where Android passes the binding intent.
                        return service().onBind(null).queryLocalInterface(descriptor);
                    }
                });
    }

    private static void set(String className, String field, Object value) {
        try {
            Field f = Class.forName(className).getDeclaredField(field);
            f.setAccessible(true);
            f.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(className + "." + field, e);
        }
    }

    /** The app's service, created on first use as the system would. */
    public static CryptoPhoneService service() {
        if (!serviceCreated) {
            serviceCreated = true;
            service.create();
        }
        return service.get();
    }

    /** Starts an activity of the app as the system does for the given intent. */
    public static Activity launch(Intent intent) {
        Application app = RuntimeEnvironment.getApplication();
        ActivityInfo info = new Intent(intent).setPackage(app.getPackageName())
                .resolveActivityInfo(app.getPackageManager(), 0);
        if (info == null) {
            // Unlike Android, no other app is started: the intent is only recorded, and the front
            // activity stays.
            external.add(intent);
            return top();
        }
        if (resumed.remove(top())) {
            stack.get(stack.size() - 1).pause();
        }
        try {
            Class<? extends Activity> type = Class.forName(info.name).asSubclass(Activity.class);
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent);
            stack.add(controller);
            controller.setup();
            resumed.add(controller.get());
            return controller.get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Turns the screen: the activity is recreated with its saved state; returns the new one. */
    public static Activity recreate(Activity activity) {
        ActivityController<? extends Activity> controller = controllerOf(activity);
        controller.recreate();
        if (resumed.remove(activity)) {
            resumed.add(controller.get());
        }
        return controller.get();
    }

    /** The activity in front, or null. */
    public static Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    /** All running activities, bottom first. */
    public static List<Activity> activities() {
        List<Activity> result = new ArrayList<>();
        for (ActivityController<? extends Activity> c : stack) {
            result.add(c.get());
        }
        return result;
    }

    /**
     * Runs the main looper and does what the system does with what the app asked for, until
     * nothing is left; returns the activity in front.
     */
    public static Activity settle() {
        Application app = RuntimeEnvironment.getApplication();
        // After 50 rounds settle returns even if work is still pending, unlike the system, which
        // goes on until all of it is done.
        for (int round = 0; round < 50; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            boolean changed = false;

            Intent started;
            while ((started = shadowOf(app).getNextStartedService()) != null) {
                changed = true;
                if (CryptoPhoneService.class.getName().equals(started.getComponent().getClassName())) {
                    service();
                    // Every start uses flags 0 and start id 1, where Android counts start ids up.
                    service.withIntent(started).startCommand(0, 1);
                }
            }

            ShadowActivity.IntentForResult next = shadowOf(app).getNextStartedActivityForResult();
            if (next != null) {
                changed = true;
                Activity requester = top();
                Activity opened = launch(next.intent);
                if (next.requestCode >= 0 && requester != null && opened != requester) {
                    requests.put(opened, new Object[] {requester, next.intent, next.requestCode});
                }
            }

            for (int i = stack.size() - 1; i >= 0; i--) {
                ActivityController<? extends Activity> c = stack.get(i);
                if (c.get().isFinishing()) {
                    changed = true;
                    boolean wasTop = i == stack.size() - 1;
                    stack.remove(i);
                    (resumed.remove(c.get()) ? c.pause() : c).stop().destroy();
                    Object[] request = requests.remove(c.get());
                    if (request != null && stack.contains(controllerOf((Activity) request[0]))) {
                        ShadowActivity finished = shadowOf(c.get());
                        shadowOf((Activity) request[0]).receiveResult((Intent) request[1],
                                finished.getResultCode(), finished.getResultIntent());
                    }
                    // an activity that finished itself on the result is not resumed
                    if (wasTop && !stack.isEmpty() && !top().isFinishing()) {
                        stack.get(stack.size() - 1).resume();
                        resumed.add(top());
                    }
                }
            }
            if (!changed) {
                break;
            }
        }
        return top();
    }

    private static ActivityController<? extends Activity> controllerOf(Activity activity) {
        for (ActivityController<? extends Activity> c : stack) {
            if (c.get() == activity) {
                return c;
            }
        }
        return null;
    }

    /** True once the app called System.exit. */
    public static boolean exited() {
        return Boolean.getBoolean(EXITED);
    }

    /**
     * The app exited to be restarted: the process ends, and its restart alarm starts the app
     * again in a new one. Returns the activity in front then, or null if no alarm was set.
     */
    public static Activity restart() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        for (int i = stack.size() - 1; i >= 0; i--) {
            (resumed.contains(stack.get(i).get()) ? stack.get(i).pause() : stack.get(i)).stop().destroy();
        }
        stack.clear();
        requests.clear();
        resumed.clear();
        shadowOf(app).clearNextStartedActivities();
        System.clearProperty(EXITED);
        if (alarm == null) {
            return null;
        }
        newProcess();
        app.onCreate();
        launch(shadowOf(alarm.operation).getSavedIntent());
        return settle();
    }

    /** Files of a test: the app's files dir. */
    public static File filesDir() {
        return RuntimeEnvironment.getApplication().getFilesDir();
    }
}
