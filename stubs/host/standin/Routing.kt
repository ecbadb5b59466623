// Part of the stand-in servers (test and example side only): sends the app's requests to fixed
// https hosts to the stand-ins on loopback, so that the URLs in the app's code stay unchanged.
package standin

import java.net.URL
import java.net.URLConnection
import java.net.URLStreamHandler

object Routing {
    /**
     * Routes https://HOST/PATH?Q to http://127.0.0.1:PORT/HOST/PATH?Q for the hosts given. The
     * factory can be set once per JVM, and tests may run in several class loaders, so the port and
     * hosts are kept in System properties that the one factory reads.
     */
    fun install(hosts: List<String>, port: Int) {
        System.setProperty("standin.port", port.toString())
        System.setProperty("standin.hosts", hosts.joinToString(","))
        // The JDK throws on a second factory, so later calls only update the properties.
        if (System.getProperty("standin.routed") != null) return
        // Made before the factory is set, so it keeps the JDK's own https handler
        val jdkHttps = URL("https://localhost/")
        URL.setURLStreamHandlerFactory { protocol ->
            if (protocol != "https") null else object : URLStreamHandler() {
                override fun openConnection(u: URL): URLConnection =
                    if (u.host in System.getProperty("standin.hosts").split(","))
                        URL("http://127.0.0.1:${System.getProperty("standin.port")}/${u.host}${u.file}").openConnection()
                    else URL(jdkHttps, u.toString()).openConnection()
            }
        }
        System.setProperty("standin.routed", "true")
    }
}
