package space.milenix.soap2day

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import com.appodeal.ads.Appodeal
import org.junit.Assert.fail
import org.junit.Before
import org.junit.BeforeClass
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import stubs.StubServer
import java.time.Duration

/** The stand-ins of stubs/, started once per test JVM, with the app's two addresses pointed at them. */
object Stubs {
    val server: StubServer by lazy {
        StubServer().start().also {
            System.setProperty("soap2day.tmdb_url", it.tmdbUrl)
            System.setProperty("soap2day.config_url", it.configUrl)
        }
    }
}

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

    /** Singletons outlive a test in Robolectric; give each test the fresh state of a new process. */
    @Before
    fun freshProcess() {
        setStatic(UnlockManager::class.java, "prefs", null)
        UnlockManager.initialize(app)
        setStatic(Appodeal::class.java, "adTypes", 0)
        (getStatic(Appodeal::class.java, "loaded") as MutableSet<*>).clear()
        waitUntil { AdsControlManager.getTmdbApiKey().isNotEmpty() }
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

    fun idleFor(ms: Long) = ShadowLooper.idleMainLooper(ms, java.util.concurrent.TimeUnit.MILLISECONDS)

    fun <T : Activity> launch(type: Class<T>, intent: Intent = Intent(app, type)): T =
        Robolectric.buildActivity(type, intent).setup().get()

    fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
