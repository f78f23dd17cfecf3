package com.zalmezo.aidl;

import com.zalmezo.aidl.IMessageHandler;

interface IMessageService {
    void register(String name, IMessageHandler receiver);
    void unregister(IMessageHandler receiver);
    void unregisterWithName(String name);
    void startService(String url, int port, String role);
    void process(String service, String event, String msg);
    void stopService();
    void startServiceDefault();
}
