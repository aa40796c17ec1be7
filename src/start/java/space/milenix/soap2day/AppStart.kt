/*
 * Runs the real app start inside Robolectric and reports what it reaches. startStubs starts the
 * local server and points both addresses at it before any app code reads them. start then builds
 * SplashActivity and, for about 16 seconds, alternates idling the main looper with real sleeps,
 * building each activity the app starts. Finally it prints the visible texts and renders the last
 * activity to a PNG, with any showing dialog drawn centred on top.
 */
package space.milenix.soap2day

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import stubs.StubServer
import java.io.File
import java.util.concurrent.TimeUnit

/**
 * Starts the app the way its launcher does, with Robolectric as the host: the stand-ins of stubs/
 * on free ports, the app's two addresses pointed at them, then MyApplication and SplashActivity,
 * the main looper run in real time. Prints the activity reached and the texts on screen, and
 * writes target/app-start.png. Run: mvn -B test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h1800dp-mdpi")
class AppStart {
    companion object {
        @JvmStatic
        @BeforeClass
        fun startStubs() {
            val server = StubServer().start()
            // Both properties must be set here, before ApiClient's lazy service and
            // AdsControlManager first read them.
            System.setProperty("soap2day.tmdb_url", server.tmdbUrl)
            System.setProperty("soap2day.config_url", server.configUrl)
        }
    }

    @Test
    fun start() {
        var activity: Activity = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        // Each of the 80 rounds gives 100 ms of looper time and 100 ms of real sleep: the sleep
        // lets the config thread and network calls finish, and the idle runs what they post back.
        repeat(80) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
            Thread.sleep(100)
            shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity?.let { intent ->
                @Suppress("UNCHECKED_CAST")
                val type = Class.forName(intent.component!!.className) as Class<Activity>
                // Replacing activity means the report describes the last activity that was
                // started.
                activity = Robolectric.buildActivity(type, intent).setup().get()
            }
        }
        val dialog = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }
        println("Activity: ${activity.javaClass.simpleName}")
        dialog?.let { println("Dialog: ${texts(it.window!!.decorView)}") }
        println("Screen: ${texts(activity.window.decorView)}")

        val root = activity.window.decorView
        // NATIVE graphics mode makes draw produce real pixels, and the mdpi qualifier gives one
        // pixel per dp.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        root.draw(canvas)
        dialog?.window?.decorView?.let {
            // Centres the dialog over the screen, the way a dialog window appears.
            canvas.translate((root.width - it.width) / 2f, (root.height - it.height) / 2f)
            it.draw(canvas)
        }
        File("target/app-start.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Wrote target/app-start.png")
    }

    /**
     * Depth-first, so texts come in layout order; hidden views and blank texts are skipped, and an
     * EditText counts as a TextView.
     */
    private fun texts(view: View): List<String> = when (view) {
        is TextView -> listOfNotNull(view.text?.toString()?.takeIf { it.isNotBlank() && view.isShown })
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
