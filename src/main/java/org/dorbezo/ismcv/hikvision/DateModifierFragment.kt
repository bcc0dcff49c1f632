/*
 * Shows a start and an end date and time for a playback period and hands each edit to the host
 * HikVisionActivity. Tapping one of the four fields calls showAlertDialog with a code from 0 to 3,
 * and the show button calls showAgain. On first display onResume fills all four fields with the
 * current date and time. onSaveInstanceState stores the texts and onCreateView puts them back, so
 * a recreated fragment keeps the chosen values instead of being reset.
 */
package org.dorbezo.ismcv.hikvision

import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import org.dorbezo.ismcv.R

/*Fragment for choosing the playback time period*/
class DateModifierFragment : Fragment() {

    /**
     * Codes passed to showAlertDialog are DATE_DIALOG_START 0, TIME_DIALOG_START 1,
     * DATE_DIALOG_END 2 and TIME_DIALOG_END 3; the activity decides what each one opens.
     */
    private val DATE_DIALOG_START = 0
    private var calendar: Calendar? = null
    /**
     * Bundle keys under which onSaveInstanceState stores the four field texts and onCreateView
     * reads them back.
     */
    private val DATE_START = "DATE"
    private val DATE_END = "DATE_END"
    private val TIME_START = "TIME"
    private val TIME_END = "TIME_END"
    private val TIME_DIALOG_START = 1
    private val DATE_DIALOG_END = 2
    private val TIME_DIALOG_END = 3

    private val show: View.OnClickListener = object : View.OnClickListener {
        override fun onClick(v: View?) {
            (activity as HikVisionActivity).showAgain()
        }
    }
    private val showDateStart: View.OnClickListener = object : View.OnClickListener {
        override fun onClick(v: View?) {
            (this@DateModifierFragment.activity as HikVisionActivity).showAlertDialog(DATE_DIALOG_START)
        }
    }
    private val showTimeStart: View.OnClickListener = object : View.OnClickListener {
        override fun onClick(v: View?) {
            (this@DateModifierFragment.activity as HikVisionActivity).showAlertDialog(TIME_DIALOG_START)
        }
    }
    private val showDateEnd: View.OnClickListener = object : View.OnClickListener {
        override fun onClick(v: View?) {
            (this@DateModifierFragment.activity as HikVisionActivity).showAlertDialog(DATE_DIALOG_END)
        }
    }
    private val showTimeEnd: View.OnClickListener = object : View.OnClickListener {
        override fun onClick(v: View?) {
            (this@DateModifierFragment.activity as HikVisionActivity).showAlertDialog(TIME_DIALOG_END)
        }
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, so the interval label is reset even when the fields already hold
        // values.
        view!!.findViewById<TextView>(R.id.tv_show_interval)!!
            .text = resources.getString(R.string.set_interval)
        // The literal "text" marks fields not yet filled. Once the fields are filled, or restored
        // from the bundle before this runs, they differ, so the defaults are written only once.
        if (view!!.findViewById<TextView>(R.id.date_start)!!.text.toString() == "text") {
            calendar = Calendar.getInstance()
            val cal = Calendar.getInstance()
            val currentDate: Date = cal.time
            // "EE" gives a short weekday name and "MMMM" a full month name in the default locale,
            // so the date reads as weekday, unpadded day of month, month and year.
            var dateFormat = SimpleDateFormat("EE", Locale.getDefault())
            val day: String = dateFormat.format(currentDate)
            val dayMonth: Int = cal.get(Calendar.DAY_OF_MONTH)
            dateFormat = SimpleDateFormat("MMMM", Locale.getDefault())
            val month: String = dateFormat.format(currentDate)
            val year: Int = cal.get(Calendar.YEAR)
            // 24-hour clock with two-digit fields, so a quarter past nine in the evening shows as
            // 21:15.
            val dayFormat = SimpleDateFormat("HH:mm", Locale.getDefault())
            val time: String = dayFormat.format(currentDate)
            view!!.findViewById<TextView>(R.id.date_start)!!.text = "$day, $dayMonth $month $year"
            // Start and end are set to the same moment, so the interval is empty until the user
            // changes one of them.
            view!!.findViewById<TextView>(R.id.date_end)!!.text = "$day, $dayMonth $month $year"
            view!!.findViewById<TextView>(R.id.time_start)!!.text = time
            view!!.findViewById<TextView>(R.id.time_end)!!.text = time
        }
    }

    override fun onSaveInstanceState(outState: Bundle?) {
        super.onSaveInstanceState(outState)
        outState?.putString(DATE_START, view!!.findViewById<TextView>(R.id.date_start)!!.text.toString())
        outState?.putString(DATE_END, view!!.findViewById<TextView>(R.id.date_end)!!.text.toString())
        outState?.putString(TIME_START, view!!.findViewById<TextView>(R.id.time_start)!!.text.toString())
        outState?.putString(TIME_END, view!!.findViewById<TextView>(R.id.time_end)!!.text.toString())
    }

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rez = inflater?.inflate(R.layout.date_modifier_fragment, container, false)
        if(savedInstanceState != null) {
            rez!!.findViewById<TextView>(R.id.date_start).text = savedInstanceState.getString(DATE_START)
            rez!!.findViewById<TextView>(R.id.date_end).text = savedInstanceState.getString(DATE_END)
            rez!!.findViewById<TextView>(R.id.time_start).text = savedInstanceState.getString(TIME_START)
            rez!!.findViewById<TextView>(R.id.time_end).text = savedInstanceState.getString(TIME_END)
        }
        return rez
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view?.findViewById<View>(R.id.show)?.setOnClickListener(show)
        view?.findViewById<View>(R.id.date_start)?.setOnClickListener(showDateStart)
        view?.findViewById<View>(R.id.time_start)?.setOnClickListener(showTimeStart)
        view?.findViewById<View>(R.id.date_end)?.setOnClickListener(showDateEnd)
        view?.findViewById<View>(R.id.time_end)?.setOnClickListener(showTimeEnd)
    }
}
