/*
 * Calls every registered callback whenever a GUI Status event arrives; nothing from the payload is
 * passed on. Its topic list is built new and leaves out the base class's topics. The constructor
 * is private, so getInstance is the only way to reach it.
 */
package com.zalmezo.conf.asyncevent;

import androidx.core.util.Pair;

import com.google.gson.JsonObject;
import com.zalmezo.conf.asyncevent.base.BaseObservable;
import com.zalmezo.utility.Logger;

import java.util.ArrayList;
import java.util.List;

public class ReportGuiStatusObservable extends BaseObservable {
    private static final  ReportGuiStatusObservable instance = new ReportGuiStatusObservable();
    private final Logger log = Logger.get(this);

        private ReportGuiStatusObservable(){}

        private final ArrayList<Callback> callbacks= new ArrayList<>();

        public  static ReportGuiStatusObservable getInstance(){
            return instance;
        }

        @Override
        protected List<Pair<String, String>> getTopics() {
         List<Pair<String, String>> list=new ArrayList<>();
         list.add(pair("GUI","Status"));
         return list;
        }
        @Override
        protected synchronized void processEvent(String service, String event, JsonObject object) {
            for (Callback callback : callbacks) {
                callback.onReportInitStatus();
            }
        }

        public  interface Callback{ void onReportInitStatus(); }
        /**
         * Callbacks are called in the order they were added; adding the same one twice makes it
         * run twice per event.
         */
        public synchronized void observeReportGuiStatus(Callback callback){
            callbacks.add(callback);
        }

}
