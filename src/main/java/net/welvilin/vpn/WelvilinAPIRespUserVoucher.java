/*
 * A subscriber's voucher; its presence alone decides the data-plan check mark.
 */
package net.welvilin.vpn;

class WelvilinAPIRespUserVoucher {
    public int plan_type;
    public int expire_insecs;
    public String expire;
    public int auto_refresh;
}
