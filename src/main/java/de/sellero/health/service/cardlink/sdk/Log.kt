/*
 * Routes SDK messages to android.util.Log through a global level filter that starts at NONE. debug
 * must be switched on before logLevel can change, because the logLevel setter throws otherwise.
 * Leaving debug mode resets the level to NONE. All level helpers funnel into log, and platformLog
 * maps each level to the matching Android call.
 */
package de.sellero.health.service.cardlink.sdk

/**
 * SDK logger. Messages up to [logLevel] are passed to the platform log;
 * the level may only be changed in debug mode.
 */
class Log {
    companion object {
        /**
         * Setting the same value again does nothing. Enabling writes its ERROR entry straight
         * through platformLog, bypassing the level filter, so the notice appears even while
         * logLevel is NONE.
         */
        var debug: Boolean = false
            set(value) {
                if (value == field) return
                if (value) {
                    field = true
                    platformLog(LogLevel.ERROR, "Log", "Debug mode is on, app may leak sensitive data!")
                } else {
                    // Turn logging off before leaving debug mode.
                    logLevel = LogLevel.NONE
                    // The order matters: the logLevel setter would throw once field is false.
                    field = false
                }
            }

        var logLevel = LogLevel.NONE
            set(value) {
                if (!debug)
                    throw IllegalStateException("Cardlink log level may only be changed when in debug mode")
                field = value
            }

        fun log(logLevel: LogLevel, tag: String, msg: String, t: Throwable? = null) {
            // A message passes when its level's ordinal is not above the configured one. With
            // logLevel INFO, ERROR (1) and INFO (3) pass and DEBUG (4) is dropped, while NONE (0)
            // drops everything.
            if (this.logLevel.ordinal < logLevel.ordinal) return
            platformLog(logLevel, tag, msg, t)
        }

        fun e(tag: String, msg: String, t: Throwable? = null) = log(LogLevel.ERROR, tag, msg, t)

        fun i(tag: String, msg: String, t: Throwable? = null) = log(LogLevel.INFO, tag, msg, t)

        fun w(tag: String, msg: String, t: Throwable? = null) = log(LogLevel.WARNING, tag, msg, t)

        fun d(tag: String, msg: String, t: Throwable? = null) = log(LogLevel.DEBUG, tag, msg, t)

        fun debug(tag: String, msg: String, t: Throwable? = null) = d(tag, msg, t)

        fun info(tag: String, msg: String, t: Throwable? = null) = i(tag, msg, t)

        fun warning(tag: String, msg: String, t: Throwable? = null) = w(tag, msg, t)

        fun warn(tag: String, msg: String, t: Throwable? = null) = w(tag, msg, t)

        fun error(tag: String, msg: String, t: Throwable? = null) = e(tag, msg, t)

        /**
         * Splits msg into 1024-character DEBUG chunks, so a 2500-character message is logged as
         * ranges 0–1023, 1024–2047 and 2048–2499.
         */
        fun logfull(tag: String, msg: String) {
            var index = 0
            while (index <= msg.length) {
                log(LogLevel.DEBUG, tag, msg.substring(index, kotlin.math.min(index + 1024, msg.length)))
                index += 1024
            }
        }
    }
}

fun platformLog(logLevel: LogLevel, tag: String, msg: String, t: Throwable? = null) {
    when (logLevel) {
        LogLevel.ERROR -> android.util.Log.e(tag, msg, t)
        LogLevel.WARNING -> android.util.Log.w(tag, msg, t)
        LogLevel.INFO -> android.util.Log.i(tag, msg, t)
        LogLevel.DEBUG -> android.util.Log.d(tag, msg, t)
        else -> {}
    }
}
