/*
 * Lets callers implement only onResponse; any failure just has its stack trace printed.
 */
package pt.aldalor.backend.services

import retrofit2.Call

/**
 * A Retrofit callback whose network failures are only logged unless onFailure is overridden.
 */
interface Callback<T> : retrofit2.Callback<T> {
    override fun onFailure(call: Call<T>, t: Throwable) {
        t.printStackTrace()
    }
}
