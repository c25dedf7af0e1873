/*
 * Persists tracked events in a private SharedPreferences file, one JSON string per key. Each key
 * is the tracker name, a colon and a random UUID. Events are read back per tracker as id/JSON
 * pairs and deleted one key at a time.
 */
package unified.vpn.sdk

import android.content.Context
import android.os.Bundle
import java.util.UUID
import org.json.JSONObject

fun interface TimeProvider {
    fun currentTimeMillis(): Long

    companion object {
        val DEFAULT = TimeProvider { System.currentTimeMillis() }
    }
}

class JsonEvent(val id: String, val json: String)

class EventsStorage(context: Context, private val timeProvider: TimeProvider) {
    private val prefs = context.getSharedPreferences("ucr_events", Context.MODE_PRIVATE)

    @Suppress("DEPRECATION")
    fun putEvent(name: String, params: Bundle, tracker: String) {
        val json = JSONObject()
            .put("name", name)
            .put("time", timeProvider.currentTimeMillis())
            .put("properties", JSONObject(params.keySet().associateWith { params.get(it) }))
        prefs.edit().putString("$tracker:${UUID.randomUUID()}", json.toString()).apply()
    }

    fun loadItems(tracker: String) = prefs.all
        .filterKeys { it.substringBeforeLast(':') == tracker }
        .map { JsonEvent(it.key, it.value as String) }

    fun delete(id: String) = prefs.edit().remove(id).apply()
}
