/*
 * Shows the password as plain text only while the field is pressed. ACTION_DOWN swaps in
 * HideReturnsTransformationMethod and ACTION_UP restores PasswordTransformationMethod, and both
 * return true to consume the event. Every other action returns false.
 */
package pt.aldalor.nature_benefits.user_profile

import android.text.Selection
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.view.MotionEvent
import android.view.View
import android.widget.EditText

class PasswordVisibilityTouchListener( private val formPass: EditText) : View.OnTouchListener {

            override fun onTouch(v: View?, event: MotionEvent): Boolean {
                return if (event.action == MotionEvent.ACTION_UP) {
                    // Setting a transformation method resets the text selection, so the selection
                    // start is saved first and restored afterwards to keep the cursor in place.
                    val pos = formPass.selectionStart
                    formPass.transformationMethod = PasswordTransformationMethod.getInstance()
                    Selection.setSelection(formPass.text, pos)
                    true
                } else if (event.action == MotionEvent.ACTION_DOWN) {
                    val pos = formPass.selectionStart
                    formPass.transformationMethod = HideReturnsTransformationMethod.getInstance()
                    Selection.setSelection(formPass.text, pos)
                    true
                } else {
                    false
                }
            }

}
