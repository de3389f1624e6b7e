/*
 * Update dialog's accept button: it hands its activity to Utils.goToGoogleStore.
 */
package pt.aldalor.nature_benefits

import android.app.Activity
import android.content.DialogInterface

class UpdatePositiveListener(private val activity: Activity) : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface?, which: Int) {
        Utils.goToGoogleStore(activity)
    }
}
