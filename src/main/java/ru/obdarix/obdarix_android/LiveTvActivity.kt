/*
 * Shows one catalog tv channel in a full-screen WebView. The channel id comes from the "channel"
 * extra and is looked up in the loaded catalog, and the channel's stream URL is loaded as a page.
 */
package ru.obdarix.obdarix_android

import android.app.Activity
import android.os.Bundle
import android.webkit.WebView

class LiveTvActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val id = intent.getStringExtra("channel")
        // Only a tv channel of the catalog is shown; any other id closes the screen.
        val channel = Catalog.load(this).firstOrNull { it.id == id && it.kind == "tv" } ?: return finish()
        title = channel.title
        setContentView(WebView(this).apply {
            settings.javaScriptEnabled = true
            // This lets the page start its video without a tap.
            settings.mediaPlaybackRequiresUserGesture = false
            loadUrl(channel.stream)
        })
    }
}
