package pt.aldalor.nature_benefits.map.historyMap

import needle.Needle

/**
 * Moves the map fragment lookup and creation off the calling thread.
 */
class OnCreateViewTask(private val map : HistoryMap) : Runnable{
    override fun run() {
        Needle.onBackgroundThread().execute(MapFragmentSetup(map))
    }
}
