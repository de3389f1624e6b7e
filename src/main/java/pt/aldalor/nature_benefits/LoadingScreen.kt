/*
 * Chains back-office requests through the step counter: each answer advances step and calls
 * nextStep again. Requests therefore never overlap and always run in the same order. The last step
 * hands over to openNext, which picks the next screen from two stored flags.
 */
package pt.aldalor.nature_benefits

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import java.util.Locale

import pt.aldalor.backend.services.BackOffice
import pt.aldalor.backend.services.Listener
import pt.aldalor.nature_benefits._libraries.ContextWrapper
import pt.aldalor.nature_benefits.captures.CATEGORIES_THEME
import pt.aldalor.nature_benefits.main_menu.NEWS_THEME

/**
 * The launcher, also started again after a language change: syncs the content from the back office
 * one request after another, then opens the tutorial on the first run, else MainActivity. Offline,
 * or when a request fails, it goes on with what the database holds.
 */
class LoadingScreen : AppCompatActivity() {
    /**
     * Index of the next request in nextStep; it counts up from 0, and any value past 7 ends the
     * chain.
     */
    private var step = 0

    override fun attachBaseContext(newBase: Context) {
        // The stored "Language" preference, "en" when none is stored, sets the locale before any
        // resource is read, so the wait layout's strings follow it.
        super.attachBaseContext(ContextWrapper.wrap(newBase, Locale(App.instance.preferences.getString("Language", "en"))))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.wait)
        // Offline, the sync is skipped entirely and the next screen opens at once.
        if (Utils.isOnline(this)) nextStep() else openNext()
    }

    /**
     * The token (with the update priority), highlights, news, privacy policy, capture categories,
     * species, agenda and interest points (with the user's own, when logged in).
     */
    private fun nextStep() {
        val backOffice = App.instance.backOffice
        val page = BackOffice.FIRST_PAGE
        val records = BackOffice.RECORDS
        // One listener serves every step and never looks at the response, so a failed request
        // advances exactly like a successful one.
        val listener = object : Listener<Any> {
            override fun onResponse(response: Any?) {
                step++
                nextStep()
            }
        }
        // Example: after the fourth answer step is 4, so the subcategories of CATEGORIES_THEME are
        // fetched next; after the eighth, step is 8 and openNext runs.
        when (step) {
            0 -> backOffice.getToken(listener)
            1 -> backOffice.getHighlights(listener, null, page, records)
            2 -> backOffice.getInfos(listener, NEWS_THEME, page, records)
            3 -> backOffice.getInfos(listener, BuildConfig.THEMES_ARRAY_NOT_PARSED[1], page, records)
            4 -> backOffice.getSubcategories(listener, CATEGORIES_THEME, page, records)
            5 -> backOffice.getInfos(listener, CATEGORIES_THEME, page, records)
            6 -> backOffice.getCalendar(listener, page, records)
            // -1 is the value passed when no "UserId" is stored.
            7 -> backOffice.getInterestPoints(listener, page, records, App.instance.preferences.getInt("UserId", -1))
            else -> openNext()
        }
    }

    private fun openNext() {
        // The chain's last answer may arrive after this screen is already closing; then nothing
        // more is opened.
        if (isFinishing) return
        val preferences = App.instance.preferences
        // After a language change the app goes back to where it was, not to the tutorial.
        val changingLanguage = preferences.getBoolean("ChangingLanguage", false)
        // Cleared at once, so the flag affects only this one launch.
        preferences.edit().putBoolean("ChangingLanguage", false).apply()
        val firstTime = preferences.getBoolean("FIRST_TIME", true)
        startActivity(Intent(this, if (firstTime && !changingLanguage) Tutorial::class.java else MainActivity::class.java))
        // Finishing removes the loading screen from the back stack, so back does not return to it.
        finish()
    }
}
