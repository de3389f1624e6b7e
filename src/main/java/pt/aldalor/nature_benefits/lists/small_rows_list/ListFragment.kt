/*
 * Lists items and opens whichever one is tapped. newInstance stores the items, theme and
 * subcategory in fields. onSaveInstanceState writes them to the bundle and onCreateView reads them
 * back after recreation. onCreateView uses HighlightsAdapter for the highlights theme and
 * OrderAdapter for any other. onActivityCreated sets the dividers by theme before calling super. A
 * tapped interest point opens a capture popup for its linked info, and any other item opens a
 * calendar or info detail fragment through MainActivity.performTransaction.
 */
package pt.aldalor.nature_benefits.lists.small_rows_list

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.Parcelable
import android.util.Log
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.BaseAdapter
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import java.sql.SQLException

import pt.aldalor.backend.database.tables.CalendarItem
import pt.aldalor.backend.database.tables.InfoItem
import pt.aldalor.backend.database.tables.InterestPoint
import pt.aldalor.backend.database.tables.Item
import pt.aldalor.nature_benefits.App
import pt.aldalor.nature_benefits.MainActivity
import pt.aldalor.nature_benefits.R
import pt.aldalor.nature_benefits.Utils
import pt.aldalor.nature_benefits.calendar.CalendarDetailFragment

class ListFragment : android.support.v4.app.ListFragment() {

    /**
     * Saved as a Parcelable list, so every element has to be Parcelable for the cast in
     * onSaveInstanceState to hold.
     */
    private var items: List<*>? = null
    private var theme: String? = null
    /**
     * Public, and saved and restored along with items and theme.
     */
    var subcategory: String? = null
    private var editText: EditText? = null

    private var mActivity: MainActivity? = null


    private fun setTheme(theme: String?) {
        this.theme = theme
    }

    private fun setArrayItemInfo(itemInfo: ArrayList<*>?) {
        items = itemInfo
    }

    private fun setSubCategory(subcategory: String?) {
        this.subcategory = subcategory
    }

