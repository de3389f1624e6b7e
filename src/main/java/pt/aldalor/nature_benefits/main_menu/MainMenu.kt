/*
 * Shows a news list beneath a slider of highlight images, both read from the local database, and
 * lets the user pull down to fetch fresh data. onViewCreated sets up the pull-to-refresh and
 * row-click handlers, then calls refresh. refresh rebuilds the slider from the highlights and puts
 * a new OrderAdapter over the info items whose category is NEWS_THEME. A pull is throttled through
 * mRefresh, asks Utils to run back-office requests, and reloads only when the listener gets a null
 * response. Tapping a row or a slide opens a detail fragment through MainActivity.
 */
package pt.aldalor.nature_benefits.main_menu

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.widget.SwipeRefreshLayout
import android.util.Log
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast

import com.microsoft.appcenter.analytics.Analytics

import java.sql.SQLException

import pt.aldalor.backend.database.DBHelper
import pt.aldalor.backend.database.tables.InfoItem
import pt.aldalor.backend.database.tables.Item
import pt.aldalor.backend.services.Listener
import pt.aldalor.imageslider.Indicators.PagerIndicator
import pt.aldalor.imageslider.SliderLayout
import pt.aldalor.imageslider.SliderTypes.BaseSliderView
import pt.aldalor.imageslider.Tricks.ViewPagerEx
import pt.aldalor.nature_benefits.App
import pt.aldalor.nature_benefits.BuildConfig
import pt.aldalor.nature_benefits.MainActivity
import pt.aldalor.nature_benefits.R
import pt.aldalor.nature_benefits.Utils
import pt.aldalor.nature_benefits._libraries.SwipeRefreshCustom
import pt.aldalor.nature_benefits.lists.small_rows_list.InfoDetailFragment
import pt.aldalor.nature_benefits.lists.small_rows_list.OrderAdapter

/**
 * The first entry of the BuildConfig array; it is both the category filter for the list and the
 * theme passed to the back-office requests.
 */
val NEWS_THEME = BuildConfig.THEMES_ARRAY_NOT_PARSED[0]
/**
 * Minimum gap in milliseconds between two pulls that reach the network; it is measured from
 * mRefresh.
 */
const val TIME_INTERVAL = 5000 // 5 seconds
const val NEWS_LINK = "Video Link"
const val SUBTITLE = "Subtitle"
/**
 * Long because it is passed to getHighlights as its limit, so the slider holds at most five
 * slides.
 */
const val MAX_ELEMENTS = 5L

/**
 * The fragment's view, which support library 28 offers no getter for; throws when there is none.
 */
internal fun Fragment.requireView(): View = view ?: throw IllegalStateException("Fragment $this did not return a View from onCreateView")

class MainMenu : Fragment() {
    // Time in milliseconds of the last pull that started back-office requests. Starting at 0 lets
    // the first pull through, since the current time minus 0 is far above 5000.
    var mRefresh: Long = 0
    // The slider's page listener from the last refresh, replaced by the next one
    private var pageListener: ViewPagerEx.OnPageChangeListener? = null

