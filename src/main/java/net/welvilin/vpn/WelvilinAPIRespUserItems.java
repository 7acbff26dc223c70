/*
 * Named, priced item with its currency, filled from JSON.
 */
package net.welvilin.vpn;

public class WelvilinAPIRespUserItems {
    public String name;
    public double price;
    public String currency;
}
