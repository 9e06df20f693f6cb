/*
 * Stand-in for the device's web engine and audio decoder, neither of which Robolectric has.
 * StubWebView (a Robolectric shadow of WebView, listed in robolectric.properties) fetches a page
 * over the network as a browser would and hands each URL that the page refers to to the view's
 * WebViewClient; it runs no script and draws nothing. installMp3Decoder gives the player a
 * decoder that turns each MP3 frame into the same length of silent PCM.
 */
package com.calteto.nynashamn.stubs

import android.media.MediaFormat
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import java.net.HttpURLConnection
import java.net.URL
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList
import org.robolectric.shadows.ShadowWebView

/** The view that last loaded a page, so that a test can see what became of it. */
var lastPageView: WebView? = null

@Implements(WebView::class)
class StubWebView : ShadowWebView() {
  @RealObject private lateinit var view: WebView

  @Implementation
  override fun loadUrl(url: String) {
    super.loadUrl(url)
    if (!url.startsWith("https://")) return
    lastPageView = view
    val main = Handler(Looper.getMainLooper())
    Thread {
      val page = runCatching {
        (URL(url).openConnection() as HttpURLConnection).run {
          if (responseCode >= 400) error("HTTP $responseCode") else inputStream.reader().readText()
        }
      }
      page.onFailure { e -> main.post { webViewClient?.onReceivedError(view, request(url, true), failure(e.message)) } }
      page.onSuccess { html ->
        Regex("(?:src|href)=\"([^\"]+)\"").findAll(html).forEach {
          webViewClient?.shouldInterceptRequest(view, request(it.groupValues[1], false))
        }
      }
    }.start()
  }

  private fun request(url: String, mainFrame: Boolean) = object : WebResourceRequest {
    override fun getUrl(): Uri = Uri.parse(url)
    override fun isForMainFrame() = mainFrame
    override fun isRedirect() = false
    override fun hasGesture() = false
    override fun getMethod() = "GET"
    override fun getRequestHeaders() = emptyMap<String, String>()
  }

  private fun failure(message: String?) = object : WebResourceError() {
    override fun getErrorCode() = WebViewClient.ERROR_HOST_LOOKUP
    override fun getDescription(): CharSequence = message.orEmpty()
  }
}

fun installMp3Decoder() {
  val format = MediaFormat().apply { setString(MediaFormat.KEY_MIME, "audio/mpeg") }
  ShadowMediaCodecList.addCodec(
      MediaCodecInfoBuilder.newBuilder().setName("stub.mp3.decoder").setCapabilities(
          MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(format).build()).build())
  // One mono MPEG-1 Layer III frame holds 1152 samples: 2304 bytes of 16-bit PCM.
  ShadowMediaCodec.addDecoder("stub.mp3.decoder", ShadowMediaCodec.CodecConfig(4096, 2304) { input, output ->
    if (input.hasRemaining()) output.put(ByteArray(2304))
  })
}
