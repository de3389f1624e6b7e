package pt.aldalor.nature_benefits

import android.app.Activity
import android.view.View

class NavigationBarListener3(private val activity: Activity) : View.OnClickListener {

    /**
     * The update banner leads to the store page of the app.
     */
    override fun onClick(v: View?) {
        Utils.goToGoogleStore(activity)
    }
}
