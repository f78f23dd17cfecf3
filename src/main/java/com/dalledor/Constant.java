/*
 * Shared strings: a broadcast action name, meeting keys, and the service name that routes cache
 * requests in EventPollService.
 */
package com.dalledor;

public class Constant {
    public static final String ACTION = "com.rocware.webservice.Event";
    public final static String ACTION_CONNECT_STATE_CHANGE= "com.zn.connect.state";
    public final static String MEETING_CONNECT  = "meeting_connect";
    public final static String MEETING_URL  = "meeting_url";
    public final static String CACHE_MESSAGE  = "cache_message";
}
