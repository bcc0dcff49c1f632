/*
 * Runs VStarCamActivity under Robolectric with NativeCaller and BridgeService, launching it with
 * the extras another app sends and waiting until a frame size is known or a dialog appears. Tests
 * then feed frames to callBackVideoData, press toggles and buttons and send statuses through
 * onSdkStatus. They judge the results by fields read directly or by reflection, by the toasts Host
 * collects, by files in Downloads and by NativeCaller.position. Connecting with VSTA000000NOONE
 * ends in the Unknown camera ID dialog, and the tests that use it feed their frames by hand;
 * leave() backs out after each test.
 */
package org.dorbezo.ismcv.vstarcam;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.ToggleButton;

import java.io.ByteArrayOutputStream;
import java.awt.image.BufferedImage;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

import org.dorbezo.ismcv.Host;
import org.dorbezo.ismcv.R;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.util.ReflectionHelpers;

import vstc2.nativecaller.NativeCaller;

@RunWith(RobolectricTestRunner.class)
public class VStarCamTest {

    /**
     * The camera ID that connects with the password camtest123.
     */
    private static final String DID = "VSTA123456ABCDE";

    /**
     * JUnit makes a new instance for each test, so each test gets its own Host.
     */
    private final Host host = new Host();
    private VStarCamActivity cam;

    /** Starts the camera as another app does, with the legacy extras, and waits until it plays or fails. */
    private VStarCamActivity connect(String did, String password, int quality) {
        host.launch(new Intent().putExtra("EXTRA_CAMERA_DEVICE_ID", did).putExtra("EXTRA_CAMERA_USERNAME", "admin")
                .putExtra("EXTRA_CAMERA_PASSWORD", password).putExtra("EXTRA_CAMERA_QUALITY", quality));
        cam = host.activity(VStarCamActivity.class);
        // Waits up to 10 s for the first frame's width or for any dialog, so failed logins return
        // as well.
        host.runUntil(() -> cam.nVideoWidths > 0 || host.dialog() != null, 10_000);
        return cam;
    }

    private String latestDialogMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @After
    public void leave() {
        // Backs out of a camera still running so the next test starts disconnected; one already
        // finishing is left alone.
        if (cam != null && !cam.isFinishing()) {
            cam.onBackPressed();
        }
        host.run(100);
    }

    @Test
    public void connectsThenDrawsTheYuvStreamAtTheChosenQuality() {
        connect(DID, "camtest123", 0);
        host.runUntil(() -> cam.nVideoWidths == 640, 5_000);
        // The exact list shows that no other toast came before the stream.
        assertEquals(java.util.List.of("Connecting…", "Initialising…", "Online"), host.toasts);
        assertEquals(View.GONE, cam.findViewById(R.id.progressLayout).getVisibility());
        assertTrue(cam.isH264);
        assertEquals(640, cam.nVideoWidths);
        // At quality 0 the renderer must hold 640 by 480 frames.
        RenderService render = ReflectionHelpers.getField(cam, "myRender");
        assertEquals(640, (int) ReflectionHelpers.getField(render, "frameWidth"));
        assertEquals(480, (int) ReflectionHelpers.getField(render, "frameHeight"));
    }

