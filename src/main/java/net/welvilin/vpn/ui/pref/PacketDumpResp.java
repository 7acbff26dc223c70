/*
 * Plain mutable holder for a status code, a message and two integer ids, with no behavior.
 */
package net.welvilin.vpn.ui.pref;

class PacketDumpResp {

    public int status;
    public String msg;
    public int topic_id;
    public int forum_id;
}
