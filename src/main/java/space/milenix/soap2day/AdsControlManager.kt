package space.milenix.soap2day

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import org.json.JSONObject
import java.net.URL

/**
 * Serves the keys and switches of the remote control config. The last fetched config is kept in
 * preferences and used until a newer one arrives. The config address is the
 * "soap2day.config_url" system property when set (runs and tests point it at the stand-in in
 * stubs/), else CONFIG_URL. Before any config, keys are empty and switches off.
 */
object AdsControlManager {
    private const val TAG = "AdsControlManager"
    private const val CONFIG_URL = "https://control-config.invalid/control-config.json"
    private const val PREFS_NAME = "ads_control_prefs"
    private const val KEY_CONFIG = "config_json"

    @Volatile
    private var config = JSONObject()

    fun initialize(context: Context, onReady: () -> Unit) {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        config = JSONObject(prefs.getString(KEY_CONFIG, null) ?: "{}")
        Thread {
            try {
                val json = URL(System.getProperty("soap2day.config_url") ?: CONFIG_URL).readText()
                config = JSONObject(json)
                prefs.edit().putString(KEY_CONFIG, json).apply()
            } catch (e: Exception) {
                Log.e(TAG, "Control config not fetched, keeping the last one: ${e.message}")
            }
            Handler(Looper.getMainLooper()).post(onReady)
        }.start()
    }

    fun getAppodealAppKey(): String = config.optString("appodeal_app_key")

    fun getTmdbApiKey(): String = config.optString("tmdb_api_key")

    fun isAdsEnabled(): Boolean = config.optBoolean("ads_enabled")

    fun isInterstitialEnabled(): Boolean = isAdsEnabled() && config.optBoolean("interstitial_enabled")

    fun isNativeEnabled(): Boolean = isAdsEnabled() && config.optBoolean("native_enabled")

    fun isAppBlocked(): Boolean = config.optBoolean("app_blocked")

    fun getNewPackage(): String = config.optString("new_package")

    fun isSystemRestricted(context: Context): Boolean = config.optBoolean("system_restricted")
}
