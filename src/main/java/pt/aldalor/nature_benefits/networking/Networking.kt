/*
 * A menu fragment with three buttons. The profile button opens UserRegistry through MainActivity.
 * The QR button starts QRreader when Utils.checkPhotoPermissions returns true. The network button
 * opens NetworkingList only when a non-empty Username is stored, and otherwise shows a no-login
 * dialog. onRequestPermissionsResult starts the reader when a PHOTO_PERMISSIONS request comes back
 * granted.
 */
package pt.aldalor.nature_benefits.networking

import android.app.Activity
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import pt.aldalor.nature_benefits.App
import pt.aldalor.nature_benefits.DO_NOTHING
import pt.aldalor.nature_benefits.MainActivity
import pt.aldalor.nature_benefits.PHOTO_PERMISSIONS
import pt.aldalor.nature_benefits.R
import pt.aldalor.nature_benefits.Utils
import pt.aldalor.nature_benefits.user_profile.UserRegistry

class Networking : Fragment() {

    /**
     * Shadows Fragment's activity property with a copy taken in onCreateView; the profile click
     * reads this copy.
     */
    private var activity: Activity? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val v = inflater.inflate(R.layout.networking_menu, container, false)
        Utils.navigationBar(v, "Networking", getActivity()!!)
        activity = getActivity()

        val perfil = v.findViewById<Button>(R.id.perfil)
        val qr = v.findViewById<Button>(R.id.qrcode)
        val rede = v.findViewById<Button>(R.id.rede)

        perfil.setOnClickListener {
            (activity as MainActivity).performTransaction(UserRegistry())
        }

        qr.setOnClickListener {
            // When the check returns false nothing starts here; the reader starts from
            // onRequestPermissionsResult if a PHOTO_PERMISSIONS request is granted.
            if (Utils.checkPhotoPermissions(this))
                (getActivity() as MainActivity).startNewIntent(QRreader::class.java)
        }

        rede.setOnClickListener{
            // A missing Username gets the default "", so a missing key and a stored empty name
            // both lead to the no-login dialog.
            if(App.instance.preferences.getString("Username","") != "")
                (getActivity() as MainActivity).performTransaction(
                        NetworkingList()
                )
            else
                Utils.showDialog(getActivity()!!,getString(R.string.no_login),DO_NOTHING)

        }

        return v
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if(requestCode == PHOTO_PERMISSIONS && Utils.checkGrantedPermissions(grantResults)){
            (getActivity() as MainActivity).startNewIntent(QRreader::class.java)
        }
    }
}
