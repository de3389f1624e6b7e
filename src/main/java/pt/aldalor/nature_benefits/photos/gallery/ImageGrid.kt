/*
 * Shows a user's interest points as a grid of thumbnails, each loaded by Glide from the first
 * image the database holds for that point. onCreateView reads the theme and user id from the
 * arguments, fills itemsAdaptor from the local database and binds the inner adapter, which reads
 * that same list. Pull-to-refresh asks the back office for a token, may show an update dialog,
 * then requests the "Galeria" records and reloads the list from the database when that request
 * answers null. Tapping a cell opens an edit popup for that point's capture.
 */
package pt.aldalor.nature_benefits.photos.gallery

import android.app.Activity
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.widget.SwipeRefreshLayout
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.BaseAdapter
import android.widget.GridView
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import com.bumptech.glide.Glide
import com.bumptech.glide.Priority
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions

import pt.aldalor.backend.database.tables.InterestPoint
import pt.aldalor.backend.database.tables.Item
import pt.aldalor.backend.database.tables.image.Image
import pt.aldalor.backend.services.BackOffice
import pt.aldalor.backend.services.Listener
import pt.aldalor.nature_benefits.App
import pt.aldalor.nature_benefits.R
import pt.aldalor.nature_benefits.Utils
import pt.aldalor.nature_benefits._libraries.SwipeRefreshCustom

class ImageGrid : Fragment() {
    private var activity: Activity? = null
    private lateinit var adapter: ImageAdapter
    private var myCatch: Boolean = false
    private var theme: String? = null
    private lateinit var swipe: SwipeRefreshCustom
    private lateinit var listView: GridView
    /**
     * fetchData replaces this reference rather than filling it in place. The adapter reads the
     * property on every call, so it always sees the current list.
     */
    private var itemsAdaptor: MutableList<Item> = mutableListOf()
    private var getFromDatabase: Boolean = false
    /**
     * -1 means no user, and fetchData then leaves the list empty.
     */
    private var userId: Int = -1


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        val view = inflater.inflate(R.layout.photos_gallery, container, false)
        activity = getActivity()
        swipe = view.findViewById(R.id.swipe_container)
        theme = arguments?.getString("INFO_THEME")
        // Reads the id stored by setUserId. Missing arguments and a missing key both give -1.
        userId = arguments?.getInt("UserId", -1) ?: -1

        // Set before the default title replaces theme, so it records whether a theme was actually
        // passed.
        getFromDatabase = theme == null


        // Without a theme argument the gallery shows its default title and cannot be refreshed
        if (theme == null) {
            theme = getString(R.string.gallery_label)
            swipe.setEnabled(false)
        }
        Utils.navigationBar(view, theme!!, activity!!)

        listView = view.findViewById(R.id.gridview)
        listView.setEmptyView(view.findViewById(R.id.no_content_available))


        listView.onItemClickListener = object : AdapterView.OnItemClickListener {
            override fun onItemClick(parent: AdapterView<*>, view: View, position: Int, id: Long) {
                // The cast relies on the list holding only interest points, as fetchData loads
                // them from getPoisFiltered.
                val pontoSelected = itemsAdaptor[position] as InterestPoint
                val image = App.instance.database.lookupFirstImageFor(pontoSelected)
                // option2 is parsed as the integer id of an info record. If no record matches, the
                // tap does nothing.
                val infoItem = App.instance.database.getInfoDao().queryForId(Integer.parseInt(pontoSelected.option2!!))
                if (infoItem != null) {
                    if (image?.sourceLink != null) {
                        Utils.showCapturePopupEdit(activity!!, image.sourceLink!!, infoItem, pontoSelected, true)
                    }
                    else
                        Toast.makeText(activity, getString(R.string.error), Toast.LENGTH_SHORT).show()
                }
            }
        }

