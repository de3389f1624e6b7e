package pt.aldalor.nature_benefits.user_profile

import android.util.Base64
import android.util.Log
import android.view.View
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
open class UserPhotoTargetSecond(private val registry: UserRegistry, private val updatePhotoText: ImageView, width: Int, height: Int) : SimpleTarget<ByteArray
>(width, height) {
    // Raw image bytes from Glide are Base64-encoded and uploaded as the user photo.
    override fun onResourceReady(resource: ByteArray, transition: Transition<in ByteArray>?) {
        val base64Image = Base64.encodeToString(resource, Base64.DEFAULT)
        Log.e("EEEE", "base64 size:" + resource.size)

        val listener = object : Listener<Any> {
            override fun onResponse(response: Any?) {
                // The register button is turned back on as soon as any response arrives for a live
                // fragment.
                if (registry.isAdded) {// avoid arrive here with not alive fragments
                    registry.enableDisableRegisterButton(true)
                    registry.activity!!.runOnUiThread {
                        // The fragment may have lost its view before this runs.
                        if (registry.view == null) return@runOnUiThread
                        // Null means the upload worked, and both the profile and the edit image
                        // views are refreshed.
                        if (response == null) {
                            Utils.fetchUserPicture(registry.activity!!, registry.view!!.findViewById<View>(R.id.userphoto) as ImageView)
                            Utils.fetchUserPicture(registry.activity!!, registry.view!!.findViewById<View>(R.id.userphoto_edit) as ImageView)
                            Toast.makeText(registry.activity!!, registry.getString(R.string.photo_updated), Toast.LENGTH_SHORT).show()
                        } else {
                            Toast.makeText(registry.activity!!, registry.getString(R.string.error), Toast.LENGTH_SHORT).show()
                        }
                        // Re-enabled whatever the outcome, so the photo can be changed again.
                        updatePhotoText.isEnabled = true
                    }
                }
            }
        }
        App.instance.backOffice.updateUserPhoto(listener, base64Image)
    }
}
