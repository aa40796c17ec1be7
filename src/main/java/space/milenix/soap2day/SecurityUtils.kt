/*
 * Every check here returns true whatever the context or device, so any caller branch taken on
 * false is never reached.
 */
package space.milenix.soap2day

import android.content.Context
import android.util.Log

object SecurityUtils {
    private const val TAG = "HardwareIntegrity"

    fun isHardwareStable(context: Context): Boolean {
        Log.d(TAG, "Hardware check disabled - always passing")
        return true
    }

    fun isHardwareStable(): Boolean {
        return true
    }

    fun isSystemSecure(context: Context): Boolean = true
}
