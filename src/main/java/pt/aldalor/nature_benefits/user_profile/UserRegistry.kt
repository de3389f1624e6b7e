/*
 * Shows the profile screen in one of two forms, chosen by the stored Username. When it is empty, a
 * sign-up form offers email, Google and Facebook routes; when it is set, the logged-in profile
 * shows capture counts, a photo picker and three tabs. Sign-up and social login build a JsonObject
 * with device data, app version and, when known, the last location, and send it through
 * App.instance.backOffice. A null response counts as success and leads to updateLayout, which
 * detaches and reattaches the fragment so onCreateView picks the layout again. The GoogleApiClient
 * is built in onCreate and connected only between onStart and onStop; camera, gallery, Google and
 * Facebook results all come back through onActivityResult.
 */
package pt.aldalor.nature_benefits.user_profile

import android.annotation.SuppressLint
import android.app.Activity
import android.app.DatePickerDialog
import android.app.ProgressDialog
import android.content.BroadcastReceiver
import android.content.ContentValues
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Matrix
import android.location.Location
import android.media.ExifInterface
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.support.design.widget.TabLayout
import android.support.v4.app.ActivityCompat
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentStatePagerAdapter
import android.support.v4.content.ContextCompat
import android.support.v4.content.LocalBroadcastManager
import android.support.v4.view.ViewPager
import android.support.v7.app.AlertDialog
import android.support.v7.widget.AppCompatCheckBox
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.LinearInterpolator
import android.view.animation.RotateAnimation
import android.webkit.WebView
import android.widget.DatePicker
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.facebook.CallbackManager
import com.facebook.FacebookSdk
import com.facebook.login.LoginManager
import com.google.android.gms.auth.api.Auth
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.location.LocationServices
import com.google.gson.JsonObject
import com.microsoft.appcenter.analytics.Analytics

import java.io.File
import java.io.FileNotFoundException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

import org.json.JSONException

import pt.aldalor.backend.database.DBHelper
import pt.aldalor.backend.database.tables.InfoItem
import pt.aldalor.backend.database.tables.InterestPoint
import pt.aldalor.backend.services.Listener
import pt.aldalor.nature_benefits.App
import pt.aldalor.nature_benefits.BuildConfig
import pt.aldalor.nature_benefits.MAX_IMAGE_SIZE
import pt.aldalor.nature_benefits.R
import pt.aldalor.nature_benefits.Utils
import pt.aldalor.nature_benefits.lists.small_rows_list.ListFragment
import pt.aldalor.nature_benefits.map.SimpleMap
import pt.aldalor.nature_benefits.photos.gallery.ImageGrid

/**
 * Acts as its own GoogleApiClient callback and failure listener, but onConnected and
 * onConnectionSuspended are empty, so only a connection failure has any effect.
 */
class UserRegistry : Fragment(), GoogleApiClient.OnConnectionFailedListener, GoogleApiClient.ConnectionCallbacks {

    /**
     * Set in setupSignedLayout and used only by the logged-in layout; it stays null while the
     * sign-up form shows.
     */
    private var viewPager: ViewPager? = null
    private var pageAdapter: MyPageFragmentAdapter? = null

    /**
     * Builds the three profile tabs, a gallery, a list and a map, from the user's captures.
     * Because getItem reads myCaptures, the adapter must only be created after setupSignedLayout
     * has assigned that list.
     */
    inner class MyPageFragmentAdapter(fm: FragmentManager) : FragmentStatePagerAdapter(fm) {
        private var mCurrentFragment: Fragment? = null

        fun getCurrentFragment(): Fragment? {
            return mCurrentFragment
        }


        /**
         * Records which page the pager is showing, so getCurrentFragment can return it. The
         * reference is replaced only when a different page becomes primary, and the base class is
         * still called every time.
         */
        override fun setPrimaryItem(container: ViewGroup, position: Int, item: Any) {
            if (getCurrentFragment() != item) {
                mCurrentFragment = item as Fragment
            }
            super.setPrimaryItem(container, position, item)
        }

        /**
         * Positions 0 to 2 match the tab icons set in setupSignedLayout. Position 0 gets the
         * stored UserId, or -1 when none is stored; positions 1 and 2 get the current capture
         * list. Any other position returns null, which getCount's fixed 3 never requests.
         */
        override fun getItem(position: Int): Fragment? {
            return when (position) {
                0 -> ImageGrid.newInstance(App.instance.preferences.getInt("UserId", -1))
                1 -> ListFragment.newInstance(myCaptures as java.util.ArrayList<*>, null)
                2 -> SimpleMap.newInstance(myCaptures)
                else -> {
                    null
                }
            }
        }

        override fun getCount(): Int {
            return 3
        }
    }

