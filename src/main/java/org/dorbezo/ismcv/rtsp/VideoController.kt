/*
 * Plays an RTSP link through one MediaPlayer at a time and keeps the player's display in step with
 * the SurfaceView's surface. setSurface registers this object for surface callbacks. createPlayer
 * attaches the display at once only if the surface is already valid; otherwise surfaceCreated
 * attaches it later. surfaceDestroyed detaches the display without releasing the player.
 */
package org.dorbezo.ismcv.rtsp

import android.content.Context
import android.media.MediaPlayer
import android.net.Uri
import android.view.SurfaceHolder
import android.view.SurfaceView

/**
 * Plays an RTSP link with Android's MediaPlayer on the given SurfaceView.
 */
class VideoController(private val context: Context) : SurfaceHolder.Callback {
    private var mSurface: SurfaceView? = null
    private var player: MediaPlayer? = null

    fun setSurface(surface: SurfaceView) {
        mSurface = surface
        surface.holder.addCallback(this)
    }

    /**
     * Prepares asynchronously and starts once prepared. The picture goes to the surface as soon
     * as it exists.
     */
    fun createPlayer(link: String) {
        // Releasing first means a second call never leaves an earlier player running.
        releasePlayer()
        val mediaPlayer = MediaPlayer()
        player = mediaPlayer
        mediaPlayer.setDataSource(context, Uri.parse(link))
        mSurface?.holder?.let { if (it.surface?.isValid == true) mediaPlayer.setDisplay(it) }
        mediaPlayer.setOnPreparedListener { it.start() }
        mediaPlayer.prepareAsync()
    }

    /**
     * Safe to call again: a released player is forgotten.
     */
    fun releasePlayer() {
        player?.release()
        player = null
    }

    override fun surfaceCreated(holder: SurfaceHolder) {
        player?.setDisplay(holder)
    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
    }

    override fun surfaceDestroyed(holder: SurfaceHolder) {
        player?.setDisplay(null)
    }
}
