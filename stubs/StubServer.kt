/*
 * Stand-in for the servers that the code names and that can't be reached here: the radio streams
 * (cast.example), the covers (covers.example), the iTunes Search API (itunes.apple.com), the
 * widget page (player-widget.mixcloud.com) and its stream host (audio.mixcloud.stream). One HTTPS
 * server on 127.0.0.1:443; the JVM reaches it through the hosts file and trust store in stubs/
 * (-Djdk.net.hosts.file, -Djavax.net.ssl.trustStore), so the code keeps its URLs.
 */
package com.calteto.nynashamn.stubs

import java.io.File
import java.io.OutputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.URI
import java.net.URLDecoder
import java.security.KeyStore
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.json.JSONArray
import org.json.JSONObject

object StubServer {
  private val dir = File(System.getProperty("stubs.dir", "stubs"))
  private const val META_INTERVAL = 32000
  private var server: ServerSocket? = null

  @Synchronized fun start() {
    if (server != null) return
    val password = "stubpass".toCharArray()
    val keys = KeyStore.getInstance("PKCS12").apply { File(dir, "server.p12").inputStream().use { load(it, password) } }
    val ssl = SSLContext.getInstance("TLS").apply {
      init(KeyManagerFactory.getInstance("SunX509").apply { init(keys, password) }.keyManagers, null, null)
    }
    val socket = ssl.serverSocketFactory.createServerSocket(443, 50, InetAddress.getByName("127.0.0.1"))
    server = socket
    val pool = Executors.newCachedThreadPool { Thread(it).apply { isDaemon = true } }
    pool.execute { while (true) socket.accept().let { client -> pool.execute { runCatching { client.use(::handle) } } } }
  }

  /** One request a connection: the request line and headers are read, the answer ends it. */
  private class Exchange(val headers: Map<String, String>, val out: OutputStream)

  private fun handle(client: Socket) {
    val input = client.getInputStream().bufferedReader(Charsets.ISO_8859_1)
    val target = URI(input.readLine()?.split(' ')?.getOrNull(1) ?: return)
    val headers = generateSequence { input.readLine()?.takeIf { it.isNotEmpty() } }
        .associate { it.substringBefore(':').trim().lowercase() to it.substringAfter(':').trim() }
    val ex = Exchange(headers, client.getOutputStream().buffered())
    val host = headers["host"].orEmpty().substringBefore(':')
    val path = target.path
    val query = target.rawQuery.orEmpty().split('&').associate { it.substringBefore('=') to it.substringAfter('=', "") }
    when {
      host == "cast.example" && path.endsWith("/stream") -> radio(ex)
      host == "covers.example" -> File(dir, path.substringAfterLast('/')).takeIf { it.isFile }
          ?.let { send(ex, 200, if (it.extension == "png") "image/png" else "application/json", it.readBytes()) }
          ?: send(ex, 404, "text/plain", byteArrayOf())
      host == "itunes.apple.com" && path == "/search" -> search(ex, query)
      host == "player-widget.mixcloud.com" && path.startsWith("/widget/iframe") -> widget(ex, URLDecoder.decode(query["feed"].orEmpty(), "UTF-8"))
      host == "audio.mixcloud.stream" -> episode(ex, path)
      else -> send(ex, 404, "text/plain", byteArrayOf())
    }
    ex.out.flush()
  }

  private fun head(ex: Exchange, status: Int, type: String, vararg extra: String) {
    val lines = listOf("HTTP/1.1 $status ${if (status == 200) "OK" else "Not Found"}", "Content-Type: $type", "Connection: close") + extra
    ex.out.write((lines.joinToString("\r\n") + "\r\n\r\n").toByteArray())
  }

  private fun send(ex: Exchange, status: Int, type: String, body: ByteArray) {
    head(ex, status, type, "Content-Length: ${body.size}")
    ex.out.write(body)
  }

  /** MPEG-1 Layer III frames, 128 kbit/s, 44.1 kHz, mono, all zero data: silence. */
  private val frame = ByteArray(417).apply { this[0] = 0xFF.toByte(); this[1] = 0xFB.toByte(); this[2] = 0x90.toByte(); this[3] = 0xC4.toByte() }

