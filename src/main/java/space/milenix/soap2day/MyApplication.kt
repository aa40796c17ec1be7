/*
 * Sets up process-wide state when the app process starts: the language, unlock and ad-control
 * managers are initialized in that order. The ad SDK is started only from the callback handed to
 * AdsControlManager. The app then checks whether AdsControlManager reports it as blocked, once
 * immediately and again 3000 ms later on the main looper, and opens AppRedirectActivity in a new
 * task when a new package name is set. On configuration changes it reapplies the stored language
 * so a system locale change does not replace it.
 */
package space.milenix.soap2day

import android.app.Application
import android.content.Intent
import android.content.res.Configuration
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.appodeal.ads.Appodeal
import com.appodeal.ads.initializing.ApdInitializationCallback
import com.appodeal.ads.initializing.ApdInitializationError

class MyApplication : Application() {

    /**
     * Set to true only in the SDK's success callback, so a failed or still-pending initialization
     * leaves it false and a later call to initializeAppodeal would try again.
     */
    private var isAppodealInitialized = false

    override fun onCreate() {
        super.onCreate()
        
        // Инициализация языкового менеджера в первую очередь
        LanguageManager.initialize(this)
        
        // Инициализация менеджера разблокировки
        UnlockManager.initialize(this)
        
        // Appodeal is started from this callback, not directly, so the key it reads comes from
        // AdsControlManager at the time the callback runs.
        AdsControlManager.initialize(this) {
            initializeAppodeal()
        }
        
        checkAppStatus()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        
        // Применяем сохраненный язык
        val savedLanguage = LanguageManager.getSavedLanguage(this)
        LanguageManager.setLocale(this, savedLanguage)
    }

    private fun initializeAppodeal() {
        // Guards against starting the SDK twice if AdsControlManager invokes the callback more
        // than once after a successful start.
        if (isAppodealInitialized) return
        
        try {
            val appodealKey = AdsControlManager.getAppodealAppKey()
            
            if (appodealKey.isNotEmpty()) {
                // Включаем подробное логирование
                Appodeal.setLogLevel(com.appodeal.ads.utils.Log.LogLevel.verbose)
                
                // Инициализируем Appodeal
                Appodeal.initialize(
                    this,
                    appodealKey,
                    387,
                    object : ApdInitializationCallback {
                        override fun onInitializationFinished(errors: List<ApdInitializationError?>?) {
                            if (errors.isNullOrEmpty()) {
                                Log.d("MyApplication", "Appodeal SDK initialized successfully with key: $appodealKey")
                                // Written from the SDK callback; any errors in the list leave the
                                // flag false even though the SDK reports it finished.
                                isAppodealInitialized = true
                            } else {
                                Log.e("MyApplication", "Appodeal SDK initialized with errors: $errors")
                            }
                        }
                    }
                )
            } else {
                Log.w("MyApplication", "Appodeal key is empty, skipping initialization")
            }
        } catch (e: Exception) {
            // Exceptions from reading the key or from the SDK call are logged and swallowed, so
            // app startup continues without ads.
            Log.e("MyApplication", "Error initializing Appodeal SDK: ${e.message}", e)
        }
    }

    private fun checkAppStatus() {
        // Проверяем статус приложения при запуске
        checkAndRedirect()
        
        // Повторная проверка через 3 секунды
        val handler = Handler(Looper.getMainLooper())
        // The delayed check repeats the same test, so a blocked state that AdsControlManager
        // reports after the first check still leads to the redirect.
        handler.postDelayed({
            checkAndRedirect()
        }, 3000)
    }

    private fun checkAndRedirect() {
        // Перенаправляем, только если приложение заблокировано и указан новый пакет
        if (AdsControlManager.isAppBlocked()) {
            val newPackage = AdsControlManager.getNewPackage()
            // A blocked app with an empty package name is not redirected, and neither check does
            // anything further.
            if (newPackage.isNotEmpty()) {
                Log.d("MyApplication", "App is blocked, redirecting to: $newPackage")
                val intent = Intent(this, AppRedirectActivity::class.java)
                // NEW_TASK is needed because startActivity is called from the Application context,
                // which has no task of its own.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                startActivity(intent)
            }
        }
    }
}
