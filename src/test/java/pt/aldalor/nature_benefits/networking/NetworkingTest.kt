/*
 * Checks the networking hub, opened directly through performTransaction because no screen in the
 * app leads to it. Its network button shows a login-required dialog while nobody is logged in.
 * After the seed login the same button opens a list of event users, and back returns to the hub.
 * With camera and storage permissions granted, the QR button then starts the QR reader activity.
 */
package pt.aldalor.nature_benefits.networking

import android.Manifest
import android.widget.ListView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import android.widget.TextView
import org.robolectric.shadows.ShadowDialog
import pt.aldalor.nature_benefits.MainScreenTest
import pt.aldalor.nature_benefits.R

/** The networking hub: its network list and QR reader (nothing in the app opens the hub itself). */
class NetworkingTest : MainScreenTest() {

    @Test
    fun networkListNeedsALoginThenListsTheEventsUsersAndTheReaderOpens() {
        val main = openMain()
        // Pushes the hub onto the main container directly, since no screen of the app opens it.
        main.performTransaction(Networking())
        until { top(main) is Networking }

        top(main).view!!.findViewById<android.view.View>(R.id.rede).performClick()
        settle()
        val dialog = ShadowDialog.getLatestDialog()
        // With no user logged in the network button only shows the no-login message.
        assertEquals(main.getString(R.string.no_login), dialog.findViewById<TextView>(android.R.id.message).text.toString())
        dialog.dismiss()

        loginSeedUser()
        top(main).view!!.findViewById<android.view.View>(R.id.rede).performClick()
        until { top(main) is NetworkingList }
        val list = top(main).view!!.findViewById<ListView>(android.R.id.list)
        until { list.adapter != null }
        // The seed login's event list has exactly one user.
        assertEquals(listOf("Maria Silva"), (0 until list.adapter.count).map { list.adapter.getItem(it) })

        main.onBackPressed()
        until { top(main) is Networking }
        // The QR reader is started only once camera and storage permissions are granted, so they
        // are granted first.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        top(main).view!!.findViewById<android.view.View>(R.id.qrcode).performClick()
        // The started activity is read from the shadow's queue, so it is checked by class name
        // rather than run.
        assertEquals(QRreader::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
    }
}
