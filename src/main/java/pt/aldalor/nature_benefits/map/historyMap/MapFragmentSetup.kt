/*
 * Runs on the main thread after OnCreateViewTask queues it. If HistoryMap is still added, it
 * reuses the SupportMapFragment in R.id.map or commits a new one, then queues getMapAsync so that
 * HistoryMap.onMapReady follows. The second isAdded check covers a detach in between.
 */
package pt.aldalor.nature_benefits.map.historyMap

import needle.Needle
import pt.aldalor.nature_benefits.R
import com.google.android.gms.maps.SupportMapFragment

class MapFragmentSetup(private val map : HistoryMap) : Runnable{
    override fun run() {
        if (!map.isAdded) return
        var mapFragment = map.childFragmentManager.findFragmentById(R.id.map) as? SupportMapFragment

        if (mapFragment == null) {
            val fragmentManager = map.childFragmentManager
            val fragmentTransaction = fragmentManager.beginTransaction()

            mapFragment = SupportMapFragment.newInstance()

            fragmentTransaction
                .replace(R.id.map, mapFragment)
                .commitAllowingStateLoss()
        }

        Needle.onMainThread().execute {
            if(map.isAdded)
                mapFragment!!.getMapAsync(map)
        }
    }
}
