/*
 * Sends the launch intent on to the viewer activity for one of three camera kinds, then closes
 * itself. onCreate starts crash reporting and initializes the HikVision SDK. It then checks for
 * the older VStarCam extras: if all three are present, it forwards them straight away and sets
 * old, so parseIntent is skipped. Otherwise typeOfCamera picks a builder that copies extras into a
 * new intent. The HikVision builder also logs in synchronously and stores the connection data and
 * login id in static Config fields. A failed login shows an error dialog instead of starting the
 * viewer.
 */
package org.dorbezo.ismcv;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.KeyEvent;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.hikvision.netsdk.HCNetSDK;
import com.hikvision.netsdk.NET_DVR_DEVICEINFO_V30;

import io.fabric.sdk.android.Fabric;

import org.dorbezo.ismcv.hikvision.Config;
import org.dorbezo.ismcv.hikvision.HikVisionActivity;
import org.dorbezo.ismcv.rtsp.RTSPActivity;
import org.dorbezo.ismcv.vstarcam.VStarCamActivity;

public class ActivityCameraPlay extends Activity {

    /**
     * Set when the older extras have already been forwarded; it stops parseIntent from starting a
     * second activity.
     */
    private boolean old = false;
    /**
     * Calls Activity's own onBackPressed, not the override below.
     */
    private final DialogInterface.OnClickListener back = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
            ActivityCameraPlay.super.onBackPressed();
        }
    };

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Fabric.with(this, new Crashlytics());
        setContentView(R.layout.activity_main);
        initHikVisionSDK();
        // This must run before parseIntent, because it decides through old whether parseIntent
        // runs at all.
        checkForOldVersionMaksMobile();

        if (!old) {
            parseIntent();
        }
    }

    private void initHikVisionSDK() {

        // A failed init only shows a toast; onCreate still goes on to route the intent.
        if (!HCNetSDK.getInstance().NET_DVR_Init()) {
            Toast.makeText(this, "SDK isn't init", Toast.LENGTH_SHORT).show();
        } else {
            // File logging is switched on only after a successful init.
            HCNetSDK.getInstance().NET_DVR_SetLogToFile(3, "/mnt/sdcard/sdklog/", true);
        }
    }

    private void parseIntent() {
        Intent intent;
        // A missing extra gives 0, so VStarCam is used; unknown values also reach VStarCam through
        // the default branch.
        int typeOfCamera = getIntent().getIntExtra("typeOfCamera", 0);
        switch (typeOfCamera) {
            case 0: // VStarCam
                intent = packVStarCam();
                startActivity(intent);
                finish();
                break;
            case 1: // RTSP
                intent = packRTSPCam();
                startActivity(intent);
                finish();
                break;
            case 2: // HikVision
                // Building this intent performs the login as a side effect, so Config.userId
                // already holds the new result when it is checked below; -1 means the login
                // failed.
                intent = packHikVisionCamera();
                if (Config.userId >= 0) {
                    startActivity(intent);
                    finish();
                } else {
                    // The activity stays open behind the dialog; closing it is left to the
                    // dialog's button or the back key.
                    showErrorDialogHikVision();
                }
                break;
            default:
                intent = packVStarCam();
                startActivity(intent);
                finish();
        }
    }

    private void showErrorDialogHikVision() {
        new AlertDialog.Builder(this)
                .setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        // The listener returns true for every key, so the dialog consumes all key
                        // events and only back closes the activity.
                        if (keyCode == KeyEvent.KEYCODE_BACK) {
                            finish();
                            dialog.dismiss();
                        }
                        return true;
                    }
                })
                .setTitle(getResources().getString(R.string.hikvision))
                .setMessage(getResources().getString(R.string.login_failed_hikvision))
                .setPositiveButton(getResources().getString(R.string.ok), back)
                .show();
    }

    private Intent packVStarCam() {
        String did = getIntent().getStringExtra("EXTRA_CAMERA_DEVICE_ID");
        String username = getIntent().getStringExtra("EXTRA_CAMERA_USERNAME");
        String password = getIntent().getStringExtra("EXTRA_CAMERA_PASSWORD");
        // When the extra is absent, quality defaults to 2.
        int quality = getIntent().getIntExtra("EXTRA_CAMERA_QUALITY", 2);

        Intent vstarcam = new Intent(this, VStarCamActivity.class);

        vstarcam.putExtra("EXTRA_CAMERA_DEVICE_ID", did);
        vstarcam.putExtra("EXTRA_CAMERA_USERNAME", username);
        vstarcam.putExtra("EXTRA_CAMERA_PASSWORD", password);
        vstarcam.putExtra("EXTRA_CAMERA_QUALITY", quality);
        return vstarcam;
    }

    private Intent packRTSPCam() {
        String rtsp_link = getIntent().getStringExtra("rtsp_link");
        Intent rtsp = new Intent(this, RTSPActivity.class);
        rtsp.putExtra("rtsp_link", rtsp_link);
        return rtsp;
    }

    private Intent packHikVisionCamera() {
        String login = getIntent().getStringExtra("loginCamera");
        String password = getIntent().getStringExtra("passwordCamera");
        String ip = getIntent().getStringExtra("ipAddress");
        // A missing port gives the 8000 default.
        int port = getIntent().getIntExtra("portCamera", 8000);
        int quality = getIntent().getIntExtra("qualityCamera", 0);
        int channel = getIntent().getIntExtra("channelCamera", 0);

        // The intent carries no extras; the login details are passed only through the static
        // Config fields.
        Intent hikvision = new Intent(this, HikVisionActivity.class);
        loginForHikVision(ip, port, login, password, quality, channel);
        return hikvision;
    }

    /**
     * Config must be filled before getHikVisionUserId, which reads its connection fields.
     */
    private void loginForHikVision(String ip, int port, String login, String password, int quality, int channel) {
        Config.ip = ip;
        Config.port = port;
        Config.userName = login;
        Config.password = password;
        Config.quality = quality;
        Config.curChannel = channel;
        Config.userId = getHikVisionUserId();
    }

    /**
     * A launch counts as the older form only when all three strings are non-null; a missing one
     * makes parseIntent route by typeOfCamera. finish does not end onCreate, which is why old is
     * needed.
     */
    private void checkForOldVersionMaksMobile() {
        String did = getIntent().getStringExtra("EXTRA_CAMERA_DEVICE_ID");
        String username = getIntent().getStringExtra("EXTRA_CAMERA_USERNAME");
        String password = getIntent().getStringExtra("EXTRA_CAMERA_PASSWORD");
        int quality = getIntent().getIntExtra("EXTRA_CAMERA_QUALITY", 2);

        if (did != null && username != null && password != null) {
            old = true;
            Intent vstarcam = new Intent(this, VStarCamActivity.class);
            vstarcam.putExtra("EXTRA_CAMERA_DEVICE_ID", did);
            vstarcam.putExtra("EXTRA_CAMERA_USERNAME", username);
            vstarcam.putExtra("EXTRA_CAMERA_PASSWORD", password);
            vstarcam.putExtra("EXTRA_CAMERA_QUALITY", quality);

            startActivity(vstarcam);
            finish();
        }
    }

    /**
     * Returns the SDK login handle, or -1 when NET_DVR_Login_V30 returns a negative value. On
     * success it records the channel range: analog channels if there are any, otherwise digital IP
     * channels.
     */
    private int getHikVisionUserId() {
        int id;

        // This object is filled in by the login call.
        NET_DVR_DEVICEINFO_V30 deviceinfo = new NET_DVR_DEVICEINFO_V30();
        int loginId = HCNetSDK.getInstance().NET_DVR_Login_V30(
                Config.ip, Config.port, Config.userName, Config.password, deviceinfo);
        if (loginId < 0) {
            id = -1;
        } else {
            if (deviceinfo.byChanNum > 0) {
                Config.startCh = deviceinfo.byStartChan;
                Config.numOfChannels = deviceinfo.byChanNum;
            } else if (deviceinfo.byIPChanNum > 0) {
                Config.startCh = deviceinfo.byStartDChan;
                // The count joins a low byte and a high byte: byIPChanNum 4 with byHighDChanNum 1
                // gives 4 + 256 = 260.
                Config.numOfChannels = deviceinfo.byIPChanNum + deviceinfo.byHighDChanNum * 256;
            }
            // If neither count is positive, startCh and numOfChannels keep their earlier values.
            id = loginId;
        }

        return id;
    }
}