    @Test
    public void nonYuvFramesAreDecodedAsJpeg() throws Exception {
        connect("VSTA000000NOONE", "camtest123", 2);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // A black 24 by 16 JPEG, passed with 0 as width and height and 0 as second argument where
        // the YUV frames below pass 1, so the 24 and 16 found afterwards can only come from
        // decoding.
        ImageIO.write(new BufferedImage(24, 16, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
        cam.callBackVideoData(jpeg.toByteArray(), 0, jpeg.size(), 0, 0);
        host.run(40);
        assertTrue(cam.isJpeg);
        assertEquals(24, cam.nVideoWidths);
        assertEquals(16, cam.nVideoHeights);
    }

    @Test
    public void aToggleTurnsTheCameraUntilReleasedOrAnotherIsPressed() {
        connect(DID, "camtest123", 2);
        ToggleButton right = cam.findViewById(R.id.go_to_right);
        right.performClick();
        host.run(700);
        // position keeps one count per axis: holding right must raise the first by at least 2 in
        // 700 ms.
        int[] turned = NativeCaller.position(DID);
        assertTrue(turned[0] >= 2);
        ToggleButton up = cam.findViewById(R.id.go_to_up);
        // Pressing up must release right, leave the first count where it was, and raise the
        // second.
        up.performClick();
        host.run(700);
        assertFalse(right.isChecked());
        assertTrue(up.isChecked());
        int[] after = NativeCaller.position(DID);
        assertEquals(turned[0], after[0]);
        assertTrue(after[1] >= 2);
        // Releasing up must stop all movement: the counts read 300 ms later must be the same
        // another 500 ms on.
        up.performClick();
        host.run(300);
        int[] released = NativeCaller.position(DID);
        host.run(500);
        assertArrayEquals(released, NativeCaller.position(DID));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void theScreenshotIsSavedAsJpegInDownloadsOrItsFailureIsTold() {
        connect(DID, "camtest123", 2);
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        // Downloads may not exist yet in Robolectric's storage.
        downloads.mkdirs();
        int shown = host.toasts.size();
        cam.findViewById(R.id.screenshot).performClick();
        host.runUntil(() -> host.toasts.size() > shown, 5_000);
        assertEquals("Snapshot saved to Downloads", host.toasts.get(host.toasts.size() - 1));
        // Names end with the ID and a counter, which is 1 for the first snapshot.
        File[] saved = downloads.listFiles((dir, name) -> name.endsWith("_" + DID + "_1.jpg"));
        assertEquals(1, saved.length);
        assertTrue(saved[0].length() > 0);

        long now = System.currentTimeMillis();
        // Runs for now and now + 60 s, stopping at now + 120 s: a directory takes the second
        // snapshot's name in the current minute and in the next, in case the minute turns during
        // the save, so saving must fail.
        for (long t = now; t <= now + 60_000; t += 60_000) {
            String minute = new SimpleDateFormat("yyyy-MM-dd_HH_mm").format(new Date(t));
            assertTrue(new File(downloads, minute + "_" + DID + "_2.jpg").mkdir());
        }
        int tried = host.toasts.size();
        cam.findViewById(R.id.screenshot).performClick();
        host.runUntil(() -> host.toasts.size() > tried, 5_000);
        assertEquals("Snapshot could not be saved", host.toasts.get(host.toasts.size() - 1));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aScreenshotBeforeAnyFrameOrOfAJpegStreamSavesTheNextDecodedFrame() throws Exception {
        connect("VSTA000000NOONE", "camtest123", 2);
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        downloads.mkdirs();
        BufferedImage white = new BufferedImage(24, 16, BufferedImage.TYPE_INT_RGB);
        white.getGraphics().fillRect(0, 0, 24, 16);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        ImageIO.write(white, "jpg", jpeg);
        for (int n = 1; n <= 2; n++) {
            int shown = host.toasts.size();
            // The click comes before the frame, so the snapshot must wait for the next decoded
            // frame and save it; the second round also checks that the counter moved on to 2.
            cam.findViewById(R.id.screenshot).performClick();
            cam.callBackVideoData(jpeg.toByteArray(), 0, jpeg.size(), 0, 0);
            host.runUntil(() -> host.toasts.size() > shown, 5_000);
            assertEquals("Snapshot saved to Downloads", host.toasts.get(host.toasts.size() - 1));
            String name = "_VSTA000000NOONE_" + n + ".jpg";
            BufferedImage saved = ImageIO.read(downloads.listFiles((dir, file) -> file.endsWith(name))[0]);
            assertEquals(24, saved.getWidth());
            for (int p = 0; p < 24 * 16; p++) {
                // Every pixel must have the top bit set in all three color channels, so each is at
                // least 128, which allows for JPEG loss: 0xFEFDFC passes and 0x7FFFFF fails; the
                // message gives the pixel in hex.
                assertTrue(Integer.toHexString(saved.getRGB(p % 24, p / 24)), (saved.getRGB(p % 24, p / 24) & 0x808080) == 0x808080);
            }
        }
    }

    @Test
    public void theSoundButtonPlaysTheCamerasAudioUntilPressedAgain() {
        AtomicInteger written = new AtomicInteger();
        // Sums the bytes written to any AudioTrack; the listener is static, so finally removes it
        // before it counts in later tests.
        ShadowAudioTrack.OnAudioDataWrittenListener listener = (track, data, format) -> written.addAndGet(data.length);
        ShadowAudioTrack.addAudioDataListener(listener);
        try {
            connect(DID, "camtest123", 2);
            View sound = cam.findViewById(R.id.sound_controller);
            sound.performClick();
            host.run(400);
            assertEquals(R.drawable.sound_on, shadowOf(sound.getBackground()).getCreatedFromResId());
            assertTrue(written.get() > 0);
            sound.performClick();
            // 100 ms for the sound to stop, then 300 ms in which nothing more may be written.
            host.run(100);
            int stopped = written.get();
            host.run(300);
            assertEquals(stopped, written.get());
            assertEquals(R.drawable.sound_off, shadowOf(sound.getBackground()).getCreatedFromResId());
        } finally {
            ShadowAudioTrack.removeAudioDataListener(listener);
        }
    }

    @Test
    public void aDisconnectReportedThroughTheServiceEndsThePlayer() {
        connect(DID, "camtest123", 2);
        // Status 4 is the code that the error test maps to Disconnected.
        host.service(BridgeService.class).onSdkStatus(DID, 0, 4);
        host.run(40);
        assertTrue(cam.isFinishing());
        assertTrue(host.toasts.contains("Disconnected"));
    }

    @Test
    public void backLeavesForTheLoginApp() {
        connect(DID, "camtest123", 2);
        cam.onBackPressed();
        host.run(40);
        assertTrue(cam.isDestroyed());
        assertEquals("org.dorbezo.ismc", host.otherApps.get(0).getComponent().getPackageName());
    }

    @Test
    public void aRestartedPlayerConnectsAgain() {
        connect(DID, "camtest123", 2);
        @SuppressWarnings("unchecked")
        ActivityController<VStarCamActivity> controller =
                (ActivityController<VStarCamActivity>) host.activities.get(host.activities.size() - 1);
        controller.pause().stop();
        host.run(100);
        controller.restart().start().resume();
        // The restart must connect again and give a second Online toast; the extra 300 ms check
        // that no third one comes and the player stays open.
        host.runUntil(() -> host.toasts.stream().filter("Online"::equals).count() == 2, 10_000);
        host.run(300);
        assertFalse(cam.isFinishing());
        assertEquals(host.toasts.toString(), 2, host.toasts.stream().filter("Online"::equals).count());
    }

    @Test
    public void failedConnectionsShowTheirErrorDialog() {
        connect(DID, "wrong", 2);
        // The OK button closes the dialog and destroys the player.
        assertEquals("Wrong user name or password", latestDialogMessage());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.run(40);
        assertTrue(cam.isDestroyed());
        connect("VSTA000000NOONE", "camtest123", 2);
        assertEquals("Unknown camera ID", latestDialogMessage());
        // Codes 3 to 8 map to messages[code - 3]: 3 gives Connection failed and 8 gives Wrong user
        // name or password.
        String[] messages = {"Connection failed", "Disconnected", "Unknown camera ID", "The camera is not online",
                "Connection timed out", "Wrong user name or password"};
        BridgeService bridge = host.service(BridgeService.class);
        for (int code = 3; code <= 8; code++) {
            bridge.onSdkStatus("VSTA000000NOONE", 0, code);
            host.run(20);
            assertEquals(messages[code - 3], latestDialogMessage());
        }
    }

    @Test
    public void theThirdUnknownStatusStopsTheCamera() {
        connect(DID, "camtest123", 2);
        // With the play interface cleared, two unknown codes must be tolerated, and the third must
        // stop the player with an Unknown status toast.
        BridgeService.setPlayInterface(null);
        BridgeService bridge = host.service(BridgeService.class);
        bridge.onSdkStatus(DID, 0, 42);
        bridge.onSdkStatus(DID, 0, 43);
        host.run(40);
        assertFalse(cam.isFinishing());
        bridge.onSdkStatus(DID, 0, 44);
        host.run(40);
        assertTrue(cam.isFinishing());
        assertEquals("Unknown status", host.toasts.get(host.toasts.size() - 1));
    }

    @Test
    public void framesArrivingWhileOneIsShownAreDropped() {
        connect("VSTA000000NOONE", "camtest123", 2);
        // YUV frames are width * height * 3 / 2 bytes, 48 for 8 by 4 and 192 for 16 by 8. The
        // second comes before the looper runs and is dropped, so the width stays 8; once the first
        // has been shown, the third is taken and the width becomes 16.
        cam.callBackVideoData(new byte[8 * 4 * 3 / 2], 1, 48, 8, 4);
        cam.callBackVideoData(new byte[16 * 8 * 3 / 2], 1, 192, 16, 8);
        assertEquals(8, cam.nVideoWidths);
        host.run(40);
        cam.callBackVideoData(new byte[16 * 8 * 3 / 2], 1, 192, 16, 8);
        assertEquals(16, cam.nVideoWidths);
        assertNotEquals(null, ReflectionHelpers.getField(ReflectionHelpers.getField(cam, "myRender"), "frame"));
    }
}
