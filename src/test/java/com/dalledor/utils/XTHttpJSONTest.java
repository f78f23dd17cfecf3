/*
 * Checks the static body builders of XTHttpJSON: the keys and values each puts in its JSONObject,
 * that null arguments are left out, the key order of net_config and admin_user, and how
 * getJSONString reads a code field.
 */
package com.dalledor.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

/**
 * The body builders, with Android's org.json (from android-all) as on the device.
 */
public class XTHttpJSONTest {

    @Test
    public void buildersKeyByLiteralNamesWithTheFixedValues() throws Exception {
        JSONObject sip = XTHttpJSON.send_sipaccount(true, "realm", "sip.example", "sip", "udp", "o1", "id",
                "auth", "proxy", "1001", "secret", 30);
        assertEquals("sip", sip.getString("name"));
        assertEquals(30, sip.getInt("timeout"));
        assertEquals("auth", sip.getString("auth_user"));
        assertEquals("1001", sip.getString("user"));
        assertEquals("o1", sip.getString("oid"));
        // name takes the fourth argument, and the count pins the body at twelve keys.
        assertEquals(12, sip.length());

        JSONObject h323 = XTHttpJSON.send_h323account(true, "gk.example", "h323", "alias", "o2", "ignored",
                "user", "pw", 30);
        // The H.323 body's name is the fixed gk, not taken from any argument.
        assertEquals("gk", h323.getString("name"));
        assertEquals("alias", h323.getString("alias"));
        assertEquals(30, h323.getInt("timeout"));

        JSONObject net = XTHttpJSON.net_config("10.0.0.2", "10.0.0.1", "255.255.255.0", "10.0.0.1", false);
        // Android's org.json keeps keys in insertion order, so this list pins the order in which
        // the builder puts them.
        assertEquals(List.of("ip", "dns", "mask", "gw", "dhcp"), keys(net));
    }

    @Test
    public void aNullArgumentLeavesItsKeyOut() throws Exception {
        JSONObject contact = XTHttpJSON.address_add("sip:bob@far.example", "Bob", 512, null);
        // Android's JSONObject.put with a null value removes the key instead of storing it.
        assertFalse(contact.has("tags"));
        assertEquals(new JSONArray().put("team").toString(),
                XTHttpJSON.address_add("sip:bob@far.example", "Bob", 512, new JSONArray().put("team"))
                        .getJSONArray("tags").toString());
        // With its second argument null, send_sb's body holds only the key k.
        assertEquals(List.of("k"), keys(XTHttpJSON.send_sb("mcu", null)));
    }

    @Test
    public void adminUserPutsEachPasswordUnderItsKeyInOrder() throws Exception {
        JSONObject admin = XTHttpJSON.admin_user("admin", "new", "confirm", "user", "userNew", "userConfirm");
        // Keys are grouped by kind, admin before user, not in argument order.
        assertEquals(List.of("admin-name", "user-name", "admin-new-pwd", "user-new-pwd", "admin-confirm-pwd",
                "user-confirm-pwd"), keys(admin));
        assertEquals("new", admin.getString("admin-new-pwd"));
        assertEquals("confirm", admin.getString("admin-confirm-pwd"));
    }

    @Test
    public void getJSONStringReadsTheCodeAsText() {
        // A numeric code comes back as its text; a missing code, text that is not JSON, and null
        // all give null.
        assertEquals("0", XTHttpJSON.getJSONString("{\"code\":0}"));
        assertEquals("busy", XTHttpJSON.getJSONString("{\"code\":\"busy\"}"));
        assertNull(XTHttpJSON.getJSONString("{\"v\":1}"));
        assertNull(XTHttpJSON.getJSONString("not json"));
        assertNull(XTHttpJSON.getJSONString(null));
    }

    private static List<String> keys(JSONObject object) {
        List<String> keys = new ArrayList<>();
        // keys() iterates in the object's own order, which the order checks rely on.
        object.keys().forEachRemaining(keys::add);
        return keys;
    }
}
