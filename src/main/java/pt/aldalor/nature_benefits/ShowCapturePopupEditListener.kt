/*
 * Click listener that passes the interest point id and the image link, which may be null, as the
 * extras "InterestPointId" and "ImageLink".
 */
package pt.aldalor.nature_benefits

import android.app.Activity
import android.content.Intent
import android.support.v7.app.AlertDialog
import android.view.View
import pt.aldalor.nature_benefits.captures.UpdateCapture

/**
 * The popup's edit button: opens UpdateCapture on that interest point and its image.
 */
class ShowCapturePopupEditListener(
        private val activity: Activity, private val interestPointId: Int,
        private val imageLink: String?, private val dialog: AlertDialog
) : View.OnClickListener {

    override fun onClick(v: View?) {
        val intent = Intent(activity, UpdateCapture::class.java)
        intent.putExtra("InterestPointId", interestPointId)
        intent.putExtra("ImageLink", imageLink)
        // The popup is dismissed before the new screen starts, so it is not left open behind it.
        dialog.dismiss()
        activity.startActivity(intent)
    }
}
