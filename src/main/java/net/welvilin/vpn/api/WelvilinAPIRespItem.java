/*
 * Gson-decoded item record whose destinations array holds WelvilinAPIRespItemDestination entries.
 */
package net.welvilin.vpn.api;

public class WelvilinAPIRespItem {
    public int iid;
    public String name;
    public String location;
    public int cdn_conflict;
    public WelvilinAPIRespItemDestination[] destinations;
}
