/*
 * Keeps the count of rewarded ads watched and a fully-unlocked flag in shared preferences,
 * encrypted when the device allows it. initialize must run before any other call: until then prefs
 * is null, reads return 0 or false and writes do nothing. incrementProgress caps the count at
 * TARGET_ADS and sets the flag on the step that reaches it. UnlockDialogManager checks that flag
 * to skip the whole flow.
 */
package space.milenix.soap2day

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

object UnlockManager {
    private const val TAG = "UnlockManager"
    private const val KEY_PROGRESS = "ad_progress"
    private const val KEY_UNLOCKED = "fully_unlocked"
    private const val PREFS_NAME = "unlock_prefs_encrypted"
    
    const val TARGET_ADS = 5
    
    private var prefs: SharedPreferences? = null
    
    fun initialize(context: Context) {
        // Repeated calls keep the first store.
        if (prefs != null) return
        
        try {
            val masterKey = MasterKey.Builder(context)
                .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                .build()
            
            prefs = EncryptedSharedPreferences.create(
                context,
                PREFS_NAME,
                masterKey,
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
            )
            
            Log.d(TAG, "UnlockManager initialized with encrypted storage")
        } catch (e: Exception) {
            Log.e(TAG, "Error initializing encrypted prefs, falling back to regular prefs: ${e.message}")
            // If the encrypted store cannot be created, a separate plain file is used, so a count
            // saved in the encrypted file is not seen.
            prefs = context.getSharedPreferences("unlock_prefs_encrypted_fallback", Context.MODE_PRIVATE)
        }
    }
    
    fun getProgress(): Int = prefs?.getInt(KEY_PROGRESS, 0) ?: 0
    
    fun incrementProgress() {
        val current = getProgress()
        // At or above the target nothing is written, so the count stays at 5; for example, 4
        // becomes 5 and also sets the flag.
        if (current < TARGET_ADS) {
            val newProgress = current + 1
            prefs?.edit()?.putInt(KEY_PROGRESS, newProgress)?.apply()
            Log.d(TAG, "Progress incremented: $newProgress/$TARGET_ADS")
            
            if (newProgress >= TARGET_ADS) {
                setFullyUnlocked(true)
            }
        }
    }
    
    fun isFullyUnlocked(): Boolean = prefs?.getBoolean(KEY_UNLOCKED, false) ?: false
    
    private fun setFullyUnlocked(unlocked: Boolean) {
        prefs?.edit()?.putBoolean(KEY_UNLOCKED, unlocked)?.apply()
        Log.d(TAG, "Fully unlocked set to: $unlocked")
    }
    
    /**
     * Never negative, even if a stored count exceeds the target.
     */
    fun getRemainingAds(): Int = (TARGET_ADS - getProgress()).coerceAtLeast(0)
    
    fun resetProgress() {
        // Both values are cleared in one edit and applied together.
        prefs?.edit()?.apply {
            putInt(KEY_PROGRESS, 0)
            putBoolean(KEY_UNLOCKED, false)
            apply()
        }
        Log.d(TAG, "Progress reset to 0")
    }
}
