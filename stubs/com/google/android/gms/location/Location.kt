// Stand-in for Play services' location APIs (no Play services or GPS here): they hand on to Android's own
// LocationManager and its GPS provider, whose location a test sets (Robolectric's ShadowLocationManager).
@file:Suppress("UNUSED_PARAMETER")

package com.google.android.gms.location

import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.location.LocationManager.GPS_PROVIDER
import android.os.Looper
import android.provider.Settings
import com.google.android.gms.common.api.Api
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.common.api.PendingResult
import com.google.android.gms.common.api.ResolvableApiException
import com.google.android.gms.common.api.Status
import com.google.android.gms.tasks.Task

internal fun Context.locationManager() = getSystemService(Context.LOCATION_SERVICE) as LocationManager

internal fun Context.lastLocation(): Location? = locationManager().getLastKnownLocation(GPS_PROVIDER)

object LocationServices {
    val API = Api()

    fun getFusedLocationProviderClient(context: Context) = FusedLocationProviderClient(context)
    fun getSettingsClient(context: Context) = SettingsClient(context)

    object FusedLocationApi {
        // Answers only the GPS provider's last fix here, where the fused provider combines its
        // sources.
        fun getLastLocation(client: GoogleApiClient?) = client!!.context.lastLocation()

        fun requestLocationUpdates(client: GoogleApiClient?, request: LocationRequest, listener: LocationListener): PendingResult<Status> {
            val updates = client!!.locationListeners.getOrPut(listener) { android.location.LocationListener { listener.onLocationChanged(it) } }
            // The request's interval and priority are ignored here, so updates come on every GPS
            // change (0 ms, 0 m).
            client.context.locationManager().requestLocationUpdates(GPS_PROVIDER, 0L, 0f, updates, Looper.getMainLooper())
            return PendingResult(Status(0))
        }

        fun removeLocationUpdates(client: GoogleApiClient?, listener: LocationListener) {
            client!!.locationListeners.remove(listener)?.let { client.context.locationManager().removeUpdates(it) }
        }
    }

    object SettingsApi {
        /**
         * Answers a result without checking anything here, where Play services reports whether the
         * settings meet the request.
         */
        fun checkLocationSettings(client: GoogleApiClient?, request: LocationSettingsRequest?) =
                PendingResult(LocationSettingsResult())
    }
}

class FusedLocationProviderClient internal constructor(private val context: Context) {
    private val callbacks = HashMap<LocationCallback, android.location.LocationListener>()

    val lastLocation: Task<Location?>
        get() = Task(context.lastLocation(), null)

    fun requestLocationUpdates(request: LocationRequest?, callback: LocationCallback?, looper: Looper?) {
        val updates = callbacks.getOrPut(callback!!) { android.location.LocationListener { callback.onLocationResult(LocationResult(listOf(it))) } }
        context.locationManager().requestLocationUpdates(GPS_PROVIDER, 0L, 0f, updates, looper)
    }

    fun removeLocationUpdates(callback: LocationCallback?) {
        callbacks.remove(callback)?.let { context.locationManager().removeUpdates(it) }
    }
}

/** Succeeds when the GPS provider is on; otherwise it fails with the location settings as resolution. */
class SettingsClient internal constructor(private val context: Context) {
    /**
     * The request is ignored here, and success carries no LocationSettingsResponse, unlike Play
     * services.
     */
    fun checkLocationSettings(request: LocationSettingsRequest): Task<Unit> =
            if (context.locationManager().isProviderEnabled(GPS_PROVIDER)) Task(Unit, null)
            else Task(Unit, ResolvableApiException(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)))
}

class LocationSettingsRequest private constructor() {
    class Builder {
        fun addLocationRequest(request: LocationRequest) = this
        fun build() = LocationSettingsRequest()
    }
}

class LocationSettingsResult internal constructor()

class LocationResult internal constructor(val locations: List<Location>)

abstract class LocationCallback {
    abstract fun onLocationResult(locationResult: LocationResult?)
}

interface LocationListener {
    fun onLocationChanged(location: Location?)
}
