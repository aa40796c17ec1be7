// Stand-in for the Appodeal ads SDK, which no registry here serves: only the members the app
// calls. Nothing loads before initialize with a non-empty key; then each requested ad type loads,
// show delivers the SDK's callbacks on the main looper, and a shown ad loads again.
package com.appodeal.ads

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import com.appodeal.ads.initializing.ApdInitializationCallback
import com.appodeal.ads.initializing.ApdInitializationError
import com.appodeal.ads.utils.Log

object Appodeal {
    const val INTERSTITIAL = 3
    const val REWARDED_VIDEO = 128
    const val NATIVE = 256

    private var adTypes = 0
    private val loaded = mutableSetOf<Int>()
    private var interstitialCallbacks: InterstitialCallbacks? = null
    private var rewardedVideoCallbacks: RewardedVideoCallbacks? = null
    private var nativeCallbacks: NativeCallbacks? = null

    private fun post(action: () -> Unit) {
        Handler(Looper.getMainLooper()).post(action)
    }

    /**
     * The body is empty here, so the level has no effect, while the SDK applies it to its own
     * logging.
     */
    fun setLogLevel(logLevel: Log.LogLevel) {}

    fun initialize(context: Context, appKey: String, adTypes: Int, callback: ApdInitializationCallback?) {
        if (appKey.isEmpty()) {
            post { callback?.onInitializationFinished(listOf(ApdInitializationError("Empty app key"))) }
            return
        }
        this.adTypes = adTypes
        post { callback?.onInitializationFinished(null) }
        load(adTypes)
    }

    fun setInterstitialCallbacks(callbacks: InterstitialCallbacks?) {
        interstitialCallbacks = callbacks
    }

    fun setRewardedVideoCallbacks(callbacks: RewardedVideoCallbacks?) {
        rewardedVideoCallbacks = callbacks
    }

    fun setNativeCallbacks(callbacks: NativeCallbacks?) {
        nativeCallbacks = callbacks
    }

    fun cache(activity: Activity, adTypes: Int) = load(adTypes)

    private fun load(types: Int) {
        for (type in listOf(INTERSTITIAL, REWARDED_VIDEO, NATIVE)) {
            if (types and type != type || adTypes and type != type || !loaded.add(type)) continue
            post {
                when (type) {
                    INTERSTITIAL -> interstitialCallbacks?.onInterstitialLoaded(false)
                    REWARDED_VIDEO -> rewardedVideoCallbacks?.onRewardedVideoLoaded(false)
                    NATIVE -> nativeCallbacks?.onNativeLoaded()
                }
            }
        }
    }

    fun isLoaded(adType: Int): Boolean = adType in loaded

    fun show(activity: Activity, adType: Int): Boolean {
        if (!loaded.remove(adType)) return false
        // Unlike the SDK, where a shown ad stays up until the user closes it, this posts shown and
        // closed (for rewarded, shown, finished with 1.0 and closed) in one task, then reloads the
        // type.
        post {
            when (adType) {
                INTERSTITIAL -> interstitialCallbacks?.run {
                    onInterstitialShown()
                    onInterstitialClosed()
                }
                REWARDED_VIDEO -> rewardedVideoCallbacks?.run {
                    onRewardedVideoShown()
                    onRewardedVideoFinished(1.0, "reward")
                    onRewardedVideoClosed(true)
                }
            }
            load(adType)
        }
        return true
    }

    fun getNativeAds(count: Int): List<NativeAd> {
        if (count < 1 || !loaded.remove(NATIVE)) return emptyList()
        load(NATIVE)
        return listOf(object : NativeAd {
            override val title = "Sponsored"
            override val description = "An ad from the Appodeal stand-in"
        })
    }
}
