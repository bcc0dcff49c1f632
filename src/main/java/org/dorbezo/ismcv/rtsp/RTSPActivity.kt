/*
 * Shows a full-screen RTSP stream on the layout's SurfaceView through a VideoController, taking
 * the address from the launching intent's "rtsp_link" extra. The player follows the activity
 * lifecycle: it is built on each resume and released on pause. Back and the close button both
 * release it, open the login activity of another package and finish this one.
 */
package org.dorbezo.ismcv.rtsp

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.os.Bundle
import android.view.SurfaceView
import android.view.WindowManager
import android.widget.ImageButton
import org.dorbezo.ismcv.R

class RTSPActivity: Activity() {
    private var videoController: VideoController? = null
    private var link: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_rtsp)

        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN)

        // Read once in onCreate, so every later resume replays this same address.
        link = intent.getStringExtra("rtsp_link")
        videoController = VideoController(this)
        videoController?.setSurface(findViewById<SurfaceView>(R.id.surfaceView))
        addListeners()
    }

    // The player is released on pause, so each resume, the first included, creates it again.
    override fun onResume() {
        super.onResume()
        playRTSP()
    }

    private fun addListeners(){
        val button: ImageButton = findViewById(R.id.close_app)
        button.setOnClickListener {
            goToMaksMobile()
        }
    }

    private fun playRTSP(){
        videoController?.createPlayer(link!!)
    }

    override fun onPause() {
        super.onPause()
        videoController?.releasePlayer()
    }

    override fun onBackPressed() {
        goToMaksMobile()
    }

    private fun goToMaksMobile(){
        try {
            // The player is released before startActivity, so the stream stops even if the launch
            // throws, and finish runs either way.
            videoController?.releasePlayer()
            val myApp = Intent(Intent.ACTION_MAIN)
            myApp.setComponent(ComponentName("org.dorbezo.ismc", "org.dorbezo.ismc.presentation.ActivityLogin"))
            myApp.flags = 0
            startActivity(myApp)
        }catch (e: Exception){

        }finally {
            finish()
        }
    }
}
