/*
 * Animation listener that hides the animated view when the animation ends; GONE also frees its
 * layout space.
 */
package pt.aldalor.nature_benefits

import android.view.View
import android.view.animation.Animation

/**
 * The view that slid up is hidden when the animation ends.
 */
class SlideUpAnimationListener(private val view: View) : Animation.AnimationListener {

    override fun onAnimationStart(animation: Animation?) {}

    override fun onAnimationRepeat(animation: Animation?) {}

    override fun onAnimationEnd(animation: Animation?) {
        view.visibility = View.GONE
    }
}
