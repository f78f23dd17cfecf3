/*
 * Callback that receives each text message MeetingWebSocket reads; MeetingWebSocket ignores the
 * boolean result.
 */
package com.dalledor;

public interface OnMessageReceiveListener {
    public boolean onMessageReceive(String message);
}
