package space.milenix.soap2day

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

class FakePlayerActivity : AppCompatActivity() {

    private val handler = Handler(Looper.getMainLooper())
    private var loadingTimeout: Runnable? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_fake_player)

        // 10 second timeout simulation
        loadingTimeout = Runnable {
            showConnectionErrorDialog()
        }
        handler.postDelayed(loadingTimeout!!, 10000)
    }

    private fun showConnectionErrorDialog() {
        AlertDialog.Builder(this, R.style.AlertDialogTheme)
            .setTitle("Connection Error")
            .setMessage("There is an issue with your connection. Please check your internet and try again.")
            .setPositiveButton("Go Back") { dialog, _ ->
                dialog.dismiss()
                finish()
            }
            .setCancelable(false)
            .show()
    }

    override fun onDestroy() {
        super.onDestroy()
        loadingTimeout?.let { handler.removeCallbacks(it) }
    }

    @Deprecated("Use onBackPressedDispatcher instead")
    override fun onBackPressed() {
        loadingTimeout?.let { handler.removeCallbacks(it) }
        super.onBackPressed()
    }
}
