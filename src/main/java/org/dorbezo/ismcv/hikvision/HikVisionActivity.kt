/*
 * Shows live video from a device through PlaySurfaceView, either as a two-column grid of channels
 * when Config.curChannel is 0 or as one full-frame view, and plays back a recorded time range in
 * that full-frame view. Every onResume tears down and rebuilds both layouts, then posts Draw or
 * DrawByTime on a Handler, which call back openChannel or openByTimePlayer after a short delay.
 * The start and end date and time fields are shared by the picker listeners, the labels of
 * DateModifierFragment, the playback request and the saved state. isPlayingByTime selects the live
 * or playback path and is kept across re-creation through the bundle.
 */
package org.dorbezo.ismcv.hikvision

import android.app.DatePickerDialog
import android.app.Dialog
import android.app.TimePickerDialog
import android.content.ComponentName
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.support.v7.app.AppCompatActivity
import android.util.DisplayMetrics
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.MotionEvent
import android.view.SurfaceHolder
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import com.hikvision.netsdk.NET_DVR_TIME

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

import org.MediaPlayer.PlayM4.Player
import org.dorbezo.ismcv.R

/**
 * Implements SurfaceHolder.Callback so that a surface holder can be attached to the player port
 * mPort.
 */
class HikVisionActivity : AppCompatActivity(), SurfaceHolder.Callback {

    private val TAG = "HIKVISION_ACTIVITY"

    /**
     * Grid views in grid order, where index i plays channel Config.startCh + i. btnsFullScreen
     * holds the transparent button over the same cell at the same index.
     */
    private var playView: ArrayList<PlaySurfaceView>? = null
    /**
     * Single full-frame view, used both for one chosen channel and for time playback. It is
     * replaced on every onResume.
     */
    private var playCh: PlaySurfaceView? = null
    private var btnsFullScreen: ArrayList<Button>? = null
    private var dateDialog: DateModifierFragment? = null
    private var cancelDialog: CancelFragment? = null
    /**
     * Player port read in onCreate. While it is -1, surfaceCreated attaches no window.
     */
    private var mPort = -1

    // flags
    private var isPlayingByTime = false
    /**
     * True while one grid channel fills the frame after its cell button was tapped. onBackPressed
     * then returns to the grid instead of leaving.
     */
    private var isFS = false

    /*
        run inside handler
     */
    companion object Draw : Runnable {

        /**
         * This lives in the companion, so one value is shared by all instances. waitAndDraw and
         * waitAndDrawByTime point it at the current activity before posting, so run reaches the
         * live instance.
         */
        var activity: HikVisionActivity? = null

        fun setAct(activity: HikVisionActivity) {
            this.activity = activity
        }

        /**
         * setAct must have run first, because a null activity makes the !! throw.
         */
        override fun run() {
            activity!!.openChannel()
        }
    }

    /**
     * Bundle keys for the playback range, written only while isPlayingByTime is true.
     */
    private val KEY_PLAYING_BY_TIME = "playingByTime"
    private val KEY_HOUR_S = "hour_start"
    private val KEY_MINUTE_S = "minute_start"
    private val KEY_DAY_OF_MONTH_S = "day_start"
    private val KEY_MONTH_S = "month_start"
    private val KEY_YEAR_S = "year_start"
    private val KEY_HOUR_E = "hour_end"
    private val KEY_MINUTE_E = "minute_end"
    private val KEY_DAY_OF_MONTH_E = "day_end"
    private val KEY_MONTH_E = "month_end"
    private val KEY_YEAR_E = "year_end"

    /**
     * Ids passed to showDialog through showAlertDialog and matched in onCreateDialog.
     */
    private val TIME_DIALOG_START = 1
    private val DATE_DIALOG_START = 0
    private val DATE_DIALOG_END = 2
    private val TIME_DIALOG_END = 3

    // calendar global variables
    private var hourStartG: Int = 0
    /**
     * Together with hourStartG, these fields hold the start and end of the playback range. Months
     * are zero-based as Calendar and DatePickerDialog give them, and openByTimePlayer adds one.
     */
    private var minuteStartG: Int = 0
    private var dayOfMonthStart: Int = 0
    private var monthStartG: Int = 0
    private var yearStartG: Int = 0
    private var hourEndG: Int = 0
    private var minuteEndG: Int = 0
    private var dayOfMonthEnd: Int = 0
    private var monthEndG: Int = 0
    private var yearEndG: Int = 0

