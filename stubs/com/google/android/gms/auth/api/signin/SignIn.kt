// Stand-in for Google sign-in's options, account and result (no Google account here): a test makes the
// account and puts it in the result Intent under GoogleSignInAccount.EXTRA.
package com.google.android.gms.auth.api.signin

import android.net.Uri
import com.google.android.gms.common.api.Status
import java.io.Serializable

class GoogleSignInOptions private constructor() {
    class Builder(@Suppress("UNUSED_PARAMETER") options: GoogleSignInOptions) {
        /**
         * Asks for nothing here and build() keeps no options, where Google's builder adds the
         * email scope.
         */
        fun requestEmail() = this
        fun build() = GoogleSignInOptions()
    }

    companion object {
        val DEFAULT_SIGN_IN = GoogleSignInOptions()
    }
}

class GoogleSignInAccount(val displayName: String?, val email: String?, private val photo: String?) : Serializable {
    val photoUrl: Uri?
        get() = photo?.let { Uri.parse(it) }

    companion object {
        const val EXTRA = "googleSignInAccount"
    }
}

class GoogleSignInResult internal constructor(val signInAccount: GoogleSignInAccount?) {
    val isSuccess = signInAccount != null
    // 12501: the cancelled code the app checks for
    val status = Status(if (isSuccess) 0 else 12501)
}
