package pt.aldalor.nature_benefits.map

import android.Manifest
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.location.Location
import android.location.LocationManager
import android.net.ConnectivityManager
import android.support.design.widget.BottomNavigationView
import android.support.v4.view.ViewPager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Switch
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.UrlTileProvider
import com.google.gson.JsonParser
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import pt.aldalor.nature_benefits.AppTest
import pt.aldalor.nature_benefits.MainActivity
import pt.aldalor.nature_benefits.R
import pt.aldalor.nature_benefits._libraries.MapBehavior
import pt.aldalor.nature_benefits.map.historyMap.HistoryMap
import pt.aldalor.nature_benefits.user_profile.UserRegistry
import java.time.Duration
import java.util.Locale

/**
 * The map tab (HistoryMap) and the profile's map (SimpleMap) as a user reaches them, with the maps,
 * location and back office stand-ins. Seed points: 401 stork 38.76, 402 otter 38.775, 403 cork oak
 * 38.742, 404 salamander 40.322 (far away), 405 lizard 38.77 (latitudes).
 */
class MapTest : AppTest() {
    lateinit var main: MainActivity
    lateinit var map: HistoryMap
    /**
     * Throws until the fragment has its GoogleMap, so it is read only after openMap's wait has
     * seen mMap set.
     */
    val gm: GoogleMap get() = map.mMap!!
    val sheet: View get() = map.rootview!!.findViewById(R.id.map_points)

    /**
     * Running this both before and after each test means a test starts with no stored location and
     * leaves none behind, since myCurrentLocation is static on MainActivity.
     */
    @Before
    @After
    fun noLocation() {
        MainActivity.myCurrentLocation = null
    }

    /** Latitudes of the markers on the map (a late icon may stack a second marker on a point). */
    fun lats(m: GoogleMap) = m.markers.map { it.options.position!!.latitude }.toSet()

    /** Opens the bottom bar's map tab and waits for its first refresh and the markers' icons. */
    fun openMap(points: Int) {
        // setup() drives the activity through create, start and resume, so the bottom bar exists
        // before the tab is selected.
        main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<BottomNavigationView>(R.id.bottom_navigation).selectedItemId = R.id.action_map
        settle()
        map = main.supportFragmentManager.findFragmentById(R.id.main_container) as HistoryMap
        // The count is of distinct latitudes, which works as a point count because every seed
        // point has its own latitude.
        until { map.mMap != null && refreshed() && lats(gm).size == points }
    }

    /**
     * A null animation on the refresh button is the signal that a refresh has finished; the tests
     * wait on it before reading items or markers.
     */
    fun refreshed() = map.rootview!!.findViewById<View>(R.id.refresh).animation == null

    fun click(id: Int) = map.rootview!!.findViewById<View>(id).performClick()

    /** The texts of the species card the last tap opened; closes it. */
    fun card(): List<String> {
        settle()
        val dialog = ShadowDialog.getLatestDialog()
        // The texts are read before dismiss(), because afterwards the dialog's views are no longer
        // on screen.
        return texts(dialog.window!!.decorView).also { dialog.dismiss() }
    }

    /**
     * Pre-order walk that includes the root itself, used to find every Switch inside a dialog in
     * layout order.
     */
    fun all(v: View): List<View> = listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { all(v.getChildAt(it)) } else emptyList()

    fun point(json: String) = server.put("points", JsonParser().parse(json).asJsonObject)

