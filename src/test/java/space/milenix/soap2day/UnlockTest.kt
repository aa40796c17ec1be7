/*
 * Tests the Watch Now gate on movie details: the unlock dialog, five rewarded ads played under a
 * progress overlay, the Not Now warning, UnlockManager's capped and stored count, retries when ads
 * fail, and FakePlayerActivity's timed error. UnlockManager is a process-wide singleton that
 * AppTest reopens from storage before each test. Appodeal posts its callbacks to the main looper,
 * so each step is driven by idleFor and checked in between.
 */
package space.milenix.soap2day

import android.app.Dialog
import android.content.DialogInterface.BUTTON_NEGATIVE
import android.content.DialogInterface.BUTTON_POSITIVE
import android.content.Intent
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.appodeal.ads.Appodeal
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowToast

class UnlockTest : AppTest() {

    private fun movieDetails(): MovieDetailsActivity {
        val intent = Intent(app, MovieDetailsActivity::class.java).putExtra("movie_id", 1001)
        val details = launch(MovieDetailsActivity::class.java, intent)
        // Waits for both the title of movie 1001 and a loaded rewarded video, so Watch Now starts
        // from a known state.
        waitUntil {
            details.findViewById<TextView>(R.id.movie_title).text.toString() == "Iron Meridian" &&
                Appodeal.isLoaded(Appodeal.REWARDED_VIDEO)
        }
        return details
    }

    private fun watchNow(details: MovieDetailsActivity): Dialog {
        click(details, R.id.watch_now_button)
        return dialog()!!
    }

    private fun Dialog.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun watchNowOpensYouTubeWhenRestrictedThePlayerWhenUnlockedElseTheUnlockDialog() {
        val details = movieDetails()
        assertNotNull(watchNow(details).findViewById(R.id.btn_unlock))

        // Five increments reach the unlock, so Watch Now skips the dialog and starts
        // FakePlayerActivity. Once system_restricted is set below, the YouTube URL wins even so.
        repeat(5) { UnlockManager.incrementProgress() }
        click(details, R.id.watch_now_button)
        assertEquals(FakePlayerActivity::class.java.name, nextStarted()?.component?.className)

        setConfig("system_restricted" to true)
        click(details, R.id.watch_now_button)
        assertEquals("https://www.youtube.com/watch?v=irnMrdnTr01", nextStarted()?.dataString)
    }

    @Test
    fun unlockPlaysFiveAdsUnderTheOverlayThenStartWatchingOpensThePlayer() {
        val welcome = watchNow(movieDetails())
        assertEquals("0/5", welcome.text(R.id.progress_text))

        click(welcome.findViewById(R.id.btn_unlock))
        val overlay = dialog()!!
        // The click's first ad has already made progress 1, and each 1500 ms step adds one. The
        // overlay text read after a step shows the count from before it, for example 1/5 when
        // progress is already 2.
        for (n in 1..4) {
            assertEquals(n, UnlockManager.getProgress())
            idleFor(1500)
            assertEquals("$n/5", overlay.text(R.id.progress_count))
        }
        // After the fourth step progress is 5, the overlay has closed, and a dialog holding
        // btn_start_watching is showing.
        assertFalse(overlay.isShowing)
        click(dialog()!!.findViewById(R.id.btn_start_watching))
        assertEquals(FakePlayerActivity::class.java.name, nextStarted()?.component?.className)
    }

    @Test
    fun notNowWarnsThenQuitAnywayKeepsProgressAcrossARestartAndContinueWatchingPlaysTheAds() {
        val details = movieDetails()
        UnlockManager.incrementProgress()
        val welcome = watchNow(details)
        click(welcome.findViewById(R.id.btn_not_now))
        var warning = dialog() as AlertDialog
        assertTrue(texts(warning.window!!.decorView).contains("Wait! You're 1/5 done!"))
        assertEquals("Quit Anyway", warning.getButton(BUTTON_NEGATIVE).text.toString())
        click(warning.getButton(BUTTON_NEGATIVE))
        assertFalse(welcome.isShowing)
        assertEquals(null, dialog())

        // After the store is reopened as a new process would open it, the dialog still shows 1/5,
        // so Quit Anyway kept the progress.
        restartUnlockStore()
        val again = watchNow(details)
        assertEquals("1/5", again.text(R.id.progress_text))
        click(again.findViewById(R.id.btn_not_now))
        warning = dialog() as AlertDialog
        assertEquals("Continue Watching", warning.getButton(BUTTON_POSITIVE).text.toString())
        click(warning.getButton(BUTTON_POSITIVE))
        assertFalse(again.isShowing)
        // Continue Watching plays an ad straight away, taking progress from 1 to 2; three 1500 ms
        // steps then reach 5.
        assertEquals(2, UnlockManager.getProgress())
        repeat(3) { idleFor(1500) }
        click(dialog()!!.findViewById(R.id.btn_start_watching))
        assertEquals(FakePlayerActivity::class.java.name, nextStarted()?.component?.className)
    }

    @Test
    fun unlockCountStopsAtFiveAndResetClearsProgressAndTheUnlock() {
        // Six increments stop at 5, and the reset still holds after the store is reopened.
        repeat(6) { UnlockManager.incrementProgress() }
        assertEquals(5, UnlockManager.getProgress())
        assertTrue(UnlockManager.isFullyUnlocked())
        UnlockManager.resetProgress()
        restartUnlockStore()
        assertEquals(0, UnlockManager.getProgress())
        assertFalse(UnlockManager.isFullyUnlocked())
    }

    @Test
    fun failedAdIsRetriedAndFiveFailuresInARowStopTheFlowWithAToast() {
        val welcome = watchNow(movieDetails())
        // Clearing the loaded ads and adTypes after the details are ready makes unlock's first ad
        // fail, so a loading toast appears.
        resetAds()
        click(welcome.findViewById(R.id.btn_unlock))
        val overlay = dialog()!!
        idleFor(2000)
        assertEquals("Loading ad... Please wait", ShadowToast.getTextOfLatestToast())

        // 387 is 3 + 128 + 256, Appodeal's INTERSTITIAL, REWARDED_VIDEO and NATIVE flags together,
        // so a later cache call can load again; the retried ad plays within 3000 ms and progress
        // reaches 1.
        setStatic(Appodeal::class.java, "adTypes", 387)
        idleFor(3000)
        assertEquals(1, UnlockManager.getProgress())

        resetAds()
        // After a second reset the overlay is still up after 20 s of failing retries. Within the
        // next 4 s it closes with the failure toast, and progress stays 1.
        repeat(20) { idleFor(1000) }
        assertTrue(overlay.isShowing)
        repeat(4) { idleFor(1000) }
        assertEquals(
            "Unable to load ads. Please check your connection and try again.",
            ShadowToast.getTextOfLatestToast()
        )
        assertFalse(overlay.isShowing)
        assertEquals(1, UnlockManager.getProgress())
    }

    @Test
    fun fakePlayerLoadsThenAfterTenSecondsShowsAConnectionErrorWhoseGoBackCloses() {
        val player = launch(FakePlayerActivity::class.java)
        assertTrue(screen(player).contains(app.getString(R.string.loading)))
        // The error dialog appears between 9900 and 10000 ms of looper time.
        idleFor(9900)
        assertEquals(null, dialog())
        idleFor(100)
        val error = dialog() as AlertDialog
        assertTrue(texts(error.window!!.decorView).contains("Connection Error"))
        click(error.getButton(BUTTON_POSITIVE))
        assertTrue(player.isFinishing)
    }
}
