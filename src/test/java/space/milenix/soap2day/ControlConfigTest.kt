/*
 * Checks AdsControlManager against the config served by the local test server: which keys and
 * switches it returns, that a failed fetch keeps the config in effect, and that a TMDB key set
 * later is used by the next screen that loads.
 */
package space.milenix.soap2day

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class ControlConfigTest : AppTest() {

    @Test
    fun servesTheFetchedKeysAndSwitchesWithInterstitialAndNativeOnlyWithAdsOn() {
        assertEquals("stub-appodeal-key", AdsControlManager.getAppodealAppKey())
        assertEquals("stub-tmdb-key", AdsControlManager.getTmdbApiKey())
        assertTrue(AdsControlManager.isAdsEnabled())
        assertTrue(AdsControlManager.isInterstitialEnabled() && AdsControlManager.isNativeEnabled())

        setConfig("ads_enabled" to false)
        assertFalse(AdsControlManager.isAdsEnabled())
        // Interstitial and native are ANDed with ads_enabled, so turning off only that switch
        // disables both.
        assertFalse(AdsControlManager.isInterstitialEnabled() || AdsControlManager.isNativeEnabled())
    }

    @Test
    fun lastConfigIsKeptWhenTheServerIsUnreachable() {
        setConfig("new_package" to "com.example.kept")
        val url = System.getProperty("soap2day.config_url")
        try {
            // Nothing listens on port 1 of loopback, so the fetch fails, yet onReady must still
            // fire for waitUntil to end.
            System.setProperty("soap2day.config_url", "http://127.0.0.1:1/x")
            var ready = false
            AdsControlManager.initialize(app) { ready = true }
            waitUntil { ready }
        } finally {
            // Restored even on failure so that later tests fetch from the server again.
            System.setProperty("soap2day.config_url", url)
        }
        assertEquals("com.example.kept", AdsControlManager.getNewPackage())
        assertEquals("stub-tmdb-key", AdsControlManager.getTmdbApiKey())
    }

    @Test
    fun tmdbKeyThatArrivesLaterTakesEffectOnTheNextLoad() {
        setConfig("tmdb_api_key" to "")
        val before = launch(TVShowsActivity::class.java)
        waitUntil { before.findViewById<View>(R.id.loading_progress).visibility == View.GONE }
        // With no key the load finishes with an empty grid and no error.
        assertEquals(0, grid(before).adapter!!.itemCount)

        setConfig("tmdb_api_key" to "stub-tmdb-key")
        val after = launch(TVShowsActivity::class.java)
        waitUntil { grid(after).adapter!!.itemCount > 0 }
        assertTrue(screen(after).contains("Harbor Lights"))
    }

    private fun grid(activity: TVShowsActivity) =
        activity.findViewById<RecyclerView>(R.id.category_headers_recycler_view)
}
