@file:JvmName("MainMenuKt")

package pt.aldalor.nature_benefits.main_menu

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
