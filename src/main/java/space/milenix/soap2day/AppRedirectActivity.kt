package space.milenix.soap2day

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.Button

/**
 * Tells the user that the app has moved and opens the store page of the new package.
 */
class AppRedirectActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_app_redirect)
        findViewById<Button>(R.id.open_store_button).setOnClickListener { openPlayStore() }
    }

    private fun openPlayStore() {
        val newPackage = AdsControlManager.getNewPackage()
        try {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$newPackage")))
        } catch (e: Exception) {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=$newPackage")))
        }
    }
}
