/*
 * Writes each received Google Play services Status to the info log, tagged google logout.
 */
package pt.aldalor.nature_benefits.user_profile

import android.util.Log
import com.google.android.gms.common.api.ResultCallback
import com.google.android.gms.common.api.Status

object LogoutStatusLogger : ResultCallback<Status> { override fun onResult(status: Status) {
    Log.i("google logout", status.toString())
} }
