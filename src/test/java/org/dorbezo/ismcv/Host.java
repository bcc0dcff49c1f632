/*
 * Drives the app's lifecycle the way Android would, without a device. launch opens
 * ActivityCameraPlay. Every pump moves the main looper's clock on by the real elapsed time, builds
 * the activities and services the app asked for, destroys those it finished or stopped, and copies
 * new toast texts. run and runUntil repeat pump with short sleeps, so the app's own threads keep
 * working in real time between looper steps. Tests read the public lists, or use the lookup
 * methods, after these calls.
 */
package org.dorbezo.ismcv;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * Plays Android's part under Robolectric: it starts ActivityCameraPlay as another app would, then
 * creates each activity and service that the app starts, ends those that finish or stop, and runs
 * the main looper in step with real time so that the SDK threads can work.
 */
public class Host {

    /** Every activity the app started, in order, with its controller. */
    public final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
    /** Intents for other apps' activities, which are not installed here. */
    public final List<Intent> otherApps = new ArrayList<>();
    /** Running services by class. */
    public final Map<Class<?>, ServiceController<? extends Service>> services = new LinkedHashMap<>();
    /** The texts of the toasts shown, in order. */
    public final List<String> toasts = new ArrayList<>();

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Holds the activities now resumed, so each is paused and stopped exactly once when it is
     * covered or finished.
     */
    private final Set<Activity> resumed = new HashSet<>();
    /**
     * Counts the toasts already in the list, so each pump adds only new ones.
     */
    private int toastsSeen = 0;
    /**
     * The nanoTime of the last pump, from which the next pump measures the elapsed time.
     */
    private long clock = System.nanoTime();

    /**
     * Starts ActivityCameraPlay with the intent's extras. For an rtsp_link, Robolectric's media
     * player, which stands for the camera's stream, is told of the link first.
     */
    public ActivityCameraPlay launch(Intent extras) {
        String link = extras.getStringExtra("rtsp_link");
        if (link != null) {
            // The registered media lasts one hour (3600000 ms) and takes 200 ms to prepare, so
            // prepareAsync completes only after the looper has been moved on by that much.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(link), new ShadowMediaPlayer.MediaInfo(3_600_000, 200));
        }
        Intent intent = new Intent(extras).setClass(app, ActivityCameraPlay.class);
        ActivityController<ActivityCameraPlay> controller = Robolectric.buildActivity(ActivityCameraPlay.class, intent);
        open(controller);
        // The pump hands on whatever the router started in onCreate.
        pump();
        return controller.get();
    }

    /**
     * Runs the app for the given real time, in steps of 20 ms.
     */
    public void run(long millis) {
        long start = System.nanoTime();
        // The body runs before the first time check, so run(0) still pumps twice.
        do {
            pump();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        } while (System.nanoTime() - start < millis * 1_000_000);
        pump();
    }

    /**
     * Runs the app until the condition holds, for at most the given real time.
     */
    public void runUntil(BooleanSupplier condition, long maxMillis) {
        long start = System.nanoTime();
        // The condition is checked only between 20 ms runs, so the wait can overshoot the limit by
        // one run.
        while (!condition.getAsBoolean() && System.nanoTime() - start < maxMillis * 1_000_000) {
            run(20);
        }
    }

    /** The last started activity of the given class, or null. */
    public <T extends Activity> T activity(Class<T> type) {
        ActivityController<? extends Activity> controller = controller(type);
        return controller == null ? null : type.cast(controller.get());
    }

    /** The running service of the given class, or null. */
    public <T extends Service> T service(Class<T> type) {
        ServiceController<? extends Service> controller = services.get(type);
        return controller == null ? null : type.cast(controller.get());
    }

