package testutil;

import com.zalmezo.conf.asyncevent.base.AsyncEvent;

import java.io.IOException;

import standin.DeviceStandIn;

/**
 * The stand-in, with the library's AsyncEvent started once for this JVM and polling it, as the
 * GUI app starts it before it uses any observable.
 */
public final class Device {

    private static DeviceStandIn device;

    private Device() {
    }

    public static synchronized DeviceStandIn withAsyncEvent() throws IOException {
        if (device == null) {
            DeviceStandIn standIn = DeviceStandIn.start();
            int qids = standIn.qidsIssued();
            AsyncEvent.getInstance().init();
            Eventually.until("AsyncEvent's event loop", () -> standIn.qidsIssued() > qids);
            device = standIn;
        }
        return device;
    }
}
