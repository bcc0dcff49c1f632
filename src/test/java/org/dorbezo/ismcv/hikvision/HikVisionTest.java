/*
 * Drives the HikVision player under Robolectric, starting it through the launching activity
 * against HCNetSDK, and judges it by the SDK's own state: which previews are open, which playbacks
 * run and what Config holds after login. Each test logs in with start or extras, then clicks
 * views, taps the video area and picks dates and times in the archive dialogs, letting Host run
 * the main looper between steps. HCNetSDK is one instance shared by every test, and its previews
 * outlive a test, so each test first snapshots the open previews and live() reports only those
 * opened since. Leaving is checked by assertLeft: the activity finishes, the login app starts and
 * nothing stays open.
 */
package org.dorbezo.ismcv.hikvision;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.hikvision.netsdk.HCNetSDK;
import com.sun.jna.NativeLibrary;
import com.sun.jna.Pointer;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.dorbezo.ismcv.ActivityCameraPlay;
import org.dorbezo.ismcv.Host;
import org.dorbezo.ismcv.R;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class HikVisionTest {

    /**
     * One instance shared by these tests and the activity under test, so its logins and previews
     * carry over from test to test; the before snapshot and live() exist for that.
     */
    private static final HCNetSDK SDK = HCNetSDK.getInstance();
    private List<String> before;
    private Host host;

    @Before
    public void rememberPreviews() {
        // Runs before each test, so whatever earlier tests left open is excluded from live().
        before = SDK.openPreviews();
    }

    /**
     * Launches the camera through Host with this channel and quality and lets 300 ms of work run
     * so login and previews complete; channel 0 asks for the grid of all channels.
     */
    private HikVisionActivity start(int channel, int quality) {
        host = new Host();
        host.launch(extras("127.0.0.1", "stub-pass-4711").putExtra("qualityCamera", quality).putExtra("channelCamera", channel));
        host.run(300);
        return host.activity(HikVisionActivity.class);
    }

    /**
     * typeOfCamera 2 leads to the HikVision player, where the RTSP test uses 1; address, port,
     * user and password are compared by HCNetSDK with its settings file at login.
     */
    private static Intent extras(String ip, String password) {
        return new Intent().putExtra("typeOfCamera", 2).putExtra("ipAddress", ip).putExtra("portCamera", 8000)
                .putExtra("loginCamera", "admin").putExtra("passwordCamera", password);
    }

    /** Previews opened since the test began, sorted. */
    private List<String> live() {
        List<String> now = new ArrayList<>(SDK.openPreviews());
        // List.remove drops one occurrence per earlier entry, so a preview opened twice during the
        // test still shows: before [1:0] and open [1:0, 1:0, 2:0] give [1:0, 2:0].
        before.forEach(now::remove);
        // HCNetSDK lists previews by handle; sorting makes the expected lists independent of
        // opening order. The sort is by string, so 10:1 would come before 2:1.
        Collections.sort(now);
        return now;
    }

    private static Pointer sound() {
        // Reads, through JNA, the int the native hcnetsdk library exposes as
        // hcnetsdk_sound_handle; the sound test resets it to -1 and expects a preview handle in it
        // afterwards.
        return NativeLibrary.getInstance("hcnetsdk").getGlobalVariableAddress("hcnetsdk_sound_handle");
    }

    /** Waits without running the main looper, so a finished playback is not yet stopped. */
    private static boolean playsBack(int channel, long ms) throws InterruptedException {
        // Polls every 10 ms, so a limit of 2000 allows about 200 checks; the check after the loop
        // still counts a playback that started during the last sleep.
        for (long t = 0; t < ms && !SDK.isPlayingBack(channel); t += 10) {
            Thread.sleep(10);
        }
        return SDK.isPlayingBack(channel);
    }

    private static Fragment fragment(HikVisionActivity a) {
        // Null when the container holds no fragment, which is how the tests see that a fragment
        // was closed.
        return a.getSupportFragmentManager().findFragmentById(R.id.empty_container);
    }

    private static void click(HikVisionActivity a, int id) {
        // performClick returns true only when a click listener ran, so this also fails on a view
        // that has none.
        assertTrue(a.findViewById(id).performClick());
    }

    private static String text(HikVisionActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The visible transparent buttons over the grid's cells, in grid order. */
    private static List<Button> cells(HikVisionActivity a) {
        ViewGroup video = a.findViewById(R.id.video);
        List<Button> cells = new ArrayList<>();
        for (int i = 0; i < video.getChildCount(); i++) {
            // Hidden buttons are skipped, so the count is the number of cells the grid shows now.
            if (video.getChildAt(i) instanceof Button && video.getChildAt(i).getVisibility() == View.VISIBLE) {
                cells.add((Button) video.getChildAt(i));
            }
        }
        return cells;
    }

    /** The PlaySurfaceViews attached anywhere in the window. */
    private static int surfaces(View view) {
        // Counts recursively, so surfaces inside nested groups are found too.
        int n = view instanceof PlaySurfaceView ? 1 : 0;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            n += surfaces(((ViewGroup) view).getChildAt(i));
        }
        return n;
    }

    private static void tap(HikVisionActivity a) {
        View video = a.findViewById(R.id.video);
        long t = SystemClock.uptimeMillis();
        // A down and an up at the same instant and point make a tap with no movement or delay.
        video.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        video.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 5, 5, 0));
    }

    private void pickDate(HikVisionActivity a, int field, Calendar c) {
        click(a, field);
        // The click opened this picker, so it is the latest dialog; its positive button applies
        // the date, and host.run(0) lets the update reach the text field before it is compared.
        DatePickerDialog d = (DatePickerDialog) ShadowDialog.getLatestDialog();
        d.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        d.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        host.run(0);
        // The field must show weekday, day, month name and year in the default locale.
        assertEquals(new SimpleDateFormat("EE, d MMMM yyyy", Locale.getDefault()).format(c.getTime()), text(a, field));
    }

    private void pickTime(HikVisionActivity a, int field, int h, int m) {
        click(a, field);
        TimePickerDialog d = (TimePickerDialog) ShadowDialog.getLatestDialog();
        d.updateTime(h, m);
        d.getButton(TimePickerDialog.BUTTON_POSITIVE).performClick();
        host.run(0);
        // Locale.US keeps ASCII digits: 10 and 5 must read 10:05, and 9 and 30 must read 09:30.
        assertEquals(String.format(Locale.US, "%02d:%02d", h, m), text(a, field));
    }

    private static Calendar daysAgo(int days) {
        Calendar c = Calendar.getInstance();
        // Calendar.add rolls over month and year boundaries, so going back from the first of a
        // month lands in the month before.
        c.add(Calendar.DAY_OF_MONTH, -days);
        return c;
    }

    /**
     * Lets pending work run, then checks that the activity finishes, that the login activity of
     * the other package was the last app started, and that every preview opened during the test
     * was stopped.
     */
    private void assertLeft(HikVisionActivity a) {
        host.run(100);
        assertTrue(a.isFinishing());
        assertEquals("org.dorbezo.ismc/.presentation.ActivityLogin",
                host.otherApps.get(host.otherApps.size() - 1).getComponent().flattenToShortString());
        assertEquals(List.of(), live());
    }

    @Test
    public void loginOpensPlayerOrErrorDialogThatOkOrBackCloses() {
        // A matching login leaves a non-negative user id in Config.
        assertNotNull(start(1, 0));
        assertTrue(Config.userId >= 0);

        // HCNetSDK compares both with its settings file: the first pair has a wrong password and
        // fails with ERR_BAD_LOGIN, the second a wrong address and fails with ERR_CONNECT_FAILED;
        // both must show the same message.
        String[][] wrong = {{"127.0.0.1", "wrong"}, {"127.0.0.2", "stub-pass-4711"}};
        for (int i = 0; i < wrong.length; i++) {
            host = new Host();
            ActivityCameraPlay play = host.launch(extras(wrong[i][0], wrong[i][1]));
            host.run(100);
            assertEquals(-1, Config.userId);
            // No player opens, and the launching activity stays until the dialog is closed.
            assertNull(host.activity(HikVisionActivity.class));
            assertFalse(play.isFinishing());
            AlertDialog dialog = host.dialog();
            assertEquals(play.getString(R.string.login_failed_hikvision), shadowOf(dialog).getMessage().toString());
            // OK closes the first dialog and Back the second; either way the dialog goes and the
            // launching activity finishes.
            if (i == 0) {
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            } else {
                dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            }
            host.run(40);
            assertFalse(dialog.isShowing());
            assertTrue(play.isFinishing());
        }
    }

    @Test
    public void oneChannelPreviewsMainOrSubStreamWithSound() {
        // Quality 1 must open the main stream (type 0) and quality 0 the sub stream (type 1), so
        // channel 2 shows as 2:0, then 2:1.
        for (int quality = 0; quality <= 1; quality++) {
            // Reset so that a handle left from the first round cannot pass in the second.
            sound().setInt(0, -1);
            HikVisionActivity a = start(2, quality);
            assertEquals(List.of(quality == 1 ? "2:0" : "2:1"), live());
            // NET_DVR_StopRealPlay succeeds only for the handle of an open preview.
            assertTrue(SDK.NET_DVR_StopRealPlay(sound().getInt(0))); // the sound's handle is that preview's
            assertEquals(List.of(), live());
            // Leaves before the next round so this preview does not count there.
            a.onBackPressed();
            host.run(40);
        }
    }

    @Test
    public void gridPreviewsAllChannelsAndACellShowsItsChannelAlone() {
        // Channel 0 opens the grid; with quality 1 it previews channels 1 to 4 on the main stream.
        HikVisionActivity a = start(0, 1);
        List<String> all = List.of("1:0", "2:0", "3:0", "4:0");
        assertEquals(all, live());
        List<Button> cells = cells(a);
        assertEquals(4, cells.size());
        // The third cell must leave only channel 3 open and close the other three previews.
        cells.get(2).performClick();
        assertEquals(List.of("3:0"), live());
        // The first Back returns to the grid and reopens all four without finishing; the second
        // Back leaves.
        a.onBackPressed();
        host.run(40);
        assertFalse(a.isFinishing());
        assertEquals(all, live());
        a.onBackPressed();
        assertLeft(a);
    }

    @Test
    public void aReturnToTheGridRebuildsItOnceAndItsCellsStillWork() {
        HikVisionActivity a = start(0, 1);
        ActivityController<?> c = host.activities.get(host.activities.size() - 1);
        // Stopping and restarting the activity rebuilds the grid; the 300 ms let the previews
        // reopen.
        c.pause().stop();
        host.run(40);
        c.restart().start().resume();
        host.run(300);
        assertEquals(5, surfaces(a.getWindow().getDecorView())); // four cells and the single view
        List<Button> cells = cells(a);
        assertEquals(4, cells.size());
        // live() keeps duplicates, so this exact list shows that each channel was previewed once
        // after the rebuild.
        assertEquals(List.of("1:0", "2:0", "3:0", "4:0"), live());
        // The second cell still answers after the rebuild.
        cells.get(1).performClick();
        assertEquals(List.of("2:0"), live());
    }

    @Test
    public void archivePlaysThePickedRangeAndOffersTheCancelFragment() throws Exception {
        HikVisionActivity a = start(0, 0);
        // In the grid, archive must refuse with the show_all_ch_exception toast and open no
        // fragment.
        click(a, R.id.archive);
        host.run(40);
        assertEquals(a.getString(R.string.show_all_ch_exception), host.toasts.get(host.toasts.size() - 1));
        assertNull(fragment(a));
        a.onBackPressed();
        host.run(40);

        a = start(2, 0);
        click(a, R.id.archive);
        assertTrue(fragment(a) instanceof DateModifierFragment);
        // The start date field no longer reads text, and the end date defaults to today.
        assertNotEquals("text", text(a, R.id.date_start));
        assertEquals(new SimpleDateFormat("EE, d MMMM yyyy", Locale.getDefault()).format(Calendar.getInstance().getTime()),
                text(a, R.id.date_end));
        // From two days ago at 10:05 to yesterday at 09:30: the begin is before the end, so
        // HCNetSDK accepts the range.
        pickDate(a, R.id.date_start, daysAgo(2));
        pickTime(a, R.id.time_start, 10, 5);
        pickDate(a, R.id.date_end, daysAgo(1));
        pickTime(a, R.id.time_end, 9, 30);
        click(a, R.id.show);
        // The playback starts off the main looper. HCNetSDK then moves its position 10 per query,
        // so ten queries reach 100, and within 200 ms the player must have stopped it and shown
        // CancelFragment.
        assertTrue(playsBack(2, 2000));
        host.run(200);
        assertFalse(SDK.isPlayingBack(2));
        assertTrue(fragment(a) instanceof CancelFragment);

        // Show again replays the same range and ends on CancelFragment again.
        click(a, R.id.show_again);
        assertTrue(playsBack(2, 2000));
        host.run(200);
        assertTrue(fragment(a) instanceof CancelFragment);

        click(a, R.id.choose_other_period);
        assertTrue(fragment(a) instanceof DateModifierFragment);
        synchronized (SDK) { // holding the SDK stalls the playback thread: re-created while it plays
            // The test thread runs the main looper, so its own SDK calls re-enter the monitor;
            // only other threads wait, which keeps the playback from starting while the activity
            // is re-created.
            click(a, R.id.show);
            a = host.recreate(HikVisionActivity.class);
        }
        // The re-created activity shows the single channel only, with no surfaces left from the
        // grid.
        assertEquals(1, surfaces(a.getWindow().getDecorView()));
        Thread.sleep(200);
        // Once the monitor is released, the stalled playback of the old activity must not start.
        assertFalse(SDK.isPlayingBack(2));
        // Main-looper work of the new activity runs while other threads are still held; after the
        // release, the new activity must play the range itself.
        synchronized (SDK) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        }
        assertTrue(playsBack(2, 2000));
        host.run(200);
        assertFalse(SDK.isPlayingBack(2));
        assertTrue(fragment(a) instanceof CancelFragment);
        // Exit on CancelFragment leaves the player.
        click(a, R.id.exit);
        assertLeft(a);
    }

    @Test
    public void tapTogglesTopBarAndClosesFragmentsAndCloseLeavesOrOffersCancel() throws Exception {
        HikVisionActivity a = start(3, 0);
        View bar = a.findViewById(R.id.top_view);
        // A single channel shows the top bar at first, and a tap hides it.
        assertEquals(View.VISIBLE, bar.getVisibility());
        tap(a);
        assertEquals(View.GONE, bar.getVisibility());
        click(a, R.id.archive);
        // With the archive fragment open, a tap closes it and shows the bar again.
        tap(a);
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertNull(fragment(a));

        click(a, R.id.archive);
        pickDate(a, R.id.date_start, daysAgo(1));
        click(a, R.id.show);
        // Closing while a playback runs offers CancelFragment instead of finishing.
        click(a, R.id.close_app);
        assertFalse(a.isFinishing());
        assertTrue(fragment(a) instanceof CancelFragment);
        host.run(300);
        // After the playback has ended, a tap dismisses the fragment, and close then leaves.
        tap(a);
        assertNull(fragment(a));
        click(a, R.id.close_app);
        assertLeft(a);
    }

    @Test
    public void loginCountsAnalogBeforeIpChannelsAndTheGridShowsThem() throws Exception {
        File device = File.createTempFile("device", ".properties");
        String old = System.getProperty(HCNetSDK.DEVICE_PROPERTY);
        try {
            // Points HCNetSDK at a temporary settings file; it is read again at every login, so
            // rewriting it changes the device for the next start.
            System.setProperty(HCNetSDK.DEVICE_PROPERTY, device.getPath());
            String login = "address=127.0.0.1\nport=8000\nuser=admin\npassword=stub-pass-4711\nstartChannel=5\nstartIpChannel=33\n";
            // Three analog channels from 5 and eight IP channels from 33: the grid must use only
            // the analog ones, counting 3 channels from 5.
            Files.writeString(device.toPath(), login + "analogChannels=3\nipChannels=8\n");
            HikVisionActivity a = start(0, 0);
            assertEquals(3, Config.numOfChannels);
            assertEquals(5, Config.startCh);
            // Quality 0 gives the grid sub streams.
            assertEquals(List.of("5:1", "6:1", "7:1"), live());
            cells(a).get(0).performClick();
            // The cell alone opens channel 5 on the main stream, although the grid used sub
            // streams.
            assertEquals(List.of("5:0"), live());
            click(a, R.id.close_app);
            host.run(40);

            // With no analog channels and 266 IP channels, HCNetSDK puts 266 & 0xFF = 10 in
            // byIPChanNum and 266 >> 8 = 1 in byHighDChanNum; Config must rebuild 1 * 256 + 10 =
            // 266 and start at IP channel 33.
            Files.writeString(device.toPath(), login + "analogChannels=0\nipChannels=" + (10 + 256) + "\n");
            start(33, 0);
            assertEquals(266, Config.numOfChannels);
            assertEquals(33, Config.startCh);
            assertEquals(List.of("33:1"), live());
            host.activity(HikVisionActivity.class).onBackPressed();
            host.run(40);
        } finally {
            // Restores the property, clearing it if it was unset, so later tests read the default
            // settings file again.
            if (old == null) System.clearProperty(HCNetSDK.DEVICE_PROPERTY); else System.setProperty(HCNetSDK.DEVICE_PROPERTY, old);
            device.delete();
        }
    }

    @Test
    public void unchangedRangePlaysNothing() throws Exception {
        HikVisionActivity a = start(4, 0);
        click(a, R.id.archive);
        // Show without changing the proposed range: no playback may start within 300 ms, the
        // fragment must close and the sub-stream preview of channel 4 stays open.
        click(a, R.id.show);
        assertFalse(playsBack(4, 300));
        host.run(300);
        assertNull(fragment(a));
        assertEquals(List.of("4:1"), live());
    }
}
