/*
 * Agenda detail built on DetailFragment. createDetailView loads the item by id from the calendar
 * table. The base setContent fills the image, date and description. This override then adds the
 * title, the subtitle, the date with its start hour and the like control.
 */
package pt.aldalor.nature_benefits.calendar

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import pt.aldalor.backend.database.tables.CalendarItem
import pt.aldalor.nature_benefits.App
import pt.aldalor.nature_benefits.R
import pt.aldalor.nature_benefits.Utils
import pt.aldalor.nature_benefits.lists.small_rows_list.DetailFragment

/**
 * The detail of an agenda item, from the arguments "id" and "theme".
 */
class CalendarDetailFragment : DetailFragment() {

    /**
     * The agenda label is the title when the arguments carry no "theme".
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
            createDetailView(inflater, container, getString(R.string.calendar_label)) { App.instance.database.calendarDao.queryForId(it) }

    override fun setContent(rootView: View) {
        super.setContent(rootView)
        // The cast holds because item was loaded from the calendar table in onCreateView.
        val calendarItem = item as CalendarItem

        rootView.findViewById<TextView>(R.id.title_main).text = calendarItem.title
        val subtitle = rootView.findViewById<TextView>(R.id.subtitle)
        subtitle.text = calendarItem.description
        // An empty or missing description hides the subtitle rather than leaving a blank line.
        subtitle.visibility = if (calendarItem.description.isNullOrEmpty()) View.GONE else View.VISIBLE
        // Overwrites the date the base class set, adding the start hour after a space.
        rootView.findViewById<TextView>(R.id.date).text = calendarItem.getFormatedDate() + " " + calendarItem.startHour

        val likesImageView = rootView.findViewById<ImageView>(R.id.likes_icon)
        val likesTextView = rootView.findViewById<TextView>(R.id.likes_number)
        // The heart starts filled only when a stored like exists; otherwise the layout's default
        // icon stays.
        if (Utils.userLikesItem(calendarItem)) {
            likesImageView.setImageResource(R.drawable.baseline_favorite_24px)
        }
        likesTextView.text = calendarItem.getLikes().toString()
        (likesImageView.parent as View).setOnClickListener {
            // The listener sits on the icon's parent, so taps on the area around the icon count
            // too.
            Utils.likeAgenda(this@CalendarDetailFragment, likesImageView, likesTextView, calendarItem)
        }
    }

    override fun setBottomButtons(v: View) {
        super.setBottomButtons(v)
        // Agenda items carry no video link.
        Utils.startYoutubeWithFullscreenOption(activity!!, null, v.findViewById(R.id.video_button_icon), v.findViewById(R.id.video_button))
    }
}
