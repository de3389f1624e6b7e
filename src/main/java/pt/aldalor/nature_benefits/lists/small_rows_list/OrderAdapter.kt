package pt.aldalor.nature_benefits.lists.small_rows_list

import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView

import java.sql.SQLException

import pt.aldalor.backend.database.tables.CalendarItem
import pt.aldalor.backend.database.tables.InfoItem
import pt.aldalor.backend.database.tables.InterestPoint
import pt.aldalor.backend.database.tables.Item
import pt.aldalor.nature_benefits.R
import pt.aldalor.nature_benefits.Utils

/**
 * Class to Create Adaptor for List.
 */
class OrderAdapter(private val context: Fragment, private val itemsAdaptor: List<*>) : BaseAdapter() {
    override fun getCount(): Int {
        return itemsAdaptor.size
    }

    override fun getItem(position: Int): Any? {
        return itemsAdaptor[position]
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {

        var convertView = convertView
        // Every element must be an Item; a null element passes this cast but fails at the first
        // rowItem!! below.
        val rowItem = getItem(position) as Item?

        if (convertView == null) {
            val mInflater = LayoutInflater.from(this.context.activity)
            // The layout is picked from the row type only when a new view is inflated; a recycled
            // view is reused as it is.
            if (rowItem is InterestPoint) {
                convertView = mInflater.inflate(R.layout.item_list_content, parent, false)
            } else {
                convertView = mInflater.inflate(R.layout.listview_item, parent, false)
            }
        }

        // If the image lookup throws SQLException, it is only logged and the row still gets its
        // text.
        try {
            Utils.fillImageView(context, convertView!!.findViewById<View>(R.id.image) as ImageView, rowItem!!, false, false, false)
        } catch (e: SQLException) {
            e.printStackTrace()
        }

        (convertView!!.findViewById<View>(R.id.title) as TextView).text = rowItem!!.title
        // INVISIBLE keeps the subtitle's space, so rows with and without a subtitle keep the same
        // height.
        if (rowItem is InfoItem) {
            val subtitle = Utils.getValueFrom(rowItem.optionsStored, "Subtitle") as CharSequence?
            if (subtitle == null || subtitle.isEmpty()) {
                (convertView.findViewById<View>(R.id.subtitle) as TextView).visibility = View.INVISIBLE
            } else {
                (convertView.findViewById<View>(R.id.subtitle) as TextView).text = subtitle
                (convertView.findViewById<View>(R.id.subtitle) as TextView).visibility = View.VISIBLE
            }
        }

        if (rowItem is InterestPoint) {
            (convertView.findViewById<View>(R.id.date) as TextView).text = (rowItem as InterestPoint).formatedDate
            // Approved points clear the subtitle so that text from an earlier row does not stay on
            // a reused view.
            if (!rowItem.isApproved) {
                (convertView.findViewById<View>(R.id.subtitle) as TextView).text = this.context.activity!!.getString(R.string.waiting_for_approval)
            } else {
                (convertView.findViewById<View>(R.id.subtitle) as TextView).text = ""
            }
        } else {
            (convertView.findViewById<View>(R.id.date) as TextView).text = rowItem.formatedDate
            val likes = convertView.findViewById<TextView>(R.id.likes_number)
            // The likes text is set only for these two types; for other rows it keeps its earlier
            // value.
            if (rowItem is InfoItem || rowItem is CalendarItem) {
                var number = "0"
                if (rowItem is InfoItem) {
                    number = "" + (rowItem as InfoItem).likes.toString()
                } else if (rowItem is CalendarItem) {
                    number = "" + (rowItem as CalendarItem).likes.toString()
                }
                likes.text = number
            }
        }

        return convertView

    }
}
