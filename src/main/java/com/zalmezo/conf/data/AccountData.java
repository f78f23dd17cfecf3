package com.zalmezo.conf.data;

/**
 * A SIP or H.323 account, with the keys of XTHttpJSON.send_sipaccount and send_h323account.
 */
public class AccountData {
    public boolean enabled;
    public String auth_realm;
    public String host;
    public String acc_type;
    public String transport;
    public String oid;
    public String name;
    public String auth_user;
    public String outbound_proxy;
    public String user;
    public String alias;
    public String password;
    public int timeout;
}
