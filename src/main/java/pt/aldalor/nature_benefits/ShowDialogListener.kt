/*
 * Dialog button listener whose action depends on the flag given at construction; the dialog is
 * always dismissed first.
 */
package pt.aldalor.nature_benefits

import android.app.Activity
import android.content.DialogInterface

/**
 * flag is BACK_WITH_OK (go back), FINISH_WITH_OK (finish with RESULT_OK) or DO_NOTHING (only close).
 */
class ShowDialogListener(private val flag: Int, private val activity: Activity) : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
        // Any other flag value, DO_NOTHING included, only closes the dialog.
        when (flag) {
            BACK_WITH_OK -> activity.onBackPressed()
            FINISH_WITH_OK -> {
                // The result is set before finish so the caller receives RESULT_OK.
                activity.setResult(Activity.RESULT_OK)
                activity.finish()
            }
        }
    }
}
