package space.milenix.soap2day

import android.content.Context
import android.content.SharedPreferences
import android.content.res.Configuration
import java.util.Locale

object LanguageManager {
    private const val KEY_LANGUAGE = "selected_language"
    private const val PREFS_NAME = "language_prefs"
    private var prefs: SharedPreferences? = null

    fun initialize(context: Context) {
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        
        // Apply saved language
        val savedLanguage = getSavedLanguage(context)
        setLocale(context, savedLanguage)
    }

    fun getSavedLanguage(context: Context): String {
        if (prefs == null) {
            prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        }
        // Get saved language or default to English
        return prefs?.getString(KEY_LANGUAGE, "en") ?: "en"
    }

    fun setLocale(context: Context, languageCode: String) {
        val locale = if (languageCode.contains("-")) {
            val parts = languageCode.split("-")
            Locale(parts[0], parts[1])
        } else {
            Locale(languageCode)
        }
        Locale.setDefault(locale)

        val resources = context.resources
        val configuration = resources.configuration
        configuration.setLocale(locale)
        context.createConfigurationContext(configuration)

        // Save language preference
        prefs?.edit()?.putString(KEY_LANGUAGE, languageCode)?.apply()
    }

    fun updateConfiguration(context: Context, languageCode: String): Configuration {
        val locale = if (languageCode.contains("-")) {
            val parts = languageCode.split("-")
            Locale(parts[0], parts[1])
        } else {
            Locale(languageCode)
        }
        Locale.setDefault(locale)
        val configuration = Configuration(context.resources.configuration)
        configuration.setLocale(locale)
        return configuration
    }

    fun getContext(context: Context, languageCode: String): Context {
        val configuration = updateConfiguration(context, languageCode)
        return context.createConfigurationContext(configuration)
    }
    
    fun getAllLanguages(): List<Language> {
        return Language.values().toList()
    }
    
    fun getLanguageByCode(code: String): Language? {
        return Language.values().find { it.code == code }
    }
    
    enum class Language(val code: String, val displayName: String) {
        ENGLISH("en", "English"),
        SPANISH("es", "Espa\u00f1ol"),
        PORTUGUESE("pt", "Portugu\u00eas")
    }
}
