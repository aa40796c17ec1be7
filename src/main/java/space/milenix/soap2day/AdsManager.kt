package space.milenix.soap2day

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.appodeal.ads.Appodeal
import com.appodeal.ads.InterstitialCallbacks
import com.appodeal.ads.RewardedVideoCallbacks

object AdsManager {
    private const val TAG = "AdsManager"
    private var pendingAction: (() -> Unit)? = null
    private var rewardedCallback: RewardedAdsCallback? = null
    
    // Rewarded ads callback interface
    interface RewardedAdsCallback {
        fun onRewardEarned()
        fun onAdFailed()
        fun onAdClosed(wasFullyWatched: Boolean)
    }

    fun isAdsEnabled(): Boolean {
        return AdsControlManager.isAdsEnabled()
    }
    
    fun isInterstitialEnabled(): Boolean {
        return AdsControlManager.isInterstitialEnabled()
    }

    fun initialize(activity: Activity) {
        // Set interstitial callbacks
        val interstitialCallback = object : InterstitialCallbacks {
            override fun onInterstitialLoaded(isPrecache: Boolean) {
                Log.d(TAG, "Interstitial ad loaded (precache: $isPrecache)")
            }

            override fun onInterstitialFailedToLoad() {
                Log.e(TAG, "Interstitial ad failed to load")
            }

            override fun onInterstitialShown() {
                Log.d(TAG, "Interstitial ad shown")
            }

            override fun onInterstitialShowFailed() {
                Log.e(TAG, "Interstitial ad show failed")
                executePendingAction()
            }

            override fun onInterstitialClicked() {
                Log.d(TAG, "Interstitial ad clicked")
            }

            override fun onInterstitialClosed() {
                Log.d(TAG, "Interstitial ad closed")
                executePendingAction()
            }

            override fun onInterstitialExpired() {
                Log.d(TAG, "Interstitial ad expired")
            }
        }

        // Set rewarded video callbacks
        val rewardedVideoCallbacks = object : RewardedVideoCallbacks {
            override fun onRewardedVideoLoaded(isPrecache: Boolean) {
                Log.d(TAG, "Rewarded video loaded (precache: $isPrecache)")
            }

            override fun onRewardedVideoFailedToLoad() {
                Log.e(TAG, "Rewarded video failed to load")
                rewardedCallback?.onAdFailed()
            }

            override fun onRewardedVideoShown() {
                Log.d(TAG, "Rewarded video shown")
            }

            override fun onRewardedVideoShowFailed() {
                Log.e(TAG, "Rewarded video show failed")
                rewardedCallback?.onAdFailed()
            }

            override fun onRewardedVideoClicked() {
                Log.d(TAG, "Rewarded video clicked")
            }

            override fun onRewardedVideoFinished(amount: Double, name: String) {
                Log.d(TAG, "Rewarded video finished - reward: $amount $name")
                rewardedCallback?.onRewardEarned()
            }

            override fun onRewardedVideoClosed(finished: Boolean) {
                Log.d(TAG, "Rewarded video closed (finished: $finished)")
                rewardedCallback?.onAdClosed(finished)
            }

            override fun onRewardedVideoExpired() {
                Log.d(TAG, "Rewarded video expired")
            }
        }

        // Set the callbacks
        Appodeal.setInterstitialCallbacks(interstitialCallback)
        Appodeal.setRewardedVideoCallbacks(rewardedVideoCallbacks)
        
        // Pre-cache rewarded videos
        cacheRewardedVideo(activity)
    }

    private fun executePendingAction() {
        pendingAction?.invoke()
        pendingAction = null
    }
    
    // Rewarded Ads Methods
    fun cacheRewardedVideo(activity: Activity) {
        Log.d(TAG, "Caching rewarded video...")
        Appodeal.cache(activity, Appodeal.REWARDED_VIDEO)
    }
    
    fun isRewardedVideoReady(): Boolean {
        return Appodeal.isLoaded(Appodeal.REWARDED_VIDEO)
    }
    
    fun showRewardedVideo(activity: Activity, callback: RewardedAdsCallback) {
        this.rewardedCallback = callback
        
        if (Appodeal.isLoaded(Appodeal.REWARDED_VIDEO)) {
            Log.d(TAG, "Showing rewarded video NOW")
            Appodeal.show(activity, Appodeal.REWARDED_VIDEO)
        } else {
            Log.w(TAG, "Rewarded video not ready, waiting for load...")
            Handler(Looper.getMainLooper()).postDelayed({
                if (Appodeal.isLoaded(Appodeal.REWARDED_VIDEO)) {
                    Log.d(TAG, "Showing rewarded video after wait")
                    Appodeal.show(activity, Appodeal.REWARDED_VIDEO)
                } else {
                    Log.e(TAG, "Rewarded video still not ready after wait")
                    callback.onAdFailed()
                }
            }, 2000)
        }
    }

    fun showInterstitial(activity: Activity, forceWait: Boolean = false, onAdClosed: (() -> Unit)? = null) {
        // Check if interstitial ads are enabled
        if (!isInterstitialEnabled()) {
            Log.d(TAG, "Interstitial ads are disabled, executing action immediately")
            onAdClosed?.invoke()
            return
        }

        // Store the action to be executed after the ad
        pendingAction = onAdClosed

        if (Appodeal.isLoaded(Appodeal.INTERSTITIAL)) {
            try {
                Log.d(TAG, "Showing interstitial ad NOW")
                Appodeal.show(activity, Appodeal.INTERSTITIAL)
            } catch (e: Exception) {
                Log.e(TAG, "Error showing Appodeal interstitial: ${e.message}", e)
                executePendingAction()
            }
        } else {
            if (forceWait) {
                // Critical placement: wait up to 2s for ad to load instead of failing immediately
                Log.d(TAG, "Interstitial not ready, waiting 2s for critical placement...")
                Handler(Looper.getMainLooper()).postDelayed({
                    if (Appodeal.isLoaded(Appodeal.INTERSTITIAL)) {
                        try {
                            Log.d(TAG, "Showing interstitial ad after wait")
                            Appodeal.show(activity, Appodeal.INTERSTITIAL)
                        } catch (e: Exception) {
                            Log.e(TAG, "Error showing delayed interstitial: ${e.message}", e)
                            executePendingAction()
                        }
                    } else {
                        Log.w(TAG, "Interstitial still not ready after wait, proceeding without ad")
                        executePendingAction()
                    }
                }, 2000)
            } else {
                Log.w(TAG, "Interstitial ad not loaded, skipping ad opportunity")
                executePendingAction()
            }
        }
    }
}
