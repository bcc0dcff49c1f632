/*
 * Routes the camera SDK's callbacks to listeners that the app stores in static fields, so the
 * listeners outlive any one service instance. onCreate hands this instance to NativeCaller as the
 * callback target, and onDestroy clears it. Each callback reads its listener into a local once, so
 * the null check and the call use the same listener even if a setter runs at that moment on
 * another thread.
 */
package org.dorbezo.ismcv.vstarcam;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import vstc2.nativecaller.NativeCaller;

/**
 * Receives the camera SDK's callbacks and hands each one on to the listener set for it. It
 * registers itself with the SDK when the system creates it. The SDK calls the public onSdk
 * methods by name, on its own threads; a callback whose listener is not set is dropped.
 */
public class BridgeService extends Service {

    /**
     * Volatile because the setters run on app threads while the SDK's threads read these fields.
     */
    private static volatile PlayInterface playInterface;
    private static volatile IpcamClientInterface ipcamClientInterface;
    private static volatile CallBackMessageInterface callBackMessageInterface;

    public static void setPlayInterface(PlayInterface pi) {
        playInterface = pi;
    }

    public static void setIpcamClientInterface(IpcamClientInterface ici) {
        ipcamClientInterface = ici;
    }

    /**
     * Passing null to any setter detaches that listener, and later callbacks of that kind are
     * dropped.
     */
    public static void setCallBackMessage(CallBackMessageInterface cbmi) {
        callBackMessageInterface = cbmi;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null makes the service start-only; nothing can bind to it.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        NativeCaller.SetCallbackContext(this);
    }

    /**
     * Android keeps one instance per process and destroys it before creating the next, so the
     * next onCreate registers again.
     */
    @Override
    public void onDestroy() {
        NativeCaller.SetCallbackContext(null);
        super.onDestroy();
    }

    /**
     * Connection status of a device. Type 0 carries the connect state in param.
     */
    public void onSdkStatus(String did, int type, int param) {
        IpcamClientInterface ici = ipcamClientInterface;
        if (ici != null) {
            // A status goes to both listeners, the connection one first.
            ici.BSMsgNotifyData(did, type, param);
        }
        PlayInterface pi = playInterface;
        if (pi != null) {
            pi.callBackMessageNotify(did, type, param);
        }
    }

    /**
     * One video frame; type 1 is YUV420, any other type JPEG.
     */
    public void onSdkVideoFrame(String did, byte[] data, int type, int len, int width, int height) {
        PlayInterface pi = playInterface;
        if (pi != null) {
            // The device ID is not passed on, so the play listener cannot tell frames of different
            // devices apart.
            pi.callBackVideoData(data, type, len, width, height);
        }
    }

    /**
     * One chunk of 16-bit PCM, 8000 Hz mono.
     */
    public void onSdkAudio(String did, byte[] pcm, int len) {
        PlayInterface pi = playInterface;
        if (pi != null) {
            pi.callBackAudioData(pcm, len);
        }
    }

    public void onSdkCameraParams(String did, int resolution, int brightness, int contrast, int hue, int saturation, int flip, int mode) {
        PlayInterface pi = playInterface;
        if (pi != null) {
            // All seven picture settings are passed on unchanged, along with the device ID.
            pi.callBackCameraParamNotify(did, resolution, brightness, contrast, hue, saturation, flip, mode);
        }
    }

    /**
     * The device's answer to NativeCaller.TransferMessage.
     */
    public void onSdkTransferReply(String did, String result, int cmd) {
        CallBackMessageInterface cbmi = callBackMessageInterface;
        if (cbmi != null) {
            // The reply string reaches the listener as resultPbuf, together with the command
            // number it answers.
            cbmi.CallBackGetStatus(did, result, cmd);
        }
    }

    /**
     * Receives the live stream of the device being played.
     */
    public interface PlayInterface {

        void callBackCameraParamNotify(String did, int resolution, int brightness, int contrast, int hue, int saturation, int flip, int mode);

        /**
         * The second parameter receives the frame type from onSdkVideoFrame, where 1 means YUV420.
         */
        void callBackVideoData(byte[] videobuf, int h264Data, int len, int width, int height);

        void callBackMessageNotify(String did, int msgType, int param);

        void callBackAudioData(byte[] pcm, int len);

        void callBackH264Data(byte[] h264, int type, int size);
    }

    /**
     * Told when the connection reaches a new state; cameraState is a string resource ID.
     */
    public interface OnCameraStateChanged {

        void onCameraStateChanged(boolean isEndState, int cameraState, IllegalStateException fault);
    }

    /**
     * Receives connection notices for a device.
     */
    public interface IpcamClientInterface {

        void BSMsgNotifyData(String did, int type, int param);

        void BSSnapshotNotify(String did, byte[] bImage, int len);

        void callBackUserParams(String did, String user1, String pwd1, String user2, String pwd2, String user3, String pwd3);

        void CameraStatus(String did, int status);
    }

    /**
     * Receives the answers to messages sent with NativeCaller.TransferMessage.
     */
    public interface CallBackMessageInterface {

        void CallBackGetStatus(String did, String resultPbuf, int cmd);
    }
}
