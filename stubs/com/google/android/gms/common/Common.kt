// Stand-in for Play services' availability check: nothing to install here, so it always answers SUCCESS.
@file:Suppress("UNUSED_PARAMETER")

package com.google.android.gms.common

import android.app.Activity
import android.app.Dialog
import android.content.Context

class ConnectionResult(val errorCode: Int) {
    companion object {
        const val SUCCESS = 0
    }
}

class GoogleApiAvailability private constructor() {
    fun isGooglePlayServicesAvailable(context: Context) = ConnectionResult.SUCCESS
    fun isUserResolvableError(errorCode: Int) = false
    /**
     * Answers an empty dialog here, where Play services gives one that explains the error, or
     * null.
     */
    fun getErrorDialog(activity: Activity, errorCode: Int, requestCode: Int) = Dialog(activity)

    companion object {
        const val GOOGLE_PLAY_SERVICES_VERSION_CODE = 0
        private val instance = GoogleApiAvailability()
        fun getInstance() = instance
    }
}
