/*
 * Handles the outcome of a Facebook SDK login for the registry. On success it asks the Graph API
 * for the user's id, name and email, builds a profile picture URL from the id, and passes all of
 * these to registry.loginSocial. On cancel, on error, or when the profile lacks a required field,
 * it re-enables the register button so the user can retry. On error it also shows a short toast.
 * The registry supplies the strings, the activity and the login call.
 */
package pt.aldalor.nature_benefits.user_profile

import android.os.Bundle
import android.util.Log
import android.widget.Toast
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.GraphRequest
import com.facebook.login.LoginResult
import org.json.JSONException
import pt.aldalor.nature_benefits.R

class FacebookLoginCallback(private val registry: UserRegistry) : FacebookCallback<LoginResult> {

    override fun onSuccess(loginResult: LoginResult) {
        Log.d("fb_login_sdk", "callback success")
        // The lambda runs only when the asynchronous request started at the end of this method
        // completes, so onSuccess returns before loginSocial is called.
        val request = GraphRequest.newMeRequest(
            loginResult.accessToken
        ) { profile, response ->
            Log.d("FB Response", response.toString())
            try {

                // getString throws JSONException if id or name is absent, and the catch below then
                // skips loginSocial and lets the user try again.
                val id = profile.getString("id")
                val name = profile.getString("name")

                // Fall back to a synthetic address when the account shares no email
                val email: String = if (profile.has("email")) {
                    profile.getString("email")
                } else {
                    id.trim { it <= ' ' } + "@facebook.com"
                }
                // Built from the id alone, requesting a 500 by 500 picture.
                val imageUrl = "https://graph.facebook.com/$id/picture?height=500&width=500"
                Log.d(UserRegistry.TAG,"---- FACEBOOK ----")
                Log.d(UserRegistry.TAG,"Nome: $name")
                Log.d(UserRegistry.TAG,"Email: $email")
                Log.d(UserRegistry.TAG,"Link: $imageUrl")
                registry.loginSocial(email, UserRegistry.FACEBOOK_LOGIN_TYPE,name, imageUrl)
            } catch (e: JSONException) {
                e.printStackTrace()
                // Re-enabled only on failure; on success this method leaves the button as it is.
                registry.enableDisableRegisterButton(true)
            }
        }

        val params = Bundle()
        // Limits the me request to these three fields; email can still be missing, hence the
        // has("email") check above.
        params.putString("fields", "id,name,email")
        request.parameters = params
        request.executeAsync()
    }

    override fun onCancel() {
        Log.e("fb_login_sdk", "callback cancel")
        registry.enableDisableRegisterButton(true)
    }

    override fun onError(e: FacebookException) {
        Log.e("fb_login_sdk", "callback onError " + e.message)
        // Both disconnected-network messages map to no_internet; any other message, or a null one,
        // falls through to login_error.
        val message = if(e.message=="net::ERR_INTERNET_DISCONNECTED"){
            registry.getString(R.string.no_internet)
        }else if(e.message?.contains("CONNECTION_FAILURE") == true){
            registry.getString(R.string.no_internet)
        }else{
            registry.getString(R.string.login_error)
        }
        registry.enableDisableRegisterButton(true)
        Toast.makeText(registry.activity, message, Toast.LENGTH_SHORT).show()
    }

}
