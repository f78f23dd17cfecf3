package com.zalmezo.conf.data;

/**
 * One CallCore event. id is the key that answer, reject and hangup send back.
 */
public class CallInfo {
    public String event;
    public String endReason;
    public String id;
}
