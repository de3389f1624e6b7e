/*
 * Dialog button that finishes this activity and every activity below it in the task through
 * finishAffinity.
 */
package pt.aldalor.nature_benefits

import android.app.Activity
import android.content.DialogInterface

class UpdateNegativeListener(private val activity: Activity) : DialogInterface.OnClickListener {

    /**
     * A forced update leaves no way on: "exit" closes the app.
     */
    override fun onClick(dialog: DialogInterface?, which: Int) {
        activity.finishAffinity()
    }
}
