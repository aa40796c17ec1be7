// Stand-in for the Appodeal SDK's initialization callback and error.
package com.appodeal.ads.initializing

interface ApdInitializationCallback {
    fun onInitializationFinished(errors: List<ApdInitializationError?>?)
}

class ApdInitializationError(message: String) : Exception(message)
