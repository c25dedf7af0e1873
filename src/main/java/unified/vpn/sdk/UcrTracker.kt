/*
 * Client side of the UCR daemon. Every track overload turns its properties into a Bundle and uses
 * "default" as the transport when none is given. It then packs the name, transport and properties
 * under UcrDaemon's keys and sends them to the daemon with that daemon's id. The daemon's
 * onComplete reply is passed on to the caller's TrackerListener.
 */
package unified.vpn.sdk

import android.os.Bundle

/**
 * UCR Tracker implementation.
 */
class UcrTracker internal constructor(private val trackerRemote: RemoteDaemonService) {
    fun track(eventName: String, listener: TrackerListener) {
        track(eventName, Bundle(), listener)
    }

    fun track(eventName: String, properties: Map<String, String>, listener: TrackerListener) {
        track(eventName, properties, "default",listener)
    }

    fun track(eventName: String, properties: Map<String, String>, transport:String, listener: TrackerListener) {
        val bundle = Bundle()
        // Each map entry is copied as a string extra into a new Bundle.
        for (key in properties.keys) {
            bundle.putString(key, properties[key])
        }
        track(eventName, bundle, transport, listener)
    }

    fun track(eventName: String, properties: Bundle, listener: TrackerListener) {
        track(eventName, properties, "default",listener)
    }

    fun track(eventName: String, properties: Bundle, transport:String, listener: TrackerListener) {
        val bundle = Bundle()
        // These keys must match the ones UcrDaemon.handleMessage reads back.
        bundle.putBundle(UcrDaemon.ARG_EVENT_PROPS, properties)
        bundle.putString(UcrDaemon.ARG_EVENT_NAME, eventName)
        bundle.putString(UcrDaemon.ARG_EVENT_TRANSPORT, transport)
        trackerRemote.sendMessageToDaemon(UcrDaemon.UCR_DAEMON_ID, bundle, object : DaemonCallback.Stub() {
            override fun onComplete(props: Bundle) {
                listener.onEventTracked(props)
            }
        })
    }

    interface TrackerListener {
        fun onEventTracked(bundle: Bundle)
    }

    companion object {
        /**
         * Holds one tracker per name. Because getInstance is synchronized, two concurrent first
         * calls for a name still create only one tracker. Later calls with that name return the
         * stored tracker and ignore the daemonService they pass.
         */
        private val instances: MutableMap<String, UcrTracker> = HashMap()
        @Synchronized
        fun getInstance(name: String, daemonService: RemoteDaemonService): UcrTracker {
            var ucrTracker = instances[name]
            if (null == ucrTracker) {
                ucrTracker = UcrTracker(daemonService)
                instances[name] = ucrTracker
            }
            return ucrTracker
        }
    }
}
