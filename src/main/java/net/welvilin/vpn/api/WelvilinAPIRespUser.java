/*
 * Gson-decoded user section of the sign-in reply that signin caches under ".userinfo". The nested
 * voucher, items and notifications decode into their own classes by field name.
 */
package net.welvilin.vpn.api;

public class WelvilinAPIRespUser {
    public int uid;
    public String api_key;
    public double pay_exchange_rateto;
    public String pay_currency;
    public double pay_credits;
    public String pay_lasttime;
    public WelvilinAPIRespUserVoucher voucher;
    public WelvilinAPIRespUserItems[] items;
    public int activated;
    public String token_v3;
    public int alias_uid;
    public String jwt;
    public String lang;
    public WelvilinAPIRespUserNotification[] notifications;
    public int v4_user;
}
