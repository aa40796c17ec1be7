package space.milenix.soap2day

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.appodeal.ads.Appodeal
import org.junit.After
import org.junit.Assert.fail
import org.junit.Before
import org.junit.BeforeClass
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import stubs.StubServer
import java.util.concurrent.TimeUnit

/** The stand-ins of stubs/, started once per test JVM, with the app's two addresses pointed at them. */
object Stubs {
    val server: StubServer by lazy {
        StubServer().start().also {
            System.setProperty("soap2day.tmdb_url", it.tmdbUrl)
            System.setProperty("soap2day.config_url", it.configUrl)
        }
    }
    val shippedConfig = server.config.deepCopy()
}

/**
 * Base of the app's tests: each starts as the app does (MyApplication fetching the control config
 * from the stand-in), with the singletons as fresh as in a new process.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    companion object {
        @JvmStatic
        @BeforeClass
        fun startStubs() {
            Stubs.server
        }
    }

    val app: MyApplication get() = RuntimeEnvironment.getApplication() as MyApplication

    @Before
    fun freshProcess() {
        restartUnlockStore()
        resetAds()
        // The app's start is through once its fetch callback has started Appodeal with the key.
        waitUntil { getStatic(Appodeal::class.java, "adTypes") != 0 }
    }

    /** UnlockManager as a new process opens it, on the stored progress. */
    fun restartUnlockStore() {
        setStatic(UnlockManager::class.java, "prefs", null)
        UnlockManager.initialize(app)
    }

    /** The Appodeal stand-in back to not initialized: nothing loads until initialize. */
    fun resetAds() {
        setStatic(Appodeal::class.java, "adTypes", 0)
        (getStatic(Appodeal::class.java, "loaded") as MutableSet<*>).clear()
    }

    @After
    fun restoreConfig() {
        Stubs.server.config = Stubs.shippedConfig.deepCopy()
    }

    /** Changes the stand-in's control config and has the app fetch it again. */
    fun setConfig(vararg fields: Pair<String, Any>) {
        fields.forEach { (key, value) ->
            if (value is Boolean) Stubs.server.config.addProperty(key, value)
            else Stubs.server.config.addProperty(key, value.toString())
        }
        var ready = false
        AdsControlManager.initialize(app) { ready = true }
        waitUntil { ready }
    }

    fun setStatic(type: Class<*>, name: String, value: Any?) =
        type.getDeclaredField(name).apply { isAccessible = true }.set(null, value)

    fun getStatic(type: Class<*>, name: String): Any? =
        type.getDeclaredField(name).apply { isAccessible = true }.get(null)

    /** Runs the main looper, letting background network work land, until [done] holds. */
    fun waitUntil(timeoutMs: Long = 10000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            if (System.currentTimeMillis() > end) fail("Condition not met in $timeoutMs ms")
            Thread.sleep(10)
        }
    }

    fun idleFor(ms: Long) = ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS)

    fun <T : Activity> launch(type: Class<T>, intent: Intent = Intent(app, type)): T =
        Robolectric.buildActivity(type, intent).setup().get()

    fun nextStarted(): Intent? = shadowOf(app).nextStartedActivity

    fun click(activity: Activity, id: Int) = click(activity.findViewById(id))

    fun click(view: View) {
        view.performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    fun dialog(): Dialog? = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }

    /** Texts of the shown TextViews under [view], in layout order. */
    fun texts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is TextView -> listOf(view.text.toString())
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    fun screen(activity: Activity) = texts(activity.window.decorView)
}
