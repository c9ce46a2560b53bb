// Stand-in for the school's web site, https://www.gymnasium-weilheim.de, which no machine here
// reaches: an HTTP server on 127.0.0.1 that serves the files its caller puts in `folder` (a path
// that names a folder serves its index.html). start() routes the JVM's https requests for that
// host to it; the app's URLs stay as written. A test makes it a slow network with `slow`: each answer
// waits until the latch is counted down (5 s at most).
package stubs

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.io.InputStream
import java.net.InetSocketAddress
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLConnection
import java.net.URLStreamHandler
import java.nio.file.Files
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

object Site {
    const val HOST = "www.gymnasium-weilheim.de"
    val folder: File = Files.createTempDirectory("site").toFile()
    private var address: String? = null
    @Volatile var slow = CountDownLatch(0)

    fun start() {
        if (address != null) return
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { exchange ->
            slow.await(5, TimeUnit.SECONDS)
            var file = File(folder, exchange.requestURI.path)
            if (file.isDirectory) file = File(file, "index.html")
            if (file.isFile) {
                exchange.responseHeaders.add("Content-Type", if (file.name.endsWith(".pdf")) "application/pdf" else "text/html; charset=UTF-8")
                exchange.sendResponseHeaders(200, file.length())
                exchange.responseBody.use { it.write(file.readBytes()) }
            } else {
                exchange.sendResponseHeaders(404, -1)
            }
            exchange.close()
        }
        server.start()
        address = "http://127.0.0.1:${server.address.port}"
        val https = URL("https://localhost/") // keeps the JDK's own https handler, made before the factory is set
        URL.setURLStreamHandlerFactory { protocol ->
            if (protocol != "https") null else object : URLStreamHandler() {
                override fun openConnection(url: URL): URLConnection =
                    if (url.host == HOST) Connection(url) else URL(https, url.toString()).openConnection()
            }
        }
    }

    /** A request for the school's host, answered by the server; it keeps the URL that was asked for. */
    private class Connection(url: URL) : HttpURLConnection(url) {
        private val served = URL("$address${url.file}").openConnection() as HttpURLConnection
        override fun connect() = served.connect()
        override fun disconnect() = served.disconnect()
        override fun usingProxy() = false
        override fun getInputStream(): InputStream = served.inputStream
        override fun getErrorStream(): InputStream? = served.errorStream
        override fun getHeaderField(n: Int): String? = served.getHeaderField(n)
        override fun getHeaderFieldKey(n: Int): String? = served.getHeaderFieldKey(n)
        override fun getHeaderField(name: String): String? = served.getHeaderField(name)
    }
}
