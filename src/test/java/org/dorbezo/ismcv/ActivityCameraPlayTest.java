/*
 * Checks that ActivityCameraPlay hands each launch on to one player activity and then finishes.
 * route starts it by component and takes the single activity it started. The test fails if a
 * second start follows or if the router is still open.
 */
package org.dorbezo.ismcv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.dorbezo.ismcv.hikvision.HikVisionActivity;
import org.dorbezo.ismcv.rtsp.RTSPActivity;
import org.dorbezo.ismcv.vstarcam.VStarCamActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ActivityCameraPlayTest {

    /** Starts ActivityCameraPlay by component with the extras and gives the one activity it started. */
    private Intent route(Intent extras) {
        // setup takes the activity through create, start and resume, so whatever it starts during
        // those steps is recorded.
        Activity router = Robolectric.buildActivity(ActivityCameraPlay.class,
                extras.setClass(RuntimeEnvironment.getApplication(), ActivityCameraPlay.class)).setup().get();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // A second start would leave another intent behind, so this proves there was exactly one.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertTrue(router.isFinishing());
        return started;
    }

    @Test
    public void eachCameraTypeOpensItsPlayer() {
        Intent vstarcam = route(new Intent().putExtra("typeOfCamera", 0).putExtra("EXTRA_CAMERA_DEVICE_ID", "VSTA1"));
        assertEquals(VStarCamActivity.class.getName(), vstarcam.getComponent().getClassName());
        assertEquals("VSTA1", vstarcam.getStringExtra("EXTRA_CAMERA_DEVICE_ID"));
        // With no quality extra, the VStarCam intent still carries quality 2.
        assertEquals(2, vstarcam.getIntExtra("EXTRA_CAMERA_QUALITY", -1));

        Intent rtsp = route(new Intent().putExtra("typeOfCamera", 1).putExtra("rtsp_link", "rtsp://127.0.0.1/live"));
        assertEquals(RTSPActivity.class.getName(), rtsp.getComponent().getClassName());
        assertEquals("rtsp://127.0.0.1/live", rtsp.getStringExtra("rtsp_link"));

        // Only the target class is checked for a type 2 launch.
        Intent hikvision = route(new Intent().putExtra("typeOfCamera", 2).putExtra("ipAddress", "127.0.0.1")
                .putExtra("portCamera", 8000).putExtra("loginCamera", "admin").putExtra("passwordCamera", "stub-pass-4711"));
        assertEquals(HikVisionActivity.class.getName(), hikvision.getComponent().getClassName());

        // An unknown type such as 7 falls back to VStarCam.
        Intent unknown = route(new Intent().putExtra("typeOfCamera", 7));
        assertEquals(VStarCamActivity.class.getName(), unknown.getComponent().getClassName());
    }

    @Test
    public void legacyExtrasOpenVStarCamWhateverTheType() {
        // Type 1 alone would open RTSPActivity, as above. Here the VStarCam credentials override
        // the type, and the given quality of 0 is passed on instead of the default 2.
        Intent legacy = route(new Intent().putExtra("typeOfCamera", 1).putExtra("EXTRA_CAMERA_DEVICE_ID", "VSTA1")
                .putExtra("EXTRA_CAMERA_USERNAME", "admin").putExtra("EXTRA_CAMERA_PASSWORD", "pw")
                .putExtra("EXTRA_CAMERA_QUALITY", 0));
        assertEquals(VStarCamActivity.class.getName(), legacy.getComponent().getClassName());
        assertEquals("pw", legacy.getStringExtra("EXTRA_CAMERA_PASSWORD"));
        assertEquals(0, legacy.getIntExtra("EXTRA_CAMERA_QUALITY", -1));
    }
}
