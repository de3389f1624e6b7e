/*
 * Opens the full-screen viewer for an item image that has been tapped.
 */
package pt.aldalor.nature_benefits

import android.content.Intent
import android.view.View
import pt.aldalor.backend.database.tables.image.Image

class FillImageViewListener(private val image: Image) : View.OnClickListener {

    /**
     * Shows the image full screen, from its stored file when there is one, else from its link.
     */
    override fun onClick(v: View) {
        val path = image.getPath()
        val intent = Intent(v.context, FullScreenImage::class.java)
        // The stored path is used only when Utils.getImageFile returns something for it; otherwise
        // the remote link is sent.
        intent.putExtra("ImagePath", if (path != null && Utils.getImageFile(path) != null) path else image.getSourceLink())
        v.context.startActivity(intent)
    }
}
