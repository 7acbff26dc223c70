/*
 * One entry of the item_conf rtts array, pairing an rtt value with a time.
 */
package net.welvilin.vpn.api;

public class WelvilinAPIRespItemConfRtt {
    public float rtt;
    public long time;
}
