/*
 * Shows a live stream from a network camera and offers pan-tilt buttons, snapshots and optional
 * sound; the device ID, username, password and quality come from the launching intent. On start it
 * runs native init on a background executor, starts BridgeService after 400 ms, and after one
 * second has a CameraHandler register as the bridge's client and message callback and open the
 * connection on its own thread. When the connection reports status 2, the activity registers
 * itself as the play interface, starts the live stream and sets the resolution. Frames then reach
 * callBackVideoData, which keeps the latest buffer and posts to a UI-thread handler; the
 * bDisplayFinished flag drops frames while one is still being drawn or decoded. Stopping the
 * activity tears down the connection, native library, callbacks, service and sound.
 */
package org.dorbezo.ismcv.vstarcam;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.opengl.GLSurfaceView;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.PopupWindow;
import android.widget.Toast;
import android.widget.ToggleButton;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.dorbezo.ismcv.R;

import vstc2.nativecaller.NativeCaller;

/**
 * PlayInterface delivers video, audio and message callbacks once cameraInitialized registers this
 * activity. OnCameraStateChanged is called by CameraHandler to update the progress view and show
 * status toasts.
 */
public class VStarCamActivity extends Activity implements BridgeService.PlayInterface, BridgeService.OnCameraStateChanged {

    private static final String LOG_TAG = "VStarCamActivity";

    /**
     * Connection parameters are read from the intent in onCreate and saved and restored under the
     * same keys. CameraHandler reads them when it opens the connection.
     */
    private String cmrDeviceID;
    private String cmrUsername;
    private String cmrPassword;
    /**
     * Defaults to 2 when the extra is absent; it is sent to setResolution once the camera is
     * online.
     */
    private int cmrQuality;

    private final float[] mMatrixValues = new float[9];

    /**
     * Size of the latest frame. It comes from the callback arguments for YUV frames and from the
     * decoded bitmap for JPEG frames. The screenshot button uses it to size its RGB565 buffer.
     */
    public int nVideoWidths = 0;
    public int nVideoHeights = 0;
    /**
     * Each flag is set to true when a frame of that kind arrives and is not cleared anywhere here.
     * The screenshot button checks isJpeg to decide whether to wait for the next decoded frame.
     */
    public boolean isH264 = false;
    public boolean isJpeg = false;

    /**
     * Single-thread executor, so a new direction task waits until the previous task's loop ends.
     * It is created in each onStart and shut down with shutdownNow in onStop, which interrupts a
     * running task's sleep.
     */
    private ExecutorService controlRotateExecutor;
    /**
     * Runs native init and the delayed connect off the UI thread. It is created once per activity
     * instance, reused across start and stop, and shut down at destroy.
     */
    private final ScheduledExecutorService libExecutorService = Executors.newScheduledThreadPool(2);

    /**
     * Created on the UI thread in onCreate, so frame messages posted from the native callback are
     * handled on the UI thread's looper.
     */
    private Handler mHandler;

    private GLSurfaceView playSurface = null;
    /**
     * Holds a reference to the last accepted frame buffer, which the handler reads after
     * callBackVideoData has returned; videoDataLen is its valid length for JPEG decoding.
     */
    private byte[] videodata = null;
    private int videoDataLen = 0;
    private RenderService myRender;
    private View progressView = null;
    /**
     * Stays true until the first displayed frame hides the progress view, so getCameraParams is
     * requested only once per activity instance.
     */
    private boolean bProgress = true;
    /**
     * Gate between the video callback and the handler. It is cleared when a frame is accepted and
     * set again after the handler finishes that frame; frames that arrive in between are dropped.
     */
    private boolean bDisplayFinished = true;
    private Bitmap mBmp;

    private CustomBuffer audioBuffer = null;
    private AudioPlayer audioPlayer = null;

    private PopupWindow mPopupWindowProgress;

    /**
     * Start code written into the header of every buffered audio chunk.
     */
    private static final int AUDIO_BUFFER_START_CODE = 0xff00ff;

    /**
     * isTakepic asks the next frame consumer to save a picture. isPictSave lets only one save
     * thread run at a time and is cleared in savePicToSDcard's finally block.
     */
    private boolean isTakepic = false;
    private boolean isPictSave = false;
    private boolean isTakeVideo = false;

    /**
     * Arrival time of the last frame or packet while isTakeVideo is set; it is used only to log
     * the gap between arrivals.
     */
    private long videotime = 0;

    /**
     * Incremented on each save so that pictures taken in the same minute get different file names.
     */
    private int photoIndex = 0;

