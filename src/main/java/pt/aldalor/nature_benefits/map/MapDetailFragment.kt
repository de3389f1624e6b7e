/*
 * Interest point detail built on DetailFragment. The point is loaded by id from the interest
 * points table, and the base fills the image, date and description. This override then sets the
 * title, summary and location and hides the controls that points lack.
 */
package pt.aldalor.nature_benefits.map

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import pt.aldalor.backend.database.tables.InterestPoint
import pt.aldalor.nature_benefits.App
import pt.aldalor.nature_benefits.R
import pt.aldalor.nature_benefits.lists.small_rows_list.DetailFragment

/**
 * The detail of an interest point, from the arguments "id" and "theme".
 */
class MapDetailFragment : DetailFragment() {

    /**
     * The map label titles the screen when no "theme" argument is given.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
            createDetailView(inflater, container, getString(R.string.map)) { App.instance.database.interestPointsDao.queryForId(it) }

    override fun setContent(rootView: View) {
        super.setContent(rootView)
        // The cast holds because item came from the interest points table.
        val point = item as InterestPoint

        rootView.findViewById<TextView>(R.id.title_main).text = point.title
        rootView.findViewById<TextView>(R.id.subtitle).text = point.summary
        // The author field shows the point's location.
        rootView.findViewById<TextView>(R.id.author).text = point.location
        // Points have neither likes nor videos.
        (rootView.findViewById<View>(R.id.likes_icon).parent as View).visibility = View.GONE
        rootView.findViewById<View>(R.id.video_button).visibility = View.GONE
    }
}
