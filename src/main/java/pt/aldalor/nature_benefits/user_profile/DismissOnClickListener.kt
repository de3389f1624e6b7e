/*
 * Closes the given alert dialog whenever the view it is attached to is clicked.
 */
package pt.aldalor.nature_benefits.user_profile

import android.support.v7.app.AlertDialog
import android.view.View

class DismissOnClickListener internal constructor(private val dialog: AlertDialog) : View.OnClickListener{

    override fun onClick(v: View?) {
        dialog.dismiss()
    }
}
