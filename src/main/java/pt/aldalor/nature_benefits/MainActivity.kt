/*
 * Hosts the app's fragments in main_container, switches top-level screens from the bottom
 * navigation bar, and opens detail screens for ids carried in launch or notification intents.
 * Detail screens are stacked with performTransaction, and onBackPressed unwinds them with
 * per-screen rules. Photo capture runs in a fixed order: checkCameraAndLocationPermissions, then
 * onRequestPermissionsResult, then startGPSTracking, which may first resolve location settings
 * through onActivityResult. Next comes dispatchTakePictureIntent, and finally onActivityResult
 * hands the photo to SendCapture. myCurrentLocation and mCurrentPhotoPath carry state between
 * these steps. The "Language" preference wraps the base context, so a language change restarts the
 * app through LoadingScreen.
 */
package pt.aldalor.nature_benefits

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentSender
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.location.Location
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.provider.MediaStore
import android.support.design.widget.BottomNavigationView
import android.support.v4.app.ActivityCompat
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.content.ContextCompat
import android.support.v4.content.FileProvider
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.util.Log
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.Toast

import com.google.android.gms.common.api.ResolvableApiException
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsRequest

import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlinx.android.synthetic.main.activity_main.*

import pt.aldalor.nature_benefits._libraries.BottomNavigationViewHelper
import pt.aldalor.nature_benefits._libraries.ContextWrapper
import pt.aldalor.nature_benefits.calendar.CalendarMain
import pt.aldalor.nature_benefits.captures.CapturesList
import pt.aldalor.nature_benefits.lists.small_rows_list.ViewPagerWithList
import pt.aldalor.nature_benefits.main_menu.MainMenu
import pt.aldalor.nature_benefits.main_menu.More
import pt.aldalor.nature_benefits.main_menu.NEWS_THEME
import pt.aldalor.nature_benefits.map.MapDetailFragment
import pt.aldalor.nature_benefits.map.Maps
import pt.aldalor.nature_benefits.social_feed.SocialFeed
import pt.aldalor.nature_benefits.user_profile.UserLogin
import pt.aldalor.nature_benefits.user_profile.UserRegistry

class MainActivity : AppCompatActivity() {

    companion object{
        /**
         * Shared by every instance through the companion. It is written by the location callback
         * and by both lastLocation listeners, and stays null until a fix arrives.
         */
        var myCurrentLocation : Location? = null
    }

    private var preferences: SharedPreferences? = null
    var mFusedLocationClient : FusedLocationProviderClient? = null
    /**
     * Both intervals are in milliseconds. They feed createLocationRequest, whose request is used
     * for continuous updates and for the settings check in startGPSTracking.
     */
    private val UPDATE_INTERVAL: Long = 10000 /* 10 secs */
    private val FASTEST_INTERVAL: Long = 2000 /* 2 sec */
    private var mLocationRequest: LocationRequest? = null
    private var mLocationCallback: LocationCallback? = null
    //Photo
    private val REQUEST_IMAGE_CAPTURE = 222
    /**
     * Marks the result of the location-settings resolution dialog, so onActivityResult can tell it
     * apart from REQUEST_IMAGE_CAPTURE.
     */
    private val REQUEST_CHECK_SETTINGS_CAPTURE = 1111
    /**
     * createImageFile sets this before the camera is launched, and onActivityResult reads it on
     * REQUEST_IMAGE_CAPTURE. It stays empty until the first capture file is created.
     */
    private var mCurrentPhotoPath: String = ""

    /**
     * Window in ms for the double back press that exits. With mBackPressed at 10000, a press at
     * 11500 exits because 10000 + 2000 > 11500, while a press at 12500 only shows the toast again.
     */
    private val TIME_INTERVAL = 2000
    private var mBackPressed: Long = 0


    override fun attachBaseContext(newBase: Context) {
        // Runs before any resources are loaded, so strings and layouts resolve in the stored
        // language, with "en" as the default. A new language only takes effect in newly created
        // activities.
        val language = App.instance.preferences.getString("Language", "en")
        val locale = Locale(language)

        val context = ContextWrapper.wrap(newBase, locale)
        super.attachBaseContext(context)
    }

    @SuppressLint("StaticFieldLeak")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // The root MainMenu is placed without a back-stack entry, so the first back press at the
        // root goes to the exit logic rather than popping it.
        supportFragmentManager
                .beginTransaction()
                .replace(R.id.main_container, MainMenu())
                .commitAllowingStateLoss()

