/*
 * Builds request bodies: each static method returns a new JSONObject with fixed keys holding its
 * arguments, and MixUtils.sendEvent posts the five-argument net_config result. Every builder
 * catches any exception from put, prints it and returns what was filled so far, so callers never
 * see an exception. Because org.json's put removes a key when given a null value, a null String,
 * Boolean, JSONObject or JSONArray argument leaves its key out rather than sending JSON null.
 * getJSONString is the one reader, pulling code out of a response.
 */
package com.dalledor.utils;

import org.json.JSONArray;
import org.json.JSONObject;

public class XTHttpJSON {
    /**
     * Writes url, uName and uPwd under k, m and t as strings.
     */
    public static JSONObject meeting_control_str(String url, String uName, String uPwd) {
        JSONObject param = new JSONObject();
        try {
            param.put("k", url);
            param.put("m", uName);
            param.put("t", uPwd);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return param;
    }

    /**
     * dhcp is stored as a JSON boolean, not text. With ip null and dhcp false, the result holds
     * only dns, mask, gw and dhcp false.
     */
    public static JSONObject net_config(String IP, String dns, String mask, String gw, boolean dhcp) {
        JSONObject param = new JSONObject();
        try {
            param.put("ip", IP);
            param.put("dns", dns);
            param.put("mask", mask);
            param.put("gw", gw);
            param.put("dhcp", dhcp);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return param;
    }

    /**
     * Same k, m and t keys as meeting_control_str, but m and t carry ints, so the JSON has numbers
     * where that builder has strings.
     */
    public static JSONObject meeting_control_int(String url, int uName, int uPwd) {
        JSONObject param = new JSONObject();
        try {
            param.put("k", url);
            param.put("m", uName);
            param.put("t", uPwd);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return param;
    }

    /**
     * Extends the five-key net_config with hyphenated DHCP keys; dhcp-dns and dhcp-manual-dns
     * match the names setEthernetInfo reads back from an event's v object.
     */
    public static JSONObject net_config(String ip,
                                        String dnsip,
                                        String mask,
                                        String gw,
                                        String dhcp_ip,
                                        String dhcp_dns,
                                        String dhcp_mask,
                                        String dhcp_gw,
                                        boolean dhcp,
                                        boolean dhcp_manual_dns) {

        JSONObject param = new JSONObject();
        try {
            param.put("ip", ip);
            param.put("dns", dnsip);
            param.put("mask", mask);
            param.put("gw", gw);
            param.put("dhcp", dhcp);
            param.put("dhcp-ip", dhcp_ip);
            param.put("dhcp-dns", dhcp_dns);
            param.put("dhcp-mask", dhcp_mask);
            param.put("dhcp-gw", dhcp_gw);
            param.put("dhcp-manual-dns", dhcp_manual_dns);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return param;
    }

    /**
     * One of several k/v builders. This one, camera_change, camera_control, zoom_change and
     * send_ss produce identical string-valued shapes, so only the method name separates them.
     */
    public static JSONObject present_set(String key, String value) {
        JSONObject param = new JSONObject();
        try {
            param.put("k", key);
            param.put("v", value);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return param;
    }

    /**
     * The url argument goes under id, not url.
     */
    public static JSONObject del_tls(String url) {
        JSONObject param = new JSONObject();
        try {
            param.put("id", url);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return param;
    }

    /**
     * Like present_set, but v holds an int, so 5 is sent as a number, not text.
     */
    public static JSONObject present_change(String key, int value) {
        JSONObject param = new JSONObject();
        try {
            param.put("k", key);
            param.put("v", value);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return param;
    }


    /**
     * Same string k/v shape as present_set.
     */
    public static JSONObject camera_change(String key, String value) {
        JSONObject param = new JSONObject();
        try {
            param.put("k", key);
            param.put("v", value);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return param;
    }

    /**
     * Produces the same output as camera_change for the same arguments.
     */
    public static JSONObject camera_control(String key, String value) {
        JSONObject param = new JSONObject();
        try {
            param.put("k", key);
            param.put("v", value);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return param;
    }

    /**
     * Another string k/v body; a null value leaves only k in the object.
     */
    public static JSONObject zoom_change(String key, String value) {
        JSONObject param = new JSONObject();
        try {
            param.put("k", key);
            param.put("v", value);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return param;
    }

    /**
     * rate is an int, so it is sent as a JSON number beside the url string.
     */
    public static JSONObject call_dial(String url, int rate) {
        JSONObject param = new JSONObject();
        try {
            param.put("url", url);
            param.put("rate", rate);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return param;
    }

    /**
     * Colors stay strings exactly as passed, while textsize is an int.
     */
    public static JSONObject send_banner(String textcolor, String bgcolor, int textsize,String text) {
        JSONObject param = new JSONObject();
        try {
            param.put("textcolor", textcolor);
            param.put("bgcolor", bgcolor);
            param.put("textsize", textsize);
            param.put("text", text);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return param;
    }

    /**
     * Holds the send_banner keys plus mcuNo and terNo as ints.
     */
    public static JSONObject send_msg(String textcolor, String bgcolor, int textsize,int mcuNo,int terNo, String text) {
        JSONObject param = new JSONObject();
        try {
            param.put("textcolor", textcolor);
            param.put("bgcolor", bgcolor);
            param.put("textsize", textsize);
            param.put("mcuNo", mcuNo);
            param.put("terNo", terNo);
            param.put("text", text);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return param;
    }

    /**
     * tags is a JSONArray, so it appears as a nested array; a null tags drops the key.
     */
    public static JSONObject address_add(String url, String name, int bw, JSONArray tags) {
        JSONObject param = new JSONObject();
        try {
            param.put("name", name);
            param.put("url", url);
            param.put("bw", bw);
            param.put("tags", tags);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return param;
    }


    /**
     * The contact is named by "oid", as in address_delete.
     */
    public static JSONObject address_update(String oid, String url, String name, int bw, JSONArray tags) {
        // Same keys as address_add plus oid, so the two share one body shape apart from oid.
        JSONObject param = new JSONObject();
        try {
            param.put("oid", oid);
            param.put("name", name);
            param.put("url", url);
            param.put("bw", bw);
            param.put("tags", tags);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return param;
    }

    /**
     * mode is sent as given; nothing here limits it to known values.
     */
    public static JSONObject set_mode(String mode) {
        JSONObject param = new JSONObject();
        try {
            param.put("mode", mode);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return param;
    }

    /**
     * Wraps channel_main under a key of the same name.
     */
    public static JSONObject main_video_source(String channel_main){
        JSONObject param = new JSONObject();
        try{
            param.put("channel_main",channel_main);
        }

        catch (Exception e){
            e.printStackTrace();
        }

        return param;
    }
    /**
     * id stays a string, so a numeric-looking id is sent quoted.
     */
    public static JSONObject hangup(String id){
        JSONObject param = new JSONObject();
        try{
            param.put("id",id);
        }

        catch (Exception e){
            e.printStackTrace();
        }

        return param;
    }
    public static JSONObject address_delete(String oid) {
        JSONObject param = new JSONObject();
        try {
            param.put("oid", oid);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return param;
    }

    /**
     * search_history and search_group build identical searchText bodies.
     */
    public static JSONObject search_history(String searchText) {
        JSONObject param = new JSONObject();
        try {
            param.put("searchText", searchText);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return param;
    }

    /**
     * Unlike address_add, tags here is one plain string, not an array.
     */
    public static JSONObject address_group(String searchText, String tags) {

        JSONObject param = new JSONObject();
        try {
            param.put("searchText", searchText);
            param.put("tags", tags);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return param;
    }

    public static JSONObject search_group(String searchText) {

        JSONObject param = new JSONObject();
        try {
            param.put("searchText", searchText);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return param;
    }

    /**
     * The keys use hyphens, old-tag and new-tag, while the parameters use underscores.
     */
    public static JSONObject alert_group(String old_tag, String new_tag) {
        JSONObject param = new JSONObject();
        try {
            param.put("old-tag", old_tag);
            param.put("new-tag", new_tag);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return param;
    }

    /**
     * One tag key, holding a string like the tag keys in alert_group.
     */
    public static JSONObject add_del_group(String tag) {
        JSONObject param = new JSONObject();
        try {
            param.put("tag", tag);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return param;
    }

    /**
     * The mode string is stored under eth0-speed; nothing here checks its value.
     */
    public static JSONObject network_mode(String mode) {
        JSONObject param = new JSONObject();
        try {
            param.put("eth0-speed", mode);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return param;
    }

    /**
     * key is a string, so a single digit such as 5 is sent as text.
     */
    public static JSONObject send_dtmf(String key) {
        JSONObject param = new JSONObject();
        try {
            param.put("key", key);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return param;
    }

    /**
     * name is always the literal gk, whatever the arguments; id goes under alias and username
     * under user.
     */
    public static JSONObject send_h323acc(boolean enable, String addr, String acc_type, String id, String oid, String username, String passwd, int timeout) {
        JSONObject param = new JSONObject();
        try {
            param.put("enabled", enable);
            param.put("host", addr);
            param.put("acc_type", acc_type);
            param.put("alias", id);
            param.put("name", "gk");
            param.put("user", username);
            param.put("password", passwd);
            param.put("timeout", timeout);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return param;
    }

    /**
     * Same keys as send_h323acc plus oid; name is again the literal gk.
     */
    public static JSONObject send_h323account(boolean enable, String addr, String acc_type, String id, String oid, String name, String username, String passwd, int timeout) {
        JSONObject param = new JSONObject();
        try {
            param.put("enabled", enable);
            param.put("host", addr);
            param.put("acc_type", acc_type);
            param.put("alias", id);
            param.put("oid", oid);
            param.put("name", "gk");
            param.put("user", username);
            param.put("password", passwd);
            param.put("timeout", timeout);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return param;
    }
    /**
     * Builds enabled, acc_type and oid; the one-argument send_h323 overload further down builds
     * acc_type alone.
     */
    public static JSONObject send_h323(boolean enable,String acc_type,String oid){
        JSONObject param = new JSONObject();
        try{
            param.put("enabled",enable);
            param.put("acc_type", acc_type);
            param.put("oid",oid);

        }catch (Exception e){
            e.printStackTrace();
        }
        return param;
    }

        /**
         * A single pwd key; compare user_login, which uses hyphenated keys for both name and
         * password.
         */
        public static JSONObject admin_login(String pwd){
      JSONObject param = new JSONObject();

      try{
          param.put("pwd",pwd);
      }
      catch (Exception e){
          e.printStackTrace();
      }

      return  param;
    }
    /**
     * Uses user-current-pwd, while common_user and admin_user use user-new-pwd and
     * user-confirm-pwd.
     */
    public static JSONObject user_login(String username,String user_pwd){
        JSONObject param = new JSONObject();

        try{
            param.put("user-name",username);
            param.put("user-current-pwd",user_pwd);

        }
        catch (Exception e){
            e.printStackTrace();
        }

        return  param;
    }
    /**
     * Uses username and password keys, unlike send_h323acc, which puts the user name under user.
     */
    public static JSONObject send_h323Zjyaccount(String username,String passwd){
        JSONObject param = new JSONObject();
        try{
            param.put("username", username);
            param.put("password", passwd);
        }catch (Exception e){
            e.printStackTrace();
        }
        return param;
    }
    /**
     * name is the literal sip; username goes under auth_user and id under user, so the argument
     * order does not follow the key order.
     */
    public static JSONObject send_sipacc(boolean enable, String authrealm, String addr, String acc_type, String transport, String oid, String username, String outboundproxy, String id, String passwd, int timeout) {
        JSONObject param = new JSONObject();
        try {
            param.put("enabled", enable);
            param.put("auth_realm", authrealm);
            param.put("host", addr);
            param.put("acc_type", acc_type);
            param.put("transport", transport);
            param.put("name", "sip");
            param.put("auth_user", username);
            param.put("outbound_proxy", outboundproxy);
            param.put("user", id);
            param.put("password", passwd);
            param.put("timeout", timeout);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return param;
    }

    /**
     * Adds oid to the send_sipacc keys; here the user argument fills user and username fills
     * auth_user.
     */
    public static JSONObject send_sipaccount(boolean enable, String authrealm, String addr, String acc_type, String transport, String oid, String id, String username, String outboundproxy, String user, String passwd, int timeout) {
        JSONObject param = new JSONObject();
        try {
            param.put("enabled", enable);
            param.put("auth_realm", authrealm);
            param.put("host", addr);
            param.put("acc_type", acc_type);
            param.put("transport", transport);
            param.put("oid", oid);
            param.put("name", "sip");
            param.put("auth_user", username);
            param.put("outbound_proxy", outboundproxy);
            param.put("user", user);
            param.put("password", passwd);
            param.put("timeout", timeout);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return param;
    }
    /**
     * enable_sip and enable_h323 each wrap one boolean under a hyphenated key.
     */
    public static JSONObject enable_sip(boolean enableSip) {
        JSONObject param = new JSONObject();
        try {
            param.put("enable-sip", enableSip);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return param;
    }

    public static JSONObject enable_h323(boolean enableH323) {
        JSONObject param = new JSONObject();
        try {
            param.put("enable-h323", enableH323);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return param;
    }
    /**
     * Overload of the three-argument send_h323 holding only acc_type; send_sip builds the same
     * body.
     */
    public static JSONObject send_h323(String acc_type){
        JSONObject param = new JSONObject();
        try{
            param.put("acc_type",acc_type);

        }catch (Exception e){
            e.printStackTrace();
        }
        return param;
    }
    public static JSONObject send_sip(String acc_type){
        JSONObject param = new JSONObject();
        try{
            param.put("acc_type",acc_type);

        }catch (Exception e){
            e.printStackTrace();
        }
        return param;
    }
    /**
     * k with an int v, the same shape as present_change.
     */
    public static JSONObject send_si(String key,int value){
        JSONObject param = new JSONObject();
        try{
            param.put("k",key);
            param.put("v",value);

        }catch (Exception e){
            e.printStackTrace();
        }
        return param;
    }
    /**
     * save is a JSON boolean next to the layout string.
     */
    public static JSONObject send_layout(String layout,boolean save){
        JSONObject param = new JSONObject();
        try{
            param.put("layout",layout);
            param.put("save",save);

        }catch (Exception e){
            e.printStackTrace();
        }
        return param;
    }
    /**
     * k with a string v, the same shape as present_set.
     */
    public static JSONObject send_ss(String key, String value) {
        JSONObject param = new JSONObject();
        try {
            param.put("k", key);
            param.put("v", value);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return param;
    }
    /**
     * o is nested under v as an object, not as a string; a null o drops v.
     */
    public static JSONObject send_ota(String path,JSONObject o){
        JSONObject param = new JSONObject();
        try{
            param.put("path",path);
            param.put("v",o);
        }
        catch (Exception e){
            e.printStackTrace();
        }
        return param;
    }
    /**
     * Writes h1, h2, m1 and m2 as ints and k as a string, each under its parameter's name.
     */
    public static JSONObject send_power(int h1,int h2,String k,int m1,int m2){
        JSONObject param = new JSONObject();

        try{
            param.put("h1",h1);
            param.put("h2",h2);
            param.put("k",k);
            param.put("m1",m1);
            param.put("m2",m2);
        }
        catch (Exception e){
            e.printStackTrace();
        }
        return param;
    }

    /**
     * bindToClosestMCU is a boxed Boolean, so null leaves v out, while true or false is written as
     * a JSON boolean; id goes under k.
     */
    public static JSONObject send_sb(String id, Boolean bindToClosestMCU){
        JSONObject param = new JSONObject();
        try{
            param.put("k",id);
            param.put("v",bindToClosestMCU);
        }
        catch (Exception e){
            e.printStackTrace();
        }

        return param;
    }

    /**
     * a is written as a JSON boolean and n as a string.
     */
    public static JSONObject send_sa(boolean a, String n){
        JSONObject param = new JSONObject();
        try{
            param.put("a",a);
            param.put("n",n);
        }
        catch (Exception e){
            e.printStackTrace();
        }
        return param;
    }

    /**
     * Maps admin_pwd to admin-new-pwd and admin_pwd_two to admin-confirm-pwd, and likewise for the
     * user pair; nothing here compares a password with its confirmation.
     */
    public static JSONObject admin_user(String admin_name, String admin_pwd,String admin_pwd_two, String user_name, String user_pwd, String user_pwd_two) {
        JSONObject params = new JSONObject();
        try {
            params.put("admin-name", admin_name);
            params.put("user-name", user_name);
            params.put("admin-new-pwd", admin_pwd);
            params.put("user-new-pwd", user_pwd);
            params.put("admin-confirm-pwd", admin_pwd_two);
            params.put("user-confirm-pwd", user_pwd_two);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return params;
    }

    /**
     * The user half of admin_user's keys, with no admin keys.
     */
    public static JSONObject common_user(String user_name, String user_pwd, String user_pwd_two) {
        JSONObject params = new JSONObject();
        try {
            params.put("user-name", user_name);
            params.put("user-new-pwd", user_pwd);
            params.put("user-confirm-pwd", user_pwd_two);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return params;
    }

    /**
     * Returns the code value as a string, coercing non-strings, so a code of 200 gives the text
     * 200. Any failure, such as text that is not JSON or has no code key, prints a trace and
     * returns null.
     */
    public static String getJSONString(String data) {
        String res = null;
        try {
            JSONObject object = new JSONObject(data);
            res = object.getString("code");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return res;
    }
}
