// Stand-in for Google sign-in (no Google account or Play services here): it signs nobody in by itself.
// A result succeeds only when the result Intent carries a GoogleSignInAccount under
// GoogleSignInAccount.EXTRA, which only a test's own call puts there; otherwise it is cancelled (12501).
@file:Suppress("UNUSED_PARAMETER", "DEPRECATION")

package com.google.android.gms.auth.api

import android.content.Intent
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInResult
import com.google.android.gms.common.api.Api
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.common.api.PendingResult
import com.google.android.gms.common.api.Status

object Auth {
    val GOOGLE_SIGN_IN_API = Api()

    object GoogleSignInApi {
        fun getSignInIntent(client: GoogleApiClient?) = Intent("com.google.android.gms.auth.GOOGLE_SIGN_IN")

        fun getSignInResultFromIntent(data: Intent?): GoogleSignInResult? =
                GoogleSignInResult(data?.getSerializableExtra(GoogleSignInAccount.EXTRA) as GoogleSignInAccount?)

        // Signs nothing out here and always answers status 0, where Google sign-in clears the
        // signed-in account.
        fun signOut(client: GoogleApiClient?) = PendingResult(Status(0))
    }
}