        // The list is loaded before the adapter is created, so the first layout pass already has
        // the items.
        fetchData(userId)
        adapter = ImageAdapter()
        listView.setAdapter(adapter)
        swipe.setMyScrollableView(listView)
        swipe.setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh() {
                // Refresh only runs online. Offline, the spinner is stopped at once, since nothing
                // else would stop it.
                if (Utils.isOnline(activity!!))
                    update()
                else {
                    Toast.makeText(activity!!, getString(R.string.no_internet), Toast.LENGTH_SHORT).show()
                    swipe.setRefreshing(false)
                }
            }
        })

        return view
    }


    private fun fetchData(userId: Int) {
        if (userId != -1) {
            itemsAdaptor = App.instance.database.getPoisFiltered(userId).toMutableList()
        }
    }

    fun update() {
        fragmentManager!!.executePendingTransactions()
        App.instance.backOffice.getToken(object : Listener<Any> {
            override fun onResponse(tokenResponse: Any?) {
                // The answer can arrive after the fragment has been detached, when activity and
                // view are no longer usable.
                if (!isAdded) return
                if (tokenResponse != null) {
                    // An Int token goes to showUpdateDialog. If that returns false, updates run
                    // straight away; otherwise the spinner stops and the dialog's button runs
                    // performUpdates. A null or non-Int answer goes straight to the updates.
                    if (tokenResponse is Int) {
                        val responseOK = Utils.showUpdateDialog(tokenResponse, activity!!, { dialog, which ->
                            performUpdates()
                        }, view!!.findViewById<TextView>(R.id.update_available))
                        if (!responseOK) {
                            performUpdates()
                        } else {
                            swipe.setRefreshing(false)
                        }
                    } else {
                        performUpdates()
                    }
                } else {
                    performUpdates()
                }
            }
        })
    }

    internal fun performUpdates() {

        App.instance.backOffice.getInfos(object : Listener<Any> {
            override fun onResponse(response: Any?) {
                if (!isAdded) return
                // The spinner stops whatever the answer is.
                swipe.setRefreshing(false);
                // The grid is rebuilt only on a null answer: cleared, then refilled from the
                // database. With userId -1 the refill adds nothing, so the empty view shows.
                if (response == null) {
                    itemsAdaptor.clear()
                    fetchData(userId)
                    adapter.notifyDataSetChanged()
                }
            }
        }, "Galeria", BackOffice.FIRST_PAGE, BackOffice.RECORDS)
    }

    private fun setUserId(userId: Int) {
        this.userId = userId
        // Kept in the arguments too, so a fragment the system recreates still has it.
        arguments = Bundle().apply { putInt("UserId", userId) }
    }

    companion object {
        /**
         * This is the only shown path that sets a user id. A grid made any other way has an empty
         * list.
         */
        fun newInstance(userId: Int): ImageGrid {
            val grid = ImageGrid()
            grid.setUserId(userId)
            return grid
        }
    }

    inner class ImageAdapter : BaseAdapter() {
        override fun getCount(): Int {
            return itemsAdaptor.size
        }
        override fun getItem(position: Int): Item {
            return itemsAdaptor[position]
        }
        /**
         * The position serves as the id, so ids belong to positions, not to items, and change when
         * the list is reloaded.
         */
        override fun getItemId(position: Int): Long {
            return position.toLong()
        }
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {

            // A recycled cell view is reused when the grid offers one, so inflation happens only
            // for new cells.
            val view = convertView ?: activity!!.layoutInflater.inflate(R.layout.photos_gallery_item, parent, false)
            val imageView = view.findViewById<ImageView>(R.id.itemgallery)
            val options = RequestOptions().priority(Priority.HIGH).placeholder(R.drawable.image_not_found).diskCacheStrategy(DiskCacheStrategy.ALL).centerCrop()
            val image: Image? = App.instance.database.lookupFirstImageFor(getItem(position))
            // Glide loads the link at high priority into the cell's image view. It caches both
            // source and result on disk and crops to fill the cell, with the not-found drawable
            // shown while loading.
            if (image != null && image.sourceLink != null) {
                Glide.with(this@ImageGrid).load(image.sourceLink).apply(options).into(imageView)
            }

            return view
        }
    }
}
