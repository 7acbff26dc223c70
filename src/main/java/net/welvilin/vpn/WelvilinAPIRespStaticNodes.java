/*
 * One server entry; sid links it to the native selection, and location is displayed.
 */
package net.welvilin.vpn;

class WelvilinAPIRespStaticNodes {
    public String ip;
    public int sid;
    public int commercial_node;
    public String location;
}
