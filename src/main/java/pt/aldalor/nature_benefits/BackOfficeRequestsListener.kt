/*
 * Gathers the three answers and reports them together. Atomic counters keep the count right if the
 * answers arrive on different threads.
 */
package pt.aldalor.nature_benefits

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import pt.aldalor.backend.services.Listener

/**
 * Collects the answers of the three requests of performBackOfficeRequests and answers its listener
 * once, after the last: null when all succeeded, else "error".
 */
class BackOfficeRequestsListener(private val listener: Listener<Any>) : Listener<Any> {
    private val pending = AtomicInteger(3)
    private val failed = AtomicBoolean(false)

    override fun onResponse(response: Any?) {
        // Any non-null answer is a failure, and one failure is enough to report an error.
        if (response != null) failed.set(true)
        // Only the third answer reaches zero. For example null, "x", null leave 2, 1, 0 and report
        // "error".
        if (pending.decrementAndGet() == 0) {
            listener.onResponse(if (failed.get()) "error" else null)
        }
    }
}
