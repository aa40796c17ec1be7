/*
 * Drives the ad-watching unlock flow on top of the count that UnlockManager stores. A full-screen
 * welcome dialog offers to start. showNextAd then requests one rewarded video after another
 * through AdsManager, and each reward raises the stored count. When TARGET_ADS is reached, a
 * celebration dialog runs the stored completion callback. Before each ad, a translucent overlay
 * pinned to the top of the screen is refreshed with the count, checkmarks and time left. The
 * singleton keeps the open dialogs, the callback and a retry counter between these calls, so a
 * flow starts from checkAndShowUnlock or showWelcomeDialog.
 */
package space.milenix.soap2day

import android.app.Activity
import android.app.Dialog
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.VibrationEffect
import android.os.Vibrator
import android.util.Log
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import com.google.android.material.dialog.MaterialAlertDialogBuilder

object UnlockDialogManager {
    private const val TAG = "UnlockDialogManager"
    /**
     * Allowed ad-load failures in a row. With the check in onAdFailed, failures one to four
     * schedule a retry and the fifth ends the sequence.
     */
    private const val MAX_RETRIES = 5
    /**
     * Pause after a fully watched ad before the next one is requested.
     */
    private const val INTER_AD_DELAY_MS = 1500L
    private const val RETRY_DELAY_MS = 3000L
    
    /**
     * Holds whichever of the welcome or celebration dialog was shown last; the abandonment
     * warning's buttons dismiss it.
     */
    private var currentDialog: Dialog? = null
    private var progressDialog: Dialog? = null
    /**
     * Saved by showWelcomeDialog and invoked only from the celebration's start button, so a later
     * welcome call replaces it.
     */
    private var onUnlockComplete: (() -> Unit)? = null
    private var currentActivity: Activity? = null
    /**
     * Counts consecutive ad failures; it is cleared when a sequence starts and whenever a reward
     * is earned.
     */
    private var retryCount = 0
    
    fun checkAndShowUnlock(activity: Activity, onComplete: () -> Unit) {
        // Once the unlock flag is stored, every dialog is skipped and the callback runs at once on
        // the caller's thread.
        if (UnlockManager.isFullyUnlocked()) {
            Log.d(TAG, "Already unlocked, proceeding directly")
            onComplete()
            return
        }
        
        showWelcomeDialog(activity, onComplete)
    }
    
    fun showWelcomeDialog(activity: Activity, onComplete: () -> Unit) {
        currentActivity = activity
        onUnlockComplete = onComplete
        
        val progress = UnlockManager.getProgress()
        val remainingAds = UnlockManager.getRemainingAds()
        
        val dialog = Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_welcome_unlock)
        // Back cannot close it, so the only ways out are the two buttons.
        dialog.setCancelable(false)
        
        dialog.findViewById<TextView>(R.id.progress_text)?.text = "$progress/${UnlockManager.TARGET_ADS}"
        
        dialog.findViewById<ProgressBar>(R.id.progress_bar)?.apply {
            max = UnlockManager.TARGET_ADS
            setProgress(progress, true)
        }
        
        // The remaining count is passed twice to fill two format arguments of the string resource.
        dialog.findViewById<TextView>(R.id.welcome_body)?.text = 
            activity.getString(
                R.string.unlock_welcome_body, 
                remainingAds,
                remainingAds
            )
        
        // Integer division at 30 seconds per ad rounds down: 3 ads give 90/60 = 1, and 1 ad gives
        // 0, which the text below raises to 1. Only values above 1 get the plural.
        val estimatedMinutes = (remainingAds * 30) / 60
        dialog.findViewById<TextView>(R.id.time_estimate)?.text =
            "⏱️ Total time: ~${if (estimatedMinutes < 1) 1 else estimatedMinutes} minute${if (estimatedMinutes > 1) "s" else ""}"
        
        dialog.findViewById<Button>(R.id.btn_unlock)?.setOnClickListener {
            // Dismissed before the ads begin; the stored count is kept, so the sequence resumes
            // from it.
            dialog.dismiss()
            startUnlockSequence(activity)
        }
        
        dialog.findViewById<Button>(R.id.btn_not_now)?.setOnClickListener {
            // Leaves the welcome dialog open; the warning's buttons dismiss it later through
            // currentDialog.
            showAbandonmentWarning(activity)
        }
        
