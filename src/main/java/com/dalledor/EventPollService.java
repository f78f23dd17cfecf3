/*
 * Runs a background service that receives server events from an HTTP event loop on one thread and
 * passes each one on, from a second dispatch thread, to registered AIDL handlers and as a system
 * broadcast. Clients bind to get a MessageBinder and register named handlers. Through process with
 * service cache_message, a client can also ask for chosen service/event pairs to be cached, so a
 * newly registered handler first receives the latest message of each. The handler map and the
 * cache are read and changed only on the dispatch thread, so every change to them is posted there.
 * When destroyed, the service stops its threads and starts itself again.
 */
package com.dalledor;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Pair;

import com.google.gson.JsonObject;
import com.zalmezo.aidl.IMessageHandler;
import com.zalmezo.aidl.IMessageService;
import com.zalmezo.conf.asyncevent.base.EventLoop;
import com.zalmezo.conf.asyncevent.base.HttpEventLoop;
import com.zalmezo.conf.request.KeepAlive;
import com.zalmezo.utility.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class EventPollService extends Service {

    /**
     * Delay in milliseconds: 30 * 1000 = 30000.
     */
    public static final int KEEP_ALIVE_INTERVAL = 30 * 1000;
    private final Logger log = Logger.get(this, Logger.LEVEL_VERBOSE);
    private final KeepAlive keepAlive = new KeepAlive();

    /**
     * Message code the keep-alive handler acts on; any other code is ignored.
     */
    public static final int SEND_KEEP_ALIVE = 0x01;
    /**
     * This handler uses the looper of the thread that builds the service. Each keep-alive re-arms
     * the next one, so one goes out every KEEP_ALIVE_INTERVAL (30 s) for the life of the service.
     */
    private final Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (msg.what == SEND_KEEP_ALIVE) {
                keepAlive.keepAlive(null);
                handler.sendEmptyMessageDelayed(SEND_KEEP_ALIVE, KEEP_ALIVE_INTERVAL);
            }
            // Returning false lets Handler.handleMessage run as well, which does nothing in the
            // base Handler.
            return false;
        }
    });

    /**
     * Dispatch-thread handler made by initMsgDispatcher; every read and write of mMsgHandlers and
     * mCacheMsgHeader runs through it.
     */
    private Handler mHandler;
    /**
     * Poll thread for the event loop. onEvent only posts to the dispatch thread, so slow handlers
     * and register's 100 ms pauses do not hold up polling.
     */
    private HandlerThread handlerThread;
    private MessageBinder mBinder;
    /**
     * Read and written only by sendLocalBroad, which runs on the dispatch thread.
     */
    private boolean isDelayMsg = false; // 收到 Power/Resume 后，下一条 broadcast 延迟 300ms 发送

    /**
     * Handlers keyed by the name given to register; registering the same name again replaces the
     * earlier handler.
     */
    private final HashMap<String, IMessageHandler> mMsgHandlers = new HashMap<>();
    /**
     * The value is the last message seen for the pair, or an empty string until one arrives after
     * the pair was added.
     */
    private final HashMap<Pair<String, String>,String> mCacheMsgHeader = new HashMap<>();  // 缓存事件，存储的是<service, event>

    @Override
    public void onCreate() {
        log.i("onCreate");
        super.onCreate();

        // The first keep-alive goes out one interval after creation, not at once.
        handler.sendEmptyMessageDelayed(SEND_KEEP_ALIVE, KEEP_ALIVE_INTERVAL);

        // Must come before the event loop starts: onEvent calls dispatchMessage, which posts to
        // mHandler, and onBind returns mBinder.
        initMsgDispatcher();

        handlerThread = new HandlerThread("AsyncEventPollThread");
        handlerThread.setUncaughtExceptionHandler((t, e) -> {
            log.e(e);
            e.printStackTrace();
        });
        handlerThread.start();

        HttpEventLoop eventLoop = new HttpEventLoop(handlerThread.getLooper(), new EventLoop.Callback() {
            @Override
            public void onEvent(String service, String event, JsonObject obj) {
                log.d("onEvent", ", service: ", service, ", event: ", event);
                log.v("obj: ", obj);

                // The payload becomes a string here because both the AIDL handlers and the
                // broadcast extra carry it as text.
                dispatchMessage(service, event, obj.toString());
            }

            @Override
            public void onError(Throwable e) {
                log.d(e);
                e.printStackTrace();
            }
        });
        eventLoop.start();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returns the binder made in onCreate, through which clients register handlers and send
        // process requests.
        return mBinder;
    }

    @Override
    public void onDestroy() {
        log.d("onDestroy");
        super.onDestroy();
        // Ends this instance's keep-alives, event loop and dispatch; the restart makes new ones.
        handler.removeMessages(SEND_KEEP_ALIVE);
        handlerThread.quitSafely();
        // quitSafely still runs messages that are already due but drops delayed ones, such as a
        // pending 300 ms broadcast.
        mHandler.getLooper().quitSafely();
        startService(new Intent(this, EventPollService.class));
    }

    /**
     * Broadcasts the event with the action Constant.ACTION and the extras service, event and
     * jsonObject. A Power/Resume event goes out at once and sets isDelayMsg. The next event of any
     * other kind is then posted 300 ms later, and later events go at once. So if Resume is
     * followed by CallCore/ring_call and then by another event within 300 ms, that third event is
     * broadcast before ring_call. Two Resume events in a row are both sent at once, and the flag
     * stays set.
     */
    private void sendLocalBroad(final String service, final String event, final String msg) {
        Intent intent = new Intent();
        intent.setAction(Constant.ACTION);
        intent.putExtra("service", service);
        intent.putExtra("event", event);
        intent.putExtra("jsonObject", msg);

        if (TextUtils.equals(service, "Power") &&
                TextUtils.equals(event, "Resume")) {
            log.d("sendLocalBroad: " + msg);
            isDelayMsg = true;
            sendBroadcast(intent);
        } else {
            if (isDelayMsg) {
                log.d("sendLocalBroad: delayMillis = 300ms");
                isDelayMsg = false;
                mHandler.postDelayed(() -> {
                    sendBroadcast(intent);
                }, 300);
            } else {
                sendBroadcast(intent);
            }
        }
    }

    /**
     * Called from the poll thread's onEvent; the whole fan-out is posted to the dispatch thread.
     * For each event the order is: refresh the cached value if the pair is registered, call every
     * handler, drop the handlers whose call threw RemoteException, then broadcast.
     */
    void dispatchMessage(final String service, final String event, final String msg) {
        mHandler.post(() -> {
            // 更新已登记事件的缓存消息
            Pair<String, String> p=new Pair<>(service,event);
            // Only pairs added through processCacheMessage are stored; messages for other pairs
            // are not kept.
            if (mCacheMsgHeader.containsKey(p)){
                mCacheMsgHeader.put(p,msg);
            }
            // Failed keys are collected and removed after the loop, because removing from a
            // HashMap while iterating its entry set throws ConcurrentModificationException.
            ArrayList<String> failedKeys=null;
            for (Map.Entry<String,IMessageHandler> entry:mMsgHandlers.entrySet()){
                try {
                    // A RemoteException, including DeadObjectException from a client whose process
                    // has died, marks the entry for removal.
                    entry.getValue().handleMessage(service,event,msg);
                } catch (RemoteException e) {
                    if (failedKeys==null){
                        failedKeys=new ArrayList<>();
                    }
                    failedKeys.add(entry.getKey());
                    e.printStackTrace();
                }
            }
            // 移除调用失败的 handler
            if (failedKeys!=null){
                for (String key:failedKeys){
                    mMsgHandlers.remove(key);
                }
            }
            // The broadcast goes out after all handlers have been called, whether or not any of
            // them failed.
            sendLocalBroad(service, event, msg);
        });

    }

    /**
     * msg has the form "service&event", e.g. "CallCore&ring_call" gives the pair (CallCore,
     * ring_call). Event "add" starts caching that pair with an empty value, and any other event
     * stops it. The pair is built on the caller's thread, so a malformed one fails there; the
     * change to the cache is posted to the dispatch thread, which alone reads and changes it.
     */
    void processCacheMessage(String event,String msg){
        if (!TextUtils.isEmpty(msg)&&msg.contains("&")){
            // With more than one '&', only the first two parts are used; for example "A&b&c" gives
            // the pair (A, b).
            String[]  strs=msg.split("&");
            Pair<String, String> p=new Pair<>(strs[0],strs[1]);
            mHandler.post(() -> {
                if (TextUtils.equals("add",event)){
                    // Adding a pair again keeps its cached message instead of resetting it to
                    // empty.
                    if (!mCacheMsgHeader.containsKey(p)){
                        mCacheMsgHeader.put(p,"");
                    }
                }else{
                    mCacheMsgHeader.remove(p);
                }
            });

        }

    }

    /**
     * Creates the binder and starts the dispatch thread. onDestroy stops that thread through
     * mHandler's looper, since no field holds the thread itself.
     */
    private void initMsgDispatcher(){
        mBinder = new MessageBinder();
        HandlerThread thread = new HandlerThread("AsyncEventDispatchThread");
        thread.start();
        mHandler = new Handler(thread.getLooper());
    }
    /**
     * Binder handed to clients. Its calls arrive on binder threads, so each change to the handler
     * map is posted to the dispatch thread.
     */
    private class  MessageBinder extends IMessageService.Stub implements IMessageHandler{

        @Override
        public void register(final String name, IMessageHandler receiver) throws RemoteException {
            mHandler.post(() -> {
                mMsgHandlers.put(name,receiver);
                for (Map.Entry<Pair<String, String>,String> entry:mCacheMsgHeader.entrySet()){
                    try {
                        // A pair that was added but has not yet been seen is sent with an empty
                        // string as its message.
                        receiver.handleMessage(entry.getKey().first,entry.getKey().second,entry.getValue());
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            });
        }

        @Override
        public void unregister(IMessageHandler receiver) throws RemoteException {
            mHandler.post(() -> {
                String key=null;
                // Only the first matching entry is removed, so a receiver registered under two
                // names keeps its other entry. If no entry matches, nothing changes.
                for (Map.Entry<String,IMessageHandler> entry:mMsgHandlers.entrySet()){
                    // Matches by binder: a client in another process comes as a new proxy each call.
                    if (entry.getValue().asBinder()==receiver.asBinder()){
                        key=entry.getKey();
                        break;
                    }
                }
                if (!TextUtils.isEmpty(key))
                    mMsgHandlers.remove(key);
            });

        }

        @Override
        public void unregisterWithName(final String name) throws RemoteException {
            // Removing a name that is not registered has no effect.
            mHandler.post(() -> {
                mMsgHandlers.remove(name);
            });

        }

        @Override
        public void startService(String url, int port, String role) throws RemoteException {

        }

        @Override
        public void process(String service,String event,String msg) throws RemoteException {
            // Only service cache_message is routed: event is "add" or any other word, and msg is
            // "service&event". Other services are ignored.
            switch (service){
                case Constant.CACHE_MESSAGE:
                    processCacheMessage(event,msg);
                    break;
            }
        }

        @Override
        public void stopService() throws RemoteException {

        }

        @Override
        public void startServiceDefault() throws RemoteException {

        }

        @Override
        public void handleMessage(String service, String event, String message) throws RemoteException {

        }
    }
}