        preferences = App.instance.preferences

        //If App was open via notification
        startDetailViewWithIntent(intent)

        // Cleared on every creation of this activity, not only the first.
        App.instance.preferences.edit().putBoolean("FIRST_TIME", false).apply()

        // The selection listener is registered further down, so this programmatic click does not
        // run its fragment replacement; MainMenu was already placed above.
        val menu = bottom_navigation.findViewById<View>(R.id.action_home)
        menu.performClick()

        //Remove animations on Menu
        BottomNavigationViewHelper.disableShiftMode(bottom_navigation)

        //Listeners
        bottom_navigation.setOnNavigationItemSelectedListener(object : BottomNavigationView.OnNavigationItemSelectedListener{


        override fun onNavigationItemSelected(item: MenuItem): Boolean {
            // Reselecting the current tab does nothing. Other tabs replace the container without
            // addToBackStack, so tab switches leave no back-stack entries.
            if (bottom_navigation.selectedItemId != item.itemId) {
                when (item.itemId) {
                    R.id.action_home -> {
                        supportFragmentManager
                                .beginTransaction()
                                .replace(R.id.main_container, MainMenu())
                                .commitAllowingStateLoss()
                    }

                    R.id.action_capture ->{
                        supportFragmentManager
                                .beginTransaction()
                                .replace(R.id.main_container, CapturesList())
                                .commitAllowingStateLoss()
                    }

                    R.id.action_map -> {
                        supportFragmentManager
                                .beginTransaction()
                                .replace(R.id.main_container, pt.aldalor.nature_benefits.map.historyMap.HistoryMap())
                                .commitAllowingStateLoss()
                    }
                }
            }
            // Returning true lets the bar show the tapped item as selected, including when it was
            // already selected.
            return true
        }
    })



        // Updates are not requested here. They start only in onActivityResult after the settings
        // dialog succeeds, and onDestroy removes them.
        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(this)
        mLocationRequest =  createLocationRequest()

        // A batch can hold several locations; after the loop only the last one remains in
        // myCurrentLocation.
        mLocationCallback = object : LocationCallback() {
            override fun onLocationResult(locationResult: LocationResult?) {
                if (locationResult == null) {
                    return
                }
                for (location in locationResult.locations) {
                    myCurrentLocation = location
                }
            }}

        userimage.setOnClickListener {
            startUserProfileFrag()
        }

