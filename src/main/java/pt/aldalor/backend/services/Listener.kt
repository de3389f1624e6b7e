package pt.aldalor.backend.services

/**
 * Receives the outcome of a BackOffice call: null or the body on success, a String on failure.
 */
interface Listener<T> {
    /**
     * Failures come as a String, so implementers test the type before using the value.
     */
    fun onResponse(response: T?)
}
