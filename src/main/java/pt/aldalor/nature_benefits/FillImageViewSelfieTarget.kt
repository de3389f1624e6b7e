/*
 * Receives a selfie bitmap from Glide once it has loaded. It shows the bitmap, saves it to a file
 * named after the image id and records that path in the image row.
 */
package pt.aldalor.nature_benefits

import android.app.Activity
import android.graphics.Bitmap
import android.widget.ImageView
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition
import java.sql.SQLException
import pt.aldalor.backend.database.tables.image.Image

/**
 * Shows the downloaded selfie and stores it in the file named by the image's path.
 */
class FillImageViewSelfieTarget(private val image: Image, private val activity: Activity, private val imageView: ImageView) : SimpleTarget<Bitmap>() {

    override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
        // Nothing is shown or saved once the activity is finishing.
        if (activity.isFinishing) return
        imageView.setImageBitmap(resource)
        // The file is named after the image id with a "jpg" extension; the returned path replaces
        // the old one.
        image.setPath(Utils.saveToInternalStorage(activity, resource, image.id.toString(), "jpg"))
        try {
            // Saves the new path. If this fails, the error is only printed and the path stays set
            // only in memory.
            App.instance.database.imageDao.update(image)
        } catch (e: SQLException) {
            e.printStackTrace()
        }
    }
}
