/*
 * Keeps one TLS WebSocket client connected to a fixed URL and hands each text message to the
 * listener, if one is set. connect() sets the running flag and builds a client. Whenever that
 * client closes while the flag is still set, a new client is built on the main thread after
 * reconnectInterval milliseconds. close() clears the flag before closing the socket, so the close
 * callback that follows schedules no new attempt.
 */
package com.dalledor;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import java.net.URI;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;

public class MeetingWebSocket {

    /**
     * Replaced by a new instance on every reconnect attempt and set to null by closeInternal.
     */
    WebSocketClient client;
    private OnMessageReceiveListener onMessageReceiveListener;
    private String TAG = getClass().getSimpleName();
    private String url = "";
    /**
     * True from connect() until close(). It is checked when a close is seen and again when the
     * delayed reconnect runs, so a close() during the one-second wait cancels that reconnect.
     */
    private AtomicBoolean mIsRunning = new AtomicBoolean(false);
    private int reconnectInterval = 1000;

    public MeetingWebSocket(String url) {
        this.url = url;
    }

    public void setOnMessageReceiveListener(OnMessageReceiveListener onMessageReceiveListener) {
        this.onMessageReceiveListener = onMessageReceiveListener;
    }

    public void connect() {
        Log.d(TAG, "connect() called");
        // An empty or null url leaves the running flag false, so neither a connection nor the
        // reconnect loop starts.
        if(TextUtils.isEmpty(url)) {
            Log.e(TAG , " url is null");
            return;
        }
        mIsRunning.set(true);
        connectInternal();

    }
    private void connectInternal() {
        URI uri = URI.create(url);
        Log.d(TAG, "connect() called uri " + uri);
        client = new WebSocketClient(uri) {
            @Override
            public void onOpen(ServerHandshake handshakedata) {
                Log.d(TAG, "onOpen() called with: handshakedata = [" + handshakedata + "]");
            }

            @Override
            public void onMessage(String message) {
                Log.d(TAG, "onMessage() called with: message = [" + message + "]");
                if (onMessageReceiveListener != null)
                    onMessageReceiveListener.onMessageReceive(message);
            }

            @Override
            public void onClose(int code, String reason, boolean remote) {
                Log.d(TAG, "onClose() called with: code = [" + code + "], reason = [" + reason + "], remote = [" + remote + "]");
                if (mIsRunning.get()) {
                    // The reconnect is posted to the main looper, so connectInternal runs there
                    // whichever thread delivered onClose.
                    Handler handler=new Handler(Looper.getMainLooper());
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (mIsRunning.get()) {
                                connectInternal();
                            }
                        }
                    } , reconnectInterval);
                }
            }

            @Override
            public void onError(Exception ex) {
                Log.d(TAG, "onError() called with: ex = [" + ex + "]");
            }

            @Override
            protected void onSetSSLParameters(SSLParameters sslParameters) {
                // Turns on hostname checking of the server certificate during the TLS handshake.
                sslParameters.setEndpointIdentificationAlgorithm("HTTPS");
            }
        };

        // open websocket
        try {
            SSLContext sslContext;
            sslContext = SSLContext.getInstance("TLS");
            // Null arguments select the platform default key and trust managers.
            sslContext.init(null, null, null);
            client.setSocketFactory(sslContext.getSocketFactory());
        } catch (Exception e) {
            // A failure here is only logged; client.connect() below still runs.
            Log.e(TAG , "Exception " + e.getLocalizedMessage());
            e.printStackTrace();
        }
        client.connect();

    }
    public void close() {
        Log.d(TAG, "close() called");
        // Must come before closeInternal, because the close triggers onClose, which would
        // otherwise schedule a reconnect.
        mIsRunning.set(false);
        closeInternal();
    }

    public void closeInternal() {
        if (client != null) {
            client.close();
            client = null;
        }
    }
}
