/*
 * Starts EventPollService when the application process is created, so event polling runs without
 * waiting for a client to bind.
 */
package com.dalledor;

import android.app.Application;
import android.content.Intent;

import com.zalmezo.utility.Logger;

public class MyApp extends Application {
    Logger log = Logger.get(this);
    @Override
    public void onCreate() {
        super.onCreate();
        log.d("onCreate");
        startService(new Intent(this, EventPollService.class));
    }
}
