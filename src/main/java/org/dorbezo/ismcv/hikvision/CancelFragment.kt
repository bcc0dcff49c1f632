/*
 * Inflates the cancel_fragment layout and wires its three buttons, choose_other_period, show_again
 * and exit, to the same-named methods of the host activity. Each listener casts the activity to
 * HikVisionActivity, so the fragment works only when attached to that activity; any other host
 * throws ClassCastException on the first click.
 */
package org.dorbezo.ismcv.hikvision

import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import org.dorbezo.ismcv.R

class CancelFragment : Fragment() {
    private val chooseOtherPeriod = object : View.OnClickListener {
        override fun onClick(v: View?) {
            (activity as HikVisionActivity).chooseOtherPeriod()
        }
    }

    private val showAgain = object : View.OnClickListener {
        override fun onClick(v: View?) {
            (activity as HikVisionActivity).showAgain()
        }
    }

    private val exit = object : View.OnClickListener {
        override fun onClick(v: View?) {
            (activity as HikVisionActivity).exit()
        }
    }

    /**
     * A null inflater gives a null view, and onViewCreated then sets no listeners.
     */
    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater?.inflate(R.layout.cancel_fragment, container, false)
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view?.findViewById<View>(R.id.choose_other_period)?.setOnClickListener(chooseOtherPeriod)
        view?.findViewById<View>(R.id.exit)?.setOnClickListener(exit)
        view?.findViewById<View>(R.id.show_again)?.setOnClickListener(showAgain)
    }

}
