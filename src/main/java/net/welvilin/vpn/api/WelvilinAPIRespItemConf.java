/*
 * Gson-decoded item_conf section of a reply, holding the chosen destination plus its path and RTT
 * lists.
 */
package net.welvilin.vpn.api;

public class WelvilinAPIRespItemConf {
    public String destination_name;
    public int destination_rid;
    public WelvilinAPIRespItemConfPath[] pathes;
    public WelvilinAPIRespItemConfRtt[] rtts;
}