    /**
     * Each picker listener stores the picked values and rewrites the matching label of the open
     * DateModifierFragment. With no fragment open, only the fields change.
     */
    private val dateStartListener = DatePickerDialog.OnDateSetListener { _, year, month, day ->
        dayOfMonthStart = day
        monthStartG = month
        yearStartG = year

        updateFragmentsDateStart()
    }
    private val dateEndListener = DatePickerDialog.OnDateSetListener { _, year, month, day ->
        dayOfMonthEnd = day
        monthEndG = month
        yearEndG = year

        updateFragmentsDateEnd()

    }
    private val timeEndListener = TimePickerDialog.OnTimeSetListener { _, h, m ->
        hourEndG = h
        minuteEndG = m

        updateFragmentsTimeEnd()
    }
    private val timeStartListener = TimePickerDialog.OnTimeSetListener { _, h, m ->
        hourStartG = h
        minuteStartG = m

        updateFragmentsTimeStart()
    }

    /**
     * requestWindowFeature has to come before setContentView, or Android throws. The two lists are
     * made once per instance and are cleared and refilled in onResume.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        requestWindowFeature(Window.FEATURE_NO_TITLE)

        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
        setContentView(R.layout.activity_hik_vision)

        playView = ArrayList()
        btnsFullScreen = ArrayList()

        mPort = Player.getInstance().port
    }

    /**
     * Rebuilds both layouts from Config on every return to the foreground, so a changed channel,
     * channel count or quality shows on the next resume.
     */
    override fun onResume() {
        super.onResume()

        // Stops and detaches the views added on the previous visit, and forgets them, before the
        // layout is rebuilt below.
        playCh?.let { findViewById<FrameLayout>(R.id.video).removeView(playCh) }
        playView?.forEach {
            it.stopPreview()
            findViewById<FrameLayout>(R.id.video)?.removeView(it)
        }
        btnsFullScreen?.forEach {
            findViewById<FrameLayout>(R.id.video)?.removeView(it)
        }
        playView?.clear()
        btnsFullScreen?.clear()

        // changeSurface adds cells only when curChannel is 0. changeSurfaceForOneChannel always
        // builds playCh, so playCh exists on both paths.
        changeSurface()
        changeSurfaceForOneChannel()

        addListeners()

        // onRestoreInstanceState runs before onResume, so after a re-creation isPlayingByTime is
        // already restored here. On the live path the range is reset to now, while on the playback
        // path the restored range is kept.
        if (!isPlayingByTime) {
            waitAndDraw()
            initCalendar()
        } else
            waitAndDrawByTime()
    }

    /**
     * Only detaches the views. The grid previews are stopped in onResume before the views are
     * rebuilt.
     */
    override fun onStop() {
        super.onStop()

        playCh?.let { findViewById<FrameLayout>(R.id.video).removeView(playCh) }
        playView?.forEach {
            findViewById<FrameLayout>(R.id.video)?.removeView(it)
        }
        btnsFullScreen?.forEach {
            findViewById<FrameLayout>(R.id.video)?.removeView(it)
        }

    }

    /**
     * The 100 ms post runs on the main thread's looper, since onResume calls this. DrawByTime is
     * pointed here too, so its run and stop reach this instance.
     */
    private fun waitAndDraw() {
        Draw.setAct(this)
        DrawByTime.setAct(this)
        Handler().postDelayed(Draw, 100)
    }

    /**
     * After 300 ms, DrawByTime calls openByTimePlayer with the range held at that moment.
     */
    private fun waitAndDrawByTime() {
        changeSurfaceForOneChannel()
        DrawByTime.setAct(this)
        // The playback's end shows the cancel fragment through Draw's activity, so it must be
        // this one after a re-creation too.
        Draw.setAct(this)
        Handler().postDelayed(DrawByTime, 300)
    }

