/*
 * Drives the settings dialog, the tutorial, the update banner and back navigation in
 * Robolectric-built activities, and checks what each screen then shows or starts. Each test passes
 * the Intent one screen started to the next buildActivity, so the path through LoadingScreen,
 * MainActivity and Tutorial is followed as the app takes it. Tests change the shared server data
 * and the app preferences and then make the app ask again. The order of edits and re-fetches
 * therefore matters: a fetch only sees the data as it stands when it runs.
 */
package pt.aldalor.nature_benefits

import android.content.DialogInterface
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.support.v7.app.AlertDialog
import android.view.View
import android.widget.ListView
import android.widget.TextView
import com.google.gson.JsonParser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import pt.aldalor.backend.database.tables.Capture
import pt.aldalor.imageslider.SliderLayout
import pt.aldalor.nature_benefits.captures.CapturesList
import pt.aldalor.nature_benefits.lists.small_rows_list.ViewPagerWithList
import pt.aldalor.nature_benefits.main_menu.MainMenu
import pt.aldalor.nature_benefits.map.historyMap.HistoryMap
import pt.aldalor.nature_benefits.user_profile.UserRegistry

/** Settings (language, tutorial), the tutorial, the update notice and back navigation. */
class SettingsTest : MainScreenTest() {

    /**
     * Opens the settings list from the toolbar and clicks the entry at position item: the tests
     * use 0 for the language choice and 1 for the tutorial. performItemClick gets no view, only
     * the position and an id equal to it, and settle runs before any result is read.
     */
    fun settings(main: MainActivity, item: Int) {
        main.findViewById<View>(R.id.settings).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, item, item.toLong())
        settle()
    }

    /**
     * Switching to Portuguese must empty the info, calendar and interest-point tables and finish
     * MainActivity. The LoadingScreen built from the Intent it started must lead back to a
     * MainActivity whose home is in Portuguese.
     */
    @Test
    fun changingLanguageWipesResyncsAndShowsTheNewLanguage() {
        // A highlight in a theme that the launcher does not sync: only the highlights sync brings it back.
        server.put("infos", JsonParser().parse("""{"ID": 120, "CATEGORY": "Eventos", "HIGHLIGHTED": true, "SHOW_TITLE": true,
                "TITLE": {"pt": "Feira da natureza", "en": "Nature fair"}}""").asJsonObject)
        val main = openMain()
        // The same count of four is checked again after the resync, so a highlight lost by the
        // wipe would show up as a smaller count.
        assertEquals(4, main.findViewById<SliderLayout>(R.id.image_slider_main).sliderCount)
        settings(main, 0)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.findViewById<View>(R.id.portuguese_rb_parent)!!.performClick()
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        settle()
        // Summing the three counts checks all tables at once, since a leftover row in any of them
        // makes the sum non-zero.
        assertEquals(0L, db.infoDao.countOf() + db.calendarDao.countOf() + db.interestPointsDao.countOf())
        assertTrue(main.isFinishing)

        // LoadingScreen is built from the Intent the finishing MainActivity started, so it gets
        // the same extras the app passes.
        val loading = Robolectric.buildActivity(LoadingScreen::class.java, shadowOf(main).nextStartedActivity).setup().get()
        var next: Intent? = null
        // nextStartedActivity is null until LoadingScreen starts its next screen, so the condition
        // keeps the first non-null Intent in next; reading it removes it from the shadow's queue.
        until { next = shadowOf(loading).nextStartedActivity; next != null }
        assertEquals(MainActivity::class.java.name, next!!.component!!.className)
        val again = Robolectric.buildActivity(MainActivity::class.java, next).setup().get()
        settle()
        val home = texts(again.window.decorView)
        assertTrue(home.toString(), home.containsAll(listOf("Observação de aves no estuário", "Cegonhas regressam ao estuário", "02 mar. 2025", "Notícias", "Mapa")))
        assertEquals(4, again.findViewById<SliderLayout>(R.id.image_slider_main).sliderCount)
        assertEquals(5L, db.interestPointsDao.countOf())
        // Item 1 of the settings list must start Tutorial and finish the current MainActivity.
        settings(again, 1)
        assertEquals(Tutorial::class.java.name, shadowOf(again).nextStartedActivity.component!!.className)
        assertTrue(again.isFinishing)
    }

    /**
     * The tutorial must hold five slides. The map visits pages 1 to 4 and then 0, reading the one
     * shared description TextView after each jump, so the expected list is in that visit order,
     * not page order.
     */
    @Test
    fun tutorialShowsFiveSlidesAndSkipOpensTheApp() {
        val tutorial = Robolectric.buildActivity(Tutorial::class.java).setup().get()
        val slider = tutorial.findViewById<SliderLayout>(R.id.image_slider_main)
        assertEquals(5, slider.sliderCount)
        val description = slider.findViewById<TextView>(R.id.description)
        val shown = listOf(1, 2, 3, 4, 0).map {
            // false skips the scroll animation, so the description is read right after the page
            // changes.
            pager(slider).setCurrentItem(it, false)
            description.text.toString()
        }
        assertEquals(listOf("Record what you see: amphibians, birds, mammals, reptiles and plants.", "Follow the news and the agenda.",
                "Add layers to the map to see protected areas.", "Take a photo to share a sighting.", "Discover the nature around you."), shown)
        // Skip starts MainActivity and finishes the tutorial.
        slider.findViewById<View>(R.id.skip).performClick()
        assertEquals(MainActivity::class.java.name, shadowOf(tutorial).nextStartedActivity.component!!.className)
        assertTrue(tutorial.isFinishing)
    }

    /**
     * The update priority is raised step by step by editing versions in the server data: latest 2
     * gives UPDATE_NORMAL, critical 2 gives UPDATE_CRITICAL and minimum 2 gives
     * UPDATE_CRITICAL_FORCE. Each step is seen only after check makes the app fetch a token again.
     */
    @Test
    fun updatePriorityColoursTheBannerAndItsDialogLeadsToTheStore() {
        val main = openMain()
        loginSeedUser()
        val versions = server.data.getAsJsonObject("versions")
        val store = Uri.parse("market://details?id=pt.aldalor.nature_benefits")
        // Reads the banner colour from its background, which must be a ColorDrawable for the cast
        // to succeed.
        val colour = { banner: View -> (banner.background as ColorDrawable).color }
        // Asks again once the token ran out: the profile then reads the update priority.
        fun check(priority: Int): View {
            app.preferences.edit().remove("MY_TOKEN_DATE").apply()
            // The first call opens the profile from the user image; later calls find UserRegistry
            // already on top and press its refresh instead.
            if (top(main) is UserRegistry) top(main).view!!.findViewById<View>(R.id.refresh).performClick()
            else main.findViewById<View>(R.id.userimage).performClick()
            // The wait ends only when the stored priority equals the expected one, so an earlier
            // stored value cannot pass the check.
            until { top(main) is UserRegistry && app.preferences.getInt("UPDATE_PRIORITY", 0) == priority }
            return top(main).view!!.findViewById(R.id.update_available)
        }

        versions.addProperty("latest", 2)
        // With only latest raised, the banner has the non-critical colour and no alert dialog
        // appears, yet tapping the banner still opens the store Uri.
        var banner = check(UPDATE_NORMAL)
        assertEquals(main.resources.getColor(R.color.updateNonCritBackground), colour(banner))
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
        banner.performClick()
        assertEquals(store, shadowOf(main).nextStartedActivity.data)

        // critical 2 turns the banner the critical colour and shows a non-cancelable dialog whose
        // positive button opens the store Uri.
        versions.addProperty("critical", 2)
        banner = check(UPDATE_CRITICAL)
        assertEquals(main.resources.getColor(R.color.updateCritBackground), colour(banner))
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("A new version is available. Update now?", shadowOf(dialog).message)
        assertFalse(shadowOf(dialog).isCancelable)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        settle()
        assertEquals(store, shadowOf(main).nextStartedActivity.data)
        // The same priority again opens no new dialog.
        check(UPDATE_CRITICAL)
        assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog())

        // The main toolbar's banner, on the next detail screen, has the same colour and leads to the store.
        main.onBackPressed()
        // The detail is reached from the home list, so the banner is looked up on the activity's
        // toolbar rather than in a fragment.
        tapRow(main, main.findViewById(R.id.main_listview), "Native forest day")
        banner = main.findViewById(R.id.update_available)
        assertEquals(View.VISIBLE, banner.visibility)
        assertEquals(main.resources.getColor(R.color.updateCritBackground), colour(banner))
        banner.performClick()
        assertEquals(store, shadowOf(main).nextStartedActivity.data)

        // minimum 2 forces the update: the dialog says the version is unsupported, and its
        // negative button finishes MainActivity.
        versions.addProperty("minimum", 2)
        check(UPDATE_CRITICAL_FORCE)
        val forced = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("This version is no longer supported. Please update.", shadowOf(forced).message)
        forced.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        settle()
        assertTrue(main.isFinishing)
    }

    /**
     * Each back press must undo exactly one thing: pop the detail, pop the news list, leave
     * selection mode, close the map info window. Only then does the home screen ask for a second
     * press before finishing.
     */
    @Test
    fun backPopsScreensLeavesSelectionClosesTheMapWindowAndExitsOnTheSecondPress() {
        val main = openMain()
        val bar = main.findViewById<View>(R.id.bottom_navigation)
        main.goToNews()
        until { top(main) is ViewPagerWithList }
        settle()
        tapRow(main, top(main).view!!.findViewById(android.R.id.list), "Native forest day")
        // The detail hides the bottom navigation, which must be visible again once the back stack
        // is empty.
        assertEquals(View.GONE, bar.visibility)
        main.onBackPressed()
        assertTrue(top(main) is ViewPagerWithList)
        main.onBackPressed()
        assertTrue(top(main) is MainMenu)
        assertEquals(0, main.supportFragmentManager.backStackEntryCount)
        assertEquals(View.VISIBLE, bar.visibility)

        // A saved capture gives the captures tab a row, so that selection mode can be entered.
        db.captureDao.create(Capture(-1, 1L, "photo.jpg", "AVES", 38.76, -9.09, 203, "", "Cegonha", "Stork"))
        main.findViewById<View>(R.id.action_capture).performClick()
        settle()
        val captures = top(main) as CapturesList
        captures.view!!.findViewById<View>(R.id.select).performClick()
        assertTrue(captures.inSelectionMode)
        main.onBackPressed()
        assertFalse(captures.inSelectionMode)
        assertTrue(top(main) is CapturesList)

        main.findViewById<View>(R.id.action_map).performClick()
        settle()
        val map = top(main) as HistoryMap
        // Markers appear only after the map is ready, so the wait covers both mMap and all five
        // markers before the first one is clicked.
        until { map.mMap != null && map.mMap!!.markers.size == 5 }
        map.mMap!!.markerClickListener.onMarkerClick(map.mMap!!.markers[0])
        assertTrue(map.view!!.findViewWithTag<View>("infoWindow") != null)
        main.onBackPressed()
        assertNull(map.view!!.findViewWithTag<View>("infoWindow"))
        // No toast yet: the earlier presses were all taken by screens, selection or the info
        // window, none by the exit prompt.
        assertNull(ShadowToast.getLatestToast())

        // On the home screen with nothing open, the first back shows the exit toast and keeps the
        // activity; the second finishes it.
        main.onBackPressed()
        assertEquals("Press back again to exit", ShadowToast.getTextOfLatestToast())
        assertFalse(main.isFinishing)
        main.onBackPressed()
        assertTrue(main.isFinishing)
    }
}
