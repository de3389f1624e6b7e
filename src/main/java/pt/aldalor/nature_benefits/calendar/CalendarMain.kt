/*
 * Builds the agenda list: an OrderAdapter gets the events from getCurrentCalendarEvents, and a tap
 * opens the detail fragment through MainActivity with the agenda label as theme.
 */
package pt.aldalor.nature_benefits.calendar

import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ListView

import pt.aldalor.backend.database.tables.Item
import pt.aldalor.nature_benefits.App
import pt.aldalor.nature_benefits.MainActivity
import pt.aldalor.nature_benefits.R
import pt.aldalor.nature_benefits.Utils
import pt.aldalor.nature_benefits.lists.small_rows_list.OrderAdapter

/**
 * The agenda: every stored agenda item, oldest first; a row opens its detail.
 */
class CalendarMain : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.listview, container, false)
        // The same label titles the bar and is passed on, so the detail keeps the agenda's title.
        val theme = getString(R.string.calendar_label)
        Utils.navigationBar(activity!!, theme)

        val list = view.findViewById<ListView>(android.R.id.list)
        // The list is read once here; it shows new events only when the view is created again.
        list.adapter = OrderAdapter(this, App.instance.database.getCurrentCalendarEvents(0, false))
        // The host must be MainActivity; the cast throws otherwise.
        list.setOnItemClickListener { _, _, position, _ ->
            Utils.startDetailFragment(activity as MainActivity, list.adapter.getItem(position) as Item, theme)
        }
        return view
    }
}