    /**
     * Shared between the UI thread and the ControlDeviceTask loop. stopRotation sets it, and a
     * task clears it when its loop starts.
     */
    private boolean needToStopRotation = false;

    private boolean withSound = false;

    /**
     * Finishes the activity with a disconnect toast when callBackMessageNotify reports type 0 for
     * this device.
     */
    private Handler msgHandler;

    /**
     * Non-null while a connection is set up. startRender does nothing while it is set, so onStop
     * and stopRender clear it to let the next start reconnect. The delayed connect also checks it.
     */
    private CameraHandler cameraHandler;

    /**
     * Calls Activity's own onBackPressed, bypassing this class's override, which goes to
     * goToMaksMobile instead.
     */
    private DialogInterface.OnClickListener back = new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            VStarCamActivity.super.onBackPressed();
        }

    };

    /**
     * Maps connection status codes 3 to 8 to messages; for example, 8 gives the password-error
     * text, and any other code gives the unknown-status text. The key listener returns true for
     * every key, so all keys are consumed; only Back does anything, and it finishes the activity.
     * OK uses the back listener.
     */
    private void showErrorDialog(int errCode) {

        String strMsg = null;
        Resources res = getResources();

        switch (errCode) {
            case 3:
                strMsg = res.getString(R.string.pppp_status_connect_failed);
                break;
            case 4:
                strMsg = res.getString(R.string.pppp_status_disconnect);
                break;
            case 5:
                strMsg = res.getString(R.string.pppp_status_invalid_id);
                break;
            case 6:
                strMsg = res.getString(R.string.device_not_on_line);
                break;
            case 7:
                strMsg = res.getString(R.string.pppp_status_connect_timeout);
                break;
            case 8:
                strMsg = res.getString(R.string.pppp_status_pwd_error);
                break;
            default:
                strMsg = res.getString(R.string.pppp_status_unknown);
        }

        new AlertDialog.Builder(this).
                setOnKeyListener(new DialogInterface.OnKeyListener() {

                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        if (keyCode == KeyEvent.KEYCODE_BACK) {
                            finish();
                            dialog.dismiss();
                        }
                        return true;
                    }

                }).
                setTitle(res.getString(R.string.vstarcam)).
                setMessage(strMsg).
                setPositiveButton(res.getString(R.string.ok), back).
                show();
    }

    private void showToast(int resId) {
        Toast.makeText(this, resId, Toast.LENGTH_SHORT).show();
    }

    /**
     * Runs on the handler for every accepted frame but acts only on the first one: it hides the
     * progress view and requests camera parameters.
     */
    private void setViewVisible() {
        if (bProgress) {
            bProgress = false;
            progressView.setVisibility(View.GONE);

            getCameraParams();
        }
    }

    /**
     * Requests system parameters with code 2 for this device. Exceptions are logged so that a
     * native failure does not stop frame handling.
     */
    private void getCameraParams() {
        try {
            NativeCaller.PPPPGetSystemParams(cmrDeviceID, 2);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // When extras are missing, goToMaksMobile calls finish, but onCreate still continues below
        // and builds the views and handlers before the activity closes.
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_vstarcam);

        // onRestoreInstanceState runs after onStart, so the null check in onStart sees these
        // intent values, and restored values only matter for later calls.
        cmrDeviceID = getIntent().getStringExtra("EXTRA_CAMERA_DEVICE_ID");
        cmrUsername = getIntent().getStringExtra("EXTRA_CAMERA_USERNAME");
        cmrPassword = getIntent().getStringExtra("EXTRA_CAMERA_PASSWORD");
        cmrQuality = getIntent().getIntExtra("EXTRA_CAMERA_QUALITY", 2);

        if (getIntent().getExtras() == null) {
            goToMaksMobile();
        }

        findView();

        // Both handlers are bound to the UI looper here and hold the activity only weakly.
        mHandler = new VStarCamActivity.VideoDataUpdateHandler(this);

        msgHandler = new VStarCamActivity.BrokenHandler(this);

        // Audio chunks from callBackAudioData are added to this buffer, which is passed to the
        // player at construction.
        audioBuffer = new CustomBuffer();
        audioPlayer = new AudioPlayer(audioBuffer);

        // A GLSurfaceView accepts setRenderer only once, so the renderer is attached here and not
        // on each start.
        myRender = new RenderService(playSurface);
        playSurface.setRenderer(myRender);
    }

    /**
     * Launches the main action of the login activity in another package. Any failure to start it,
     * such as the activity not being found, is ignored, and the finally block finishes this
     * activity in every case.
     */
    private void goToMaksMobile() {
        try {
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.setComponent(new ComponentName("org.dorbezo.ismc", "org.dorbezo.ismc.presentation.ActivityLogin"));
            // Clears all intent flags so the launch uses default task behaviour.
            intent.setFlags(0);
            startActivity(intent);
        } catch (Exception e) {
        } finally {
            finish();
        }
    }

    /**
     * Stores the connection parameters under the same keys as the intent extras.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("EXTRA_CAMERA_DEVICE_ID", cmrDeviceID);
        outState.putString("EXTRA_CAMERA_USERNAME", cmrUsername);
        outState.putString("EXTRA_CAMERA_PASSWORD", cmrPassword);
        outState.putInt("EXTRA_CAMERA_QUALITY", cmrQuality);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (savedInstanceState != null) {
            cmrDeviceID = savedInstanceState.getString("EXTRA_CAMERA_DEVICE_ID");
            cmrUsername = savedInstanceState.getString("EXTRA_CAMERA_USERNAME");
            cmrPassword = savedInstanceState.getString("EXTRA_CAMERA_PASSWORD");
            cmrQuality = savedInstanceState.getInt("EXTRA_CAMERA_QUALITY");
        }
    }

    /**
     * Sends camera control command 16 with the given value; it is called from cameraInitialized
     * with cmrQuality.
     */
    protected void setResolution(int resolution) {
        try {
            NativeCaller.PPPPCameraControl(cmrDeviceID, 16, resolution);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Binds the views and wires the buttons. Each direction toggle first stops any movement and
     * then, if it is now checked, queues a ControlDeviceTask with its start and finish command
     * codes. For example, right uses 6 and 7, and stopRotation sends 5, 7, 1 and 3, the finish
     * codes of all four directions.
     */
    private void findView() {

        playSurface = findViewById(R.id.mysurfaceview);
        playSurface.setLongClickable(true);

        progressView = findViewById(R.id.progressLayout);

        ToggleButton cameraControl = findViewById(R.id.go_to_right);
        cameraControl.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                stopRotation();
                if (isChecked) {
                    // Unchecking a toggle fires this listener too, so it sends the stop commands
                    // and starts no task.
                    new ControlDeviceTask(6, 7, findViewById(R.id.go_to_right)).executeOnExecutor(controlRotateExecutor);
                }
            }
        });

        cameraControl = findViewById(R.id.go_to_left);
        cameraControl.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                stopRotation();
                if (isChecked) {
                    new ControlDeviceTask(4, 5, findViewById(R.id.go_to_left)).executeOnExecutor(controlRotateExecutor);
                }
            }
        });

        cameraControl = findViewById(R.id.go_to_up);
        cameraControl.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                stopRotation();
                if (isChecked) {
                    new ControlDeviceTask(0, 1, findViewById(R.id.go_to_up)).executeOnExecutor(controlRotateExecutor);
                }
            }
        });

        cameraControl = findViewById(R.id.go_to_down);
        cameraControl.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                stopRotation();
                if (isChecked) {
                    new ControlDeviceTask(2, 3, findViewById(R.id.go_to_down)).executeOnExecutor(controlRotateExecutor);
                }
            }
        });

        // Leaves the screen the same way as the Back key.
        findViewById(R.id.fullscreen_control).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                goToMaksMobile();
            }
        });

        findViewById(R.id.screenshot).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Before the first frame, and for JPEG frames, the next frame is saved once it
                // arrives or is decoded.
                if (videodata == null || isJpeg) {
                    // The request is held in isTakepic and served by callBackVideoData for YUV
                    // frames or by the handler after decoding for JPEG frames.
                    isTakepic = true;
                    return;
                }

                // RGB565 uses 2 bytes per pixel; for example, 640 by 480 needs 614,400 bytes.
                byte[] rgb = new byte[nVideoWidths * nVideoHeights * 2];
                try {
                    NativeCaller.YUV4202RGB565(videodata, rgb, nVideoWidths, nVideoHeights);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                ByteBuffer buffer = ByteBuffer.wrap(rgb);

                // The bitmap is built at the frame size, filled from the converted buffer and kept
                // in mBmp before it is handed to takePicture.
                mBmp = Bitmap.createBitmap(nVideoWidths, nVideoHeights,
                        Bitmap.Config.RGB_565);
                mBmp.copyPixelsFromBuffer(buffer);

                takePicture(mBmp);
            }
        });

        findViewById(R.id.sound_controller).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag and the button background are switched together with audio start and
                // stop; onStop resets both to off.
                if (!withSound) {
                    v.setBackground(getResources().getDrawable(R.drawable.sound_on));
                    StartAudio();
                    withSound = true;
                } else {
                    withSound = false;
                    v.setBackground(getResources().getDrawable(R.drawable.sound_off));
                    StopAudio();
                }
            }
        });

    }

    /**
     * Sets the flag so a running task's loop ends after its current 200 ms sleep, then sends the
     * finish code of every direction so the camera stops whatever it was doing. Errors thrown by
     * the native calls are caught as well as exceptions.
     */
    private void stopRotation() {
        needToStopRotation = true;
        try {
            NativeCaller.PPPPPTZControl(cmrDeviceID, 5);
            NativeCaller.PPPPPTZControl(cmrDeviceID, 7);
            NativeCaller.PPPPPTZControl(cmrDeviceID, 1);
            NativeCaller.PPPPPTZControl(cmrDeviceID, 3);
        } catch (Error e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Dismisses the popup only when it is showing, and drops the reference afterwards.
     */
    private void dismissBrightAndContrastProgress() {
        if ((mPopupWindowProgress != null) && (mPopupWindowProgress.isShowing())) {
            mPopupWindowProgress.dismiss();
            mPopupWindowProgress = null;
        }
    }

    /**
     * Only one save runs at a time; a request made while isPictSave is set is dropped. The file is
     * written on a new thread so the caller, which may be the UI thread, is not blocked by
     * compression and disk I/O.
     */
    private void takePicture(final Bitmap bmp) {

        if (!isPictSave) {
            isPictSave = true;

            new Thread() {
                public void run() {
                    savePicToSDcard(bmp);
                }
            }.start();
        }
    }

    /**
     * Back leaves through goToMaksMobile rather than the default behaviour.
     */
    @Override
    public void onBackPressed() {
        goToMaksMobile();
    }

    /**
     * Writes a JPEG at quality 100 to the public Downloads directory. The file is named as the
     * minute stamp, an underscore, the device ID, an underscore, the index, and ".jpg". It shows a
     * success toast only when compress returns true, a failure toast on an exception, and no toast
     * when compress returns false. It is synchronized on the activity, the same lock as StartAudio
     * and StopAudio.
     */
    private synchronized void savePicToSDcard(Bitmap bmp) {

        String strDate = getStrDate();
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        photoIndex++;
        File file = new File(downloads, strDate + "_" + cmrDeviceID + "_" + photoIndex
                + ".jpg");

        try (FileOutputStream fos = new FileOutputStream(file)) {

            if (bmp.compress(Bitmap.CompressFormat.JPEG, 100, fos)) {
                fos.flush();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showToast(R.string.p2p_takepic_ok);
                    }
                });
            }

        } catch (Exception e) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showToast(R.string.p2p_takepic_fail);
                }
            });
            e.printStackTrace();
        } finally {
            isPictSave = false;
        }
    }

    private String getStrDate() {
        Date d = new Date();
        // The stamp has minute precision; photoIndex keeps names unique within the same minute.
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd_HH_mm");
        return f.format(d);
    }

    /**
     * Clears stale chunks before the player starts, then asks the camera for audio. It holds the
     * same lock as StopAudio so that start and stop do not interleave.
     */
    private void StartAudio() {
        synchronized (VStarCamActivity.this) {
            audioBuffer.ClearAll();
            audioPlayer.AudioPlayStart();
            try {
                NativeCaller.PPPPStartAudio(cmrDeviceID);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Stops the player before clearing the buffer and ending the native audio stream.
     */
    private void StopAudio() {
        synchronized (VStarCamActivity.this) {
            try {
                audioPlayer.AudioPlayStop();
                audioBuffer.ClearAll();
                NativeCaller.PPPPStopAudio(cmrDeviceID);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Called on each start, and it only dismisses the popup.
     */
    private void goAudio() {
        dismissBrightAndContrastProgress();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The library executor is reused by every startRender, so it is shut down only here and
        // not in onStop.
        libExecutorService.shutdown();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Cleared first so a connect still scheduled by startRender skips, and so the next onStart
        // starts a fresh connection.
        cameraHandler = null;

        if (controlRotateExecutor != null) {
            // shutdownNow interrupts a looping direction task; its Thread.sleep then throws and
            // the catch ends the loop.
            controlRotateExecutor.shutdownNow();
        }

        stopCameraServices();
        
        StopAudio();
        withSound = false;
        findViewById(R.id.sound_controller).setBackground(getResources().getDrawable(R.drawable.sound_off));

        findViewById(R.id.progressLayout).setVisibility(View.GONE);
    }

    /**
     * Called from onStop and from CameraHandler.stop. The native free and the callback
     * unregistering are posted with runOnUiThread, which runs them at once when already on the UI
     * thread. The service is stopped right away.
     */
    private void stopCameraServices() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                NativeCaller.Free();
                BridgeService.setPlayInterface(null);
                BridgeService.setIpcamClientInterface(null);
                BridgeService.setCallBackMessage(null);
            }
        });
        stopService(new Intent(this.getBaseContext(), BridgeService.class));
    }

    @Override
    protected void onStart() {
        super.onStart();
        // A missing device ID, for example after launching without extras, leaves the screen
        // instead of connecting.
        if (cmrDeviceID == null) {
            goToMaksMobile();
        } else {
            // A new executor is needed because onStop shut the previous one down.
            controlRotateExecutor = Executors.newSingleThreadExecutor();
            startRender();
            goAudio();
        }
    }

    /**
     * Starts a connection only when none is set up. Native init runs on the library executor, the
     * service starts after 400 ms on the UI thread, and connect runs after one second on an
     * executor thread; only these delays order the three steps. CameraHandler is built here on the
     * UI thread, so its messages are handled there.
     */
    public void startRender() {
        if (cameraHandler == null) {
            try {
                libExecutorService.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            NativeCaller.PPPPInitialOther("ADCBBFAOPPJAHGJGBBGLFLAGDBJJHNJGGMBFBKHIBBNKOKLDHOBHCBOEHOKJJJKJBPMFLGCPPJMJAPDOIPNL");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });

                cameraHandler = new CameraHandler(this);
                cameraHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        startService(new Intent(VStarCamActivity.this, BridgeService.class));
                    }
                }, 400);

                libExecutorService.schedule(new Runnable() {
                    @Override
                    public void run() {
                        // onStop may have cleared the handler during the one-second delay.
                        if (cameraHandler != null) {
                            cameraHandler.connect();
                        }
                    }
                }, 1, TimeUnit.SECONDS);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * CameraHandler.stop also tears down services and finishes the activity; the field is cleared
     * so that startRender can reconnect.
     */
    public void stopRender() throws IllegalArgumentException {

        if (cameraHandler != null) {
            cameraHandler.stop();
            cameraHandler = null;
        }

    }

    /**
     * Receives the parameter report and only logs it.
     */
    @Override
    public void callBackCameraParamNotify(String did, int resolution, int brightness, int contrast, int hue, int saturation, int flip, int mode) {
        Log.e("Return parameters:", resolution + "," + brightness + "," + contrast + "," + hue + "," + saturation + "," + flip + "," + mode);
    }

    @Override
