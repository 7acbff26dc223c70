/*
 * Holds a single public message string set at construction.
 */
package net.welvilin.vpn.notification;

public class WelvilinNotification {
    public String msg;

    public WelvilinNotification(String msg) {
        this.msg = msg;
    }
}
