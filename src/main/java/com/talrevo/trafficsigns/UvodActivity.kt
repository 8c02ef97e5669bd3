/*
 * Runs the app's start screen. It picks a region code from a launch extra, the saved preferences
 * or the device locale, and applies that code as the app locale. It then wires the buttons that
 * open the sign list, the tests, a region picker, a rate and share dialog, the privacy policy, and
 * the Google Play Games leaderboard and achievements. onCreate must run first, because it loads
 * the preferences, the shared editor and the optional sign-in client that onResume and the click
 * handlers rely on. Choosing a region either restarts this activity under the new locale through
 * setLocale, or offers another package, launching it with a NoviJezik extra or opening its store
 * page. Ad consent is checked on every create, and the answer is kept as an npa value in the
 * companion adsExtras bundle.
 */
package com.talrevo.trafficsigns

import android.annotation.TargetApi
import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.VibrationEffect
import android.os.Vibrator
import android.preference.PreferenceManager
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.view.animation.AnimationUtils
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EdgeEffect
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast
import android.os.Handler

import androidx.core.content.ContextCompat

import com.google.ads.consent.ConsentForm
import com.google.ads.consent.ConsentFormListener
import com.google.ads.consent.ConsentInfoUpdateListener
import com.google.ads.consent.ConsentInformation
import com.google.ads.consent.ConsentStatus
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.common.SignInButton
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.games.AchievementsClient
import com.google.android.gms.games.Games
import com.google.android.gms.games.LeaderboardsClient

import java.net.URL
import java.util.Locale

class UvodActivity : Activity(), View.OnClickListener {
    /**
     * ifAppInstalled compares this package with this app's own package; picker rows outside the
     * mapped positions send the user to this package with the region "blanko".
     */
    private val znakoviPackageName = "com.talrevo.znakovi"

    /**
     * Region code in the form language, "-r", country, such as "fr-rCH"; setLocale and
     * setLocaleBezRecreate split it with substring(0, 2) and substring(4), so it must be non-null
     * and at least five characters long once onCreate has set it.
     */
    private var regija: String? = null
    /**
     * Labels of the picker rows, loaded from R.array.jeziciArray; a row's index is also its flag
     * drawable suffix and the position the item click handler switches on.
     */
    lateinit var jezici: Array<String>
    /**
     * Row of the picker that matches regija; the adapter highlights it and setSelection scrolls to
     * it. It stays 0 if regija matches none of the mapped codes.
     */
    var pozicija: Int = 0
    /**
     * Row positions drawn in full colour in the picker; the adapter desaturates and greys every
     * row whose index is absent. zemlja fills it just before the picker opens.
     */
    lateinit var instaliraniJezici: ArrayList<Int>

    /**
     * displayConsentForm assigns this before calling load(), so the loaded callback can show the
     * form.
     */
    private lateinit var consentForm: ConsentForm
    /**
     * A single editor is reused for all writes; a put without apply stays pending until the next
     * apply on this editor commits everything queued.
     */
    private lateinit var editor: SharedPreferences.Editor
    private lateinit var sharedPreferences: SharedPreferences
    /**
     * Text shown by popup(); it must be set before popup() runs, since reading an unset lateinit
     * throws.
     */
    private lateinit var textPopUps: String

    override fun onResume() {
        super.onResume()

        // Re-checked on every resume, so installing the crossroads app and coming back stops the
        // pulsing test3 tile.
        ifCrossRoadsInstaled()

        // signInSilently dereferences the client with !!. The flag is true here only after an
        // availability check succeeded, and each path that reaches that result, in onCreate or
        // startSignInIntent, also builds the client.
        if (povezujSeNaGPGames) signInSilently()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Banner height in pixels, stored in the companion so other code can read it; it stays 150
        // until the first create measures it.
        visinaBannera = AdSize.SMART_BANNER.getHeightInPixels(this)
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this)
        editor = sharedPreferences.edit()

        // A NoviJezik extra, as ifAppInstalled sends to a launched package, takes priority over
        // the saved region. Otherwise the saved region is used, defaulting to the device locale;
        // for example, language "de" and country "AT" give "de-rAT".
        regija = if (intent.getStringExtra("NoviJezik") != null) {
            intent.getStringExtra("NoviJezik")
        } else {
            sharedPreferences.getString("Regija", Locale.getDefault().language + "-r" + Locale.getDefault().country)
        }

        // sr-rRS and unsupported regions fall back to the default region
        if (regija == "sr-rRS") regija = "  -r  "

        if (!ZemljeSaTest2.contains(regija)) regija = "  -r  "

        // Maps each accepted region to its picker row. The codes here are exactly the eleven in
        // ZemljeSaTest2, and the item click handler maps the same rows back, for example "fr-rCH"
        // to 58 and 58 to "fr-rCH".
        when (regija) {
            "fr-rFR" -> pozicija = 19
            "ar-rFR" -> pozicija = 20
            "hu-rHU" -> pozicija = 35
            "de-rAT" -> pozicija = 44
            "pl-rPL" -> pozicija = 45
            "sr-rME" -> pozicija = 12
            "  -r  " -> pozicija = 56
            "fr-rCH" -> pozicija = 58
            "it-rCH" -> pozicija = 59
            "tr-rTR" -> pozicija = 64
            "en-rGB" -> pozicija = 66
        }

