/*
 * Shows a photo that was just taken or was stored before, lets the user tag it with one of five
 * categories and a species, and then stores it as a Capture row or sends it to the back office.
 * onCreate reads the photo path, and the Capture extra when editing. It wires the category buttons
 * to updatespinner and updateIconColor, and wires the two action buttons, both of which call
 * saveData first, so an upload only starts after the row has been stored. The upload loads the
 * photo as size-bounded bytes with Glide, Base64-encodes them and hands them to AsyncTaskRunner,
 * which fetches a token, re-reads the saved row and posts it, deleting the row only on success.
 * Shared state ties the steps together: itemsInfos and infoByTitle describe the current spinner
 * rows, dateInMillis or capture.date is the row key, and canGoBack plus the window touch flag lock
 * the screen during an upload until updateButtons releases it.
 */
package pt.aldalor.nature_benefits.captures

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.location.Location
import android.os.AsyncTask
import android.os.Bundle
import android.os.Parcelable
import android.support.v7.app.AppCompatActivity
import android.util.Base64
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.target.Target
import com.bumptech.glide.request.transition.Transition

import java.io.File
import java.util.Collections
import java.util.Date
import java.util.Locale

import pt.aldalor.backend.database.tables.Capture
import pt.aldalor.backend.database.tables.InfoItem
import pt.aldalor.backend.services.BackOffice
import pt.aldalor.backend.services.Listener
import pt.aldalor.nature_benefits.App
import pt.aldalor.nature_benefits.DO_NOTHING
import pt.aldalor.nature_benefits.FullScreenImage
import pt.aldalor.nature_benefits.MAX_IMAGE_SIZE
import pt.aldalor.nature_benefits.MainActivity
import pt.aldalor.nature_benefits.R
import pt.aldalor.nature_benefits.Utils
import pt.aldalor.nature_benefits._libraries.ContextWrapper

/**
 * Runs in one of two modes chosen by the intent. With a Capture extra it edits that stored
 * capture, keeping its key and coordinates. Without one it creates a new capture keyed by this
 * screen's creation time and located at the device's current position.
 */
class SendCapture : AppCompatActivity() {

    /**
     * Set in onCreate and used by AsyncTaskRunner for both getToken and postCapture.
     */
    private var BO: BackOffice? = null

    /**
     * Species of the selected subcategory, in spinner order, and null until updatespinner first
     * runs. saveData indexes it with the spinner's selected position, so its order must match the
     * spinner rows. When it is empty, the spinner holds a single blank placeholder row instead.
     */
    private var itemsInfos: List<InfoItem>? = null

    /**
     * Text "latitude , longitude". For a new capture it comes from the current location, or is
     * empty when there is none; for an edit it comes from the stored capture. In this file it is
     * only logged.
     */
    private var valorcoordenadas: String? = null
    /**
     * Only read for new captures; saveData dereferences it with !!, so saving a new capture
     * without a location ends in saveData's catch block with an error toast.
     */
    private var location: Location? = null
    /**
     * Initialised only when the intent carries a Capture extra, so it may be read only while
     * update is true.
     */
    private lateinit var capture : Capture

    private var photoView: ImageView? = null

    /**
     * True while the screen is idle. It is set to false during an upload, and then onBackPressed
     * does nothing and the confirm button stays disabled until updateButtons resets it.
     */
    internal var canGoBack = false
    /**
     * True when editing an existing capture. It selects the row key (capture.date versus
     * dateInMillis) and the coordinate source, and it stops onBackPressed from deleting the photo.
     */
    private var update = false

    /**
     * Photo file path from the "PicturePath" extra. It is used for display, the full-screen
     * viewer, the stored row, the upload and, for new captures, deletion on back.
     */
    private lateinit var path: String
    /**
     * Row re-read from the database right before posting, so the upload sends exactly what
     * saveData stored.
     */
    private lateinit var currentItem : Capture

    private var preferences: SharedPreferences? = null


    /**
     * Creation time in milliseconds, set in onCreate. For a new capture it is the primary key used
     * by createOrUpdate, queryForId and deleteById, so all three must see the same value.
     */
    private var dateInMillis: Long = 0

    val db = App.instance.database

    // global - to avoid update if it is the same subcategory
    private var currentSubCatID = -1
    /**
     * Maps each text shown in the spinner to its InfoItem and is rebuilt by updatespinner. If two
     * species show the same text, the later one overwrites the earlier, so both rows resolve to
     * the same item.
     */
    private var infoByTitle = HashMap<String, InfoItem>()

    /**
     * Wraps the base context in the locale saved under "Language" (default "en"), so getString and
     * the layouts in this activity resolve in the app's chosen language rather than the device's.
     */
    override fun attachBaseContext(newBase: Context) {
        val appLanguage = App.instance.preferences.getString("Language", "en")
        val newLocale = Locale(appLanguage)
        super.attachBaseContext(ContextWrapper.wrap(newBase, newLocale))
    }


