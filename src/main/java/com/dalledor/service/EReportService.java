/*
 * Background service that follows a device event queue over HTTP and re-broadcasts its events to
 * other apps. On creation it opens a queue session (a qid and a starting sequence number) and
 * starts a 30-second keep-alive loop. After 15 seconds it runs an upgrade-settings query, and
 * throughout it listens for a broadcast that opens or closes a meeting WebSocket. Queue polls
 * chain themselves: each answer triggers the poll for the next sequence number, and failed queue
 * requests are repeated after 5 seconds. Events from the queue and text frames from the WebSocket
 * both pass through sendLocalBroad, which holds one shared flag for delaying the message that
 * follows a power resume.
 */
package com.dalledor.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ethernet.EthernetDevInfo;
import android.net.ethernet.EthernetManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.dalledor.MeetingWebSocket;
import com.dalledor.MyApp;
import com.dalledor.OnMessageReceiveListener;
import com.dalledor.utils.Constant;
import com.dalledor.utils.JsonObjectRequest;
import com.dalledor.utils.MixUtils;
import com.dalledor.utils.XTHttpJSON;
import com.dalledor.utils.XtHttpUtil;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EReportService extends Service implements OnMessageReceiveListener {
    private static final String TAG = "EReportService";
    /**
     * Session id from the reset call. The clear and query URLs read it when they are built, so a
     * retry made after a new reset uses the new id.
     */
    private String qid;
    /**
     * Set true by a successful upgrade-settings response; once true, a failed request is no longer
     * rescheduled.
     */
    private boolean isFirstOpen = false;
    private static final String PACKAGE_NAME = "com.longshine.CPC9";
    private static final String APK_PATH = "/data/oem/longshine.apk";
    MeetingWebSocket mMeetingWebSocket;
    /**
     * A meeting_connect extra of true with a non-null meeting_url replaces the current WebSocket,
     * and false closes it. True with a null URL does nothing.
     */
    BroadcastReceiver mConnectStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && TextUtils.equals("com.zn.connect.state", intent.getAction())) {
                boolean connect = intent.getBooleanExtra("meeting_connect", false);
                String meeting_url = intent.getStringExtra("meeting_url");
                Log.d(TAG, "onReceive: isConnect::" + connect+"::webSocketUrl:"+meeting_url);
                if (connect) {
                    if (meeting_url != null){
                        connWebSocket(meeting_url);
                    }
                } else {
                    closeWebSocket();
                }
            }
        }
    };
    /**
     * Created on the thread that builds the service, so both messages are handled there. Message 1
     * is the keep-alive loop; message 2 is a single upgrade-settings fetch whose error path may
     * send message 2 again.
     */
    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    keepAlive();
                    // Re-arms itself, so message 1 keeps firing every 30 seconds until onDestroy
                    // removes the pending messages.
                    handler.sendEmptyMessageDelayed(1, 30000);
                    break;
                case 2:
                    getRequestInfo(XtHttpUtil.GET_UPGRADE);

                    break;
            }
            return false;
        }
    });
    private int gkRetries = 0;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Starts the event-queue chain at once, while the keep-alive and upgrade checks wait 30 s
        // and 15 s.
        ResetQuest();
        handler.sendEmptyMessageDelayed(1, 30000);
        handler.sendEmptyMessageDelayed(2, 15000);
        RegisterReceiverMeeting();
    }
    private void RegisterReceiverMeeting() {
        //注册广播用于接收webSocketUrl
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.zn.connect.state");
        registerReceiver(mConnectStateReceiver, intentFilter);
        Log.d(TAG, "RegisterReceiverMeeting: ");
    }

    private void connWebSocket(String webSocketUrl) {
        // Closing first leaves at most one socket with its own reconnect loop running.
        closeWebSocket();
        if (webSocketUrl != null){
            mMeetingWebSocket = new MeetingWebSocket(webSocketUrl);
        }
         mMeetingWebSocket.setOnMessageReceiveListener(this);
         mMeetingWebSocket.connect();
        Log.e(TAG , "meeting_url: " + webSocketUrl);
    }

    private void closeWebSocket() {
        if (mMeetingWebSocket != null){
            mMeetingWebSocket.close();
            mMeetingWebSocket = null;
        }
        Log.e(TAG , "closeWebSocket: " );
    }
    private void getRequestInfo(final String url) {
        // Fetches the upgrade settings from url. A success hands them to parseData; a failure may
        // reschedule message 2.
        JsonObjectRequest request = new JsonObjectRequest(
                Request.Method.GET, url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        com.dalledor.utils.Log.d(TAG, "RequestInfo-onResponse:" + response.toString());
                        isFirstOpen = true;
                        parseData(response);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        com.dalledor.utils.Log.d(TAG, "RequestInfo-onErrorResponse:" + error.toString());
                        // Retries only while no response has ever arrived; after a success a
                        // failure is just logged.
                        if (!isFirstOpen) {
                            handler.sendEmptyMessageDelayed(2, 15000);
                        }
                    }
                }
        );
        MyApp.get().getRequest().add(request);

    }

    /**
     * 解析获得信息，进行升级
     *
     * @param response
     */
    private void parseData(JSONObject response) {
        boolean enable = false;
        boolean isValidMode = false;
        boolean usbExists = true;
        // Nothing happens unless XTHttpJSON.getJSONString reads "0" from the response.
        if (XTHttpJSON.getJSONString(response.toString()).equals("0")) {

            try {
                JSONArray opsArray = response.getJSONArray("v");
                // Scans the k/v pairs in "v", and a later duplicate key overwrites an earlier one.
                // Example: [{k:"enable-check-on-startup",v:true},{k:"mode",v:"net"}] sends the
                // start broadcast; with v:"usb" it is sent only when /mnt/udisk lists at least one
                // entry.
                for (int i = 0; i < opsArray.length(); i++) {
                    JSONObject opsobject = opsArray.getJSONObject(i);
                    //开机升级
                    if (opsobject.getString("k").equals("enable-check-on-startup")) {
                        enable = opsobject.getBoolean("v");
                    } else if (TextUtils.equals("mode", opsobject.getString("k"))) {
                        isValidMode = TextUtils.equals("usb", opsobject.getString("v"));
                    }
                }
                if (enable) {
                    if (isValidMode) {
                        File file = new File("/mnt/udisk");
                        // With no stick mounted, the mount point is still there, but empty.
                        String[] entries = file.list();
                        // A null list (path missing or not readable as a directory) counts as zero
                        // entries, so it is treated as no USB stick.
                        final long length = entries == null ? 0 : entries.length;
                        if (length <= 0) {
                            usbExists = false;
                        }
                        if (!usbExists) {
                            com.dalledor.utils.Log.i(TAG, "usb is not exists");
                            return;
                        }
                    }
                    // Reached when the startup check is enabled and either the mode is not usb or
                    // the mount point has entries.
                    sendVerQuery("com.rocware.ota.otaservice.START");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Sends an intent that carries only the given action, with no extras or target.
     */
    private void sendVerQuery(String action) {
        Intent intent = new Intent();
        intent.setAction(action);
        sendBroadcast(intent);
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops the pending keep-alive and upgrade messages queued on this handler.
        handler.removeCallbacksAndMessages(null);
        // Asks the system to start this service again, so the stopSelf() in initData leads to a
        // fresh onCreate and a new qid.
        startService(new Intent(this, EReportService.class));
        if (mConnectStateReceiver != null){
            unregisterReceiver(mConnectStateReceiver);
        }
        closeWebSocket();
        Log.e(TAG, "onDestroy: ");
    }

    /**
     * 发送keepalive，30S一次
     */
    private void keepAlive() {
        // The answer and any error are only logged; the 30-second loop goes on either way.
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, XtHttpUtil.KEEPALIVE, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        com.dalledor.utils.Log.d(TAG, "KEEPALIVE..." + response.toString());
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                com.dalledor.utils.Log.d(TAG, "keepAlive..." + error.toString());
            }
        });
        MyApp.get().getRequest().add(request);
    }

    private void getGkStatus() {
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, XtHttpUtil.KEEPALIVE, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        if (XTHttpJSON.getJSONString(response.toString()).equals("0")) {
                            checkAPPInstalled();
                            ResetQuest();
                            com.dalledor.utils.Log.d(TAG, "KEEPALIVE..." + response.toString());
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (gkRetries < 75) {
                            getGkStatus();
                            gkRetries++;
                            com.dalledor.utils.Log.d(TAG, "getGkStatus2...");
                        } else {
                            com.dalledor.utils.Log.d(TAG, "isEnable...false");
                            ResetQuest();
                        }

                    }
                }, 2000);
            }
        });
        MyApp.get().getRequest().add(request);
    }

    private void checkAPPInstalled() {
        sendStartApp();

    }

    private void sendStartApp() {
        Intent intent = new Intent();// 创建Intent对象

        intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        // 指定Action
        intent.setAction("com.rocware.webservice.Start");
        // 发送广播
        sendBroadcast(intent);
    }

    /**
     * 获取qid
     */
    public void ResetQuest() {

        // Example: v = {qid:"q1", next_seq:7} clears with expect_seq=7 and starts polling at
        // expect_seq=8.
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, XtHttpUtil.RESET, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                com.dalledor.utils.Log.d(TAG, "Reset" + response.toString());
                try {
                    JSONObject v = response.getJSONObject("v");
                    qid = v.getString("qid");
                    int next_seq = v.getInt("next_seq");
                    GetClearQuest(next_seq);
                    next_seq++;
                    GetQueryQuest(next_seq);
                } catch (JSONException e) {
                    e.printStackTrace();
                    // A response without the expected fields retries after 5 s on the service
                    // handler, so onDestroy cancels that retry.
                    handler.postDelayed(() -> ResetQuest(), 5000);
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(final VolleyError error) {
                // Network failures retry every 5 s with no limit.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ResetQuest();
                        com.dalledor.utils.Log.d(TAG, "ResetQuest..." + error.toString());
                    }
                }, 5000);

            }
        });
        // Constant.RETRY_TIME is the timeout in milliseconds and Volley makes no retry of its own,
        // so each failure reaches the 5-second retry above.
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(Constant.RETRY_TIME, 0, 1.0f));
        MyApp.get().getRequest().add(jsonObjectRequest);
    }

    private void GetClearQuest(final int next_seq) {

        // The clear call only logs its answer; the polling chain is started separately by
        // ResetQuest.
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, XtHttpUtil.CLEAR + qid + "&expect_seq=" + next_seq, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        com.dalledor.utils.Log.d(TAG, response.toString());
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(final VolleyError error) {
                // Repeats with the same sequence number every 5 s until a response arrives.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        GetClearQuest(next_seq);
                        com.dalledor.utils.Log.d(TAG, "GetClearQuest..." + error.toString());
                    }
                }, 5000);

            }
        });

        MyApp.get().getRequest().add(jsonObjectRequest);

    }

    public void GetQueryQuest(final int next_seq) {
        // Each response goes to initData, which requests the following sequence number, so in the
        // normal path one poll is in flight at a time.
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, XtHttpUtil.QUERY + qid + "&expect_seq=" + next_seq, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        initData(response, next_seq);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(final VolleyError error) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        GetQueryQuest(next_seq);
                        com.dalledor.utils.Log.d(TAG, "GetQueryQuest..." + error.toString());
                    }
                }, 5000);
            }
        });
        // Volley allows one retry after a timeout; after that the error listener retries every 5 s
        // with the same sequence number.
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(Constant.RETRY_TIME, 1, 1f));
        MyApp.get().getRequest().add(jsonObjectRequest);

    }

    private void initData(JSONObject response, int next_seq) {
        try {
            // On event_lost, the server's v.next_seq replaces the local counter, skipping the
            // events that were lost.
            if (response.optString("e").equals("event_lost")) {
                JSONObject v = response.getJSONObject("v");
                GetQueryQuest(v.getInt("next_seq"));
            } else if (response.optString("e").equals("qid_invalid")) {
                // qid_invalid stops the service; onDestroy starts it again, which opens a new
                // session.
                stopSelf();
            } else {
                // Every other answer is broadcast, including answers that have no e field.
                sendLocalBroad(response);

                // Issued before the network handling, so a JSONException below does not break the
                // poll chain. Example: next_seq 8 polls 9.
                GetQueryQuest(++next_seq);
                if (response.optString("e").equals("ConfigChanged")) {
                    if (response.getString("service").equals("Network")) {
                        JSONObject result = response.getJSONObject("v");
                        EthernetManager mEthernetManager;
                        mEthernetManager = (EthernetManager) getSystemService("ethernet");
                        EthernetDevInfo ethernetDevInfo = new EthernetDevInfo();
                        // A dhcp of true selects dhcp mode and false selects manual. ip, dns, mask
                        // and gw are set in both cases, and a missing key throws before
                        // updateDevInfo is reached.
                        if (result.getBoolean("dhcp")) {
                            ethernetDevInfo.setConnectMode("dhcp");
                        } else {
                            ethernetDevInfo.setConnectMode("manual");
                        }
                        ethernetDevInfo.setIpAddress(result.getString("ip"));
                        ethernetDevInfo.setDnsAddr(result.getString("dns"));
                        ethernetDevInfo.setNetMask(result.getString("mask"));
                        ethernetDevInfo.setRouteAddr(result.getString("gw"));
                        mEthernetManager.updateDevInfo(ethernetDevInfo);
                        // Passes the same values to MixUtils.sendEvent after the device has been
                        // updated.
                        MixUtils.sendEvent(result.getString("ip"), result.getString("dns"), result.getString("mask"), result.getString("gw"), result.getBoolean("dhcp"));

                    }
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Set by a Power/Resume event and cleared by the next event of any kind, which is then sent
     * 300 ms late.
     */
    private boolean isDelayMsg = false;
    private void sendLocalBroad(JSONObject response) {
        Intent intent = new Intent();// 创建Intent对象
        // 指定Action
        intent.setAction("com.rocware.webservice.Event");
        // The extras are the service name (empty if absent) and the whole event as JSON text.
        intent.putExtra("service", response.optString("service"));
        intent.putExtra("jsonObject", response.toString());

        // Example: a Power/Resume event goes out at once and sets the flag. The next event, from
        // the queue or the WebSocket, is posted 300 ms later, and the one after that is sent at
        // once.
        if (response.optString("service").equals("Power") && response.optString("e").equals("Resume")){
            Log.d(TAG, "sendLocalBroad: " + response.toString());
            isDelayMsg = true;
            sendBroadcast(intent);
            return;
        }
        if (isDelayMsg){
            Log.d(TAG, "sendLocalBroad: delayMillis = 300ms");
            isDelayMsg = false;
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    sendBroadcast(intent);
                }
            }, 300);
            return;
        }
        // 发送无序广播
        sendBroadcast(intent);
    }

    @Override
    public boolean onMessageReceive(String message) {
        try {
            // Text that is not a JSON object is dropped after its stack trace is printed.
            JSONObject response = new JSONObject(message);
            sendLocalBroad(response);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }
}
