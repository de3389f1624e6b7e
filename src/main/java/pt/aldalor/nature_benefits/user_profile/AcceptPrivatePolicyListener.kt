/*
 * Turns a press on a dialog button into a backend Listener call: whichever button is pressed, the
 * wrapped listener receives null.
 */
package pt.aldalor.nature_benefits.user_profile

import android.content.DialogInterface
import pt.aldalor.backend.services.Listener

class AcceptPrivatePolicyListener(private val listener: Listener<Any>) : DialogInterface.OnClickListener{

    /**
     * Any button reports null to the listener, whatever which is.
     */
    override fun onClick(dialog: DialogInterface, which: Int) {
        listener.onResponse(null)
    }

}
