/*
 * Shows points of interest from the local database as picture markers on a Google map. It adds a
 * bottom sheet of category toggles and nearby captures, and a dialog of tile overlay layers.
 * onCreateView posts OnCreateViewTask, which attaches the SupportMapFragment and asks for the map;
 * onMapReady then loads items, builds the sheet, the layer list, the markers and the camera, and
 * starts refresh, whose backoffice callbacks end in RefreshResponseListener repeating that
 * rebuild. The shared state is items (the points meant to be on screen), markerMap (which ties
 * each drawn marker to its point), itemsByCategory and tilesMap for overlays. The location client
 * connects in onResume and disconnects in onPause; each fix rewrites point distances in the
 * database off the main thread and redraws the nearby row.
 */
package pt.aldalor.nature_benefits.map.historyMap

import android.Manifest
import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.location.Location
import android.os.AsyncTask
import android.os.Bundle
import android.os.Handler
import android.support.design.widget.BottomSheetBehavior
import android.support.v4.app.ActivityCompat
import android.support.v4.app.Fragment
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.LinearInterpolator
import android.view.animation.RotateAnimation
import android.widget.ExpandableListView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.common.api.ResultCallback
import com.google.android.gms.location.LocationListener
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsRequest
import com.google.android.gms.location.LocationSettingsResult
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.TileOverlay
import com.google.android.gms.maps.model.TileOverlayOptions

import java.sql.SQLException
import java.util.ArrayList
import java.util.HashMap

import pt.aldalor.backend.database.DBHelper
import pt.aldalor.backend.database.tables.InfoItem
import pt.aldalor.backend.database.tables.InterestPoint
import pt.aldalor.backend.services.BackOffice
import pt.aldalor.nature_benefits.App
import pt.aldalor.nature_benefits.MainActivity
import pt.aldalor.nature_benefits.R
import pt.aldalor.nature_benefits.Utils
import pt.aldalor.nature_benefits._libraries.MapBehavior
import pt.aldalor.nature_benefits.map.historyMap.TileProviderFactory.LAYERS
import pt.aldalor.nature_benefits.map.historyMap.TileProviderFactory.LAYERS_SECTIONS
import pt.aldalor.nature_benefits.map.historyMap.z_expandable_list.CustomExpandableListAdapter
import pt.aldalor.nature_benefits.map.historyMap.z_expandable_list.ExpandableListHeader
import pt.aldalor.nature_benefits.map.historyMap.z_expandable_list.LayerItem

/* ************************************************************************************************
 * CONSTANTS DECLARATION ************************************************************************ */

/* DISABLED: Pode exisitir dentro da drawer mas n e interagivel (noticias, parcerias e definicoes).
 * TAGGED: Pode ser usada livremente (mapa e conta). */
const val DISABLED = "disabled"
/**
 * Category toggles compare an icon's tag with TAGGED and treat any other tag as off, so a click on
 * such an icon adds the category's points to items.
 */
const val TAGGED = "tagged"

/**
 * The fragment is its own map-ready callback, connection callback and location listener, so this
 * is passed to getMapAsync, the client builder and requestLocationUpdates; onResult receives the
 * settings check.
 */
