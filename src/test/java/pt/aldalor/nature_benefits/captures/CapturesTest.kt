/*
 * Exercises captures end to end in Robolectric: MainActivity is built after the launcher's sync,
 * the captures tab is opened, and SendCapture or UpdateCapture is built from the Intents the app
 * starts. newCapture takes the add button through permissions, a location fix and the camera
 * answer to an open SendCapture, and most tests begin there. Results are checked on screen, in the
 * local captures table through db, and in the server data that uploads change. capturesTab must
 * run before main is read, since it sets controller.
 */
package pt.aldalor.nature_benefits.captures

import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.Manifest.permission.CAMERA
import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.location.Location
import android.location.LocationManager
import android.location.LocationManager.GPS_PROVIDER
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Environment.DIRECTORY_PICTURES
import android.provider.MediaStore.ACTION_IMAGE_CAPTURE
import android.provider.MediaStore.EXTRA_OUTPUT
import android.provider.Settings
import android.support.v4.content.FileProvider
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.WindowManager
import android.widget.GridView
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import pt.aldalor.backend.database.tables.Capture
import pt.aldalor.nature_benefits.AppTest
import pt.aldalor.nature_benefits.FullScreenImage
import pt.aldalor.nature_benefits.MainActivity
import pt.aldalor.nature_benefits.R
import java.io.File

