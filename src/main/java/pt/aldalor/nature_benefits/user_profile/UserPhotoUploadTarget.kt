/*
 * Takes an image that Glide has loaded as bytes, Base64-encodes it and uploads it through
 * App.instance.backOffice.updateUserPhoto. The answer arrives in an inline Listener. It first
 * checks that the UserRegistry fragment is still attached and re-enables its register button. It
 * then moves to the UI thread to reload both profile image views or show an error toast. The
 * browse-photo button passed in is re-enabled whichever way the upload ends.
 */
package pt.aldalor.nature_benefits.user_profile

import android.util.Base64
import android.util.Log
import android.widget.ImageView
import android.widget.Toast
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition
import pt.aldalor.backend.services.Listener
import pt.aldalor.nature_benefits.App
import pt.aldalor.nature_benefits.R
import pt.aldalor.nature_benefits.Utils

/**
 * glide target for user image load done on request result
 */
class UserPhotoUploadTarget(private val registry: UserRegistry, private val browsePhotoButton: ImageView, width: Int, height: Int) : SimpleTarget<ByteArray>
(width, height) {
    /**
     * Glide hands over the loaded image as raw bytes; they are Base64-encoded and sent as the new
     * user photo.
     */
    override fun onResourceReady(resource: ByteArray, transition: Transition<in ByteArray>?) {
        val base64Image = Base64.encodeToString(resource, Base64.DEFAULT)
        // Logs the raw byte count, not the length of what is sent; the Base64 string is about a
        // third longer, plus the line breaks that Base64.DEFAULT inserts.
        Log.e("EEEE", "base64 size:" + resource.size)

        val listener = object : Listener<Any> {
            override fun onResponse(response: Any?) {
                if (registry.isAdded) {// avoid arrive here with not alive fragments
                    // The register button is re-enabled before the UI hop, on whatever thread the
                    // listener runs.
                    registry.enableDisableRegisterButton(true)
                    // Toasts, view lookups and the isEnabled change are all made on the UI thread,
                    // because the thread the listener runs on is not known here.
                    registry.activity!!.runOnUiThread {
                        // The fragment may have lost its view before this runs.
                        if (registry.view == null) return@runOnUiThread
                        // A null response means success, so both profile image views reload the
                        // picture from the server.
                        if (response == null) {
                            Utils.fetchUserPicture(registry.activity!!, registry.view!!.findViewById<ImageView>(R.id.userphoto))
                            Utils.fetchUserPicture(registry.activity!!, registry.view!!.findViewById<ImageView>(R.id.userphoto_edit))
                            Toast.makeText(registry.activity!!, registry.getString(R.string.photo_updated), Toast.LENGTH_SHORT).show()
                        } else {
                            Toast.makeText(registry.activity!!, registry.getString(R.string.error), Toast.LENGTH_SHORT).show()
                        }
                        // Runs on success and failure alike so another photo can be chosen.
                        browsePhotoButton.isEnabled = true
                    }
                }
            }
        }
        // The fragment and the button are read inside the listener, so their state when the answer
        // comes counts, not their state now.
        App.instance.backOffice.updateUserPhoto(listener, base64Image)
    }
}
