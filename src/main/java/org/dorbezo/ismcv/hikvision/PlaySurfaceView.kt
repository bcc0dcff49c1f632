/*
 * Draws HCNetSDK video onto its own surface, either as live preview or as recorded playback over a
 * time range. The view registers itself as the callback on its holder and passes that holder, or
 * its surface, to the SDK as the output window. Live preview keeps the SDK handle in
 * indexPreviewHolder, where -1 means none, so starting a new preview first stops the old one.
 * Playback runs in a PlayByTime background task that polls progress; when playback ends by itself,
 * the task stops the stream and asks HikVisionActivity to show its cancel dialog.
 */
package org.dorbezo.ismcv.hikvision

import android.content.Context
import android.graphics.PixelFormat
import android.os.AsyncTask
import android.util.Log
import android.view.SurfaceHolder
import android.view.SurfaceView
import com.hikvision.netsdk.HCNetSDK
import com.hikvision.netsdk.NET_DVR_COMPRESSION_INFO_V30
import com.hikvision.netsdk.NET_DVR_PREVIEWINFO
import com.hikvision.netsdk.NET_DVR_STREAM_INFO
import com.hikvision.netsdk.NET_DVR_TIME
import com.hikvision.netsdk.NET_DVR_VOD_PARA
import org.dorbezo.ismcv.hikvision.jna.HCNetSDKJNAInstance

/*Class for SurfaceView for preview*/
class PlaySurfaceView(context: Context): SurfaceView(context), SurfaceHolder.Callback {

    /**
     * Target size in pixels, set by setParamMult or setParamOne. onMeasure reports these and
     * ignores the measure specs, so one of those setters must run before layout.
     */
    var sWidth = 0
    var sHeight = 0 

    //whether SurfaceHolder was created
    private var created = false

    private var video: PlayByTime? = null

    // preview holder index
    private var indexPreviewHolder = -1

    private var TAG = "HIKVISION_SDK"

    //SurfaceHolder
    private var hHolder: SurfaceHolder

    init{
        holder.addCallback(this)
        hHolder = holder
    }

    override fun surfaceChanged(holder: SurfaceHolder?, format: Int, width: Int, height: Int) {
        // Applied on every surface change: the surface is placed above the window and its pixel
        // format is made translucent.
        setZOrderOnTop(true)
        this.holder.setFormat(PixelFormat.TRANSLUCENT)
    }

    override fun surfaceDestroyed(holder: SurfaceHolder?) {
        created = false
    }

