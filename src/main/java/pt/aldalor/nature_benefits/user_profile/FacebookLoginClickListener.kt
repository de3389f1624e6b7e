/*
 * Starts Facebook login when its view is clicked. It records a LoginSubmission analytics event
 * tagged with the Facebook login type and shows the privacy policy popup. Only once that popup's
 * listener answers does it disable the register button and ask LoginManager for the public_profile
 * and email read permissions, with the registry fragment as caller.
 */
package pt.aldalor.nature_benefits.user_profile

import android.view.View
import com.facebook.login.LoginManager
import com.microsoft.appcenter.analytics.Analytics
import pt.aldalor.backend.services.Listener
import pt.aldalor.nature_benefits.Utils

class FacebookLoginClickListener(private val registry: UserRegistry) : View.OnClickListener {

            override fun onClick(v: View?) {
                Analytics.trackEvent(Utils.AnalyticsAppCenter.Login.name,
                        Utils.getAnalyticsMap("LoginSubmission", UserRegistry.FACEBOOK_LOGIN_TYPE))
                registry.showPrivatePolicyPopup(object : Listener<Any> {
                    override fun onResponse(response: Any?) {
                        registry.enableDisableRegisterButton(false)
                        LoginManager.getInstance().logInWithReadPermissions(registry, listOf("public_profile", "email"))
                    }
                })
            }

}
