/*
 * Reacts to a backend response about the latest version, and does nothing once the registry is no
 * longer added. An Int response goes, with a dialog callback, to Utils.showUpdateDialog. When that
 * returns false, or the response is not an Int, updates run right away. Otherwise they wait for
 * the dialog button, and the refresh icon's animation is cleared.
 */
package pt.aldalor.nature_benefits.user_profile

import android.content.DialogInterface
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import pt.aldalor.backend.services.Listener
import pt.aldalor.nature_benefits.R
import pt.aldalor.nature_benefits.Utils

class UpdateListener(private val registry: UserRegistry, private val rootView: View) : Listener<Any>{


    override fun onResponse(response: Any?) {
        // This guard comes before the !! dereferences of activity and view below.
        if(!registry.isAdded){
            return
        }

        if (response is Int){
            val latestVersion = response
            val activity = registry.activity!!
            val view = registry.view!!.findViewById<TextView>(R.id.update_available)
            val listener = { _: DialogInterface, _: Int -> registry.performUpdates(rootView) }
            val shouldShowUpdateDialog = Utils.showUpdateDialog(latestVersion, activity, listener, view)
            if (!shouldShowUpdateDialog) {
                registry.performUpdates(rootView)
            } else {
                rootView.findViewById<ImageView>(R.id.refresh).clearAnimation()
            }
        }else{
            registry.performUpdates(rootView)
        }
    }
}
