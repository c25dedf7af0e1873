/*
 * Wraps android.util.Log to log throwables at warning or error level under a fixed tag.
 */
package unified.vpn.sdk

import android.util.Log

class Logger private constructor(private val tag: String) {
    fun warning(e: Throwable) { Log.w(tag, e) }

    fun error(e: Throwable) { Log.e(tag, e.message, e) }

    companion object {
        fun create(tag: String) = Logger(tag)
    }
}
