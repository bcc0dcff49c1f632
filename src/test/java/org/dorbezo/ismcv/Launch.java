/*
 * Builds an intent from the -Dextras system property, lets Host run the app for -Dseconds, then
 * prints the activities opened, the requests for other apps, the toasts and the last dialog still
 * showing.
 */
package org.dorbezo.ismcv;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the app as another app would, under Robolectric as its host:
 * mvn -q test -Dtest=Launch -Dextras="typeOfCamera=1,rtsp_link=rtsp://127.0.0.1:8554/live"
 * Numbers are given as int extras. -Dseconds sets how long the app runs (default 5).
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    public void start() {
        Intent intent = new Intent();
        // An unset property splits into one empty pair, which is skipped.
        for (String pair : System.getProperty("extras", "").split(",")) {
            if (pair.isEmpty()) {
                continue;
            }
            // The limit of 2 keeps later equals signs in the value, so a=b=c gives key a and value
            // b=c. A pair with no equals sign gets an empty string.
            String[] kv = pair.split("=", 2);
            String value = kv.length > 1 ? kv[1] : "";
            // Whole numbers with an optional minus sign become int extras, such as 8000; anything
            // else, such as 8000ms, stays a string.
            if (value.matches("-?\\d+")) {
                intent.putExtra(kv[0], Integer.parseInt(value));
            } else {
                intent.putExtra(kv[0], value);
            }
        }
        Host host = new Host();
        host.launch(intent);
        host.run(Long.getLong("seconds", 5) * 1000);

        for (ActivityController<? extends Activity> controller : host.activities) {
            Activity activity = controller.get();
            System.out.println("activity " + activity.getClass().getSimpleName()
                    + (activity.isFinishing() ? " (finished)" : " (open)"));
        }
        for (Intent other : host.otherApps) {
            System.out.println("other app asked for " + other.getComponent().flattenToShortString());
        }
        for (String toast : host.toasts) {
            System.out.println("toast " + toast);
        }
        AlertDialog dialog = host.dialog();
        if (dialog != null) {
            System.out.println("dialog " + shadowOf(dialog).getTitle() + ": " + shadowOf(dialog).getMessage());
        }
    }
}
