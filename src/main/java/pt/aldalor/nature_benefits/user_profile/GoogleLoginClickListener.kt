/*
 * Starts Google sign-in when its view is clicked, following the same steps as the Facebook
 * listener. It logs a LoginSubmission event with the Google login type and shows the privacy
 * policy popup. When the popup answers, it disables the register button and launches the sign-in
 * intent built from the registry's client for a result under RC_SIGN_IN.
 */
package pt.aldalor.nature_benefits.user_profile

import android.view.View
import com.google.android.gms.auth.api.Auth
import com.microsoft.appcenter.analytics.Analytics
import pt.aldalor.backend.services.Listener
import pt.aldalor.nature_benefits.Utils

class GoogleLoginClickListener(private val registry: UserRegistry) : View.OnClickListener {
    override fun onClick(v: View?) {
        Analytics.trackEvent(Utils.AnalyticsAppCenter.Login.name,
                Utils.getAnalyticsMap("LoginSubmission", UserRegistry.GOOGLE_PLUS_LOGIN_TYPE))
        registry.showPrivatePolicyPopup(object : Listener<Any> {
            override fun onResponse(response: Any?) {
                registry.enableDisableRegisterButton(false)
                val signInIntent = Auth.GoogleSignInApi.getSignInIntent(registry.mGoogleApiClient)
                registry.startActivityForResult(signInIntent, UserRegistry.RC_SIGN_IN)
            }
        })
    }

}
