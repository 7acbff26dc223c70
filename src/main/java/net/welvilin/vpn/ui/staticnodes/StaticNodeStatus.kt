/*
 * Shows one server's status page in a WebView with JavaScript on, building the page address from
 * an intent extra and passing it through the shared MainFirewallBypass instance's U before
 * loading.
 */
package net.welvilin.vpn.ui.staticnodes

import android.os.Bundle
import android.webkit.WebSettings
import android.webkit.WebView
import androidx.appcompat.app.AppCompatActivity
import net.welvilin.vpn.R
import net.welvilin.vpn.main.MainFirewallBypass

class StaticNodeStatus : AppCompatActivity() {
    private var myWebView: WebView? = null
    private val mFirewallBypass = MainFirewallBypass.getInstance()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.staticnodestatus)
        // The extra key is the package name plus ".SID"; a missing extra leaves null, which the
        // URL template writes as "null".
        val serverID = intent.getStringExtra(this.packageName + ".SID")

        myWebView = findViewById(R.id.webview)
        val webSettings: WebSettings = myWebView!!.settings
        webSettings.javaScriptEnabled = true
        myWebView!!.loadUrl(mFirewallBypass.U("https://vpnservice.example/admin/serverstatus/$serverID"))
    }
}
