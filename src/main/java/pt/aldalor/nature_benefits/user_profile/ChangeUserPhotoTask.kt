/*
 * Uploads a picked bitmap as the user's photo off the main thread and reports the result through
 * the registry fragment. doInBackground encodes the bitmap with Utils.getImageBase64 and passes it
 * to the back office with a listener. That listener switches to the UI thread. There it either
 * refreshes both photo views or shows an error toast, and in both cases it then re-enables the
 * browse button.
 */
package pt.aldalor.nature_benefits.user_profile

import android.graphics.Bitmap
import android.os.AsyncTask
import android.widget.ImageView
import android.widget.Toast
import pt.aldalor.backend.services.Listener
import pt.aldalor.nature_benefits.App
import pt.aldalor.nature_benefits.R
import pt.aldalor.nature_benefits.Utils

/**
 * create an user photo update task
 */
class ChangeUserPhotoTask(private val registry: UserRegistry, private val browsePhotoButton: ImageView, private val selectedImage: Bitmap) :
    AsyncTask<Void, Void, Void>() {

    override fun doInBackground(vararg voids: Void): Void? {
        val listener = object : Listener<Any> {
            override fun onResponse(response: Any?) {
                // If the fragment is detached, the whole response is dropped, so no toast is shown
                // and the browse button is not re-enabled.
                if (registry.isAdded) {// avoid arrive here with not alive fragments
                    registry.enableDisableRegisterButton(true)
                    registry.activity!!.runOnUiThread {
                        // A null response counts as success.
                        if (response == null) {
                            Utils.fetchUserPicture(registry.activity!!, registry.view!!.findViewById<ImageView>(R.id.userphoto))
                            Utils.fetchUserPicture(registry.activity!!, registry.view!!.findViewById<ImageView>(R.id.userphoto_edit))
                            Toast.makeText(registry.activity!!, registry.getString(R.string.photo_updated), Toast.LENGTH_SHORT).show()
                        } else {
                            Toast.makeText(registry.activity!!, registry.getString(R.string.error), Toast.LENGTH_SHORT).show()
                        }
                        browsePhotoButton.isEnabled = true
                    }
                }
            }
        }
        App.instance.backOffice.updateUserPhoto(listener, Utils.getImageBase64(selectedImage))
        return null
    }
}
