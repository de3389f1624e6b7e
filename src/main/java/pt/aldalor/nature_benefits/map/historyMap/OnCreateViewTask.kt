package pt.aldalor.nature_benefits.map.historyMap

import needle.Needle

/**
 * Queues the map fragment lookup and creation on the main thread, where fragment transactions
 * belong.
 */
class OnCreateViewTask(private val map : HistoryMap) : Runnable{
    override fun run() {
        Needle.onMainThread().execute(MapFragmentSetup(map))
    }
}
