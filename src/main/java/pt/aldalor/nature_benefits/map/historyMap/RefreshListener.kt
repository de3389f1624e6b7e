/*
 * Ignores the token reply and requests interest points with arguments 0 and 100, passing
 * RefreshResponseListener as the callback.
 */
package pt.aldalor.nature_benefits.map.historyMap

import pt.aldalor.backend.services.Listener

class RefreshListener(val map : HistoryMap): Listener<Any> {
    override fun onResponse(response: Any?) {
        map.BO!!.getInterestPoints(
                RefreshResponseListener(this),
                0,
                100
        )
    }
}
