/*
 * Drives StreamProxyModule through its bridge methods against a local HttpServer origin and
 * records every promise call in calls. setUp builds the module through StreamProxyPackage and
 * starts origin handlers for whole and ranged video, a chunked live body, a redirect to an HLS
 * playlist, and a stream that stalls until a latch opens. Each test starts the proxy on fixed port
 * 18765 and fetches origin paths through its /proxy?url= endpoint. tearDown stops the module
 * before releasing the stalled handler and stopping the origin.
 */
package com.cybenia.proiptv

import com.facebook.react.bridge.BridgeReactContext
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.net.ConnectException
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.ServerSocket
import java.net.Socket
import java.net.URL
import java.net.URLEncoder
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class StreamProxyModuleTest {

    private val calls = mutableListOf<Pair<String, List<Any?>>>()
    private val promise = recordingPromise { method, args -> calls += method to args }
    private lateinit var module: StreamProxyModule
    private lateinit var origin: HttpServer
    private val originUserAgents = mutableListOf<String?>()
    /**
     * Opened in tearDown so the /slow handler returns, or after its own 60-second wait.
     */
    private val releaseSlow = CountDownLatch(1)
    /**
     * Counted down once /slow has begun, so the busy test knows the proxy is holding an upstream
     * open.
     */
    private val slowEntered = CountDownLatch(1)
    /**
     * Each byte is its index mod 251, so the bytes vary with position and a shifted or truncated
     * relay fails contentEquals.
     */
    private val videoBytes = ByteArray(200_000) { (it % 251).toByte() }

    @Before
    fun setUp() {
        module = StreamProxyPackage().createNativeModules(BridgeReactContext(RuntimeEnvironment.getApplication()))
            .single() as StreamProxyModule
        // Port 0 lets the system pick a free port, which proxied reads back from origin.address.
        origin = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // A cached pool keeps the blocked /slow handler from stalling other origin requests.
        origin.executor = Executors.newCachedThreadPool()
        origin.createContext("/video") { ex ->
            originUserAgents += ex.requestHeaders.getFirst("User-Agent")
            ex.responseHeaders.add("Content-Type", "video/mp2t")
            val range = ex.requestHeaders.getFirst("Range")
            if (range == null) {
                ex.send(200, videoBytes)
            } else {
                // The origin ignores the requested bounds and always answers with bytes 100 to 199
                // of the 200,000.
                ex.responseHeaders.add("Content-Range", "bytes 100-199/${videoBytes.size}")
                ex.send(206, videoBytes.copyOfRange(100, 200))
            }
        }
        origin.createContext("/live") { ex ->
            ex.sendResponseHeaders(200, 0) // chunked
            ex.responseBody.use { it.write(videoBytes) }
        }
        origin.createContext("/old/index.m3u8") { ex ->
            ex.responseHeaders.add("Location", "/hls/index.m3u8")
            ex.send(302, ByteArray(0))
        }
        origin.createContext("/hls/index.m3u8") { ex ->
            ex.responseHeaders.add("Content-Type", "application/x-mpegURL")
            ex.send(200, PLAYLIST.toByteArray())
        }
        origin.createContext("/slow") { ex ->
            slowEntered.countDown()
            ex.sendResponseHeaders(200, 0)
            ex.responseBody.write(1)
            ex.responseBody.flush()
            // Holds the connection open after one byte, so the proxy's upstream read stalls.
            releaseSlow.await(60, TimeUnit.SECONDS)
            ex.close()
        }
        origin.start()
    }

    @After
    fun tearDown() {
        // Stops the proxy so the next test can bind 18765 again; the null promise is passed
        // because no result is checked.
        module.stop(null)
        releaseSlow.countDown()
        origin.stop(0)
    }

    @Test
    fun reactNativeFindsTheModuleByName() {
        val modules = StreamProxyPackage().createNativeModules(BridgeReactContext(RuntimeEnvironment.getApplication()))
        assertEquals(listOf("StreamProxy"), modules.map { it.name })
    }

    @Test
    fun getLocalIpResolvesALanOrLoopbackAddress() {
        module.getLocalIp(promise)
        val (method, args) = calls.single()
        assertEquals("resolve", method)
        assertTrue(args.single() as String, (args.single() as String).matches(LOCAL_IP))
    }

    @Test
    fun startResolvesTheBaseUrlAndListens() {
        module.getLocalIp(promise)
        module.start(promise)
        assertEquals("resolve" to listOf("http://${calls[0].second.single()}:18765"), calls[1])
        Socket("127.0.0.1", 18765).close()
    }

    @Test
    fun startRejectsWhenThePortIsTaken() {
        // The port is held only while start runs, so start must fail with the port already bound.
        ServerSocket(18765).use {
            module.start(promise)
        }
        val (method, args) = calls.single()
        assertEquals("reject", method)
        assertEquals("PROXY_START_ERROR", args.first())
    }

    @Test
    fun stopClosesTheListenerAndResolvesNull() {
        module.start(promise)
        calls.clear()
        module.stop(promise)
        assertEquals("resolve" to listOf<Any?>(null), calls.single())
        try {
            Socket("127.0.0.1", 18765).close()
            // Only ConnectException is caught, so this AssertionError fails the test if the
            // connect succeeds.
            throw AssertionError("proxy still listens")
        } catch (_: ConnectException) {
        }
    }

    @Test
    fun relaysAStreamWithRangeAndVlcUserAgent() {
        module.start(promise)

        val whole = get(proxied("/video"))
        assertEquals(200, whole.responseCode)
        assertEquals("video/mp2t", whole.contentType)
        assertEquals("*", whole.getHeaderField("Access-Control-Allow-Origin"))
        assertTrue(videoBytes.contentEquals(whole.inputStream.readBytes()))
        // The origin must see the VLC agent even though HttpURLConnection sent its own default
        // User-Agent.
        assertEquals("VLC/3.0.18 LibVLC/3.0.18", originUserAgents.single())

        // The Range header must reach the origin, and its 206 status, length and Content-Range
        // must come back unchanged.
        val part = get(proxied("/video"), "Range" to "bytes=100-199")
        assertEquals(206, part.responseCode)
        assertEquals("100", part.getHeaderField("Content-Length"))
        assertEquals("bytes 100-199/${videoBytes.size}", part.getHeaderField("Content-Range"))
        assertTrue(videoBytes.copyOfRange(100, 200).contentEquals(part.inputStream.readBytes()))

        // An origin body with no Content-Length must still be relayed in full.
        val chunked = get(proxied("/live"))
        assertEquals(200, chunked.responseCode)
        assertTrue(videoBytes.contentEquals(chunked.inputStream.readBytes()))
    }

    @Test
    fun rewritesPlaylistAgainstTheUrlAfterRedirects() {
        module.start(promise)
        // The base is the URL after the redirect, so key.bin and seg1.ts must resolve under /hls/,
        // not /old/.
        val hls = "http://127.0.0.1:${origin.address.port}/hls/"
        fun via(url: String) = "/proxy?url=${URLEncoder.encode(url, "UTF-8")}"

        val response = get(proxied("/old/index.m3u8"))
        assertEquals(200, response.responseCode)
        // The proxy must replace the origin's application/x-mpegURL with this type.
        assertEquals("application/vnd.apple.mpegurl", response.contentType)
        assertEquals(
            """
            #EXTM3U
            #EXT-X-KEY:METHOD=AES-128,URI="${via(hls + "key.bin")}"
            #EXT-X-MAP:URI="${via("http://cdn.example/init.mp4")}"

            #EXTINF:6.0,
            ${via(hls + "seg1.ts")}
            #EXTINF:6.0,
            ${via("https://cdn.example/seg2.ts")}
            """.trimIndent(),
            response.inputStream.readBytes().decodeToString(),
        )
    }

    @Test
    fun answers400WithoutTargetUrl() {
        module.start(promise)
        val response = get("http://127.0.0.1:18765/proxy")
        assertEquals(400, response.responseCode)
        assertEquals("Missing target URL", response.errorStream.readBytes().decodeToString())
    }

    @Test
    fun answers503WhileAnotherUpstreamIsOpen() {
        module.start(promise)
        // The long read timeout lets the body read below outlast the proxy's stalled upstream.
        val first = get(proxied("/slow")).apply { readTimeout = 45_000 }
        assertEquals(200, first.responseCode)
        assertTrue(slowEntered.await(5, TimeUnit.SECONDS))

        val startedAt = System.nanoTime()
        val second = get(proxied("/video"))
        assertEquals(503, second.responseCode)
        assertEquals("Proxy busy", second.errorStream.readBytes().decodeToString())
        // The proxy must wait about five seconds for the first upstream to free up before
        // answering 503, and must never contact the origin for the second request.
        assertTrue(System.nanoTime() - startedAt >= TimeUnit.MILLISECONDS.toNanos(4_900))
        assertTrue(originUserAgents.isEmpty())

        // The stalled origin times out, which frees the proxy
        assertEquals(1, first.inputStream.readBytes().size)
        assertEquals(200, get(proxied("/video")).responseCode)
    }

    /**
     * Percent-encodes the full origin URL into the url query parameter, so its colons and slashes
     * survive as one value.
     */
    private fun proxied(path: String) =
        "http://127.0.0.1:18765/proxy?url=" + URLEncoder.encode("http://127.0.0.1:${origin.address.port}$path", "UTF-8")

    private fun get(url: String, vararg headers: Pair<String, String>): HttpURLConnection =
        (URL(url).openConnection(Proxy.NO_PROXY) as HttpURLConnection).apply {
            connectTimeout = 10_000
            readTimeout = 10_000
            // Closing after each request keeps a kept-alive socket from carrying into the next
            // request.
            setRequestProperty("Connection", "close")
            headers.forEach { (name, value) -> setRequestProperty(name, value) }
        }

    private fun HttpExchange.send(code: Int, body: ByteArray) {
        // For sendResponseHeaders, -1 means no body at all, since 0 would start a chunked one.
        sendResponseHeaders(code, if (body.isEmpty()) -1 else body.size.toLong())
        responseBody.use { it.write(body) }
    }

    private companion object {
        val LOCAL_IP = Regex("""(192\.168|10\.\d+|172\.(1[6-9]|2\d|3[01]))\.\d+\.\d+|127\.0\.0\.1""")
        /**
         * Mixes relative and absolute URIs in tag attributes and segment lines, plus a blank line
         * the rewrite must keep.
         */
        val PLAYLIST = """
            #EXTM3U
            #EXT-X-KEY:METHOD=AES-128,URI="key.bin"
            #EXT-X-MAP:URI="http://cdn.example/init.mp4"

            #EXTINF:6.0,
            seg1.ts
            #EXTINF:6.0,
            https://cdn.example/seg2.ts
        """.trimIndent()
    }
}