    private fun addListeners() {
        // In playback mode, close asks for confirmation through the cancel fragment instead of
        // leaving at once.
        findViewById<ImageButton>(R.id.close_app).setOnClickListener {
            if (!isPlayingByTime)
                goToMaksMobile()
            else {
                showCancelDialog()
            }
        }

        // Picking an archive period needs one chosen channel, so the grid (curChannel 0) only
        // shows a toast. A second tap while the date fragment is open does nothing.
        findViewById<ImageButton>(R.id.archive).setOnClickListener {
            if (Config.curChannel != 0) {
                if (dateDialog == null)
                    chooseOtherPeriod()
            } else
                Toast.makeText(this@HikVisionActivity, resources.getString(R.string.show_all_ch_exception), Toast.LENGTH_SHORT).show()
        }

        // Any touch on the video closes an open fragment, but only ACTION_DOWN toggles the top
        // bar, so one tap flips it once. Returning true marks every event handled, so the frame
        // gets the rest of each gesture.
        findViewById<FrameLayout>(R.id.video).setOnTouchListener(View.OnTouchListener { _, event ->
            if (dateDialog != null) {
                supportFragmentManager
                    .beginTransaction()
                    .remove(dateDialog!!)
                    .commitNow()
                dateDialog = null
            }

            if (cancelDialog != null) {
                supportFragmentManager
                    .beginTransaction()
                    .remove(cancelDialog!!)
                    .commitNow()
                cancelDialog = null
            }

            if (event.action == MotionEvent.ACTION_DOWN) {
                if (findViewById<LinearLayout>(R.id.top_view).visibility == View.GONE)
                    findViewById<LinearLayout>(R.id.top_view).visibility = View.VISIBLE
                else
                    findViewById<LinearLayout>(R.id.top_view).visibility = View.GONE
            }

            return@OnTouchListener true
        })

    }

    /**
     * Start and end are set to the same current minute, so openByTimePlayer does nothing until the
     * user changes at least one field.
     */
    private fun initCalendar() {
        // initial calendar is always current date and time
        val cal = Calendar.getInstance()

        dayOfMonthStart = cal.get(Calendar.DAY_OF_MONTH)
        monthStartG = cal.get(Calendar.MONTH)
        yearStartG = cal.get(Calendar.YEAR)
        hourStartG = cal.get(Calendar.HOUR_OF_DAY)
        minuteStartG = cal.get(Calendar.MINUTE)
        hourStartG = cal.get(Calendar.HOUR_OF_DAY)
        minuteStartG = cal.get(Calendar.MINUTE)

        dayOfMonthEnd = dayOfMonthStart
        monthEndG = monthStartG
        yearEndG = yearStartG
        minuteEndG = minuteStartG
        hourEndG = hourStartG
    }

    /**
     * Only hour and minute are put on a Calendar of now and formatted as 24-hour HH:mm. For
     * example, hour 9 and minute 5 become 09:05.
     */
    private fun updateFragmentsTimeStart() {
        val cal = Calendar.getInstance()
        cal.set(Calendar.HOUR_OF_DAY, hourStartG)
        cal.set(Calendar.MINUTE, minuteStartG)
        val timeTempStart = cal.time

        val dateS = SimpleDateFormat("HH:mm", Locale.getDefault()).format(timeTempStart)

        dateDialog?.let {
            it.view.findViewById<TextView>(R.id.time_start)?.text = dateS
        }
    }

    private fun updateFragmentsTimeEnd() {
        val cal = Calendar.getInstance()
        cal.set(Calendar.HOUR_OF_DAY, hourEndG)
        cal.set(Calendar.MINUTE, minuteEndG)
        val timeTempEnd = cal.time

        val dateE = SimpleDateFormat("HH:mm", Locale.getDefault()).format(timeTempEnd)

        dateDialog?.let {
            it.view.findViewById<TextView>(R.id.time_end)?.text = dateE
        }
    }

    /**
     * The weekday abbreviation and month name come from a Calendar built from the three fields,
     * while the day and year are the raw ints. The label reads weekday, comma, unpadded day, full
     * month name, then year.
     */
    private fun updateFragmentsDateStart() {
        val cal = Calendar.getInstance()
        cal.set(Calendar.DAY_OF_MONTH, dayOfMonthStart)
        cal.set(Calendar.MONTH, monthStartG)
        cal.set(Calendar.YEAR, yearStartG)
        val dateTempStart = cal.time
        val dayOfWeekStart = SimpleDateFormat("EE", Locale.getDefault()).format(dateTempStart) + ", "
        val monthNameS = SimpleDateFormat("MMMM", Locale.getDefault()).format(dateTempStart)

        dateDialog?.let {
            it.view.findViewById<TextView>(R.id.date_start)?.text = dayOfWeekStart + dayOfMonthStart + " " + monthNameS + " " + yearStartG
        }
    }

