/*
 * Opens the publicity's source link full screen by passing it as the "ImagePath" extra that
 * FullScreenImage loads as a file or a URL.
 */
package pt.aldalor.nature_benefits

import android.app.Activity
import android.content.Intent
import android.view.View
import pt.aldalor.backend.database.tables.Publicity

class FillPublicityListener(private val activity: Activity, private val publicity: Publicity) : View.OnClickListener {

    override fun onClick(v: View?) {
        activity.startActivity(Intent(activity, FullScreenImage::class.java).putExtra("ImagePath", publicity.getSourceLink()))
    }
}
