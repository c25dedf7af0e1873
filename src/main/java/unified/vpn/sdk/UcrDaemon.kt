/*
 * Sets up event tracking on start and feeds it events that arrive as Bundles. start builds an
 * EventsStorage, registers it in DepsLocator, and wraps a TrackerConfigReader and an EventsTracker
 * in a Ucr. handleMessage unpacks each event on an IO coroutine, passes it to Ucr.track, then
 * answers through the callback. stop clears the Ucr, so later messages are answered but not
 * tracked.
 */
package unified.vpn.sdk

import android.app.Service
import android.content.Context
import android.os.Bundle
import android.os.RemoteException
import com.anchorfree.toolkit.clz.ClassInflator
import com.google.gson.Gson
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Daemon for handle UCR events.
 *
 */
class UcrDaemon : Daemon {
    var ucr: Ucr? = null
    override val id: Int
        get() = UCR_DAEMON_ID

    override fun start(context: Context) {
        val gson = DepsLocator.instance().provide(Gson::class.java)
        val resourceReader = DepsLocator.instance().provide(ResourceReader::class.java)
        val eventStorage = EventsStorage(context, TimeProvider.DEFAULT)
        DepsLocator.instance().registerSingleton(EventsStorage::class.java, eventStorage)
        val trackerConfigReader = TrackerConfigReader(
            context,
            gson,
            resourceReader,
            ClassInflator.getInstance()
        )
        val eventsTracker = EventsTracker(
            context,
            trackerConfigReader,
            eventStorage
        )
        ucr = Ucr(context, eventsTracker, ConnectionObserverFactory.DEFAULT)
    }

    override fun stop() {
        ucr = null
    }

    override fun handleMessage(service: Service, args: Bundle, callback: DaemonCallback) {
        // Each message gets a fresh scope that is never kept, so nothing cancels these coroutines.
        CoroutineScope(Dispatchers.IO).launch {
            // Unpack the event sent by UcrTracker and pass it to the tracker
            val eventName = args.getString(ARG_EVENT_NAME).orEmpty()
            val transport = args.getString(ARG_EVENT_TRANSPORT).orEmpty()
            // Missing fields become empty strings or an empty Bundle, so the callback always gets
            // a non-null Bundle.
            val props = args.getBundle(ARG_EVENT_PROPS) ?: Bundle()
            ucr?.track(eventName, props, transport)
            // A RemoteException from the caller's callback is ignored. The event has already been
            // handed to Ucr at this point.
            try { callback.onComplete(props) } catch (e: RemoteException) {}
        }
    }

    companion object {
        const val UCR_DAEMON_ID = 256
        const val ARG_EVENT_NAME = "arg:event:name"
        const val ARG_EVENT_TRANSPORT = "arg:event:transport"
        const val ARG_EVENT_PROPS = "arg:event:props"
    }
}
