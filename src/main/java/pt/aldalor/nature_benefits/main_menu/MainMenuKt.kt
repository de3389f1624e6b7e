@file:JvmName("MainMenuKt")

package pt.aldalor.nature_benefits.main_menu

import android.support.v4.app.Fragment
import android.view.View
import pt.aldalor.nature_benefits.BuildConfig

/**
 * The news category is the first entry of the build-time themes array.
 */
val NEWS_THEME = BuildConfig.THEMES_ARRAY_NOT_PARSED[0]
/**
 * Milliseconds, compared against differences of System.currentTimeMillis().
 */
const val TIME_INTERVAL = 5000 // 5 seconds
const val NEWS_LINK = "Video Link"
const val SUBTITLE = "Subtitle"
/**
 * A Long, as getHighlights expects for its limit.
 */
const val MAX_ELEMENTS = 5L

/**
 * The fragment's view, which support library 28 offers no getter for; throws when there is none.
 */
internal fun Fragment.requireView(): View = view ?: throw IllegalStateException("Fragment $this did not return a View from onCreateView")
