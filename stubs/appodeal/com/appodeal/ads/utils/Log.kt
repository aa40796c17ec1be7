// Stand-in for the Appodeal SDK's log settings.
package com.appodeal.ads.utils

class Log {
    enum class LogLevel { none, debug, verbose }
}
