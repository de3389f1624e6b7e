/*
 * Drives MainActivity's screens. MainScreenTest adds helpers that tap list rows, read the toolbar
 * title and find the slider's ViewPager. HomeTest uses them on a freshly launched app holding the
 * server's seed data. Each test acts through views or intents and waits with until or settle for
 * the network and database work. It then compares the visible texts, the fragment on top, the
 * intents started or the data stored on the server.
 */
package pt.aldalor.nature_benefits

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.support.v4.view.ViewPager
import android.support.v4.widget.SwipeRefreshLayout
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.ListView
import android.widget.TextView
import com.google.gson.JsonParser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import pt.aldalor.backend.database.tables.Item
import pt.aldalor.imageslider.SliderLayout
import pt.aldalor.nature_benefits.calendar.CalendarDetailFragment
import pt.aldalor.nature_benefits.calendar.CalendarMain
import pt.aldalor.nature_benefits.lists.small_rows_list.DetailFragment
import pt.aldalor.nature_benefits.lists.small_rows_list.InfoDetailFragment
import pt.aldalor.nature_benefits.lists.small_rows_list.ViewPagerWithList
import pt.aldalor.nature_benefits.main_menu.MainMenu
import pt.aldalor.nature_benefits.map.MapDetailFragment
import pt.aldalor.nature_benefits.social_networks.youtube.YoutubeDetailActivity
import java.time.Instant
import java.time.ZoneId

/** The app past its launcher and tutorial, with helpers to read and move through its screens. */
abstract class MainScreenTest : AppTest() {

    /** Taps the row whose item has this title and waits for the detail it pushes. */
    fun tapRow(main: MainActivity, list: ListView, title: String): View {
        // Throws if no row has that title; the row index is also passed as the click id.
        val row = (0 until list.adapter.count).first { (list.adapter.getItem(it) as Item).title == title }
        // The clicked view is built fresh from the adapter at that position.
        list.performItemClick(list.adapter.getView(row, null, list), row, row.toLong())
        until { top(main) is DetailFragment }
        return top(main).view!!
    }

    fun toolbarTitle(main: MainActivity) = main.findViewById<View>(R.id.toolbar).findViewById<TextView>(R.id.title).text.toString()

    /**
     * The ViewPager is looked for among the slider's direct children.
     */
    fun pager(slider: SliderLayout) = (0 until slider.childCount).map { slider.getChildAt(it) }.first { it is ViewPager } as ViewPager
}

/** Home, the info and agenda details with their likes, the news pages and agenda, and opening content from an intent. */
class HomeTest : MainScreenTest() {

    /** The hour of a server time on this machine's clock, as the agenda's date line shows it. */
    fun startHour(utc: String) = Instant.parse(utc).atZone(ZoneId.systemDefault()).toLocalTime().toString()

