/*
 * Holds shared string keys, action names and integer timing values as public static final fields;
 * the class has no methods, so every use elsewhere is a plain read of a compile-time constant.
 */
package com.dalledor.utils;

public class Constant {
    public static final String MEETING_CONNECT = "meeting_connect";
    public static final String MEETING_URL = "meeting_url";

    public static final int RETRY_TIME = 500000;
    public static final int MSG_TIME = 1000;
    public static final String ACTION_CONNECT_STATE_CHANGE = "com.zn.connect.state";


    /**
     * These four actions and START_AGGRESSIVE share one prefix and differ only in the final
     * segment.
     */
    public static final String START = "com.rocware.ota.otaservice.START";
    public static final String PAUSE = "com.rocware.ota.otaservice.PAUSE";
    public static final String CONTINUE = "com.rocware.ota.otaservice.CONTINUE";
    public static final String CANCEL = "com.rocware.ota.otaservice.CANCEL";

    public static final String START_AGGRESSIVE = "com.rocware.ota.otaservice.START_AGGRESSIVE";

    public static final String ACTION = "com.rocware.webservice.Event";

    public static final String STARTACTION = "com.rocware.webservice.Start";

    public static final String ACTION_MEETING_MSG = "action_meeting_msg";


}