        // Opens the two-item dialog for language and tutorial.
        settings!!.setOnClickListener {
            showSettingsDialog()
        }
    }

    override fun onResume() {
        super.onResume()
        // The hosted fragment's own lifecycle methods are also called directly for these types.
        // CapturesList is refreshed so its list reflects captures made while the activity was
        // away.
        val frag =  supportFragmentManager.findFragmentById(R.id.main_container)

        if(frag is MainMenu){
            frag.onResume()
        }

        if(frag is pt.aldalor.nature_benefits.WebviewSimple){
            frag.onResume()
        }

        if(frag is pt.aldalor.nature_benefits.captures.CapturesList){
            frag.refresh()
        }

        // The login and registry screens are the only ones for which the toolbar, divider and user
        // picture are left untouched.
        if (frag !is UserLogin && frag !is UserRegistry) {
            Utils.fetchUserPicture(this, userimage)
            toolbar?.visibility = View.VISIBLE
            bottom_navigation_divider?.visibility = View.VISIBLE
        }
    }

    /**
     * Forwards the pause to the hosted fragment before the activity's own super call.
     */
    override fun onPause() {
        val frag = supportFragmentManager.findFragmentById(R.id.main_container)
        if(frag is MainMenu){
            frag.onPause()
        }
        if(frag is pt.aldalor.nature_benefits.WebviewSimple){
            frag.onPause()
        }
        super.onPause()
    }

    /**
     * Uses high accuracy. The same request object drives both location updates and the settings
     * check, so changing it changes what the settings dialog asks the user to enable.
     */
    fun createLocationRequest(): LocationRequest {
        val locationRequest = LocationRequest.create()
        locationRequest.interval = UPDATE_INTERVAL
        locationRequest.fastestInterval = FASTEST_INTERVAL
        locationRequest.priority = LocationRequest.PRIORITY_HIGH_ACCURACY
        return locationRequest
    }


    /**
     * An id of -1 means the extra is absent. The info id wins over the calendar id, which wins
     * over the AR id, and each opens only if its database row exists. For example, an intent with
     * Notification_InfoId=5 (row present) and Notification_CalendarId=3 opens only the info
     * detail.
     */
    private fun startDetailViewWithIntent(intent: Intent) {

        val notificationType = intent.getStringExtra("Notification_Category")
        val notificationInfoId = intent.getIntExtra("Notification_InfoId", -1)
        val notificationCalendarId = intent.getIntExtra("Notification_CalendarId", -1)
        val arInfoId = intent.getIntExtra("AR_InfoId", -1)

        if (notificationInfoId != -1 && App.instance.database.infoDao.queryForId(notificationInfoId) != null) {
            // When the intent carries no category, the notifications label becomes the detail's
            // theme title.
            val notificationSourceTitle = notificationType ?: getString(R.string.notifications)
            startDetailViewFromIntent(senderIntentId = "id", senderIntentIdValue = notificationInfoId, type =  notificationSourceTitle)
        }

        else if (notificationCalendarId != -1 && App.instance.database.calendarDao.queryForId(notificationCalendarId) != null) {
            // A null type makes startDetailViewFromIntent pick the calendar detail fragment.
            startDetailViewFromIntent(senderIntentId = "id", senderIntentIdValue = notificationCalendarId, type = null )
        }


        else if(arInfoId != -1 && App.instance.database.interestPointsDao.queryForId(arInfoId) != null){
            // Opens the map detail fragment for the AR point, with the map label as its theme.
            val fragment = MapDetailFragment()
            val args = Bundle()
            args.putString("theme",   getString(R.string.map))
            args.putInt("id", arInfoId)
            fragment.arguments = args
            performTransaction(frag = fragment)
        }
    }


    /**
     * Pushes the news list onto the back stack; performTransaction hides the bottom bar for it.
     */
    fun goToNews() {
        val args = Bundle()
        args.putString("INFO_THEME",   NEWS_THEME)
        val fragment : ViewPagerWithList = ViewPagerWithList()
        fragment.arguments = args
        performTransaction(frag = fragment)
    }

    /**
     * Replaces the container without a back-stack entry and leaves the bottom bar's visibility as
     * it was.
     */
    fun goToCalendar() {
        supportFragmentManager.beginTransaction().replace(R.id.main_container, CalendarMain()).commitAllowingStateLoss()
    }

    fun startNewIntent(activityClass: Class<*>) {
        val intent = Intent(this,activityClass)
        startActivity(intent)
    }

    /**
     * Applies the same routing as onCreate when an already running instance receives a new intent.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        startDetailViewWithIntent(intent)

    }

    /**
     * While an AR activity instance exists, back pops the top fragment after a 500 ms delay and
     * brings that activity to the front instead of running the stack logic below.
     */
    override fun onBackPressed() {
        //Fechar AR
        if(pt.aldalor.nature_benefits._libraries.augmented_reality.ARActivity.getInstance() != null){
            Handler().postDelayed({
                supportFragmentManager.popBackStackImmediate()
            },500)

            val newIntent = Intent(this,pt.aldalor.nature_benefits._libraries.augmented_reality.ARActivity::class.java)
            newIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
            startActivity(newIntent)

        }else {
            val count = supportFragmentManager.backStackEntryCount
            // One entry left means popping reveals a fragment placed by the tabs or onCreate, so
            // the bottom bar is shown again. The revealed fragment is then resumed or refreshed by
            // hand.
            if (count == 1) {
                bottom_navigation.visibility = View.VISIBLE
                supportFragmentManager.popBackStackImmediate()


                when (val shown = supportFragmentManager.findFragmentById(R.id.main_container)) {
                    is More -> {
                        shown.onResume()
                    }

                    is pt.aldalor.nature_benefits.lists.small_rows_list.DetailFragment -> {
                        shown.onResume()
                    }

                    is pt.aldalor.nature_benefits.captures.CapturesList -> {
                        shown.refresh()
                    }
                }
                val frag = supportFragmentManager.findFragmentById(R.id.main_container)
                if (frag !is UserLogin && frag !is UserRegistry)  {
                    toolbar?.visibility = View.VISIBLE
                    bottom_navigation_divider?.visibility = View.VISIBLE
                    Utils.fetchUserPicture(this, userimage)
                    userimage.setOnClickListener{
                        startUserProfileFrag()
                    }
                }


            } else if (supportFragmentManager.backStackEntryCount == 0) {

                // With an empty stack, back first leaves capture selection mode, then closes an
                // open map marker window, and only then applies the double-press exit.
                if(supportFragmentManager.findFragmentById(R.id.main_container) is pt.aldalor.nature_benefits.captures.CapturesList) {
                    val frag = (supportFragmentManager.findFragmentById(R.id.main_container)) as pt.aldalor.nature_benefits.captures.CapturesList
                    if(frag.inSelectionMode){
                        (frag.list.adapter as pt.aldalor.nature_benefits.captures.CapturesList.RecyclerViewAdapter).exitSelectionMode()
                        return
                    }
                }

                if(supportFragmentManager.findFragmentById(R.id.main_container) is pt.aldalor.nature_benefits.map.historyMap.HistoryMap) {
                    // The "WINDOW_VISIBLE" preference flags an open marker window on the history
                    // map; back closes that window instead of leaving the screen.
                    if (preferences!!.getBoolean("WINDOW_VISIBLE", false)) {
                        (supportFragmentManager.findFragmentById(R.id.main_container) as pt.aldalor.nature_benefits.map.historyMap.HistoryMap).hideWindowsMarker()
                        return
                    }
                }

                if (mBackPressed + TIME_INTERVAL > System.currentTimeMillis()) {
                    super.onBackPressed()
                    return
                } else {
                    Toast.makeText(this, getString(R.string.press_again_to_exit), Toast.LENGTH_SHORT).show()
                    mBackPressed = System.currentTimeMillis()
                }
            }

            else if (supportFragmentManager.findFragmentById(R.id.main_container) is pt.aldalor.nature_benefits.captures.CapturesList) {
                // On a deeper stack, a CapturesList in selection mode consumes the back press;
                // otherwise the default handling pops the top entry.
                val frag = (supportFragmentManager.findFragmentById(R.id.main_container)) as pt.aldalor.nature_benefits.captures.CapturesList
                if(frag.inSelectionMode){
                    (frag.list.adapter as pt.aldalor.nature_benefits.captures.CapturesList.RecyclerViewAdapter).exitSelectionMode()
                }
                else {
                    super.onBackPressed()
                }
            }

            else {
                // For any other deeper stack, the history map's marker window is closed first.
                // Otherwise the top entry is popped, and the fragment revealed underneath is
                // resumed and its toolbar state restored.
                if(supportFragmentManager.findFragmentById(R.id.main_container) is pt.aldalor.nature_benefits.map.historyMap.HistoryMap) {
                    if (preferences!!.getBoolean("WINDOW_VISIBLE", false)) {
                        (supportFragmentManager.findFragmentById(R.id.main_container) as pt.aldalor.nature_benefits.map.historyMap.HistoryMap).hideWindowsMarker()
                        return
                    }
                }

                super.onBackPressed()

                when (val shown = supportFragmentManager.findFragmentById(R.id.main_container)) {
                    is pt.aldalor.nature_benefits.lists.small_rows_list.DetailFragment -> {
                        shown.onResume()
                    }

                    is More -> {
                        shown.onResume()
                    }

                    is SocialFeed -> {
                        shown.onResume()
                    }
                }

                val shown = supportFragmentManager.findFragmentById(R.id.main_container)
                // Recorded so the toolbar check below skips the registry screen the same way as
                // the login screen.
                val isUserRegistry = shown is UserRegistry
                if(shown is UserRegistry) {
                    shown.updateLayout()
                }



                val frag = supportFragmentManager.findFragmentById(R.id.main_container)
                if (frag !is UserLogin && !isUserRegistry)  {
                    toolbar?.visibility = View.VISIBLE
                    bottom_navigation_divider?.visibility = View.VISIBLE

                    Utils.fetchUserPicture(this, userimage)
                    userimage.setOnClickListener {
                        startUserProfileFrag()
                    }
                }
            }
        }
    }

    /**
     * Fragments are added on top of the current one and recorded on the back stack. UserRegistry
     * is tagged so startUserProfileFrag can pop it by name. The transaction is built and committed
     * on a new thread, and the bottom-bar change is posted back to the UI thread.
     */
    fun performTransaction(frag : Fragment){
        //Create the thread
        val thread = Thread(Runnable {
            val transaction = supportFragmentManager.beginTransaction()

            if(frag is UserRegistry) {
                transaction.add(R.id.main_container, frag, "UserRegistry")
                transaction.addToBackStack("UserRegistry")
            }
            else {
                transaction.add(R.id.main_container, frag)
                transaction.addToBackStack(null)
            }

            transaction.commitAllowingStateLoss()
           runOnUiThread {
              // Only MainMenu, Maps and More keep the bottom bar visible; every other pushed
              // screen hides it.
              if(frag !is MainMenu && frag !is Maps && frag !is More) {
                bottom_navigation.visibility = View.GONE
              }
               else{
                 bottom_navigation.visibility = View.VISIBLE
               }
           }
        })
        thread.start()
    }

    fun startUserProfileFrag() {
        // Pops the existing registry entry and everything above it, so at most one profile screen
        // sits on the stack. If no such entry exists, nothing is popped.
        supportFragmentManager.popBackStackImmediate("UserRegistry", FragmentManager.POP_BACK_STACK_INCLUSIVE)
        performTransaction(frag = UserRegistry())
    }

    /**
     * A null or blank type selects the calendar detail with the calendar label as its theme; any
     * other type selects the info detail titled with that type. The id is stored under the key
     * given by senderIntentId.
     */
    private fun startDetailViewFromIntent(senderIntentId : String, senderIntentIdValue : Int, type : String?) {
        val args = Bundle()
        var frag : Fragment = pt.aldalor.nature_benefits.lists.small_rows_list.InfoDetailFragment()
        if(type == null || type.isBlank()){
            frag = pt.aldalor.nature_benefits.calendar.CalendarDetailFragment()
            args.putString("theme",   getString(R.string.calendar_label))
        }
        else {
            args.putString("theme", type)
        }

        args.putInt(senderIntentId, senderIntentIdValue)
        frag.arguments = args
        performTransaction(frag = frag)
    }

    /**
     * Besides forwarding the destroy to the hosted fragment, this stops location updates and
     * removes the stored token and its date from preferences.
     */
    override fun onDestroy() {
        super.onDestroy()
        val frag = supportFragmentManager.findFragmentById(R.id.main_container)
        if(frag is MainMenu){
            frag.onDestroy()
        }
        if(frag is pt.aldalor.nature_benefits.WebviewSimple){
            frag.onDestroy()
        }

        mFusedLocationClient?.removeLocationUpdates(mLocationCallback)

        App.instance.preferences.edit().remove("MY_TOKEN").apply()
        App.instance.preferences.edit().remove("MY_TOKEN_DATE").apply()
    }

    /**
     * All permissions must be granted to continue to GPS tracking.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // Only the photo-permission request is handled. Once the check on grantResults passes, the
        // capture flow continues with the settings check.
        when(requestCode){
            PHOTO_PERMISSIONS ->{
                if(Utils.checkGrantedPermissions(grantResults)){
                    startGPSTracking()
                }
                else{
                    Toast.makeText(this, getString(R.string.permissions_needed), Toast.LENGTH_LONG).show()
                }
            }

            else -> {
                // Ignore all other requests.
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Reached after the user answers the location-settings dialog. On OK, continuous updates
        // start and the last known location decides whether the camera opens; otherwise a toast
        // explains that GPS is needed.
        if(requestCode == REQUEST_CHECK_SETTINGS_CAPTURE){
            if(resultCode == Activity.RESULT_OK){
                Log.e("GPS", "sucesso")
                // Without fine-location permission the flow stops silently here.
                if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    return
                }
                mFusedLocationClient!!.requestLocationUpdates(mLocationRequest, mLocationCallback, null)

                // lastLocation can be null when no fix is cached. In that case a non-cancelable
                // dialog is shown instead of the camera.
                mFusedLocationClient!!.lastLocation.addOnSuccessListener(this) { location ->
                    myCurrentLocation = location

                    if(myCurrentLocation != null){
                        dispatchTakePictureIntent()
                    }
                    else{
                        AlertDialog.Builder(this@MainActivity).setMessage(  getString(R.string.no_gps)).setCancelable(false).setNeutralButton(R.string.ok, null).show()
                    }
                }
            }
            else{
                Toast.makeText(this@MainActivity, getString(R.string.gps_mode), Toast.LENGTH_SHORT).show()
            }
        }

        else if(requestCode == REQUEST_IMAGE_CAPTURE){
            // On success, the path saved by createImageFile is passed to SendCapture. A cancel is
            // ignored, and any other result code shows an error toast.
            if(resultCode == Activity.RESULT_OK){
                var sendIntent = Intent(applicationContext, pt.aldalor.nature_benefits.captures.SendCapture::class.java)
                sendIntent.putExtra("PicturePath",mCurrentPhotoPath)
                startActivity(sendIntent)
            }
            else if(resultCode == Activity.RESULT_CANCELED){
                //Do Nothing;
            }
            else{
                Toast.makeText(this, getText(R.string.error), Toast.LENGTH_SHORT).show()
            }
        }


        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Only the denied permissions are requested, in one batch. For example, with the camera
     * granted but location and storage denied, a two-item array is requested. If none are denied,
     * the flow goes straight to startGPSTracking.
     */
    fun checkCameraAndLocationPermissions(){
        val permissionCamera = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
        val permissionLocation = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
        val permissionWriteExternalStorage = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)

        val permissions = ArrayList<String>()

        if(permissionCamera == PackageManager.PERMISSION_DENIED){
            permissions.add(Manifest.permission.CAMERA)
        }


        if(permissionLocation == PackageManager.PERMISSION_DENIED){
            permissions.add(Manifest.permission.ACCESS_FINE_LOCATION)
        }

        if(permissionWriteExternalStorage== PackageManager.PERMISSION_DENIED){
            permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        }


        if(permissions.size > 0){
            val permissionsArray = permissions.toTypedArray()
            ActivityCompat.requestPermissions(this,permissionsArray,PHOTO_PERMISSIONS)
        }
        else{
            startGPSTracking()
        }
    }

    /**
     * Needs mLocationRequest from onCreate. If the settings already satisfy it, the last location
     * updates point distances and opens the camera. A resolvable failure shows the system dialog,
     * whose answer returns to onActivityResult. Other failures end the flow without feedback.
     */
    private fun startGPSTracking()
    {
        val builder = LocationSettingsRequest.Builder().addLocationRequest(mLocationRequest!!)
        val client = LocationServices.getSettingsClient(this)
        val task = client.checkLocationSettings(builder.build())
        task.addOnSuccessListener(this) {
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                return@addOnSuccessListener
            }
            mFusedLocationClient!!.lastLocation.addOnSuccessListener(this@MainActivity) { location ->
                myCurrentLocation = location
                Utils.updatePointsDistance(location)
                if(myCurrentLocation != null){
                    dispatchTakePictureIntent()
                }
                else{
                    AlertDialog.Builder(this@MainActivity).setMessage(getString(R.string.no_gps)).setCancelable(false).setNeutralButton(R.string.ok, null).show()
                }
            }
        }

        task.addOnFailureListener(this) { e ->
            if (e is ResolvableApiException) {
                try {
                    // The outcome arrives in onActivityResult under
                    // REQUEST_CHECK_SETTINGS_CAPTURE.
                    e.startResolutionForResult(this@MainActivity, REQUEST_CHECK_SETTINGS_CAPTURE)
                } catch (sendEx: IntentSender.SendIntentException) {
                    sendEx.printStackTrace()
                }
            }
        }
    }



    /**
     * Does nothing when no app can handle the capture intent. The camera writes straight to the
     * FileProvider URI of the temp file, and the result returns under REQUEST_IMAGE_CAPTURE.
     */
    fun dispatchTakePictureIntent() {
        val takePictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        if (takePictureIntent.resolveActivity(packageManager) != null) {
            // Create the File where the photo should go

            var photoFile: File? = null
            try {
                photoFile = createImageFile()
            } catch (ex: IOException) {
                // Error occurred while creating the File
                ex.printStackTrace()
                Toast.makeText(this, getText(R.string.error), Toast.LENGTH_SHORT).show()
            }

            // Continue only if the File was successfully created
            if (photoFile != null) {
                // This authority string must match the provider declared for the app, or
                // getUriForFile throws.
                val photoURI = FileProvider.getUriForFile(this, "pt.aldalor.nature_benefits.fileprovider", photoFile)
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI)
                startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE)
            }
        }
    }

    /**
     * The timestamped prefix is followed by the random digits createTempFile adds, so two captures
     * in the same second still get distinct names. Setting mCurrentPhotoPath here is the side
     * effect onActivityResult relies on.
     */
    @Throws(IOException::class)
    private fun createImageFile(): File{
        // Create an image file name
        val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(Date())
        val storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES)
        val image = File.createTempFile("JPEG_${timeStamp}_", ".jpg", storageDir)

        // Save the file path
        mCurrentPhotoPath = image.absolutePath
        return File(mCurrentPhotoPath)
    }

    /**
     * Item index 0 opens the language picker. Index 1 starts Tutorial with this intent's extras
     * copied over and finishes this activity.
     */
    private fun showSettingsDialog() {
        val listener = object : DialogInterface.OnClickListener {
            override fun onClick(di: DialogInterface, which: Int) {
                when (which) {
                    0 -> { //Language
                        showPickLanguageDialog()
                    }

                    1 -> { //Tutorial

                        val intentTutorial = Intent(this@MainActivity, Tutorial::class.java)

                        if (intent != null && intent.extras != null) {
                            intentTutorial.putExtras(intent.extras!!)
                        }
                        startActivity(intentTutorial.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION))
                        this@MainActivity.finish()
                    }
                }
                di.dismiss()
            }
        }

        val items = arrayOf(getString(R.string.change_language), getString(R.string.show_tutorial) )
        AlertDialog.Builder(this).setItems(items, listener).show()
    }

    /**
     * Each row's click checks its own button and unchecks the other, so the two buttons act as one
     * group. The stored language pre-checks a button; any other stored value leaves both
     * unchecked.
     */
    private fun showPickLanguageDialog() {
        val inflater = getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val view = inflater.inflate(R.layout.settings_language_form, null, false)

        val preferences = App.instance.preferences

        val portugueseRB = view.findViewById<RadioButton>(R.id.portuguese_rb)
        val englishRB = view.findViewById<RadioButton>(R.id.english_rb)
        val portugueseRBParent = view.findViewById<LinearLayout>(R.id.portuguese_rb_parent)
        val englishRBParent = view.findViewById<LinearLayout>(R.id.english_rb_parent)

        englishRBParent.setOnClickListener {
            if (!englishRB.isChecked) {
                englishRB.isChecked = true
                portugueseRB.isChecked = false
            }
        }

        portugueseRBParent.setOnClickListener {
            if (!portugueseRB.isChecked) {
                englishRB.isChecked = false
                portugueseRB.isChecked = true
            }
        }

        when (preferences.getString("Language", "")) {
            "en" -> englishRB.isChecked = true
            "pt" -> portugueseRB.isChecked = true
        }
        AlertDialog.Builder(this@MainActivity).setView(view).setTitle(getString(R.string.language)).setNegativeButton(getString(R.string.close), null).setPositiveButton(getString(R.string.change),
                object: DialogInterface.OnClickListener {
                    override fun onClick(di: DialogInterface, i: Int) {
                        // If neither button is checked, the choice falls back to "en".
                        val selectedLanguage = if (englishRB.isChecked)
                            "en"
                        else if (portugueseRB.isChecked)
                            "pt"
                        else
                            "en"										//Default

                        // Nothing changes when the same language is picked again. Otherwise the
                        // flag and new language are saved, the backend is reinitialised, and the
                        // content is reloaded.
                        if (preferences.getString("Language", "") != selectedLanguage) {

                            //Informar a APP que o idioma está a mudar
                            preferences.edit().putBoolean("ChangingLanguage", true).apply()

                            preferences.edit().putString("Language", selectedLanguage).apply()
                            App.instance.initBackend()
                            deleteLanguageDependentContent()
                        }
                        di.dismiss()
                    }
                }).setCancelable(false).create().show()
    }

    /**
     * Clears the backOffice update marker and the language-dependent database content, then
     * restarts through LoadingScreen. New activities pick up the new locale in attachBaseContext.
     */
    private fun deleteLanguageDependentContent() {
        App.instance.backOffice.resetUpdatesDate()
        App.instance.database.deleteLanguageDependentContent()
        startActivity(Intent(this@MainActivity, pt.aldalor.nature_benefits.LoadingScreen::class.java))
        finish()
    }

}
