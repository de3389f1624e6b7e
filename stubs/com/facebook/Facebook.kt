// Stand-in for the Facebook SDK (no Facebook service here): it signs nobody in by itself. A login result
// succeeds only when it is RESULT_OK and its Intent carries an AccessToken under AccessToken.EXTRA, which
// only a test's own call puts there; anything else is a cancel. The me-request answers that token's account.
@file:Suppress("DEPRECATION")

package com.facebook

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult
import org.json.JSONObject
import java.io.Serializable

object FacebookSdk {
    /**
     * Only the login request code counts here, where the SDK accepts a range of codes above its
     * request code offset.
     */
    fun isFacebookRequestCode(requestCode: Int) = requestCode == LoginManager.REQUEST_CODE
}

class CallbackManager private constructor() {
    internal var callback: FacebookCallback<LoginResult>? = null

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (!FacebookSdk.isFacebookRequestCode(requestCode)) return
        // Failures end in onCancel here and never in onError, as they can with the SDK.
        val token = data?.getSerializableExtra(AccessToken.EXTRA) as AccessToken?
        if (resultCode == Activity.RESULT_OK && token != null) callback?.onSuccess(LoginResult(token))
        else callback?.onCancel()
    }

    object Factory {
        fun create() = CallbackManager()
    }
}

interface FacebookCallback<T> {
    fun onSuccess(loginResult: T)
    fun onCancel()
    fun onError(e: FacebookException)
}

class FacebookException(message: String?) : RuntimeException(message)

/** The signed-in account: the me-request answers its id, name and email (when it has one). */
class AccessToken(val userId: String, val name: String, val email: String?) : Serializable {
    companion object {
        const val EXTRA = "facebookAccessToken"
    }
}

class GraphRequest private constructor(private val token: AccessToken, private val callback: GraphJSONObjectCallback) {
    var parameters = Bundle()

    /** Answers on the main thread, after the caller returns, with only the fields asked for. */
    fun executeAsync() {
        // Without a "fields" parameter this answers an empty object, where the Graph API gives id
        // and name by default.
        val fields = parameters.getString("fields").orEmpty().split(",")
        val me = JSONObject()
        for ((key, value) in listOf("id" to token.userId, "name" to token.name, "email" to token.email))
            if (key in fields && value != null) me.put(key, value)
        Handler(Looper.getMainLooper()).post { callback.onCompleted(me, me.toString()) }
    }

    fun interface GraphJSONObjectCallback { fun onCompleted(obj: JSONObject, response: String) }

    companion object {
        fun newMeRequest(token: AccessToken, callback: GraphJSONObjectCallback) = GraphRequest(token, callback)
    }
}
