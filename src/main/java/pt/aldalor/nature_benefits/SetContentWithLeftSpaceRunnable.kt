/*
 * Runnable that fixes the view's height from sizes measured beforehand.
 */
package pt.aldalor.nature_benefits

import android.view.View

/**
 * Gives the view the height the screen has left under the bars and the slider.
 */
class SetContentWithLeftSpaceRunnable(
        private val screenHeight: Int, private val bottomMenuSize: Int, private val sliderHeight: Int,
        private val topBarHeight: Int, private val statusBarHeight: Int, private val view: View
) : Runnable {

    override fun run() {
        // Example: 1920 - 168 - 400 - 168 - 72 leaves 1112 px.
        view.layoutParams.height = screenHeight - bottomMenuSize - sliderHeight - topBarHeight - statusBarHeight
        // Changing layoutParams alone does not remeasure the view; requestLayout does.
        view.requestLayout()
    }
}