    /** A pull on the home list, as the refresh layout reports it. */
    fun pull(main: MainActivity) {
        // The layout's private mListener is read by reflection and its onRefresh called, as a pull
        // gesture would, with no touch events.
        val swipe = main.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh)
        (SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }.get(swipe) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
    }

    @Test
    fun sliderCaptionsFollowThePageAndATapOpensTheHighlight() {
        val main = openMain()
        val slider = main.findViewById<SliderLayout>(R.id.image_slider_main)
        val pager = pager(slider)
        // Page indexes 0, 1, 2 and 0: the fourth reading shows the first page's captions again
        // after returning to it.
        val captions = (0..3).map {
            pager.setCurrentItem(it % 3, false)
            settle()
            texts(slider)
        }
        assertEquals(listOf(
                listOf("Birdwatching on the estuary", "18 Apr 2030"),
                listOf("New trail in the hills", "Trails", "11 Apr 2025"),
                listOf("Storks return to the estuary", "Spring on the estuary", "02 Mar 2025"),
                listOf("Birdwatching on the estuary", "18 Apr 2030")), captions)

        pager.setCurrentItem(1, false)
        // After settling, the page in view is the child whose left edge equals the pager's scroll
        // offset, and that child is clicked.
        settle()
        (0 until pager.childCount).map { pager.getChildAt(it) }.first { it.left == pager.scrollX }.performClick()
        until { top(main) is InfoDetailFragment }
        assertEquals("New trail in the hills", (top(main) as DetailFragment).item!!.title)
        // Opened from the slider, the detail's toolbar reads Highlights rather than News.
        assertEquals("Highlights", toolbarTitle(main))
    }

    @Test
    fun theSliderShowsOnceARefreshBringsHighlights() {
        // All three seed highlights are switched off before the app syncs, so the slider starts
        // hidden.
        for (id in listOf(101, 102)) server.put("infos", JsonParser().parse("""{"ID": $id, "HIGHLIGHTED": false}""").asJsonObject)
        server.put("agenda", JsonParser().parse("""{"ID": 301, "HIGHLIGHTED": false}""").asJsonObject)
        val main = openMain()
        val slider = main.findViewById<SliderLayout>(R.id.image_slider_main)
        assertEquals(View.GONE, slider.visibility)

        // Only the server changes here; the app learns of it through the pull.
        for (id in listOf(101, 102)) server.put("infos", JsonParser().parse("""{"ID": $id, "HIGHLIGHTED": true}""").asJsonObject)
        pull(main)
        until { slider.sliderCount == 2 }
        assertEquals(View.VISIBLE, slider.visibility)
    }

    @Test
    fun newsRowOpensTheInfoWithItsTextsHtmlImageAndVideo() {
        val main = openMain()
        val detail = tapRow(main, main.findViewById(R.id.main_listview), "Storks return to the estuary")
        // The last text, 3, is the like count shown.
        assertEquals(listOf("Storks return to the estuary", "Spring on the estuary", "By Equipa Natureza", "02 Mar 2025", "3"), texts(detail))
        assertEquals("News", toolbarTitle(main))
        assertTrue(shadowOf(detail.findViewById<WebView>(R.id.description)).lastLoadDataWithBaseURL.data.contains("<p>The first white stork pairs are back on their nests by the river.</p>"))

        detail.findViewById<View>(R.id.image).performClick()
        val image = shadowOf(main).nextStartedActivity
        assertEquals(FullScreenImage::class.java.name, image.component!!.className)
        // The full-screen image path is the server's images/news.png, beside its api/ path.
        assertEquals(server.url().replace("api/", "images/news.png"), image.getStringExtra("ImagePath"))

        detail.findViewById<View>(R.id.video_button).performClick()
        val video = shadowOf(main).nextStartedActivity
        assertEquals(YoutubeDetailActivity::class.java.name, video.component!!.className)
        val player = Robolectric.buildActivity(YoutubeDetailActivity::class.java, video).setup().get()
        // The player's content view is a WebView loading the embed address.
        assertEquals("https://www.youtube.com/embed/stork01", shadowOf(player.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as WebView).lastLoadedUrl)
    }

    @Test
    fun pullToRefreshSyncsOrSaysOfflineOrServerError() {
        val main = openMain()
        val manager = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val network = manager.activeNetworkInfo
        val connectivity = shadowOf(manager)
        // With no active network, the pull shows the offline toast.
        connectivity.setActiveNetworkInfo(null)
        pull(main)
        assertEquals("No internet connection", ShadowToast.getTextOfLatestToast())

        connectivity.setActiveNetworkInfo(network)
        // The title comes as a pt/en object, and the list shows the English one.
        server.put("infos", JsonParser().parse("""{"ID": 103, "TITLE": {"pt": "Semana da floresta", "en": "Native forest week"}}""").asJsonObject)
        pull(main)
        val list = main.findViewById<ListView>(R.id.main_listview)
        until { (list.adapter.getItem(0) as Item).title == "Native forest week" }

        // The next pull comes after the pause between pulls; the server then fails.
        (top(main) as MainMenu).mRefresh = 0
        server.data.remove("agenda")
        pull(main)
        // The failure shows the server-error toast, not the offline one.
        until { ShadowToast.getTextOfLatestToast() == "The server could not be reached. Try again later." }
    }

    @Test
    fun likesNeedALoginThenLikeAndUnlikeThroughTheServer() {
        // An agenda item with the id of the info liked below: the info's like is not its like.
        server.put("agenda", JsonParser().parse("""{"ID": 101, "LIKES": 2, "START_DATE": "2030-08-21T21:00:00", "TIME": "02:00:00",
                "TITLE": {"pt": "Passeio dos morcegos", "en": "Bat walk"}}""").asJsonObject)
        val main = openMain()
        var detail = tapRow(main, main.findViewById(R.id.main_listview), "Storks return to the estuary")
        val likes = { detail.findViewById<TextView>(R.id.likes_number).text.toString() }
        val heart = { (detail.findViewById<View>(R.id.likes_icon).parent as View).performClick(); settle() }
        heart()
        // When logged out, the heart opens a dialog and the count stays at 3.
        assertEquals("You must log in first", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)
        assertEquals("3", likes())

        loginSeedUser()
        heart()
        until { likes() == "4" }
        // The count stored on the server for the first infos entry rose as well.
        assertEquals(4, server.data.getAsJsonArray("infos")[0].asJsonObject["LIKES"].asInt)
        assertTrue(db.userLikesItem(db.infoDao.queryForId(101), 1))
        // Each tap toggles the like through the server: 4 to 3, then back to 4.
        heart()
        until { likes() == "3" }
        heart()
        until { likes() == "4" }

        main.goToCalendar()
        settle()
        detail = tapRow(main, top(main).view!!.findViewById(android.R.id.list), "Bat walk")
        // The agenda item keeps its own count of 2, whatever the info's like.
        assertEquals("2", likes())
        heart()
        until { likes() == "3" }
        assertTrue(db.userLikesItem(db.calendarDao.queryForId(101), 1))
        heart()
        until { likes() == "2" }
        // The agenda item put above is the last entry, and its count is back at 2.
        assertEquals(2, server.data.getAsJsonArray("agenda").last().asJsonObject["LIKES"].asInt)
    }

    @Test
    fun goToNewsAndGoToCalendarOpenListsWhoseRowsOpenDetails() {
        val main = openMain()
        main.goToNews()
        until { top(main) is ViewPagerWithList }
        val news = top(main).view!!
        // Opened through goToNews, the toolbar reads Noticias, while a row tapped from home shows
        // News.
        assertEquals("Noticias", toolbarTitle(main))
        settle()
        val page = news.findViewById<ListView>(android.R.id.list)
        assertEquals(listOf("Native forest day", "New trail in the hills", "Storks return to the estuary"), (0 until page.adapter.count).map { (page.adapter.getItem(it) as Item).title })
        tapRow(main, page, "New trail in the hills")
        assertEquals("New trail in the hills", (top(main) as DetailFragment).item!!.title)

        main.goToCalendar()
        settle()
        assertTrue(top(main) is CalendarMain)
        assertEquals("Agenda", toolbarTitle(main))
        val agenda = top(main).view!!.findViewById<ListView>(android.R.id.list)
        val detail = tapRow(main, agenda, "Herbarium workshop")
        assertTrue(top(main) is CalendarDetailFragment)
        // Title, description, date line and like count 0. startHour turns 2030-05-09T14:30:00Z
        // into 14:30 on a UTC clock, since LocalTime leaves out zero seconds.
        assertEquals(listOf("Herbarium workshop", "Learn to press plants.", "09 May 2030 " + startHour("2030-05-09T14:30:00Z"), "0"), texts(detail))
    }

    @Test
    fun intentExtrasOpenTheItemOnlyWhenItExists() {
        val controller = launch(Intent().putExtra("Notification_InfoId", 102))
        val main = controller.get()
        until { top(main) is InfoDetailFragment }
        // Notification_InfoId 102 opens that info directly at launch.
        assertEquals("New trail in the hills", (top(main) as DetailFragment).item!!.title)
        assertEquals("Noticias", toolbarTitle(main))

        // Id 999 is not stored, so this intent opens nothing; the calendar intent after it opens
        // 302.
        controller.newIntent(Intent().putExtra("Notification_InfoId", 999))
        controller.newIntent(Intent().putExtra("Notification_CalendarId", 302))
        until { top(main) is CalendarDetailFragment }
        assertEquals("Herbarium workshop", (top(main) as DetailFragment).item!!.title)

        // AR_InfoId 404 opens the map detail; calendar id 399 is not stored.
        controller.newIntent(Intent().putExtra("AR_InfoId", 404).putExtra("Notification_CalendarId", 399))
        until { top(main) is MapDetailFragment }
        assertEquals("Map", toolbarTitle(main))
        // The ids not stored (999, 399) opened nothing.
        assertEquals(3, main.supportFragmentManager.backStackEntryCount)
    }
}