    /**
     * Same as updateFragmentsDateStart, but for the end fields and the date_end label.
     */
    private fun updateFragmentsDateEnd() {
        val cal = Calendar.getInstance()
        cal.set(Calendar.DAY_OF_MONTH, dayOfMonthEnd)
        cal.set(Calendar.MONTH, monthEndG)
        cal.set(Calendar.YEAR, yearEndG)
        val dateTempEnd = cal.time
        val dayOfWeekEnd = SimpleDateFormat("EE", Locale.getDefault()).format(dateTempEnd) + ", "
        val monthNameE = SimpleDateFormat("MMMM", Locale.getDefault()).format(dateTempEnd)

        dateDialog?.let {
            it.view.findViewById<TextView>(R.id.date_end)?.text = dayOfWeekEnd + dayOfMonthEnd + " " + monthNameE + " " + yearEndG
        }
    }

    /**
     * Does nothing in playback mode. Channel 0 means the grid, so all cells start. Otherwise
     * playCh is stopped first and restarted on Config.curChannel; quality 1 selects startPreview
     * and any other value selects startPreviewLowQuality.
     */
    private fun openChannel() {
        if (!isPlayingByTime) {

            if (Config.curChannel == 0) {

                startPreview()

            } else {

                playCh?.stopPreview()
                playCh?.visibility = View.VISIBLE

                if (Config.quality == 1)
                    playCh?.startPreview(Config.userId, Config.curChannel)
                else
                    playCh?.startPreviewLowQuality(Config.userId, Config.curChannel)
            }

        }
    }

    /**
     * Cell i plays channel Config.startCh + i, so startCh 1 with 4 channels gives channels 1 to 4.
     * Both lists need at least numOfChannels entries, which changeSurface creates only when
     * curChannel is 0. Each cell's button is shown again here.
     */
    private fun startPreview() {

        for (i in 0..Config.numOfChannels - 1) {
            if (Config.quality == 1) {
                playView!!.get(i)?.startPreview(Config.userId, Config.startCh + i)
            } else {
                playView!!.get(i)?.startPreviewLowQuality(Config.userId, Config.startCh + i)
            }

            btnsFullScreen!![i].visibility = View.VISIBLE
        }
    }

    /**
     * Attaches the holder to port mPort only when a port exists and the surface is valid. A
     * failure is only logged.
     */
    override fun surfaceCreated(holder: SurfaceHolder?) {
        Log.i(TAG, "surface is created" + mPort)
        if (-1 != mPort) {
            if (holder?.surface?.isValid!!) {
                if (!Player.getInstance().setVideoWindow(mPort, 0, holder)) {
                    Log.e(TAG, "Player setVideoWindow failed!")
                }
            }
        }
    }

    override fun surfaceChanged(holder: SurfaceHolder?, format: Int, width: Int, height: Int) {

    }

    /**
     * Detaches the window by passing null for the same port.
     */
    override fun surfaceDestroyed(holder: SurfaceHolder?) {
        if (holder?.surface?.isValid!!) {
            if (!Player.getInstance().setVideoWindow(mPort, 0, null)) {
                Log.e(TAG, "Player setVideoWindow failed!")
            }
        }

    }

    /**
     * Removes both fragments at once with commitNow and clears the fields, so a later tap or
     * resume finds none open.
     */
    override fun onPause() {
        super.onPause()
        if (dateDialog != null) {
            supportFragmentManager
                .beginTransaction()
                .remove(dateDialog!!)
                .commitNow()
            dateDialog = null
        }

        if (cancelDialog != null) {
            supportFragmentManager
                .beginTransaction()
                .remove(cancelDialog!!)
                .commitNow()
            cancelDialog = null
        }
    }

