/*
 * Glide target for a Drawable that only displays, unlike SaveAndShowImageTarget, which also stores
 * the bitmap.
 */
package pt.aldalor.nature_benefits

import android.graphics.drawable.Drawable
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition

/**
 * Shows the loaded image and hides the loading bar.
 */
class ShowImageTarget(private val imageView: ImageView, private val loading: ProgressBar) : SimpleTarget<Drawable>() {

    override fun onResourceReady(resource: Drawable, transition: Transition<in Drawable>?) {
        imageView.setImageDrawable(resource)
        // The loading bar is hidden on success and on failure alike.
        loading.visibility = View.GONE
    }

    override fun onLoadFailed(errorDrawable: Drawable?) {
        // The error drawable may be null, which leaves the view empty.
        imageView.setImageDrawable(errorDrawable)
        loading.visibility = View.GONE
    }
}
