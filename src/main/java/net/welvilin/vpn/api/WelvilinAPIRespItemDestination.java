package net.welvilin.vpn.api;

/**
 * Element of WelvilinAPIRespItem.destinations, decoded by Gson by field name.
 */
public class WelvilinAPIRespItemDestination {
    public int rid;
    public String ip;
    public String location;
}
