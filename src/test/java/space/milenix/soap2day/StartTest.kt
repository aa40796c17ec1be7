/*
 * Checks what happens at start: the control config fetched by the app yields the TMDB key and
 * starts ad loading, a blocked config leads to AppRedirectActivity, and SplashActivity moves to
 * MainActivity after about three seconds. idleFor advances the main looper's clock, so each delay
 * is tested by stepping to just before it and just past it.
 */
package space.milenix.soap2day

import android.content.Intent
import com.appodeal.ads.Appodeal
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class StartTest : AppTest() {

    @Test
    fun appStartFetchesConfigAndStartsAppodealWithItsKey() {
        assertEquals("stub-tmdb-key", AdsControlManager.getTmdbApiKey())
        waitUntil { Appodeal.isLoaded(Appodeal.REWARDED_VIDEO) }
        assertTrue(Appodeal.isLoaded(Appodeal.INTERSTITIAL) && Appodeal.isLoaded(Appodeal.NATIVE))
    }

    @Test
    fun appRedirectsAgainThreeSecondsAfterStartWhenTheConfigBlocksIt() {
        // After setConfig refetches the config, the redirect starts only once 3000 ms of looper
        // time have passed, and it carries FLAG_ACTIVITY_NEW_TASK.
        setConfig("app_blocked" to true, "new_package" to "com.example.moved")
        assertNull(nextStarted())
        idleFor(3000)
        val redirect = nextStarted()!!
        assertEquals(AppRedirectActivity::class.java.name, redirect.component?.className)
        assertTrue(redirect.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
    }

    @Test
    fun splashOpensMainAfterThreeSeconds() {
        val splash = launch(SplashActivity::class.java)
        // 2900 ms start nothing and another 200 ms start MainActivity, so the splash delay lies
        // between 2900 and 3100 ms.
        idleFor(2900)
        assertNull(nextStarted())
        idleFor(200)
        assertEquals(MainActivity::class.java.name, nextStarted()?.component?.className)
        assertTrue(splash.isFinishing)
    }

    @Test
    fun blockedAppWithNewPackageGoesToRedirectWhichOpensTheStore() {
        setConfig("app_blocked" to true, "new_package" to "com.example.moved")
        val splash = launch(SplashActivity::class.java)
        // With new_package set, the splash starts the redirect at once, with no idling, instead of
        // waiting.
        assertEquals(AppRedirectActivity::class.java.name, nextStarted()?.component?.className)
        assertTrue(splash.isFinishing)

        val redirect = launch(AppRedirectActivity::class.java)
        assertTrue(screen(redirect).any { it.contains("moved") })
        click(redirect, R.id.open_store_button)
        val store = nextStarted()!!
        assertEquals(Intent.ACTION_VIEW, store.action)
        assertEquals("market://details?id=com.example.moved", store.dataString)
    }

    @Test
    fun blockedAppWithoutNewPackageStays() {
        setConfig("app_blocked" to true)
        launch(SplashActivity::class.java)
        // Without new_package the block does not change the splash: after the delay it opens
        // MainActivity, which stays open.
        idleFor(3100)
        assertEquals(MainActivity::class.java.name, nextStarted()?.component?.className)
        assertFalse(launch(MainActivity::class.java).isFinishing)
    }
}
