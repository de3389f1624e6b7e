package pt.aldalor.nature_benefits

import android.annotation.SuppressLint

import java.text.SimpleDateFormat
import java.util.Locale

internal val UPDATE_DISABLED = 0

internal val UPDATE_NORMAL = 1

internal val UPDATE_CRITICAL = 2

internal val UPDATE_CRITICAL_FORCE = 3

internal val PHOTO_PERMISSIONS = 122

internal val TAKE_PHOTO_PERMISSIONS = 123

/**
 * Request codes 122 to 129 must stay distinct so each result reaches the right handler.
 */
internal val CALENDAR_PERMISSIONS = 124

internal val LOCATION_PERMISSIONS = 125

internal val STORAGE_PERMISSIONS = 126

internal val GALLERY_PERMISSIONS = 127

internal val AR_PERMISSIONS = 128

internal val LOGIN = 129

internal var BACK_WITH_OK = 0

internal var FINSIH_WITH_OK = 1

internal var DO_NOTHING = -1

internal var MAX_IMAGE_SIZE = 1080

/**
 * This is 3 × 1024 × 1024 bytes.
 */
internal val MB_3 = 3145728

internal val MAX_OPACITY_TOP_BAR = 0.0f

internal val MAX_VISIBILITY_TOP_BAR = 1.0f

internal val MAX_DOTS_SLIDER = 5

internal val FONT_PATH = "fonts/helveticaneuelight.ttf"

/**
 * These formatters are not thread-safe, so shared use must stay on one thread. The locale is fixed
 * once at load.
 */
@SuppressLint("ConstantLocale")
internal val hourFormat = SimpleDateFormat("HH:mm", Locale.getDefault())

internal val dayFormat = SimpleDateFormat("dd/MM/yyyy", Locale.getDefault())

@SuppressLint("ConstantLocale")
val dateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault())

internal var PAGER_INDICATOR_SIZE = 6

val YOUTUBE_DEV_KEY = "YOUR_YOUTUBE_API_KEY"

internal var PLAY_SERVICES_RESOLUTION_REQUEST = 9000

val PUB_BANNER = 1

val PUB_INTERSTITIAL = 2
