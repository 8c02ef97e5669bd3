/*
 * Starts the home activity through the launcher intent under Robolectric and checks its views,
 * dialogs, started intents and stored preferences. The tests cover how the activity picks a
 * region, offers other apps, opens its three screens, rates and shares, toggles vibration, counts
 * launches, handles ad consent and signs in to Play Games. State lives in the default shared
 * preferences, the consent stub's store, the shared GoogleApiAvailability instance and
 * UvodActivity.adsExtras, so quietStart sets each of them before every test. Intents started by
 * the activity sit in the shadow's queue, and nextStartedActivity removes the one it returns, so
 * each check reads the next intent in turn.
 */
package com.talrevo.trafficsigns

import android.accounts.AccountManager
import android.app.Activity
import android.app.Dialog
import android.content.ComponentName
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Looper
import android.os.Vibrator
import android.preference.PreferenceManager
import android.view.MotionEvent
import android.view.View
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import com.google.ads.consent.ConsentInformation
import com.google.ads.consent.ConsentStatus
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.common.api.ApiException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration
import java.util.Locale

/** Starts the app as the launcher does and drives its home screen; helpers shared by the job tests. */
@RunWith(RobolectricTestRunner::class)
class UvodActivityTest {
    /**
     * A getter rather than a stored value, so each use reads the application Robolectric built for
     * the running test.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * The default shared preferences, where the activity keeps Regija, UkljucioPuta, Vibracija,
     * pitaoZaSignIn and povezujSeNaGPGames, as the tests below read them back.
     */
    private val prefs get() = PreferenceManager.getDefaultSharedPreferences(app)
    /**
     * Rows of the 67-row region list drawn in full colour; every other row has grey text and a
     * colour filter on its flag. Row 19 is fr-rFR and row 35 is hu-rHU, as the tests below show.
     */
    private val thisAppsRows = listOf(12, 19, 20, 35, 44, 45, 56, 58, 59, 64, 66)

    /**
     * Runs before each test, so every test starts from the same consent, sign-in and Play services
     * state, whatever an earlier test set.
     */
    @Before
    fun quietStart() {
        // Consent given and sign-in offered before, so that no dialog or screen opens by itself.
        ConsentInformation.getInstance(app).consentStatus = ConsentStatus.PERSONALIZED
        prefs.edit().putBoolean("pitaoZaSignIn", true).apply()
        // GoogleApiAvailability has one shared instance, and a test can change its status; this
        // resets it so services count as available.
        GoogleApiAvailability.getInstance().status = ConnectionResult.SUCCESS
        // adsExtras belongs to UvodActivity's companion, so it outlives any one activity. Clearing
        // it lets storedConsentSetsNpa see only values written by its own launches.
        UvodActivity.adsExtras.clear()
    }

    /** Starts the activity that the manifest names for MAIN/LAUNCHER, as the launcher does. */
    private fun launch(extra: String? = null): ActivityController<UvodActivity> {
        // The intent is limited to this package, so the launcher activities that install() adds
        // for other packages never match it.
        val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
        // single() throws when no activity or several activities match, so a manifest that breaks
        // the launcher entry fails every test.
        val target = app.packageManager.queryIntentActivities(intent, 0).single().activityInfo.name
        // The extra is added after the query, so it plays no part in resolving the activity. The
        // activity reads NoviJezik as the region to start in, as
        // startRegionComesFromExtraElseSaved shows.
        if (extra != null) intent.putExtra("NoviJezik", extra)
        // setup() takes the activity through create, start, postCreate, resume and visible. Every
        // test therefore sees the screen after its first resume, including the sign-in and pop-up
        // steps that run there.
        @Suppress("UNCHECKED_CAST")
        return Robolectric.buildActivity(Class.forName(target) as Class<UvodActivity>, intent.setClassName(app, target)).setup()
    }

