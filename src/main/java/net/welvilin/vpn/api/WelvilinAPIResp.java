/*
 * Gson decodes each API reply into these public fields by JSON key; status 200 marks success, and
 * error carries the reason otherwise.
 */
package net.welvilin.vpn.api;

public class WelvilinAPIResp {
    public int status;
    public String error;
    public WelvilinAPIRespUser user;
    public WelvilinAPIRespStaticNodes[] staticnodes;
    public WelvilinAPIRespItem item;
    public WelvilinAPIRespPath[] pathes;
    public WelvilinAPIRespItemConf item_conf;
    public String info;
    public String msg;
}