/**
 * Captures as a user makes them in the running app against the stand-in: a new capture (permissions,
 * location settings, the last location, the camera), SendCapture (classify, save, send), the captures
 * tab (list, delete, batch send) and the edit of a published capture (UpdateCapture). The camera is
 * answered with a JPEG written where the app asked; the location is a fix on the LocationManager.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CapturesTest : AppTest() {
    /**
     * Set by capturesTab; reading main before that throws, as the lateinit is still unset.
     */
    private lateinit var controller: ActivityController<MainActivity>
    private val main get() = controller.get()
    /**
     * The server URL with api/ swapped for images/; the expected marker and categoryImage URLs
     * below start with this value.
     */
    private val images get() = server.url().replace("api/", "images/")

    @Before
    fun pinsHereAndNewPictureRoots() {
        // Set before any activity is built, so the app reads it from the start.
        System.setProperty("pins.url", images)
        // FileProvider keeps the roots it read in a static cache, while each test has its own folders.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
    }

    /** MainActivity on the captures tab after the launcher's sync, with the seed user logged in or not. */
    private fun capturesTab(login: Boolean = true, vararg saved: Capture) {
        // The order matters: sync, then login, then seed rows, and only then build MainActivity,
        // so the tab loads with all of it in db.
        syncFromLauncher()
        if (login) loginSeedUser()
        saved.forEach { db.captureDao.create(it) }
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        main.findViewById<View>(R.id.action_capture).performClick()
        settle()
    }

    /**
     * Writes a 64 by 48 bitmap of one colour as a JPEG at quality 90 and returns the file's path.
     * It serves both as the camera's output and as a saved capture's picture.
     */
    private fun jpeg(file: File, color: Int = Color.GREEN) = file.apply {
        outputStream().use { Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }.compress(Bitmap.CompressFormat.JPEG, 90, it) }
    }.path

    /** A capture as SendCapture saves it, with its picture. */
    private fun saved(user: Int, date: Long, category: String, species: Int, pt: String, en: String) =
        Capture(user, date, jpeg(File(app.getExternalFilesDir(DIRECTORY_PICTURES), "$date.jpg")), category, 38.7, -9.1, species, "${images}pin.png", pt, en)

    private fun string(id: Int) = main.getString(id)

    /**
     * Texts of a dialog, by default the latest one shown; the !! fails the test when no dialog
     * exists.
     */
    private fun dialogTexts(dialog: Dialog? = ShadowDialog.getLatestDialog()) = texts(dialog!!.window!!.decorView)

    /**
     * Only the RecyclerView's attached children are read, so this sees the rows laid out, not
     * every adapter item.
     */
    private fun rows() = main.findViewById<RecyclerView>(android.R.id.list).let { list -> (0 until list.childCount).map { list.getChildAt(it) } }

    /**
     * Reads the spinner through its adapter positions, giving the choices in the order the user
     * sees them.
     */
    private fun spinnerItems(activity: Activity) = activity.findViewById<Spinner>(R.id.spinner).let { s -> (0 until s.count).map { s.getItemAtPosition(it) } }

    /** The next token is fetched anew, so getToken answers with the update priority. */
    private fun expireToken() = app.preferences.edit().remove("MY_TOKEN_DATE").apply()

    /** The add button with the GPS on: grants what it asks, gives a fix, answers the camera; the SendCapture opened. */
    private fun newCapture(fix: Boolean = true): SendCapture? {
        val locations = main.getSystemService(LocationManager::class.java)
        // The fix at 38.76, -9.1 is simulated before the click; with fix false no fix is given,
        // which drives the no-GPS path.
        if (fix) shadowOf(locations).simulateLocation(Location(GPS_PROVIDER).apply { latitude = 38.76; longitude = -9.1 })
        // A camera activity is registered for ACTION_IMAGE_CAPTURE with the default category, so
        // the app's camera Intent resolves.
        val camera = ComponentName("org.example.camera", "org.example.camera.Camera")
        shadowOf(app.packageManager).addActivityIfNotPresent(camera)
        shadowOf(app.packageManager).addIntentFilterForActivity(camera, IntentFilter(ACTION_IMAGE_CAPTURE).apply { addCategory(Intent.CATEGORY_DEFAULT) })
        main.findViewById<View>(R.id.new_capture).performClick()
        // Permissions are asked only when not yet granted. When asked, they must be exactly
        // camera, fine location and storage, in that order.
        val asked = shadowOf(main).lastRequestedPermission
        if (asked != null) {
            assertEquals(listOf(CAMERA, ACCESS_FINE_LOCATION, WRITE_EXTERNAL_STORAGE), asked.requestedPermissions.toList())
            shadowOf(app).grantPermissions(*asked.requestedPermissions)
            // An IntArray of zeros reports every permission as PERMISSION_GRANTED.
            main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, IntArray(asked.requestedPermissions.size))
        }
        settle()
        // Drains the for-result queue up to the first camera Intent. With none, newCapture returns
        // null, which is what a call without a fix expects.
        val shot = generateSequence { shadowOf(main).nextStartedActivityForResult }.firstOrNull { it.intent.action == ACTION_IMAGE_CAPTURE }
            ?: return null
        // The camera writes where the app asked: a file under its pictures, given through the FileProvider.
        val output = shot.intent.getParcelableExtra<Uri>(EXTRA_OUTPUT)!!
        // The JPEG is written into the app's pictures folder under the last segment of the
        // EXTRA_OUTPUT Uri, the file the app will look for.
        val photo = jpeg(File(main.getExternalFilesDir(DIRECTORY_PICTURES), output.lastPathSegment!!))
        // RESULT_OK carries no data; the app must take the picture from the file it named.
        shadowOf(main).receiveResult(shot.intent, Activity.RESULT_OK, null)
        // SendCapture must be started with PicturePath set to the path of the file just written.
        val open = generateSequence { shadowOf(main).nextStartedActivity }.first { it.component?.className == SendCapture::class.java.name }
        assertEquals(photo, open.getStringExtra("PicturePath"))
        // Counting drains what else was started, so later nextStartedActivity reads see only new
        // Intents.
        generateSequence { shadowOf(main).nextStartedActivity }.count() // the camera and permission screens
        val send = Robolectric.buildActivity(SendCapture::class.java, open).setup().get()
        // The send button is enabled once the photo is shown, so the SendCapture is returned ready
        // for clicks.
        until { send.findViewById<View>(R.id.send_bt).isEnabled } // the photo is shown
        return send
    }

    /**
     * The first capture asks for permissions, stores the fix in MainActivity.myCurrentLocation and
     * shows the photo, while the spinner stays disabled with no category chosen.
     */
    @Test
    fun newCaptureAsksThePermissionsTakesTheLastLocationAndThePicture() {
        capturesTab()
        val send = newCapture()!!
        assertNotNull(shadowOf(main).lastRequestedPermission)
        assertEquals(38.76, MainActivity.myCurrentLocation!!.latitude, 0.0)
        assertTrue(send.findViewById<ImageView>(R.id.pictureimage).drawable is BitmapDrawable)
        assertFalse(send.findViewById<Spinner>(R.id.spinner).isEnabled)
        println("  picture: " + picture(send, "send_capture"))
    }

    /**
     * Birds fills the spinner with that category's species. Selecting index 1 and saving must
     * store the Portuguese name, the species id, the fix latitude and the category's pin URL, and
     * finish SendCapture.
     */
    @Test
    fun classifyShowsTheSpeciesOfACategoryAndSaveKeepsTheCapture() {
        capturesTab()
        val send = newCapture()!!
        send.findViewById<View>(R.id.avesbt).performClick()
        assertEquals(listOf("Common kingfisher", "White stork"), spinnerItems(send))
        send.findViewById<Spinner>(R.id.spinner).setSelection(1)
        send.findViewById<View>(R.id.info).performClick()
        assertEquals(listOf("Birds", "White stork", "Ciconia ciconia"), dialogTexts().take(3))
        send.findViewById<View>(R.id.pictureimage).performClick()
        assertEquals(FullScreenImage::class.java.name, shadowOf(send).nextStartedActivity.component!!.className)

        send.findViewById<View>(R.id.guardarbt).performClick()
        assertTrue(send.isFinishing)
        // The tab is checked after MainActivity is paused and resumed, which is when the new row
        // must be listed.
        controller.pause().resume()
        settle()
        assertEquals("White stork", rows().single().findViewById<TextView>(R.id.title).text)
        val capture = db.getCaptures(1).single()
        assertEquals(listOf("Cegonha-branca", 203, 38.76, "${images}16_mapPinLightBlue.png"),
            listOf(capture.speciePT, capture.specieId, capture.latitude, capture.categoryImage))
    }

    /**
     * Sending uploads instead of saving, so the captures table stays empty. The next sync brings
     * the upload back as a point not yet approved, with the species name, its id as option2 and
     * the category's pin as marker.
     */
    @Test
    fun sendUploadsTheCaptureWhichTheUsersNextSyncShowsNotApprovedYet() {
        capturesTab()
        val send = newCapture()!!
        send.findViewById<View>(R.id.mamiferosbt).performClick()
        expireToken()
        send.findViewById<View>(R.id.cvconfirmar).performClick()
        until { send.isFinishing }
        assertEquals(string(R.string.capture_sent), ShadowToast.getTextOfLatestToast())
        assertTrue(db.getCaptures(1).isEmpty())

        syncFromLauncher()
        val point = db.getPoisFiltered(1).single { !it.isApproved }
        assertEquals(listOf("Eurasian otter", "205", "${images}16_mapPinLighRed.png"), listOf(point.title, point.option2, point.marker))
    }

    /**
     * Only user 1's captures are listed, newest first, titled in the Language preference, here pt.
     * The third capture belongs to user 2 and must not appear.
     */
    @Test
    fun theListShowsTheUsersCapturesNewestFirstInTheAppLanguageAndOpensThem() {
        app.preferences.edit().putString("Language", "pt").apply()
        capturesTab(true, saved(1, 1_700_000_000_000, "AVES", 203, "Cegonha-branca", "White stork"),
            saved(1, 1_710_000_000_000, "MAMIFEROS", 206, "Raposa", "Red fox"),
            saved(2, 1_720_000_000_000, "AVES", 204, "Guarda-rios", "Common kingfisher"))
        assertEquals(listOf("Raposa", "Cegonha-branca"), rows().map { it.findViewById<TextView>(R.id.title).text.toString() })
        // The year is read from the end of the date text: the last ten characters, of which the
        // first four are the year.
        assertEquals(listOf("2024", "2023"), rows().map { it.findViewById<TextView>(R.id.date).text.takeLast(10).take(4) })
        until { rows().all { it.findViewById<ImageView>(R.id.image).drawable is BitmapDrawable } }
        println("  picture: " + picture(main, "captures_list"))

        // Tapping a row opens SendCapture with the spinner set to that capture's species in the
        // app language.
        rows()[0].performClick()
        val open = shadowOf(main).nextStartedActivity
        val detail = Robolectric.buildActivity(SendCapture::class.java, open).setup().get()
        assertEquals("Raposa", detail.findViewById<Spinner>(R.id.spinner).selectedItem)

        // Leaving the edit discards the changes, not the capture
        detail.onBackPressed()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        settle()
        assertTrue(detail.isFinishing)
        // The picture file is kept, unlike leaving a new capture, which deletes it.
        assertTrue(File(open.getStringExtra("PicturePath")!!).exists())
        assertEquals(2, db.getCaptures(1).size)
    }

    /**
     * A long press enters selection and shows the row's radio button. Delete asks with
     * confirm_delete_capture, and yes removes the selected row from db and from the list.
     */
    @Test
    fun deleteAsksThenRemovesTheChosenCaptures() {
        capturesTab(true, saved(1, 1_700_000_000_000, "AVES", 203, "Cegonha-branca", "White stork"),
            saved(1, 1_710_000_000_000, "MAMIFEROS", 205, "Lontra", "Eurasian otter"))
        rows()[0].performLongClick()
        settle()
        assertEquals(View.VISIBLE, rows()[0].findViewById<View>(R.id.radio_bt).visibility)
        main.findViewById<View>(R.id.delete).performClick()
        settle()
        val ask = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialogTexts(ask).contains(string(R.string.confirm_delete_capture)))
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        settle()
        // Row 0 is the newest capture, the otter, so the stork is what remains.
        assertEquals(listOf("White stork"), db.getCaptures(1).map { it.specieEN })
        assertEquals(listOf("White stork"), rows().map { it.findViewById<TextView>(R.id.title).text.toString() })
    }

    /**
     * In selection mode the add button reads send. With rows 0 and 2 chosen (newest first:
     * kingfisher and stork), pressing it uploads both and removes them, leaving the otter.
     */
    @Test
    fun batchSendUploadsTheChosenCapturesAndRemovesThem() {
        capturesTab(true, saved(1, 1_700_000_000_000, "AVES", 203, "Cegonha-branca", "White stork"),
            saved(1, 1_710_000_000_000, "MAMIFEROS", 205, "Lontra", "Eurasian otter"),
            saved(1, 1_720_000_000_000, "AVES", 204, "Guarda-rios", "Common kingfisher"))
        rows()[0].performLongClick()
        settle()
        rows()[2].performClick()
        assertEquals(string(R.string.send), main.findViewById<TextView>(R.id.new_capture).text)
        expireToken()
        main.findViewById<View>(R.id.new_capture).performClick()
        until { db.getCaptures(1).size == 1 }
        assertEquals(listOf("Eurasian otter"), rows().map { it.findViewById<TextView>(R.id.title).text.toString() })
        assertEquals(string(R.string.capture_sent), ShadowToast.getTextOfLatestToast())
        // Uploads land in the server's points with APPROVED false; OPT2 carries the species id, so
        // the set of ids shows which captures went.
        val sent = server.data.getAsJsonArray("points").map { it.asJsonObject }.filter { !it["APPROVED"].asBoolean }
        assertEquals(setOf("204", "203"), sent.map { it["OPT2"].asString }.toSet())

        // A capture whose picture is gone is not sent, and the batch still ends
        File(db.getCaptures(1).single().path).delete()
        // The long press selects the only row. The batch must still end: the button is back to
        // capture, an error toast shows, no dialog stays open and the row is kept.
        rows()[0].performLongClick()
        main.findViewById<View>(R.id.new_capture).performClick()
        until { main.findViewById<TextView>(R.id.new_capture).text == string(R.string.capture) }
        assertEquals(string(R.string.error), ShadowToast.getTextOfLatestToast())
        assertFalse(ShadowDialog.getShownDialogs().any { it.isShowing })
        assertEquals(1, db.getCaptures(1).size)
    }

    /**
     * The profile gallery lists five points. The stork is found by id 401 rather than by grid
     * position, and its edit button opens UpdateCapture with that species preselected.
     */
    @Test
    fun editFromTheProfileGalleryPreselectsThePointAndSendsTheChange() {
        capturesTab()
        main.findViewById<View>(R.id.userimage).performClick()
        until { main.findViewById<GridView>(R.id.gridview)?.adapter?.count == 5 }
        val grid = main.findViewById<GridView>(R.id.gridview)
        val stork = (0 until 5).first { (grid.adapter.getItem(it) as pt.aldalor.backend.database.tables.InterestPoint).id == 401 }
        // performItemClick needs a view, so getView builds the one for the stork's position.
        grid.performItemClick(grid.adapter.getView(stork, null, grid), stork, 0)
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.edit_commit_bt).performClick()
        val edit = Robolectric.buildActivity(UpdateCapture::class.java, shadowOf(main).nextStartedActivity).setup().get()
        assertEquals(listOf("Common kingfisher", "White stork"), spinnerItems(edit))
        assertEquals("White stork", edit.findViewById<Spinner>(R.id.spinner).selectedItem)
        until { edit.findViewById<View>(R.id.send_bt).isEnabled }

        // Mammals at index 1 makes the update send the red fox. The next sync must show that on
        // point 401 with its id and the red pin.
        edit.findViewById<View>(R.id.mamiferosbt).performClick()
        edit.findViewById<Spinner>(R.id.spinner).setSelection(1)
        expireToken()
        edit.findViewById<View>(R.id.cvconfirmar).performClick()
        until { edit.isFinishing }
        assertEquals(string(R.string.update_sent), ShadowToast.getTextOfLatestToast())
        syncFromLauncher()
        val point = db.interestPointsDao.queryForId(401)
        assertEquals(listOf("Red fox", "206", "${images}16_mapPinLighRed.png"), listOf(point.title, point.option2, point.marker))
    }

    /**
     * Without login the button only toasts and asks no permission. With GPS off it opens location
     * settings, and a cancel toasts gps_mode. With GPS on but no fix, the no_gps dialog shows and
     * no camera starts. GPS turned on from the prompt uses the last known location and opens the
     * camera.
     */
    @Test
    fun aNewCaptureNeedsALoginTheLocationOnAndAFix() {
        capturesTab(login = false)
        main.findViewById<View>(R.id.new_capture).performClick()
        assertEquals(string(R.string.login_needed), ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(main).lastRequestedPermission)

        loginSeedUser()
        shadowOf(app).grantPermissions(CAMERA, ACCESS_FINE_LOCATION, WRITE_EXTERNAL_STORAGE)
        val locations = main.getSystemService(LocationManager::class.java)
        shadowOf(locations).setProviderEnabled(GPS_PROVIDER, false)
        main.findViewById<View>(R.id.new_capture).performClick()
        settle()
        val settings = shadowOf(main).nextStartedActivityForResult
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.intent.action)
        shadowOf(main).receiveResult(settings.intent, Activity.RESULT_CANCELED, null)
        assertEquals(string(R.string.gps_mode), ShadowToast.getTextOfLatestToast())

        shadowOf(locations).setProviderEnabled(GPS_PROVIDER, true)
        assertNull(newCapture(fix = false))
        assertTrue(dialogTexts().contains(string(R.string.no_gps)))

        // Location turned on from the prompt: the camera opens with the last location
        shadowOf(locations).setProviderEnabled(GPS_PROVIDER, false)
        main.findViewById<View>(R.id.new_capture).performClick()
        settle()
        val prompt = shadowOf(main).nextStartedActivityForResult
        shadowOf(locations).setProviderEnabled(GPS_PROVIDER, true)
        shadowOf(locations).setLastKnownLocation(GPS_PROVIDER, Location(GPS_PROVIDER).apply { latitude = 38.76; longitude = -9.1 })
        shadowOf(main).receiveResult(prompt.intent, Activity.RESULT_OK, null)
        settle()
        assertEquals(ACTION_IMAGE_CAPTURE, shadowOf(main).nextStartedActivityForResult?.intent?.action)
        assertTrue(shadowOf(locations).getLocationRequests(GPS_PROVIDER).isNotEmpty())
        // Destroying MainActivity must remove its GPS location requests.
        controller.pause().stop().destroy()
        assertTrue(shadowOf(locations).getLocationRequests(GPS_PROVIDER).isEmpty())
    }

    /**
     * With myCurrentLocation cleared, SendCapture is opened directly with a picture and its two
     * dialogs are answered neutral, then negative. Saving must then fail with an error toast, keep
     * the screen open and store no row.
     */
    @Test
    fun aNewCaptureWithoutALocationIsNotSavedAndStays() {
        capturesTab()
        MainActivity.myCurrentLocation = null
        val photo = jpeg(File(app.getExternalFilesDir(DIRECTORY_PICTURES), "nofix.jpg"))
        val send = Robolectric.buildActivity(SendCapture::class.java, Intent(app, SendCapture::class.java).putExtra("PicturePath", photo)).setup().get()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_NEUTRAL).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        send.findViewById<View>(R.id.avesbt).performClick()
        send.findViewById<View>(R.id.guardarbt).performClick()
        assertFalse(send.isFinishing)
        assertEquals(string(R.string.error), ShadowToast.getTextOfLatestToast())
        assertTrue(db.getCaptures(1).isEmpty())
    }

    /**
     * Save and send both need a species first and show the select_specie dialog. Without a
     * network, send keeps the capture locally, shows need_internet_2 and leaves send enabled. Back
     * then asks, and yes deletes both the picture file and the saved row.
     */
    @Test
    fun sendCaptureNeedsASpeciesAndTheInternetAndAsksBeforeDiscarding() {
        capturesTab()
        val send = newCapture()!!
        for (button in listOf(R.id.guardarbt, R.id.cvconfirmar)) {
            send.findViewById<View>(button).performClick()
            assertEquals(listOf(string(R.string.select_specie), string(R.string.ok)), dialogTexts())
        }
        assertTrue(db.getCaptures(1).isEmpty())

        send.findViewById<View>(R.id.repteisbt).performClick()
        // A null active network is how the ConnectivityManager shadow reports no connection.
        shadowOf(send.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        send.findViewById<View>(R.id.cvconfirmar).performClick()
        assertTrue(dialogTexts().contains(string(R.string.need_internet_2)))
        assertEquals(listOf("Mediterranean pond turtle"), db.getCaptures(1).map { it.specieEN })
        assertTrue(send.findViewById<View>(R.id.cvconfirmar).isEnabled)

        val photo = File(send.intent.getStringExtra("PicturePath")!!)
        send.onBackPressed()
        val ask = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialogTexts(ask).contains(send.getString(R.string.are_u_sure_back)))
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        settle()
        assertTrue(send.isFinishing)
        assertFalse(photo.exists())
        assertTrue(db.getCaptures(1).isEmpty())
    }

    /**
     * The first attempt keeps the stored token. A picture moved away ends the upload with send
     * enabled and the window touchable again. With versions removed, the new-token path shows
     * error_message and keeps the capture. With versions back, the send finishes and the last
     * server point has OPT2 209.
     */
    @Test
    fun anUploadGoesOnWithTheStoredTokenAndStopsOnAnErrorAnswer() {
        capturesTab()
        val send = newCapture()!!
        send.findViewById<View>(R.id.plantassbt).performClick()
        // A picture that cannot be read ends the upload with the screen usable again
        val photo = File(send.intent.getStringExtra("PicturePath")!!)
        val aside = File(photo.path + ".aside")
        photo.renameTo(aside)
        send.findViewById<View>(R.id.cvconfirmar).performClick()
        until { send.findViewById<View>(R.id.cvconfirmar).isEnabled }
        // FLAG_NOT_TOUCHABLE must be cleared, so the window takes touches again after the failed
        // upload.
        assertEquals(0, send.window.attributes.flags and WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
        aside.renameTo(photo)
        // A new token, then the update priority fails: getToken answers the server's error message.
        expireToken()
        // versions is kept so it can be put back after the failing attempt.
        val versions = server.data.remove("versions")
        send.findViewById<View>(R.id.cvconfirmar).performClick()
        until { ShadowDialog.getLatestDialog()?.let { dialogTexts(it).contains(string(R.string.error_message)) } == true }
        // The failed send leaves exactly one row, the capture saved locally.
        assertEquals(1, db.getCaptures(1).size)

        server.data.add("versions", versions)
        send.findViewById<View>(R.id.cvconfirmar).performClick()
        until { send.isFinishing }
        assertTrue(db.getCaptures(1).isEmpty())
        assertEquals("209", server.data.getAsJsonArray("points").last().asJsonObject["OPT2"].asString)
    }
}
