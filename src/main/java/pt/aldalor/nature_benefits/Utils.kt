/*
 * Gathers app-wide constants and a helper object used by activities and fragments: binding the
 * toolbar and update badge, filling image views and sliders through Glide, building popups and
 * dialogs, requesting runtime permissions, liking items through the back office, and converting
 * bitmaps, colours and dates. Most view helpers read shared state from App.instance, chiefly the
 * preferences keys UPDATE_PRIORITY, UserId, Language and SCREEN_HEIGHT, plus the local database.
 * showUpdateDialog writes UPDATE_PRIORITY and navigationBar reads it back to colour the badge, so
 * a bar built after the dialog shows the new level. The date helpers share the top-level
 * SimpleDateFormat instances, and parseUtcDate switches dateFormat to UTC for every later caller.
 */
package pt.aldalor.nature_benefits

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.app.ActivityManager
import android.content.Context
import android.content.ContextWrapper
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.RectF
import android.graphics.Typeface
import android.location.Location
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.os.StrictMode
import android.provider.MediaStore
import android.provider.Settings
import android.support.v4.app.Fragment
import android.support.v4.content.ContextCompat
import android.support.v4.content.res.ResourcesCompat
import android.support.v7.app.AlertDialog
import android.support.v7.widget.TooltipCompat
import android.text.Html
import android.text.Spanned
import android.util.Base64
import android.util.Log
import android.util.Patterns
import android.view.LayoutInflater
import android.view.View
import android.view.animation.AnimationUtils
import android.view.animation.TranslateAnimation
import android.view.inputmethod.InputMethodManager
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import com.bumptech.glide.Glide
import com.bumptech.glide.Priority
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.zxing.BarcodeFormat
import com.google.zxing.MultiFormatWriter
import com.google.zxing.WriterException
import com.google.zxing.common.BitMatrix
import com.j256.ormlite.dao.ForeignCollection

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.sql.SQLException
import java.text.DecimalFormat
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date
import java.util.HashMap
import java.util.TimeZone
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.regex.Pattern

import pt.aldalor.backend.database.tables.CalendarItem
import pt.aldalor.backend.database.tables.InfoItem
import pt.aldalor.backend.database.tables.InterestPoint
import pt.aldalor.backend.database.tables.Item
import pt.aldalor.backend.database.tables.Publicity
import pt.aldalor.backend.database.tables.image.Image
import pt.aldalor.backend.database.tables.option.Option
import pt.aldalor.backend.services.BackOffice
import pt.aldalor.backend.services.Listener
import pt.aldalor.imageslider.Indicators.PagerIndicator
import pt.aldalor.imageslider.SliderLayout
import pt.aldalor.imageslider.SliderTypes.BaseSliderView
import pt.aldalor.imageslider.SliderTypes.DefaultSliderView
import pt.aldalor.nature_benefits.calendar.CalendarDetailFragment
import pt.aldalor.nature_benefits.lists.small_rows_list.InfoDetailFragment
import pt.aldalor.nature_benefits.main_menu.More
import pt.aldalor.nature_benefits.map.Maps
import pt.aldalor.nature_benefits.user_profile.DismissOnClickListener
import pt.aldalor.nature_benefits.user_profile.UserLogin
import pt.aldalor.nature_benefits.user_profile.UserRegistry
import java.util.Locale

/**
 * Update priorities run from none (0) to forced (3); showUpdateDialog compares them numerically,
 * so a higher number must always mean a more urgent update.
 */
internal val UPDATE_DISABLED = 0

internal val UPDATE_NORMAL = 1

internal val UPDATE_CRITICAL = 2

internal val UPDATE_CRITICAL_FORCE = 3

/**
 * Request codes handed to requestPermissions by the check helpers below, kept distinct so
 * onRequestPermissionsResult can route a result by its code.
 */
internal val PHOTO_PERMISSIONS = 122

internal val TAKE_PHOTO_PERMISSIONS = 123

internal val CALENDAR_PERMISSIONS = 124

internal val LOCATION_PERMISSIONS = 125

internal val STORAGE_PERMISSIONS = 126

internal val GALLERY_PERMISSIONS = 127

internal val AR_PERMISSIONS = 128

internal val LOGIN = 129

/**
 * Flag values declared as var, so any code in the module can reassign them at run time.
 */
internal var BACK_WITH_OK = 0

internal var FINISH_WITH_OK = 1

internal var DO_NOTHING = -1

internal var MAX_IMAGE_SIZE = 1080

/**
 * Size limit for getImageBase64's JPEG output: 3 × 1024 × 1024 bytes, i.e. 3 MiB.
 */
internal val MB_3 = 3145728

internal val MAX_OPACITY_TOP_BAR = 0.0f

/**
 * Top bar alpha at or above which changeTopBarBgAlpha shows the toolbar separator.
 */
internal val MAX_VISIBILITY_TOP_BAR = 1.0f

internal val MAX_DOTS_SLIDER = 5

internal val FONT_PATH = "fonts/helveticaneuelight.ttf"

/**
 * Shared formatters built once with the locale current when this file is first loaded;
 * SimpleDateFormat is not thread-safe, so threads must not use these instances at the same time.
 */
@SuppressLint("ConstantLocale")
internal val hourFormat = SimpleDateFormat("HH:mm", Locale.getDefault())

internal val dayFormat = SimpleDateFormat("dd/MM/yyyy", Locale.getDefault())

/**
 * Pattern carries no zone; parseUtcDate sets this shared instance's time zone to UTC, and that
 * setting persists for every later format or parse through it.
 */
@SuppressLint("ConstantLocale")
val dateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault())

/**
 * Dot diameter in dp that resizeSliderPageIndicators applies to both selected and unselected pager
 * dots.
 */
internal var PAGER_INDICATOR_SIZE = 6

val YOUTUBE_DEV_KEY = "YOUR_YOUTUBE_API_KEY"

/**
 * Request code under which the Play Services error dialog in checkPlayServices reports back.
 */
internal var PLAY_SERVICES_RESOLUTION_REQUEST = 9000

val PUB_BANNER = 1

val PUB_INTERSTITIAL = 2

/**
 * Singleton holding the helpers; besides the two atomic fields it keeps no state of its own and
 * reads and writes App.instance instead.
 */
object Utils {

    private val success: AtomicBoolean = AtomicBoolean(true)
    private var receivedResponses: AtomicInteger = AtomicInteger(0)

    /**
     * Each call returns a new mutable map, so callers can add entries without affecting anyone
     * else's map.
     */
    fun getAnalyticsMap(): HashMap<String, String> {
        return HashMap()
    }

    /**
     * Single-key form: the key maps to an empty string.
     */
    fun getAnalyticsMap(key: String): HashMap<String, String> {
        return getAnalyticsMap(key, "")
    }

    fun getAnalyticsMap(key: String, value: String): HashMap<String, String> {
        val map = getAnalyticsMap()
        map[key] = value
        return map
    }


    /**
     * Binds the activity's toolbar: the title in the bold besom font, both the title and the
     * settings view wired to BackOnClickListener, and the update badge shown or hidden by the
     * stored UPDATE_PRIORITY.
     */
    fun navigationBar(activity: Activity, theme: String) {
        val typeface = ResourcesCompat.getFont(activity, R.font.besom)
        val titleCompat = activity.findViewById<View>(R.id.toolbar).findViewById<TextView>(
                R.id.title
        )
        titleCompat.text = theme
        titleCompat.setTypeface(
                typeface, Typeface.BOLD
        )
        titleCompat.setOnClickListener(BackOnClickListener(activity))

        activity.findViewById<View>(R.id.nav_settings).setOnClickListener(
                BackOnClickListener(activity)
        )

        val updateAvailableView = activity.findViewById<TextView>(
                R.id.update_available
        )

        // UPDATE_PRIORITY is written by showUpdateDialog; when nothing is stored the
        // UPDATE_DISABLED default keeps the badge hidden.
        val updateValue = App.instance.preferences.getInt("UPDATE_PRIORITY", UPDATE_DISABLED)
        if (updateValue != UPDATE_DISABLED) {
            updateAvailableView.visibility = View.VISIBLE

            // Priority 1 gets the non-critical colour, 2 the critical one, and 3 or any other
            // non-zero value falls to the forced-update colour.
            when (updateValue) {
                UPDATE_NORMAL -> updateAvailableView.setBackgroundColor(activity.resources.getColor(R.color.updateNonCritBackground))
                UPDATE_CRITICAL -> updateAvailableView.setBackgroundColor(activity.resources.getColor(R.color.updateCritBackground))
                else -> updateAvailableView.setBackgroundColor(activity.resources.getColor(R.color.updateCritForceBackground))
            }

            updateAvailableView.setOnClickListener(UpdateAvailableClickListener(activity))

        } else {
            updateAvailableView.visibility = View.GONE
        }

    }

