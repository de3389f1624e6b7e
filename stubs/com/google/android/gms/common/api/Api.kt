// Stand-in for Play services' client API (no Play services here): connect() succeeds on the main thread
// right after the call, calling back onConnected; results are delivered on the main thread too.
@file:Suppress("UNUSED_PARAMETER")

package com.google.android.gms.common.api

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.location.LocationListener
import com.google.android.gms.tasks.onMain

class Api internal constructor()

data class Status(val statusCode: Int)

fun interface ResultCallback<R> { fun onResult(status: R) }

class PendingResult<R> internal constructor(private val result: R) {
    fun setResultCallback(callback: ResultCallback<in R>) = onMain { callback.onResult(result) }
}

/** Its resolution is an activity started for a result, as the app's onActivityResult takes it. */
class ResolvableApiException internal constructor(private val resolution: Intent) : Exception(resolution.action) {
    /**
     * Starts the Intent directly here, where Play services' resolution is a PendingIntent started
     * with startIntentSenderForResult.
     */
    fun startResolutionForResult(activity: Activity, requestCode: Int) =
            activity.startActivityForResult(resolution, requestCode)
}

class GoogleApiClient private constructor(internal val context: Context, private val callbacks: List<ConnectionCallbacks>) {
    private var connecting = false
    var isConnected = false
        private set
    internal val locationListeners = HashMap<LocationListener, android.location.LocationListener>()

    fun connect() {
        if (connecting || isConnected) return
        connecting = true
        onMain {
            if (connecting) {
                connecting = false
                isConnected = true
                callbacks.forEach { it.onConnected(null) }
            }
        }
    }

    fun disconnect() {
        connecting = false
        isConnected = false
    }

    class Builder(private val context: Context) {
        private val callbacks = ArrayList<ConnectionCallbacks>()
        fun addConnectionCallbacks(callback: ConnectionCallbacks) = apply { callbacks += callback }
        // The connection here always succeeds, so no failure is ever reported.
        fun addOnConnectionFailedListener(listener: OnConnectionFailedListener) = this
        /**
         * The API is ignored here, so build() never throws, where Play services' build() throws
         * when no API was added.
         */
        fun addApi(api: Api, options: Any? = null) = this
        fun build() = GoogleApiClient(context, callbacks)
    }

    interface ConnectionCallbacks {
        fun onConnected(bundle: Bundle?)
        fun onConnectionSuspended(i: Int)
    }

    interface OnConnectionFailedListener { fun onConnectionFailed(connectionResult: ConnectionResult) }
}
