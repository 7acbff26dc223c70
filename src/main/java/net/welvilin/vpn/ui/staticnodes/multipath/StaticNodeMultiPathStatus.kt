/*
 * Shows a server's status page inside a WebView with JavaScript enabled. The server id comes from
 * an intent extra, and the page URL is built from that id, passed through mFirewallBypass.U and
 * then loaded.
 */
package net.welvilin.vpn.ui.staticnodes.multipath

import android.app.Activity
import android.os.Bundle
import android.view.View
import android.webkit.WebView
import androidx.appcompat.app.AppCompatActivity
import net.welvilin.vpn.R
import net.welvilin.vpn.main.MainFirewallBypass
import net.welvilin.vpn.util.EdgeToEdgeHelper

class StaticNodeMultiPathStatus : AppCompatActivity() {

    private var myWebView: WebView? = null
    private val mFirewallBypass = MainFirewallBypass.getInstance()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        // Apply edge-to-edge
        EdgeToEdgeHelper.enableEdgeToEdge(this)
        
        setContentView(R.layout.staticnodestatus)
        
        findViewById<View>(android.R.id.content)?.let {
            EdgeToEdgeHelper.applyWindowInsets(it)
        }

        // The extra key is this app's package name followed by ".SID", so the caller must build
        // the key the same way. If the extra is absent, sid is null and the URL path ends in the
        // text "null".
        val sid = intent.getStringExtra( "$packageName.SID")

        myWebView = findViewById(R.id.webview)
        myWebView!!.settings.javaScriptEnabled = true

        myWebView!!.loadUrl(mFirewallBypass.U("https://vpn-service.example/admin/serverstatus/$sid"))

    }
}
