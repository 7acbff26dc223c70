/*
 * One entry of the item_conf pathes array, filled by Gson from matching JSON keys.
 */
package net.welvilin.vpn.api;

public class WelvilinAPIRespItemConfPath {
    public String path;
    public int rid;
    public int tdiff;
    public double rttavg;
    public double rttstd;
}
