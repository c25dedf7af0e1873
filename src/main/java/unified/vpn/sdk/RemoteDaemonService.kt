/*
 * On creation it registers the Gson, ResourceReader and ReportUrlProvider singletons in
 * DepsLocator before any daemon starts. On destruction it stops the daemons before the service
 * goes down. Messages reach a daemon through sendMessageToDaemon, which matches them by id.
 */
package unified.vpn.sdk

import android.app.Service
import android.content.Intent
import android.os.Binder
import android.os.Bundle
import com.google.gson.Gson

/** Hosts the daemons; an app bound in the same process gets it from [LocalBinder]. */
class RemoteDaemonService : Service() {
    private val daemons = listOf<Daemon>(UcrDaemon())

    inner class LocalBinder : Binder() {
        val service get() = this@RemoteDaemonService
    }

    override fun onCreate() {
        super.onCreate()
        with(DepsLocator.instance()) {
            registerSingleton(Gson::class.java, Gson())
            registerSingleton(ResourceReader::class.java, ResourceReader())
            // A later registration replaces this EMPTY provider, as the tests do.
            registerSingleton(ReportUrlProvider::class.java, ReportUrlProvider.EMPTY)
        }
        daemons.forEach { it.start(this) }
    }

    override fun onDestroy() {
        daemons.forEach { it.stop() }
        super.onDestroy()
    }

    override fun onBind(intent: Intent) = LocalBinder()

    fun sendMessageToDaemon(daemonId: Int, args: Bundle, callback: DaemonCallback) {
        // first throws NoSuchElementException if no daemon has this id.
        daemons.first { it.id == daemonId }.handleMessage(this, args, callback)
    }
}
