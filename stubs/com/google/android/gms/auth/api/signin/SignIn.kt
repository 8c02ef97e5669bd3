// Stand-ins for Google Sign-In, which no registry here serves as classes. The signed-in account is
// kept on the device; the sign-in screen is an intent that the host answers, naming the account in
// AccountManager.KEY_ACCOUNT_NAME.
package com.google.android.gms.auth.api.signin

import android.accounts.AccountManager
import android.app.Activity
import android.content.Context
import android.content.Intent
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.tasks.Task

class GoogleSignInAccount internal constructor(name: String)

class GoogleSignInOptions private constructor() {
    class Builder(private val options: GoogleSignInOptions) {
        fun build() = options
    }

    companion object {
        val DEFAULT_GAMES_SIGN_IN = GoogleSignInOptions()
    }
}

object GoogleSignIn {
    private const val ACCOUNT = "account"
    private const val SIGN_IN_REQUIRED = 4
    private const val SIGN_IN_CANCELLED = 12501

    /** The app's context, from the client that the app builds before it signs in. */
    private lateinit var context: Context

    private fun accounts(context: Context) = context.getSharedPreferences("google_sign_in", Context.MODE_PRIVATE)

    fun getClient(activity: Activity, options: GoogleSignInOptions): GoogleSignInClient {
        context = activity.applicationContext
        return GoogleSignInClient(context)
    }

    fun getLastSignedInAccount(context: Context): GoogleSignInAccount? =
        accounts(context).getString(ACCOUNT, null)?.let(::GoogleSignInAccount)

    /**
     * Unlike Google Sign-In, this needs getClient to have been called first, because it writes the
     * account through the context that getClient stores.
     */
    fun getSignedInAccountFromIntent(data: Intent?): Task<GoogleSignInAccount> {
        val name = data?.getStringExtra(AccountManager.KEY_ACCOUNT_NAME) ?: return Task.forException(ApiException(SIGN_IN_CANCELLED))
        accounts(context).edit().putString(ACCOUNT, name).apply()
        return Task.forResult(GoogleSignInAccount(name))
    }

    internal fun silentSignIn(context: Context): Task<GoogleSignInAccount> =
        getLastSignedInAccount(context)?.let { Task.forResult(it) } ?: Task.forException(ApiException(SIGN_IN_REQUIRED))

    internal fun signOut(context: Context): Task<Void?> {
        accounts(context).edit().remove(ACCOUNT).apply()
        return Task.forResult(null)
    }
}

class GoogleSignInClient internal constructor(private val context: Context) {
    val signInIntent: Intent
        get() = Intent("com.google.android.gms.auth.GOOGLE_SIGN_IN")

    fun silentSignIn() = GoogleSignIn.silentSignIn(context)

    fun signOut() = GoogleSignIn.signOut(context)
}