    override fun onSaveInstanceState(outState: Bundle) { // We save the data here.
        // The cast needs items to be an ArrayList of Parcelable; a null items list is stored as
        // null.
        outState.putParcelableArrayList("ITEMS", items as ArrayList<out Parcelable>?)
        outState.putString("THEME", theme)
        outState.putString("SUBCATEGORY", subcategory)
        super.onSaveInstanceState(outState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        if (container == null) {
            return null
        }

        val view = inflater.inflate(R.layout.listview, container, false)

        // Throws if the host activity is not a MainActivity.
        mActivity = activity as MainActivity

        // Restored values replace the ones newInstance set before recreation.
        if (savedInstanceState != null) { // We load the saved info.
            items = savedInstanceState.getParcelableArrayList<Parcelable>("ITEMS")
            theme = savedInstanceState.getString("THEME")
            subcategory = savedInstanceState.getString("SUBCATEGORY")
        }

        // An empty list keeps the adapters from getting null when nothing was passed or restored.
        if (items == null) {
            items = ArrayList<Any>()
        }

        Log.d("LISTA", "SIze: " + items!!.size)

        // The theme is compared with a string resource, so the choice follows the current locale's
        // label.
        listAdapter = if (theme == getString(R.string.highlights_label))
            HighlightsAdapter(mActivity!!, items!!)
        else
            OrderAdapter(this, items!!)

        return view
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {


        // These two themes are matched by literal text: both get 5 dp dividers, and "Oradores"
        // also makes them transparent. Highlights keep the default, and every other theme gets
        // zero height.
        if (theme == "Classificação") {
            listView.dividerHeight = Utils.dpToPx(5, activity)
        } else if (theme == "Oradores") {
            listView.divider = ColorDrawable(Color.TRANSPARENT)
            listView.dividerHeight = Utils.dpToPx(5, activity)
        } else if (theme != getString(R.string.highlights_label)) {
            listView.dividerHeight = 0 // This removes lists delimitation
        }

        listView.isScrollContainer = false

        // super runs after the divider setup.
        super.onActivityCreated(savedInstanceState)
    }

    override fun onListItemClick(l: ListView?, v: View?, position: Int, id: Long) {
        super.onListItemClick(l, v, position, id)

        // Hides the soft keyboard first if an edit field is attached.
        if (editText != null) {
            val imm = activity!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(editText!!.windowToken, 0)
        }

        val bundle = Bundle()

        // Throws for any row object that is not an Item.
        val item = listView.adapter.getItem(position) as Item

        if (item is InterestPoint) {
            val image = App.instance.database.lookupFirstImageFor(item)

            // option2 is converted to the id of the linked info record.
            val info = App.instance.database.infoDao.queryForId(item.option2.toInt())
            // Nothing happens when no info matches. An error toast appears only when the info
            // exists but the point has no image or the image has no source link.
            if (info != null) {
                if (image?.sourceLink != null) {
                    Utils.showCapturePopup(mActivity!!, image.sourceLink, info, true)
                } else {
                    Toast.makeText(mActivity, getString(R.string.error), Toast.LENGTH_SHORT).show()
                }
            }
        } else {
            // These keys are the "id" and "theme" that InfoDetailFragment reads back.
            bundle.putInt("id", item.id)
            bundle.putString("theme", theme)

            // Calendar items open CalendarDetailFragment; every other non-interest-point item
            // opens InfoDetailFragment.
            val detailFragment: DetailFragment = if (item is CalendarItem) {
                CalendarDetailFragment()
            } else {
                InfoDetailFragment()
            }

            detailFragment.arguments = bundle
            mActivity!!.performTransaction(detailFragment)
        }

    }


    /**
     * Fills highlight rows from the given list; the filtered list starts as that same list and
     * nothing here changes it.
     */
    inner class HighlightsAdapter(private val mContext: Context, //list of items
                                  private val itemsAdaptor: List<*>) : BaseAdapter() {
        private var itemsAdaptorFiltered: List<*>? = null


        init {
            this.itemsAdaptorFiltered = itemsAdaptor
        }


        override fun getCount(): Int {
            // A null list counts as zero rows.
            return itemsAdaptorFiltered?.size ?: 0
        }

        override fun getItem(position: Int): Any? {
            return itemsAdaptorFiltered?.get(position)
        }

        /**
         * The row id is just its position.
         */
        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            // Reuses a recycled row when one is offered and inflates a new one only otherwise.
            val rowView = convertView ?: LayoutInflater.from(mContext).inflate(R.layout.listview_item_highlight, parent, false)


            // The !! calls below throw if the list holds a null at this position.
            val item = getItem(position) as Item?

            try {
                // A SQLException while loading the image is only printed; the rest of the row is
                // still filled.
                Utils.fillImageView(this@ListFragment, rowView.findViewById<ImageView>(R.id.image), item!!, false, false, false)
            } catch (e: SQLException) {
                e.printStackTrace()
            }

            val title = rowView.findViewById<TextView>(R.id.title)
            // A recycled row may carry the margin of a hidden title.
            (rowView.findViewById<View>(R.id.date_parent).layoutParams as RelativeLayout.LayoutParams).bottomMargin = 0
            if (item is InfoItem) {
                if (item.isShowTitle) {
                    title.text = item.title
                    title.visibility = View.VISIBLE
                } else {
                    title.visibility = View.GONE
                    val date_parent = rowView.findViewById<LinearLayout>(R.id.date_parent)
                    val layoutParams = date_parent.layoutParams as RelativeLayout.LayoutParams
                    layoutParams.bottomMargin = Utils.dpToPx(10, mActivity)
                    date_parent.layoutParams = layoutParams
                }
            } else {
                // Items that are not InfoItem always show their title.
                title.text = item!!.title
                title.visibility = View.VISIBLE
            }


            val date_txt = rowView.findViewById<TextView>(R.id.date)
            // The date text size is reset on every bind, so a recycled row cannot keep a different
            // size.
            date_txt.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.row_text_normal))
            date_txt.text = item.formatedDate

            val likesIcon = rowView.findViewById<ImageView>(R.id.likes_icon)
            val likesNum = rowView.findViewById<TextView>(R.id.likes_number)

            // Likes appear only for info and calendar items. Both icon branches are set so a
            // recycled row never keeps a filled heart from its last item.
            if (item is InfoItem || item is CalendarItem) {
                likesIcon.visibility = View.VISIBLE
                likesNum.visibility = View.VISIBLE

                if (Utils.userLikesItem(item)) {
                    likesIcon.setImageResource(R.drawable.baseline_favorite_24px)
                } else {
                    likesIcon.setImageResource(R.drawable.baseline_favorite_border_24px)
                }

                // Two branches are needed because each type has its own getLikes.
                if (item is CalendarItem) {
                    likesNum.text = item.getLikes().toString()
                } else if (item is InfoItem) {
                    likesNum.text = item.getLikes().toString()
                }

            } else {

                // Other item types hide the likes views entirely.
                likesIcon.visibility = View.GONE
                likesNum.visibility = View.GONE
            }

            return rowView
        }
    }

    companion object {

        /**
         * The data is held in fields, not in arguments, so it outlives recreation only through
         * onSaveInstanceState.
         */
        fun newInstance(itemInfo: ArrayList<*>, theme: String?): ListFragment {
            val listFrag = ListFragment()
            listFrag.setTheme(theme)
            listFrag.setArrayItemInfo(itemInfo)
            return listFrag
        }

        /**
         * Same as above, but also records the subcategory.
         */
        fun newInstance(itemInfo: ArrayList<*>?, theme: String, subcategory: String?): ListFragment {
            val listFrag = ListFragment()
            listFrag.setTheme(theme)
            listFrag.setArrayItemInfo(itemInfo)
            listFrag.setSubCategory(subcategory)
            return listFrag
        }
    }

}
