/*
 * Turns a list of backend items into list rows, picking a row layout and filling in the fields
 * according to each item's type. getView casts each entry to Item and inflates a layout only when
 * no recycled view is passed in. It then fills the image and title, followed by the subtitle,
 * date, approval text or likes, depending on whether the item is an InterestPoint, InfoItem or
 * CalendarItem.
 */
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
import pt.aldalor.nature_benefits.main_menu.SUBTITLE

/**
 * Class to Create Adaptor for List.
 */
class OrderAdapter(private val fragment: Fragment, private val itemsAdaptor: List<*>) : BaseAdapter() {
    override fun getCount(): Int {
        return itemsAdaptor.size
    }

    override fun getItem(position: Int): Any? {
        return itemsAdaptor[position]
    }

    /**
     * The row id is the position, so an id follows the slot rather than the item if the list
     * changes.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {

        var convertView = convertView
        // Each entry must be an Item; a null entry gets past this cast but throws at the first !!
        // below.
        val rowItem = getItem(position) as Item?

        if (convertView == null) {
            val inflater = LayoutInflater.from(this.fragment.activity)
            // Interest points get the item_list_content layout; every other type gets
            // listview_item.
            if (rowItem is InterestPoint) {
                convertView = inflater.inflate(R.layout.item_list_content, parent, false)
            } else {
                convertView = inflater.inflate(R.layout.listview_item, parent, false)
            }
        }

        // An SQLException while loading the image is only printed, so the row still gets its text.
        try {
            Utils.fillImageView(fragment, convertView!!.findViewById<ImageView>(R.id.image), rowItem!!, false, false, false)
        } catch (e: SQLException) {
            e.printStackTrace()
        }

        convertView!!.findViewById<TextView>(R.id.title).text = rowItem!!.title
        if (rowItem is InfoItem) {
            val subtitle = Utils.getValueFrom(rowItem.optionsStored, SUBTITLE)
            // INVISIBLE hides the subtitle but keeps its space in the row.
            if (subtitle == null || subtitle.isEmpty()) {
                convertView.findViewById<TextView>(R.id.subtitle).visibility = View.INVISIBLE
            } else {
                convertView.findViewById<TextView>(R.id.subtitle).text = subtitle
                convertView.findViewById<TextView>(R.id.subtitle).visibility = View.VISIBLE
            }
        }

        if (rowItem is InterestPoint) {
            convertView.findViewById<TextView>(R.id.date).text = rowItem.formatedDate
            if (!rowItem.isApproved) {
                convertView.findViewById<TextView>(R.id.subtitle).text = this.fragment.activity!!.getString(R.string.waiting_for_approval)
            } else {
                // Clearing the text stops a recycled row from keeping the approval message of an
                // earlier item.
                convertView.findViewById<TextView>(R.id.subtitle).text = ""
            }
        } else {
            convertView.findViewById<TextView>(R.id.date).text = rowItem.formatedDate
            val likes = convertView.findViewById<TextView>(R.id.likes_number)
            // Only InfoItem and CalendarItem set likes_number; other types leave whatever text the
            // view already had.
            if (rowItem is InfoItem || rowItem is CalendarItem) {
                var number = "0"
                if (rowItem is InfoItem) {
                    number = rowItem.likes.toString()
                } else if (rowItem is CalendarItem) {
                    number = rowItem.likes.toString()
                }
                likes.text = number
            }
        }

        return convertView

    }
}
