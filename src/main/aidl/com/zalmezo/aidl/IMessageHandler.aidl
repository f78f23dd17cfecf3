package com.zalmezo.aidl;

interface IMessageHandler {
    void handleMessage(String service, String event, String message);
}
