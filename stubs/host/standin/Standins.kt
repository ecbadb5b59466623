// The stand-in servers (test and example side only): the app's server, Google's and Microsoft's
// endpoints, served on loopback by small working replacements that keep what they are sent.
package standin

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.Executors
import prcj.common.Appl

class Standins {
    val app = AppServer()
    val google = GoogleServer()
    val microsoft = MicrosoftServer()
    /**
     * Port 0 takes a free port, read back from server.address.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    init {
        server.createContext("/app/", app)
        for (host in google.hosts) server.createContext("/$host/", google)
        for (host in microsoft.hosts) server.createContext("/$host/", microsoft)
        server.executor = Executors.newCachedThreadPool()
        server.start()
        Routing.install(google.hosts + microsoft.hosts, server.address.port)
    }

    /** Points the app at the app server stand-in (Appl.serverUrl is read from resources at start). */
    fun pointApp() {
        Appl.serverUrl = "http://127.0.0.1:${server.address.port}/app/"
    }

    fun stop() = server.stop(0)
}
