/*
 * Accepts a Google Play services Status result and discards it without any action.
 */
package pt.aldalor.nature_benefits.user_profile

import com.google.android.gms.common.api.ResultCallback
import com.google.android.gms.common.api.Status

object LogoutCallback : ResultCallback<Status> { override fun onResult(status: Status) {} }
