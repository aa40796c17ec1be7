/*
 * Hands one Appodeal native ad to a caller, either straight from the SDK cache or later through a
 * one-shot listener. loadNativeAd first asks AdsControlManager whether native ads are on. It then
 * registers the listener and only after that checks the cache. Every path that delivers an ad or
 * reports a failure unregisters the SDK's native callbacks first, so a later SDK event cannot fire
 * the same caller's lambdas again. The callbacks are global to Appodeal, so a second call replaces
 * the first caller's listener.
 */
package space.milenix.soap2day

import android.app.Activity
import android.util.Log
import com.appodeal.ads.Appodeal
import com.appodeal.ads.NativeAd
import com.appodeal.ads.NativeCallbacks

object NativeAdsManager {

    private const val TAG = "NativeAdsManager"

    fun isNativeEnabled(): Boolean {
        return AdsControlManager.isNativeEnabled()
    }

    /**
     * Most paths end in onAdLoaded or onAdFailed. The one exception is the wait for the SDK
     * callback, which returns with neither called yet. When onAdFailed is null, failures show up
     * only in the log.
     */
    fun loadNativeAd(
        activity: Activity,
        onAdLoaded: (NativeAd) -> Unit,
        onAdFailed: (() -> Unit)? = null
    ) {
        // While native ads are off, no SDK call is made and the caller only gets onAdFailed.
        if (!isNativeEnabled()) {
            Log.d(TAG, "Native ads are disabled")
            onAdFailed?.invoke()
            return
        }

        try {
            // Set native callbacks BEFORE checking if loaded
            Appodeal.setNativeCallbacks(object : NativeCallbacks {
                override fun onNativeLoaded() {
                    Log.d(TAG, "Native ad loaded successfully (callback)")
                    // The listener is removed before fetching, so it handles just one load event
                    // for this request.
                    Appodeal.setNativeCallbacks(null)
                    // Only one ad is requested. An empty list is reported as a failure.
                    val ads = Appodeal.getNativeAds(1)
                    if (ads.isNotEmpty()) {
                        onAdLoaded(ads[0])
                    } else {
                        Log.e(TAG, "Native ad loaded but list is empty")
                        onAdFailed?.invoke()
                    }
                }

                override fun onNativeFailedToLoad() {
                    Log.e(TAG, "Native ad failed to load")
                    Appodeal.setNativeCallbacks(null)
                    onAdFailed?.invoke()
                }

                override fun onNativeShown(nativeAd: NativeAd?) {
                    Log.d(TAG, "Native ad shown")
                }

                override fun onNativeShowFailed(nativeAd: NativeAd?) {
                    Log.e(TAG, "Native ad show failed")
                }

                override fun onNativeClicked(nativeAd: NativeAd?) {
                    Log.d(TAG, "Native ad clicked")
                }

                override fun onNativeExpired() {
                    Log.d(TAG, "Native ad expired")
                }
            })

            // Check if already loaded
            if (Appodeal.isLoaded(Appodeal.NATIVE)) {
                Log.d(TAG, "Native ad already loaded, getting from cache")
                // Removing the listener here stops a later onNativeLoaded from delivering a second
                // ad to the same caller.
                Appodeal.setNativeCallbacks(null)
                val ads = Appodeal.getNativeAds(1)
                if (ads.isNotEmpty()) {
                    onAdLoaded(ads[0])
                } else {
                    onAdFailed?.invoke()
                }
            } else {
                // The caller's lambdas run later, from onNativeLoaded or onNativeFailedToLoad.
                Log.d(TAG, "Native ad not loaded yet, waiting for callback")
            }

        } catch (e: Exception) {
            // An exception from any SDK call clears the listener and reports failure, so the
            // caller is not left waiting.
            Log.e(TAG, "Error loading native ad: ${e.message}", e)
            Appodeal.setNativeCallbacks(null)
            onAdFailed?.invoke()
        }
    }

    fun destroy(activity: Activity) {
    }

    fun clearCache() {
    }
}
