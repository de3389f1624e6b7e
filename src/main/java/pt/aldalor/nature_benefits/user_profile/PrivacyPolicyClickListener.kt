/*
 * Opens the privacy policy popup when its view is clicked. Once the popup's listener answers, it
 * ticks the private policy checkbox found in the registry's root view.
 */
package pt.aldalor.nature_benefits.user_profile

import android.support.v7.widget.AppCompatCheckBox
import android.view.View
import pt.aldalor.backend.services.Listener
import pt.aldalor.nature_benefits.R

class PrivacyPolicyClickListener(private val registry: UserRegistry) : View.OnClickListener {
    override fun onClick(v: View?) {
        registry.showPrivatePolicyPopup(object : Listener<Any> {
            override fun onResponse(response: Any?) {
                registry.rootView!!.findViewById<AppCompatCheckBox>(R.id.private_policy_checkbox).isChecked = true
            }
        })
    }
}
