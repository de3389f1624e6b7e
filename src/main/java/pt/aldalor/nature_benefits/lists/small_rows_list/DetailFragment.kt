/*
 * The flow runs createDetailView, then setLayout, then setContent and setBottomButtons. Each
 * override calls super first, so the shared image, date and description are set before the
 * subclass fields.
 */
package pt.aldalor.nature_benefits.lists.small_rows_list

import android.support.v4.app.Fragment
import android.support.v4.app.FragmentActivity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView

import java.sql.SQLException

import pt.aldalor.backend.database.tables.Item
import pt.aldalor.nature_benefits.R
import pt.aldalor.nature_benefits.Utils

/**
 * Base of the detail screens: shows item in detail_view under the main toolbar, titled with the
 * theme. Subclasses load item and fill their own fields in setContent and setBottomButtons.
 */
abstract class DetailFragment : Fragment() {
    /**
     * Null until load returns an item; it stays null when the id is unknown or the query fails.
     */
    var item: Item? = null
    private var detailTheme: String? = null

    fun setTheme(theme: String) {
        detailTheme = theme
    }

    fun getTheme(): String? = detailTheme

    /**
     * detail_view for the item that load finds by the argument "id", titled with the argument
     * "theme" or else defaultTheme; for the subclasses' onCreateView.
     */
    fun createDetailView(inflater: LayoutInflater, container: ViewGroup?, defaultTheme: String, load: (Int) -> Item?): View? {
        // Without a container nothing is inflated and no view is returned.
        if (container == null) {
            return null
        }
        val view = inflater.inflate(R.layout.detail_view, container, false)
        val bundle = arguments ?: return null
        // Example: arguments without "theme" take defaultTheme, such as the agenda label for
        // CalendarDetailFragment.
        setTheme(bundle.getString("theme") ?: defaultTheme)
        try {
            item = load(bundle.getInt("id"))
        } catch (e: SQLException) {
            // A failed query is only logged, leaving item null, so setLayout shows just the
            // toolbar.
            e.printStackTrace()
        }
        setLayout(view, activity!!)
        return view
    }

    /**
     * Without an item (an id that is not stored) only the toolbar is set.
     */
    fun setLayout(view: View, activity: FragmentActivity) {
        // An unset theme becomes an empty title.
        Utils.navigationBar(activity, detailTheme ?: "")
        if (item != null) {
            setContent(view)
            setBottomButtons(view)
        }
    }

    open fun setContent(rootView: View) {
        Utils.fillImageView(this, rootView.findViewById(R.id.image), item, true, true, false)
        // item is non-null here because setLayout checks it before calling setContent.
        rootView.findViewById<TextView>(R.id.date).text = item!!.getFormatedDate()
        Utils.setWebview(rootView.findViewById<WebView>(R.id.description), item!!)
    }

    /**
     * Empty by default; CalendarDetailFragment sets up its video button here.
     */
    open fun setBottomButtons(v: View) {}
}
