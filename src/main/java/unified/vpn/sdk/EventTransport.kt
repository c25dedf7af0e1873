/*
 * Uploads a batch of stored events as one JSON array over HTTP POST. The URL comes from the
 * ReportUrlProvider in DepsLocator, and that provider is told whether each attempt succeeded.
 */
package unified.vpn.sdk

import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

interface EventTransport {
    /**
     * On success the ids of all sent events are appended to uploadIds.
     */
    suspend fun upload(uploadIds: MutableList<String>, events: List<JsonEvent>): Boolean
}

class HttpTransport : EventTransport {
    override suspend fun upload(uploadIds: MutableList<String>, events: List<JsonEvent>): Boolean {
        val urlProvider = DepsLocator.instance().provide(ReportUrlProvider::class.java)
        val url = urlProvider.provide()
        // With no URL or no events there is no request and no report.
        if (url == null || events.isEmpty()) return false
        return withContext(Dispatchers.IO) {
            try {
                val connection = URL(url).openConnection() as HttpURLConnection
                connection.requestMethod = "POST"
                connection.doOutput = true
                // Event JSON strings are joined verbatim, e.g. {a} and {b} become [{a},{b}].
                connection.outputStream.use { it.write(events.joinToString(",", "[", "]") { e -> e.json }.toByteArray()) }
                // Any status other than 200 throws here, so the catch reports failure with the
                // status in the message.
                check(connection.responseCode == HttpURLConnection.HTTP_OK) { "HTTP ${connection.responseCode}" }
                events.mapTo(uploadIds) { it.id }
                urlProvider.reportUrl(url, true)
                true
            } catch (e: Exception) {
                urlProvider.reportUrl(url, false, e)
                false
            }
        }
    }
}
