/*
 * Records events per named tracker and uploads them later. Tracker configs are read into a map at
 * construction; track copies the parameters, lets the tracker's collectors add to them, returns
 * them through the callback and stores them; performUpload sends each tracker's stored events
 * under a mutex and deletes the ids the transport reports.
 */
package unified.vpn.sdk

import android.content.Context
import android.os.Bundle
import android.os.RemoteException
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

internal class EventsTracker(
    private val context: Context,
    trackerConfigReader: TrackerConfigReader,
    private val eventsStorage: EventsStorage
) {

    companion object {
        private val LOGGER = Logger.create("UCRService")
    }

    private val trackers = hashMapOf<String, TrackerData>()

    private val mutex = Mutex()

    init {
        trackerConfigReader.read {
            if (it.isNotEmpty()) {
                trackers.putAll(it)
            }
        }
    }

    suspend fun track(
        eventName: String,
        params: Bundle,
        tracker: String,
        callback: DaemonCallback
    ) {
        try {
            val outParams = Bundle(params)
            // An unknown tracker drops the event: no collectors run, the callback is not called
            // and nothing is stored.
            val trackerData = trackers[tracker] ?: return

            for (collector in trackerData.collectors) {
                collector.collectInfo(context, outParams)
            }
            // A failing callback is only logged, so the event is still stored.
            try {
                callback.onComplete(outParams)
            } catch (e: RemoteException) {
                LOGGER.warning(e)
            }

            eventsStorage.putEvent(eventName, outParams, tracker)
        } catch (e: Throwable) {
            LOGGER.error(e)
        }
    }

    suspend fun performUpload() {
        mutex.withLock {
            for (trackerKey in trackers.keys) {
                val allEvents = eventsStorage.loadItems(trackerKey)
                uploadForTracker(trackerKey, allEvents)
            }
        }
    }

    private suspend fun uploadForTracker(tracker: String, eventData: List<JsonEvent>) {
        val data = trackers[tracker] ?: return
        val uploadIds = mutableListOf<String>()
        // The transport fills uploadIds; on false nothing is deleted and the events stay stored.
        if (!data.transport.upload(uploadIds, eventData)) {
            return
        }

        uploadIds.forEach { eventsStorage.delete(it) }
    }
}
