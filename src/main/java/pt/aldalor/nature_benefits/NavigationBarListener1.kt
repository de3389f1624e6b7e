package pt.aldalor.nature_benefits

import android.app.Activity
import android.view.View

class NavigationBarListener1(private val activity: Activity) : View.OnClickListener {

    /**
     * The toolbar title takes the user back, like the back button.
     */
    override fun onClick(v: View?) {
        activity.onBackPressed()
    }
}
