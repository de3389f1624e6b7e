/*
 * Finishes a refresh, but only while the fragment is still added. It stops the refresh icon's
 * spin, reloads items and categories from the database, rebuilds the bottom sheet, centres the
 * camera on the first point at HistoryMap.ZOOM, and redraws every marker. The response value
 * itself is never read; the data comes from the database.
 */
package pt.aldalor.nature_benefits.map.historyMap

import android.widget.ImageView
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.model.LatLng
import pt.aldalor.backend.services.Listener
import pt.aldalor.nature_benefits.R

class RefreshResponseListener(private val refresh : RefreshListener): Listener<Any> {
    override fun onResponse(response: Any?) {
        if (refresh.map.isAdded) {
            with(refresh.map) {
                rootview?.findViewById<ImageView>(R.id.refresh)!!.clearAnimation()

                setItems()
                setupBottomSheet(rootview!!)

                // The camera moves to the first item only when the list is non-empty.
                if (items!!.size > 0) {
                    mMap!!.moveCamera(
                        CameraUpdateFactory.newLatLngZoom(
                            LatLng(
                                items!![0].latitude.toDouble(),
                                items!![0].longitude.toDouble()
                            ), HistoryMap.ZOOM.toFloat()
                        )
                    )
                }

                setupPointsOfInterest()
            }
        }
    }
}
