// Stand-ins for Google's consent SDK, which no registry here serves as classes. The consent status
// is kept on the device; the location counts as unknown; the form is a plain dialog.
package com.google.ads.consent

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import java.net.URL
import java.util.WeakHashMap

enum class ConsentStatus { UNKNOWN, NON_PERSONALIZED, PERSONALIZED }

interface ConsentInfoUpdateListener {
    fun onConsentInfoUpdated(consentStatus: ConsentStatus)

    fun onFailedToUpdateConsentInfo(errorDescription: String)
}

class ConsentInformation private constructor(context: Context) {
    private val store = context.getSharedPreferences("consent", Context.MODE_PRIVATE)

    var consentStatus: ConsentStatus
        get() = ConsentStatus.valueOf(store.getString("status", ConsentStatus.UNKNOWN.name)!!)
        set(value) = store.edit().putString("status", value.name).apply()

    /** No location is looked up here, so it counts as unknown. */
    val isRequestLocationInEeaOrUnknown: Boolean
        get() = true

    /**
     * Answers at once with the stored status and never fails, ignoring the publisher ids; Google's
     * consent SDK asks its server first and can report a failure.
     */
    fun requestConsentInfoUpdate(publisherIds: Array<String?>, listener: ConsentInfoUpdateListener) =
        listener.onConsentInfoUpdated(consentStatus)

    companion object {
        /** One per app: every instance reads and writes the app's one stored status. */
        fun getInstance(context: Context) = ConsentInformation(context.applicationContext)
    }
}

abstract class ConsentFormListener {
    open fun onConsentFormLoaded() {}

    open fun onConsentFormError(reason: String?) {}

    open fun onConsentFormClosed(consentStatus: ConsentStatus?, userPrefersAdFree: Boolean?) {}
}

class ConsentForm private constructor(
    private val context: Context,
    private val privacyUrl: URL,
    private val listener: ConsentFormListener,
    private val options: List<ConsentStatus>
) {
    /** A screen shows one consent form at a time. */
    fun load() {
        // Loading ends at once, without fetching anything; Google's consent SDK loads a web page
        // for the form first.
        if (showing[context]?.isShowing == true) listener.onConsentFormError("A consent form is already showing.")
        else listener.onConsentFormLoaded()
    }

    /** Offers the options asked for; the choice is stored and the form reports it closed with it. */
    fun show() {
        val labels = options.map { if (it == ConsentStatus.PERSONALIZED) "Personalized ads" else "Non-personalized ads" }
        showing[context] = AlertDialog.Builder(context)
            .setTitle("Ads ($privacyUrl)")
            .setItems(labels.toTypedArray()) { _, which ->
                ConsentInformation.getInstance(context).consentStatus = options[which]
                listener.onConsentFormClosed(options[which], false)
            }
            .show()
    }

    class Builder(private val context: Context, private val privacyUrl: URL) {
        private lateinit var listener: ConsentFormListener
        private val options = mutableListOf<ConsentStatus>()

        fun withListener(listener: ConsentFormListener) = apply { this.listener = listener }

        fun withPersonalizedAdsOption() = apply { options += ConsentStatus.PERSONALIZED }

        fun withNonPersonalizedAdsOption() = apply { options += ConsentStatus.NON_PERSONALIZED }

        fun build() = ConsentForm(context, privacyUrl, listener, options)
    }

    companion object {
        private val showing = WeakHashMap<Context, Dialog>()
    }
}
