// Stand-in for Play services' Task (no Play services here): an already finished result or failure,
// handed to the listeners on the main thread, as the app's listeners expect.
@file:Suppress("UNUSED_PARAMETER")

package com.google.android.gms.tasks

import android.app.Activity
import android.os.Handler
import android.os.Looper

class Task<T> internal constructor(private val result: T, private val failure: Exception?) {
    /**
     * The activity is ignored here, where Play services drops such listeners once the activity
     * stops.
     */
    fun addOnSuccessListener(activity: Activity, listener: OnSuccessListener<in T>) {
        if (failure == null) onMain { listener.onSuccess(result) }
    }

    fun addOnFailureListener(activity: Activity, listener: OnFailureListener) {
        if (failure != null) onMain { listener.onFailure(failure) }
    }
}

fun interface OnSuccessListener<T> { fun onSuccess(result: T) }

fun interface OnFailureListener { fun onFailure(e: Exception) }

internal fun onMain(block: () -> Unit) {
    Handler(Looper.getMainLooper()).post(block)
}
