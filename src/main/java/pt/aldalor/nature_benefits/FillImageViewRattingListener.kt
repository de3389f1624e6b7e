/*
 * Opens the full-screen viewer on a fixed image link when the view is tapped.
 */
package pt.aldalor.nature_benefits

import android.content.Intent
import android.view.View

class FillImageViewRattingListener(private val imageLink: String) : View.OnClickListener {

    override fun onClick(v: View) {
        v.context.startActivity(Intent(v.context, FullScreenImage::class.java).putExtra("ImagePath", imageLink))
    }
}
