/*
 * Shows the status page for one server in a WebView with JavaScript enabled. The server is
 * identified by an SID passed in the starting intent, and the page URL is passed through the
 * firewall-bypass helper's U before loading.
 */
package net.welvilin.vpn.ui.staticnodes.advanced

import android.os.Bundle
import android.view.View
import android.webkit.WebView

import androidx.appcompat.app.AppCompatActivity

import net.welvilin.vpn.R
import net.welvilin.vpn.main.MainFirewallBypass
import net.welvilin.vpn.util.EdgeToEdgeHelper

class StaticNodeAdvancedStatus : AppCompatActivity() {
    private var myWebView: WebView? = null
    private val mFirewallBypass = MainFirewallBypass.getInstance()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        // Enable edge-to-edge display
        EdgeToEdgeHelper.enableEdgeToEdge(this)
        
        setContentView(R.layout.staticnodestatus)
        
        // Apply window insets for edge-to-edge display
        val rootView = findViewById<View>(android.R.id.content)
        rootView?.let {
            EdgeToEdgeHelper.applyWindowInsets(it)
        }
        // The key is prefixed with the package name. If the extra is missing, sid is null and the
        // template below inserts "null" into the path.
        val sid = intent.getStringExtra("$packageName.SID")

        myWebView = findViewById(R.id.webview)
        val webSettings = myWebView!!.settings
        webSettings.javaScriptEnabled = true
        // The URL goes through mFirewallBypass.U, and its result, not the raw URL, is what gets
        // loaded.
        myWebView!!.loadUrl(mFirewallBypass.U("https://vpn-service.example/admin/serverstatus/$sid"))
    }

}
