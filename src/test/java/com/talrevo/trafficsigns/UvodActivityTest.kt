package com.talrevo.trafficsigns

import android.content.Intent
import android.preference.PreferenceManager
import android.view.View
import android.widget.ListView
import com.google.ads.consent.ConsentInformation
import com.google.ads.consent.ConsentStatus
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class UvodActivityTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val prefs get() = PreferenceManager.getDefaultSharedPreferences(app)

    @Before
    fun quietStart() {
        // Consent given and sign-in offered before, so that no dialog or screen opens by itself.
        ConsentInformation.getInstance(app).consentStatus = ConsentStatus.PERSONALIZED
        prefs.edit().putBoolean("pitaoZaSignIn", true).apply()
        GoogleApiAvailability.getInstance().status = ConnectionResult.SUCCESS
        UvodActivity.adsExtras.clear()
    }

    /** Starts the app as the launcher does: the activity that the manifest names for MAIN/LAUNCHER. */
    private fun launch(intent: Intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)): UvodActivity {
        val target = app.packageManager.queryIntentActivities(intent.setPackage(app.packageName), 0).single().activityInfo
        intent.setClassName(app, target.name)
        @Suppress("UNCHECKED_CAST")
        return Robolectric.buildActivity(Class.forName(target.name) as Class<UvodActivity>, intent).setup().get()
    }

    @Test
    fun launcherStartsHomeScreen() {
        val a = launch()
        for (id in listOf(R.id.flag, R.id.palac, R.id.vibrator, R.id.pregledajZnakove, R.id.test1, R.id.test2, R.id.test3,
                R.id.topLista, R.id.dostignuca, R.id.sign_in_button, R.id.privacyButton)) {
            assertEquals(View.VISIBLE, a.findViewById<View>(id).visibility)
        }
        assertEquals(View.GONE, a.findViewById<View>(R.id.odabirJezikaLinearLayout).visibility)
        assertEquals(67, a.findViewById<ListView>(R.id.odabirJezika).adapter.count)
    }
}