    @Test
    fun mapTabShowsTheApprovedPointsTheirInfoWindowAndSpeciesCard() {
        point("""{"ID": 404, "MARKER": "${server.url().replace("api/", "images/missing.png")}"}""")
        syncFromLauncher()
        openMap(5)
        // All five seed points are shown, including the salamander far from the others.
        assertEquals(setOf(38.76, 38.775, 38.742, 40.322, 38.77), lats(gm))
        // A marker whose image fails gets the default marker.
        assertEquals(setOf(40.322), gm.markers.filter { it.options.icon == null }.map { it.options.position!!.latitude }.toSet())
        // No location: the camera goes to the first point.
        assertEquals(LatLng(38.76, -9.095), gm.camera.target)
        assertEquals(View.VISIBLE, sheet.visibility)

        // Calls the registered listener directly, as a tap on the otter's marker would.
        gm.markerClickListener.onMarkerClick(gm.markers.first { it.options.position!!.latitude == 38.775 })
        val window = map.rootview!!.findViewWithTag<View>("infoWindow")
        assertEquals(listOf("Eurasian otter", "Swimming by the bridge.", "02 Apr 2025"), texts(window))
        // Tapping the info window opens the species card: category, common name, scientific name.
        window.findViewById<View>(R.id.infoWindow).performClick()
        assertEquals(listOf("Mammals", "Eurasian otter", "Lutra lutra"), card())

        // Back closes the window first, then asks for a second press.
        main.onBackPressed()
        assertNull(map.rootview!!.findViewWithTag<View>("infoWindow"))
        assertNull(ShadowToast.getTextOfLatestToast())
        main.onBackPressed()
        assertEquals(main.getString(R.string.press_again_to_exit), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun withoutPointsTheSheetIsHiddenAndTheCameraShowsTheDefaultView() {
        // Empties the array in place by removing index 0 until none are left, so the sync stores
        // no points.
        server.data.getAsJsonArray("points").run { while (size() > 0) remove(0) }
        syncFromLauncher()
        openMap(0)
        assertEquals(View.GONE, sheet.visibility)
        // With nothing to frame, the camera falls back to a fixed centre at zoom 7.
        assertEquals(LatLng(39.4322341, -8.1664325), gm.camera.target)
        assertEquals(7f, gm.camera.zoom)
    }

    @Test
    fun categoryRowsHideAndShowTheirMarkersAndTheSheetToggles() {
        // The cork oak is the only plant, so deleting it leaves the plants' category with no
        // points.
        server.delete("points", 403)
        syncFromLauncher()
        openMap(4)
        val behavior = MapBehavior.from(sheet)
        // Expanded (3) and collapsed (4), once the sheet has slid.
        click(R.id.check_pois)
        // Advancing the main looper's clock by a second lets the sheet finish sliding before its
        // state is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(3, behavior.state)
        click(R.id.check_pois)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(4, behavior.state)

        // The plants lost their only point: their row is hidden.
        assertEquals(View.GONE, map.rootview!!.findViewById<View>(R.id.plantassbt).visibility)
        assertEquals(View.VISIBLE, map.rootview!!.findViewById<View>(R.id.avesbt).visibility)

        // Birds off, then on again.
        click(R.id.avesbt)
        // Birds off removes only the stork at 38.76; otter, salamander and lizard stay.
        assertEquals(setOf(38.775, 40.322, 38.77), lats(gm))
        click(R.id.avesbt)
        // Markers come back asynchronously with their icons, so the test waits rather than
        // asserting straight away.
        until { lats(gm).size == 4 }
        assertEquals(setOf(38.76, 38.775, 40.322, 38.77), lats(gm))
        click(R.id.mamiferosbt)
        click(R.id.repteisbt)
        // Birds back on and mammals and reptiles off leaves the stork and the salamander: 38.775
        // and 38.77 are gone.
        assertEquals(setOf(38.76, 40.322), lats(gm))
    }

    @Test
    fun nearYouListsPointsWithin5kmNearestFirstAfterALocationUpdate() {
        syncFromLauncher()
        // Granted before the map opens, so the fragment can subscribe to location updates when it
        // starts.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        openMap(5)
        // Before any fix arrives the near-you list is hidden.
        assertEquals(View.GONE, map.rootview!!.findViewById<View>(R.id.items_around_parent).visibility)

        // The fix shares the stork's longitude and is 0.005 degrees north of it; 0.005 × about 111
        // km per degree gives the 555 m asserted below.
        val fix = Location(LocationManager.GPS_PROVIDER).apply { latitude = 38.765; longitude = -9.095; time = System.currentTimeMillis() }
        shadowOf(main.getSystemService(Context.LOCATION_SERVICE) as LocationManager).simulateLocation(fix)
        until { map.rootview!!.findViewById<View>(R.id.item1).visibility == View.VISIBLE }
        // Each point's distance is stored: stork 555 m, lizard 704 m, otter 1.2 km, cork oak 6.2 km.
        assertEquals("555m", db.interestPointsDao.queryForId(401).distance)
        assertEquals("704m", db.interestPointsDao.queryForId(405).distance)

        val slots = listOf(R.id.item1, R.id.item2, R.id.item3, R.id.item4, R.id.item5)
        // Three points fall within 5 km (stork, lizard, otter), so only the first three of the
        // five slots are shown; the cork oak at 6.2 km is left out.
        assertEquals(listOf(true, true, true, false, false), slots.map { map.rootview!!.findViewById<View>(it).visibility == View.VISIBLE })
        // Index 1 of a card is the common name, so the slots are checked nearest first.
        val names = slots.take(3).map { click(it); card()[1] }
        assertEquals(listOf("White stork", "Schreiber's green lizard", "Eurasian otter"), names)
    }

    @Test
    fun refreshIsRefusedOfflineAndOnlineSyncsThePointsAndRedraws() {
        syncFromLauncher()
        openMap(5)
        // A new approved point at 38.75 is added and 404 deleted on the server only; neither
        // reaches the map until a refresh succeeds.
        point("""{"ID": 406, "APPROVED": true, "USERID": 2, "OPT2": "203", "LATITUDE": "38.7500", "LONGITUDE": "-9.1000", "TITLE": {"pt": "Garça", "en": "Heron"}}""")
        server.delete("points", 404)
        val connectivity = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Saved so the network can be restored after the offline attempt.
        val network = connectivity.activeNetworkInfo
        shadowOf(connectivity).setActiveNetworkInfo(null)
        click(R.id.refresh)
        assertEquals(main.getString(R.string.no_internet), ShadowToast.getTextOfLatestToast())
        settle()
        // The refused refresh leaves the five items already loaded.
        assertEquals(5, map.items!!.size)

        shadowOf(connectivity).setActiveNetworkInfo(network)
        click(R.id.refresh)
        until { refreshed() }
        // Redrawn from the rows just stored: the new point is in, the deleted one out.
        val synced = setOf(38.76, 38.775, 38.742, 38.77, 38.75)
        assertEquals(synced, map.items!!.map { it.latitude.toDouble() }.toSet())
        // Markers are redrawn after items are replaced, so they are awaited separately.
        until { lats(gm) == synced }
    }

    @Test
    fun layersDialogInTheAppLanguageAddsAndRemovesWmsOverlays() {
        syncFromLauncher()
        // Both the app's language preference and the JVM default locale are set to Portuguese, and
        // the locale is restored in finally because it is global to the test run.
        app.preferences.edit().putString("Language", "pt").apply()
        val locale = Locale.getDefault()
        Locale.setDefault(Locale("pt", "PT"))
        try {
            openMap(5)
            // Each call taps the layers button again and returns the newest dialog, so every round
            // reads fresh switch states.
            fun dialog(): AlertDialog {
                click(R.id.layers_button)
                settle()
                return ShadowDialog.getLatestDialog() as AlertDialog
            }
            fun press(d: AlertDialog, button: Int) = d.getButton(button).performClick().also { settle() }
            fun switches(d: AlertDialog) = all(d.window!!.decorView).filterIsInstance<Switch>()

            var d = dialog()
            val shown = texts(d.window!!.decorView)
            assertTrue(shown.toString(), shown.containsAll(listOf("Camadas do mapa", "Áreas classificadas",
                    "Rede Nacional de Áreas Protegidas (RNAP)", "Sítios de Ramsar", "Aplicar", "Repor")))
            // Switches are taken by their position in the layout, not by label.
            switches(d)[1].performClick() // SAC
            switches(d)[3].performClick() // Ramsar sites
            press(d, DialogInterface.BUTTON_POSITIVE)
            assertEquals(2, gm.tileOverlays.size)
            // The test relies on the overlays being added in switch order, so the second overlay
            // is the Ramsar one.
            val ramsar = gm.tileOverlays[1]

            // Layers stay checked: switching SAC off removes only its overlay.
            d = dialog()
            // Reopened, the dialog keeps the applied choices: positions 1 and 3 are on.
            assertEquals(listOf(false, true, false, true), switches(d).take(4).map { it.isChecked })
            switches(d)[1].performClick()
            press(d, DialogInterface.BUTTON_POSITIVE)
            assertEquals(listOf(ramsar), gm.tileOverlays)

            // Each tile names its layer and its bounding box in EPSG:3857 metres: minX,minY,maxX,maxY.
            val tiles = ramsar.options.tileProvider as UrlTileProvider
            fun bbox(x: Int, y: Int, zoom: Int) = tiles.getTileUrl(x, y, zoom).toString().substringAfter("BBOX=").substringBefore("&")
            // The layer name is URL-encoded, its space written as %20, and LAYERS is the last
            // parameter.
            assertTrue(tiles.getTileUrl(0, 0, 0).toString().endsWith("&LAYERS=Ramsar%20sites"))
            // At zoom 0 the one tile spans the whole Web Mercator square, ±20037508.342789 metres
            // on both axes.
            assertEquals("-20037508.342789,-20037508.342789,20037508.342789,20037508.342789", bbox(0, 0, 0))
            // At zoom 1 tile (0,0) is the north-west quadrant: x from -20037508 to 0 and y from 0
            // to 20037508, since tile y counts down from the north.
            assertEquals("-20037508.342789,0.000000,0.000000,20037508.342789", bbox(0, 0, 1))
            // At zoom 2 each tile is 10018754.171395 m wide; x 3 spans 10018754 to 20037508, and y
            // 1 spans 20037508 − 10018754 = 10018754 down to 0.
            assertEquals("10018754.171395,0.000000,20037508.342789,10018754.171395", bbox(3, 1, 2))
            // The zoom 7 tile over Lisbon (x 60, y 49) holds its point (-1017382, 4681971).
            val lisbon = bbox(60, 49, 7).split(",").map { it.toDouble() }
            // At zoom 7 a tile is about 313086 m wide: x 60 spans about -1252344 to -939258, and y
            // 49 spans about 4383205 to 4696291, which contain the point.
            assertTrue(lisbon.toString(), lisbon[0] < -1017382 && -1017382 < lisbon[2] && lisbon[1] < 4681971 && 4681971 < lisbon[3])

            d = dialog()
            // The neutral button ("Repor") removes every overlay and unchecks every switch.
            press(d, DialogInterface.BUTTON_NEUTRAL)
            assertEquals(0, gm.tileOverlays.size)
            assertTrue(switches(dialog()).none { it.isChecked })
        } finally {
            Locale.setDefault(locale)
        }
    }

    @Test
    fun profileMapShowsTheUsersOwnPoints() {
        // The heron belongs to user 2, so the profile map must leave it out: only the five seed
        // latitudes are expected.
        point("""{"ID": 406, "APPROVED": true, "USERID": 2, "OPT2": "203", "LATITUDE": "38.7500", "LONGITUDE": "-9.1000", "TITLE": {"pt": "Garça", "en": "Heron"}}""")
        syncFromLauncher()
        loginSeedUser()
        // Set before the activity is built, so the simple map can centre on it instead of on the
        // first point.
        MainActivity.myCurrentLocation = Location("test").apply { latitude = 38.765; longitude = -9.095 }
        main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<View>(R.id.userimage).performClick()
        until { main.supportFragmentManager.findFragmentById(R.id.main_container) is UserRegistry }
        val profile = main.supportFragmentManager.findFragmentById(R.id.main_container) as UserRegistry
        // Page 2 of the profile's pager holds the SimpleMap.
        profile.view!!.findViewById<ViewPager>(R.id.viewpager).currentItem = 2
        val simple = profile.childFragmentManager.fragments.filterIsInstance<SimpleMap>().single()
        // Null until the inner map fragment exists and has its map, which is why the wait below
        // uses safe calls.
        fun simpleMap() = (simple.childFragmentManager.findFragmentById(R.id.map) as? SupportMapFragment)?.map
        until { simpleMap()?.let { lats(it).size } == 5 }
        val m = simpleMap()!!
        assertEquals(setOf(38.76, 38.775, 38.742, 40.322, 38.77), lats(m))
        assertEquals(LatLng(38.765, -9.095), m.camera.target)

        // The simple map takes the same marker tap, info window and species card path as the map
        // tab.
        m.markerClickListener.onMarkerClick(m.markers.first { it.options.position!!.latitude == 38.742 })
        val window = simple.view!!.findViewWithTag<View>("infoWindow")
        assertEquals(listOf("Cork oak", "A century-old cork oak in the park.", "15 Apr 2025"), texts(window))
        window.findViewById<View>(R.id.infoWindow).performClick()
        assertEquals(listOf("Plants", "Cork oak", "Quercus suber"), card())
    }
}