    /**
     * Fragment form of the method above: views are found under v instead of the activity window
     * and the font is applied without forcing bold; the badge logic is the same.
     */
    fun navigationBar(v: View, theme: String, activity: Activity) {
        val typeface = ResourcesCompat.getFont(activity, R.font.besom)
        val titleCompat = v.findViewById<View>(R.id.toolbar).findViewById<TextView>(
                R.id.title
        )
        titleCompat.text = theme
        titleCompat.setTypeface(typeface)
        titleCompat.setOnClickListener(BackOnClickListener(activity))

        v.findViewById<View>(R.id.nav_settings).setOnClickListener(
                BackOnClickListener(activity)
        )

        val updateAvailableView = v.findViewById<TextView>(
                R.id.update_available
        )

        val updateValue = App.instance.preferences.getInt("UPDATE_PRIORITY", UPDATE_DISABLED)
        if (updateValue != UPDATE_DISABLED) {
            updateAvailableView.visibility = View.VISIBLE

            when (updateValue) {
                UPDATE_NORMAL -> updateAvailableView.setBackgroundColor(activity.resources.getColor(R.color.updateNonCritBackground))
                UPDATE_CRITICAL -> updateAvailableView.setBackgroundColor(activity.resources.getColor(R.color.updateCritBackground))
                else -> updateAvailableView.setBackgroundColor(activity.resources.getColor(R.color.updateCritForceBackground))
            }

            updateAvailableView.setOnClickListener(UpdateAvailableClickListener(activity))

        } else {
            updateAvailableView.visibility = View.GONE
        }
    }


    /**
     * As Item start the respective fragment [InfoDetailFragment]/[CalendarDetailFragment]
     */
    fun startDetailFragment(activity: MainActivity, item: Item, theme: String?) {
        var next: Fragment
        val args = Bundle()
        // The destination fragment reads the item from these two keys; theme may be null.
        args.putInt("id", item.id)
        args.putString("theme", theme)
        // Info detail is the default, and only a CalendarItem switches to the calendar detail
        // screen; both receive the same arguments.
        next = InfoDetailFragment()
        if (item is CalendarItem) {
            next = CalendarDetailFragment()
        }

        next.arguments = args
        activity.performTransaction(next)
    }

    /**
     * Doubles get one or two decimals with the default locale's separator, e.g. 3.456 → "3.46" and
     * 3.0 → "3.0" (or "3,46" under a Portuguese locale); anything else uses toString, so null
     * yields "null".
     */
    fun format(number: Any?): String? {
        return if (number is Double) {
            DecimalFormat("0.0#").format(number)
        } else number.toString()
    }


    /**
     * Encodes content as a QR code sized 130dp square in pixels; IllegalArgumentException from
     * ZXing makes it return null, while a WriterException reaches the caller.
     */
    @Throws(WriterException::class)
    fun createQRCode(content: String, activity: Activity): Bitmap? {
        val bitmap: Bitmap?
        val width: Int
        val widthMatrix: Int
        val heightMatrix: Int
        val writer = MultiFormatWriter()
        val matrix: BitMatrix = try {
            writer.encode(content, BarcodeFormat.QR_CODE, dpToPx(130, activity), dpToPx(130, activity),
                    null)
        } catch (e: IllegalArgumentException) {
            return null
        }

        widthMatrix = matrix.width
        heightMatrix = matrix.height

        // Row-major pixel buffer indexed y * width + x, black for set modules and white for the
        // rest.
        val pixels = IntArray(widthMatrix * heightMatrix)

        for (y in 0 until heightMatrix) {
            val offset = y * widthMatrix
            for (x in 0 until widthMatrix) {
                pixels[offset + x] = if (matrix.get(x, y)) Color.BLACK else Color.WHITE
            }
        }
        bitmap = Bitmap.createBitmap(widthMatrix, heightMatrix, Bitmap.Config.ARGB_8888)
        width = dpToPx(130, activity)
        bitmap?.setPixels(pixels, 0, width, 0, 0, widthMatrix, heightMatrix)

        return bitmap
    }



    /**
     * Pushes nextFragment into main_container through current's fragment manager, keeping current
     * underneath since add does not replace it; nothing happens when current is null or not added.
     * commitAllowingStateLoss lets the commit run after the state was saved, at the cost that the
     * transaction can be lost if the activity is later restored.
     */
    fun createFragment(current:Fragment?,nextFragment: Fragment ){

        if (current != null && current.isAdded) {
            // The isAdded check above is what lets this non-null assertion hold.
            val manager = current.fragmentManager!!
            manager.beginTransaction()
                    .add(R.id.main_container, nextFragment)
                    .addToBackStack(null)
                    .commitAllowingStateLoss()
        }

    }


