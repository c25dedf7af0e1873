/*
 * Stores an event through EventsTracker and then attempts an upload in the caller's coroutine. It
 * also starts an upload whenever the default network becomes available, using the
 * ConnectionObserverFactory, which tests can replace.
 */
package unified.vpn.sdk

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.os.Bundle
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

fun interface ConnectionObserverFactory {
    fun observe(context: Context, onAvailable: () -> Unit)

    companion object {
        // A null ConnectivityManager means no callback is registered, so no network-triggered
        // uploads happen. The callback is never unregistered.
        val DEFAULT = ConnectionObserverFactory { context, onAvailable ->
            context.getSystemService(ConnectivityManager::class.java)?.registerDefaultNetworkCallback(
                object : ConnectivityManager.NetworkCallback() {
                    override fun onAvailable(network: Network) = onAvailable()
                })
        }
    }
}

class Ucr internal constructor(
    context: Context,
    private val eventsTracker: EventsTracker,
    connectionObserverFactory: ConnectionObserverFactory
) {
    init {
        // Each network-available event launches a new IO coroutine in a fresh scope that is not
        // tied to this object.
        connectionObserverFactory.observe(context) {
            CoroutineScope(Dispatchers.IO).launch { eventsTracker.performUpload() }
        }
    }

    suspend fun track(eventName: String, params: Bundle, tracker: String) {
        // The result bundle is ignored; only storing and uploading matter here.
        eventsTracker.track(eventName, params, tracker, object : DaemonCallback.Stub() {
            override fun onComplete(props: Bundle) {}
        })
        eventsTracker.performUpload()
    }
}