public void callBackVideoData(byte[] videobuf, int h264Data, int len, int width, int height) {

    try {

        Log.d("The bottom returns data","videobuf:"+Arrays.toString(videobuf)+"--h264Data"+h264Data+"len"+len+"width"+width+"height"+height);

        if(!bDisplayFinished)
            return;

        bDisplayFinished = false;

        videodata = videobuf;
        videoDataLen = len;

        Message msg = new Message();

        if(h264Data == 1){

            nVideoWidths = width;
            nVideoHeights = height;

            // Convert the YUV frame to RGB565 when a picture was requested
            if(isTakepic){
                isTakepic = false;
                // Same size rule as the screenshot button: width times height times 2 bytes for
                // RGB565.
                byte[] rgb = new byte[width * height * 2];
                try {
                    NativeCaller.YUV4202RGB565(videobuf, rgb, width, height);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                ByteBuffer buffer = ByteBuffer.wrap(rgb);
                mBmp = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
                mBmp.copyPixelsFromBuffer(buffer);

                takePicture(mBmp);
            }

            isH264 = true;
            msg.what = 1;
        }else{

            isJpeg = true;
            msg.what = 2;
        }

        mHandler.sendMessage(msg);

        // Only logs the time since the previous frame while isTakeVideo is set.
        if(isTakeVideo){
            Date date = new Date();
            long times = date.getTime();
            int tspan = (int)(times - videotime);
            Log.d(LOG_TAG, "activity_vstarcam  tspan:"+tspan);
            videotime = times;
        }

    } catch (Exception e) {
        e.printStackTrace();
    }  catch (Error e){
        e.printStackTrace();
    }

}


    @Override
    public void callBackMessageNotify(String did, int msgType, int param) {
        Log.d(LOG_TAG, "MessageNotify did: "+did+" msgType: "+msgType+" param: "+param);
        if(msgType == 0 && did.equals(cmrDeviceID)){
            Message msg = new Message();
            msg.what = 1;
            msgHandler.sendMessage(msg);
        }
    }

    @Override
    public void callBackAudioData(byte[] pcm, int len) {
        Log.d(LOG_TAG, "AudioData: len :+ " + len);
        if (audioPlayer.isAudioPlaying()) {
            CustomBufferHead head = new CustomBufferHead();
            CustomBufferData data = new CustomBufferData();
            head.length = len;
            head.startcode = AUDIO_BUFFER_START_CODE;

            data.head = head;
            data.data = pcm;

            audioBuffer.addData(data);
        }
    }

    @Override
    public void callBackH264Data(byte[] h264, int type, int size) {
        Log.d(LOG_TAG, "CallBack_H264Data type:" + type + " size:" + size);
        if(isTakeVideo){
            Date date = new Date();
            long time = date.getTime();
            int tspan = (int)(time - videotime);
            Log.d(LOG_TAG, "activity_vstarcam  tspan:"+tspan);
            videotime = time;
        }
    }

    @Override
    public void onCameraStateChanged(boolean isEndState, int cameraState, IllegalStateException fault) {
        if (fault != null) {
            stopRender();
        }
        if (isEndState) {
            findViewById(R.id.progressLayout).setVisibility(View.GONE);
        } else {
            findViewById(R.id.progressLayout).setVisibility(View.VISIBLE);
        }
        Toast.makeText(this.getBaseContext(), cameraState, Toast.LENGTH_SHORT).show();
    }

    /**
     * Registers the activity as the play interface so media callbacks reach it, starts the live
     * stream with arguments 10 and 1, then requests parameters and applies the saved quality.
     */
    private void cameraInitialized() {
        try {
            BridgeService.setPlayInterface(this);

            NativeCaller.StartPPPPLivestream(cmrDeviceID, 10, 1);
            getCameraParams();
            setResolution(cmrQuality);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Repeats a direction's start command every 200 ms on the rotate executor until
     * needToStopRotation is set, then unchecks its toggle on the UI thread.
     */
    private class ControlDeviceTask extends AsyncTask<Void, Void, Void> {

        private final int startType;

        private final int finishType;

        private final ToggleButton toggleButton;

        public ControlDeviceTask(int startType, int finishType, ToggleButton toggleButton) {
            super();
            this.startType = startType;
            this.finishType = finishType;
            this.toggleButton = toggleButton;
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // Cleared when the task starts, not when it is queued. For example, checking left
                // while right moves calls stopRotation, which sets the flag; right's loop exits,
                // then left starts, clears the flag and loops.
                needToStopRotation = false;
                do {
                    NativeCaller.PPPPPTZControl(cmrDeviceID, startType);
                    Thread.sleep(200);
                } while (!needToStopRotation);
            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Unchecking the toggle fires its OnCheckedChangeListener, which calls stopRotation
            // again. No callback fires if the toggle was already unchecked. When another
            // direction's task already runs (the flag is clear), that stop is not meant for it.
            boolean anotherRuns = !needToStopRotation;
            toggleButton.setChecked(false);
            if (anotherRuns) {
                needToStopRotation = false;
            }
        }
    }

    /**
     * Shows a disconnect toast and finishes the activity on message 1; all other messages are
     * ignored.
     */
    private static class BrokenHandler extends Handler {

        private WeakReference<VStarCamActivity> activityReference;

        BrokenHandler(VStarCamActivity activity) {
            activityReference = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {

            if (msg.what == 1) {
                Toast.makeText(activityReference.get().getApplicationContext(), R.string.pppp_status_disconnect,
                        Toast.LENGTH_SHORT).show();
                activityReference.get().finish();
            }
        }
    }

    /**
     * Handles frame messages on the UI thread: message 1 draws YUV data through the renderer, and
     * message 2 decodes JPEG bytes into mBmp.
     */
    private static class VideoDataUpdateHandler extends Handler {

        private WeakReference<VStarCamActivity> activityReference;

        VideoDataUpdateHandler(VStarCamActivity activity) {
            activityReference = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {

            if ((msg.what == 1) || (msg.what == 2)) {
                // The first frame of either kind hides the progress view and requests parameters.
                activityReference.get().setViewVisible();
            }

            Point screen = new Point();
            activityReference.get().getWindowManager().getDefaultDisplay().getSize(screen);
            int width = screen.x;
            int height = screen.y;

            switch (msg.what) {

                case 1:
                    if (activityReference.get().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                        // Portrait uses the full width and a 4:3 height; for example, a width of
                        // 1080 gives a height of 810.
                        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(width, width * 3 / 4);
                        lp.gravity = Gravity.CENTER;
                        activityReference.get().playSurface.setLayoutParams(lp);
                    } else if (activityReference.get().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(width, height);
                        lp.gravity = Gravity.CENTER;
                        activityReference.get().playSurface.setLayoutParams(lp);
                    }
                    activityReference.get().myRender.writeSample(activityReference.get().videodata, activityReference.get().nVideoWidths, activityReference.get().nVideoHeights);
                    break;

                case 2:

                    // When decoding fails, the gate is reopened here, because the return skips the
                    // reopening at the end.
                    activityReference.get().mBmp = BitmapFactory.decodeByteArray(activityReference.get().videodata, 0, activityReference.get().videoDataLen);
                    if (activityReference.get().mBmp == null) {
                        activityReference.get().bDisplayFinished = true;
                        return;
                    }
                    // JPEG screenshots are taken from the decoded bitmap, then the request is
                    // cleared.
                    if (activityReference.get().isTakepic) {
                        activityReference.get().takePicture(activityReference.get().mBmp);
                        activityReference.get().isTakepic = false;
                    }

                    activityReference.get().nVideoWidths = activityReference.get().mBmp.getWidth();
                    activityReference.get().nVideoHeights = activityReference.get().mBmp.getHeight();
                    break;
                default:
                    break;
            }

            // Reopens the gate so callBackVideoData accepts the next frame.
            if ((msg.what == 1) || (msg.what == 2)) {
                activityReference.get().bDisplayFinished = true;
            }

        }
    }

    /**
     * BSMsgNotifyData may be called on any thread and reposts each bridge message to this handler,
     * so handleMessage runs on the UI thread where it was created. Only type 0, the connection
     * status, is acted on; its parameter drives the activity's progress, error dialogs or stream
     * start.
     */
    private static class CameraHandler extends Handler implements BridgeService.IpcamClientInterface, BridgeService.CallBackMessageInterface {

        private static final String STR_DID = "did";
        private static final String STR_MSG_PARAM = "msgparam";

        private WeakReference<VStarCamActivity> activityReference;
        /**
         * Counts status parameters with no case of their own. At the third one it reports a fault
         * and stops; stop resets the count.
         */
        private byte retriesCount = 0;

        private CameraHandler(VStarCamActivity activity) {
            super();
            activityReference = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            Bundle bd = msg.getData();
            int msgParam = bd.getInt(STR_MSG_PARAM);
            int msgType = msg.what;
            Log.i(LOG_TAG, "====" + msgType + "--msgParam:" + msgParam);
            String did = bd.getString(STR_DID);
            switch (msgType) {
                case 0:
                    switch (msgParam) {
                        case 0:
                            activityReference.get().onCameraStateChanged(false, R.string.pppp_status_connecting, null);
                            break;
                        case 1:
                            activityReference.get().onCameraStateChanged(false, R.string.pppp_status_initialing, null);
                            break;
                        case 2:

                            // Status 2 means the device is online: the stream starts, a status
                            // query goes to the device, and the progress view is hidden.
                            activityReference.get().cameraInitialized();

                            String strCmd = "get_status.cgi?" + "loginuse=admin&" + "loginpas=" + activityReference.get().cmrPassword
                                    + "&user=admin&" + "pwd=" + activityReference.get().cmrPassword;
                            try {
                                NativeCaller.TransferMessage(did, strCmd, 1);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            activityReference.get().onCameraStateChanged(true, R.string.pppp_status_online, null);

                            break;
                        case 3:
                            activityReference.get().showErrorDialog(3);
                            break;
                        case 4:
                            activityReference.get().showErrorDialog(4);
                            break;
                        case 5:
                            activityReference.get().showErrorDialog(5);
                            break;
                        case 6:
                            activityReference.get().showErrorDialog(6);
                            break;
                        case 7:
                            activityReference.get().showErrorDialog(7);
                            break;
                        case 8:
                            activityReference.get().showErrorDialog(8);
                            break;
                        case 9:
                            // Status 9 tears down the connection and finishes the activity without
                            // a dialog.
                            this.stop();
                            break;
                        default:
                            // For example, receiving an unlisted parameter three times, such as
                            // 10, 10 and 11, triggers the fault on the third.
                            retriesCount++;
                            if (retriesCount == 3) {
                                activityReference.get().onCameraStateChanged(true, R.string.pppp_status_unknown, new IllegalStateException());
                                this.stop();
                            }
                            break;
                    }
                    // Runs after the switch for every status: online requests parameters with code
                    // 4, and codes 3, 5, 6, 7 and 8 stop the peer connection. Code 4 shows its
                    // dialog but does not call StopPPPP.
                    try {
                        // if camera is online, request the initial
                        // system parameters
                        if (msgParam == 2) {
                            NativeCaller.PPPPGetSystemParams(did, 4);
                        }

                        // stop PPPP connection
                        switch (msgParam) {
                            case 3:
                            case 5:
                            case 6:
                            case 7:
                            case 8:
                                NativeCaller.StopPPPP(did);
                                break;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                default:

                    break;
            }
        }

        @Override
        public void BSMsgNotifyData(String did, int type, int param) {
            Log.d(LOG_TAG, "type:" + type + " param:" + param);
            Bundle bd = new Bundle();
            // obtainMessage binds the message to this handler; the status parameter and device ID
            // travel in its data bundle.
            Message msg = this.obtainMessage();
            msg.what = type;
            bd.putInt(STR_MSG_PARAM, param);
            bd.putString(STR_DID, did);
            msg.setData(bd);
            sendMessage(msg);
        }

        @Override
        public void CameraStatus(String did, int status) {
        }

        @Override
        public void BSSnapshotNotify(String did, byte[] bImage, int len) {
            Log.i(LOG_TAG, "BSSnapshotNotify---len" + len);
        }

        @Override
        public void callBackUserParams(String did, String user1, String pwd1, String user2, String pwd2, String user3, String pwd3) {
        }

        @Override
        public void CallBackGetStatus(String did, String resultPbuf, int cmd) {
        }

        /**
         * Runs on a library executor thread: it initializes the native layer, registers this
         * handler for client and message callbacks, then opens the connection on a separate
         * thread.
         */
        public void connect() {
            try {
                NativeCaller.Init();
                BridgeService.setIpcamClientInterface(this);
                BridgeService.setCallBackMessage(this);
                new Thread(new StartPPPPThread()).start();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Tears down services, finishes the activity and resets the retry count.
         */
        void stop() {
            activityReference.get().stopCameraServices();
            activityReference.get().finish();
            retriesCount = 0;
        }

        /**
         * Waits 100 ms, then picks the start call by device ID prefix, compared in lower case. IDs
         * starting with "vsta", "vstd" or "vste" use StartPPPPExt with their own string and last
         * argument; any other ID uses StartPPPP.
         */
        private void startCameraPPPP(String did, String user, String pwd) {
            try {
                Thread.sleep(100);
            } catch (Exception e1) {
                e1.printStackTrace();
            }

            try {
                if (did.toLowerCase().startsWith("vsta")) {
                    NativeCaller.StartPPPPExt(did, user, pwd, 1, "",
                            "EFGFFBBOKAIEGHJAEDHJFEEOHMNGDCNJCDFKAKHLEBJHKEKMCAFCDLLLHAOCJPPMBHMNOMCJKGJEBGGHJHIOMFBDNPKNFEGCEGCBGCALMFOHBCGMFK", 0);
                } else if (did.toLowerCase().startsWith("vstd")) {
                    NativeCaller.StartPPPPExt(did, user, pwd, 1, "",
                            "HZLXSXIALKHYEIEJHUASLMHWEESUEKAUIHPHSWAOSTEMENSQPDLRLNPAPEPGEPERIBLQLKHXELEHHULOEGIAEEHYEIEK-$$", 1);
                } else if (did.toLowerCase().startsWith("vste")) {
                    NativeCaller.StartPPPPExt(did, user, pwd, 1, "",
                            "EEGDFHBAKKIOGNJHEGHMFEEDGLNOHJMPHAFPBEDLADILKEKPDLBDDNPOHKKCIFKJBNNNKLCPPPNDBFDL", 0);
                } else {
                    NativeCaller.StartPPPP(did, user, pwd, 1, "", 0);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Reads the device ID and credentials from the activity when the thread runs, not when
         * connect is called.
         */
        class StartPPPPThread implements Runnable {
            @Override
            public void run() {
                startCameraPPPP(activityReference.get().cmrDeviceID, activityReference.get().cmrUsername, activityReference.get().cmrPassword);
            }
        }
    }

}
