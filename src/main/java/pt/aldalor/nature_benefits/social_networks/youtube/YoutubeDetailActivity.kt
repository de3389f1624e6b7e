/*
 * Builds its screen from one WebView in code, enables JavaScript, which the embedded player page
 * runs on, and appends the video id to the embed URL.
 */
package pt.aldalor.nature_benefits.social_networks.youtube

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.webkit.WebView

/**
 * Plays the video of the extra "videoId" in the embedded player page.
 */
class YoutubeDetailActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val webView = WebView(this)
        webView.settings.javaScriptEnabled = true
        setContentView(webView)
        webView.loadUrl("https://www.youtube.com/embed/" + intent.getStringExtra("videoId"))
    }
}