    /** The dialog shown last and still showing, or null. */
    public AlertDialog dialog() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // A dialog that was dismissed counts as none.
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /**
     * Re-creates the activity, as Android does on a configuration change.
     */
    public <T extends Activity> T recreate(Class<T> type) {
        ActivityController<? extends Activity> controller = controller(type);
        if (controller == null) {
            return null;
        }
        // recreate makes a new instance, so the resumed set drops the old one and takes the new
        // one, keeping later pauses aimed at the live activity.
        resumed.remove(controller.get());
        controller.recreate();
        resumed.add(controller.get());
        return type.cast(controller.get());
    }

    /** The controller of the last started activity of the given class, or null. */
    private ActivityController<? extends Activity> controller(Class<? extends Activity> type) {
        // Searching from the end finds the most recent activity of that class.
        for (int i = activities.size() - 1; i >= 0; i--) {
            if (type.isInstance(activities.get(i).get())) {
                return activities.get(i);
            }
        }
        return null;
    }

    /**
     * Moves the main looper's clock on by the real time since the last pump, so that its delays
     * keep pace with the app's own threads, then hands on what the app started and stopped.
     */
    private void pump() {
        long now = System.nanoTime();
        // If 35 ms passed since the last pump, messages posted with delays of up to 35 ms now run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofNanos(now - clock));
        clock = now;
        Intent started;
        while ((started = shadowOf(app).getNextStartedActivity()) != null) {
            Class<?> type = appClass(started);
            if (type == null) {
                // Intents for other packages are only recorded; nothing is created for them.
                otherApps.add(started);
                continue;
            }
            // Every resumed activity is paused and stopped before the new one opens, as when a new
            // activity covers the others.
            for (ActivityController<? extends Activity> below : activities) {
                if (resumed.remove(below.get())) {
                    below.pause().stop();
                }
            }
            @SuppressWarnings("unchecked")
            ActivityController<? extends Activity> controller =
                    Robolectric.buildActivity((Class<? extends Activity>) type, started);
            open(controller);
            // Runs what the new activity posted while opening, before the next started intent is
            // taken.
            shadowOf(Looper.getMainLooper()).idle();
        }
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            Class<?> type = appClass(started);
            // A service that is already running only gets another start command, without a second
            // create.
            ServiceController<? extends Service> controller = services.get(type);
            if (controller == null) {
                @SuppressWarnings("unchecked")
                ServiceController<? extends Service> created =
                        Robolectric.buildService((Class<? extends Service>) type, started).create();
                controller = created;
                services.put(type, controller);
            }
            controller.startCommand(0, 1);
        }
        Intent stopped;
        while ((stopped = shadowOf(app).getNextStoppedService()) != null) {
            ServiceController<? extends Service> controller = services.remove(appClass(stopped));
            if (controller != null) {
                controller.destroy();
            }
        }
        // Destroyed activities stay in the list, so activity() can still return them; the
        // isDestroyed check keeps each one from being destroyed twice.
        for (ActivityController<? extends Activity> controller : activities) {
            Activity activity = controller.get();
            if (activity.isFinishing() && !activity.isDestroyed()) {
                if (resumed.remove(activity)) {
                    controller.pause().stop();
                }
                controller.destroy();
            }
        }
        // Only the latest toast's text is read, once for each new toast counted.
        while (ShadowToast.shownToastCount() > toastsSeen) {
            toastsSeen++;
            toasts.add(ShadowToast.getTextOfLatestToast());
        }
    }

    /**
     * Creates the activity and, unless it finished in onCreate, starts and resumes it.
     */
    private void open(ActivityController<? extends Activity> controller) {
        activities.add(controller);
        controller.create();
        // An activity that finishes in onCreate, as the router does, is destroyed without ever
        // being started or resumed.
        if (controller.get().isFinishing()) {
            controller.destroy();
        } else {
            controller.start().postCreate(null).resume().visible();
            resumed.add(controller.get());
        }
    }

    private Class<?> appClass(Intent intent) {
        // An intent with no component, or with a different package, is not for this app and gives
        // null.
        if (intent.getComponent() == null || !intent.getComponent().getPackageName().equals(app.getPackageName())) {
            return null;
        }
        try {
            return Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            return null;
        }
    }
}
