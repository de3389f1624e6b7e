package pt.aldalor.nature_benefits

import android.app.Activity
import android.view.View

class NavigationBarListener5(private val activity: Activity) : View.OnClickListener {

    /**
     * The navigation icon beside the title takes the user back, like the back button.
     */
    override fun onClick(v: View?) {
        activity.onBackPressed()
    }
}
