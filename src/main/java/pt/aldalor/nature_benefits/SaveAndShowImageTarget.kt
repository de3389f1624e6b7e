/*
 * Glide target that shows the bitmap first, then writes it to internal storage under the image id
 * with a jpg extension and saves the returned path on the row.
 */
package pt.aldalor.nature_benefits

import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition
import java.sql.SQLException
import pt.aldalor.backend.database.tables.image.Image

/**
 * Shows the downloaded image, and stores it in a file whose path the image row keeps, so the next
 * load reads the file.
 */
class SaveAndShowImageTarget(private val imageView: ImageView, private val loading: ProgressBar, private val image: Image) : SimpleTarget<Bitmap>() {

    override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
        imageView.setImageBitmap(resource)
        // The loading bar is hidden on success and on failure alike.
        loading.visibility = View.GONE
        // Example: an image with id 42 is saved with the name "42" and the extension "jpg".
        image.setPath(Utils.saveToInternalStorage(imageView.context, resource, image.id.toString(), "jpg"))
        try {
            App.instance.database.imageDao.update(image)
        } catch (e: SQLException) {
            // A failed row update is only logged; the image stays shown and the file stays
            // written.
            e.printStackTrace()
        }
    }

    override fun onLoadFailed(errorDrawable: Drawable?) {
        // Shows whatever error drawable the request was given, which may be null.
        imageView.setImageDrawable(errorDrawable)
        loading.visibility = View.GONE
    }
}
