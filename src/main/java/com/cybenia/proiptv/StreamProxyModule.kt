/*
 * Runs a small HTTP proxy for the React Native side on a fixed port, so a player on the local
 * network can fetch origin streams through the phone. start opens the server socket and hands the
 * blocking accept loop to a thread pool. Each accepted socket gets its own task: handleClient
 * reads the target from the `url` query value, reads the headers, waits for the single upstream
 * slot, and then either rewrites a playlist so its URIs point back at `/proxy` or copies the body
 * through unchanged. running, serverSocket and activeUpstream are shared across threads, and stop
 * clears all three.
 */
package com.cybenia.proiptv

import android.util.Log
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.Inet4Address
import java.net.NetworkInterface
import java.net.ServerSocket
import java.net.Socket
import java.net.URL
import java.net.URLDecoder
import java.net.URLEncoder
import java.util.concurrent.Executors

/**
 * Lightweight local HTTP proxy reachable through the phone's local IP.
 *
 * Requests carry the origin URL in a `?url=` query parameter; the proxy fetches
 * it and relays the response, rewriting HLS playlists so that segment and key
 * requests come back through the proxy as well.
 *
 *   Player  ──(local network)──►  Proxy (phone:18765)  ──►  Origin
 */
class StreamProxyModule(reactContext: ReactApplicationContext)
    : ReactContextBaseJavaModule(reactContext) {

    /**
     * The JavaScript side reaches this module under this name.
     */
    override fun getName() = "StreamProxy"

    companion object {
        private const val TAG = "ProIPTVCastDebug"
        /**
         * The port is fixed, so start rejects its promise when another socket already holds it.
         */
        private const val PROXY_PORT = 18765
    }

    /**
     * The accept loop reads this on a pool thread, and stop sets it false to end that loop.
     */
    private var running = false
    /**
     * A cached pool gives the accept loop and every client its own thread, so a long stream never
     * delays new accepts.
     */
    private val executor = Executors.newCachedThreadPool()
    private var serverSocket: ServerSocket? = null
    /**
     * Only one origin connection may be open at a time. It is set only through claimUpstream and
     * cleared by the owning handler's finally block or by stop. It is volatile because stop and
     * the handlers read it without the lock.
     */
    @Volatile
    private var activeUpstream: HttpURLConnection? = null
    private val FORWARD_HEADERS = setOf(
        "content-type",
        "content-length",
        "transfer-encoding",
        "accept-ranges",
        "content-range",
        "cache-control",
    )

    @ReactMethod
    fun getLocalIp(promise: Promise) {
        promise.resolve(findLocalIp())
    }

    @ReactMethod
    fun start(promise: Promise) {
        try {
            // Closing any earlier socket first lets start be called again, since binding a second
            // socket to the same port would throw.
            stop(null) // ensure clean state
            serverSocket = ServerSocket(PROXY_PORT)
            running = true

            executor.submit { acceptLoop() }

            val ip = findLocalIp()
            Log.i(TAG, "proxy.start ok base=http://$ip:$PROXY_PORT")
            // Clients build requests as this base plus "/proxy?url=" and the encoded origin URL,
            // matching the links rewritePlaylist emits.
            promise.resolve("http://$ip:$PROXY_PORT")
        } catch (e: Exception) {
            Log.e(TAG, "proxy.start failed ${e.javaClass.simpleName}: ${e.message}", e)
            promise.reject("PROXY_START_ERROR", e.message)
        }
    }

    @ReactMethod
    fun stop(promise: Promise?) {
        running = false
        // Disconnecting ends the transfer currently being relayed for a player.
        activeUpstream?.disconnect()
        activeUpstream = null
        // Closing the socket makes a blocked accept throw, and the accept loop takes that as its
        // signal to exit.
        try { serverSocket?.close() } catch (_: Exception) {}
        serverSocket = null
        Log.i(TAG, "proxy.stop")
        promise?.resolve(null)
    }

    // ── HTTP proxy core ───────────────────────────────────────────────────────

    private fun acceptLoop() {
        while (running && serverSocket != null) {
            try {
                val client = serverSocket!!.accept() ?: break
                executor.submit { handleClient(client) }
            } catch (_: Exception) { break }
        }
    }

    private fun handleClient(client: Socket) {
        var upstream: HttpURLConnection? = null
        var requestId = ""
        try {
            // The 30 s timeout applies while the request line and headers are read from the
            // player.
            client.soTimeout = 30_000
            val reader = BufferedReader(InputStreamReader(client.getInputStream()))
            val output = client.getOutputStream()

            // ── Parse request line ────────────────────────────────────────────
            val requestLine = reader.readLine() ?: return
            // The hex identity hash tags every log line of one request.
            requestId = Integer.toHexString(System.identityHashCode(client))
            // For example, "GET /proxy?url=http%3A%2F%2Fh%2Fa.m3u8 HTTP/1.1" splits into method,
            // path and version. A line with fewer than two parts closes the socket with no reply.
            val parts = requestLine.trim().split(" ")
            if (parts.size < 2) return

            val rawPath = parts[1]
            val targetUrl = extractTargetUrl(rawPath)

            if (targetUrl.isNullOrBlank()) {
                Log.w(TAG, "proxy.request $requestId missing_target rawPath=$rawPath")
                sendError(output, 400, "Missing target URL")
                return
            }

            // ── Parse headers ─────────────────────────────────────────────────
            val headers = mutableMapOf<String, String>()
            // Headers are read up to the blank line or end of stream. Names are lowercased so
            // lookups like "range" match any case. A later duplicate overwrites an earlier one,
            // and lines without a name before the colon are ignored.
            while (true) {
                val line = reader.readLine()
                if (line.isNullOrEmpty()) break
                val colon = line.indexOf(':')
                if (colon > 0) {
                    headers[line.substring(0, colon).lowercase().trim()] =
                        line.substring(colon + 1).trim()
                }
            }
            Log.i(TAG, "proxy.request $requestId method=${parts[0]} target=${redactUrl(targetUrl)} range=${headers["range"] ?: "-"} ua=${headers["user-agent"] ?: "-"}")

            // ── Open upstream connection ──────────────────────────────────────
            val conn = URL(targetUrl).openConnection() as HttpURLConnection
            upstream = conn
            var waitedMs = 0
            // Polls every 100 ms for up to 5 s. A second request arriving while a stream is being
            // relayed therefore waits for that stream to end, or gets a 503.
            while (!claimUpstream(conn) && waitedMs < 5_000) {
                if (waitedMs == 0) {
                    Log.i(TAG, "proxy.wait_active_upstream $requestId target=${redactUrl(targetUrl)}")
                }
                Thread.sleep(100)
                waitedMs += 100
            }
            // The loop ends either by a successful claim or by timing out, and the identity check
            // tells the two apart.
            if (activeUpstream !== conn) {
                Log.w(TAG, "proxy.busy.timeout $requestId target=${redactUrl(targetUrl)} waitedMs=$waitedMs")
                // Another upstream is still active; answer 503.
                sendError(output, 503, "Proxy busy")
                return
            }
            conn.connectTimeout = 15_000
            conn.readTimeout = 30_000
            conn.instanceFollowRedirects = true
            // Present a VLC user agent to the origin
            conn.setRequestProperty(
                "User-Agent",
                "VLC/3.0.18 LibVLC/3.0.18",
            )
            conn.setRequestProperty("Connection", "keep-alive")
            // Forward Range header so seeking works
            headers["range"]?.let { conn.setRequestProperty("Range", it) }

            // Reading the code connects and follows redirects, so conn.url may differ from
            // targetUrl.
            val upstreamCode = conn.responseCode
            val contentType = conn.contentType ?: "application/octet-stream"
            val contentLength = conn.getHeaderField("Content-Length")
            val finalUrl = conn.url.toString()
            Log.i(TAG, "proxy.upstream $requestId code=$upstreamCode type=$contentType len=${contentLength ?: "-"} final=${redactUrl(finalUrl)}")

            // ── Stream response ───────────────────────────────────────────────
            val isPlaylist = contentType.contains("mpegurl", ignoreCase = true)
                          || targetUrl.contains(".m3u8", ignoreCase = true)

            if (isPlaylist) {
                // Read playlist fully and rewrite segment URLs
                val text = (conn.errorStream ?: conn.inputStream).bufferedReader().readText()
                // Relative entries are resolved against the post-redirect URL, not the requested
                // one.
                val rewritten = rewritePlaylist(text, conn.url.toString())
                val rewrittenBytes = rewritten.toByteArray()
                // Counts the non-tag, non-blank lines, for logging only.
                val segmentCount = rewritten.lines().count { line ->
                    val trimmed = line.trim()
                    trimmed.isNotEmpty() && !trimmed.startsWith("#")
                }
                Log.i(TAG, "proxy.playlist $requestId bytes=${rewrittenBytes.size} segments=$segmentCount")
                val response = buildString {
                    append("HTTP/1.1 $upstreamCode OK\r\n")
                    append("Content-Type: application/vnd.apple.mpegurl\r\n")
                    // The length is taken from the rewritten bytes because rewriting changes the
                    // size. Kotlin's toByteArray encodes as UTF-8.
                    append("Content-Length: ${rewrittenBytes.size}\r\n")
                    append("Access-Control-Allow-Origin: *\r\n")
                    append("Connection: close\r\n\r\n")
                }
                output.write(response.toByteArray())
                output.write(rewrittenBytes)
            } else {
                // Write status line + essential headers
                val crange = conn.getHeaderField("Content-Range")
                val statusMsg = conn.responseMessage ?: "OK"

                val head = buildString {
                    append("HTTP/1.1 $upstreamCode $statusMsg\r\n")
                    append("Content-Type: $contentType\r\n")
                    // When the upstream sends no length, Connection: close lets the player read
                    // until the socket closes.
                    contentLength?.let { append("Content-Length: $it\r\n") }
                    crange?.let { append("Content-Range: $it\r\n") }
                    append("Access-Control-Allow-Origin: *\r\n")
                    append("Connection: close\r\n")
                    append("\r\n")
                }
                output.write(head.toByteArray())

                // Pipe the body through unchanged
                val buf = ByteArray(65_536)
                val stream = conn.errorStream ?: conn.inputStream
                var total = 0L
                var n: Int
                while (stream.read(buf).also { n = it } != -1) {
                    output.write(buf, 0, n)
                    output.flush()
                    total += n
                }
                Log.i(TAG, "proxy.stream.done $requestId bytes=$total")
            }
            output.flush()

        } catch (e: Exception) {
            // Any failure ends this request
            Log.w(TAG, "proxy.client.closed ${e.javaClass.simpleName}: ${e.message}")
        } finally {
            // Only the handler holding the slot releases it, so a handler that answered 503 leaves
            // the other request's claim alone.
            upstream?.disconnect()
            if (activeUpstream === upstream) {
                activeUpstream = null
            }
            try { client.close() } catch (_: Exception) {}
        }
    }

    // ── Helpers ───────────────────────────────────────────────────────────────

    /** Extracts the `url` query parameter (up to the next `&`) from the request path. */
    private fun extractTargetUrl(path: String): String? {
        val idx = path.indexOf("?url=")
        if (idx < 0) return null
        var rawUrl = path.substring(idx + 5)
        val ampIdx = rawUrl.indexOf("&")
        if (ampIdx >= 0) {
            rawUrl = rawUrl.substring(0, ampIdx)
        }
        return URLDecoder.decode(rawUrl, "UTF-8")
    }

    private fun redactUrl(url: String): String {
        return url
            .replace(Regex("(username=)[^&]+", RegexOption.IGNORE_CASE), "$1***")
            .replace(Regex("(password=)[^&]+", RegexOption.IGNORE_CASE), "$1***")
            .replace(Regex("/live/[^/]+/[^/]+/", RegexOption.IGNORE_CASE), "/live/***/***/")
            .replace(Regex("/movie/[^/]+/[^/]+/", RegexOption.IGNORE_CASE), "/movie/***/***/")
            .replace(Regex("/series/[^/]+/[^/]+/", RegexOption.IGNORE_CASE), "/series/***/***/")
            .replace(Regex("/timeshift/[^/]+/[^/]+/", RegexOption.IGNORE_CASE), "/timeshift/***/***/")
    }

    /**
     * Rewrites segment/sub-playlist URIs in an m3u8 file so all requests go
     * back through the proxy.
     */
    private fun rewritePlaylist(playlist: String, baseUrl: String): String {
        val base = URL(baseUrl)
        // lines() splits on CR, LF or CRLF, and joining with "\n" keeps a trailing newline as a
        // final empty element.
        return playlist.lines().joinToString("\n") { line ->
            val trimmed = line.trim()
            when {
                // Rewrite URI= inside EXT-X-KEY / EXT-X-MAP lines
                trimmed.startsWith("#EXT-X-KEY", ignoreCase = true) ||
                trimmed.startsWith("#EXT-X-MAP", ignoreCase = true) ->
                    rewriteHlsUriAttribute(line, base)

                // Skip other tag lines and empty lines
                trimmed.startsWith("#") || trimmed.isEmpty() -> line

                // Rewrite plain segment / sub-playlist URLs
                else -> {
                    val segUrl = if (trimmed.startsWith("http://") || trimmed.startsWith("https://"))
                        trimmed
                    else
                        URL(base, trimmed).toString()
                    "/proxy?url=${URLEncoder.encode(segUrl, "UTF-8")}"
                }
            }
        }
    }

    private fun rewriteHlsUriAttribute(line: String, base: URL): String {
        // Replaces every quoted URI attribute on the line and leaves the other attributes as they
        // are. For example, URI="key.bin" becomes
        // URI="/proxy?url=http%3A%2F%2Fh%2Flive%2Fa%2Fkey.bin".
        return line.replace(Regex("URI=\"([^\"]+)\"", RegexOption.IGNORE_CASE)) { match ->
            val raw = match.groupValues[1]
            val absUrl = if (raw.startsWith("http://") || raw.startsWith("https://")) raw else URL(base, raw).toString()
            "URI=\"/proxy?url=${URLEncoder.encode(absUrl, "UTF-8")}\""
        }
    }

    /** Makes [conn] the active upstream unless another one is open; true when [conn] holds it. */
    @Synchronized
    private fun claimUpstream(conn: HttpURLConnection): Boolean {
        // Synchronized so that two handlers cannot both see null and both claim the slot.
        if (activeUpstream == null) activeUpstream = conn
        return activeUpstream === conn
    }

    private fun sendError(out: OutputStream, code: Int, msg: String) {
        val body = msg.toByteArray()
        // The message serves as both reason phrase and body. The caller then returns, and its
        // finally block closes the socket.
        out.write("HTTP/1.1 $code $msg\r\nContent-Length: ${body.size}\r\n\r\n".toByteArray())
        out.write(body)
        out.flush()
    }

    /**
     * Returns the first private IPv4 address (10.x, 172.16–31.x or 192.168.x) on an up,
     * non-loopback interface. When several qualify, the order the OS lists interfaces decides.
     */
    private fun findLocalIp(): String {
        try {
            val ifaces = NetworkInterface.getNetworkInterfaces()
            for (iface in ifaces) {
                if (!iface.isUp || iface.isLoopback) continue
                for (addr in iface.inetAddresses) {
                    if (addr is Inet4Address && !addr.isLoopbackAddress) {
                        val ip = addr.hostAddress
                        if (ip?.startsWith("192.168.") == true ||
                            ip?.startsWith("10.") == true ||
                            ip?.matches(Regex("172\\.(1[6-9]|2\\d|3[01])\\..*")) == true) return ip
                    }
                }
            }
        } catch (_: Exception) {}
        // Players on other devices cannot reach this loopback fallback.
        return "127.0.0.1"
    }
}
