/*
 * Shows the detail screen for one info record. onCreateView reads an id and a theme from the
 * fragment arguments and loads the record through the info DAO into the inherited item. For
 * notifications it swaps the theme for the record's category, then passes the inflated view to
 * setLayout. The overrides setContent and setBottomButtons cast item to InfoItem, so they depend
 * on onCreateView having stored one.
 */
package pt.aldalor.nature_benefits.lists.small_rows_list

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import java.sql.SQLException

import pt.aldalor.backend.database.tables.InfoItem
import pt.aldalor.nature_benefits.App
import pt.aldalor.nature_benefits.R
import pt.aldalor.nature_benefits.Utils
import pt.aldalor.nature_benefits.main_menu.NEWS_LINK
import pt.aldalor.nature_benefits.main_menu.SUBTITLE

class InfoDetailFragment : DetailFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Without a parent container no view is built and none of the setup below runs.
        if (container == null) {
            return null
        }

        val view = inflater.inflate(R.layout.detail_view, container, false)

        try {
            // Missing arguments also end creation with no view.
            val bundle  = arguments ?: return null

            val idItem = bundle.getInt("id")

            val theme = bundle.getString("theme")
            // The !! throws if the arguments carry no "theme" string.
            setTheme(theme!!)

            // A SQLException here is only printed, so item keeps whatever value it had and
            // setLayout still runs below.
            item = App.instance.database.infoDao.queryForId(idItem)

            // Notifications are shown with the item's own category as theme
            if (getTheme() == getString(R.string.notifications)) {
                if (item is InfoItem) {
                    val infoItem = item as InfoItem
                    setTheme(infoItem.category)
                }
            }

        } catch (e: SQLException) {
            e.printStackTrace()
        }

        // Runs even when the query failed, so the content hooks must cope with the item state left
        // above.
        setLayout(view, activity!!)

        return view
    }

    override fun setContent(rootView: View) {
        super.setContent(rootView)

        // Throws ClassCastException when item is null or is not an InfoItem.
        val info = item as InfoItem

        val author = rootView.findViewById<TextView>(R.id.author)
        // With no "Autor" option the author view keeps its layout text.
        val authorName = Utils.getValueFrom(info.optionsStored, "Autor")
        if (authorName != null) {
            val authorString = resources.getString(R.string.by_author)
            author.text = String.format(authorString, authorName)
        }

        val title = rootView.findViewById<TextView>(R.id.title_main)
        if (info.isShowTitle) {
            title.text = info.title
            title.visibility = View.VISIBLE
        } else {
            // A hidden title is replaced by a 10 dp bottom margin on the date row, so the spacing
            // below it holds.
            title.visibility = View.GONE
            val date_parent = rootView.findViewById<LinearLayout>(R.id.date_parent)
            val layoutParams = date_parent.layoutParams as RelativeLayout.LayoutParams
            layoutParams.bottomMargin = Utils.dpToPx(10, activity)
            date_parent.layoutParams = layoutParams
        }

        val subtitleString = Utils.getValueFrom(info.optionsStored, SUBTITLE)
        val subtitle = rootView.findViewById<TextView>(R.id.subtitle)

        // A missing or empty subtitle hides the view, so no blank line takes space.
        if (subtitleString == null || subtitleString.length == 0) {
            subtitle.visibility = View.GONE
        } else {
            subtitle.text = subtitleString
            subtitle.visibility = View.VISIBLE
        }

        val image = App.instance.database.lookupFirstImageFor(info)

        val likesImageView = rootView.findViewById<ImageView>(R.id.likes_icon)
        val likesTextView = rootView.findViewById<TextView>(R.id.likes_number)

        // Only the filled heart is set here; otherwise the layout's own icon stays.
        if (Utils.userLikesItem(info)) {
            likesImageView.setImageResource(R.drawable.baseline_favorite_24px)
        }
        likesTextView.setText(info.getLikes().toString())

        // The icon's parent is the click target, and likeItem gets both views so it can update the
        // icon and the count.
        val button = likesImageView.parent as View
        button.setOnClickListener {
            Utils.likeItem(this@InfoDetailFragment, likesImageView, likesTextView, info)
        }
    }

    override fun setBottomButtons(v: View) {
        super.setBottomButtons(v)

        val info = item as InfoItem

        // Wires the video button and its icon for this record, passing NEWS_LINK.
        Utils.startYoutubeWithFullscreenOption(
                activity!!,
                info,
                v.findViewById(R.id.video_button_icon),
                v.findViewById(R.id.video_button),
                NEWS_LINK
        )
    }
}
