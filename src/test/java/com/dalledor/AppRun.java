package com.dalledor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.zalmezo.aidl.IMessageHandler;
import com.zalmezo.aidl.IMessageService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import standin.DeviceStandIn;

/**
 * Starts the app with Robolectric as its host: mvn test -Dtest=AppRun [-Dapp.seconds=60].
 * The host's part only: the stand-in for the device's web service, MyApp from the manifest, the
 * service that MyApp started, one bound client, and the main looper kept running.
 */
@RunWith(RobolectricTestRunner.class)
public class AppRun {

    @Test
    public void run() throws Exception {
        DeviceStandIn.start();
        Application app = RuntimeEnvironment.getApplication();
        Intent started = shadowOf(app).getNextStartedService();
        EventPollService service = Robolectric.buildService(EventPollService.class, started).create().get();

        IMessageService binder = IMessageService.Stub.asInterface(service.onBind(started));
        binder.register("AppRun", new IMessageHandler.Stub() {
            @Override
            public void handleMessage(String service, String event, String message) {
                System.out.println("message: " + service + "/" + event + " " + message);
            }
        });
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                System.out.println("broadcast: " + intent.getStringExtra("service") + "/"
                        + intent.getStringExtra("event") + " " + intent.getStringExtra("jsonObject"));
            }
        }, new IntentFilter(Constant.ACTION));

        long seconds = Long.getLong("app.seconds", 60);
        System.out.println("App started; the device's stand-in listens on 127.0.0.1:" + DeviceStandIn.PORT
                + " for " + seconds + " s");
        long end = System.currentTimeMillis() + seconds * 1000;
        while (System.currentTimeMillis() < end) {
            // The fake clock keeps pace with real time, so delayed tasks run when they are due.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
    }
}