    // Logs an Enter event on each view creation, paired with the Exit event that onDestroyView
    // logs.
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view : View? = inflater.inflate(R.layout.main_menu, container, false)
        Analytics.trackEvent(Utils.AnalyticsAppCenter.MainScreen.name, Utils.getAnalyticsMap("Enter"))
        return view
    }

    override fun onDestroyView() {
        Analytics.trackEvent(Utils.AnalyticsAppCenter.MainScreen.name, Utils.getAnalyticsMap("Exit"))
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Example: a pull at time t that went online sets mRefresh to t; a pull at t+3000 gives
        // 3000, which is not above 5000, so it only stops the spinner. Only the online branch
        // stamps mRefresh, so offline pulls never start the wait.
        requireView().findViewById<SwipeRefreshCustom>(R.id.swipe_refresh).setOnRefreshListener(object:SwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh() {
                if (System.currentTimeMillis() - mRefresh > TIME_INTERVAL) {
                    Log.d("Refresh", "Going to refresh")
                    if (Utils.isOnline(activity!!)) {
                        mRefresh = System.currentTimeMillis()
                        Utils.performBackOfficeRequests(object : Listener<Any> {
                            override fun onResponse(response: Any?) {
                                // The response can arrive after the fragment is detached; without
                                // this check, requireView and getString would run on a fragment
                                // that has no view.
                                if (this@MainMenu.isAdded) {
                                    requireView().findViewById<SwipeRefreshCustom>(R.id.swipe_refresh).isRefreshing = false
                                    // null reloads from the database and "error" shows a toast;
                                    // any other response only stops the spinner.
                                    if (response == null) {
                                        this@MainMenu.refresh()
                                    } else if (response == "error") {
                                        Toast.makeText(activity, getString(R.string.error_message), Toast.LENGTH_SHORT).show()
                                    }
                                }
                            }
                        }, NEWS_THEME)
                    } else {
                        Toast.makeText(activity!!, getString(R.string.no_internet), Toast.LENGTH_SHORT).show()
                        requireView().findViewById<SwipeRefreshCustom>(R.id.swipe_refresh).isRefreshing = false
                    }
                } else {
                    Log.d("Refresh", "NOT going to refresh")
                    requireView().findViewById<SwipeRefreshCustom>(R.id.swipe_refresh).isRefreshing = false
                }
            }
        })

        requireView().findViewById<SwipeRefreshCustom>(R.id.swipe_refresh).setMyScrollableView(requireView().findViewById<ListView>(R.id.main_listview))

        requireView().findViewById<ListView>(R.id.main_listview).onItemClickListener = object: AdapterView.OnItemClickListener{
            override fun onItemClick(parent: AdapterView<*>, view: View, position: Int, id: Long) {
                val bundle = Bundle()
                // The adapter's entry at the tapped position is cast to Item, and its id goes to
                // InfoDetailFragment under "id", with the news label as "theme".
                val item = requireView().findViewById<ListView>(R.id.main_listview).adapter.getItem(position) as Item
                bundle.putInt("id", item.id)
                bundle.putString("theme", getString(R.string.news_label))

                val fragment = InfoDetailFragment()
                fragment.arguments = bundle

                (activity!! as MainActivity).performTransaction(fragment)
            }
        }

        // The first fill reads only the local database; it does not wait for a pull.
        refresh()
    }

    // Rebuilds the slider first, then replaces the list adapter instead of updating it. The list
    // is not limited and is sorted on createdOn with false passed as the last argument. Runs from
    // onViewCreated and after a null back-office response.
    fun refresh(){
        configMainImageSlider(context!!)
        val items = App.instance.database.getInfoItemsFiltered("category", NEWS_THEME, DBHelper.NO_LIMIT, "createdOn", false)
        requireView().findViewById<ListView>(R.id.main_listview).adapter = OrderAdapter(this, items)
    }

    // Auto-cycling stops while the fragment is stopped; onResume restarts it only when there is
    // more than one slide.
    override fun onStop() {
        requireView().findViewById<SliderLayout>(R.id.image_slider_main).stopAutoCycle()
        super.onStop()
    }

    override fun onResume() {
        super.onResume()
        // An empty or one-slide slider stays still, matching the stopAutoCycle in the
        // one-highlight branch of configMainImageSlider.
        if (requireView().findViewById<SliderLayout>(R.id.image_slider_main) != null && requireView().findViewById<SliderLayout>(R.id.image_slider_main).sliderCount > 1) {
            requireView().findViewById<SliderLayout>(R.id.image_slider_main).startAutoCycle()
        }
    }

    private fun configMainImageSlider(context: Context) {
        //Resize main_indicator
        Utils.resizeSliderPageIndicators(requireView().findViewById(R.id.image_slider_main))
        // Old slides are cleared first, so each refresh shows the current highlights rather than
        // adding them to the old ones.
        requireView().findViewById<SliderLayout>(R.id.image_slider_main).removeAllSliders()

        try {
            val items = App.instance.database.getHighlights(MAX_ELEMENTS)
            // With no highlights the slider is hidden with GONE, so it takes no space above the
            // list.
            if (items!!.size > 0) {
                requireView().findViewById<SliderLayout>(R.id.image_slider_main).visibility = View.VISIBLE
                for (i in items.indices) {
                    val item = items[i]
                    // Each slide shows the first image the database finds for its item.
                    val itemImage = App.instance.database.lookupFirstImageFor(item)
                    val textSliderView = Utils.newSlider(context, itemImage, true)

                    // Each listener holds its own item, so a tap on a slide opens the highlight
                    // shown on it.
                    textSliderView.setOnSliderClickListener(object: BaseSliderView.OnSliderClickListener{
                        override fun onSliderClick(slider: BaseSliderView?) {
                            Utils.startDetailFragment((activity as MainActivity), item, getString(R.string.highlights_label))
                        }
                    })
                    requireView().findViewById<SliderLayout>(R.id.image_slider_main).addSlider(textSliderView)
                }
                val currentIndexMain: Int = requireView().findViewById<SliderLayout>(R.id.image_slider_main).currentPosition

                // Fills the title, date and subtitle for the slide in view before any page change
                // fires the listener.
                updateMainSliderValues(items[currentIndexMain])

                // Example: with one highlight there is nothing to page through, so the indicators
                // are hidden, swiping is off, cycling stops, and taps on the slider's parent view
                // open items[0].
                if (items.size == 1) {
                    requireView().findViewById<SliderLayout>(R.id.image_slider_main).setIndicatorVisibility(
                        PagerIndicator.IndicatorVisibility.Invisible)
                    requireView().findViewById<SliderLayout>(R.id.image_slider_main).disableInteractions()
                    requireView().findViewById<SliderLayout>(R.id.image_slider_main).stopAutoCycle()
                    (requireView().findViewById<SliderLayout>(R.id.image_slider_main).parent as View)
                        .setOnClickListener(object: View.OnClickListener{
                            override fun onClick(v: View?) {
                                Utils.startDetailFragment((activity as MainActivity), items[0], getString(R.string.highlights_label))
                            }
                        })
                } else {
                    // Undoes what a single highlight turned off.
                    requireView().findViewById<SliderLayout>(R.id.image_slider_main).setIndicatorVisibility(
                        PagerIndicator.IndicatorVisibility.Visible)
                    requireView().findViewById<SliderLayout>(R.id.image_slider_main).enableInteractions()
                    (requireView().findViewById<SliderLayout>(R.id.image_slider_main).parent as View).setOnClickListener(null)
                    // Removes the listener from the previous refresh so listeners do not pile up,
                    // each holding an older items list.
                    pageListener?.let { requireView().findViewById<SliderLayout>(R.id.image_slider_main).removeOnPageChangeListener(it) }
                    pageListener = object: ViewPagerEx.OnPageChangeListener{
                        override fun onPageSelected(position: Int) {
                            // Positions past the end of the current list are ignored; for example,
                            // with 3 items, position 3 is skipped.
                            if (position <= items.size - 1) {
                                updateMainSliderValues(items[position])
                            }
                        }

                        override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}

                        override fun onPageScrollStateChanged(state: Int) {}
                    }
                    requireView().findViewById<SliderLayout>(R.id.image_slider_main).addOnPageChangeListener(pageListener!!)
                }
            } else {
                requireView().findViewById<SliderLayout>(R.id.image_slider_main).visibility = View.GONE
            }
        } catch (e: SQLException) {
            e.printStackTrace()
        }

    }

    // Writes the item's title and startDate into text views found inside the slider, so the
    // slider's overlay text follows whichever page is selected.
    private fun updateMainSliderValues(item: Item) {
        val mainSlider = requireView().findViewById<SliderLayout>(R.id.image_slider_main)
        if (mainSlider != null) {
            val titleMainSlider: TextView = mainSlider.findViewById(R.id.title_main)
            titleMainSlider.text = item.title
            val dateMainSlider: TextView = mainSlider.findViewById(R.id.public_date)
            dateMainSlider.setTextColor(Color.WHITE)
            dateMainSlider.text = item.startDate
            // getDimension already returns pixels, so the size is set in COMPLEX_UNIT_PX to avoid
            // scaling it twice.
            dateMainSlider.setTextSize(
                TypedValue.COMPLEX_UNIT_PX,
                resources.getDimension(R.dimen.row_text_normal)
            )
            // Only an InfoItem carries a subtitle, read from optionsStored under the SUBTITLE key;
            // any other item hides the one left from the page before.
            if (item is InfoItem) {
                val subtitle = Utils.getValueFrom(item.optionsStored, SUBTITLE)
                // A null or empty subtitle makes the view INVISIBLE, which keeps its space in the
                // layout, rather than GONE.
                if (subtitle == null || subtitle.length == 0) {
                    val subtitleMainSlider: TextView = mainSlider.findViewById(R.id.subtitle_main)
                    subtitleMainSlider.visibility = View.INVISIBLE
                } else {
                    val subtitleMainSlider: TextView = mainSlider.findViewById(R.id.subtitle_main)
                    subtitleMainSlider.text = subtitle
                    subtitleMainSlider.visibility = View.VISIBLE
                }
            } else mainSlider.findViewById<TextView>(R.id.subtitle_main).visibility = View.INVISIBLE
        }
    }
}
