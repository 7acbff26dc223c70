/*
 * One element of the user's notifications array, decoded by Gson by field name.
 */
package net.welvilin.vpn.api;

public class WelvilinAPIRespUserNotification {
    public int level;
    public int created_epoch;
    public String msg;
}
