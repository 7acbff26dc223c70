/*
 * Gson-filled API reply; callers treat status 200 as success and otherwise read error.
 */
package net.welvilin.vpn;

class WelvilinAPIResp {

    public int status;
    public WelvilinAPIRespUser user;
    public WelvilinAPIRespStaticNodes staticnodes[];
    public String error;
    public String info;
}