    /**
     * Every cell uses the size that setParamMult gave the first view, playView[0]. The margins use
     * sWidth and sHeight as they are, while the button size converts them from dp to pixels. For
     * example, sWidth 300 puts column 1 at left margin 300.
     */
    private fun changeSurface() {
        //DisplayMetrics for width and height of channel image
        val metric = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(metric)

        var camera = 0

        if (Config.curChannel == 0) {
            // Lays the channels out two per row, with (numOfChannels + 1) / 2 rows. For example,
            // 4 channels give rows 0..1 and columns 0..1; 3 leave the last cell empty.
            for (i in 0..(Config.numOfChannels + 1) / 2 - 1) {
                for (j in 0..1) {
                    if (camera == Config.numOfChannels) break
                    // cur holds this cell's index for the click listener, because camera keeps
                    // growing after the listener is made.
                    val cur = camera
                    // An invisible button over the cell, with alpha 0 and no background, catches
                    // taps for that cell.
                    val fullscreen = Button(this)
                    fullscreen.alpha = 0f
                    fullscreen.background = null

                    val params = FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT
                    )
                    val btnParams = FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT
                    )

                    playView!!.add(PlaySurfaceView(this))
                    playView!!.get(camera)?.setParamMult(metric.widthPixels)
                    params.leftMargin = j * playView!![0].sWidth

                    btnParams.leftMargin = j * playView!![0].sWidth
                    params.topMargin = i * playView!![0].sHeight

                    btnParams.topMargin = i * playView!![0].sHeight
                    val width = TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP,
                        playView!![0].sWidth.toFloat(),
                        resources.displayMetrics
                    ).toInt()
                    val height = TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP,
                        playView!![0].sHeight.toFloat(),
                        resources.displayMetrics
                    ).toInt()

                    btnParams.height = height
                    btnParams.width = width

                    fullscreen.visibility = View.VISIBLE
                    findViewById<FrameLayout>(R.id.video).addView(playView!![camera], params)
                    findViewById<FrameLayout>(R.id.video).addView(fullscreen, btnParams)
                    // camera goes up by one only here, after both views of this cell are added.
                    playView!![camera++]?.visibility = View.VISIBLE

                    // A tap shows this cell's channel in playCh. The grid stops, all cell buttons
                    // hide, and isFS makes back return to the grid. This path always calls
                    // startPreview, whatever Config.quality is.
                    fullscreen
                        .setOnClickListener {
                            isFS = true
                            stopAll()

                            hideFullScreen()
                            playCh?.stopPreview()
                            playCh?.visibility = View.VISIBLE
                            // cur is the zero-based grid slot, which shows channel
                            // Config.startCh + cur.
                            playCh?.startPreview(Config.userId, Config.startCh + cur)
                        }

                    btnsFullScreen!!.add(fullscreen)

