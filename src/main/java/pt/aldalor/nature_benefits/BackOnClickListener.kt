/*
 * Sends toolbar clicks to the activity's back handling.
 */
package pt.aldalor.nature_benefits

import android.app.Activity
import android.view.View

class BackOnClickListener(private val activity: Activity) : View.OnClickListener {

    /**
     * The toolbar title and the navigation icon beside it take the user back, like the back button.
     */
    override fun onClick(v: View?) {
        activity.onBackPressed()
    }
}