    /**
     * Makes pkg look installed, with a launcher activity the package manager can find. The
     * activity then opens that app instead of its store page.
     */
    private fun install(pkg: String) {
        val main = ComponentName(pkg, "$pkg.Main")
        shadowOf(app.packageManager).addActivityIfNotPresent(main)
        shadowOf(app.packageManager).addIntentFilterForActivity(main, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
    }

    /** Intents must resolve, and only a browser takes https links: no app takes market: links. */
    private fun onlyBrowser() {
        // With checkActivities on, starting an intent that no activity resolves throws
        // ActivityNotFoundException, as it does on a device. The activity must then fall back to
        // the https link.
        shadowOf(app).checkActivities(true)
        val browser = ComponentName("browser", "browser.Main")
        shadowOf(app.packageManager).addActivityIfNotPresent(browser)
        // The browser's filter takes only VIEW with the https scheme, so market: links still
        // resolve to nothing.
        shadowOf(app.packageManager).addIntentFilterForActivity(browser, IntentFilter(Intent.ACTION_VIEW).apply {
            addCategory(Intent.CATEGORY_DEFAULT)
            addDataScheme("https")
        })
    }

    /**
     * performClick runs the click listener directly and skips touch handling, so the press
     * animation from buttonsShrinkWhilePressedAndStillClick plays no part here.
     */
    private fun click(a: UvodActivity, id: Int) = a.findViewById<View>(id).performClick()

    /**
     * Returns the last dialog Robolectric saw shown, and keeps returning it after it is dismissed,
     * so the isShowing checks on it can read false.
     */
    private fun latestDialog(): Dialog = ShadowDialog.getLatestDialog()

    private fun Dialog.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * Gives the drawable resource id the ImageView was given, read through Robolectric's drawable
     * shadow.
     */
    private fun imageOf(view: View) = shadowOf((view as ImageView).drawable).createdFromResId

    /**
     * Opens the region list through the flag, then clicks a row as a user would; the row number
     * serves as both position and id.
     */
    private fun pickRow(a: UvodActivity, row: Int) {
        click(a, R.id.flag)
        val list = a.findViewById<ListView>(R.id.odabirJezika)
        list.performItemClick(list, row, row.toLong())
    }

    @Test
    fun launcherStartsHomeScreen() {
        val a = launch().get()
        for (id in listOf(R.id.flag, R.id.palac, R.id.vibrator, R.id.pregledajZnakove, R.id.test1, R.id.test2, R.id.test3,
                R.id.topLista, R.id.dostignuca, R.id.sign_in_button, R.id.privacyButton)) {
            assertEquals(View.VISIBLE, a.findViewById<View>(id).visibility)
        }
        // The region list stays hidden until the flag is clicked.
        assertEquals(View.GONE, a.findViewById<View>(R.id.odabirJezikaLinearLayout).visibility)
        // 67 rows, the same number that the 0..66 loop in flagOpensRegionListAndBackClosesItFirst
        // walks through.
        assertEquals(67, a.findViewById<ListView>(R.id.odabirJezika).adapter.count)
    }

    @Test
    fun startRegionComesFromExtraElseSaved() {
        prefs.edit().putString("Regija", "pl-rPL").apply()
        // Without an extra, the saved pl-rPL becomes the JVM's default locale.
        launch()
        assertEquals(Locale("pl", "PL"), Locale.getDefault())
        // An extra beats the saved value: fr-rFR replaces pl-rPL in the preferences and sets the
        // activity's configuration.
        val a = launch("fr-rFR").get()
        assertEquals("fr-rFR", prefs.getString("Regija", null))
        assertEquals(Locale("fr", "FR"), a.resources.configuration.locales[0])
        // UkljucioPuta counts launches, so the two launches in this test give 2.
        assertEquals(2, prefs.getInt("UkljucioPuta", 0))
    }

    @Test
    fun otherRegionsFallBackToDefault() {
        // No saved region: the device's en-US, which is not this app's; then Serbia, then Germany.
        for (saved in listOf(null, "sr-rRS", "de-rDE")) {
            // putString with null removes the key, so the first pass has no saved region at all.
            prefs.edit().putString("Regija", saved).apply()
            val a = launch().get()
            // All three cases end with the same stored value, and row 56 becomes the current
            // position.
            assertEquals("  -r  ", prefs.getString("Regija", null))
            assertEquals(56, a.pozicija)
        }
    }

    @Test
    fun flagOpensRegionListAndBackClosesItFirst() {
        val a = launch("hu-rHU").get()
        click(a, R.id.flag)
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.odabirJezikaLinearLayout).visibility)
        val list = a.findViewById<ListView>(R.id.odabirJezika)
        // Idling the main looper lets the list's posted scroll run, so that the current row, 35
        // for hu-rHU, is first visible.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(35, list.firstVisiblePosition)
        // Each row is built with a fresh view and no recycling, and all 67 are checked in turn.
        for (p in 0..66) {
            val row = list.adapter.getView(p, null, list)
            val name = row.findViewById<TextView>(R.id.tvLanguage)
            val flag = row.findViewById<ImageView>(R.id.imgLanguage)
            assertEquals(a.jezici[p], name.text)
            assertEquals(p in thisAppsRows, name.currentTextColor != Color.GRAY)
            assertEquals(p in thisAppsRows, flag.colorFilter == null)
            // Row p shows the drawable named flag followed by p.
            assertEquals(app.resources.getIdentifier("flag$p", "drawable", app.packageName), imageOf(flag))
            // Only the current row, 35, has a background, in colorBlueLight; every other row has
            // none.
            assertEquals(if (p == 35) app.getColor(R.color.colorBlueLight) else null, (row.background as ColorDrawable?)?.color)
        }
        // The first back press closes an open region list and keeps the activity; only the second
        // finishes it.
        a.onBackPressed()
        assertEquals(View.GONE, a.findViewById<View>(R.id.odabirJezikaLinearLayout).visibility)
        assertFalse(a.isFinishing)
        a.onBackPressed()
        assertTrue(a.isFinishing)
    }

    @Test
    fun pickingThisAppsRegionRestartsInIt() {
        val a = launch().get()
        // Row 19 is fr-rFR. Picking one of thisAppsRows saves it, switches the locale, starts
        // UvodActivity again and finishes this one.
        pickRow(a, 19)
        assertEquals("fr-rFR", prefs.getString("Regija", null))
        assertEquals(Locale("fr", "FR"), a.resources.configuration.locales[0])
        assertTrue(a.isFinishing)
        assertEquals(UvodActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
        assertEquals(View.GONE, a.findViewById<View>(R.id.odabirJezikaLinearLayout).visibility)
    }

    @Test
    fun otherRegionOffersTheOtherApp() {
        val a = launch().get()
        // Row 0 is outside thisAppsRows, so a dialog offers the other app instead of switching
        // region.
        pickRow(a, 0)
        val dialog = latestDialog()
        assertEquals(app.getString(R.string.downloadMore), dialog.text(R.id.textNaslova))
        assertEquals(app.getString(R.string.downloadMoreText), dialog.text(R.id.textMessage))
        dialog.findViewById<View>(R.id.ButtonYES).performClick()
        // Without the resolve check, the market: link is recorded as started even though no app
        // here could take it.
        assertEquals("market://details?id=com.talrevo.znakovi", shadowOf(a).nextStartedActivity.dataString)
        assertFalse(dialog.isShowing)
    }

    @Test
    fun otherAppOfferClosesOrOpensTheInstalledApp() {
        val a = launch().get()
        pickRow(a, 1)
        // NO only closes the dialog and starts nothing.
        latestDialog().findViewById<View>(R.id.ButtonNO).performClick()
        assertFalse(latestDialog().isShowing)
        assertNull(shadowOf(a).nextStartedActivity)

        // Once com.talrevo.znakovi has a launcher activity, YES starts it with NoviJezik set to
        // blanko and the clear-task and new-task flags, and this activity finishes.
        install("com.talrevo.znakovi")
        pickRow(a, 1)
        latestDialog().findViewById<View>(R.id.ButtonYES).performClick()
        val started = shadowOf(a).nextStartedActivity
        assertEquals("com.talrevo.znakovi", started.component!!.packageName)
        assertEquals("blanko", started.getStringExtra("NoviJezik"))
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK, started.flags)
        assertTrue(a.isFinishing)
    }

    @Test
    fun withoutMarketAppStorePagesOpenOnTheWeb() {
        val a = launch().get()
        // The resolve check is turned on only after launch, so it applies just to the links
        // started below.
        onlyBrowser()
        pickRow(a, 0)
        latestDialog().findViewById<View>(R.id.ButtonYES).performClick()
        // The market: start fails, so the same details page opens as an https link.
        assertEquals("https://play.google.com/store/apps/details?id=com.talrevo.znakovi", shadowOf(a).nextStartedActivity.dataString)
        click(a, R.id.palac)
        latestDialog().findViewById<View>(R.id.rateButton).performClick()
        // The rate button in the palac dialog falls back the same way, for this app's own id.
        assertEquals("https://play.google.com/store/apps/details?id=com.talrevo.trafficsigns", shadowOf(a).nextStartedActivity.dataString)
    }

    @Test
    fun buttonsOpenTheThreeScreens() {
        val a = launch().get()
        // test3 is left out because it opens a dialog rather than a screen, as the next test
        // shows.
        for ((id, screen) in listOf(R.id.pregledajZnakove to SliciceActivity::class.java, R.id.test1 to TestActivity::class.java,
                R.id.test2 to PitanjaActivity::class.java)) {
            click(a, id)
            val started = shadowOf(a).nextStartedActivity
            assertEquals(screen.name, started.component!!.className)
            // Every screen opens with dolazisdesna as its enter animation and izlazinalevo as its
            // exit animation.
            assertEquals(R.anim.dolazisdesna, shadowOf(a).pendingTransitionEnterAnimationResourceId)
            assertEquals(R.anim.izlazinalevo, shadowOf(a).pendingTransitionExitAnimationResourceId)
            val title = app.packageManager.getActivityInfo(started.component!!, 0).loadLabel(app.packageManager)
            // The started screen's title equals its manifest label, which is all these plain
            // screens do.
            assertEquals(title, Robolectric.buildActivity(screen, started).setup().get().title)
        }
    }

    @Test
    fun test3OffersCrossroadsAndPulsesWhileItIsMissing() {
        val controller = launch()
        val a = controller.get()
        val test3 = a.findViewById<View>(R.id.test3)
        // While com.talrevo.crossroads is missing, test3 carries an animation.
        assertNotNull(test3.animation)
        click(a, R.id.test3)
        assertEquals(app.getString(R.string.downloadApp), latestDialog().text(R.id.textNaslova))
        assertEquals(app.getString(R.string.downloadAppText), latestDialog().text(R.id.textMessage))
        latestDialog().findViewById<View>(R.id.ButtonYES).performClick()
        assertEquals("market://details?id=com.talrevo.crossroads", shadowOf(a).nextStartedActivity.dataString)

        install("com.talrevo.crossroads")
        // Pausing and resuming makes the activity check again; once it finds crossroads the
        // animation is gone and YES opens that app.
        controller.pause().resume()
        assertNull(test3.animation)
        click(a, R.id.test3)
        latestDialog().findViewById<View>(R.id.ButtonYES).performClick()
        val started = shadowOf(a).nextStartedActivity
        assertEquals("com.talrevo.crossroads", started.component!!.packageName)
        // NoviJezik is sent empty here, unlike the blanko sent to com.talrevo.znakovi.
        assertEquals("", started.getStringExtra("NoviJezik"))
    }

    @Test
    fun thumbOffersRateShareAndClose() {
        val a = launch().get()
        click(a, R.id.palac)
        assertEquals(app.getString(R.string.SvidaVamSe, app.getString(R.string.app_name)), latestDialog().text(R.id.textOdRate))
        latestDialog().findViewById<View>(R.id.rateButton).performClick()
        assertEquals("market://details?id=com.talrevo.trafficsigns", shadowOf(a).nextStartedActivity.dataString)
        // A toast thanks the user as soon as the store page is started.
        assertEquals(app.getString(R.string.ThanksForRate), ShadowToast.getTextOfLatestToast())

        click(a, R.id.palac)
        latestDialog().findViewById<View>(R.id.shareButton).performClick()
        val chooser = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The share intent travels inside the chooser as EXTRA_INTENT.
        val share = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        val link = "https://play.google.com/store/apps/details?id=com.talrevo.trafficsigns"
        // The text is Recomand filled in with the app name, then the https store link, then two
        // newlines.
        assertEquals(app.getString(R.string.Recomand, app.getString(R.string.app_name)) + link + "\n\n", share.getStringExtra(Intent.EXTRA_TEXT))
        assertEquals(app.getString(R.string.ThanksForSharing), ShadowToast.getTextOfLatestToast())
        assertFalse(latestDialog().isShowing)

        click(a, R.id.palac)
        latestDialog().findViewById<View>(R.id.dismissRateUS).performClick()
        assertFalse(latestDialog().isShowing)
    }

    @Test
    fun vibrationToggleSavesShowsAndBuzzes() {
        val a = launch().get()
        val button = a.findViewById<View>(R.id.vibrator)
        // With no saved Vibracija, the button shows the vibrate icon.
        assertEquals(R.drawable.vibrate, imageOf(button))
        // Each click flips Vibracija, swaps the icon and shows the matching toast.
        button.performClick()
        assertFalse(prefs.getBoolean("Vibracija", true))
        assertEquals(R.drawable.vibrateno, imageOf(button))
        assertEquals(app.getString(R.string.VibracijaOFF), ShadowToast.getTextOfLatestToast())
        button.performClick()
        assertTrue(prefs.getBoolean("Vibracija", false))
        assertEquals(R.drawable.vibrate, imageOf(button))
        assertEquals(app.getString(R.string.VibracijaON), ShadowToast.getTextOfLatestToast())
        // Turning vibration back on buzzes for 300 ms, as read from the Vibrator's shadow.
        assertEquals(300L, shadowOf(a.getSystemService(Vibrator::class.java)).milliseconds)
    }

    @Test
    fun launchCounterShowsPopUps() {
        // With no saved count, the launch shows no dialog.
        launch()
        assertNull(ShadowDialog.getLatestDialog())
        // A stored count of 3, 7, 12 or 15 before a launch shows PopUp1 to PopUp4 in turn, and
        // dismissPopUp closes each one.
        for ((before, message) in listOf(3 to R.string.PopUp1, 7 to R.string.PopUp2, 12 to R.string.PopUp3, 15 to R.string.PopUp4)) {
            prefs.edit().putInt("UkljucioPuta", before).apply()
            launch()
            assertEquals(app.getString(message), latestDialog().text(R.id.textOdPopUpa))
            latestDialog().findViewById<View>(R.id.dismissPopUp).performClick()
            assertFalse(latestDialog().isShowing)
        }
        // A stored count of 5 brings the offer of the other app instead, with PopUpNEW as its
        // message.
        prefs.edit().putInt("UkljucioPuta", 5).apply()
        launch()
        assertEquals(app.getString(R.string.downloadMore), latestDialog().text(R.id.textNaslova))
        assertEquals(app.getString(R.string.PopUpNEW), latestDialog().text(R.id.textMessage))
    }

    @Test
    fun buttonsShrinkWhilePressedAndStillClick() {
        val a = launch().get()
        for (id in listOf(R.id.flag, R.id.palac, R.id.vibrator)) {
            val button = a.findViewById<View>(id)
            // A real ACTION_DOWN reaches the touch handling that performClick skips; after 300 ms
            // of looper time the button has shrunk to 0.6.
            button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1f, 1f, 0))
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
            assertEquals(0.6f, button.scaleX, 0.01f)
            assertEquals(0.6f, button.scaleY, 0.01f)
            // ACTION_UP inside the view restores the scale to 1 and still counts as a click.
            button.dispatchTouchEvent(MotionEvent.obtain(0, 100, MotionEvent.ACTION_UP, 1f, 1f, 0))
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
            assertEquals(1f, button.scaleX, 0.01f)
            assertEquals(1f, button.scaleY, 0.01f)
        }
        // The touches really clicked: flag opened the region list, palac opened a dialog and
        // vibrator turned vibration off.
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.odabirJezikaLinearLayout).visibility)
        assertTrue(latestDialog().isShowing)
        assertFalse(prefs.getBoolean("Vibracija", true))
    }

    /**
     * A main-frame GET request carrying only what shouldOverrideUrlLoading needs to read the URL.
     */
    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    @Test
    fun privacyPolicyShowsPageMailsAndOffersConsent() {
        val a = launch().get()
        click(a, R.id.privacyButton)
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        // The alert dialog's view is a WebView loaded with the policy page.
        val web = shadowOf(dialog).view as WebView
        assertEquals("https://policy.example/znakovi", shadowOf(web).lastLoadedUrl)

        // The client takes over a mailto: link (it returns true) and turns it into an
        // ACTION_SENDTO mail inside a chooser, addressed to the link's address with a fixed
        // subject.
        assertTrue(shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, request("mailto:privacy@example.com")))
        val chooser = shadowOf(a).nextStartedActivity
        val mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SENDTO, mail.action)
        assertEquals("privacy@example.com", mail.data!!.schemeSpecificPart)
        assertEquals("Privacy Policy from " + app.getString(R.string.app_name), mail.getStringExtra(Intent.EXTRA_SUBJECT))
        // Other links load in the same WebView and start nothing.
        shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, request("https://example.com/terms"))
        assertEquals("https://example.com/terms", shadowOf(web).lastLoadedUrl)
        assertNull(shadowOf(a).nextStartedActivity)

        // The negative button leads to the consent form, whose list offers two options once the
        // looper idles.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(2, ShadowAlertDialog.getLatestAlertDialog().listView.adapter.count)
    }

    @Test
    fun storedConsentSetsNpa() {
        launch()
        // PERSONALIZED, set by quietStart, gives npa 0; NON_PERSONALIZED gives npa 1 on the next
        // launch.
        assertEquals("0", UvodActivity.adsExtras.getString("npa"))
        ConsentInformation.getInstance(app).consentStatus = ConsentStatus.NON_PERSONALIZED
        launch()
        assertEquals("1", UvodActivity.adsExtras.getString("npa"))
    }

    @Test
    fun unknownConsentShowsTheFormAndStoresTheChoice() {
        ConsentInformation.getInstance(app).consentStatus = ConsentStatus.UNKNOWN
        launch()
        // Item 1 is the non-personalized choice; the form stores it and the activity sets npa to
        // 1.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1)
        assertEquals(ConsentStatus.NON_PERSONALIZED, ConsentInformation.getInstance(app).consentStatus)
        assertEquals("1", UvodActivity.adsExtras.getString("npa"))
    }

    @Test
    fun consentFormErrorStoresNoConsent() {
        ConsentInformation.getInstance(app).consentStatus = ConsentStatus.UNKNOWN
        val a = launch().get()
        click(a, R.id.privacyButton)
        // A second form cannot load while the first one shows.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // The failed load leaves NON_PERSONALIZED stored and npa at 1, even though no choice was
        // clicked.
        assertEquals(ConsentStatus.NON_PERSONALIZED, ConsentInformation.getInstance(app).consentStatus)
        assertEquals("1", UvodActivity.adsExtras.getString("npa"))
    }

    /**
     * Connected means sign-in is hidden, sign-out is shown and the leaderboard and achievements
     * icons are green; disconnected means the reverse, with grey icons.
     */
    private fun assertGames(a: UvodActivity, connected: Boolean) {
        assertEquals(if (connected) View.GONE else View.VISIBLE, a.findViewById<View>(R.id.sign_in_button).visibility)
        assertEquals(if (connected) View.VISIBLE else View.GONE, a.findViewById<View>(R.id.sign_out_button).visibility)
        assertEquals(if (connected) R.drawable.games_leaderboards_green else R.drawable.games_leaderboards_grey, imageOf(a.findViewById(R.id.topLista)))
        assertEquals(if (connected) R.drawable.games_achievements_green else R.drawable.games_achievements_grey, imageOf(a.findViewById(R.id.dostignuca)))
    }

    /**
     * Answers the pending sign-in screen with an account name in KEY_ACCOUNT_NAME, or with null
     * for a cancelled sign-in.
     */
    private fun answerSignIn(a: UvodActivity, account: String?) {
        val signIn = shadowOf(a).nextStartedActivityForResult
        // RC_SIGN_IN shows that the pending request is the sign-in rather than a games screen.
        assertEquals(UvodActivity.RC_SIGN_IN, signIn.requestCode)
        shadowOf(a).receiveResult(signIn.intent, Activity.RESULT_OK, Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, account))
    }

    @Test
    fun firstResumeOpensSignInOnceAndItsResultConnects() {
        // Without pitaoZaSignIn, the first resume starts sign-in and sets the flag.
        prefs.edit().remove("pitaoZaSignIn").apply()
        val a = launch().get()
        assertTrue(prefs.getBoolean("pitaoZaSignIn", false))
        assertGames(a, connected = false)
        answerSignIn(a, "player")
        assertGames(a, connected = true)
        // A later launch, with the flag already set, starts no sign-in.
        assertNull(shadowOf(launch().get()).nextStartedActivityForResult)
    }

    @Test
    fun signedInGamesScreensOpenAndSignOutDisconnects() {
        var a = launch().get()
        // Tapping the leaderboard while signed out starts sign-in first.
        click(a, R.id.topLista)
        answerSignIn(a, "player")
        // A fresh launch finds the stored account and connects without asking.
        a = launch().get()
        assertGames(a, connected = true)
        click(a, R.id.topLista)
        val leaderboard = shadowOf(a).nextStartedActivityForResult
        assertEquals(UvodActivity.RC_UNUSED, leaderboard.requestCode)
        // The leaderboard screen is requested with RC_UNUSED and carries the leaderboard_best_of
        // id.
        assertEquals(app.getString(R.string.leaderboard_best_of), leaderboard.intent.getStringExtra("leaderboardId"))
        click(a, R.id.dostignuca)
        assertEquals("com.google.android.gms.games.SHOW_ACHIEVEMENTS", shadowOf(a).nextStartedActivityForResult.intent.action)

        // Signing out disconnects and clears pitaoZaSignIn.
        click(a, R.id.sign_out_button)
        assertGames(a, connected = false)
        assertFalse(prefs.getBoolean("pitaoZaSignIn", true))
        click(a, R.id.dostignuca)
        // A null account fails sign-in with status 12501, whose message is shown through
        // signin_other_error.
        answerSignIn(a, null)
        assertEquals(app.getString(R.string.signin_other_error, ApiException(12501).message), ShadowToast.getTextOfLatestToast())
        assertGames(a, connected = false)
    }

    @Test
    fun withoutPlayServicesSignInShowsTheErrorUntilTheyAreBack() {
        // Status 1 counts as user-resolvable, so sign-in shows the error dialog and starts
        // nothing, and povezujSeNaGPGames is stored as false.
        GoogleApiAvailability.getInstance().status = 1
        val a = launch().get()
        assertFalse(prefs.getBoolean("povezujSeNaGPGames", true))
        click(a, R.id.sign_in_button)
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing)
        assertNull(shadowOf(a).nextStartedActivityForResult)

        // Once services are back, a new launch can sign in, and povezujSeNaGPGames turns true.
        GoogleApiAvailability.getInstance().status = ConnectionResult.SUCCESS
        val b = launch().get()
        click(b, R.id.sign_in_button)
        answerSignIn(b, "player")
        assertGames(b, connected = true)
        assertTrue(prefs.getBoolean("povezujSeNaGPGames", false))
    }
}