    override fun surfaceCreated(holder: SurfaceHolder?) {
        created = true
    }


    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // One pixel is taken off each side, so setParamOne(1080) gives sWidth 1080 and sHeight
        // 720, and a measured size of 1079 by 719.
        this.setMeasuredDimension(sWidth-1, sHeight-1);
    }

    fun setParamMult(screenSize: Int) {
        // Half the screen width at 4:3 with integer division; for example, 1080 gives 540 by 405.
        sWidth = screenSize / 2
        sHeight = sWidth * 3 / 4;
    }

    fun setParamOne(screenSize: Int) {
        sWidth = screenSize
        sHeight = sWidth * 2 / 3;
    }

    /*Function for start preview*/
    fun startPreview(userID: Int, currentCh: Int) {
        if(indexPreviewHolder != -1) {
            stopPreview()
        }
        Log.d(TAG, created.toString())
        val previewInfo = NET_DVR_PREVIEWINFO()
        previewInfo.lChannel = currentCh
        // Stream type 0 here; startPreviewLowQuality is the same except that it uses stream type
        // 1.
        previewInfo.dwStreamType = 0
        previewInfo.bBlocked = 1
        previewInfo.hHwnd = hHolder
        // A negative result means failure. The value is still stored in indexPreviewHolder, and
        // no sound is opened.
        indexPreviewHolder = HCNetSDK.getInstance().NET_DVR_RealPlay_V40(userID, previewInfo, null)
        if(indexPreviewHolder < 0) {
            Log.e(TAG, "NET_DVR_RealPlay is failed!Err:"+ HCNetSDK.getInstance().NET_DVR_GetLastError());
        } else {
            Log.i(TAG, "Channel:"+ currentCh);
            HCNetSDKJNAInstance.getInstance().NET_DVR_OpenSound(indexPreviewHolder)
        }
    }

    /*Function for start preview in low quality*/
    fun startPreviewLowQuality(userID: Int, currentCh: Int) {
        if(indexPreviewHolder != -1) {
            stopPreview()
        }
        Log.d(TAG, created.toString())
        val previewInfo = NET_DVR_PREVIEWINFO()
        previewInfo.lChannel = currentCh
        previewInfo.dwStreamType = 1
        previewInfo.bBlocked = 1
        previewInfo.hHwnd = hHolder
        indexPreviewHolder = HCNetSDK.getInstance().NET_DVR_RealPlay_V40(userID, previewInfo, null)
        if(indexPreviewHolder < 0) {
            Log.e(TAG, "NET_DVR_RealPlay is failed!Err:"+ HCNetSDK.getInstance().NET_DVR_GetLastError());
        } else {
            Log.i(TAG, "Channel:"+ currentCh);
            HCNetSDKJNAInstance.getInstance().NET_DVR_OpenSound(indexPreviewHolder)
        }
    }

    /*Stop play 'live'*/
    fun stopPreview() {
        HCNetSDK.getInstance().NET_DVR_StopRealPlay(indexPreviewHolder)
        indexPreviewHolder = -1
    }

    /*Player by time*/
    fun openByTimePlayer(ch: Int, timeStart: NET_DVR_TIME, timeStop: NET_DVR_TIME) {
        val previewInfo = NET_DVR_PREVIEWINFO()
        previewInfo.lChannel = ch
        previewInfo.dwStreamType = 1
        previewInfo.bBlocked = 1
        previewInfo.hHwnd = hHolder
        val para = NET_DVR_VOD_PARA()
        // Playback draws on the Surface itself rather than on the holder; the start and end times
        // and the channel select the recording.
        para.hWnd = hHolder.surface
        para.struBeginTime = timeStart
        para.struEndTime = timeStop
        para.struIDInfo = NET_DVR_STREAM_INFO()
        para.struIDInfo.dwChannel = ch
        video = PlayByTime(para)
        // The task is kept in video so that stopByTime can cancel it.
        video!!.execute()
    }

    /*Stop playback by time*/
    fun stopByTime() {
        // cancel(true) sets isCancelled, and the polling loop checks it and stops the SDK playback
        // itself. Because the task was cancelled, onPostExecute does not run, so no cancel dialog
        // appears.
        video?.cancel(true)
        video = null
    }

    /*Task for playback by time*/
    private class PlayByTime(var para: NET_DVR_VOD_PARA): AsyncTask<Void, Int, Int>() {

        private val TAG = "VIDEO_BY_TIME"

        override fun doInBackground(vararg params: Void?): Int {
            // Uses the login id held in Config.userId rather than a parameter; a result of -1
            // means playback did not start.
            val nHandle = HCNetSDK.getInstance().NET_DVR_PlayBackByTime_V40(Config.userId, para)
            if (nHandle != -1) {
                val compression = NET_DVR_COMPRESSION_INFO_V30()
                compression.byResolution = 1
                compression.dwVideoBitrate = 7
                HCNetSDK.getInstance().NET_DVR_PlayBackControl_V40(nHandle, 1, null, 0, null)
                Log.d(TAG, "STARTED")
                var nProgress = 0
                // Polls the playback position; the loop ends when the position reaches 100 or
                // turns negative, or when the task is cancelled.
                while (nProgress >= 0 && nProgress < 100) {
                    if(isCancelled) {
                        Log.d(TAG, "STOPPED")
                        HCNetSDK.getInstance().NET_DVR_StopPlayBack(nHandle)
                        return nHandle
                    }
                    nProgress = HCNetSDK.getInstance().NET_DVR_GetPlayBackPos(nHandle)
                }
            } else {
                Log.e(TAG, "NET_DVR_PlayBackByTime failed! error:" + HCNetSDK.getInstance().NET_DVR_GetLastError());
            }
            return nHandle
        }

        override fun onPostExecute(result: Int?) {
            super.onPostExecute(result)
            // Runs after playback ends normally or after a failed start, where result is -1;
            // doInBackground always returns a handle, so result is never null.
            HCNetSDK.getInstance().NET_DVR_StopPlayBack(result!!)
            HikVisionActivity.DrawByTime.stop()
            HikVisionActivity.Draw.activity!!.showCancelDialog()
            Log.d(TAG, "STOPPED")
        }

    }
}
