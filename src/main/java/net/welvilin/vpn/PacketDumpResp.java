/*
 * Plain holder for a status, a message, and topic and forum ids.
 */
package net.welvilin.vpn;

class PacketDumpResp {
    public int status;
    public String msg;
    public int topic_id;
    public int forum_id;
}
