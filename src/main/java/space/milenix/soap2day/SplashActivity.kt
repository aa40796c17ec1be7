package space.milenix.soap2day

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.appcompat.app.AppCompatActivity

class SplashActivity : AppCompatActivity() {

    private val TAG = "SplashActivity"
    private val SPLASH_DELAY = 3000L // 3 seconds
    private val handler = Handler(Looper.getMainLooper())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)

        // Log actual package for verification
        Log.d("Reskin", "Package Name: $packageName")

        // Initialize ads
        AdsManager.initialize(this)

        // Log package name for verification
        Log.d(TAG, "Package Name identifies as: $packageName")

        // Check if app is blocked and redirect to AppRedirectActivity
        checkAppStatusAndProceed()
    }

    /**
     * Redirecting requires both a blocked app and a non-empty new package. A blocked app with an
     * empty package falls through to the normal splash.
     */
    private fun checkAppStatusAndProceed() {
        if (AdsControlManager.isAppBlocked()) {
            val newPackage = AdsControlManager.getNewPackage()
            if (newPackage.isNotEmpty()) {
                Log.d(TAG, "App is blocked, redirecting to: $newPackage")
                startActivity(Intent(this, AppRedirectActivity::class.java))
                finish()
                return
            }
        }

        // Normal flow - delay then proceed
        handler.postDelayed({
            proceedToMain()
        }, SPLASH_DELAY)
    }

    // Leaving the splash before the delay ends drops the pending step to MainActivity.
    override fun onDestroy() {
        handler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

    private fun proceedToMain() {
        Log.d(TAG, "Proceeding to MainActivity")

        // Show interstitial when exiting splash screen (if enabled)
        if (AdsManager.isInterstitialEnabled()) {
            Log.d(TAG, "Attempting to show interstitial on splash exit")
            // MainActivity starts only from the interstitial's completion callback. When
            // interstitials are disabled, it starts immediately.
            AdsManager.showInterstitial(this, true) {
                startMainActivity()
            }
        } else {
            startMainActivity()
        }
    }

    private fun startMainActivity() {
        startActivity(Intent(this, MainActivity::class.java))
        finish()
    }
}