    /**
     * All view wiring happens here. Nothing can be saved until a category is chosen, because
     * itemsInfos stays null until updatespinner runs.
     */
    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_send_capture)

        BO = App.instance.backOffice

        photoView = findViewById(R.id.pictureimage)


        val spinnerRound = findViewById<ProgressBar>(R.id.progressBar)

        preferences = App.instance.preferences
        // The screen starts unlocked; only the upload path sets this to false.
        canGoBack = true
        // Taken once per screen, so saving again from the same screen overwrites the same new row
        // instead of adding another.
        dateInMillis = Date().time


        val spinner = findViewById<Spinner>(R.id.spinner)
        // Stays disabled until updatespinner loads a non-empty species list for a category.
        spinner.isEnabled = false

        path = intent.getStringExtra("PicturePath")

        // A "Capture" extra means an existing capture is being edited. Its stored subcategory
        // preselects the icon and the species list, and its species the spinner row.
        if (intent.getParcelableExtra<Parcelable>("Capture") != null) {
            update = true
            capture = intent.getParcelableExtra("Capture")

            findViewById<Spinner>(R.id.spinner).isEnabled = true

            // The stored subCat is the raw subcategory title, so the lookup is by title, and
            // updateIconColor matches it through its uppercase branches.
            val subCategory = App.instance.database.getSubcategoryDaoThemeFilteredTitle( CATEGORIES_THEME, capture.subCat)
            updateIconColor(capture.subCat)
            updatespinner(subCategory.id);
            // Overrides the selection updatespinner takes from the "categoria" preference.
            // indexOfFirst gives -1 when the stored species id is not in the list, and
            // coerceAtLeast(0) turns that into the first row.
            findViewById<Spinner>(R.id.spinner).setSelection(itemsInfos!!.indexOfFirst { it.id == capture.specieId }.coerceAtLeast(0))
        }


        // Integer division truncates at each step: a 3,500,000-byte file gives 3417 KB and then 3
        // MB, and any file under 1 MiB reports 0. These values are only logged.
        val fileSize = File(path).length()/1024/1024
        val runtime = Runtime.getRuntime()
        // 1048576 is 1024 × 1024, so the heap figures are in MiB, like the file size.
        val usedMemInMB = (runtime.totalMemory() - runtime.freeMemory()) / 1048576L
        val maxHeapSizeInMB = runtime.maxMemory() / 1048576L
        val availableHeapSizeInMB = maxHeapSizeInMB - usedMemInMB

        Log.e("Bitmap","FILE size:"+fileSize+"   AvailableHeapSize:"+availableHeapSizeInMB)



        if (!update) {

            // Read once here; a location fix that arrives later does not update this screen.
            location = MainActivity.myCurrentLocation


            if ( location != null ){

                valorcoordenadas = "" + location!!.latitude.toString() + " , " + location!!.longitude
                Log.e("Coordenadas", "Coords: $valorcoordenadas")

            }else{

                valorcoordenadas = ""
                // The dialog cannot be cancelled. OK calls onBackPressed, which asks for
                // confirmation again, and a "yes" there deletes the new photo.
                AlertDialog.Builder(this@SendCapture).setMessage(getString(R.string.no_gps)).setCancelable(false).setNeutralButton(R.string.ok,object : DialogInterface.OnClickListener{
                    override fun onClick(dialog: DialogInterface?, which: Int) {
                        onBackPressed()
                    }

                }).show()

            }
        } else {
            // An edit keeps the coordinates recorded with the original capture instead of the
            // current position.
            valorcoordenadas = "" + capture.latitude.toString() + " , " + capture.longitude
        }

        // Let's disable the button until the picture is loaded.
        findViewById<Button>(R.id.send_bt).isEnabled = false
        // Both flags are cleared, and the Glide listener below sets both back, once the preview
        // loads.
        findViewById<Button>(R.id.send_bt).isClickable = false
        try {

            // Starts the loading of a button animation spinner.
            spinnerRound.visibility = View.VISIBLE
            // Both callbacks return false, so Glide still does its own handling and puts the image
            // or the error drawable into photoView.
            Glide.with(this)
                    .load(path)
                    .listener(object : RequestListener<Drawable> {
                        override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Drawable>?, isFirstResource: Boolean): Boolean {
                            // On error - show error message, disable the send button, stop load animation and return false.
                            Toast.makeText(this@SendCapture, getString(R.string.error), Toast.LENGTH_SHORT).show()
                            spinnerRound.visibility = View.GONE
                            findViewById<Button>(R.id.send_bt).isEnabled = false
                            findViewById<Button>(R.id.send_bt).isClickable = false
                            return false
                        }
                        override fun onResourceReady(resource: Drawable?, model: Any?, target: Target<Drawable>?, dataSource: DataSource?, isFirstResource: Boolean): Boolean {
                            // On resource ready, stop animation, enable the send button and return false.
                            spinnerRound.visibility = View.GONE
                            findViewById<Button>(R.id.send_bt).isEnabled = true
                            findViewById<Button>(R.id.send_bt).isClickable = true
                            return false
                        }
                    })
                    .into(photoView!!)


            // Opens the same file full screen, independent of whether the preview load succeeded.
            photoView!!.setOnClickListener {
                val intent = Intent(applicationContext, FullScreenImage::class.java)
                intent.putExtra("ImagePath", path)
                startActivity(intent)
            }

        } catch (e: Exception) {
            // Errors thrown while starting the load are only printed; the send button then stays
            // disabled.
            e.printStackTrace()
        }

        // Resolves the displayed spinner text back to its InfoItem through infoByTitle. An unknown
        // text shows an error toast. When the item has no image, nothing is shown at all;
        // otherwise the popup gets the image's source link, or "" when it has none.
        findViewById<ImageView>(R.id.info).setOnClickListener {

            if (findViewById<Spinner>(R.id.spinner).selectedItem != null) {

                var infoItem = infoByTitle.get(findViewById<Spinner>(R.id.spinner).selectedItem.toString())
                if( infoItem == null ){
                    Toast.makeText(this, getString(R.string.error), Toast.LENGTH_SHORT).show()
                }else{
                    val image = App.instance.database.lookupFirstImageFor(infoItem!!)
                    image?.let {
                        if( it.sourceLink != null ){
                            Utils.showCapturePopup(this@SendCapture, it.sourceLink, infoItem!! , true)
                        }else{
                            Utils.showCapturePopup( this@SendCapture, "", infoItem!! , true)
                        }


                    }
                }
            }
        }

        // Each category button looks up its subcategory by the raw title, reloads the species
        // list, and then highlights the icon. A missing subcategory leaves the screen unchanged.
        // Tapping the already selected category keeps the current list, because updatespinner
        // returns early.
        findViewById<LinearLayout>(R.id.anfibiossbt).setOnClickListener {

            var subcategoryItem = App.instance
                    .database.getSubcategoryDaoThemeFilteredTitle( CATEGORIES_THEME, "ANFIBIOS" )
            if( subcategoryItem != null ) {

                updatespinner(subcategoryItem.id)
                updateIconColor(getString(R.string.anfibios))
            }
        }

        findViewById<LinearLayout>(R.id.avesbt).setOnClickListener {

            var subcategoryItem = App.instance
                    .database.getSubcategoryDaoThemeFilteredTitle( CATEGORIES_THEME, "AVES" )
            if( subcategoryItem != null ) {
                updatespinner(subcategoryItem.id)
                updateIconColor(getString(R.string.aves))
            }
        }

        findViewById<LinearLayout>(R.id.mamiferosbt).setOnClickListener {

            var subcategoryItem = App.instance
                    .database.getSubcategoryDaoThemeFilteredTitle( CATEGORIES_THEME, "MAMIFEROS" )
            if( subcategoryItem != null ) {
                updatespinner(subcategoryItem.id)
                updateIconColor(getString(R.string.mamiferos))
            }
        }

        findViewById<LinearLayout>(R.id.repteisbt).setOnClickListener {

            var subcategoryItem = App.instance
                    .database.getSubcategoryDaoThemeFilteredTitle( CATEGORIES_THEME, "REPTEIS" )
            if( subcategoryItem != null ) {
                updatespinner(subcategoryItem.id)
                updateIconColor(getString(R.string.repteis))
            }
        }

        // Unlike the other four, this button sets the icon before updatespinner. An empty plant
        // list therefore ends with the plant icon disabled, because updatespinner disables it
        // after updateIconColor has highlighted it.
        findViewById<LinearLayout>(R.id.plantassbt).setOnClickListener {
            var subcategoryItem = App.instance
                    .database.getSubcategoryDaoThemeFilteredTitle( CATEGORIES_THEME, "PLANTAS" )
            subcategoryItem?.let {
                updateIconColor(getString(R.string.plantas))
                updatespinner(subcategoryItem.id)
            }
        }


        // Saves locally and closes the screen without uploading. The screen stays open when
        // saveData fails, and it needs a selected species from a non-empty list.
        findViewById<Button>(R.id.guardarbt).setOnClickListener {

            if (findViewById<Spinner>(R.id.spinner).selectedItem != null && !itemsInfos!!.isEmpty()) {

                if (saveData())
                    finish()
            } else
                AlertDialog.Builder(this@SendCapture).setMessage(getString(R.string.select_specie)).setCancelable(false).setNeutralButton(R.string.ok, null).show()

        }
        // Stores the capture first and then uploads it. If the user is not logged in or is
        // offline, the saved row stays behind and only the upload is skipped.
        findViewById<Button>(R.id.cvconfirmar).let { cvconfirmar ->

            cvconfirmar.setOnClickListener {

                if (findViewById<Spinner>(R.id.spinner).selectedItem != null && !itemsInfos!!.isEmpty() ) {

                    if (!saveData()) return@setOnClickListener

                    // An empty "Username" means no login, so a login dialog is shown instead of
                    // uploading.
                    if (preferences!!.getString("Username", "") != "") {
                        photoView!!.visibility = View.GONE
                        canGoBack = false

                        cvconfirmar.isEnabled = canGoBack
                        cvconfirmar.isClickable = canGoBack
                        // Blocks every touch on the window until updateButtons clears the flag;
                        // every path through the upload that is shown here ends there or in
                        // finish().
                        this@SendCapture.window.setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)

                        if (!Utils.isOnline(this@SendCapture)) {

                            // The UI is released without the error dialog, because the internet
                            // dialog explains the failure instead.
                            updateButtons( spinnerRound, cvconfirmar, false,false)
                            showInternetDialog()
                            return@setOnClickListener
                        }
                        // Load the picture as a byte array with a bounded size, encode it in Base64 and send it.
                        Glide.with(this@SendCapture).`as`(ByteArray::class.java).load(path)
                                .apply(RequestOptions()
                                        .diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true)).into(object : SimpleTarget<ByteArray>(MAX_IMAGE_SIZE, MAX_IMAGE_SIZE) {
                                    // Shows the progress spinner from the moment the byte load
                                    // starts.
                                    override fun onStart() {
                                        super.onStart()
                                        spinnerRound.visibility = View.VISIBLE

                                    }

                                    // The bytes are bounded by MAX_IMAGE_SIZE in each dimension.
                                    // Base64.DEFAULT wraps its output with line breaks, and the
                                    // resulting string becomes params[0] of the task.
                                    override fun onResourceReady(resource: ByteArray, transition: Transition<in ByteArray>?) {

                                        val imageBase64 = Base64.encodeToString(resource, Base64.DEFAULT)

                                        AsyncTaskRunner().execute(imageBase64)

                                    }

                                    // Disables the separate send_bt button and releases the UI
                                    // without a dialog; the locally saved row stays.
                                    override fun onLoadFailed(errorDrawable: Drawable?) {

                                        super.onLoadFailed(errorDrawable)

                                        Toast.makeText(this@SendCapture, getString(R.string.error), Toast.LENGTH_SHORT).show()
                                        findViewById<Button>(R.id.send_bt).isEnabled = false
                                        findViewById<Button>(R.id.send_bt).isClickable = false
                                        updateButtons( spinnerRound, cvconfirmar, false, false)
                                    }
                                })
                    } else
                        Utils.showLoginDialog(this@SendCapture)
                } else
                    AlertDialog.Builder(this@SendCapture).setMessage(getString(R.string.select_specie)).setCancelable(false).setNeutralButton(R.string.ok, null).show()
            }
        }

    }

    /**
     * Undoes the upload lock: it hides the progress spinner, shows the photo again, makes the
     * window touchable and re-enables the confirm button. With showMessage set, isTimeout picks
     * the timeout dialog and otherwise the generic error one.
     */
    fun updateButtons( spinnerRound:ProgressBar, cvconfirmar : Button , showMessage:Boolean, isTimeout: Boolean){

        spinnerRound.visibility = View.GONE
        photoView!!.visibility = View.VISIBLE
        this.window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)

        canGoBack = true

        cvconfirmar.isEnabled=canGoBack
        cvconfirmar.isClickable=canGoBack

        if(showMessage){
            if( isTimeout ){
                Utils.showDialog( this , getString( R.string.timeout_message ), DO_NOTHING)
            }else{
                Utils.showDialog( this , getString( R.string.error_message), DO_NOTHING)
            }
        }
    }

    /**
     * Inner class, so it reads and changes the activity's state (update, capture, currentItem,
     * isFinishing) and calls updateButtons and finish directly.
     */
    inner class AsyncTaskRunner : AsyncTask<String, Void, Void>() {
        /**
         * The views are looked up when the task is created; that happens in the Glide callback, on
         * the activity's views.
         */
        internal val cvconfirmar = findViewById<Button>(R.id.cvconfirmar)
        internal val spinnerRound = findViewById<ProgressBar>(R.id.progressBar)

        /**
         * Only starts getToken and then returns null. The result is handled in the listener
         * callbacks, not in onPostExecute, so nothing more runs after this method returns.
         */
        override fun doInBackground( vararg params: String): Void? {
            BO!!.getToken(object : Listener<Any> {
                override fun onResponse(response: Any?) {
                    // The stored token (a String without "error") or, after a new token was
                    // fetched, the update priority (an Int). Anything else shows the generic error.
                    if (response is Int || response is String && !response.contains("error")) {

                        // Uses the same key saveData wrote with: dateInMillis for a new capture,
                        // and the edited capture's own date otherwise.
                        if (!update) {
                            currentItem = db.captureDao.queryForId(dateInMillis)

                        } else {

                            currentItem = db.captureDao.queryForId(capture.date)
                        }

                        // params[0] is the Base64 image. All other values come from the stored
                        // row, so the species texts, coordinates and pin match what saveData
                        // wrote.
                        BO!!.postCapture(params[0], currentItem.speciePT, currentItem.specieEN, currentItem.serverDate, currentItem.latitude, currentItem.longitude, currentItem.specieId, currentItem.categoryImage, object : Listener<Any> {
                            override fun onResponse(response: Any?) {

                                // Skips all UI work if the activity is already closing.
                                if (!isFinishing) {

                                    // A null response counts as success, so the local row is
                                    // deleted and the screen closes. Any other response is cast to
                                    // String, and the text "Timeout" in it selects the timeout
                                    // message over the generic one.
                                    if (response == null) {
                                        updateButtons( spinnerRound, cvconfirmar, false, false)
                                        db.captureDao.delete(currentItem)
                                        Toast.makeText(this@SendCapture, R.string.capture_sent, Toast.LENGTH_SHORT).show()
                                        finish()
                                    } else {
                                        updateButtons( spinnerRound, cvconfirmar, true, (response as String).contains("Timeout"))
                                    }
                                }
                            }
                        })
                    } else {
                        // A rejected token ends the upload with the generic error dialog, and the
                        // row stays stored.
                        if( !isFinishing )
                            updateButtons( spinnerRound, cvconfirmar, true, false)
                    }
                }
            })

            return null
        }

        /**
         * Runs before doInBackground; it shows the progress spinner again, even if the Glide
         * onStart already showed it.
         */
        override fun onPreExecute() {
            spinnerRound.visibility = View.VISIBLE

        }
    }


    /**
     * Lists InfoItem titles with a view-holder row. getItem always returns null and getItemId
     * always returns 0, so callers can only identify a row by its position.
     */
    class CustomDropDownAdapter(val context: Context, var listItemsTxt: Array<InfoItem>) : BaseAdapter() {
        val mInflater: LayoutInflater = LayoutInflater.from(context)

        /**
         * Reuses convertView and the holder kept in its tag, and inflates a new
         * simple_spinner_item row only when there is nothing to reuse.
         */
        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
            val view: View
            val holder: ItemRowHolder
            if (convertView == null) {
                view = mInflater.inflate(android.R.layout.simple_spinner_item, parent, false)
                holder = ItemRowHolder(view)
                view.tag = holder
            } else {
                view = convertView
                holder = convertView.tag as ItemRowHolder
            }

            // Set items to row where holder view items are held
            holder.label.text = listItemsTxt[position].title

            return view
        }

        override fun getCount(): Int {
            return listItemsTxt.size
        }

        override fun getItem(position: Int): Any? {
            return null
        }

        override fun getItemId(position: Int): Long {
            return 0
        }

        /**
         * Keeps the row's text1 TextView, so reused rows skip findViewById.
         */
        private class ItemRowHolder(row: View?) {
            val label: TextView = row?.findViewById<View>(android.R.id.text1) as TextView

        }

    }

    /**
     * Returns whether the capture was stored; on a failure the error is shown and the screen
     * stays.
     */
    fun saveData(): Boolean {

        // Both callers have already checked that a row is selected and that itemsInfos is not
        // empty, so the selected position lies within the list.
        var item = itemsInfos!!.get(findViewById<Spinner>(R.id.spinner).selectedItemPosition)

        // Stays empty when the subcategory title matches none of the five cases below.
        var imagePin = ""
        // The base is read from the "pins.url" system property, with the built-in base as the
        // fallback when the property is unset.
        val pins = System.getProperty("pins.url", "https://assets.example/pins/")

        // Each of the five subcategory titles maps to its own pin image name under that base.
        when (item.subCategoryItem.title){
            "ANFIBIOS" -> {
                imagePin = "${pins}16_mapPinLightOrange.png"
            }
            "AVES" -> {
                imagePin = "${pins}16_mapPinLightBlue.png"
            }
            "PLANTAS" -> {
                imagePin = "${pins}16_mapPinLightGreen.png"
            }
            "MAMIFEROS" -> {
                imagePin = "${pins}16_mapPinLighRed.png"
            }
            "REPTEIS" -> {
                imagePin = "${pins}16_mapPinLighYello.png"
            }
        }

        // Uses the "Title_EN" option when it is present and non-empty, and otherwise the plain
        // title; an item without that option stores its title in both species fields.
        val specieEN = if(Utils.getValueFrom(item.optionsStored, "Title_EN").isNullOrEmpty()) item.title else ( Utils.getValueFrom(item.optionsStored, "Title_EN")!! )

        try {

            // A new capture gets the dateInMillis key and the current location. "UserId" falls
            // back to -2 when it was never stored.
            if (!update) {

                App.instance.database.captureDao
                        .createOrUpdate(Capture(preferences!!.getInt("UserId", -2),
                                dateInMillis,
                                path,
                                item.subCategoryItem.title,
                                location!!.latitude,
                                location!!.longitude,
                                item.id,imagePin,
                                item.title, specieEN))
            } else {

                // An edit reuses capture.date as the key, so createOrUpdate overwrites the
                // existing row. It keeps the original coordinates, while the category, species and
                // pin can change.
                App.instance.database.captureDao
                        .createOrUpdate(Capture(preferences!!.getInt("UserId", -2),
                                capture.date, path, item.subCategoryItem.title, capture.latitude, capture.longitude,
                                item.id,
                                imagePin,item.title,specieEN))
            }

        }catch ( ex:Exception ){
            // Any failure while building or writing the row, including a missing location, is
            // logged and shown, and false keeps the screen open.
            Log.d("ERRO",""+ex)
            Toast.makeText(this, getString(R.string.error), Toast.LENGTH_SHORT).show()
            return false
        }
        return true
    }

    /**
     * The toolbar's up arrow goes through the same confirmation as the back key.
     */
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    /**
     * Returns the last position whose item equals myString, or 0 when there is none. For example,
     * rows ["A", "B", "A"] and "A" give 2.
     */
    private fun getIndex(spinner: Spinner, myString: String): Int {
        var index = 0

        for (i in 0 until spinner.count) {
            if (spinner.getItemAtPosition(i) == myString) {
                index = i
            }
        }
        return index
    }

    /**
     * Does nothing while an upload holds canGoBack false. Otherwise "yes" discards the work and
     * closes the screen.
     */
    override fun onBackPressed() {

        if (canGoBack) {
            AlertDialog.Builder(this)
                    .setMessage(R.string.are_u_sure_back)
                    .setCancelable(false)
                    .setPositiveButton(R.string.yes) { dialog, which ->
                        // An edited capture keeps its photo and its row; only a new one is discarded.
                        if (!update && File(path).exists())
                            Log.e("File", "File deleted " + File(path).delete())

                        // The key is dateInMillis, not capture.date, so in edit mode this never
                        // targets the row being edited. For a new capture it removes a row stored
                        // earlier from this screen, such as one saved before the login dialog.
                        App.instance.database.captureDao.deleteById(dateInMillis)
                        super@SendCapture.onBackPressed()
                    }.setNegativeButton(R.string.no, null).show()
        }
    }

    fun showInternetDialog() {

        // DO_NOTHING is passed as the dialog's action, so dismissing the dialog leaves the screen
        // unlocked and unchanged.
        Utils.showDialog(this, getString(R.string.need_internet_2), DO_NOTHING)
    }

    /**
     * Rebuilds the species spinner for a subcategory. It refills itemsInfos and infoByTitle,
     * enables or disables the spinner, and restores the selection saved under "categoria".
     */
    private fun updatespinner(subcategoryId:Int){

    // don`t do anything if the subcategory is the same
    if ( currentSubCatID == subcategoryId ) return

    // Remembered before loading, so a second tap on the same category returns early above.
    currentSubCatID = subcategoryId

    val customList:MutableList<String> = mutableListOf<String>()

    // English loads the list through getInfoSubEN and keeps the order it returns. Any other
    // language loads it through getInfoSub and sorts it by title with Portuguese collation rules,
    // so accented letters sort next to their base letters.
    if(preferences!!.getString("Language", "en") == "en"){

        itemsInfos = db.getInfoSubEN( CATEGORIES_THEME, subcategoryId)

    }else{

        itemsInfos = db.getInfoSub( CATEGORIES_THEME, subcategoryId)

        Collections.sort(itemsInfos!!, Comparator<InfoItem> { o1, o2 ->
            val collator = java.text.Collator.getInstance(Locale.forLanguageTag("pt"))
            collator.compare(o1.title , o2.title)
        });

    }

    infoByTitle.clear()

    itemsInfos!!.forEach {

        // The text shown in English is "Title_EN", falling back to the title; infoByTitle is keyed
        // by the same text, so lookups from the spinner match.
        if(preferences!!.getString("Language", "en") == "en")  {

            val titleENVal = Utils.getValueFrom(it.optionsStored, "Title_EN")

            val titleEN = if(titleENVal.isNullOrEmpty()) it.title else titleENVal!!

            customList.add(titleEN)
            infoByTitle.put( titleEN , it )

        }

        else{

            customList.add(it.title)

            infoByTitle.put( it.title, it )
        }
    }

    // With no species, the spinner, the info icon and the plant icon are disabled, and a single
    // blank row is added. itemsInfos stays empty, so both save buttons refuse.
    if (customList.isEmpty()) {
        Toast.makeText(this, getString(R.string.comming_soon), Toast.LENGTH_SHORT).show()
        findViewById<TextView>(R.id.specie_txt).setTextColor(getResources().getColor(R.color.gray))
        findViewById<Spinner>(R.id.spinner).setEnabled(false)
        findViewById<ImageView>(R.id.info).setVisibility(View.GONE)
        findViewById<ImageView>(R.id.planta).setBackgroundResource(R.drawable.xml_disabled)

        customList.add("")
    }
    else {
        // The info icon is not re-shown here; the spinner's onItemSelected decides its visibility.
        findViewById<TextView>(R.id.specie_txt).setTextColor( Color.BLACK )
        findViewById<Spinner>(R.id.spinner).setEnabled(true)

        }

        // Shows both the closed spinner and its drop-down rows at 14sp, centred.
        val customAdapter = object : ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, customList) {

            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                val view = super.getView(position, convertView, parent)
                return setCentered(view)
            }

            override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View {
                val view = super.getDropDownView(position, convertView, parent)
                return setCentered(view)
            }

            private fun setCentered(view: View): View {

                val textView = view.findViewById<TextView>(android.R.id.text1)
                textView.textSize = 14f
                textView.gravity = Gravity.CENTER

                return view

            }
        }

        customAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        findViewById<Spinner>(R.id.spinner).adapter = customAdapter
        // getIndex yields 0 when the stored "categoria" text is not in the list, so the first
        // species is preselected.
        findViewById<Spinner>(R.id.spinner).setSelection(getIndex(findViewById<Spinner>(R.id.spinner), preferences!!.getString("categoria", "")))

        findViewById<Spinner>(R.id.spinner).onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parentView: AdapterView<*>, selectedItemView: View?, position: Int, id: Long) {

                // Items tagged "NOT_DEFINED" hide the info icon. Other non-blank rows show it, and
                // the blank placeholder leaves it as it was.
                val localInfo = infoByTitle.get(parentView.getItemAtPosition(position))

                // visual check if the element is not defined.
                if( localInfo != null && localInfo.tag == "NOT_DEFINED" ){
                    findViewById<ImageView>(R.id.info).setVisibility(View.GONE)
                }
                else {

                    if ( parentView.getItemAtPosition(position) != "" ) {

                        findViewById<ImageView>(R.id.info).setVisibility(View.VISIBLE)
                    }
                }
            }

            // Asks the user to select a species when the selection disappears.
            override fun onNothingSelected(parentView: AdapterView<*>) {
                AlertDialog.Builder(this@SendCapture.applicationContext).setMessage(getString(R.string.select_specie)).setCancelable(false).setNeutralButton(R.string.ok, null).show()
            }

        }

    }

    /**
     * Highlights one of the five category icons and disables the other four. Each category matches
     * either its localised string resource or its raw uppercase title, which is the form stored in
     * an edited capture's subCat. Any other value changes no icon.
     */
    @SuppressLint("Deprecated")
    fun updateIconColor(tipo:String){

        if (tipo == getString(R.string.anfibios) ) {

            findViewById<ImageView>(R.id.anfibio).setBackgroundResource(R.drawable.xml_anfibios)

            findViewById<ImageView>(R.id.ave).setBackgroundResource(R.drawable.xml_disabled)
            findViewById<ImageView>(R.id.mamifero).setBackgroundResource(R.drawable.xml_disabled)
            findViewById<ImageView>(R.id.reptil).setBackgroundResource(R.drawable.xml_disabled)
            findViewById<ImageView>(R.id.planta).setBackgroundResource(R.drawable.xml_disabled)
        }
        else if ( tipo == "ANFIBIOS" ){
            findViewById<ImageView>(R.id.anfibio).setBackgroundResource(R.drawable.xml_anfibios)

            findViewById<ImageView>(R.id.ave).setBackgroundResource(R.drawable.xml_disabled)
            findViewById<ImageView>(R.id.mamifero).setBackgroundResource(R.drawable.xml_disabled)
            findViewById<ImageView>(R.id.reptil).setBackgroundResource(R.drawable.xml_disabled)
            findViewById<ImageView>(R.id.planta).setBackgroundResource(R.drawable.xml_disabled)
        }

        else if (tipo == getString(R.string.aves)) {

            findViewById<ImageView>(R.id.anfibio).setBackgroundResource(R.drawable.xml_disabled)
            findViewById<ImageView>(R.id.ave).setBackgroundResource(R.drawable.xml_aves)

            findViewById<ImageView>(R.id.mamifero).setBackgroundResource(R.drawable.xml_disabled)
            findViewById<ImageView>(R.id.reptil).setBackgroundResource(R.drawable.xml_disabled)
            findViewById<ImageView>(R.id.planta).setBackgroundResource(R.drawable.xml_disabled)
        }

        else if ( tipo == "AVES" ) {

            findViewById<ImageView>(R.id.anfibio).setBackgroundResource(R.drawable.xml_disabled)
            findViewById<ImageView>(R.id.ave).setBackgroundResource(R.drawable.xml_aves)

            findViewById<ImageView>(R.id.mamifero).setBackgroundResource(R.drawable.xml_disabled)
            findViewById<ImageView>(R.id.reptil).setBackgroundResource(R.drawable.xml_disabled)
            findViewById<ImageView>(R.id.planta).setBackgroundResource(R.drawable.xml_disabled)
        }

        else if (tipo == getString(R.string.mamiferos)) {
            findViewById<ImageView>(R.id.anfibio).setBackgroundResource(R.drawable.xml_disabled)
            findViewById<ImageView>(R.id.ave).setBackgroundResource(R.drawable.xml_disabled)

            findViewById<ImageView>(R.id.mamifero).setBackgroundResource(R.drawable.xml_mamiferos)
            findViewById<ImageView>(R.id.reptil).setBackgroundResource(R.drawable.xml_disabled)
            findViewById<ImageView>(R.id.planta).setBackgroundResource(R.drawable.xml_disabled)
        }

        else if (tipo == "MAMIFEROS" ) {
            findViewById<ImageView>(R.id.anfibio).setBackgroundResource(R.drawable.xml_disabled)
            findViewById<ImageView>(R.id.ave).setBackgroundResource(R.drawable.xml_disabled)

            findViewById<ImageView>(R.id.mamifero).setBackgroundResource(R.drawable.xml_mamiferos)
            findViewById<ImageView>(R.id.reptil).setBackgroundResource(R.drawable.xml_disabled)
            findViewById<ImageView>(R.id.planta).setBackgroundResource(R.drawable.xml_disabled)
        }



        else if (tipo == getString(R.string.repteis)) {
            findViewById<ImageView>(R.id.anfibio).setBackgroundResource(R.drawable.xml_disabled)
            findViewById<ImageView>(R.id.ave).setBackgroundResource(R.drawable.xml_disabled)
            findViewById<ImageView>(R.id.mamifero).setBackgroundResource(R.drawable.xml_disabled)

            findViewById<ImageView>(R.id.reptil).setBackgroundResource(R.drawable.xml_repteis)
            findViewById<ImageView>(R.id.planta).setBackgroundResource(R.drawable.xml_disabled)
        }

        else if (tipo == "REPTEIS" ) {
            findViewById<ImageView>(R.id.anfibio).setBackgroundResource(R.drawable.xml_disabled)
            findViewById<ImageView>(R.id.ave).setBackgroundResource(R.drawable.xml_disabled)
            findViewById<ImageView>(R.id.mamifero).setBackgroundResource(R.drawable.xml_disabled)

            findViewById<ImageView>(R.id.reptil).setBackgroundResource(R.drawable.xml_repteis)
            findViewById<ImageView>(R.id.planta).setBackgroundResource(R.drawable.xml_disabled)
        }

        else if (tipo == getString(R.string.plantas)) {

            findViewById<ImageView>(R.id.anfibio).setBackgroundResource(R.drawable.xml_disabled)
            findViewById<ImageView>(R.id.ave).setBackgroundResource(R.drawable.xml_disabled)
            findViewById<ImageView>(R.id.mamifero).setBackgroundResource(R.drawable.xml_disabled)
            findViewById<ImageView>(R.id.reptil).setBackgroundResource(R.drawable.xml_disabled)
            findViewById<ImageView>(R.id.planta).setBackgroundResource(R.drawable.xml_plantas)
        }
        else if (tipo == "PLANTAS") {

            findViewById<ImageView>(R.id.anfibio).setBackgroundResource(R.drawable.xml_disabled)
            findViewById<ImageView>(R.id.ave).setBackgroundResource(R.drawable.xml_disabled)
            findViewById<ImageView>(R.id.mamifero).setBackgroundResource(R.drawable.xml_disabled)
            findViewById<ImageView>(R.id.reptil).setBackgroundResource(R.drawable.xml_disabled)
            findViewById<ImageView>(R.id.planta).setBackgroundResource(R.drawable.xml_plantas)
        }
    }

}
