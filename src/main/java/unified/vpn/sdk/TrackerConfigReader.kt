/*
 * Builds per-tracker settings from the ucr_trackers.json class-path resource. Gson parses it into
 * a map from tracker name to class names. Each name is instantiated reflectively into a list of
 * collectors and one transport.
 */
package unified.vpn.sdk

import android.content.Context
import com.anchorfree.toolkit.clz.ClassInflator
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

class TrackerData(val collectors: List<EventCollector>, val transport: EventTransport)

class ResourceReader {
    /**
     * If the resource is missing, getResourceAsStream gives null and this call throws.
     */
    fun read(context: Context, name: String) =
        context.classLoader.getResourceAsStream(name).bufferedReader().use { it.readText() }
}

class TrackerConfigReader(
    private val context: Context,
    private val gson: Gson,
    private val resourceReader: ResourceReader,
    private val classInflator: ClassInflator
) {
    /**
     * Gson fills these fields reflectively from each tracker's JSON object.
     */
    private class Entry(val transport: String, val collectors: List<String>)

    /**
     * The callback runs once, synchronously, before read returns.
     */
    fun read(callback: (Map<String, TrackerData>) -> Unit) {
        val config = gson.fromJson(resourceReader.read(context, "ucr_trackers.json"), object : TypeToken<Map<String, Entry>>() {})
        callback(config.mapValues { (_, entry) ->
            TrackerData(entry.collectors.map { classInflator.inflateClass(it) }, classInflator.inflateClass(entry.transport))
        })
    }
}
