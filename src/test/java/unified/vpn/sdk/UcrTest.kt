/*
 * Robolectric tests drive UcrTracker against a created RemoteDaemonService. The test class acts as
 * both tracker listener and ReportUrlProvider, collecting tracked Bundles and upload outcomes in
 * blocking queues polled with timeouts. One test covers storage by tracker name and tracking after
 * the service is destroyed. The other uses a loopback HTTP server that fails the first request,
 * then checks that a network-available callback leads to a successful upload that empties storage.
 */
package unified.vpn.sdk

import android.net.ConnectivityManager
import android.os.Bundle
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.Semaphore
import java.util.concurrent.TimeUnit.SECONDS
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork

@RunWith(RobolectricTestRunner::class)
class UcrTest : UcrTracker.TrackerListener, ReportUrlProvider {
    /**
     * onCreate runs here and registers the DepsLocator singletons the tests read.
     */
    private val service = Robolectric.buildService(RemoteDaemonService::class.java).create()
    private val tracked = LinkedBlockingQueue<Bundle>()
    private val reports = LinkedBlockingQueue<Boolean>()
    /**
     * Only uploading sets this; provide reads it, so provide works only in that test.
     */
    private lateinit var server: HttpServer

    override fun onEventTracked(bundle: Bundle) {
        tracked.add(bundle)
    }

    /**
     * The port is the ephemeral one chosen when the server was created.
     */
    override fun provide() = "http://127.0.0.1:${server.address.port}/"

    override fun reportUrl(url: String, success: Boolean, exception: Exception?) {
        reports.add(success)
    }

    /**
     * Reads stored events straight from the EventsStorage singleton; the tracker name defaults to
     * "default".
     */
    private fun stored(tracker: String = "default") =
        DepsLocator.instance().provide(EventsStorage::class.java).loadItems(tracker).map { it.json }

    @Test
    fun tracking() {
        val tracker = UcrTracker.getInstance("tracking", service.get())
        // No tracker name is given, so stored() with its default later finds this event.
        tracker.track("map", mapOf("k" to "v"), this)
        assertEquals("v", tracked.poll(9, SECONDS)!!.getString("k"))
        // Per the later assertion, this event is tracked but not stored under "unknown".
        tracker.track("bundle", Bundle().apply { putString("k", "b") }, "unknown", this)
        assertEquals("b", tracked.poll(9, SECONDS)!!.getString("k"))
        service.destroy()
        tracker.track("stopped", this)
        // After destroy the listener still gets a callback, but with an empty bundle.
        assertTrue(tracked.poll(9, SECONDS)!!.isEmpty)
        assertTrue(stored("unknown").isEmpty())
        // Exactly one default event is stored, holding the property and org.robolectric.default,
        // Robolectric's test package name.
        assertTrue(stored().single().run { contains("\"k\":\"v\"") && contains("org.robolectric.default") })
    }

    @Test
    fun uploading() {
        val bodies = LinkedBlockingQueue<String>()
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") {
            bodies.add(String(it.requestBody.readAllBytes()))
            // The first request gets 500 and later ones get 200, so the first upload fails and the
            // retry succeeds.
            it.sendResponseHeaders(if (bodies.size == 1) 500 else 200, -1)
            it.close()
        }
        server.start()
        // Replaces the EMPTY provider from onCreate, so uploads go to the local server.
        DepsLocator.instance().registerSingleton(ReportUrlProvider::class.java, this)
        UcrTracker.getInstance("uploading", service.get()).track("connect", this)
        tracked.poll(9, SECONDS)
        // No timeout: the failure report must already be queued once tracking has called back.
        assertEquals(false, reports.poll())
        assertEquals(1, stored().size)
        // Simulates network availability by invoking every registered network callback, Ucr's
        // upload trigger.
        shadowOf(service.get().getSystemService(ConnectivityManager::class.java)).networkCallbacks.forEach { it.onAvailable(ShadowNetwork.newInstance(1)) }
        assertEquals(true, reports.poll(9, SECONDS))
        // Deletion can lag the report, so storage is polled up to 99 times, 50 ms apart, about 5
        // seconds in all.
        for (i in 1..99) if (stored().isNotEmpty()) Thread.sleep(50)
        assertEquals(listOf<String>(), stored())
        // The last body is the successful retry carrying the connect event.
        assertTrue(bodies.last().contains("\"name\":\"connect\""))
        server.stop(0)
    }
}

/**
 * Manual runner: ucr.url gives the upload URL and ucr.events gives comma-separated event names.
 */
@RunWith(RobolectricTestRunner::class)
class UcrExample : UcrTracker.TrackerListener, ReportUrlProvider {
    private val done = Semaphore(0)

    /**
     * An unset property gives null, so the transport sends nothing.
     */
    override fun provide(): String? = System.getProperty("ucr.url")

    override fun reportUrl(url: String, success: Boolean, exception: Exception?) =
        println("upload to $url: ${exception ?: "sent"}")

    override fun onEventTracked(bundle: Bundle) = println("tracked: $bundle").also { done.release() }

    @Test
    fun run() {
        val service = Robolectric.buildService(RemoteDaemonService::class.java).create().get()
        DepsLocator.instance().registerSingleton(ReportUrlProvider::class.java, this)
        val events = System.getProperty("ucr.events").split(",")
        events.forEach { UcrTracker.getInstance("example", service).track(it, mapOf("source" to "example"), this) }
        // Waits up to 30 seconds for one listener callback per event.
        done.tryAcquire(events.size, 30, SECONDS)
    }
}
