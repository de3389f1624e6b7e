// Stand-in for the Facebook SDK's login (no Facebook service here): logging in starts an activity for a
// result, which a test answers; the CallbackManager then calls back (see com.facebook.CallbackManager).
package com.facebook.login

import android.content.Intent
import android.support.v4.app.Fragment
import com.facebook.AccessToken
import com.facebook.CallbackManager
import com.facebook.FacebookCallback

class LoginResult internal constructor(val accessToken: AccessToken)

class LoginManager private constructor() {
    fun registerCallback(callbackManager: CallbackManager?, callback: FacebookCallback<LoginResult>) {
        callbackManager!!.callback = callback
    }

    fun logInWithReadPermissions(fragment: Fragment, permissions: Collection<String>) = fragment.startActivityForResult(
            Intent("com.facebook.LOGIN").putStringArrayListExtra("permissions", ArrayList(permissions)), REQUEST_CODE)

    /**
     * Does nothing here, where the SDK clears the current access token and profile.
     */
    fun logOut() {}

    companion object {
        internal const val REQUEST_CODE = 0xface
        private val instance = LoginManager()
        fun getInstance() = instance
    }
}