class HistoryMap : Fragment(), OnMapReadyCallback, GoogleApiClient.ConnectionCallbacks,
        LocationListener, ResultCallback<LocationSettingsResult> {

    /**
     * Set in onCreateView and dereferenced with !! by the map, refresh and location callbacks, so
     * those must only run while the view exists.
     */
    var rootview: View? = null
    private var db: DBHelper? = null
    /**
     * Read by RefreshListener to chain the token request into the interest point request.
     */
    var BO: BackOffice? = null
    /**
     * Attached to the map_points sheet in onCreateView; because it is lateinit, setupBottomSheet
     * and the marker click must not run before that.
     */
    private lateinit var mapBehavior: MapBehavior<View>
    private var preferences: SharedPreferences? = null
    private var userId: Int = 0

    /**
     * The points that should have markers: setItems fills it from the database, the category
     * toggles add or remove whole categories, and filterPoints makes the drawn markers match it.
     */
    var items: MutableList<InterestPoint>? = null
    /**
     * Entries are added only when Glide finishes a marker image in loadItem, so right after
     * loadItem returns a point still has no entry; filterPoints swaps in a new map rather than
     * editing this one.
     */
    private var markerMap = HashMap<Marker, InterestPoint>()
    /**
     * Keyed by the layer string the dialog returns, so addNewLayer skips a layer already drawn and
     * clearLayers can remove one by its key.
     */
    private val tilesMap = HashMap<String, TileOverlay>()

    /**
     * Rebuilt by setItems and left untouched by the toggles, so a category removed from items can
     * be added back from here.
     */
    private var itemsByCategory = HashMap<String, MutableList<InterestPoint>>()

    /**
     * Balanced-power updates every 90 s and never faster than every 60 s; the same request feeds
     * both the settings check and startLocationUpdates.
     */
    private val REQUEST = LocationRequest.create()
            .setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY)
            .setInterval(90000)
            .setFastestInterval(60000)

    /**
     * Built in onCreate; onPause and onResume use it with !!, relying on onCreate having run
     * first.
     */
    private var googleApiClient: GoogleApiClient? = null
    private var locationSettingsRequest: LocationSettingsRequest? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        googleApiClient = GoogleApiClient.Builder(activity!!)
                .addConnectionCallbacks(this)
                .addApi(LocationServices.API)
                .build()
        // The settings request must be built before the check runs, because the check passes
        // locationSettingsRequest. The result is delivered to onResult.
        buildLocationSettingsRequest()
        checkLocationSettings()
    }

    /**
     * Null until onMapReady; every marker, overlay and camera call uses !!, so they only work
     * after the map is ready.
     */
    var mMap: GoogleMap? = null
    /**
     * The container that holds the SupportMapFragment; info windows are added to and removed from
     * it as child views, which requires it to be a ViewGroup.
     */
    private var map: View? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        rootview = inflater.inflate(R.layout.activity_maps, container, false)

        map = rootview!!.findViewById(R.id.map)
        // The runnable runs on the main looper after 50 ms, so the map fragment is set up only
        // after this method has returned the layout.
        Handler().postDelayed(OnCreateViewTask(this), 50)

        map = rootview!!.findViewById(R.id.map)
        // Assigned here, before onMapReady can call setupBottomSheet.
        mapBehavior = MapBehavior.from<View>(rootview!!.findViewById(R.id.map_points))

        preferences = App.instance.preferences
        //esconder window
        preferences!!.edit().putBoolean("WINDOW_VISIBLE", false).apply()
        BO = App.instance.backOffice
        userId = preferences!!.getInt("UserId", -1)

        val refreshButton = rootview!!.findViewById<ImageView>(R.id.refresh)
        // When offline, the toast is shown and clearAnimation stops any spin left on the icon;
        // when online, refresh starts the spin and the backoffice chain.
        refreshButton.setOnClickListener {
            if (Utils.isOnline(activity!!))
                refresh()
            else {
                Toast.makeText(activity!!, getString(R.string.no_internet), Toast.LENGTH_SHORT).show()
                refreshButton.clearAnimation()
            }
        }

        Utils.checkLocationPermissions(this)

        return rootview
    }

    /**
     * The order matters: setItems must fill items and itemsByCategory before setupBottomSheet and
     * setupLayout read them, and refresh runs last so the server reply rebuilds the same views.
     */
    override fun onMapReady(googleMap: GoogleMap) {
        mMap = googleMap
        // Turned back on by setupGoogleMapsButtons when fine location is granted.
        mMap!!.uiSettings.isMyLocationButtonEnabled = false
        mMap!!.uiSettings.isCompassEnabled = false
        setupGoogleMapsButtons()

        // Taken from App once and kept for later setItems calls.
        if (db == null)
            db = App.instance?.database

        setItems()

        setupBottomSheet(rootview!!)
        setupLayout()
        refresh()
    }

    /**
     * Updates are removed and the client disconnected only when it is connected; onResume connects
     * again.
     */
    override fun onPause() {
        super.onPause()
        if (googleApiClient!!.isConnected) {
            LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, this)
            googleApiClient!!.disconnect()
        }
    }

    @SuppressLint("MissingPermission")
    override fun onResume() {
        super.onResume()
        googleApiClient!!.connect()
        // connect() returns before the connection is made; when the client is not connected yet,
        // onConnected starts the updates instead.
        if (googleApiClient!!.isConnected) {
            startLocationUpdates()
        }
    }

    private fun buildLocationSettingsRequest() {
        val builder = LocationSettingsRequest.Builder()
        builder.addLocationRequest(REQUEST)
        locationSettingsRequest = builder.build()
    }

    /**
     * Runs from onCreate, before onResume has called connect().
     */
    private fun checkLocationSettings() {
        val result = LocationServices.SettingsApi.checkLocationSettings(
                googleApiClient, locationSettingsRequest)
        result.setResultCallback(this)
    }

    /**
     * Without fine location permission nothing is requested; the request's status goes to
     * StartLocationUpdatesCallback, which only logs it.
     */
    private fun startLocationUpdates() {
        if (ActivityCompat.checkSelfPermission(activity!!, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
            LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, REQUEST, this).setResultCallback(StartLocationUpdatesCallback)
    }

    /**
     * The icon spins until RefreshResponseListener or the offline branch clears it; getToken
     * passes its reply to RefreshListener, which asks for interest points and ends in
     * RefreshResponseListener.
     */
    private fun refresh() {
        // The pivot is at half the view's width and height, so the icon turns about its centre,
        // one turn per second, with no end until it is cleared.
        val animation = RotateAnimation(0.0f, 360.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f)
        animation.duration = 1000
        animation.repeatCount = Animation.INFINITE
        animation.repeatMode = Animation.INFINITE
        animation.interpolator = LinearInterpolator()
        rootview!!.findViewById<ImageView>(R.id.refresh).startAnimation(animation)

        BO!!.getToken(RefreshListener(this@HistoryMap))
    }

    /**
     * Replaces items with db.getPOIs(0) and groups the points by the subcategory title of the
     * InfoItem whose id is the point's option2. For example, points with option2 "12" and "15"
     * whose info items both sit under "AVES" give itemsByCategory["AVES"] = [p12, p15]. A null or
     * non-numeric option2 throws inside the try and is only printed, and an unmatched id yields
     * null; either way the point stays in items but joins no category.
     */
    internal fun setItems() {
        items = db!!.getPOIs(0)
        itemsByCategory.clear()
        for (point in items!!) {
            try {
                val item = App.instance.database.infoDao.queryForId(Integer.parseInt(point.option2!!))
                if (item != null) {
                    // The first point of a title creates its list; later points append to it.
                    if (itemsByCategory.containsKey(item.subCategoryItem.title) && itemsByCategory[item.subCategoryItem.title] != null)
                        itemsByCategory[item.subCategoryItem.title]!!.add(point)
                    else itemsByCategory[item.subCategoryItem.title] = mutableListOf(point)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Shows the sheet only when items is not empty and wires the expand/collapse toggle and the
     * nearby row. For each category, it hides the button when the category has no points, and
     * otherwise lets a click switch that category's points in or out of items before filterPoints
     * redraws.
     */
    internal fun setupBottomSheet(rootView: View) {
        if (!items!!.isEmpty())
            rootView.findViewById<View>(R.id.map_points).visibility = View.VISIBLE
        else rootView.findViewById<View>(R.id.map_points).visibility = View.GONE

        // The state is set on every call, so a refresh collapses a sheet the user had expanded.
        rootView.findViewById<View>(R.id.check_pois).let { checkPois ->
            mapBehavior.state = BottomSheetBehavior.STATE_COLLAPSED

            checkPois.setOnClickListener {
                // toggle between expanded and collapsed
                if (mapBehavior.state == BottomSheetBehavior.STATE_EXPANDED) {
                    mapBehavior.state = BottomSheetBehavior.STATE_COLLAPSED
                } else mapBehavior.state = BottomSheetBehavior.STATE_EXPANDED
            }
        }

        setupNearPoints(rootView)

        var anfibio = rootView.findViewById<ImageView>(R.id.anfibio)
        checkAvailability(anfibio, "ANFIBIOS")
        rootView.findViewById<LinearLayout>(R.id.anfibiossbt).setOnClickListener {
            // data is null when no point of that category exists, though checkAvailability has
            // already hidden the button in that case.
            itemsByCategory["ANFIBIOS"].let { data ->
                if (data == null)
                    Toast.makeText(activity!!, R.string.no_captures_availables, Toast.LENGTH_SHORT).show()
                else {
                    // Each of the five category blocks follows this pattern with its own key, icon
                    // and drawable.
                    if (anfibio.tag == TAGGED) {
                        anfibio.setBackgroundResource(R.drawable.xml_disabled)
                        anfibio.tag = DISABLED
                        // removeAll drops every element equal to one in data.
                        items!!.removeAll(data)
                    } else {
                        anfibio.setBackgroundResource(R.drawable.xml_anfibios)
                        anfibio.tag = TAGGED
                        items!!.addAll(data)
                    }
                    filterPoints()
                }
            }
        }

        var ave = rootView.findViewById<ImageView>(R.id.ave)
        checkAvailability(ave, "AVES")
        rootView.findViewById<LinearLayout>(R.id.avesbt).setOnClickListener {
            itemsByCategory["AVES"].let { data ->
                if (data == null)
                    Toast.makeText(activity!!, R.string.no_captures_availables, Toast.LENGTH_SHORT).show()
                else {
                    // Example: with ave tagged, a click removes every AVES point from items, greys
                    // the icon and sets DISABLED, and filterPoints deletes those markers; the next
                    // click adds the points back and loads their markers.
                    if (ave.tag == TAGGED) {
                        ave.setBackgroundResource(R.drawable.xml_disabled)
                        ave.tag = DISABLED
                        items!!.removeAll(data)
                    } else {
                        ave.setBackgroundResource(R.drawable.xml_aves)
                        ave.tag = TAGGED
                        items!!.addAll(data)
                    }
                    filterPoints()
                }
            }
        }

        var mamifero = rootView.findViewById<ImageView>(R.id.mamifero)
        checkAvailability(mamifero, "MAMIFEROS")
        rootView.findViewById<LinearLayout>(R.id.mamiferosbt).setOnClickListener {
            itemsByCategory["MAMIFEROS"].let { data ->
                if (data == null)
                    Toast.makeText(activity!!, R.string.no_captures_availables, Toast.LENGTH_SHORT).show()
                else {
                    if (mamifero.tag == TAGGED) {
                        mamifero.setBackgroundResource(R.drawable.xml_disabled)
                        mamifero.tag = DISABLED
                        items!!.removeAll(data)
                    } else {
                        mamifero.setBackgroundResource(R.drawable.xml_mamiferos)
                        mamifero.tag = TAGGED
                        items!!.addAll(data)
                    }
                    filterPoints()
                }
            }
        }

        var reptil = rootView.findViewById<ImageView>(R.id.reptil)
        checkAvailability(reptil, "REPTEIS")
        rootView.findViewById<LinearLayout>(R.id.repteisbt).setOnClickListener {
            itemsByCategory["REPTEIS"].let { data ->
                if (data == null)
                    Toast.makeText(activity!!, R.string.no_captures_availables, Toast.LENGTH_SHORT).show()
                else {
                    if (reptil.tag == TAGGED) {
                        reptil.setBackgroundResource(R.drawable.xml_disabled)
                        reptil.tag = DISABLED
                        items!!.removeAll(data)
                    } else {
                        reptil.setBackgroundResource(R.drawable.xml_repteis)
                        reptil.tag = TAGGED
                        items!!.addAll(data)
                    }
                    filterPoints()
                }
            }
        }

        var planta = rootView.findViewById<ImageView>(R.id.planta)
        checkAvailability(planta, "PLANTAS")
        rootView.findViewById<LinearLayout>(R.id.plantassbt).setOnClickListener {
            itemsByCategory["PLANTAS"].let { data ->
                if (data == null)
                    // Plants differ only here: an absent category shows comming_soon instead of
                    // no_captures_availables.
                    Toast.makeText(activity!!, R.string.comming_soon, Toast.LENGTH_SHORT).show()
                else {
                    if (planta.tag == TAGGED) {
                        planta.setBackgroundResource(R.drawable.xml_disabled)
                        planta.tag = DISABLED
                        items!!.removeAll(data)
                    } else {
                        planta.setBackgroundResource(R.drawable.xml_plantas)
                        planta.tag = TAGGED
                        items!!.addAll(data)
                    }
                    filterPoints()
                }
            }
        }
    }

    /**
     * Hides the icon's parent LinearLayout, the clickable row, when the category is missing or its
     * list is empty; the cast requires the icon to sit directly in a LinearLayout.
     */
    private fun checkAvailability(imageView: ImageView, subcatName: String) {
        if (!itemsByCategory.containsKey(subcatName) || itemsByCategory.containsKey(subcatName) && itemsByCategory[subcatName]!!.isEmpty()) {
            (imageView.parent as LinearLayout).visibility = View.GONE
        } else (imageView.parent as LinearLayout).visibility = View.VISIBLE
    }

    /**
     * Fills up to five slots, item1 to item5, from getNearestPOIs(5000, 5), which is queried only
     * when MainActivity holds a current location; otherwise the list stays empty and the whole row
     * is hidden. Every slot is first cleared and made invisible, so with three results slots 1 to
     * 3 show images and slots 4 and 5 stay hidden.
     */
    private fun setupNearPoints(rootView: View) {
        var last5Items: MutableList<InterestPoint> = ArrayList()
        if (MainActivity.myCurrentLocation != null)
            last5Items = App.instance.database.getNearestPOIs(5000, 5)

        // Glide's clear cancels any pending load into the slot and drops its image, so a later
        // call never shows a picture from an earlier one.
        Glide.with(activity!!).clear(rootView.findViewById<ImageView>(R.id.item1))
        Glide.with(activity!!).clear(rootView.findViewById<ImageView>(R.id.item2))
        Glide.with(activity!!).clear(rootView.findViewById<ImageView>(R.id.item3))
        Glide.with(activity!!).clear(rootView.findViewById<ImageView>(R.id.item4))
        Glide.with(activity!!).clear(rootView.findViewById<ImageView>(R.id.item5))

        rootView.findViewById<ImageView>(R.id.item1).visibility = View.INVISIBLE
        rootView.findViewById<ImageView>(R.id.item2).visibility = View.INVISIBLE
        rootView.findViewById<ImageView>(R.id.item3).visibility = View.INVISIBLE
        rootView.findViewById<ImageView>(R.id.item4).visibility = View.INVISIBLE
        rootView.findViewById<ImageView>(R.id.item5).visibility = View.INVISIBLE

        if (!last5Items.isEmpty()) {
            rootView.findViewById<TextView>(R.id.items_around).visibility = View.VISIBLE
            rootView.findViewById<LinearLayout>(R.id.items_around_parent).visibility = View.VISIBLE

            val options = RequestOptions()
                    .placeholder(R.drawable.image_not_found)

            val item = last5Items[0]
            // The URL is captured once and used both for the thumbnail and for the popup on click.
            val imageSourceLink = App.instance.database.lookupFirstImageFor(item)!!.sourceLink
            Glide.with(activity!!).load(imageSourceLink)
                    .apply(options)
                    .into(rootView.findViewById<ImageView>(R.id.item1))
            rootView.findViewById<ImageView>(R.id.item1).visibility = View.VISIBLE
            rootView.findViewById<ImageView>(R.id.item1).setOnClickListener {
                // The InfoItem is looked up from option2 when the slot is clicked, not when the
                // row is built.
                val poiInfo: InfoItem = App.instance.database.infoDao.queryForId(Integer.parseInt(item.option2!!)) as InfoItem
                Utils.showCapturePopup(activity!!, imageSourceLink, poiInfo, false)
            }

            if (last5Items.size > 1) {
                val item2 = last5Items[1]
                val imageSourceLink2 = App.instance.database.lookupFirstImageFor(item2)!!.sourceLink
                Glide.with(activity!!).load(imageSourceLink2)
                        .apply(options)
                        .into(rootView.findViewById<ImageView>(R.id.item2))
                rootView.findViewById<ImageView>(R.id.item2).visibility = View.VISIBLE
                rootView.findViewById<ImageView>(R.id.item2).setOnClickListener {
                    val poiInfo: InfoItem = App.instance.database.infoDao.queryForId(Integer.parseInt(item2.option2!!)) as InfoItem
                    Utils.showCapturePopup(activity!!, imageSourceLink2, poiInfo, false)
                }
            }

            if (last5Items.size > 2) {
                val item3 = last5Items[2]
                val imageSourceLink3 = App.instance.database.lookupFirstImageFor(item3)!!.sourceLink
                Glide.with(activity!!).load(imageSourceLink3)
                        .apply(options)
                        .into(rootView.findViewById<ImageView>(R.id.item3))
                rootView.findViewById<ImageView>(R.id.item3).visibility = View.VISIBLE
                rootView.findViewById<ImageView>(R.id.item3).setOnClickListener {
                    val poiInfo: InfoItem = App.instance.database.infoDao.queryForId(Integer.parseInt(item3.option2!!)) as InfoItem
                    Utils.showCapturePopup(activity!!, imageSourceLink3, poiInfo, false)
                }
            }

            if (last5Items.size > 3) {
                val item4 = last5Items[3]
                val imageSourceLink4 = App.instance.database.lookupFirstImageFor(item4)!!.sourceLink
                Glide.with(activity!!).load(imageSourceLink4)
                        .apply(options)
                        .into(rootView.findViewById<ImageView>(R.id.item4))
                rootView.findViewById<ImageView>(R.id.item4).visibility = View.VISIBLE
                rootView.findViewById<ImageView>(R.id.item4).setOnClickListener {
                    val poiInfo: InfoItem = App.instance.database.infoDao.queryForId(Integer.parseInt(item4.option2!!)) as InfoItem
                    Utils.showCapturePopup(activity!!, imageSourceLink4, poiInfo, false)
                }
            }

            if (last5Items.size > 4) {
                val item5 = last5Items[4]
                val imageSourceLink5 = App.instance.database.lookupFirstImageFor(item5)!!.sourceLink
                Glide.with(activity!!).load(imageSourceLink5)
                        .apply(options)
                        .into(rootView.findViewById<ImageView>(R.id.item5))
                rootView.findViewById<ImageView>(R.id.item5).visibility = View.VISIBLE
                rootView.findViewById<ImageView>(R.id.item5).setOnClickListener {
                    val poiInfo: InfoItem = App.instance.database.infoDao.queryForId(Integer.parseInt(item5.option2!!)) as InfoItem
                    Utils.showCapturePopup(activity!!, imageSourceLink5, poiInfo, false)
                }
            }
        } else {
            rootView.findViewById<TextView>(R.id.items_around).visibility = View.GONE
            rootView.findViewById<LinearLayout>(R.id.items_around_parent).visibility = View.GONE
        }
    }

    /**
     * Builds the layer dialog's data: one header per LAYERS_SECTIONS value in enum order, and
     * children keyed by the same section value strings, which must match for a header to show its
     * layers. It then draws the markers and places the camera.
     */
    private fun setupLayout() {
        val dataHeader = ArrayList<ExpandableListHeader>()
        val dataChild = HashMap<String, List<LayerItem>>()

        for (section in LAYERS_SECTIONS.values()) {
            val value = section.value
            dataHeader.add(ExpandableListHeader(true, value))
        }

        //classified area
        val classifiedArea = ArrayList<LayerItem>()
        classifiedArea.add(LayerItem(LAYERS.NATIONAL_NETWORK))
        classifiedArea.add(LayerItem(LAYERS.SAC))
        classifiedArea.add(LayerItem(LAYERS.SPA))
        classifiedArea.add(LayerItem(LAYERS.RAMSAR_SITES))
        classifiedArea.add(LayerItem(LAYERS.IBA))
        dataChild[LAYERS_SECTIONS.CLASSIFIED_AREA.value] = classifiedArea

        //threatened species
        val threatenedSpecies = ArrayList<LayerItem>()
        threatenedSpecies.add(LayerItem(LAYERS.THREATENED_BIRDS))
        threatenedSpecies.add(LayerItem(LAYERS.THREATENED_AMPHIBIANS))
        threatenedSpecies.add(LayerItem(LAYERS.THREATENED_REPTILES))
        threatenedSpecies.add(LayerItem(LAYERS.THREATENED_MAMMALS))
        dataChild[LAYERS_SECTIONS.THREATENED.value] = threatenedSpecies

        //iberic species
        val endemicSpecies = ArrayList<LayerItem>()
        endemicSpecies.add(LayerItem(LAYERS.ENDEMIC_REPTILE))
        dataChild[LAYERS_SECTIONS.IBERIC.value] = endemicSpecies

        //season_species
        val seasonSpecies = ArrayList<LayerItem>()
        seasonSpecies.add(LayerItem(LAYERS.CRITICAL_BIRDS_PREY))
        seasonSpecies.add(LayerItem(LAYERS.CRITICAL_BIRDS_AQUATIC))
        seasonSpecies.add(LayerItem(LAYERS.CRITICAL_BIRDS_OTHER))
        seasonSpecies.add(LayerItem(LAYERS.CRITICAL_BIRDS_STEPPARIAN))
        seasonSpecies.add(LayerItem(LAYERS.CRITICAL_MIGRATORY))
        seasonSpecies.add(LayerItem(LAYERS.BAT_SHELTERS))
        dataChild[LAYERS_SECTIONS.SEASON_SPECIES.value] = seasonSpecies

        //large_scale_matrix
        val largeScaleMatrix = ArrayList<LayerItem>()
        largeScaleMatrix.add(LayerItem(LAYERS.LARGE_LANDSCAPE))
        dataChild[LAYERS_SECTIONS.LARGE_SCALE.value] = largeScaleMatrix

        //threatened_areas
        val threatenedAreas = ArrayList<LayerItem>()
        threatenedAreas.add(LayerItem(LAYERS.PRIORITY_NATURA))
        threatenedAreas.add(LayerItem(LAYERS.PRIORITY_NATURA_2))
        threatenedAreas.add(LayerItem(LAYERS.PRIORITY_10))
        dataChild[LAYERS_SECTIONS.THREATENED_AREAS.value] = threatenedAreas

        //protection_are
        val protectionAreas = ArrayList<LayerItem>()
        protectionAreas.add(LayerItem(LAYERS.CORK_OAK))
        protectionAreas.add(LayerItem(LAYERS.AQUIFERS))
        dataChild[LAYERS_SECTIONS.PROTECTION_AREAS.value] = protectionAreas

        //erosion_prev
        val erosionPrevention = ArrayList<LayerItem>()
        erosionPrevention.add(LayerItem(LAYERS.CORK_OAK_WOODLANDS))
        erosionPrevention.add(LayerItem(LAYERS.CORK_OAK_HOLM))
        dataChild[LAYERS_SECTIONS.EROSION.value] = erosionPrevention

        //carbon_storage
        val carbonStorage = ArrayList<LayerItem>()
        carbonStorage.add(LayerItem(LAYERS.CARBON_WOODLANDS))
        carbonStorage.add(LayerItem(LAYERS.CARBON_HOLM))
        carbonStorage.add(LayerItem(LAYERS.CORK_OAK_STORED_WOODLANDS))
        carbonStorage.add(LayerItem(LAYERS.CORK_OAK_STORED_WOODLANDS_2))
        carbonStorage.add(LayerItem(LAYERS.TOTAL_CARBON))
        dataChild[LAYERS_SECTIONS.CARBON.value] = carbonStorage

        // One adapter is passed to every dialog this fragment opens, so the dialog reopens with
        // whatever state the adapter holds.
        val listAdapter = CustomExpandableListAdapter(activity, dataHeader, dataChild)
        rootview!!.findViewById<ImageView>(R.id.layers_button).setOnClickListener { _ -> setLayersList(listAdapter) }

        // The camera target is chosen in this order: the location stored in MainActivity, then the
        // first item, then the map's own location, and otherwise a fixed point at zoom 7. Any
        // exception, such as an unparsable coordinate, is only logged.
        try {
            setupPointsOfInterest()

            val myCurrentLocation = MainActivity.myCurrentLocation
            if (myCurrentLocation != null) {
                mMap!!.moveCamera(CameraUpdateFactory.newLatLngZoom(LatLng(myCurrentLocation.latitude, myCurrentLocation.longitude), ZOOM.toFloat()))
            } else if (items!!.size > 0) {
                mMap!!.moveCamera(CameraUpdateFactory.newLatLngZoom(
                        LatLng(java.lang.Double.parseDouble(items!![0].latitude), java.lang.Double.parseDouble(items!![0].longitude)), ZOOM.toFloat()))
            } else if (mMap!!.myLocation != null) {
                mMap!!.moveCamera(CameraUpdateFactory.newLatLngZoom(
                        LatLng(mMap!!.myLocation.latitude, mMap!!.myLocation.longitude), ZOOM.toFloat()))
            } else mMap!!.moveCamera(CameraUpdateFactory.newLatLngZoom(LatLng(39.4322341, -8.1664325), 7f))

        } catch (e: Exception) {
            Log.w("POIMAP", "Entrou na excepção. Vou mostrar o erro showErrorDialog()")
        }
    }

    /**
     * Removes the tagged info window from the map container if one is there, clears
     * WINDOW_VISIBLE, and makes the first hidden marker it finds visible again, stopping after
     * that one.
     */
    fun hideWindowsMarker() {
        if (map!!.findViewWithTag<View>("infoWindow") != null) {
            (map as ViewGroup).removeView(map!!.findViewWithTag("infoWindow"))
            preferences!!.edit().putBoolean("WINDOW_VISIBLE", false).apply()

            for (marker in markerMap.keys) {
                if (!marker.isVisible) {
                    marker.isVisible = true
                    return
                }
            }
        }
    }

    @Synchronized
    private fun filterPoints() {
        val newMarkerMap = HashMap<Marker, InterestPoint>()
        for (marker in markerMap.keys) {
            // contains compares points with InterestPoint's equals.
            if (!items!!.contains(markerMap[marker]))
                marker.remove()
            else newMarkerMap[marker] = markerMap[marker]!!
        }
        markerMap = newMarkerMap

        for (point in items!!) {
            if (!markerMap.values.contains(point)) {
                loadItem(point)
            }
        }
    }

    /**
     * Removes every drawn marker, then loads one per item; the click listener is set again on each
     * call and collapses the sheet before opening the point's info window.
     */
    internal fun setupPointsOfInterest() {
        for (marker in markerMap.keys) {
            marker.remove()
        }
        markerMap.clear()

        for (i in items!!.indices) {
            val item = items!![i]
            loadItem(item)
        }
        mMap!!.setOnMarkerClickListener { marker ->
            mapBehavior.state = BottomSheetBehavior.STATE_COLLAPSED
            val item = markerMap[marker]
            showInfoWindow(item!!)

            //return false para centrar o mapa ao marker
            false
        }
    }

    /**
     * Loads item.marker as a square, centre-cropped bitmap whose side comes from Utils.dpToPx(45,
     * ...), and adds a marker with it as the icon; if the load fails, a marker without that icon
     * is added instead. Both paths put the marker into markerMap only when Glide calls back.
     */
    private fun loadItem(item: InterestPoint) {
        val pixelPerfectSize = Utils.dpToPx(45, activity)
        Glide.with(activity!!).asBitmap()
                .load(item.marker)
                .apply(RequestOptions()
                        .override(pixelPerfectSize, pixelPerfectSize)
                        .centerCrop()
                        .placeholder(R.drawable.image_not_found)
                )
                .into(object : SimpleTarget<Bitmap>() {
                    override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                        // create marker
                        val marker = mMap!!.addMarker(MarkerOptions()
                                .position(LatLng(java.lang.Double.parseDouble(item.latitude), java.lang.Double.parseDouble(item.longitude)))
                                .icon(BitmapDescriptorFactory.fromBitmap(resource)))
                        markerMap[marker] = item
                    }

                    override fun onLoadFailed(errorDrawable: Drawable?) {
                        super.onLoadFailed(errorDrawable)

                        // create marker
                        val marker = mMap!!.addMarker(MarkerOptions()
                                .position(LatLng(java.lang.Double.parseDouble(item.latitude), java.lang.Double.parseDouble(item.longitude))))
                        markerMap[marker] = item
                    }
                })
    }

    /**
     * layerType is a key from filterLayers; TileProviderFactory turns it into a URL and a tile
     * provider, and a layer already in tilesMap is not added twice.
     */
    private fun addNewLayer(layerType: String) {
        if (!tilesMap.containsKey(layerType)) {
            val tileProvider = TileProviderFactory.getTileProvider(TileProviderFactory.getURLByLayers(layerType))
            val tileOverlayOptions = TileOverlayOptions().tileProvider(tileProvider)
            tilesMap[layerType] = mMap!!.addTileOverlay(tileOverlayOptions)
        }
    }

    /**
     * Inflates the info window and tags it "infoWindow" so hideWindowsMarker can find it. It fills
     * in the title, description and date, loads the first image, and adds the window to the map
     * container. Clicking it opens the capture popup, or an error toast when no InfoItem is found;
     * touching outsideView removes it. An exception reaching the outer catch skips addView, so no
     * window is shown.
     */
    private fun showInfoWindow(item: InterestPoint) {
        try {
            preferences!!.edit().putBoolean("WINDOW_VISIBLE", true).apply()
            val inflater = activity!!.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            val vi = inflater.inflate(R.layout.poi_info_window_marker, null)
            vi.tag = "infoWindow"
            vi.findViewById<TextView>(R.id.titletop).text = item.title
            vi.findViewById<TextView>(R.id.description_).text = item.description
            vi.findViewById<TextView>(R.id.date).text = item.formatedDate

            val img = vi.findViewById<ImageView>(R.id.imageView1)

            try {
                // Only SQLException is caught here; other failures fall through to the outer
                // catch.
                Glide.with(this).load(App.instance?.database?.lookupFirstImageFor(item)!!.sourceLink)
                        .apply(RequestOptions()
                                .centerCrop()
                                .placeholder(R.drawable.image_not_found)).into(img)
            } catch (e: SQLException) {
                e.printStackTrace();
            }
            var parent = vi.findViewById<View>(R.id.infoWindow)
            parent.setOnClickListener {
                try {
                    val image = App.instance?.database?.lookupFirstImageFor(item)
                    val poiInfo: InfoItem? = App.instance?.database?.infoDao?.queryForId(Integer.parseInt(item.option2!!))
                    poiInfo?.let { info -> Utils.showCapturePopup(activity!!, image!!.sourceLink, info, false) }
                            ?: Toast.makeText(activity, getString(R.string.error), Toast.LENGTH_SHORT).show()
                } catch(e: SQLException) {
                    e.printStackTrace()
                }
            }

            // Returning false leaves the touch unconsumed, so the view's own touch handling still
            // runs; the window closes on the first touch event of any kind.
            vi.findViewById<View>(R.id.outsideView).setOnTouchListener { v, ev ->
                (map as ViewGroup).removeView(vi)
                preferences!!.edit().putBoolean("WINDOW_VISIBLE", false).apply()
                false
            }

            (map as ViewGroup).addView(vi)

        } catch (e: Exception) {
            e.printStackTrace();
        }
    }

    /**
     * Moves the built-in location button by clearing its ALIGN_PARENT_TOP rule and setting margins
     * of 110 dp on top and 10 dp on the right and bottom. Any failure is ignored, and because the
     * toolbar is switched off inside the same try, a failed lookup leaves the toolbar as it was.
     */
    private fun setupGoogleMapsButtons() {
        val margin = Utils.dpToPx(10, activity)
        try {
            // the map's built-in "my location" button has view id 2
            val locationButton = (map!!.parent as View).findViewById<View>(Integer.parseInt("2"))
            var rlp: RelativeLayout.LayoutParams = locationButton.layoutParams as RelativeLayout.LayoutParams
            rlp.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0)
            rlp.setMargins(0, Utils.dpToPx(110, activity), margin, margin)
            mMap!!.uiSettings.isMapToolbarEnabled = false
        } catch (ignored: Exception) {
        }

        // The my-location layer and button are turned on only when fine location is granted.
        if (ActivityCompat.checkSelfPermission(activity!!, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            mMap!!.isMyLocationEnabled = true
            mMap!!.uiSettings.isMyLocationButtonEnabled = true
        }
    }

    /**
     * Shows the layer list with every group expanded. Apply keeps overlays only for checked layers
     * and adds the missing ones: for example, drawn {A, B} with checked [B, C] removes A, keeps B
     * and adds C. Reset clears the adapter and removes every overlay; Cancel changes nothing.
     */
    private fun setLayersList(listAdapter: CustomExpandableListAdapter) {
        val alertLayout = layoutInflater.inflate(R.layout.expandable_list, null)
        val listView = alertLayout.findViewById<ExpandableListView>(R.id.expandable_list)

        listView.setAdapter(listAdapter)

        for (i in 0 until listAdapter.groupCount) {
            listView.expandGroup(i)
        }

        val alertDialog = AlertDialog.Builder(activity)

        alertDialog.setTitle(getString(R.string.layers_dialog))
                .setView(alertLayout)
                .setPositiveButton(getString(R.string.apply_filter)) { _, _ ->
                    val layers = filterLayers(listAdapter)
                    clearLayers(layers)

                    for (s in layers) {
                        addNewLayer(s)
                    }
                }.setNeutralButton(getString(R.string.reset)) { _, _ ->
                    listAdapter.clear()
                    for (s in tilesMap.keys) {
                        tilesMap[s]!!.remove()
                    }
                    tilesMap.clear()
                }.setNegativeButton(getString(R.string.cancelar), null)

        val dialog = alertDialog.create()
        // With a null window background, only the inflated layout's own background shows.
        dialog.window!!.setBackgroundDrawable(null)
        dialog.show()
    }

    /**
     * Removes each overlay whose key is not in layers, then drops those keys; trimming the keys
     * after the loop keeps tilesMap from changing while it is being iterated.
     */
    private fun clearLayers(layers: List<String>) {
        for (s in tilesMap.keys)
            if (!layers.contains(s))
                tilesMap[s]!!.remove()
        tilesMap.keys.retainAll(layers)
    }

    /**
     * Returns the url of every checked item in adapter order; an empty result makes Apply remove
     * all overlays.
     */
    private fun filterLayers(layersAdapter: CustomExpandableListAdapter): List<String> {

        val checked_layers = ArrayList<String>()
        for (item in layersAdapter.data) {
            if (item.isChecked)
                checked_layers.add(item.url)
        }

        return checked_layers
    }

    /**
     * Reached after connect() in onResume; starts updates when fine location is granted, and any
     * failure is only printed.
     */
    override fun onConnected(bundle: Bundle?) {
        try {
            if (ActivityCompat.checkSelfPermission(activity!!, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
                startLocationUpdates()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onConnectionSuspended(cause: Int) {

    }

    /**
     * Stores the fix in MainActivity.myCurrentLocation, which setupNearPoints and setupLayout
     * read. It then writes each point's distance to that fix into the database in the background,
     * and rebuilds the nearby row back on the main thread. A point with a bad coordinate is
     * skipped and the rest continue.
     */
    @SuppressLint("StaticFieldLeak")
    override fun onLocationChanged(location: Location?) {
        Log.d("location", "changed")
        MainActivity.myCurrentLocation = location
        object : AsyncTask<Void, Void, Void>() {
            override fun doInBackground(vararg params: Void): Void? {
                try {
                    val pointsArrayList = App.instance.database
                            .interestPointsDao.queryForAll()

                    for (point in pointsArrayList) {
                        try {
                            // The title only fills the provider name the Location constructor
                            // takes; the coordinates are what the distance uses.
                            val startPoint = Location(point.title)
                            startPoint.latitude = java.lang.Double.parseDouble(point.latitude!!)
                            startPoint.longitude = java.lang.Double.parseDouble(point.longitude!!)
                            // distanceTo returns metres as a Float, which is stored as a Double.
                            point.setDistance(startPoint.distanceTo(location).toDouble())
                            App.instance.database.interestPointsDao.update(point)
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }

                    }
                } catch (e: SQLException) {
                    e.printStackTrace()
                }

                return null
            }

            override fun onPostExecute(aVoid: Void?) {
                // Runs on the main thread and needs rootview, so the fragment's view must still
                // exist.
                this@HistoryMap.setupNearPoints(rootview!!)
            }
        }.execute()
    }

    /**
     * The settings check result arrives here and is ignored.
     */
    override fun onResult(locationSettingsResult: LocationSettingsResult) {

    }

    /**
     * Zoom 15 is shared with RefreshResponseListener; setupLayout's fixed fallback uses 7 instead.
     */
    companion object {
        internal var ZOOM = 15
    }
}
