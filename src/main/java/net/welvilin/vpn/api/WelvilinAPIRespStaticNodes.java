/*
 * One entry of the staticnodes array in the reply that loadStaticNodesFromWeb caches, decoded by
 * Gson.
 */
package net.welvilin.vpn.api;

public class WelvilinAPIRespStaticNodes {
    public int sid;
    public String ip;
    public String location;
    public int commercial_node;
}
