/*
 * Covers MainActivity's terms dialog on first launch, the settings screen's store, email and info
 * items, the language picker, and the interstitial shown when settings is left by its back button.
 * Results are read from the intents Robolectric records as started, from the latest dialog that is
 * still showing, and from the texts visible on screen.
 */
package space.milenix.soap2day

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.appodeal.ads.Appodeal
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class SettingsTest : AppTest() {

    private fun settings() = launch(SettingsActivity::class.java)

    @Test
    fun firstMainShowsTheTermsAndAcceptingKeepsThemAway() {
        launch(MainActivity::class.java)
        val terms = dialog()!!
        assertEquals("Terms of Service", terms.findViewById<TextView>(R.id.terms_title).text.toString())
        click(terms.findViewById(R.id.accept_button))
        assertNull(dialog())
        launch(MainActivity::class.java)
        assertNull(dialog())
    }

    @Test
    fun decliningOrClosingTheTermsEndsTheApp() {
        // Each pass launches its own MainActivity, and the terms dialog shows again on the second
        // pass, so neither button stores an acceptance.
        for (button in listOf(R.id.decline_button, R.id.close_button)) {
            val main = launch(MainActivity::class.java)
            click(dialog()!!.findViewById(button))
            assertTrue(main.isFinishing)
        }
    }

    @Test
    fun settingsItemsOpenTheStoreEmailChoosersAndInfoDialogsAndShowTheVersion() {
        val settings = settings()
        assertTrue(screen(settings).contains("Version 1.0.2 (2)"))

        click(settings, R.id.rate_us_item)
        val store = nextStarted()!!
        assertEquals(Intent.ACTION_VIEW, store.action)
        assertEquals("market://details?id=space.milenix.soap2day", store.dataString)

        // Both support items wrap a SENDTO intent with a mailto: address in a chooser, which
        // limits the offered apps to email handlers.
        for (item in listOf(R.id.report_bug_item, R.id.contact_support_item)) {
            click(settings, item)
            val chooser = nextStarted()!!
            assertEquals(Intent.ACTION_CHOOSER, chooser.action)
            val mail = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
            assertEquals(Intent.ACTION_SENDTO, mail.action)
            assertEquals("mailto:", mail.dataString)
        }

        val infos = mapOf(R.id.privacy_policy_item to "Privacy Policy", R.id.terms_conditions_item to "Terms & Conditions")
        for ((item, title) in infos) {
            click(settings, item)
            assertEquals(title, dialog()!!.findViewById<TextView>(R.id.terms_title).text.toString())
        }
    }

    @Test
    fun choosingSpanishSavesItAndTheNextScreenIsInSpanish() {
        click(settings(), R.id.language_item)
        val list = (dialog() as AlertDialog).listView
        val names = (0 until list.adapter.count).map { list.adapter.getItem(it).toString() }
        assertEquals(listOf("English", "Español", "Português"), names)

        // Position 1 is Español in the list just read. Idling the main looper lets the work the
        // click posts finish before the saved code is checked.
        list.performItemClick(null, 1, 1)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("es", LanguageManager.getSavedLanguage(app))
        assertTrue(screen(launch(MainActivity::class.java)).contains("Populares"))
    }

    @Test
    fun interstitialRunsTheActionWhenItClosesOrAtOnceWhenDisabledOrNotLoaded() {
        // Once the interstitial has loaded, back leaves settings open until the looper runs the
        // ad's posted shown and closed callbacks, and only then does it finish.
        waitUntil { Appodeal.isLoaded(Appodeal.INTERSTITIAL) }
        val settings = pressBack()
        assertFalse(settings.isFinishing)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(settings.isFinishing)

        // The ad is still loaded here, so finishing at once shows that the disabled flag alone
        // skips it.
        setConfig("interstitial_enabled" to false)
        assertTrue(Appodeal.isLoaded(Appodeal.INTERSTITIAL))
        assertTrue(pressBack().isFinishing)

        setConfig("interstitial_enabled" to true)
        (getStatic(Appodeal::class.java, "loaded") as MutableSet<*>).clear()
        assertTrue(pressBack().isFinishing)
    }

    /**
     * Launches a new SettingsActivity on each call and clicks back without idling, so callers see
     * the state before posted work runs.
     */
    private fun pressBack() = settings().apply { findViewById<View>(R.id.back_button).performClick() }
}