  /** An endless stream; with Icy-MetaData: 1, a StreamTitle block after every META_INTERVAL bytes, the titles in turn. */
  private fun radio(ex: Exchange) {
    val icy = ex.headers["icy-metadata"] == "1"
    val titles = File(dir, "titles.txt").readLines().filter { it.isNotBlank() }
    if (icy) head(ex, 200, "audio/mpeg", "icy-metaint: $META_INTERVAL") else head(ex, 200, "audio/mpeg")
    var untilMeta = META_INTERVAL
    var block = 0
    while (true) {
      for (b in frame) {
        ex.out.write(b.toInt())
        if (icy && --untilMeta == 0) {
          writeTitle(ex.out, titles[block++ % titles.size])
          untilMeta = META_INTERVAL
        }
      }
    }
  }

  private fun writeTitle(out: OutputStream, title: String) {
    val text = "StreamTitle='$title';".toByteArray()
    val blocks = (text.size + 15) / 16
    out.write(blocks)
    out.write(text.copyOf(blocks * 16))
  }

  /** Searches catalogue.tsv (artist, title, artwork file) for every word of the term. */
  private fun search(ex: Exchange, query: Map<String, String>) {
    val words = query["term"].orEmpty().split('+').map { URLDecoder.decode(it, "UTF-8").lowercase() }
        .flatMap { it.split(' ') }.filter { it.isNotBlank() }
    val limit = query["limit"]?.toIntOrNull() ?: 50
    val results = File(dir, "catalogue.tsv").readLines().map { it.split('\t') }
        .filter { (artist, title) -> words.all { w -> "$artist $title".lowercase().contains(w) } }
        .take(limit)
        .map { (artist, title, art) ->
          JSONObject().put("artistName", artist).put("trackName", title)
              .put("artworkUrl100", "https://covers.example/art/100x100bb/$art")
        }
    val body = JSONObject().put("resultCount", results.size).put("results", JSONArray(results))
    send(ex, 200, "application/json", body.toString().toByteArray())
  }

  /** The widget page for a feed of feeds.tsv refers to the feed's stream on the stream host. */
  private fun widget(ex: Exchange, key: String) {
    val seconds = File(dir, "feeds.tsv").readLines().map { it.split('\t') }.firstOrNull { it[0] == key }?.get(1)
        ?: return send(ex, 404, "text/html", "<html>no such feed</html>".toByteArray())
    val stream = seconds.toIntOrNull()?.let { "<script src=\"https://audio.mixcloud.stream/hls/${it}s${key}index.m3u8\"></script>" }
    val page = "<html><head><link rel=\"stylesheet\" href=\"https://player-widget.mixcloud.com/widget.css\">" +
        "${stream.orEmpty()}</head><body>$key</body></html>"
    send(ex, 200, "text/html", page.toByteArray())
  }

  /** /ep/{n}s/... is an MP3 of n seconds; /hls/{n}s/.../index.m3u8 a playlist of one such file. */
  private fun episode(ex: Exchange, path: String) {
    val seconds = Regex("^/(ep|hls)/(\\d+)s/").find(path)?.groupValues?.get(2)?.toInt()
        ?: return send(ex, 404, "text/plain", byteArrayOf())
    if (path.endsWith("index.m3u8")) {
      val list = "#EXTM3U\n#EXT-X-TARGETDURATION:$seconds\n#EXTINF:$seconds,\n" +
          "https://audio.mixcloud.stream/ep/${seconds}s/audio.mp3\n#EXT-X-ENDLIST\n"
      return send(ex, 200, "application/vnd.apple.mpegurl", list.toByteArray())
    }
    // A frame holds 1152 samples.
    val body = ByteArray(frame.size * ((seconds * 44100 + 1151) / 1152))
    for (i in body.indices step frame.size) frame.copyInto(body, i)
    send(ex, 200, "audio/mpeg", body)
  }
}