    /**
     * Shows item.html wrapped in a page that uses FONT_PATH as the body font and caps images at
     * the view width; null or empty html hides the WebView instead.
     */
    fun setWebview(webView: WebView, item: Item) {
        // safeBrowsingEnabled exists from API 26 only, so older devices skip the call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            webView.settings.safeBrowsingEnabled = false
        }
        val text = item.html
        if (text == null || text.isEmpty()) {
            webView.visibility = View.GONE
        } else {
            val html = ("<html><head>"
                    + "<style type=\"text/css\">@font-face {font-family: MyFont;src: url(\"file:///android_asset/" + FONT_PATH
                    + "\")}body {font-family: MyFont;font-size: medium;} img" + "{display: inline;height: auto;max-width: 100%;}"
                    + "</style></head>"
                    + "<body>"
                    + text
                    + "</body></html>")
            webView.visibility = View.VISIBLE
            // SINGLE_COLUMN reflows the content to the width of the view.
            webView.settings.layoutAlgorithm =  WebSettings.LayoutAlgorithm.SINGLE_COLUMN
            webView.loadDataWithBaseURL(null, html, "text/html", "utf-8", null)
            webView.isScrollContainer = false
        }
    }

    /**
     * Converts markup to styled text, with the legacy-mode flag on API 24 and later and the
     * single-argument form before that.
     */
    private fun fromHtml(html: String): Spanned {

        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY)
        } else {
            // Oops.. deprecated way(for old APIs < 24).
            Html.fromHtml(html)
        }

    }

    /**
     * Linear scan returning the value of the first option whose name matches exactly, case
     * included; a null collection or no match gives null.
     */
    fun getValueFrom(options: ForeignCollection<Option>?, name: String): String? {
        if (options != null)
            for (option in options) {
                if (option.name == name) {
                    return option.value
                }
            }
        return null
    }

    /**
     * Takes the letters and digits after the last "v=" that has at least one of them, because the
     * leading .* is greedy; e.g. "watch?v=abc123&t=5" gives "abc123", the capture stopping at the
     * first other character such as "&". No such "v=" gives null.
     */
    fun getYoutubeIdFrom(youtubeLink: String): String? {
        val p = Pattern.compile("^.*v=([a-zA-Z0-9]+).*$")
        val m = p.matcher(youtubeLink)
        return if (m.find()) m.group(1) else null
    }

    /**
     * Used in main menu
     * [optionValue] option Value to look for link, presume video option
     */
    fun startYoutubeWithFullscreenMainMenu(
            activity: Activity,
            item: InfoItem, videoButton: ImageView,
            optionValue: String
    ) {
        // The link is read from the item's stored options under the given option name; an empty
        // link, or one yielding no id, hides the button.
        val maybeLink = getValueFrom(item.optionsStored, optionValue)
        if (maybeLink.isNullOrEmpty()) {
            videoButton.visibility = View.GONE
            return
        }
        // The !! holds because isNullOrEmpty returned false just above.
        val id = Utils.getYoutubeIdFrom(maybeLink!!)

        if (id.isNullOrEmpty()) {
            videoButton.visibility = View.GONE
            return
        }

        videoButton.visibility = View.VISIBLE

        videoButton.setOnClickListener(StartYoutubeWithFullscreenListener(activity, id))
    }

    /**
     * Same as the overload above, with the link passed in directly instead of read from the item's
     * options.
     */
    fun startYoutubeWithFullscreenMainMenu(
            activity: Activity,
            value: String?, videoButton: ImageView
    ) {

        if (value.isNullOrEmpty()) {
            videoButton.visibility = View.GONE
            return
        }
        val id = Utils.getYoutubeIdFrom(value!!)

        if (id.isNullOrEmpty()) {
            videoButton.visibility = View.GONE
            return
        }

        videoButton.visibility = View.VISIBLE

        videoButton.setOnClickListener(StartYoutubeWithFullscreenListener(activity, id))
    }


    /**
     * Unlike the main-menu forms, failure keeps the button visible with the inactive icon, and
     * success puts the click listener on the parent so the whole parent view opens the video; on
     * failure any listener already on the parent stays in place.
     */
    fun startYoutubeWithFullscreenOption(
            activity: Activity,
            item: InfoItem, videoButton: ImageView, videoButtonParent: View,
            optionValue: String
    ) {
        val maybeLink = getValueFrom(item.optionsStored, optionValue)

        if (maybeLink.isNullOrEmpty()) {
            videoButton.setImageResource(R.drawable.loud_inactive)
            return
        }
        val id = getYoutubeIdFrom(maybeLink!!)
        if (id.isNullOrEmpty()) {
            videoButton.setImageResource(R.drawable.loud_inactive)
            return
        }
        videoButton.setImageResource(R.drawable.loud)
        videoButtonParent.setOnClickListener(
                StartYoutubeWithFullscreenListener(
                        activity, id
                )
        )
    }

    /**
     * Direct-link form of the overload above.
     */
    fun startYoutubeWithFullscreenOption(
            activity: Activity,
            value: String?, videoButton: ImageView, videoButtonParent: View
    ) {

        if (value.isNullOrEmpty()) {
            videoButton.setImageResource(R.drawable.loud_inactive)
            return
        }
        val id = getYoutubeIdFrom(value!!)
        if (id.isNullOrEmpty()) {
            videoButton.setImageResource(R.drawable.loud_inactive)
            return
        }
        videoButton.setImageResource(R.drawable.loud)
        videoButtonParent.setOnClickListener(
                StartYoutubeWithFullscreenListener(
                        activity, id
                )
        )
    }


    /**
     * Builds a slider page showing image's source link, with image_not_found as both placeholder
     * and error image, or image_not_found alone when image is null; a non-null image with a null
     * or empty link gets no source at all.
     */
    fun newSlider(context: Context, image: Image?, centerCrop: Boolean): BaseSliderView {
        val sliderView = DefaultSliderView(context)
        if (image != null) {
            val imgLink = image.getSourceLink()
            if (imgLink != null && !imgLink.isEmpty())
                sliderView.setUrl(
                        imgLink,
                        R.drawable.image_not_found,
                        R.drawable.image_not_found
                )
        } else {
            sliderView.image(R.drawable.image_not_found)
        }

        // CenterCrop fills the page and trims the overflow, CenterInside fits the whole image
        // inside it.
        if (centerCrop)
            sliderView.scaleType = BaseSliderView.ScaleType.CenterCrop
        else
            sliderView.scaleType = BaseSliderView.ScaleType.CenterInside

        return sliderView
    }

    /**
     * Loads the first image the database links to item with Glide at high priority, caching all
     * variants on disk, cropped to a circle or centre-cropped. With no image, hideIfNullImage
     * hides the view (INVISIBLE for circles so the layout keeps its space, GONE otherwise);
     * otherwise image_not_found is shown. An image whose source link is null leaves the view as it
     * was. The declared SQLException is not caught here.
     */
    @Throws(SQLException::class)
    fun fillImageView(
            fragment: Fragment, imageView: ImageView, item: Any?,
            goToFullscreen: Boolean, hideIfNullImage: Boolean,
            isCircle:Boolean
    ) {

        val image: Image? = App.instance.database.lookupFirstImageFor(item)

        if (image != null) {
            val options: RequestOptions = RequestOptions()
                    .priority(Priority.HIGH)
                    .placeholder(R.drawable.image_not_found)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)

            if(isCircle){
                options.circleCrop()
            }else{
                options.centerCrop()

            }

            if (image.getSourceLink() != null) {
                // Glide.with(fragment) ties the request to the fragment's lifecycle, so it is
                // paused and cleared along with the fragment.
                Glide.with(fragment)
                        .load(image.getSourceLink())
                        .apply(options)
                        .into(imageView)

                // The fullscreen listener is attached only when an image was actually loaded.
                if (goToFullscreen)
                    imageView.setOnClickListener(
                            FillImageViewListener(image)
                    )

                imageView.visibility = View.VISIBLE
            }
        } else {
            if (hideIfNullImage)
                if(isCircle)
                    imageView.visibility = View.INVISIBLE
                else
                    imageView.visibility = View.GONE
            else {
                imageView.setImageResource(R.drawable.image_not_found)
                imageView.visibility = View.VISIBLE
            }
        }
    }

    /**
     * Inflates capture_popup and shows it as a dialog: the image at imageLink, a localised
     * category label, the common and scientific names with tooltips, and the item's html as
     * description. Any exception while building is caught and printed.
     */
    public fun showCapturePopup(
            context: Activity,
            imageLink: String?,
            category: InfoItem,
            myCapture: Boolean
    ) {
        try {

            val inflater: LayoutInflater = context.getLayoutInflater()
            val layout = inflater.inflate(R.layout.capture_popup, null)
            val options: RequestOptions = RequestOptions()
                    .priority(Priority.HIGH)
                    .placeholder(R.drawable.image_not_found)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .centerCrop()

            Glide.with(context)
                    .load(imageLink).apply(options)
                    .into(layout.findViewById<ImageView>(R.id.image))

            // Only these five sub-category titles map to a string resource; any other title leaves
            // the category text as the layout defines it.
            when(category.getSubCategoryItem().getTitle()){
                "ANFIBIOS" -> layout.findViewById<TextView>(R.id.category).text = context.getString(R.string.anfibios)
                "AVES" -> layout.findViewById<TextView>(R.id.category).text = context.getString(R.string.aves)
                "PLANTAS" -> layout.findViewById<TextView>(R.id.category).text = context.getString(R.string.plantas)
                "MAMIFEROS" -> layout.findViewById<TextView>(R.id.category).text = context.getString(R.string.mamiferos)
                "REPTEIS" -> layout.findViewById<TextView>(R.id.category).text = context.getString(R.string.repteis)
            }

            // A "pt" language preference shows the item title; any other value, including the "en"
            // default, shows the Title_EN option, which is null when the item has no such option.
            if (App.instance.preferences.getString("Language", "en") == "pt") {
                layout.findViewById<TextView>(R.id.common_name).text = category.title
            } else {
                layout.findViewById<TextView>(R.id.common_name).text = Utils.getValueFrom(category.optionsStored, "Title_EN")
            }
            layout.findViewById<TextView>(R.id.scientific_name).text = Utils.getValueFrom(category.optionsStored, "Scientific_Name")
            // The tooltips copy the name texts, so they must be set after the names above.
            TooltipCompat.setTooltipText(layout.findViewById<TextView>(R.id.common_name), layout.findViewById<TextView>(R.id.common_name).text)
            TooltipCompat.setTooltipText(layout.findViewById<TextView>(R.id.scientific_name), layout.findViewById<TextView>(R.id.scientific_name).text)

            setWebview(layout.findViewById<WebView>(R.id.description), category)

            val dialog = AlertDialog.Builder(context)
            dialog.setView(layout)

            // DismissOnClickListener receives the created dialog, so the close button can only be
            // wired after create().
            val popup = dialog.create()
            popup.show()
            val close = layout.findViewById<ImageView>(R.id.close_bt)
            close.setOnClickListener (DismissOnClickListener(popup))


        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Same popup as showCapturePopup plus an edit button, made visible only when myCapture is
     * true, that hands the capture id, image link and open dialog to ShowCapturePopupEditListener;
     * otherwise the button keeps its layout visibility.
     */
    public fun showCapturePopupEdit(
            context: Activity,
            imageLink: String?,
            category: InfoItem,capture: InterestPoint,
            myCapture: Boolean
    ) {
        try {

            val inflater: LayoutInflater = context.getLayoutInflater()
            val layout = inflater.inflate(R.layout.capture_popup, null)

            val options: RequestOptions = RequestOptions()
                    .priority(Priority.HIGH)
                    .placeholder(R.drawable.image_not_found)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .centerCrop()

            Glide.with(context)
                    .load(imageLink).apply(options)
                    .into(layout.findViewById<ImageView>(R.id.image))
            when(category.getSubCategoryItem().getTitle()){
                "ANFIBIOS" -> layout.findViewById<TextView>(R.id.category).text = context.getString(R.string.anfibios)
                "AVES" -> layout.findViewById<TextView>(R.id.category).text = context.getString(R.string.aves)
                "PLANTAS" -> layout.findViewById<TextView>(R.id.category).text = context.getString(R.string.plantas)
                "MAMIFEROS" -> layout.findViewById<TextView>(R.id.category).text = context.getString(R.string.mamiferos)
                "REPTEIS" -> layout.findViewById<TextView>(R.id.category).text = context.getString(R.string.repteis)
            }
            if (App.instance.preferences.getString("Language", "en") == "pt") {
                layout.findViewById<TextView>(R.id.common_name).text = category.title
            } else {
                layout.findViewById<TextView>(R.id.common_name).text = Utils.getValueFrom(category.optionsStored, "Title_EN")
            }
            layout.findViewById<TextView>(R.id.scientific_name).text = Utils.getValueFrom(category.optionsStored, "Scientific_Name")
            TooltipCompat.setTooltipText(layout.findViewById<TextView>(R.id.common_name), layout.findViewById<TextView>(R.id.common_name).text)
            TooltipCompat.setTooltipText(layout.findViewById<TextView>(R.id.scientific_name), layout.findViewById<TextView>(R.id.scientific_name).text)

            setWebview(layout.findViewById<WebView>(R.id.description), category)

            val dialog = AlertDialog.Builder(context)
            dialog.setView(layout)

            val popup = dialog.create()
            popup.show()
            val close = layout.findViewById<ImageView>(R.id.close_bt)
            close.setOnClickListener (DismissOnClickListener(popup) )

            var editButton: Button
            if(myCapture) {
                editButton = layout.findViewById<Button>(R.id.edit_commit_bt)
                editButton.visibility = View.VISIBLE
                editButton.setOnClickListener(
                        ShowCapturePopupEditListener(context,capture.id,imageLink,popup)
                )
            }

        } catch (e: Exception) {
            e.printStackTrace()
        }
    }


    /**
     * Link-based counterpart of fillImageView: a null or empty imagelink takes the same hide or
     * not-found path, otherwise Glide loads the link with the account icon as placeholder, and the
     * fullscreen listener receives the link instead of an Image.
     */
    @Throws(SQLException::class)
    public fun fillImageViewRatting(
            fragment: Fragment, imageView: ImageView, imagelink: String?,
            goToFullscreen: Boolean, hideIfNullImage: Boolean,
            isCircle:Boolean
    ) {

        if (imagelink == null || imagelink == "") {
            if (hideIfNullImage)
                if(isCircle)
                    imageView.visibility = View.INVISIBLE
                else
                    imageView.visibility = View.GONE
            else {
                imageView.setImageResource(R.drawable.image_not_found)
                imageView.visibility = View.VISIBLE
            }
        } else {
            val options: RequestOptions = RequestOptions()
                    .priority(Priority.HIGH)
                    .placeholder(R.drawable.ic_account)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)

            if(isCircle){
                options.circleCrop()
            }else{
                options.centerCrop()

            }
            Glide.with(fragment)
                    .load(imagelink)
                    .apply(options)
                    .into(imageView)

            if (goToFullscreen)
                imageView.setOnClickListener(
                        FillImageViewRattingListener(imagelink)
                )

            imageView.visibility = View.VISIBLE
        }
    }

    /**
     * Shows the first image linked to item, preferring the local file at its path and otherwise
     * downloading the source link as a bitmap into FillImageViewSelfieTarget. The lookup result is
     * asserted non-null, so item must have an image; an image lacking either path or link shows
     * image_not_found.
     */
    @Throws(SQLException::class)
    fun fillImageViewSelfie(
            activity: Activity, imageView: ImageView, item: Any,
            goToFullscreen: Boolean
    ) {

        val image: Image? = App.instance.database.lookupFirstImageFor(item)

        // Both path and link must be set even to use the local file; when the file at the path
        // does not exist, the link is downloaded instead.
        if (image!!.getPath() != null && image.getSourceLink() != null) {
            val imageFile = getImageFile(image.getPath()!!)
            if (imageFile != null) {
                Glide.with(activity)
                        .load(imageFile)
                        .apply(
                                RequestOptions().centerInside().dontAnimate()
                                        .placeholder(R.color.white)
                        )
                        .into(imageView)
            } else if (image.getSourceLink() != null) {
                Glide.with(activity).asBitmap()
                        .load(image.getSourceLink())
                        .apply(
                                RequestOptions().priority(Priority.HIGH)
                                        .placeholder(R.color.white)
                                        .dontAnimate()
                        )
                        .into(
                                FillImageViewSelfieTarget(
                                        image, activity, imageView
                                )
                        )
            }

            if (goToFullscreen)
                imageView.setOnClickListener(
                        FillImageViewSelfieListener(activity, image)
                )

        } else {
            imageView.setImageResource(R.drawable.image_not_found)
        }


    }

    /**
     * Loads the publicity's source link centred without cropping, with a white placeholder and no
     * fade; a null link shows image_not_found.
     */
    @Throws(SQLException::class)
    fun fillPublicity(
            activity: Activity, imageView: ImageView,
            publicityItem: Publicity, goToFullscreen: Boolean
    ) {

        if (publicityItem.getSourceLink() != null) {
            val options: RequestOptions = RequestOptions()
                    .priority(Priority.HIGH)
                    .dontAnimate()
                    .placeholder(R.color.white)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .centerInside()

            // A finishing activity is skipped so no load starts that Glide would reject once the
            // activity is destroyed; the click listener below is still attached.
            if (!activity.isFinishing)
                Glide.with(activity)
                        .load(publicityItem.getSourceLink())
                        .apply(options)
                        .into(imageView)

            if (goToFullscreen)
                imageView.setOnClickListener(
                        FillPublicityListener(
                                activity, publicityItem
                        )
                )
        } else {
            imageView.setImageResource(R.drawable.image_not_found)
        }
    }

    /**
     * Ensures DCIM/Camera exists on primary external storage, creating any absent parent folders
     * too; the result of mkdirs is ignored.
     */
    fun fixMediaDir() {
        val sdcard = Environment.getExternalStorageDirectory()
        if (sdcard != null) {
            val mediaDir = File(sdcard, "DCIM/Camera")
            if (!mediaDir.exists()) {
                mediaDir.mkdirs()
            }
        }
    }

    /**
     * True only when the whole string matches Android's WEB_URL pattern; null gives false.
     */
    fun canOpenLink(potentialUrl: String?): Boolean {
        return (potentialUrl != null && Patterns.WEB_URL.matcher(potentialUrl).matches())
    }


    /**
     * Returns null when nothing exists at the path, so callers can use a null check as the
     * existence test.
     */
    fun getImageFile(path: String): File? {
        val imgFile = File(path)


        return if (!imgFile.exists()) null else imgFile
    }

    /**
     * Both dot states get the same square PAGER_INDICATOR_SIZE in dp, so the selected dot is not
     * larger than the others.
     */
    fun resizeSliderPageIndicators(slider: SliderLayout) {
        slider.getPagerIndicator().setDefaultSelectedIndicatorSize(
                PAGER_INDICATOR_SIZE,
                PAGER_INDICATOR_SIZE,
                PagerIndicator.Unit.DP
        )
        slider.getPagerIndicator().setDefaultUnselectedIndicatorSize(
                PAGER_INDICATOR_SIZE,
                PAGER_INDICATOR_SIZE,
                PagerIndicator.Unit.DP
        )
    }

    /**
     * Multiplies by display density and rounds to nearest: 130dp at density 2.625 gives 341.25,
     * rounded to 341. A null context gives density 0 and so 0 px.
     */
    fun dpToPx(dp: Int, context: Context?): Int {
        val density = context?.resources?.displayMetrics?.density ?: 0f
        return Math.round(dp.toFloat() * density)
    }

    /**
     * Returns the power-of-two subsampling factor for BitmapFactory; options must already carry
     * outWidth and outHeight, e.g. from a decode with inJustDecodeBounds. Example: an image 4000
     * high and 3000 wide with a 1000x1000 target gives halves 2000 and 1500; both exceed 1000 at
     * factor 1, so it doubles to 2, then 2000/2 = 1000 is not above 1000 and the result is 2.
     */
    fun calculateInSampleSize(options: BitmapFactory.Options, reqWidth: Int, reqHeight: Int): Int {
        // Raw height and width of image
        val height = options.outHeight
        val width = options.outWidth
        var inSampleSize = 1

        // Images already within the target on both sides return 1, meaning no subsampling.
        if (height > reqHeight || width > reqWidth) {

            val halfHeight = height / 2
            val halfWidth = width / 2

            // Largest power of two that keeps both half dimensions above the requested ones
            while (halfHeight / inSampleSize > reqHeight && halfWidth / inSampleSize > reqWidth) {
                inSampleSize *= 2
            }
        }

        return inSampleSize
    }


    /**
     * Converte um bitmap para o tamanho indicado
     *
     * @return bitmap resized
     */
    fun resizeBitmap(source: Bitmap?, newWidth: Int, newHeight: Int): Bitmap? {
        val matrix = Matrix()
        // Now we should build our final image to render on screen
        if (source != null) {
            matrix.setRectToRect(
	            RectF(
		            0f, 0f,
		            source.width.toFloat(),
		            source.height.toFloat()
	            ),
	            RectF(
		            0f, 0f,
		            newWidth.toFloat(), newHeight.toFloat()
	            ),
                    Matrix.ScaleToFit.FILL
            )
            val resizedBitmap = Bitmap.createBitmap(
		            source, 0, 0, source.width, source.height,
		            matrix, true
            )
            source.recycle()
            return resizedBitmap
        } else return null
    }

    /**
     * Shows a non-cancelable warning dialog whose single Ok button calls clickListener, then
     * returns the builder; the dialog is already visible, and calling show() on the returned
     * builder would open a second one.
     */
    fun getDialog(activity: Activity, message: String,
                  clickListener: DialogInterface.OnClickListener): AlertDialog.Builder {
        val builder = AlertDialog.Builder(activity)
        builder.setMessage(message)
                .setTitle(activity.getString(R.string.warning))
                .setPositiveButton("Ok", clickListener)
                .setCancelable(false)
                .show()
        return builder
    }

    /**
     * The flag goes unchanged to ShowDialogListener together with the activity.
     */
    fun showDialog(activity: Activity, message: String, flag: Int): AlertDialog.Builder {
        return getDialog(activity, message, ShowDialogListener(flag, activity))
    }

    /**
     * Method to set the top bar background opacity, showing the toolbar separator once it is visible enough
     *
     * @param rootView The [View] to apply changes
     */
    fun changeTopBarBgAlpha(rootView: View, alpha: Float) {
        val topBar = rootView.findViewById<View>(R.id.topBarBg)
        if (topBar != null)
            topBar.alpha = alpha

        // With MAX_VISIBILITY_TOP_BAR at 1.0 the separator appears only at full opacity; alpha
        // 0.99 keeps it hidden.
        if (topBar.alpha >= MAX_VISIBILITY_TOP_BAR)
            rootView.findViewById<View>(R.id.toolbar_separator).visibility = View.VISIBLE
        else
            rootView.findViewById<View>(R.id.toolbar_separator).visibility = View.GONE

    }


    fun checkGrantedPermissions(grantResults: IntArray): Boolean {
        var allGranted = true
        // The loop stops at the first denial; any value other than PERMISSION_DENIED counts as
        // granted.
        for (r in grantResults) {
            // An empty array returns true.
            if (r == PackageManager.PERMISSION_DENIED) {
                allGranted = false
                break
            }
        }
        return allGranted
    }

    /**
     * Opens the system settings screen for this app's package; a null activity does nothing.
     */
    fun startInstalledAppDetailsActivity(context: Activity?) {
        if (context == null) {
            return
        }
        val intent = Intent()
        intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
        intent.addCategory(Intent.CATEGORY_DEFAULT)
        intent.data = Uri.parse("package:" + context.packageName)
        // NEW_TASK starts the screen in its own task, while NO_HISTORY and EXCLUDE_FROM_RECENTS
        // keep it out of the back stack and the recents list once the user leaves it.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS)
        context.startActivity(intent)
    }

    /**
     * Returns true when external read and write storage are both granted; otherwise requests only
     * the denied ones under STORAGE_PERMISSIONS and returns false, the outcome arriving later in
     * the fragment's onRequestPermissionsResult. fragment.activity is asserted non-null, so the
     * fragment must be attached.
     */
    @SuppressLint("NewApi")
    fun checkStoragePermissions(fragment: Fragment): Boolean {
        val hasWritePermission = ContextCompat.checkSelfPermission(
                fragment.activity!!, Manifest.permission.WRITE_EXTERNAL_STORAGE
        )
        val hasReadPermission = ContextCompat.checkSelfPermission(
                fragment.activity!!, Manifest.permission.READ_EXTERNAL_STORAGE
        )

        val permissions = ArrayList<String>()
        if (hasWritePermission == PackageManager.PERMISSION_DENIED) {
            permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        }
        if (hasReadPermission == PackageManager.PERMISSION_DENIED) {
            permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE)
        }

        val result = permissions.size <= 0
        if (!result) {
            fragment.requestPermissions(
                    permissions.toTypedArray(), STORAGE_PERMISSIONS
            )
        }
        return result
    }

    /**
     * Same pattern as the storage check, for READ_CALENDAR and WRITE_CALENDAR under
     * CALENDAR_PERMISSIONS.
     */
    @SuppressLint("NewApi")
    fun checkCalendarPermissions(fragment: Fragment): Boolean {
        val hasWritePermission = ContextCompat.checkSelfPermission(
                fragment.activity!!, Manifest.permission.WRITE_CALENDAR
        )
        val hasReadPermission = ContextCompat.checkSelfPermission(
                fragment.activity!!, Manifest.permission.READ_CALENDAR
        )

        val permissions = ArrayList<String>()
        if (hasWritePermission == PackageManager.PERMISSION_DENIED) {
            permissions.add(Manifest.permission.WRITE_CALENDAR)
        }
        if (hasReadPermission == PackageManager.PERMISSION_DENIED) {
            permissions.add(Manifest.permission.READ_CALENDAR)
        }

        val result = permissions.size <= 0
        if (!result) {
            fragment.requestPermissions(
                    permissions.toTypedArray(), CALENDAR_PERMISSIONS
            )
        }
        return result
    }

    /**
     * Single-permission form of the same pattern for ACCESS_FINE_LOCATION under
     * LOCATION_PERMISSIONS.
     */
    @SuppressLint("NewApi")
    fun checkLocationPermissions(fragment: Fragment): Boolean {
        val hasWritePermission = ContextCompat.checkSelfPermission(
                fragment.activity!!, Manifest.permission.ACCESS_FINE_LOCATION
        )

        val permissions = ArrayList<String>()
        if (hasWritePermission == PackageManager.PERMISSION_DENIED) {
            permissions.add(Manifest.permission.ACCESS_FINE_LOCATION)
        }

        val result = permissions.size <= 0
        if (!result) {
            fragment.requestPermissions(
                    permissions.toTypedArray(), LOCATION_PERMISSIONS
            )
        }
        return result
    }

    /**
     * Compares serviceClass's fully qualified name with the component class names the
     * ActivityManager reports as running; on Android 8 and later that list holds only the caller's
     * own services.
     */
    fun isMyServiceRunning(activity: Activity, serviceClass: Class<*>): Boolean {
        val manager = activity.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // Integer.MAX_VALUE asks for the whole list rather than a capped number of entries.
        for (service in manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.name == service.service.className) {
                return true
            }
        }
        return false
    }

    /**
     * Activity form of the storage check with a caller-chosen request code; results go to the
     * activity's onRequestPermissionsResult.
     */
    @SuppressLint("NewApi")
    fun checkStoragePermissions(activity: Activity, code: Int): Boolean {
        val hasWritePermission = ContextCompat.checkSelfPermission(
                activity, Manifest.permission.WRITE_EXTERNAL_STORAGE
        )
        val hasReadPermission = ContextCompat.checkSelfPermission(
                activity, Manifest.permission.READ_EXTERNAL_STORAGE
        )

        val permissions = ArrayList<String>()
        if (hasWritePermission == PackageManager.PERMISSION_DENIED) {
            permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        }
        if (hasReadPermission == PackageManager.PERMISSION_DENIED) {
            permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE)
        }

        val result = permissions.size <= 0
        if (!result) {
            activity.requestPermissions(
                    permissions.toTypedArray(), code
            )
        }
        return result
    }

    /**
     * Checks camera and fine location, requesting the denied ones under PHOTO_PERMISSIONS, the
     * same code checkPhotoPermissions(fragment) uses, so a result handler has to look at the
     * returned permission names to tell the two apart.
     */
    fun checkCameraAndLocationPermissions(fragment: Fragment): Boolean {
        val hasCameraPermission = ContextCompat.checkSelfPermission(
                fragment.activity!!,
                Manifest.permission.CAMERA
        )
        val hasLocationPermission = ContextCompat.checkSelfPermission(
                fragment.activity!!,
                Manifest.permission.ACCESS_FINE_LOCATION
        )

        val permissions = ArrayList<String>()
        if (hasCameraPermission == PackageManager.PERMISSION_DENIED) {
            permissions.add(Manifest.permission.CAMERA)
        }
        if (hasLocationPermission == PackageManager.PERMISSION_DENIED) {
            permissions.add(Manifest.permission.ACCESS_FINE_LOCATION)
        }

        val result = permissions.size <= 0
        if (!result) {
            fragment.requestPermissions(permissions.toTypedArray(), PHOTO_PERMISSIONS)
        }
        return result
    }

    /**
     * Checks camera plus external read and write storage, requesting every denied one in a single
     * request under PHOTO_PERMISSIONS and returning false until all are granted.
     */
    fun checkPhotoPermissions(fragment: Fragment): Boolean {
        val hasCameraPermission = ContextCompat.checkSelfPermission(
                fragment.activity!!,
                Manifest.permission.CAMERA
        )
        val hasWritePermission = ContextCompat.checkSelfPermission(
                fragment.activity!!, Manifest.permission.WRITE_EXTERNAL_STORAGE
        )
        val hasReadPermission = ContextCompat.checkSelfPermission(
                fragment.activity!!, Manifest.permission.READ_EXTERNAL_STORAGE
        )

        val permissions = ArrayList<String>()
        if (hasCameraPermission == PackageManager.PERMISSION_DENIED) {
            permissions.add(Manifest.permission.CAMERA)
        }
        if (hasWritePermission == PackageManager.PERMISSION_DENIED) {
            permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        }
        if (hasReadPermission == PackageManager.PERMISSION_DENIED) {
            permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE)
        }

        if (permissions.isNotEmpty()) {
            fragment.requestPermissions(
                    permissions.toTypedArray(),
                    PHOTO_PERMISSIONS
            )
            return false
        }
        return true
    }

    fun hideKeyboard(activity: Activity) {
        val imm = activity.getSystemService(
                Activity.INPUT_METHOD_SERVICE
        ) as InputMethodManager
        // Find the currently focused view, so we can grab the correct window token from it.
        var view = activity.currentFocus
        // If no view currently has focus, create a new one, just so we can grab a window token from it
        if (view == null) {
            view = View(activity)
        }
        imm.hideSoftInputFromWindow(view.windowToken, 0)
    }

    fun validEmail(email: String): Boolean {
        val pattern = Pattern.compile(
                "^[A-Z0-9._%+-]+@[A-Z0-9.-]+\\.[A-Z]{2,6}$",
                Pattern.CASE_INSENSITIVE
        )
        return pattern.matcher(email).find()
    }

    /**
     * Fragment photo check with a caller-chosen request code; otherwise the same as the overload
     * above.
     */
    fun checkPhotoPermissions(fragment: Fragment, code: Int): Boolean {
        val hasCameraPermission = ContextCompat.checkSelfPermission(
                fragment.activity!!,
                Manifest.permission.CAMERA
        )
        val hasWritePermission = ContextCompat.checkSelfPermission(
                fragment.activity!!, Manifest.permission.WRITE_EXTERNAL_STORAGE
        )
        val hasReadPermission = ContextCompat.checkSelfPermission(
                fragment.activity!!, Manifest.permission.READ_EXTERNAL_STORAGE
        )

        val permissions = ArrayList<String>()
        if (hasCameraPermission == PackageManager.PERMISSION_DENIED) {
            permissions.add(Manifest.permission.CAMERA)
        }
        if (hasWritePermission == PackageManager.PERMISSION_DENIED) {
            permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        }
        if (hasReadPermission == PackageManager.PERMISSION_DENIED) {
            permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE)
        }

        if (permissions.isNotEmpty()) {
            fragment.requestPermissions(permissions.toTypedArray(), code)
            return false
        }
        return true
    }

    fun loadImageGlide(imageView: ImageView, loading: ProgressBar, image: Image) {
        val targetShowImage = ShowImageTarget(imageView, loading)
        // Both targets drive imageView and the progress bar, but only one of them ever receives a
        // request; with neither a local file nor a source link no request starts and both views
        // stay as they are.
        val targetSaveAndShowImage = SaveAndShowImageTarget(imageView, loading, image)

        // If the image has a correspondent file and it exists,
        // load that file.
        // Otherwise, download and store the file from its URL
        if (getImageFile(image.getPath()) != null) {
            Glide.with(imageView.context)
                    .load(getImageFile(image.getPath()))
                    .apply(
                            RequestOptions().placeholder(R.drawable.image_not_found)
                    )
                    .into(targetShowImage)
        } else if (image.getSourceLink() != null) {
            Glide.with(imageView.context).asBitmap()
                    .load(image.getSourceLink())
                    .apply(
                            RequestOptions().placeholder(R.drawable.image_not_found)
                    )
                    .into(targetSaveAndShowImage)
        }
    }

    /**
     * Fires the highlights request (no theme), the infos request for theme and the calendar
     * request, each for the first page and RECORDS entries, all reporting to one
     * BackOfficeRequestsListener that wraps listener; the three calls are issued back to back
     * without waiting on each other.
     */
    fun performBackOfficeRequests(listener: Listener<Any>, theme: String) {
        val backOfficeListener = BackOfficeRequestsListener(listener)
        App.instance.backOffice.getHighlights(backOfficeListener, null,
                BackOffice.FIRST_PAGE, BackOffice.RECORDS)
        App.instance.backOffice.getInfos(backOfficeListener, theme,
                BackOffice.FIRST_PAGE, BackOffice.RECORDS)
        App.instance.backOffice.getCalendar(backOfficeListener,
                BackOffice.FIRST_PAGE, BackOffice.RECORDS)
    }

    /**
     * Uses the framework AlertDialog, unlike showLoginDialog, which uses the support one; the Ok
     * button has no listener, so it only dismisses.
     */
    fun showLoginNeededDialog(current: Fragment) {
        android.app.AlertDialog.Builder(current.activity)
            .setMessage(current.getString(R.string.login_needed))
            .setPositiveButton(current.getString(R.string.ok), null)
            .setCancelable(false)
            .show()
    }

    /**
     * Toggles the user's like on item: with no stored UserId (-1) it asks for login; otherwise the
     * local database decides between like and unlike. The icon is swapped before the back-office
     * call answers, and the listener receives the views and ids it needs to update once it does.
     */
    fun likeItem(
            fragment: Fragment, likeIcon: ImageView, likesNum: TextView?,
            item: InfoItem
    ) {
        val userId = App.instance.preferences.getInt("UserId", -1)

        if (userId == -1) showLoginNeededDialog(fragment)
        else {
            val userLiked = userLikesItem(item)
            Log.d("userliked", "" + userLiked)
            if (!userLiked) {
                // Only a like plays the heart pulse animation; an unlike just swaps the icon.
                likeIcon.startAnimation(
                        AnimationUtils.loadAnimation(
                                fragment.activity,
                                R.anim.heart_pulse
                        )
                )
                likeIcon.setImageResource(R.drawable.baseline_favorite_24px)
                App.instance.backOffice.postItemLike(
                        LikeItemListener(
                                likesNum, item, userId, fragment, likeIcon
                        ), userId, item
                )
            } else {
                likeIcon.setImageResource(R.drawable.baseline_favorite_border_24px)
                App.instance.backOffice.postItemDislike(
                        DislikeItemListener(
                                likesNum, item, userId, likeIcon
                        ), userId, item
                )
            }
        }
    }

    /**
     * Calendar-item twin of likeItem, posting to the agenda like and dislike calls with the same
     * listener classes.
     */
    fun likeAgenda(
            fragment: Fragment, likeIcon: ImageView, likesNum: TextView?,
            item: CalendarItem
    ) {
        val userId = App.instance.preferences.getInt("UserId", -1)

        if (userId == -1) showLoginNeededDialog(fragment)
        else {
            val userLiked = userLikesItem(item)
            Log.d("userliked", "" + userLiked)
            if (!userLiked) {
                likeIcon.startAnimation(
                        AnimationUtils.loadAnimation(
                                fragment.activity,
                                R.anim.heart_pulse
                        )
                )
                likeIcon.setImageResource(R.drawable.baseline_favorite_24px)
                App.instance.backOffice.postAgendaLike(
                        LikeItemListener(
                                likesNum, item, userId, fragment, likeIcon
                        ), userId, item
                )
            } else {
                likeIcon.setImageResource(R.drawable.baseline_favorite_border_24px)
                App.instance.backOffice.postAgendaDislike(
                        DislikeItemListener(
                                likesNum, item, userId, likeIcon
                        ), userId, item
                )
            }
        }
    }


    /**
     * False whenever no user is logged in, without touching the database; otherwise answered from
     * the local database, not the server.
     */
    fun userLikesItem(item: Item): Boolean {
        val userId = App.instance.preferences.getInt("UserId", -1)

        return userId != -1
                && App.instance.database.userLikesItem(item, userId)
    }


    /**
     * Reports whether the active network is connected or still connecting, which does not prove
     * the internet is reachable; isInternetAvailable adds a real request for that.
     */
    fun isOnline(context: Context): Boolean {
        val connectivityManager =
                context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

        val activeNetworkInfo = connectivityManager.activeNetworkInfo

        return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting
    }

    /**
     * Encodes as JPEG starting at quality 100 and re-encodes 15 points lower each time the result
     * exceeds MB_3, e.g. 100 → 85 → 70; the final bytes are Base64 with DEFAULT flags, which
     * inserts line breaks.
     */
    fun getImageBase64(bitmap: Bitmap): String {
        var stream = ByteArrayOutputStream()
        var quality = 100
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, stream)
        // Lower the JPEG quality until the encoded image fits the size limit
        while (stream.size() > MB_3) {
            stream = ByteArrayOutputStream()
            quality -= 15
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, stream)
        }
        return Base64.encodeToString(stream.toByteArray(), Base64.DEFAULT)
    }

    /**
     * Loads the stored ProfilePicture link into userPhoto cropped to a circle, with the account
     * icon as placeholder; a null userPhoto throws NullPointerException, and with no stored link
     * an empty string is loaded.
     */
    fun fetchUserPicture(context: Context, userPhoto:ImageView?) {
        val imageLink = App.instance.preferences.getString("ProfilePicture", "")
        val options = RequestOptions()
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .placeholder(R.drawable.ic_account)
                .circleCrop()
        Glide.with(context)
                .load(imageLink)
            .apply(options)
            .into(userPhoto ?: throw NullPointerException())

    }

    /**
     * Writes the bitmap to image_<name>.<extension> in the app-private imageDir folder, which
     * Android stores as app_imageDir, overwriting any earlier file. Only the exact extension "png"
     * selects PNG; anything else becomes JPEG at quality 100. Failures are printed, and the path
     * is returned even when nothing was written.
     */
    fun saveToInternalStorage(context: Context, bitmapImage: Bitmap, name: String, extension: String): String {
        // Create imageDir
        val cw = ContextWrapper(context)
        val directory = cw.getDir("imageDir", Context.MODE_PRIVATE)
        val imageFile = File(directory, "image_" + name + "." + extension)
        var fos: FileOutputStream? = null
        try {
            fos = FileOutputStream(imageFile, false)
            // Use the compress method on the BitMap object to write image to the OutputStream
            bitmapImage.compress(
                    if ("png" != extension) Bitmap.CompressFormat.JPEG else Bitmap.CompressFormat.PNG, 100, fos
            )
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            // Closing in finally releases the file handle on both the success and the failure
            // path.
            try {
                fos?.close()
            } catch (e: IOException) {
                e.printStackTrace()
            }

        }
        return imageFile.absolutePath
    }

    /**
     * Method to center crop any bitmap to make it the required size
     * @param source [Bitmap] to crop
     * @param newHeight Desired [Bitmap] height
     * @param newWidth Desired [Bitmap] width
     */
    fun scaleCenterCrop(source: Bitmap, newHeight: Int, newWidth: Int): Bitmap {
        // Part of the image that we want to extract
        val sourceBitmapWidth = source.width
        val sourceBitmapHeight = source.height
        val xScale = newWidth.toFloat() / sourceBitmapWidth.toFloat()
        val yScale = newHeight.toFloat() / sourceBitmapHeight.toFloat()

        // Now get the correct Scale
        val scale = Math.max(xScale, yScale)

        // Example: 400x200 into 100x100 gives scales 0.25 and 0.5; the larger, 0.5, makes it
        // 200x100, so left = -50 and top = 0, and the 50 px overhanging each side falls outside
        // the canvas.
        val scaledWidth = scale * sourceBitmapWidth
        val scaledHeight = scale * sourceBitmapHeight
        val left = (newWidth - scaledWidth) / 2f
        val top = (newHeight - scaledHeight) / 2f
        val targetRect = RectF(left, top, left + scaledWidth, top + scaledHeight)
        // Extract the top most rectangle from the source image
        val dest = Bitmap.createBitmap(newWidth, newHeight, source.config)
        val canvas = Canvas(dest)
        canvas.drawBitmap(source, null, targetRect, null)
        return dest
    }

    /**
     * Method to create rounded bitmaps
     * @param context used for color
     * @param bitmap for the bitmap to be used
     */
    fun getRoundedBitmap(context:Context?, bitmap:Bitmap) : Bitmap {
        val width: Int = bitmap.width
        val height: Int = bitmap.height
        // The radius is half the shorter side, e.g. 100x80 gives 40.
        val radius: Int = Math.min(height / 2, width /2)

        // The output is 8 px wider and taller, a 4 px margin on every side that leaves room for
        // the outline: 100x80 becomes 108x88 with the circle centred at (54, 44).
        val output = Bitmap.createBitmap(
            width + 8, height + 8,
            Bitmap.Config.ARGB_8888
        )
        val p = Paint()
        p.isAntiAlias = true
        val canvas = Canvas(output)
        canvas.drawARGB(0, 0, 0, 0)
        p.style = Paint.Style.FILL
        canvas.drawCircle(
            width / 2 + 4.toFloat(),
            height / 2 + 4.toFloat(),
            radius .toFloat(), p
        )
        // SRC_IN keeps the bitmap only where the filled circle was painted, and drawing it at the
        // same 4 px offset lines the two up.
        p.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)
        canvas.drawBitmap(bitmap, 4f, 4f, p)
        p.xfermode = null
        p.style = Paint.Style.STROKE
        // Without a context the stroke keeps the paint's default black and dpToPx returns 0, which
        // Android draws as a one-pixel hairline.
        if(context != null){
            p.color = context.resources.getColor(android.R.color.white)
        }
        p.strokeWidth = dpToPx(1,context).toFloat()
        canvas.drawCircle(
            width / 2 + 4.toFloat(),
            height / 2 + 4.toFloat(),
            radius.toFloat(), p)
        return output
    }


    /**
     * Method to check if the interest point has valid coordinates, latitude and longitude
     * @param item for the point to check
     */
    fun itemHasValidCoordinates(item: InterestPoint): Boolean {
        // Checks only that both strings are present and non-empty, not that they parse as numbers.
        return item.latitude != null && item.latitude != "" && item.longitude!= null && item.longitude != ""
    }

    /**
     * Method to check if the desired package is installed
     * @param packageName name of package to check
     * @param packageManager package manager provided by activity
     */
    fun isPackageInstalled(packageName: String, packageManager: PackageManager): Boolean {
        // NameNotFoundException from the lookup is taken as the sign that the package is not
        // installed.
        return try {
            packageManager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES)
            true
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }
    }

    /**
     * Non-positive limits return image unchanged. When the box is wider than tall (ratioMax > 1)
     * height is pinned to maxHeight and width follows the image ratio: 400x800 into 800x600 gives
     * 300x600. Otherwise width is pinned: 1200x600 into 600x800 gives 600x300.
     */
    fun resizeMaxWidth(image: Bitmap, maxWidth: Int, maxHeight: Int): Bitmap {
        return if (maxHeight > 0 && maxWidth > 0) {
            val width = image.width
            val height = image.height
            val ratioBitmap = width.toFloat() / height.toFloat()
            val ratioMax = maxWidth.toFloat() / maxHeight.toFloat()

            var finalWidth = maxWidth
            var finalHeight = maxHeight
            if (ratioMax > 1) {
                finalWidth = (maxHeight.toFloat() * ratioBitmap).toInt()
            } else {
                finalHeight = (maxWidth.toFloat() / ratioBitmap).toInt()
            }
            Bitmap.createScaledBitmap(image, finalWidth, finalHeight, true)
        } else {
            image
        }
    }


    /**
     * Returns true only for SUCCESS; for a user-resolvable error it first shows Google's error
     * dialog, whose result comes back to the activity under PLAY_SERVICES_RESOLUTION_REQUEST, and
     * returns false either way.
     */
    fun checkPlayServices(activity: Activity): Boolean {
        val gApi = GoogleApiAvailability.getInstance()
        val resultCode = gApi.isGooglePlayServicesAvailable(activity)

        if (resultCode != ConnectionResult.SUCCESS) {
            if (gApi.isUserResolvableError(resultCode)) {
                gApi.getErrorDialog(
                        activity,
                        resultCode,
                        PLAY_SERVICES_RESOLUTION_REQUEST
                ).show()
            }
            return false
        }
        return true
    }

    /**
     * Confirms real connectivity by requesting a Google endpoint over plain HTTP that answers 204
     * with an empty body, treating any other answer, a connect timeout past 1.5 s or any exception
     * as offline. It first replaces the calling thread's StrictMode policy with one that permits
     * everything, so the request runs, and blocks, on whichever thread calls it, main thread
     * included; that policy remains on the thread afterwards.
     */
    fun isInternetAvailable(context: Context): Boolean {
        val policy: StrictMode.ThreadPolicy = StrictMode.ThreadPolicy.Builder().permitAll().build()
        StrictMode.setThreadPolicy(policy)
        return if (isOnline(context)) {
            try {
                val urlConnection = URL("http://clients3.google.com/generate_204")
                        .openConnection() as HttpURLConnection
                urlConnection.setRequestProperty("User-Agent", "Android");
                urlConnection.setRequestProperty("Connection", "close")
                urlConnection.connectTimeout = 1500
                urlConnection.connect()
                urlConnection.responseCode == HttpURLConnection.HTTP_NO_CONTENT && urlConnection.contentLength == 0;
            } catch (e: Exception) {
                false;
            }
        } else {
            false;
        }
    }


    /**
     * Epoch milliseconds to HH:mm in the device's default time zone.
     */
    fun formatMyHour(time: Long): String {
        return hourFormat.format(Date(time))
    }

    @Throws(ParseException::class)
    fun parseUtcDate(dateString: String): Date {
        // This mutates the shared dateFormat, so every later format or parse with it also runs in
        // UTC; parsing stops after the seconds, so trailing text such as a zone suffix or
        // milliseconds is ignored, and text not matching from the start throws ParseException.
        dateFormat.timeZone = TimeZone.getTimeZone("UTC")
        return dateFormat.parse(dateString)
    }


    /**
     * Moves the view 150 px up over 500 ms as a drawing-only translation; SlideUpAnimationListener
     * receives the animation's callbacks.
     */
    fun slideUp(view: View) {
        val animate = TranslateAnimation(
                0f,                 // fromXDelta
                0f,                 // toXDelta
                0f,  // fromYDelta
                -150f
        );                // toYDelta
        animate.duration = 500
        animate.setAnimationListener(SlideUpAnimationListener(view))

        view.startAnimation(animate)
    }

    @Throws(ParseException::class)
    fun formatMyLastUpdate(dateString: String): String {
        // Reads a UTC timestamp and renders it as "HH:mm dd/MM/yyyy" in the device zone, since
        // hourFormat and dayFormat keep their default time zone.
        val date: Date = parseUtcDate(dateString)
        return hourFormat.format(date) + " " + dayFormat.format(date)
    }

    /**
     * Resolves a media content URI to a file path from the MediaStore DATA column of the first
     * row; managedQuery hands the cursor to the activity's lifecycle, so the caller must not close
     * it.
     */
    fun getRealPathFromURI(contentUri: Uri, context: Activity): String {
        val proj = arrayOf(MediaStore.Images.Media.DATA)
        val cursor = context.managedQuery(contentUri, proj, null, null, null)
        val columnIndex = cursor
                .getColumnIndexOrThrow(MediaStore.Images.Media.DATA)
        cursor.moveToFirst()
        return cursor.getString(columnIndex)
    }

    /**
     * Returns a File named IMG_<yyyyMMdd_HHmmss>.jpg under Pictures/<app name> on external
     * storage, creating the folder when needed but not the file itself. Only type 1 yields a file;
     * other types give null. Two calls within the same second get the same name.
     */
    @SuppressLint("SimpleDateFormat")
    fun getOutputMediaFile(type: Int, context: Context): File? {

        val mediaStorageDir = File(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), context.resources.getString(R.string.app_name)
        )

        // Create the storage directory if it does not exist
        if (!mediaStorageDir.exists()) {
            // A false mkdirs means the folder could not be made, so no file is returned.
            if (!mediaStorageDir.mkdirs()) {
                Log.d("photo", "APP_PREFERENCES failed to create directory")
                return null
            }
        }

        // Create a media file name
        val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss").format(Date())
        var mediaFile: File? = null
        if (type == 1) {
            mediaFile = File(mediaStorageDir.path + File.separator + "IMG_" + timeStamp + ".jpg")
        }
        return mediaFile
    }

    /**
     * Method to convert a byte array to a bitmap
     * @param data access the array containing the image
     */
    fun convertToBitmap(data: ByteArray): Bitmap {
        return BitmapFactory.decodeByteArray(data, 0, data.size)
    }

    /**
     * Stores updateValue as the new UPDATE_PRIORITY and styles the badge for it: 0 hides it and 1
     * colours it, both returning false without a dialog. Any higher value builds a non-cancelable
     * update dialog and returns true; priority 2 offers to continue through updatesListener, any
     * other value offers to exit through UpdateNegativeListener.
     */
    fun showUpdateDialog(updateValue: Int, activity: Activity,
                         updatesListener: (DialogInterface, Int) -> Unit,
                         updateAvailableView: TextView): Boolean {
        updateAvailableView.setOnClickListener(UpdateAvailableClickListener(activity))

        // Read before the write below, so the comparison at the end sees the earlier priority.
        val previousPriority = App.instance.preferences.getInt("UPDATE_PRIORITY", UPDATE_DISABLED)

        App.instance.preferences.edit().putInt("UPDATE_PRIORITY", updateValue).apply()

        if (updateValue == UPDATE_DISABLED) {
            updateAvailableView.visibility = View.GONE
            return false
        }

        if (updateValue == UPDATE_NORMAL) {
            updateAvailableView.setBackgroundColor(activity.resources.getColor(R.color.updateNonCritBackground))
            updateAvailableView.visibility = View.VISIBLE
            return false
        }

        val dialogBuilder = android.app.AlertDialog.Builder(activity)
        dialogBuilder.setTitle(activity.getString(R.string.updates_dialog))
            .setPositiveButton(activity.getString(R.string.update), UpdatePositiveListener(activity))

        updateAvailableView.visibility = View.VISIBLE
        if (updateValue == UPDATE_CRITICAL) {
            dialogBuilder.setMessage(activity.getString(R.string.updates_normal))
            dialogBuilder.setNegativeButton(activity.getString(R.string.continue_string), DialogInterface.OnClickListener(updatesListener))
            updateAvailableView.setBackgroundColor(activity.resources.getColor(R.color.updateCritBackground))
        } else {
            dialogBuilder.setMessage(activity.getString(R.string.updates_forced))
            dialogBuilder.setNegativeButton(activity.getString(R.string.exit), UpdateNegativeListener(activity))
            updateAvailableView.setBackgroundColor(activity.resources.getColor(R.color.updateCritForceBackground))
        }

        // The dialog appears only when urgency rose: a stored 1 and a new 2 shows it, while a
        // repeated 2 keeps the badge but skips the dialog; setCancelable(false) forces a choice
        // through one of the two buttons.
        if (updateValue > previousPriority) {
            dialogBuilder.setCancelable(false).create().show()
        }

        return true
    }

    fun goToGoogleStore(activity: Activity) {
        // A STORE_LINK stored in preferences wins; otherwise the Play Store details URI for this
        // app's package is opened through ACTION_VIEW.
        val storeLink = App.instance.preferences
            .getString("STORE_LINK", "market://details?id=" + activity.applicationContext.packageName)

        Log.e("BO", "App package: $storeLink")
        val goToMarket = Intent(Intent.ACTION_VIEW)
        goToMarket.data = Uri.parse(storeLink)
        activity.startActivity(goToMarket)
    }

    fun getVersionCode(context: Context): Int {
        try {
            val pInfo = context.packageManager.getPackageInfo(context.packageName, 0)
            return pInfo.versionCode
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }

        // Falls back to version code 1 when the package info is unavailable
        return 1
    }


    /**
     *
     * Adjust left content space to fill space
     */
    fun setContentWithLeftSpace(activity: Activity, view: View) {
        // Does nothing until a SCREEN_HEIGHT has been stored; otherwise gathers the same heights
        // as getLeftSpace and posts them to the main thread, where SetContentWithLeftSpaceRunnable
        // applies them to view once the current message finishes.
        val screenHeight = App.instance.preferences.getInt("SCREEN_HEIGHT", -1)
        if (screenHeight != -1) {
            val sliderHeight = activity.resources.getDimension(R.dimen.slider_height_big).toInt()
            val topBarHeight = activity.resources.getDimension(R.dimen.tab_dimen).toInt()

            // The status bar height comes from the framework's dimen resource and the bottom
            // navigation height from this app's package; an identifier of 0 means not found and
            // leaves that height at 0.
            val statusBarId = activity.resources.getIdentifier("status_bar_height", "dimen", "android")
            var statusBarHeight = 0
            if (statusBarId > 0) {
                statusBarHeight = activity.resources.getDimensionPixelSize(statusBarId)
            }
            val resourceId = activity.resources.getIdentifier( "design_bottom_navigation_height", "dimen", activity.packageName )
            var bottomMenuSize = 0
            if (resourceId > 0) {
                bottomMenuSize = activity.resources.getDimensionPixelSize(resourceId)
            }

            Handler(Looper.getMainLooper()).post(
                SetContentWithLeftSpaceRunnable(screenHeight, bottomMenuSize, sliderHeight, topBarHeight, statusBarHeight, view)
            )
        }
    }

    /**
     * Height left for content: SCREEN_HEIGHT minus bottom menu, big slider, tab bar and status
     * bar, e.g. 1920 - 168 - 600 - 150 - 63 = 939; returns -1 when no screen height is stored.
     * getDimension().toInt() truncates, while getDimensionPixelSize rounds.
     */
    fun getLeftSpace(activity: Activity, view: View): Int {
        val screenHeight = App.instance.preferences.getInt("SCREEN_HEIGHT", -1)
        if (screenHeight != -1) {
            val sliderHeight = activity.resources.getDimension(R.dimen.slider_height_big).toInt()
            val topBarHeight = activity.resources.getDimension(R.dimen.tab_dimen).toInt()

            val statusBarId = activity.resources.getIdentifier("status_bar_height", "dimen", "android")
            var statusBarHeight = 0
            if (statusBarId > 0) {
                statusBarHeight = activity.resources.getDimensionPixelSize(statusBarId)
            }
            val resourceId = activity.resources.getIdentifier( "design_bottom_navigation_height", "dimen", activity.packageName )
            var bottomMenuSize = 0
            if (resourceId > 0) {
                bottomMenuSize = activity.resources.getDimensionPixelSize(resourceId)
            }


            return screenHeight - bottomMenuSize - sliderHeight - topBarHeight - statusBarHeight
        }
        return -1
    }


    /**
     * Parses a hex colour, adding a leading "#" when absent, so "FF8800" and "#FF8800" give the
     * same int; null or an unparseable value falls back to back_row_color.
     */
    fun getColor(color: String?, context: Activity): Int {
        if (color != null) {
            var parsedColor = color
            if (!color.startsWith("#"))
                parsedColor = "#$color"

            try {
                return Color.parseColor(parsedColor)
            } catch (e: IllegalArgumentException) {
                e.printStackTrace()
            }

        }

        return context.resources.getColor(R.color.back_row_color)
    }


    /**
     * Banner-eligible is the default; only these six fragment types, and their subclasses since
     * "is" matches them too, are excluded.
     */
    fun isFragmentWithBanner(frag: Fragment): Boolean {
        return (
            frag !is Maps &&
            frag !is More &&
            frag !is WebviewSimple &&
            frag !is UserRegistry &&
            frag !is UserLogin &&
            frag !is Sugestions
        )
    }

    /**
     * Support-library twin of showLoginNeededDialog, taking an activity and string resource ids
     * directly.
     */
    fun showLoginDialog(context: Activity) {
        AlertDialog.Builder(context)
                .setMessage(R.string.login_needed)
                .setCancelable(false)
                .setPositiveButton(R.string.ok, null)
                .show()
    }

    /**
     * Tool to calculate interest point distance from a given user location
     * Runs in a background task
     */
    fun updatePointsDistance(location: Location?) {
        // Each call starts a new task; AsyncTask.execute queues it on the shared serial executor,
        // so it runs after any AsyncTask queued before it.
        UpdatePointsDistanceTask(location).execute()
    }

    /**
     * Ordinals follow declaration order, so inserting a constant shifts the ordinal of every one
     * after it.
     */
    enum class AnalyticsAppCenter

    {

        MainScreen,

        Live,

        Directo,

        Map,

        Classifications,

        StageDetail,

        ParticipantDetail,

        NewsDetail,

        Selfies,

        TeamDetail,

        TeamList,

        ListWithTheme,

        MapDetail,

        Weather,

        SelfiesGallery,

        Login

    }

}
