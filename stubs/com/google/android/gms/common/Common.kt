// Stand-ins for Google Play services' common classes. The served AARs check the device for a
// Google-signed Play services app, and there is none on this host: availability is SUCCESS unless a
// test sets another code.
package com.google.android.gms.common

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.util.AttributeSet
import android.widget.Button

object ConnectionResult {
    const val SUCCESS = 0
}

class GoogleApiAvailability private constructor() {
    /** What isGooglePlayServicesAvailable answers. */
    var status = ConnectionResult.SUCCESS

    fun isGooglePlayServicesAvailable(context: Context): Int = status

    /** Missing, out of date, disabled or invalid services can be fixed by the user. */
    fun isUserResolvableError(errorCode: Int): Boolean = errorCode in setOf(1, 2, 3, 9)

    /**
     * The request code is ignored and the dialog only closes; the dialog from Play services leads
     * the user to install, update or enable the services.
     */
    fun getErrorDialog(activity: Activity, errorCode: Int, requestCode: Int): Dialog =
        AlertDialog.Builder(activity)
            .setMessage("Google Play services are not available (error $errorCode).")
            .setPositiveButton(android.R.string.ok, null)
            .create()

    companion object {
        private val instance = GoogleApiAvailability()

        fun getInstance() = instance
    }
}

class SignInButton(context: Context, attrs: AttributeSet?) : Button(context, attrs) {
    init {
        text = "Sign in"
    }
}
