/*
 * Account record inside a reply. v4_user chooses between subscription and pay-per-traffic, and
 * alias_uid above 0 marks alias accounts.
 */
package net.welvilin.vpn;

class WelvilinAPIRespUser {
    public String api_key;
    public String token;
    public int activated;
    public int v4_user;
    public double pay_credits;
    public String pay_currency;
    public String pay_lasttime;
    public double pay_exchange_rateto;
    public String lang;
    public WelvilinAPIRespUserVoucher voucher;
    public int alias_uid;
    public WelvilinAPIRespUserItems[] items;
}
