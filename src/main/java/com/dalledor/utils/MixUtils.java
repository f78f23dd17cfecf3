/*
 * Moves network settings between JSON events, system properties and the ethernet manager, and
 * checks for or installs packages. setEthernetInfo stores an event's addresses in the static
 * fields and calls setSystemPro before applying device info to the manager. sendEvent goes the
 * other way, posting a body from XTHttpJSON.net_config on the app's shared request queue.
 * installApp drives a root shell.
 */
package com.dalledor.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ethernet.EthernetDevInfo;
import android.net.ethernet.EthernetManager;
import android.os.SystemProperties;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.dalledor.MyApp;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;

import org.json.JSONException;
import org.json.JSONObject;

public class MixUtils {
    private static final String TAG = "MixUtils";
    /**
     * sDns, sIp, sGw and sMask hold the last values read by setEthernetInfo and are overwritten on
     * each matching event.
     */
    private static String sDns;

    private static String sIp;
    private static String sGw;
    private static String sMask;

    /**
     * Acts only when e is ConfigChanged and service is Network. A missing key among those read
     * throws JSONException, which is printed and swallowed, so no device info is applied. Fields
     * read earlier stay changed: with mask present and dns absent, only sMask updates.
     */
    public static void setEthernetInfo(JSONObject object, Context context){
        try {
            if ("ConfigChanged".equals(object.getString("e")) && "Network".equals(object.getString("service"))) {
                JSONObject valueObj = object.getJSONObject("v");
                Log.i(TAG, "GUIService: setEthernetInfo" + valueObj);
                EthernetManager ethManager = (EthernetManager) context.getSystemService("ethernet");
                EthernetDevInfo info = new EthernetDevInfo();
                sMask = valueObj.getString("mask");
                sDns = valueObj.getString("dns");
                sIp = valueObj.getString("ip");
                sGw = valueObj.getString("gw");
                // The manual-dns flag becomes the text true or false by concatenation, so all
                // three net.dhcp properties get written.
                if (valueObj.getBoolean("dhcp")) {
                    info.setConnectMode("dhcp");
                    setSystemPro("true", valueObj.getBoolean("dhcp-manual-dns") + "", valueObj.getString("dhcp-dns"));
                    android.util.Log.d(TAG, "setEthernetInfo: DHCP    MODE");
                } else {
                    android.util.Log.d(TAG, "setEthernetInfo: MANUAL    MODE");
                    info.setConnectMode("manual");
                    // Null DNS arguments select setSystemPro's enabled-only branch, leaving
                    // net.dhcp.manual-dns and net.dhcp.dns as they were.
                    setSystemPro("false", null, null);
                }
                android.util.Log.d(TAG, "setEthernetInfo: " + sDns + "==" + sGw + "==" + sIp + "==" + sGw);
                if (valueObj.has("ip"))
                    info.setIpAddress(sIp);
                if (valueObj.has("dns"))
                    info.setDnsAddr(sDns);
                if (valueObj.has("mask"))
                    info.setNetMask(sMask);
                if (valueObj.has("gw"))
                    info.setRouteAddr(sGw);
                ethManager.updateDevInfo(info);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    /**
     * Returns once the request is queued. Volley calls back later and the callbacks only log, so
     * the caller never learns the outcome.
     */
    public static void sendEvent(String ip, String dns, String mask, String gw, boolean dhcp) {
        JSONObject object = XTHttpJSON.net_config(ip, dns, mask, gw, dhcp);
        JsonObjectRequest jor = new JsonObjectRequest(Request.Method.POST, XtHttpUtil.SET_NETWORK_INFO, object, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                Log.d(TAG, "SET_NETWORK_INFO: " + jsonObject.toString());
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                Log.d(TAG, volleyError.toString() + "...");
            }
        });
        MyApp.get().getRequest().add(jor);
    }
    /**
     * All three non-null writes all three properties. Enabled alone, with the other two null,
     * writes only net.dhcp.enabled. Any other mix writes nothing and reports nothing.
     */
    public static void setSystemPro(String enabled, String manualDns, String dns) {
        if (enabled != null && manualDns != null && dns != null) {
            SystemProperties.set("net.dhcp.enabled", enabled);
            SystemProperties.set("net.dhcp.manual-dns", manualDns);
            SystemProperties.set("net.dhcp.dns", dns);
        } else if (enabled != null && manualDns == null && dns == null) {
            SystemProperties.set("net.dhcp.enabled", enabled);
        }
    }

    /**
     * False when the path is absent or when building or checking the File throws, e.g. on a null
     * path; a directory counts as existing.
     */
    public static boolean fileIsExists(String strFile) {
        try {
            File f = new File(strFile);
            if (!f.exists()) {
                return false;
            }

        } catch (Exception e) {
            return false;
        }

        return true;
    }
    /**
     * Installed means getPackageInfo did not throw NameNotFoundException.
     */
    public static boolean isAppInstalled(String packageName, Context context) {
        PackageManager packageManager = context.getPackageManager();
        boolean installed = false;
        try {
            packageManager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            installed = false;
        }
        return installed;
    }
    public static boolean installApp(String fileName){
        DataOutputStream dataOutputStream = null;
        BufferedReader reader = null;
        boolean success = true;
        Process process = null;
        try {
            process = Runtime.getRuntime().exec("su");
            dataOutputStream = new DataOutputStream(process.getOutputStream());
            // quote the path so the root shell treats it as a single argument
            String quotedName = fileName == null ? null : "'" + fileName.replace("'", "'\\''") + "'";
            // Example: a'b.apk becomes 'a'\''b.apk'. The -r flag lets pm replace an existing
            // install.
            String command = "pm install -r " + quotedName + "\n";
            dataOutputStream.write(command.getBytes(Charset.forName("utf-8")));
            dataOutputStream.flush();
            // The stream stays open until finally, so without exit the root shell keeps reading
            // input and waitFor would block.
            dataOutputStream.writeBytes("exit\n");
            dataOutputStream.flush();
            process.waitFor();
            reader = new BufferedReader(new InputStreamReader(process.getErrorStream()));
            String msg = "";
            String line;
            while ((line = reader.readLine()) != null) {
                msg += line;
            }
            Log.d("TAG", "install msg is " + msg);
            // Only error output is checked: lines join without separators, and any Failure means
            // false. Empty error output counts as success.
            if (!msg.contains("Failure")) {
                success = true;
            } else {
                success = false;
            }
        } catch (Exception e) {
            // Any exception, such as exec failing when su is absent, returns false; finally still
            // closes the streams and destroys the process.
            Log.e(TAG, e.getMessage());
            return false;
        } finally {
            try {
                if (dataOutputStream != null) {
                    dataOutputStream.close();
                }
                if (reader != null) {
                    reader.close();
                }
            } catch (IOException e) {
                Log.e(TAG, e.getMessage());
            }
            if (process != null) {
                process.destroy();
            }
        }
        return success;
    }
}
