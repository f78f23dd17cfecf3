/*
 * A single shared instance subscribes, when it is created, to call-info change notifications from
 * CallCoreObservable. Each notification's event string is turned into a CallState, and the same
 * CallInfo is passed to every registered Callback. Callers register listeners with addCallback and
 * read the latest state with getCallState. The current state is stored only while at least one
 * listener is registered. Each state constant holds the CallInfo of the last event that set it.
 */
package com.zalmezo.conf.call;

import androidx.lifecycle.Observer;

import com.zalmezo.conf.asyncevent.CallCoreObservable;
import com.zalmezo.conf.data.CallInfo;
import com.zalmezo.conf.request.Call;
import com.zalmezo.utility.Logger;

import java.util.ArrayList;
import java.util.List;

public class CallManager implements Observer<CallInfo> {

    public interface Callback {
        void onCallIn(CallInfo callInfo);
        void onCallOut(CallInfo callInfo);
        void onCancelByLocal(CallInfo callInfo);
        void onCancelByRemote(CallInfo callInfo);
        void onEstablish(CallInfo callInfo);
        void onMissed(CallInfo callInfo);
        void onCleared(CallInfo callInfo);
        void onError(CallInfo callInfo);
    }

    /**
     * Created eagerly when the class initialises, so the constructor, and with it the observer
     * registration, runs exactly once per class loader.
     */
    private static final CallManager instance = new CallManager();

    public static CallManager getInstance() {
        return instance;
    }

    protected final Logger log = Logger.get(this);

    private final Call call = new Call();

    /**
     * Listeners run in the order they were added. Adding the same callback twice makes it run
     * twice, and removeCallback drops only one occurrence. A listener must not add or remove
     * callbacks while it is being notified, because the for-each loops would then throw
     * ConcurrentModificationException.
     */
    private final List<Callback> callbackList = new ArrayList<>();

    /**
     * Starts as IDLE. It is replaced only inside onChanged, and only for events that reach the
     * switch.
     */
    private CallState callState = CallState.IDLE;

    public CallState getCallState() {
        return callState;
    }

    /**
     * Private, so the only instance is the static one. Registering here means events start
     * arriving as soon as getInstance is first touched.
     */
    private CallManager() {
        CallCoreObservable.getInstance().observeCallInfoChanged(this);
    }

    public void addCallback(Callback callback) {
        callbackList.add(callback);
    }

    public void removeCallback(Callback callback) {
        callbackList.remove(callback);
    }

    @Override
    public void onChanged(CallInfo callInfo) {
        // With no listeners the method returns before the switch, so callState keeps its old value
        // and the event is lost for state tracking too.
        if (callbackList.isEmpty()) {
            return;
        }
        // In every case the state is assigned before the callbacks run, so a listener calling
        // getCallState already sees the new state. For example, "setup_call_called" sets RING,
        // then calls onCallIn.
        switch (callInfo.event) {
            // 事件：呼入，呼出，任意状态清除，错误，通话建立
            // 状态：通话，响铃，空闲


            case "setup_call_calling":
                // 呼出
                callState = CallState.SETUP_CALL.setCallInfo(callInfo);
                for (Callback c : callbackList) {
                    c.onCallOut(callInfo);
                }

                break;
            case "setup_call_called":
                // 呼入
                callState = CallState.RING.setCallInfo(callInfo);
                for (Callback c: callbackList) {
                    c.onCallIn(callInfo);
                }
                break;
            case "missed_call":
                // 取消
                callState = CallState.IDLE.setCallInfo(callInfo);
                for (Callback c: callbackList) {
                    c.onMissed(callInfo);
                }
                break;
            case "established_call":
                // 接通
                callState = CallState.ESTABLISH.setCallInfo(callInfo);
                for (Callback c: callbackList) {
                    c.onEstablish(callInfo);
                }
                break;
            // Errors notify listeners but leave callState as it was.
            case "errors":
                for (Callback c: callbackList) {
                    c.onError(callInfo);
                }
                break;
            case "cleared_call":
                callState = CallState.IDLE.setCallInfo(callInfo);
                for (Callback c: callbackList) {
                    c.onCleared(callInfo);
                }
                break;

            // Unknown events change nothing and notify no one.
            default:
                break;
        }
    }


    /**
     * Enum constants are singletons, so setCallInfo overwrites the CallInfo held by the shared
     * constant and returns that constant. Both "missed_call" and "cleared_call" write into IDLE,
     * so it holds whichever came last.
     */
    enum CallState {
        IDLE,
        SETUP_CALL,
        ESTABLISH,
        RING;

        /**
         * Each constant starts with an empty CallInfo until an event first sets it.
         */
        private CallInfo callInfo = new CallInfo();

        public CallInfo getCallInfo() {
            return callInfo;
        }

        public CallState setCallInfo(CallInfo callInfo) {
            this.callInfo = callInfo;
            return this;
        }
    }
}