        currentDialog = dialog
        dialog.show()
    }
    
    private fun startUnlockSequence(activity: Activity) {
        // Gives each start a fresh retry budget, including a restart from the abandonment warning.
        retryCount = 0
        showProgressOverlay(activity)
        showNextAd(activity)
    }
    
    private fun showProgressOverlay(activity: Activity) {
        // Refreshes an overlay that is already visible instead of stacking a second window on it.
        if (progressDialog?.isShowing == true) {
            updateProgressOverlay()
            return
        }
        
        val dialog = Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar)
        dialog.setContentView(R.layout.dialog_unlock_progress)
        dialog.setCancelable(false)
        dialog.window?.apply {
            setLayout(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            setGravity(android.view.Gravity.TOP)
            // Touches outside the overlay's window pass to the windows behind it, so the top
            // banner does not block the rest of the screen.
            addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL)
        }
        
        progressDialog = dialog
        // Filled before show so the first frame already has the current counts.
        updateProgressOverlay()
        dialog.show()
    }
    
    private fun updateProgressOverlay() {
        progressDialog?.let { dialog ->
            val progress = UnlockManager.getProgress()
            val remaining = UnlockManager.getRemainingAds()
            
            dialog.findViewById<TextView>(R.id.progress_count)?.text = "$progress/${UnlockManager.TARGET_ADS}"
            
            dialog.findViewById<ProgressBar>(R.id.overlay_progress_bar)?.apply {
                max = UnlockManager.TARGET_ADS
                setProgress(progress, true)
            }
            
            val checkmarks = dialog.findViewById<TextView>(R.id.checkmarks)
            val checkmarkStr = StringBuilder()
            // Builds two rows in order; for example, progress 2 of 5 gives "✅ ✅ ⏳ ⏳ ⏳", and trim
            // drops the trailing space.
            repeat(progress) {
                checkmarkStr.append("✅ ")
            }
            repeat(remaining) {
                checkmarkStr.append("⏳ ")
            }
            checkmarks?.text = checkmarkStr.toString().trim()
            
            val remainingTextView = dialog.findViewById<TextView>(R.id.remaining_text)
            remainingTextView?.text = when (remaining) {
                0 -> "Complete!"
                1 -> "Just 1 more ad!"
                else -> "$remaining more ads to go!"
            }
            
            val remainingSeconds = remaining * 30
            // Rounds up, unlike the welcome estimate: 3 ads are 90 seconds, and (90 + 59) / 60 = 2
            // minutes; 0 ads give 0.
            val minutes = (remainingSeconds + 59) / 60
            val timeTextView = dialog.findViewById<TextView>(R.id.time_remaining)
            timeTextView?.text = "Estimated: ~$minutes minute${if (minutes > 1) "s" else ""} left"
        }
    }
    
    private fun showNextAd(activity: Activity) {
        val currentProgress = UnlockManager.getProgress()
        
        // Checked first, so a sequence started at or past the target goes straight to the
        // celebration without requesting an ad.
        if (currentProgress >= UnlockManager.TARGET_ADS) {
            dismissProgressOverlay()
            showCelebration(activity)
            return
        }
        
        showProgressToast(activity, currentProgress)
        
        updateProgressOverlay()
        
        // Each callback that continues the flow posts a new showNextAd call on the main looper, so
        // the chain repeats until completion, quitting or running out of retries.
        AdsManager.showRewardedVideo(activity, object : AdsManager.RewardedAdsCallback {
            override fun onRewardEarned() {
                Log.d(TAG, "Reward earned - incrementing progress")
                // The count is stored only here; onAdClosed then decides the next step from the
                // stored value.
                UnlockManager.incrementProgress()
                retryCount = 0
                logAnalyticsEvent("ad_completed_${UnlockManager.getProgress()}")
            }
            
            override fun onAdClosed(wasFullyWatched: Boolean) {
                if (wasFullyWatched) {
                    // Preloads the next rewarded video during the pause before showNextAd runs
                    // again.
                    AdsManager.cacheRewardedVideo(activity)
                    
                    if (UnlockManager.isFullyUnlocked()) {
                        dismissProgressOverlay()
                        showCelebration(activity)
                    } else {
                        Handler(Looper.getMainLooper()).postDelayed({
                            showNextAd(activity)
                        }, INTER_AD_DELAY_MS)
                    }
                } else {
                    Toast.makeText(activity, "You need to watch the full ad to continue", Toast.LENGTH_SHORT).show()
                    // Logged with the number of the ad that was being watched, one above the
                    // stored count.
                    logAnalyticsEvent("ad_abandoned_${UnlockManager.getProgress() + 1}")
                    
                    // An unfinished ad does not count toward retries and is offered again after
                    // one second, with no limit.
                    Handler(Looper.getMainLooper()).postDelayed({
                        showNextAd(activity)
                    }, 1000L)
                }
            }
            
            override fun onAdFailed() {
                // Failures one to four wait RETRY_DELAY_MS, cache a new video and call showNextAd
                // again; the fifth stops the chain.
                retryCount++
                
                if (retryCount < MAX_RETRIES) {
                    Log.w(TAG, "Ad failed to load, retry $retryCount/$MAX_RETRIES")
                    Toast.makeText(activity, "Loading ad... Please wait", Toast.LENGTH_SHORT).show()
                    Handler(Looper.getMainLooper()).postDelayed({
                        AdsManager.cacheRewardedVideo(activity)
                        showNextAd(activity)
                    }, RETRY_DELAY_MS)
                } else {
                    Log.e(TAG, "Max retries reached, showing error")
                    Toast.makeText(
                        activity, 
                        "Unable to load ads. Please check your connection and try again.", 
                        Toast.LENGTH_LONG
                    ).show()
                    // Only the overlay is removed and no dialog reopens, so the user is left on
                    // the activity with progress saved.
                    dismissProgressOverlay()
                }
            }
        })
    }
    
    private fun showProgressToast(activity: Activity, progress: Int) {
        // Progress here is the count before the next ad; values outside 0 to 4 fall through to the
        // generic text.
        val message = when (progress) {
            0 -> "Starting unlock sequence..."
            1 -> "✅ Great! 1/5 completed"
            2 -> "✅ Nice! 2/5 done"
            3 -> "🔥 Halfway there! 3/5 done"
            4 -> "⚡ Almost done! 4/5 - one more!"
            else -> "Loading next ad..."
        }
        Toast.makeText(activity, message, Toast.LENGTH_SHORT).show()
    }
    
    private fun showCelebration(activity: Activity) {
        logAnalyticsEvent("unlock_completed")
        
        val dialog = Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_unlock_celebration)
        dialog.setCancelable(false)
        
        dialog.findViewById<Button>(R.id.btn_start_watching)?.setOnClickListener {
            dialog.dismiss()
            // Runs the callback saved by the last showWelcomeDialog; Browse more only closes the
            // dialog, without the callback.
            onUnlockComplete?.invoke()
        }
        
        dialog.findViewById<Button>(R.id.btn_browse_more)?.setOnClickListener {
            dialog.dismiss()
        }
        
        currentDialog = dialog
        dialog.show()
        
        // Vibration errors are caught and logged, so they cannot undo the dialog already shown
        // above.
        try {
            val vibrator = activity.getSystemService(Activity.VIBRATOR_SERVICE) as? Vibrator
            // VibrationEffect exists from API 26; older releases use the deprecated millisecond
            // overload.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                vibrator?.vibrate(VibrationEffect.createOneShot(200, VibrationEffect.DEFAULT_AMPLITUDE))
            } else {
                @Suppress("DEPRECATION")
                vibrator?.vibrate(200)
            }
        } catch (e: Exception) {
            Log.w(TAG, "Haptic feedback failed: ${e.message}")
        }
    }
    
    /**
     * The count is read once, so the title, message and quit event all use the value from when the
     * warning opened.
     */
    fun showAbandonmentWarning(activity: Activity) {
        val progress = UnlockManager.getProgress()
        val remaining = UnlockManager.getRemainingAds()
        
        MaterialAlertDialogBuilder(activity)
            .setTitle("Wait! You're ${progress}/${UnlockManager.TARGET_ADS} done!")
            .setMessage(
                "You're almost there! Just $remaining more short ad${if (remaining > 1) "s" else ""} " +
                "and you'll never see ads again. Quit now and lose progress?"
            )
            .setPositiveButton("Continue Watching") { dialog, _ ->
                dialog.dismiss()
                currentDialog?.dismiss()
                // Restarts from the saved count, not from zero.
                startUnlockSequence(activity)
            }
            .setNegativeButton("Quit Anyway") { dialog, _ ->
                dialog.dismiss()
                // Closes both the overlay and the last full-screen dialog, ending the flow without
                // calling the completion callback.
                dismissProgressOverlay()
                currentDialog?.dismiss()
                logAnalyticsEvent("unlock_abandoned_at_$progress")
            }
            .setCancelable(false)
            .show()
    }
    
    private fun dismissProgressOverlay() {
        progressDialog?.dismiss()
        progressDialog = null
    }
    
    /**
     * Only writes a debug log line.
     */
    private fun logAnalyticsEvent(eventName: String) {
        Log.d(TAG, "Analytics event: $eventName")
    }
}
