/*
 * Contract for daemons that a hosting service starts, stops and routes Bundle messages to by id.
 */
package unified.vpn.sdk

import android.app.Service
import android.content.Context
import android.os.Bundle

interface Daemon {
    val id: Int
    fun start(context: Context)
    fun stop()
    fun handleMessage(service: Service, args: Bundle, callback: DaemonCallback)
}

interface DaemonCallback {
    fun onComplete(props: Bundle)

    abstract class Stub : DaemonCallback
}
