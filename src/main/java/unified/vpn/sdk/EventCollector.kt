/*
 * Collectors add fields to an event's Bundle; the one here records the app's package name.
 */
package unified.vpn.sdk

import android.content.Context
import android.os.Bundle

interface EventCollector {
    fun collectInfo(context: Context, bundle: Bundle)
}

class AppInfoCollector : EventCollector {
    override fun collectInfo(context: Context, bundle: Bundle) {
        bundle.putString("app_package", context.packageName)
    }
}
