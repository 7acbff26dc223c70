/*
 * One element of the user's items array, decoded by Gson by field name.
 */
package net.welvilin.vpn.api;

public class WelvilinAPIRespUserItems {
    public String name;
    public double price;
    public String currency;
}