                    Log.d(TAG, "row - $i, column - $j, top - ${params.topMargin}, left - ${params.leftMargin}, camera - $camera")
                }
            }

        }
    }

    /**
     * The fresh full-frame view is sized by setParamOne from the screen width. It plays nothing
     * until openChannel or openByTimePlayer runs.
     */
    private fun changeSurfaceForOneChannel() {
        val metric = DisplayMetrics()

        // The old single view is stopped and detached before playCh is replaced, because
        // afterwards it can no longer be reached. stopAll needs playView to be non-null.
        stopAll()
        hideFullScreen()
        playCh?.stopPreview()
        playCh?.stopByTime()
        playCh?.let { findViewById<FrameLayout>(R.id.video).removeView(it) }

        windowManager.defaultDisplay.getMetrics(metric)

        val params = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT
        )

        params.gravity = Gravity.CENTER
        // The full-screen view is added above the grid in the video frame, filling it and
        // centered.
        playCh = PlaySurfaceView(this)
        playCh?.setParamOne(metric.widthPixels)

        findViewById<FrameLayout>(R.id.video).addView(playCh, params)
        playCh?.visibility = View.VISIBLE
    }

    /**
     * btnsFullScreen is created in onCreate, so the !! holds after that.
     */
    private fun hideFullScreen() {
        btnsFullScreen!!.forEach {
            it.setVisibility(View.GONE)
        }
    }

    /**
     * Returns from one enlarged channel to the grid. It clears isFS, stops every view, shows the
     * buttons again and restarts every grid preview.
     */
    private fun showFullScreen() {
        isFS = false
        stopAll()

        btnsFullScreen!!.forEach {
            it.setVisibility(View.VISIBLE)
        }

        startPreview()
    }

    /**
     * Stops live previews only. Time playback is stopped separately through stopByTime.
     */
    private fun stopAll() {
        playView!!.forEach {
            it.stopPreview()
        }
        playCh?.stopPreview()
    }

    /**
     * Starts playback only when the end differs from the start in at least one field. With both
     * still at the values from initCalendar, nothing happens.
     */
    private fun openByTimePlayer() {
        if (hourEndG != hourStartG || minuteEndG != minuteStartG
            || dayOfMonthEnd != dayOfMonthStart || monthEndG != monthStartG
            || yearEndG != yearStartG) {

            // playing by time now
            hideFullScreen()
            stopAll()
            // Set before the request, so close_app shows the cancel fragment and
            // onSaveInstanceState stores the range.
            isPlayingByTime = true
            playCh!!.stopByTime()

            var timeStart = NET_DVR_TIME()
            var timeStop = NET_DVR_TIME()

            timeStart.dwDay = dayOfMonthStart
            timeStart.dwHour = hourStartG
            timeStart.dwMinute = minuteStartG
            // The + 1 turns the zero-based month of Calendar and DatePickerDialog into a month
            // number, so 0 becomes 1.
            timeStart.dwMonth = monthStartG + 1
            timeStart.dwYear = yearStartG

            timeStop.dwDay = dayOfMonthEnd
            timeStop.dwHour = hourEndG
            timeStop.dwMinute = minuteEndG
            timeStop.dwMonth = monthEndG + 1
            timeStop.dwYear = yearEndG

            playCh!!.openByTimePlayer(Config.curChannel, timeStart, timeStop)
        }
    }

    /**
     * Back leaves the activity from the grid or a chosen channel, but from an enlarged grid cell
     * it returns to the grid.
     */
    override fun onBackPressed() {
        if (!isFS)
            goToMaksMobile()
        else
            showFullScreen()
    }

    /**
     * Stops live and time playback, then starts the ACTION_MAIN activity named by an explicit
     * component in another package. Any exception is ignored, and the finally block finishes this
     * activity either way.
     */
    private fun goToMaksMobile() {
        try {
            stopAll()
            playCh?.stopByTime()

            val intent = Intent(Intent.ACTION_MAIN)
            intent.component =
                    ComponentName("org.dorbezo.ismc", "org.dorbezo.ismc.presentation.ActivityLogin")
            intent.flags = 0
            startActivity(intent)

        } catch (e: Exception) {

        } finally {
            finish()
            super.onBackPressed()
        }
    }

    /**
     * Only playback mode is saved, and live mode saves nothing. Playback is stopped here because
     * waitAndDrawByTime restarts it from these fields after re-creation.
     */
    override fun onSaveInstanceState(outState: Bundle?) {
        super.onSaveInstanceState(outState)
        if (isPlayingByTime) {
            outState?.putBoolean(KEY_PLAYING_BY_TIME, isPlayingByTime)

            outState?.putInt(KEY_HOUR_S, hourStartG)
            outState?.putInt(KEY_HOUR_E, hourEndG)
            outState?.putInt(KEY_MINUTE_S, minuteStartG)
            outState?.putInt(KEY_MINUTE_E, minuteEndG)
            outState?.putInt(KEY_DAY_OF_MONTH_S, dayOfMonthStart)
            outState?.putInt(KEY_DAY_OF_MONTH_E, dayOfMonthEnd)
            outState?.putInt(KEY_MONTH_S, monthStartG)
            outState?.putInt(KEY_MONTH_E, monthEndG)
            outState?.putInt(KEY_YEAR_S, yearStartG)
            outState?.putInt(KEY_YEAR_E, yearEndG)

            playCh?.stopByTime()

        }
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle?) {
        super.onRestoreInstanceState(savedInstanceState)
        if (savedInstanceState != null) {
            // Bundle.getBoolean gives false for an absent key, so a bundle saved in live mode
            // keeps the live path.
            isPlayingByTime = savedInstanceState.getBoolean(KEY_PLAYING_BY_TIME)

            if (isPlayingByTime) {
                hourStartG = savedInstanceState.getInt(KEY_HOUR_S)
                hourEndG = savedInstanceState.getInt(KEY_HOUR_E)
                minuteStartG = savedInstanceState.getInt(KEY_MINUTE_S)
                minuteEndG = savedInstanceState.getInt(KEY_MINUTE_E)
                dayOfMonthStart = savedInstanceState.getInt(KEY_DAY_OF_MONTH_S)
                dayOfMonthEnd = savedInstanceState.getInt(KEY_DAY_OF_MONTH_E)
                monthStartG = savedInstanceState.getInt(KEY_MONTH_S)
                monthEndG = savedInstanceState.getInt(KEY_MONTH_E)
                yearStartG = savedInstanceState.getInt(KEY_YEAR_S)
                yearEndG = savedInstanceState.getInt(KEY_YEAR_E)

                waitAndDrawByTime()
            }
        }
    }

    /**
     * Builds all four pickers on each call and returns the one for id. Both date pickers open at
     * the start date, and both time pickers open at the start time in 24-hour mode. An id outside
     * 0 to 3 reaches null!!, which throws NullPointerException.
     */
    protected override fun onCreateDialog(id: Int): Dialog {
        val datePickerStart = DatePickerDialog(
            this, dateStartListener, yearStartG, monthStartG, dayOfMonthStart
        )
        val datePickerEnd = DatePickerDialog(
            this, dateEndListener, yearStartG, monthStartG, dayOfMonthStart
        )
        val timePickerEnd = TimePickerDialog(
            this, timeEndListener, hourStartG, minuteStartG, true
        )
        val timePickerStart = TimePickerDialog(
            this, timeStartListener, hourStartG, minuteStartG, true
        )

        return if (id == DATE_DIALOG_START) {
            datePickerStart
        } else if (id == TIME_DIALOG_START) {
            timePickerStart
        } else if (id == DATE_DIALOG_END) {
            datePickerEnd
        } else if (id == TIME_DIALOG_END) {
            timePickerEnd
        } else null!!
    }

    /**
     * Removes the cancel fragment and puts a new date fragment into empty_container, where replace
     * swaps out whatever is there. commitNow applies this before returning.
     */
    fun chooseOtherPeriod() {
        if (cancelDialog != null)
            supportFragmentManager
                .beginTransaction()
                .remove(cancelDialog!!)
                .commitNow()
        dateDialog = DateModifierFragment()
        supportFragmentManager
            .beginTransaction()
            .replace(R.id.empty_container, dateDialog!!)
            .commitNow()
    }

    /**
     * Closes both fragments, then requests playback of the current range.
     */
    fun showAgain() {

        if (dateDialog != null) {
            supportFragmentManager
                .beginTransaction()
                .remove(dateDialog!!)
                .commitNow()
            dateDialog = null
        }
        if (cancelDialog != null) {
            supportFragmentManager
                .beginTransaction()
                .remove(cancelDialog!!)
                .commitNow()
            cancelDialog = null
        }
        openByTimePlayer()
    }

    fun exit() {
        goToMaksMobile()
    }

    fun showAlertDialog(id: Int) {
        // Activity.showDialog gets the dialog for this id from onCreateDialog.
        showDialog(id)
    }

    fun showCancelDialog() {
        // Replaces any fragment in empty_container, including an open date fragment, whose field
        // stays set.
        cancelDialog = CancelFragment()
        supportFragmentManager
            .beginTransaction()
            .replace(R.id.empty_container, cancelDialog!!)
            .commitNow()
    }

    /**
     * Posted by waitAndDrawByTime. Unlike Draw, its activity is private, so other code reaches it
     * only through setAct, run and stop.
     */
    object DrawByTime : Runnable {

        private var activity: HikVisionActivity? = null

        fun setAct(activity: HikVisionActivity) {
            this.activity = activity
        }

        override fun run() {
            activity!!.openByTimePlayer()
        }

        /**
         * Clears isPlayingByTime, so close_app leaves directly and the next onResume takes the
         * live path.
         */
        fun stop() {
            activity!!.isPlayingByTime = false
        }
    }
}
