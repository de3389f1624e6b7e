/*
 * Adapts a Kotlin function taking the dialog and clicked button index into
 * DialogInterface.OnClickListener.
 */
package pt.aldalor.nature_benefits

import android.content.DialogInterface

class DialogOnClickListener(
    private val function: (DialogInterface, Int) -> Unit
) : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface, which: Int) {
        function(dialog, which)
    }
}
