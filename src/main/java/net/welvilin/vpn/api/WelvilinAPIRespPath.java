/*
 * One entry of the pathes array in the loadShortestPathes reply, decoded by Gson.
 */
package net.welvilin.vpn.api;

public class WelvilinAPIRespPath {
    public double cost;
    public String path;
    public String path_sids;
    public double expected_rttavg;
    public double expected_rttstd;
}