    /**
     * Refreshes the logged-in view when a local broadcast with action "nature" arrives. It is
     * registered only in the logged-in branch of onCreateView, where rootView has just been
     * inflated, so the non-null assertion holds there.
     */
    private val mRefreshReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            when (intent?.action) {
                "nature" -> {
                    update(rootView!!)
                }
            }
        }
    }

    /**
     * Built in onCreate with the sign-in and location APIs, connected in onStart and disconnected
     * in onStop.
     */
    internal var mGoogleApiClient: GoogleApiClient? = null
    /**
     * Replaced on every onCreateView, so anything that reads it after updateLayout sees the newly
     * inflated layout.
     */
    internal var rootView: View? = null
    private lateinit var preferences: SharedPreferences
    private var callbackManager: CallbackManager? = null
    /**
     * Cached by goToLoginScreen and putCoordinatesIfExists on the first lookup that returns a
     * location. After that it is never refreshed while the fragment lives.
     */
    private var mLastLocation: Location? = null
    /**
     * Created at the end of onCreateView as a modal spinner that cannot be cancelled.
     * enableDisableRegisterButton shows it and hides it.
     */
    private var loadingBar: ProgressDialog? = null
    /**
     * Assigned in setupSignedLayout from the local database. It must be set before the page
     * adapter builds pages or the list and map tabs are created.
     */
    private lateinit var myCaptures: List<InterestPoint>


    /**
     * Holds the MediaStore entry that takeAPhoto creates for the camera's output. It is read again
     * when the capture result arrives, and the file behind it is deleted in onDestroyView.
     */
    private var uri: Uri? = null
    /**
     * Inflated once per view by preparePrivatePolicyWebview and reused for every policy dialog. It
     * stays null when no matching info item exists.
     */
    private var privatePolicyDialogView: View? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Must be assigned here, before onCreateView reads Username from it.
        preferences = App.instance.preferences

        val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .build()
        // Built in onCreate rather than per view, so one client survives the detach and attach
        // cycle of updateLayout.
        mGoogleApiClient = GoogleApiClient.Builder(activity!!)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                .addApi(LocationServices.API)

                .build()

        // Registered in onCreate so that callbackManager is non-null before onActivityResult
        // forwards Facebook request codes to it.
        setFacebookCallback()
    }

    /**
     * Chooses the layout from the stored Username: any non-empty value shows the profile, and an
     * empty or missing value shows the sign-up form. Both branches then hide the bottom divider,
     * clear FIRST_TIME and create a new loadingBar.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        Analytics.trackEvent(Utils.AnalyticsAppCenter.Login.name, Utils.getAnalyticsMap("Enter", "Login"))

        if (preferences.getString("Username", "") != "") {
            rootView = inflater.inflate(R.layout.userprofile_loggedin, container, false)
            if (Utils.isOnline(activity!!)) {
                update(rootView!!)
            }

            // Only the logged-in branch registers the refresh receiver; onDestroyView unregisters
            // it on every teardown.
            LocalBroadcastManager.getInstance(context!!).registerReceiver(mRefreshReceiver, intentFilter)
            val refreshButton: ImageView = rootView!!.findViewById(R.id.refresh)
            // The refresh icon spins while update runs. When offline, the spin is stopped here at
            // once, because no network call will come back to clear it.
            refreshButton.setOnClickListener {
                if (Utils.isOnline(activity!!)) {
                    update(rootView!!)
                } else {
                    Toast.makeText(activity, getString(R.string.no_internet), Toast.LENGTH_SHORT).show()
                    refreshButton.clearAnimation()
                }
            }

            // Run even when offline, so the counts and tabs come from the local database without
            // waiting for the server.
            setupSignedLayout(rootView!!)
            Utils.navigationBar(rootView!!, getString(R.string.perfil), activity!!)
        } else {
            rootView = inflater.inflate(R.layout.userprofile_register, container, false)
            // Hides the keyboard and dismisses the spinner left by an earlier view. On the very
            // first view loadingBar is still null at this point, so only the keyboard is hidden.
            enableDisableRegisterButton(true)
            preparePrivatePolicyWebview()
            rootView!!.findViewById<View>(R.id.google_login).setOnClickListener(GoogleLoginClickListener(this))
            rootView!!.findViewById<View>(R.id.fb_login).setOnClickListener(FacebookLoginClickListener(this))
            val password = rootView!!.findViewById<EditText>(R.id.form_password)
            // The touch listener is handed the password field so it can change how the field shows
            // its text.
            rootView!!.findViewById<View>(R.id.show_hide_pw).setOnTouchListener(PasswordVisibilityTouchListener(password))

            rootView!!.findViewById<View>(R.id.submit).setOnClickListener {
                Analytics.trackEvent(Utils.AnalyticsAppCenter.Login.name, Utils.getAnalyticsMap("LoginSubmission", CUSTOM_LOGIN_TYPE))
                checkRegistryInput()
            }
            rootView!!.findViewById<View>(R.id.login_text).setOnClickListener { goToLoginScreen() }
            rootView!!.findViewById<View>(R.id.privacy_policy).setOnClickListener(PrivacyPolicyClickListener(this))

            // Shared by the date picker dialog and its listener, so reopening the picker starts at
            // the date last chosen. Calendar and DatePicker both count months from 0, so values
            // pass through unchanged.
            val myCalendar = Calendar.getInstance()
            val dateSetListener: DatePickerDialog.OnDateSetListener = DatePickerDialog.OnDateSetListener { _: DatePicker, year: Int, month: Int, dayOfMonth: Int ->
                myCalendar.set(Calendar.YEAR, year)
                myCalendar.set(Calendar.MONTH, month)
                myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth)
                updateLabel(myCalendar)
            }
            // A new dialog is built on each tap. Its maximum date is now, so a future birth date
            // cannot be picked.
            rootView!!.findViewById<View>(R.id.form_birth).setOnClickListener {

                val dialog = DatePickerDialog(activity, dateSetListener, myCalendar.get(Calendar.YEAR), myCalendar.get(Calendar.MONTH),
                        myCalendar.get(Calendar.DAY_OF_MONTH))
                dialog.datePicker.maxDate = Date().time
                dialog.show()
            }
            // The toolbar is hidden on the sign-up form; setupSignedLayout makes it visible again
            // for the profile.
            val toolbar: View? = activity!!.findViewById(R.id.toolbar)
            if (toolbar != null) {
                toolbar.visibility = View.GONE
            }

            Utils.navigationBar(rootView!!, getString(R.string.login_label), activity!!)
        }
        val dividerView = activity!!.findViewById<View>(R.id.bottom_navigation_divider)
        dividerView?.visibility = View.GONE

        // Any visit to this screen, in either form, clears FIRST_TIME.
        preferences.edit().putBoolean("FIRST_TIME", false).apply()
        // Created after the layout branches, so the enableDisableRegisterButton call above sees
        // the previous view's spinner, or null on the first view.
        loadingBar = ProgressDialog(activity)
        loadingBar!!.isIndeterminate = true
        loadingBar!!.setCancelable(false)
        return rootView
    }

    /**
     * Loads the info items whose category equals THEMES_ARRAY_NOT_PARSED[1], sorted by createdOn,
     * and renders the first of them into a WebView inside the policy layout. When the list is
     * empty, privatePolicyDialogView stays null.
     */
    private fun preparePrivatePolicyWebview() {
        val infoItems: List<InfoItem> = App.instance.database
                .getInfoItemsFiltered("category", BuildConfig.THEMES_ARRAY_NOT_PARSED[1], DBHelper.NO_LIMIT, "createdOn", false)
        if (infoItems.isNotEmpty()) {
            val infoItem: InfoItem = infoItems[0]
            privatePolicyDialogView = layoutInflater.inflate(R.layout.privacy_policy, null)
            val webview = privatePolicyDialogView!!.findViewById<WebView>(R.id.text)
            Utils.setWebview(webview, infoItem)
        }
    }

    /**
     * Expects privatePolicyDialogView to have been inflated by preparePrivatePolicyWebview. The
     * dialog cannot be cancelled, so it closes through the accept button, which passes listener to
     * AcceptPrivatePolicyListener, or through the close icon.
     */
    internal fun showPrivatePolicyPopup(listener: Listener<Any>) {
        val dialogBuilder = AlertDialog.Builder(activity!!)
        // The same view goes into every dialog. An Android View can have only one parent, so the
        // dismiss listener removes it from the old dialog so the next dialog can add it again.
        dialogBuilder.setView(privatePolicyDialogView)
                .setCancelable(false)
                .setPositiveButton(getString(R.string.accept), AcceptPrivatePolicyListener(listener))
                .setOnDismissListener { (privatePolicyDialogView!!.parent as ViewGroup).removeView(privatePolicyDialogView) }
        val alertDialog = dialogBuilder.create()
        alertDialog.show()
        // The close icon lives inside the reused view, so its listener is set again after each
        // show to point at the new dialog.
        val closeBt = privatePolicyDialogView!!.findViewById<ImageView>(R.id.close_bt)
        closeBt.setOnClickListener(DismissOnClickListener(alertDialog))
    }

    /**
     * Starts an endless spin of the refresh icon, one full turn per second around its centre, then
     * asks the back office for a token through UpdateListener. The spin is cleared in
     * performUpdates' callback or when the refresh tap finds no network.
     */
    private fun update(rootView: View) {
        val rotateAnimation = RotateAnimation(0.0f, 360.0f, Animation.RELATIVE_TO_SELF,
                0.5f, Animation.RELATIVE_TO_SELF, 0.5f)
        rotateAnimation.duration = 1000
        rotateAnimation.repeatCount = Animation.INFINITE
        rotateAnimation.repeatMode = Animation.INFINITE
        rotateAnimation.interpolator = LinearInterpolator()
        rootView.findViewById<ImageView>(R.id.refresh).startAnimation(rotateAnimation)
        App.instance.backOffice.getToken(UpdateListener(this, rootView))
    }

    /**
     * Asks the back office for interest points, passing 0, 100 and the stored UserId (-1 when
     * none). A null response means success and re-runs setupSignedLayout, so the counts and tabs
     * reread the local database; any other response shows an error toast.
     */
    internal fun performUpdates(rootView: View) {
        App.instance.backOffice.getInterestPoints(
                object : Listener<Any> {
                    override fun onResponse(response: Any?) {
                        // Skips all work when the fragment is no longer attached. getString and
                        // the activity toast need an attached fragment, and a response can arrive
                        // after the user has left.
                        if (isAdded) {
                            rootView.findViewById<ImageView>(R.id.refresh).clearAnimation()

                            if (response == null) {
                                setupSignedLayout(rootView)
                            } else {
                                Toast.makeText(activity, getString(R.string.error_message), Toast.LENGTH_SHORT).show()
                            }
                        }
                    }
                }, 0, 100, App.instance.preferences.getInt("UserId", -1))
    }

    /**
     * Writes the chosen date into the birth field as dd/MM/yyyy. For example, year 2001, month 2
     * and day 5 become "05/03/2001", since Calendar counts months from 0.
     */
    fun updateLabel(myCalendar: Calendar) {
        val myFormat = "dd/MM/yyyy"
        val sdf = SimpleDateFormat(myFormat, Locale.getDefault())
        rootView!!.findViewById<TextView>(R.id.form_birth).text = sdf.format(myCalendar.time)
    }

    /**
     * Despite its name, this only shows or hides the modal loadingBar, and it always hides the
     * keyboard first. false shows the spinner with the wait layout. true dismisses the spinner
     * only if it is showing, so repeated calls with true do nothing more.
     */
    internal fun enableDisableRegisterButton(enable: Boolean) {
        Utils.hideKeyboard(activity!!)
        if (loadingBar != null) {
            if (!enable) {
                loadingBar!!.show()
                loadingBar!!.setContentView(R.layout.wait)
            } else if (loadingBar!!.isShowing) {
                loadingBar!!.dismiss()
            }
        }
    }

    /**
     * Sends the form only when the device is online, the email is valid, the password has at least
     * 6 characters, the policy box is ticked and the name has at least 3 characters. Otherwise one
     * message is shown, chosen below.
     */
    private fun checkRegistryInput() {
        val name = rootView!!.findViewById<TextView>(R.id.form_username).text.toString()
        val email = rootView!!.findViewById<TextView>(R.id.form_email).text.toString()
        val password = rootView!!.findViewById<TextView>(R.id.form_password).text.toString()
        val birthDate = rootView!!.findViewById<TextView>(R.id.form_birth).text.toString()
        val privatePolicy = rootView!!.findViewById<AppCompatCheckBox>(R.id.private_policy_checkbox).isChecked
        val newsletter = rootView!!.findViewById<AppCompatCheckBox>(R.id.newsletter_checkbox).isChecked
        val errorMessage: TextView = rootView!!.findViewById(R.id.error)
        if (Utils.isOnline(activity!!) && Utils.validEmail(email) && password.length > 5 && privatePolicy && name.length > 2) {
            registerUser(email, name, password, birthDate, newsletter, null, rootView!!)
        } else {
            // The else-if chain reports only the first failing check among network, email,
            // password and policy. The name check that follows can then overwrite it: with
            // password "abc" and name "Al", the password message is set and then replaced by the
            // name message.
            if (!Utils.isOnline(activity!!))
                errorMessage.text = getString(R.string.no_internet)
            else if (!Utils.validEmail(email))
                errorMessage.text = getString(R.string.invalid_email)
            else if (password.length <= 5)
                errorMessage.text = getString(R.string.password_minimum)
            else if (!privatePolicy) {
                errorMessage.text = getString(R.string.error_private_policy)
            }
            if (name.length < 3)
                errorMessage.text = getString(R.string.name_minimum)
            errorMessage.visibility = View.VISIBLE
        }
    }

    /**
     * Shows the spinner, builds the sign-up JsonObject and posts it. On a null response it shows a
     * toast and calls updateLayout. Otherwise it shows either the email-in-use message or a
     * generic error in the form's error field and dismisses the spinner.
     */
    private fun registerUser(email: String, name: String, password: String, birthDate: String, newsletter: Boolean, picture: String?, rootView: View) {
        enableDisableRegisterButton(false)
        var user: JsonObject = JsonObject()
        try {
            user.addProperty("Email", email)
            user.addProperty("Name", name)
            user.addProperty("Password", password)

            user.addProperty("Event_ID", 21)
            user.addProperty("Picture", picture)
            user.addProperty("Device_Type", "android")
            // The device token is read from the NotificationCode preference; when that key is
            // absent, the value passed is null.
            user.addProperty("Device_Token", App.instance.preferences.getString("NotificationCode", null))
            user.addProperty("Employee_ID", 82)
            user.addProperty("Login_Type", UserRegistry.CUSTOM_LOGIN_TYPE)
            // Joins the three UserLogin values with " | "; getUserJson builds the same shape from
            // the companion helpers.
            user.addProperty("App_Version", UserLogin.device + " | " + UserLogin.androidVersion + " | " + UserLogin.getVersionCode(activity!!))
            // OPT1 carries the birth date text, or a fixed phrase when the field is empty; OPT2
            // carries the newsletter box as a boolean.
            user.addProperty("OPT1", if (birthDate.isEmpty()) "no birth date supplied" else birthDate)
            user.addProperty("OPT2", newsletter)
            putCoordinatesIfExists(user)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        Log.d("UserLogin", "Register")
        // The callback checks isAdded before touching views or resources, because the response can
        // arrive after the fragment is detached.
        App.instance.backOffice.registerUser(object : Listener<Any> {
            override fun onResponse(response: Any?) {
                if (this@UserRegistry.isAdded) {
                    enableDisableRegisterButton(true)
                    if (response == null) {
                        Toast.makeText(activity, getString(R.string.login_registado), Toast.LENGTH_SHORT).show()
                        updateLayout()
                    } else {
                        // The email-in-use case is found only when the whole response equals this
                        // exact JSON text. Any other wording falls through to the generic error.
                        val text = if (response == "{\"Message\":\"Email already in use.\"}")
                            getString(R.string.email_already_exists)
                        else
                            getString(R.string.error)
                        val error: TextView = rootView.findViewById(R.id.error)
                        error.text = text
                        error.visibility = View.VISIBLE
                    }
                }
            }
        }, user)
    }

    /**
     * Tries once more to get a location if none is cached yet. When one is found, it is handed to
     * UserLogin as string arguments "Lat" and "Long"; without one, UserLogin gets no arguments at
     * all.
     */
    private fun goToLoginScreen() {
        if (mLastLocation == null) {
            if (ActivityCompat.checkSelfPermission(activity!!, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                mLastLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient)
            }
        }
        val loginFragment = UserLogin()
        if (mLastLocation != null) {
            val bundle = Bundle()
            bundle.putString("Lat", mLastLocation!!.latitude.toString())
            bundle.putString("Long", mLastLocation!!.longitude.toString())
            loginFragment.arguments = bundle
        }
        Utils.createFragment(this, loginFragment)
    }


    /**
     * Builds the login body with lower-case keys, unlike registerUser. social_network is true for
     * any type other than CUSTOM_LOGIN_TYPE: "google+" gives true and "custom" gives false.
     * app_version looks like "<manufacturer> <model> <product> | API 28 | Code version 42".
     */
    fun getUserJson(email: String?, password: String, socialNetworkType: String, name: String?, picture: String?): JsonObject {
        val json = JsonObject()
        try {
            json.addProperty("name", name)
            json.addProperty("email", email)
            json.addProperty("password", password)
            json.addProperty("Device_Token", preferences.getString("NotificationCode", null))
            json.addProperty("picture", picture)
            json.addProperty("device_type", "android")
            json.addProperty("Employee_ID", 82)
            json.addProperty("event_id", 21)
            json.addProperty("social_network", socialNetworkType != CUSTOM_LOGIN_TYPE)
            json.addProperty("login_type", socialNetworkType)
            json.addProperty("app_version", getDevice() + " | " + getAndroidVersion() + " | " + getVersionCode(activity!!))
            putCoordinatesIfExists(json)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return json
    }

    /**
     * Used by the social login paths. It hides the error field but first sets its text to the
     * invalid-data message, then sends getUserJson built with the shared PASSWORD constant.
     * Success calls updateLayout; failure shows a toast and dismisses the spinner.
     */
    internal fun loginSocial(email: String?, socialNetworkType: String, name: String?, picture: String?) {
        val errorMessage = rootView!!.findViewById<TextView>(R.id.error)
        errorMessage.visibility = View.INVISIBLE
        errorMessage.text = getString(R.string.dados_invalidos)
        val user = getUserJson(email, PASSWORD, socialNetworkType, name, picture)

        App.instance.backOffice.loginUser(object : Listener<Any> {
            override fun onResponse(response: Any?) {
                if (isAdded) {
                    if (response == null) {
                        Toast.makeText(activity, getString(R.string.login_efetuado), Toast.LENGTH_SHORT).show()
                        updateLayout()
                    } else {
                        Toast.makeText(activity, getString(R.string.error), Toast.LENGTH_SHORT).show()
                        enableDisableRegisterButton(true)
                    }
                }
            }
        }, user)
    }

    /**
     * Adds latitude and longitude as numbers only when a location is available. The fine-location
     * permission is checked before the fused last location is asked for, and that lookup itself
     * can return null, in which case the JSON gets no coordinates.
     */
    private fun putCoordinatesIfExists(user: JsonObject) {
        val permissionCheck = ContextCompat.checkSelfPermission(activity!!, android.Manifest.permission.ACCESS_FINE_LOCATION)
        Log.d(TAG, "Permissao de localização: " + (permissionCheck == PackageManager.PERMISSION_GRANTED))
        if (mLastLocation == null) {
            if (ActivityCompat.checkSelfPermission(activity!!, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                mLastLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient)
            }
        }
        if (mLastLocation != null) {
            user.addProperty("latitude", mLastLocation!!.latitude)
            user.addProperty("longitude", mLastLocation!!.longitude)
            Log.d(TAG, "Added last location ")
        }
    }


    /**
     * Fills the logged-in view. It shows the toolbar, turns the toolbar logo into a logout button,
     * reads this user's captures from the database and sets up the photo picker and the three
     * tabs.
     */
    private fun setupSignedLayout(view: View) {
        var toolbar: View? = activity!!.findViewById(R.id.toolbar)

        if (toolbar != null) {
            toolbar.visibility = View.VISIBLE
        }
        // onDestroyView clears this image and its listener, so the logout action exists only while
        // this view is alive.
        activity!!.findViewById<ImageView>(R.id.iconLogo).setImageResource(R.drawable.logout)
        activity!!.findViewById<ImageView>(R.id.iconLogo).setOnClickListener { Logout() }
        // myCaptures must be assigned before the pager adapter below is created, because the
        // adapter's list and map pages read it.
        myCaptures = App.instance.database.getPoisFiltered(App.instance.preferences.getInt("UserId", -1))
        view.findViewById<TextView>(R.id.capture_number).text = myCaptures.size.toString()
        // Species are counted as distinct option2 values. For example, three captures with option2
        // "a", "b" and "a" show 3 captures and 2 species. Each capture must have a non-null
        // option2.
        val speciesIds: MutableSet<String> = LinkedHashSet()
        for (poi: InterestPoint in myCaptures) {
            speciesIds.add(poi.option2!!)
        }
        view.findViewById<TextView>(R.id.species_number).text = speciesIds.size.toString()

        val userPhoto: ImageView = view.findViewById(R.id.userphoto)
        val userPhotoEdit: ImageView = view.findViewById(R.id.userphoto_edit)
        userPhoto.setImageResource(R.drawable.ic_account)
        Utils.fetchUserPicture(activity!!, userPhoto)
        Utils.fetchUserPicture(activity!!, userPhotoEdit)
        rootView!!.findViewById<FrameLayout>(R.id.browse_photo).setOnClickListener { photoPickMethodDialog() }

        viewPager = view.findViewById(R.id.viewpager)
        val tabLayout: TabLayout = view.findViewById(R.id.tab_layout)

        tabLayout.addOnTabSelectedListener(object : TabLayout.ViewPagerOnTabSelectedListener(viewPager) {
            override fun onTabSelected(tab: TabLayout.Tab?) {
                super.onTabSelected(tab)
                viewPager!!.currentItem = tab!!.position

            }

        })

        // A new adapter on childFragmentManager each time this runs, so a refresh rebuilds the tab
        // pages from the new capture list. A page limit of 2 keeps all three pages alive.
        pageAdapter = MyPageFragmentAdapter(childFragmentManager)
        viewPager!!.adapter = pageAdapter
        viewPager!!.offscreenPageLimit = 2
        tabLayout.setupWithViewPager(viewPager)
        tabLayout.getTabAt(0)?.setIcon(R.drawable.galeria)
        tabLayout.getTabAt(1)?.setIcon(R.drawable.list)
        tabLayout.getTabAt(2)?.setIcon(R.drawable.map)
        // The custom tab view is applied after the icons are set, one tab at a time.
        for (i in 0 until tabLayout.tabCount) {
            tabLayout.getTabAt(i)?.setCustomView(R.layout.view_home_tab)
        }

    }

    /**
     * When the permission check for an item returns false, that action runs later only if
     * onRequestPermissionsResult receives the same code with the permission granted. The chooser
     * is dismissed either way.
     */
    private fun photoPickMethodDialog() {

        // Item 0 takes a photo, item 1 picks from the gallery; 11 and 12 are the permission request codes
        val listener = DialogInterface.OnClickListener { dialog, which ->
            when (which) {
                0 -> if (Utils.checkPhotoPermissions(this@UserRegistry, 11)) {
                    takeAPhoto()
                }
                1 -> if (Utils.checkPhotoPermissions(this@UserRegistry, 12)) {
                    chooseFromGallery()
                }
            }
            dialog.dismiss()
        }
        val option = arrayOf<CharSequence>(getString(pt.aldalor.nature_benefits.R.string.take_photo), getString(pt.aldalor.nature_benefits.R.string.choose_from_gallery))

        AlertDialog.Builder(activity!!)
                .setItems(option, listener).show()
    }

    /**
     * Opens any image picker. The result comes back to onActivityResult under IMAGE_FROM_GALLERY.
     */
    private fun chooseFromGallery() {
        val selectImageIntent = Intent(Intent.ACTION_PICK)
        selectImageIntent.type = "image/*"
        startActivityForResult(selectImageIntent, UserRegistry.IMAGE_FROM_GALLERY)
    }

    /**
     * Routes results by request code: gallery, then camera, then Google sign-in, then Facebook
     * codes. The two photo paths and Google sign-in act only on their own codes, and the photo
     * paths also need RESULT_OK.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == UserRegistry.IMAGE_FROM_GALLERY && resultCode == Activity.RESULT_OK) {

            // Disables the photo button and shows the spinner, then loads the picked image as
            // bytes with disk and memory caching turned off. UserPhotoUploadTarget receives the
            // button and MAX_IMAGE_SIZE as both width and height.
            if (data != null && data.data != null) {
                val imageUri: Uri? = data.data
                val browsePhotoButton = rootView!!.findViewById<ImageView>(R.id.browse_photo_bt)
                browsePhotoButton.isEnabled = false
                enableDisableRegisterButton(false)
                Glide.with(this).`as`(ByteArray::class.java).load(imageUri).apply(RequestOptions().diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true)).into(UserPhotoUploadTarget(this, browsePhotoButton, MAX_IMAGE_SIZE, MAX_IMAGE_SIZE))
            }
        } else if (requestCode == UserRegistry.REQUEST_IMAGE_CAPTURE && resultCode == Activity.RESULT_OK) {
            try {

                // The camera wrote its image to the uri that takeAPhoto stored, so that field must
                // still be set when this result arrives.
                val browsePhotoButton = rootView!!.findViewById<ImageView>(R.id.browse_photo_bt)
                browsePhotoButton.isEnabled = false
                enableDisableRegisterButton(false)
                Glide.with(this).`as`(ByteArray::class.java).load(uri!!).apply(RequestOptions().diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true)).into(UserPhotoUploadTarget(this, browsePhotoButton, MAX_IMAGE_SIZE, MAX_IMAGE_SIZE))

            } catch (e: FileNotFoundException) {
                e.printStackTrace()
            }
        } else if (requestCode == RC_SIGN_IN && isGooglePlayServicesAvailable(activity!!)) {
            // This branch runs only when Play services is available; otherwise the Google result
            // is not handled at all. A successful result logs in with the account. A cancelled one
            // just dismisses the spinner. Any other failure shows an error toast, dismisses the
            // spinner and signs out of Google.
            val result = Auth.GoogleSignInApi.getSignInResultFromIntent(data)
            if (result != null && result.isSuccess) {
                handleGoogleSignInResult(result.signInAccount)

            } else {
                if (result != null) {
                    if (result.status.statusCode == SIGN_IN_CANCELLED) {
                        enableDisableRegisterButton(true)
                        return
                    }
                }

                Toast.makeText(activity, getString(R.string.login_error), Toast.LENGTH_SHORT).show()
                enableDisableRegisterButton(true)
                Auth.GoogleSignInApi.signOut(mGoogleApiClient).setResultCallback(LogoutCallback)
            }
        } else if (FacebookSdk.isFacebookRequestCode(requestCode)) {
            // Forwards Facebook results to the callback manager created in onCreate, which passes
            // them to FacebookLoginCallback.
            callbackManager!!.onActivityResult(requestCode, resultCode, data)
        }
    }

    /**
     * Reads the EXIF orientation of the file at imagePath and returns the clockwise rotation in
     * degrees: ROTATE_90 gives 90, ROTATE_180 gives 180 and ROTATE_270 gives 270. Every other
     * orientation, and any exception while reading, gives 0. imageUri is used only to notify
     * observers of a change.
     */
    fun getCameraPhotoOrientation(context: Context, imageUri: Uri, imagePath: String): Int {
        var rotate = 0
        try {
            context.contentResolver.notifyChange(imageUri, null)
            val imageFile = File(imagePath)

            val exif = ExifInterface(imageFile.absolutePath)
            val orientation: Int = exif.getAttributeInt(
                    ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL)

            when (orientation) {
                ExifInterface.ORIENTATION_ROTATE_270 -> rotate = 270
                ExifInterface.ORIENTATION_ROTATE_180 -> rotate = 180
                ExifInterface.ORIENTATION_ROTATE_90 -> rotate = 90
            }
            Log.i("RotateImage", "Exif orientation: $orientation")
            Log.i("RotateImage", "Rotate value: $rotate")
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return rotate
    }


    /**
     * Rotates the bitmap by orientation degrees, for example 90 from getCameraPhotoOrientation.
     * When orientation is 0, it returns a copy scaled to the same width and height instead.
     */
    private fun rotateBitmap(bMap: Bitmap, orientation: Int): Bitmap {
        Log.d("Time", "Rotate init" + System.currentTimeMillis())
        val bmOut: Bitmap
        if (orientation != 0) {
            val matrix = Matrix()
            matrix.postRotate(orientation.toFloat())
            bmOut = Bitmap.createBitmap(bMap, 0, 0, bMap.width, bMap.height, matrix, true)
        } else {
            bmOut = Bitmap.createScaledBitmap(bMap, bMap.width, bMap.height, true)
        }
        return bmOut
    }


    /**
     * Codes 11 and 12 come from the photo chooser and resume the camera or the gallery when every
     * permission was granted. A denial, or any other request code, shows the permission-needed
     * toast.
     */
    override fun onRequestPermissionsResult(requestCode: Int,
                                            permissions: Array<String>, grantResults: IntArray) {
        if (requestCode == 11 && Utils.checkGrantedPermissions(grantResults)) {
            takeAPhoto()
        } else if (requestCode == 12 && Utils.checkGrantedPermissions(grantResults)) {
            chooseFromGallery()
        } else
            Toast.makeText(activity, getString(R.string.permission_needed), Toast.LENGTH_SHORT).show()
    }

    /**
     * Inserts an empty MediaStore image entry titled "<app_name>_Photo_<millis>" and asks the
     * camera to write into it. The camera is started only when some activity can handle the
     * capture intent.
     */
    fun takeAPhoto() {
        val cameraIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        val values = ContentValues()
        values.put(MediaStore.Images.Media.TITLE, getString(R.string.app_name) + "_Photo_" + System.currentTimeMillis())
        uri = activity!!.contentResolver.insert(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, uri)
        if (cameraIntent.resolveActivity(activity!!.packageManager) != null) {
            startActivityForResult(cameraIntent, REQUEST_IMAGE_CAPTURE)
        }
    }

    /**
     * Disables the photo button and shows the spinner before ChangeUserPhotoTask runs with the
     * bitmap, so the user cannot start a second upload meanwhile.
     */
    @SuppressLint("All")
    private fun changeUserPhoto(selectedImage: Bitmap) {

        val browsePhotoButton = rootView!!.findViewById<ImageView>(R.id.browse_photo_bt)
        browsePhotoButton.isEnabled = false
        enableDisableRegisterButton(false)

        ChangeUserPhotoTask(this, browsePhotoButton, selectedImage).execute()
    }

    /**
     * Returns true only when Play services reports SUCCESS. On any other status it returns false,
     * first showing the service's own error dialog with request code 2404 when the user can
     * resolve the problem.
     */
    private fun isGooglePlayServicesAvailable(activity: Activity): Boolean {
        val googleApiAvailability = GoogleApiAvailability.getInstance()
        val status = googleApiAvailability.isGooglePlayServicesAvailable(activity)
        if (status != ConnectionResult.SUCCESS) {
            if (googleApiAvailability.isUserResolvableError(status)) {
                googleApiAvailability.getErrorDialog(activity, status, 2404).show()
            }
            return false
        }
        Log.i("GoogleServices version:", "" + GoogleApiAvailability.GOOGLE_PLAY_SERVICES_VERSION_CODE)

        return true
    }

    /**
     * A null account is ignored. Otherwise the display name, the email and the photo URL text, or
     * null when there is no photo, go to loginSocial as a Google login. The log line asserts that
     * email is non-null.
     */
    private fun handleGoogleSignInResult(acct: GoogleSignInAccount?) {
        if (acct != null) {
            val personName = acct.displayName
            val personEmail = acct.email
            val personPhotoString = acct.photoUrl?.toString()

            Log.d(TAG, "---- GOOGLE ----")
            Log.d(TAG, "Nome: $personName")
            Log.d(TAG, "Email: ${personEmail!!}")

            loginSocial(personEmail, GOOGLE_PLUS_LOGIN_TYPE, personName, personPhotoString)

        }
    }

    /**
     * Creates the callback manager and registers FacebookLoginCallback on the LoginManager
     * singleton for this fragment.
     */
    private fun setFacebookCallback() {
        callbackManager = CallbackManager.Factory.create()
        val loginManager = LoginManager.getInstance()
        loginManager.registerCallback(callbackManager, FacebookLoginCallback(this))
    }


    /**
     * Deletes the points that were not approved, removes the user's keys from preferences, signs
     * out of Facebook and of Google when connected, then leaves the screen with a back press.
     */
    private fun Logout() {
        App.instance.database.deletePointsNotApproved()

        val editor = preferences.edit()
        // The key is built from the current UserId before that key is removed, so for UserId 7 the
        // removed key is "LastUser7PointsUpdate".
        editor.remove("LastUser" + preferences.getInt("UserId", -1) + "PointsUpdate")
        editor.remove("UserId")
        editor.remove("Username")
        editor.remove("Email")
        editor.remove("ProfilePicture")
        editor.remove("Phone")
        editor.remove("Option1")
        editor.remove("Option2")
        editor.remove("IsPublic")
        editor.remove("Trace")
        editor.apply()

        if (LoginManager.getInstance() != null) {
            LoginManager.getInstance().logOut()
        }
        // Google sign-out needs a connected client, so it is skipped when this runs outside
        // onStart and onStop.
        if (mGoogleApiClient != null && mGoogleApiClient!!.isConnected)
            Auth.GoogleSignInApi.signOut(mGoogleApiClient)
                    .setResultCallback(LogoutStatusLogger)

        Toast.makeText(activity, getString(R.string.logout_efetuado), Toast.LENGTH_SHORT).show()
        enableDisableRegisterButton(true)
        activity!!.onBackPressed()
    }

    /**
     * Dismisses the spinner, then detaches and reattaches this fragment. That destroys and
     * recreates the view, so onCreateView chooses between the sign-up form and the profile from
     * the stored Username again.
     */
    fun updateLayout() {
        enableDisableRegisterButton(true)

        fragmentManager!!.beginTransaction().detach(this).attach(this).commit()
    }


    /**
     * Deletes the file behind the camera uri if a photo was ever started, clears the logout logo
     * and unregisters the refresh receiver before the base teardown.
     */
    override fun onDestroyView() {
        Log.d("ondestroy", "userprofile")
        Analytics.trackEvent(Utils.AnalyticsAppCenter.Login.name, Utils.getAnalyticsMap("Exit", "Login"))
        if (uri != null) {
            val path = Utils.getRealPathFromURI(uri!!, activity!!)
            File(path).delete()
        }
        // The toolbar logo is the logout button only while the profile shows
        activity!!.findViewById<ImageView>(R.id.iconLogo).run { setImageDrawable(null); setOnClickListener(null) }
        LocalBroadcastManager.getInstance(context!!).unregisterReceiver(mRefreshReceiver)

        super.onDestroyView()
    }


    /**
     * The connection lasts only while the fragment is started; location lookups and Google
     * sign-out depend on it.
     */
    override fun onStart() {
        super.onStart()
        mGoogleApiClient!!.connect()
    }

    override fun onStop() {
        super.onStop()
        mGoogleApiClient!!.disconnect()
    }

    override fun onConnected(bundle: Bundle?) {

    }

    /**
     * Only error code 16 is acted on: it shows an error toast and leaves the screen. All other
     * connection failures are ignored.
     */
    override fun onConnectionFailed(connectionResult: ConnectionResult) {
        if (connectionResult.errorCode == 16) {
            Toast.makeText(activity, getString(R.string.error), Toast.LENGTH_SHORT).show()
            activity!!.onBackPressed()
        }
    }

    override fun onConnectionSuspended(i: Int) {

    }

    /**
     * Builds a new filter with the single action "nature" on each read, matching the action that
     * mRefreshReceiver checks.
     */
    private val intentFilter: IntentFilter
        get() {
            val intentFilter = IntentFilter()

            intentFilter.addAction("nature")
            return intentFilter
        }


    /**
     * Nothing is written to outState, so the screen is always rebuilt from preferences and the
     * database.
     */
    override fun onSaveInstanceState(outState: Bundle) {

    }

    companion object {
        internal val TAG = "UserRegistry"
        private val PASSWORD = "password"
        val CUSTOM_LOGIN_TYPE = "custom"
        internal val FACEBOOK_LOGIN_TYPE = "facebook"

        internal val GOOGLE_PLUS_LOGIN_TYPE = "google+"


        private val IMAGE_FROM_GALLERY = 1
        private val REQUEST_IMAGE_CAPTURE = 2

        internal val RC_SIGN_IN = 9001
        /**
         * Compared with the status code of a failed Google sign-in result, to treat a cancel as
         * silent.
         */
        private val SIGN_IN_CANCELLED = 12501

        /**
         * Returns "Code version <versionCode>" for this package. If the package cannot be found,
         * it returns the four-letter string "null" rather than a null reference.
         */
        fun getVersionCode(context: Context): String {
            try {
                val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
                return "Code version " + packageInfo.versionCode

            } catch (e: PackageManager.NameNotFoundException) {
                e.printStackTrace()
            }

            return "null"
        }

        /**
         * Joins manufacturer, model and product with spaces, for the app_version field.
         */
        fun getDevice(): String {
            return Build.MANUFACTURER + " " + Build.MODEL + " " + Build.PRODUCT
        }

        /**
         * Gives the platform SDK level, for example "API 28".
         */
        fun getAndroidVersion(): String {
            return "API " + Build.VERSION.SDK_INT
        }
    }
}
