/*
 * Voucher object nested under user, decoded by Gson by field name.
 */
package net.welvilin.vpn.api;

public class WelvilinAPIRespUserVoucher {
    public String expire;
    public int expire_insecs;
    public int auto_refresh;
    public int plan_type;
}
