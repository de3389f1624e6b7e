// Stand-in for the Maps SDK (no map renderer or Play services here): the fragment shows an empty view and
// hands out its GoogleMap (GoogleMap.java), which draws nothing.
package com.google.android.gms.maps

import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.tasks.onMain

class SupportMapFragment : Fragment() {
    var map: GoogleMap? = null
        private set

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
            FrameLayout(inflater.context)

    fun getMapAsync(callback: OnMapReadyCallback) = onMain {
        // Without a context the callback is dropped for good, where the Maps SDK holds it until
        // the map is ready.
        context?.let { c -> callback.onMapReady(map ?: GoogleMap(c.applicationContext).also { map = it }) }
    }

    companion object {
        @JvmStatic
        fun newInstance() = SupportMapFragment()
    }
}

interface OnMapReadyCallback { fun onMapReady(googleMap: GoogleMap) }

class UiSettings internal constructor() {
    var isMyLocationButtonEnabled = true
    var isCompassEnabled = true
    var isMapToolbarEnabled = true
}

data class CameraUpdate internal constructor(val target: LatLng, val zoom: Float)

object CameraUpdateFactory {
    @JvmStatic
    fun newLatLngZoom(latLng: LatLng, zoom: Float) = CameraUpdate(latLng, zoom)
}
