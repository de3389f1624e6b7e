/*
 * Receives the status of HistoryMap's location update request and only logs that a result arrived,
 * without inspecting it.
 */
package pt.aldalor.nature_benefits.map.historyMap

import android.util.Log
import com.google.android.gms.common.api.ResultCallback
import com.google.android.gms.common.api.Status

object StartLocationUpdatesCallback: ResultCallback<Status> {
    override fun onResult(status: Status) {
        Log.d("Maps", "Result")
    }
}
