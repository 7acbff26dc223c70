/*
 * Holds a process-wide switch that, when on, makes bypassUrl rewrite the primary service domain in
 * a URL to an alternate root domain. The network classes pass their URLs through it. The mode
 * getter, setter and rewrite share the instance lock.
 */
package net.welvilin.vpn.main;

public class MainFirewallBypass {
    private boolean mFirewallBypassMode = false;
    private String mFirewallBypassRootDomain = "vpnservice-alt.example";

    private static MainFirewallBypass mInstance = null;

    /**
     * Firewall bypass mode allows to change domain when establishing HTTPS connection.
     */
    public synchronized boolean getMode() {
        return mFirewallBypassMode;
    }

    public synchronized void setMode(boolean mode) {
        mFirewallBypassMode = mode;
    }


    public synchronized String bypassUrl(String url) {
        if ( mFirewallBypassMode ) {
            // Every occurrence of the primary domain is replaced, so a subdomain prefix carries
            // over to the alternate domain.
            return url.replace("vpnservice.example", mFirewallBypassRootDomain);
        } else {
            return url;
        }
    }

    public String U(String url) { return bypassUrl(url); }

    private MainFirewallBypass() {
    }

    public static synchronized MainFirewallBypass getInstance() {
        if (mInstance == null) {
            mInstance = new MainFirewallBypass();
        }
        return mInstance;
    }

}