        // The locale is applied before setContentView so that the layout inflates with the
        // region's resources, without a restart.
        setLocaleBezRecreate()
        // Not applied here; the apply() after the launch counter commits this pending write
        // together with the counter.
        editor.putString("Regija", regija)

        // Colouring the status bar needs API 21.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            window.statusBarColor = ContextCompat.getColor(this, R.color.statusBarRed)
        }

        jezici = resources.getStringArray(R.array.jeziciArray)

        instaliraniJezici = arrayListOf()

        setContentView(R.layout.activity_uvod)

        // These listeners only scale the buttons; they return false, so the click listeners set
        // below still fire.
        findViewById<ImageButton>(R.id.flag).setOnTouchListener(MyTouchListener())
        findViewById<ImageButton>(R.id.palac).setOnTouchListener(MyTouchListener())
        findViewById<ImageButton>(R.id.vibrator).setOnTouchListener(MyTouchListener())

        findViewById<ImageView>(R.id.topLista).setOnClickListener(this)
        findViewById<ImageView>(R.id.dostignuca).setOnClickListener(this)
        findViewById<SignInButton>(R.id.sign_in_button).setOnClickListener(this)
        findViewById<Button>(R.id.sign_out_button).setOnClickListener(this)

        findViewById<ImageButton>(R.id.flag).setOnClickListener { zemlja() }
        findViewById<TextView>(R.id.pregledajZnakove).setOnClickListener { pregledajZnakove() }
        findViewById<ImageButton>(R.id.palac).setOnClickListener { palac() }
        findViewById<LinearLayout>(R.id.test1).setOnClickListener { pocniTest1() }
        findViewById<LinearLayout>(R.id.test2).setOnClickListener { pocniTest2() }
        findViewById<LinearLayout>(R.id.test3).setOnClickListener { pocniTest3() }
        findViewById<ImageButton>(R.id.vibrator).setOnClickListener { vibriraj() }
        findViewById<TextView>(R.id.privacyButton).setOnClickListener { privacyButtonClicked() }

        // MyAdapter builds each row when it is drawn, reading jezici, instaliraniJezici and
        // pozicija at that moment.
        findViewById<ListView>(R.id.odabirJezika).adapter = MyAdapter(this, R.layout.custom_list_item, jezici)

        // EdgeEffect.setColor exists from API 21 on, so the glow is tinted only on those versions.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            tintEdgeEffect(findViewById<ListView>(R.id.odabirJezika), ContextCompat.getColor(this, R.color.colorAccent))
        }

        findViewById<ListView>(R.id.odabirJezika).setSelection(pozicija)
        // Mapped rows pass their region and the literal package to ifAppInstalled, which switches
        // locale and restarts here when that literal equals this app's package. Every other row
        // passes znakoviPackageName and "blanko". The picker panel is hidden in both cases.
        findViewById<ListView>(R.id.odabirJezika).setOnItemClickListener { _, _, position, _ ->
            when (position) {
                12 -> ifAppInstalled("com.talrevo.trafficsigns", "sr-rME") // ME
                19 -> ifAppInstalled("com.talrevo.trafficsigns", "fr-rFR") // France
                20 -> ifAppInstalled("com.talrevo.trafficsigns", "ar-rFR") // France
                44 -> ifAppInstalled("com.talrevo.trafficsigns", "de-rAT") // Austria
                45 -> ifAppInstalled("com.talrevo.trafficsigns", "pl-rPL") // Poland
                56 -> ifAppInstalled("com.talrevo.trafficsigns", "  -r  ")
                58 -> ifAppInstalled("com.talrevo.trafficsigns", "fr-rCH") // Switzerland
                59 -> ifAppInstalled("com.talrevo.trafficsigns", "it-rCH") // Switzerland
                64 -> ifAppInstalled("com.talrevo.trafficsigns", "tr-rTR") // Turkey
                66 -> ifAppInstalled("com.talrevo.trafficsigns", "en-rGB") // GB - trafficsigns
                35 -> ifAppInstalled("com.talrevo.trafficsigns", "hu-rHU") // Hungary
                else -> ifAppInstalled(znakoviPackageName, "blanko")
            }
            findViewById<LinearLayout>(R.id.odabirJezikaLinearLayout).visibility = View.GONE
        }

        // The vibration preference defaults to on, and the icon shows its current state.
        if (sharedPreferences.getBoolean("Vibracija", true)) {
            findViewById<ImageButton>(R.id.vibrator).setImageResource(R.drawable.vibrate)
        } else {
            findViewById<ImageButton>(R.id.vibrator).setImageResource(R.drawable.vibrateno)
        }

        // Da bih izmerio koliko puta je korisnik koristio aplikaciju
        val ukljucioPuta = sharedPreferences.getInt("UkljucioPuta", 0) + 1
        // The first launch stores 1. This apply also commits the Regija write queued above.
        editor.putInt("UkljucioPuta", ukljucioPuta).apply()

        // Launch-count popups: launches 4, 20 and 37 show PopUp1, 8 and 25 show PopUp2, 13 and 28
        // show PopUp3, 16 and 32 show PopUp4; after launch 37 none of them fires again.
        if (ukljucioPuta == 4 || ukljucioPuta == 20 || ukljucioPuta == 37) {
            textPopUps = resources.getString(R.string.PopUp1)
            popup()
        }

        if (ukljucioPuta == 8 || ukljucioPuta == 25) {
            textPopUps = resources.getString(R.string.PopUp2)
            popup()
        }

        if (ukljucioPuta == 13 || ukljucioPuta == 28) {
            textPopUps = resources.getString(R.string.PopUp3)
            popup()
        }

        if (ukljucioPuta == 16 || ukljucioPuta == 32) {
            textPopUps = resources.getString(R.string.PopUp4)
            popup()
        }

        // Every third launch (3, 6, 9, and so on) on API 21 and above offers the other package
        // with the PopUpNEW message. None of the popup counts above is a multiple of 3, so the two
        // dialogs never appear on the same launch.
        if (ukljucioPuta % 3 == 0) {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                textPopUps = resources.getString(R.string.PopUpNEW)
                ifAppInstalled(znakoviPackageName, "NEW")
            }
        }

        // For a region outside ZemljeSaTest2, the second test is hidden, the first test's label
        // loses its last two characters, and the first and third test images are hidden.
        if (!ZemljeSaTest2.contains(regija)) {
            findViewById<LinearLayout>(R.id.test2).visibility = View.GONE

            var tekstZaTest1: String = resources.getString(R.string.UvodTest)
            tekstZaTest1 = tekstZaTest1.substring(0, tekstZaTest1.length - 2)
            findViewById<TextView>(R.id.test1Text).text = tekstZaTest1
            findViewById<ImageView>(R.id.test1Slika).visibility = View.GONE
            findViewById<ImageView>(R.id.test3Slika).visibility = View.GONE
        }

        // Ad initialization and the consent check run on every create.
        checkAdConsent()

        // Igre iz Google Play-a
        povezujSeNaGPGames = sharedPreferences.getBoolean("povezujSeNaGPGames", true)
        // Once false is stored, this check is skipped on later launches because of the
        // short-circuit. Only startSignInIntent() can set it back to true, and it builds the client then.
        if (povezujSeNaGPGames && isGooglePlayServicesAvailable(false)) {
            // Builds the games sign-in client that signInSilently, startSignInIntent and signOut
            // use.
            mGoogleSignInClient = GoogleSignIn.getClient(this, GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN).build())
        }
    }

    override fun onBackPressed() {
        // Back first closes the region picker if it is open; only a press with the picker closed
        // finishes the activity.
        if (findViewById<LinearLayout>(R.id.odabirJezikaLinearLayout).visibility == View.VISIBLE) {
            findViewById<LinearLayout>(R.id.odabirJezikaLinearLayout).visibility = View.GONE
        } else {
            finish()
        }
    }

    override fun onClick(view: View) {
        when (view.id) {
            R.id.sign_in_button -> startSignInIntent()
            R.id.sign_out_button -> signOut()

            // isSignedIn only checks for a last signed-in account. The show methods also need the
            // clients that onConnected creates, so a tap before onConnected has run in this
            // instance does nothing.
            R.id.topLista -> if (isSignedIn) {
                showLeaderboard()
            } else {
                startSignInIntent()
            }

            R.id.dostignuca -> if (isSignedIn) {
                showAchievements()
            } else {
                startSignInIntent()
            }
        }
    }

    private fun pregledajZnakove() {
        startActivity(Intent(this, SliciceActivity::class.java))
        // Every screen change from here uses the same slide-in-from-the-right transition.
        overridePendingTransition(R.anim.dolazisdesna, R.anim.izlazinalevo)
    }

    private fun pocniTest1() {
        startActivity(Intent(this, TestActivity::class.java))
        overridePendingTransition(R.anim.dolazisdesna, R.anim.izlazinalevo)
    }

    private fun pocniTest2() {
        startActivity(Intent(this, PitanjaActivity::class.java))
        overridePendingTransition(R.anim.dolazisdesna, R.anim.izlazinalevo)
    }

    private fun pocniTest3() {
        // The third test lives in another package; ifAppInstalled shows the download dialog and
        // then launches that package or opens its store page, passing an empty region.
        ifAppInstalled("com.talrevo.crossroads", "")
    }

    private fun zemlja() {
        // Marks the rows that have a region before the panel shows. Each call appends the same
        // eleven positions again, which the adapter's contains() check tolerates.
        instaliraniJezici.addAll(listOf(12, 19, 20, 35, 44, 45, 56, 58, 59, 64, 66))

        findViewById<LinearLayout>(R.id.odabirJezikaLinearLayout).visibility = View.VISIBLE
    }

    private fun vibriraj() {
        // Toggles the stored preference. Turning it on gives a 300 ms vibration as feedback, using
        // VibrationEffect from API 26 and the older call below that.
        if (sharedPreferences.getBoolean("Vibracija", true)) {
            editor.putBoolean("Vibracija", false)

            findViewById<ImageButton>(R.id.vibrator).setImageResource(R.drawable.vibrateno)

            Toast.makeText(baseContext, R.string.VibracijaOFF, Toast.LENGTH_SHORT).show()
        } else {
            editor.putBoolean("Vibracija", true)

            findViewById<ImageButton>(R.id.vibrator).setImageResource(R.drawable.vibrate)

            val vibrator = getSystemService(VIBRATOR_SERVICE) as Vibrator
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                vibrator.vibrate(VibrationEffect.createOneShot(300, VibrationEffect.DEFAULT_AMPLITUDE))
            } else {
                vibrator.vibrate(300)
            }
            Toast.makeText(baseContext, R.string.VibracijaON, Toast.LENGTH_SHORT).show()
        }
        // A single apply commits whichever value was put.
        editor.apply()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Android calls this only for changes the activity declares it handles itself; the layout
        // is re-inflated so that it picks up the new configuration's resources.
        setContentView(R.layout.activity_uvod)
    }

    // Restartuje se aplikacija kad se promeni regija
    private fun setLocale() {
        // Persists the region and, through the shared editor, any other queued writes.
        editor.putString("Regija", regija).apply()
        // Splits the code at fixed offsets: "it-rCH" gives language "it" and country "CH".
        val locale = Locale(regija!!.substring(0, 2), regija!!.substring(4))
        Locale.setDefault(locale)

        val dm = resources.displayMetrics
        val configuration = resources.configuration

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            configuration.setLocale(locale)
        } else {
            @Suppress("DEPRECATION")
            configuration.locale = locale
        }

        // updateConfiguration changes this context's resources; the restart below rebuilds the
        // screen so that every string loads under the new locale.
        resources.updateConfiguration(configuration, dm)

        // The old instance finishes before the new one starts, so it is not left behind.
        this.finish()
        startActivity(Intent(this, UvodActivity::class.java))
    }

    // Ne restartuje se aplikacija kad se promeni regija
    private fun setLocaleBezRecreate() {
        // Performs the same locale update as setLocale, but without persisting or restarting;
        // onCreate calls it before inflating the layout.
        val locale = Locale(regija!!.substring(0, 2), regija!!.substring(4))
        Locale.setDefault(locale)

        val dm = resources.displayMetrics
        val configuration = resources.configuration

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            configuration.setLocale(locale)
        } else {
            @Suppress("DEPRECATION")
            configuration.locale = locale
        }

        resources.updateConfiguration(configuration, dm)
    }

    private fun popup() {
        // A titleless dialog with the red status bar theme; its dismiss button is its only
        // control.
        val dialog = Dialog(this@UvodActivity, R.style.DialogThemeStatusBarRed)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.popup)

        dialog.findViewById<TextView>(R.id.textOdPopUpa).text = textPopUps

        dialog.findViewById<Button>(R.id.dismissPopUp).setOnClickListener { dialog.dismiss() }

        dialog.show()
    }

    // Podesavanje regije
    private fun ifAppInstalled(packageName: String, noviJezik: String) {
        // A package equal to this app's own means a region switch here: no dialog is shown, the
        // region is stored and the activity restarts.
        if (packageName == this.packageName) {
            regija = noviJezik
            setLocale()
        } else {
            val dialog = Dialog(this@UvodActivity, R.style.DialogThemeStatusBarRed)
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
            dialog.setContentView(R.layout.dialog)

            // The crossroads package gets the download texts. Any other package gets the "download
            // more" title, with the PopUpNEW message when the region is "NEW".
            when (packageName) {
                "com.talrevo.crossroads" -> {
                    dialog.findViewById<TextView>(R.id.textNaslova).setText(R.string.downloadApp)
                    dialog.findViewById<TextView>(R.id.textMessage).setText(R.string.downloadAppText)
                }
                else -> {
                    dialog.findViewById<TextView>(R.id.textNaslova).setText(R.string.downloadMore)

                    if (noviJezik == "NEW") {
                        dialog.findViewById<TextView>(R.id.textMessage).setText(R.string.PopUpNEW)
                    } else {
                        dialog.findViewById<TextView>(R.id.textMessage).setText(R.string.downloadMoreText)
                    }
                }
            }

            dialog.findViewById<TextView>(R.id.ButtonNO).setOnClickListener { dialog.dismiss() }

            // Buttonyes onclicklistener
            dialog.findViewById<TextView>(R.id.ButtonYES).setOnClickListener {
                dialog.dismiss()

                try { // Ako je instalirana
                    // getPackageInfo throws NameNotFoundException when the package is not
                    // installed, which sends control to the store branch below.
                    packageManager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES)
                    // Samo otvori - i  posalje variablu noviJezik
                    val launchIntent = packageManager.getLaunchIntentForPackage(packageName)!!
                    // The launched app receives the region, for example "fr-rCH"; onCreate here
                    // reads the same extra when this app is the one launched.
                    launchIntent.putExtra("NoviJezik", noviJezik)
                    // CLEAR_TASK together with NEW_TASK starts the target in a fresh task,
                    // clearing any activities already in that task.
                    launchIntent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK

                    finish()
                    startActivity(launchIntent)
                } catch (e: PackageManager.NameNotFoundException) { // Ako nije instalirana
                    // Starting a market: URI throws when no store app handles it; the catch then
                    // opens the web page instead.
                    try {
                        // Otvori apstrakt market ako ne vidi GP
                        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$packageName")))
                    } catch (anfe: Exception) {
                        val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=$packageName"))
                        startActivity(intent)
                    }
                }
            }
            dialog.show()
        }
    }

    private fun ifCrossRoadsInstaled() {
        try {
            // If the package is installed, any running pulse is cleared; if it is not, the
            // exception path starts a slow pulse on the test3 tile.
            packageManager.getPackageInfo("com.talrevo.crossroads", PackageManager.GET_ACTIVITIES)
            findViewById<LinearLayout>(R.id.test3).clearAnimation()
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
            val pulse = AnimationUtils.loadAnimation(this, R.anim.pulse_sporo)
            findViewById<LinearLayout>(R.id.test3).startAnimation(pulse)
        }
    }


    private fun palac() {
        val dialog = Dialog(this@UvodActivity, R.style.DialogThemeStatusBarRed)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.rate_us)

        // Tapping outside the dialog also closes it.
        dialog.setCanceledOnTouchOutside(true)

        // Glavni text prvo
        dialog.findViewById<TextView>(R.id.textOdRate).text = resources.getString(R.string.SvidaVamSe, resources.getString(R.string.app_name))

        // Opens the store entry for this package, falling back to the web page when nothing
        // handles market:; the thank-you toast appears only if the store intent started.
        dialog.findViewById<Button>(R.id.rateButton).setOnClickListener {
            dialog.dismiss()

            try {
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$packageName")))
                Toast.makeText(this@UvodActivity, R.string.ThanksForRate, Toast.LENGTH_LONG).show()
            } catch (anfe: java.lang.Exception) {
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=$packageName"))
                startActivity(intent)
            }
        }

        // Shares a recommendation plus this package's store link through a chooser; any exception
        // is swallowed, and the dialog is dismissed either way.
        dialog.findViewById<Button>(R.id.shareButton).setOnClickListener {
            try {
                val i = Intent(Intent.ACTION_SEND)
                i.type = "text/plain"
                i.putExtra(Intent.EXTRA_SUBJECT, resources.getString(R.string.app_name))
                val sAux = getString(R.string.Recomand, getString(R.string.app_name)) + "https://play.google.com/store/apps/details?id=$packageName" + "\n\n"
                i.putExtra(Intent.EXTRA_TEXT, sAux)
                startActivity(Intent.createChooser(i, "choose one"))
                Toast.makeText(this@UvodActivity, R.string.ThanksForSharing, Toast.LENGTH_LONG).show()
            } catch (e: Exception) {
            }
            dialog.dismiss()
        }

        dialog.findViewById<Button>(R.id.dismissRateUS).setOnClickListener { dialog.dismiss() }
        dialog.show()
    }

    // Igre iz Google Play

    private val isSignedIn: Boolean
        get() = GoogleSignIn.getLastSignedInAccount(this) != null

    /**
     * onConnected creates both clients from the signed-in account; they stay null until then.
     */
    private var mAchievementsClient: AchievementsClient? = null
    private var mLeaderboardsClient: LeaderboardsClient? = null

    private fun showAchievements() {
        if (mAchievementsClient != null) {
            // Fetches the achievements screen intent asynchronously; a failure is reported as a
            // toast that carries the status code.
            mAchievementsClient?.achievementsIntent
                    ?.addOnSuccessListener { intent -> startActivityForResult(intent, RC_UNUSED) }
                    ?.addOnFailureListener { e -> handleException(e, getString(R.string.achievements_exception)) }
        }
    }

    private fun showLeaderboard() {
        if (mLeaderboardsClient != null) {
            // The leaderboard ID comes from the leaderboard_best_of string.
            mLeaderboardsClient?.getLeaderboardIntent(getString(R.string.leaderboard_best_of))
                    ?.addOnSuccessListener { intent -> startActivityForResult(intent, RC_UNUSED) }
                    ?.addOnFailureListener { e -> handleException(e, getString(R.string.leaderboards_exception)) }
        }
    }

    private var mGoogleSignInClient: GoogleSignInClient? = null

    private fun signInSilently() {
        // On success the UI switches to the connected state. On failure the interactive sign-in is
        // offered only once: pitaoZaSignIn records that the user was asked, and only signOut
        // clears it.
        mGoogleSignInClient!!.silentSignIn().addOnCompleteListener(this) { task ->
            if (task.isSuccessful) {
                onConnected(task.result)
            } else {
                if (!sharedPreferences.getBoolean("pitaoZaSignIn", false)) {
                    startSignInIntent()
                    editor.putBoolean("pitaoZaSignIn", true).apply()
                }
                onDisconnected()
            }
        }
    }

    private fun startSignInIntent() {
        // Without Play services, a resolvable error dialog is shown and the stored flag is turned
        // off, so onCreate does not build the client on later launches.
        if (!isGooglePlayServicesAvailable(true)) return
        // The client can be missing here because onCreate skips building it when the stored flag
        // is false.
        if (mGoogleSignInClient == null) mGoogleSignInClient = GoogleSignIn.getClient(this, GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN).build())
        startActivityForResult(mGoogleSignInClient!!.signInIntent, RC_SIGN_IN)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)
        if (requestCode == RC_SIGN_IN) {
            // Results with other request codes, such as RC_UNUSED from the games screens, go only
            // to super.
            val task = GoogleSignIn.getSignedInAccountFromIntent(intent)
            try {
                // getResult throws ApiException when sign-in failed or was cancelled; its message
                // is shown as a toast.
                onConnected(task.getResult(ApiException::class.java))
            } catch (apiException: ApiException) {
                Toast.makeText(this, getString(R.string.signin_other_error, apiException.message), Toast.LENGTH_LONG).show()
            }
        }
    }

    private fun signOut() {
        // Clearing pitaoZaSignIn lets the next failed silent sign-in offer the interactive flow
        // again.
        mGoogleSignInClient!!.signOut().addOnCompleteListener(this) {
            editor.putBoolean("pitaoZaSignIn", false).apply()
            onDisconnected()
        }
    }

    private fun onConnected(googleSignInAccount: GoogleSignInAccount?) {
        // The account must be non-null here; both callers pass the result of a successful sign-in.
        mAchievementsClient = Games.getAchievementsClient(this, googleSignInAccount!!)
        mLeaderboardsClient = Games.getLeaderboardsClient(this, googleSignInAccount)
        val gamesClient = Games.getGamesClient(this, googleSignInAccount)
        // Games popups, such as achievement banners, are anchored to the activity's content view.
        gamesClient.setViewForPopups(window.decorView.findViewById(android.R.id.content))

        // The green icons and the sign-out button mark the connected state; onDisconnected
        // reverses both.
        findViewById<SignInButton>(R.id.sign_in_button).visibility = View.GONE
        findViewById<Button>(R.id.sign_out_button).visibility = View.VISIBLE

        findViewById<ImageView>(R.id.topLista).setImageResource(R.drawable.games_leaderboards_green)
        findViewById<ImageView>(R.id.dostignuca).setImageResource(R.drawable.games_achievements_green)
    }

    private fun onDisconnected() {
        findViewById<SignInButton>(R.id.sign_in_button).visibility = View.VISIBLE
        findViewById<Button>(R.id.sign_out_button).visibility = View.GONE

        findViewById<ImageView>(R.id.topLista).setImageResource(R.drawable.games_leaderboards_grey)
        findViewById<ImageView>(R.id.dostignuca).setImageResource(R.drawable.games_achievements_grey)
    }

    private fun handleException(e: Exception, details: String) {
        // Exceptions that are not ApiException report status 0; the toast combines details, status
        // and the exception text.
        val status = if (e is ApiException) e.statusCode else 0
        Toast.makeText(this, getString(R.string.status_exception_error, details, status, e), Toast.LENGTH_LONG).show()
    }

    // Za privacy policy
    private fun privacyButtonClicked() {
        val builder = AlertDialog.Builder(this)
        // The policy page is shown in a WebView embedded in an alert dialog, with OK to close it.
        val wv = WebView(this)
        wv.loadUrl("https://policy.example/znakovi")

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            // From API 24 the request-based override is used; the else branch gives older versions
            // the URL-string override with the same behaviour.
            wv.webViewClient = object : WebViewClient() {
                @TargetApi(Build.VERSION_CODES.N)
                override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                    val url = request.url.toString()
                    // A mailto: link opens an email chooser with the address after the prefix and
                    // a subject naming the app; any other link loads in the same WebView.
                    // Returning true stops the WebView from handling the link itself.
                    if (url.startsWith("mailto:")) {
                        val emailIntent = Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", url.replace("mailto:", ""), null))
                        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Privacy Policy from " + getString(R.string.app_name))
                        startActivity(Intent.createChooser(emailIntent, "Send email..."))
                    } else {
                        view.loadUrl(url)
                    }
                    return true
                }

                override fun onPageFinished(view: WebView, url: String) {
                    // After each page finishes, the view is scrolled back to the top 100 ms later.
                    val handler = Handler()
                    handler.postDelayed({ wv.scrollTo(0, 0) }, 100)
                }
            }
        } else {
            wv.webViewClient = object : WebViewClient() {
                override fun shouldOverrideUrlLoading(view: WebView, url: String?): Boolean {
                    if (url != null && url.startsWith("mailto:")) {
                        val emailIntent = Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", url.replace("mailto:", ""), null))
                        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Privacy Policy from " + getString(R.string.app_name))
                        startActivity(Intent.createChooser(emailIntent, "Send email..."))
                    } else {
                        view.loadUrl(url)
                    }

                    return true
                }

                override fun onPageFinished(view: WebView, url: String) {
                    val handler = Handler()
                    handler.postDelayed({ wv.scrollTo(0, 0) }, 100)
                }
            }
        }

        builder.setView(wv)
        builder.setPositiveButton(android.R.string.ok) { dialogInterface, _ -> dialogInterface.dismiss() }

        // Only show button for managing adconsent choices for someone in the eea
        if (ConsentInformation.getInstance(applicationContext).isRequestLocationInEeaOrUnknown) {
            builder.setNegativeButton(R.string.PersonalizedAdConsent) { _, _ -> displayConsentForm() }
        }

        builder.show()
    }

    private fun checkAdConsent() {
        // Initializes Mobile Ads with the app ID from the add_app_id string.
        MobileAds.initialize(this, getString(R.string.add_app_id))

        // Provide ad network publisher IDs and check the EU user consent status.
        val consentInformation = ConsentInformation.getInstance(this)
        // A one-element array holding the publisher ID from resources.
        val publisherIds = arrayOfNulls<String>(1)

        for (i in publisherIds.indices) {
            publisherIds[i] = getString(R.string.publisher_id)
        }

        consentInformation.requestConsentInfoUpdate(publisherIds, object : ConsentInfoUpdateListener {
            override fun onConsentInfoUpdated(consentStatus: ConsentStatus) {
                // PERSONALIZED stores npa "0" and NON_PERSONALIZED stores "1"; UNKNOWN leaves
                // adsExtras untouched and shows the form.
                when (consentStatus) {
                    ConsentStatus.PERSONALIZED -> adsExtras.putString("npa", "0")
                    ConsentStatus.NON_PERSONALIZED -> adsExtras.putString("npa", "1")
                    ConsentStatus.UNKNOWN -> displayConsentForm()
                }
            }

            override fun onFailedToUpdateConsentInfo(errorDescription: String) {
                // The consent status could not be determined.
            }
        })
    }

    private fun displayConsentForm() {
        // Uses the same policy URL as the privacy dialog and offers both personalized and
        // non-personalized choices.
        val form = ConsentForm.Builder(this, URL("https://policy.example/znakovi"))
                .withListener(object : ConsentFormListener() {
                    override fun onConsentFormLoaded() {
                        super.onConsentFormLoaded()

                        // isDestroyed needs API 17, so older versions check only isFinishing; the
                        // form is shown only while the activity is still alive.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                            if (!isFinishing && !isDestroyed) consentForm.show()
                        } else {
                            if (!isFinishing) consentForm.show()
                        }
                    }

                    override fun onConsentFormError(reason: String?) {
                        super.onConsentFormError(reason)
                        // When the form fails, no consent was given: the status is recorded as
                        // NON_PERSONALIZED and ads ask for non-personalized ads.
                        ConsentInformation.getInstance(this@UvodActivity).consentStatus = ConsentStatus.NON_PERSONALIZED
                        adsExtras.putString("npa", "1")
                    }

                    override fun onConsentFormClosed(consentStatus: ConsentStatus?, userPrefersAdFree: Boolean?) {
                        super.onConsentFormClosed(consentStatus, userPrefersAdFree)

                        // A preference for ad-free or a null status leaves adsExtras as it was;
                        // UNKNOWN is stored as npa "0", the same as PERSONALIZED.
                        if (!(userPrefersAdFree ?: false) && consentStatus != null) {
                            when (consentStatus) {
                                ConsentStatus.PERSONALIZED -> adsExtras.putString("npa", "0")
                                ConsentStatus.NON_PERSONALIZED -> adsExtras.putString("npa", "1")
                                ConsentStatus.UNKNOWN -> adsExtras.putString("npa", "0")
                            }
                        }
                    }
                })
                .withPersonalizedAdsOption()
                .withNonPersonalizedAdsOption()
                .build()

        // Assigned before load() so that onConsentFormLoaded finds the lateinit field already set.
        consentForm = form
        consentForm.load()
    }

    private fun isGooglePlayServicesAvailable(pokaziDialog: Boolean): Boolean {
        val instance = GoogleApiAvailability.getInstance()
        val code = instance.isGooglePlayServicesAvailable(applicationContext)

        // Any result other than SUCCESS counts as unavailable, and the error dialog appears only
        // when requested and when the library reports the error as user-resolvable. The outcome is
        // saved both in the companion flag and in preferences, so this check also decides whether
        // later launches try silent sign-in.
        if (code != ConnectionResult.SUCCESS) {
            if (pokaziDialog && instance.isUserResolvableError(code)) {
                instance.getErrorDialog(this, code, RC_GPSERVICE_AVAILABILITY).show()
            }

            povezujSeNaGPGames = false
            editor.putBoolean("povezujSeNaGPGames", false).apply()

            return false
        } else {
            povezujSeNaGPGames = true
            editor.putBoolean("povezujSeNaGPGames", true).apply()

            return true
        }
    }

    inner class MyAdapter(context: Context, textViewResourceId: Int, objects: Array<String>) : ArrayAdapter<String>(context, textViewResourceId, objects) {
        override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View {
            return getCustomView(position, parent)
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            return getCustomView(position, parent)
        }

        private fun getCustomView(position: Int, parent: ViewGroup): View {
            // A new row is inflated on every call, for both list and dropdown; convertView is not
            // reused.
            val row = layoutInflater.inflate(R.layout.custom_list_item, parent, false)

            row.findViewById<TextView>(R.id.tvLanguage).text = jezici[position]

            if (!instaliraniJezici.contains(position)) {
                // Saturation 0 turns the flag grey for rows whose index is not in
                // instaliraniJezici.
                val filterZaManji: ColorMatrix = ColorMatrix().also { it.setSaturation(0.0f) }
                val filter: ColorFilter = ColorMatrixColorFilter(filterZaManji)
                row.findViewById<ImageView>(R.id.imgLanguage).colorFilter = filter

                row.findViewById<TextView>(R.id.tvLanguage).setTextColor(Color.GRAY)
            }

            // Only the current region's row gets the light blue background.
            if (position == pozicija) row.setBackgroundResource(R.color.colorBlueLight)

            // The flag drawable is looked up by name from the row index, so row 19 uses "flag19";
            // getIdentifier returns 0 when no such drawable exists.
            val resId = resources.getIdentifier("flag" + position, "drawable", packageName)
            row.findViewById<ImageView>(R.id.imgLanguage).setImageResource(resId)

            return row
        }
    }

    inner class MyTouchListener : View.OnTouchListener {
        override fun onTouch(v: View, event: MotionEvent): Boolean {
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    // ACTION_DOWN shrinks the view to 60% over 250 ms, and ACTION_UP cancels that
                    // and restores full size. Returning false lets the view's own click handling
                    // run.
                    v.animate().scaleX(0.6f).setDuration(250).start()
                    v.animate().scaleY(0.6f).setDuration(250).start()
                    return false
                }
                MotionEvent.ACTION_UP -> {
                    v.animate().cancel()
                    v.animate().scaleX(1f).setDuration(250).start()
                    v.animate().scaleY(1f).setDuration(250).start()
                }
            }
            return false
        }
    }

    /**
     * Tints the over-scroll glow of a scrolling view by reflection and returns true when at least
     * one of the four fields was found and tinted.
     */
    fun tintEdgeEffect(scrollableView: View, color: Int): Boolean {
        val fields = arrayOf("mEdgeGlowTop", "mEdgeGlowBottom", "mEdgeGlowLeft", "mEdgeGlowRight")
        var result = false

        for (field in fields) {
            // Walk up the class hierarchy until the edge glow field is found
            var viewClass: Class<*>? = scrollableView.javaClass
            while (viewClass != null) {
                try {
                    // getDeclaredField sees only fields declared on that exact class, hence the
                    // walk up. A missing field throws and the loop moves on to the superclass;
                    // break stops at the first class that has the field.
                    val edgeGlowField = viewClass.getDeclaredField(field)
                    edgeGlowField.isAccessible = true
                    val edgeGlow = edgeGlowField.get(scrollableView) as EdgeEffect
                    edgeGlow.color = color
                    result = true
                    break
                } catch (ignored: Exception) {
                }

                viewClass = viewClass.superclass
            }
        }

        return result
    }

    companion object {
        /**
         * This state outlives a single instance: each onCreate reloads the Play Games flag from
         * preferences, adsExtras keeps the latest npa value, and visinaBannera holds the last
         * measured banner height.
         */
        var povezujSeNaGPGames = false
        /**
         * The only accepted regions; onCreate replaces any other code with "  -r  ", and its when
         * block gives each of these a picker row.
         */
        val ZemljeSaTest2 = arrayOf("  -r  ", "fr-rCH", "de-rAT", "hu-rHU", "pl-rPL", "fr-rFR", "en-rGB", "sr-rME", "tr-rTR", "ar-rFR", "it-rCH")
        /**
         * onActivityResult handles RC_SIGN_IN results; results from the games screens started with
         * RC_UNUSED are not handled.
         */
        const val RC_UNUSED = 5001
        const val RC_SIGN_IN = 9001
        val adsExtras = Bundle()
        var visinaBannera = 150
        const val RC_GPSERVICE_AVAILABILITY = 6001
    }
}
