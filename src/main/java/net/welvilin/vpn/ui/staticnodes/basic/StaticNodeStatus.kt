/*
 * Shows a server status page inside the app. On creation it turns on edge-to-edge layout, reads a
 * SID string extra keyed by the package name, and loads a status URL ending in that SID into a
 * WebView with JavaScript enabled. The URL passes through mFirewallBypass.U before it is loaded.
 */
package net.welvilin.vpn.ui.staticnodes.basic

import android.os.Bundle
import android.view.View
import android.webkit.WebView
import androidx.appcompat.app.AppCompatActivity
import net.welvilin.vpn.R
import net.welvilin.vpn.main.MainFirewallBypass
import net.welvilin.vpn.util.EdgeToEdgeHelper

/**
 * Simple Webview to display the server status page in the app.
 */
class StaticNodeStatus : AppCompatActivity() {
    private val mFirewallBypass: MainFirewallBypass = MainFirewallBypass.getInstance()
    private var myWebView: WebView? = null

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        EdgeToEdgeHelper.enableEdgeToEdge(this)
        setContentView(R.layout.staticnodestatus)
        findViewById<View>(android.R.id.content)?.let {
            EdgeToEdgeHelper.applyWindowInsets(it)
        }
        // If the extra is missing, sid is null and the string concatenation appends the text
        // "null" to the URL.
        val sid = intent.getStringExtra(this.packageName + ".SID")
        myWebView = findViewById<WebView>(R.id.webview)
        val webSettings = myWebView!!.settings
        webSettings.javaScriptEnabled = true
        myWebView!!.loadUrl(mFirewallBypass.U("https://vpn-provider.example/admin/serverstatus/" + sid))
    }
}
