package com.zalmezo.utility;

import static org.junit.Assert.assertEquals;

import android.util.Log;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class LoggerTest {

    @Test
    public void messagesBelowTheLevelAreDroppedAndTheRestCarryTheModule() {
        ShadowLog.clear();
        Logger log = Logger.get("Module", Logger.LEVEL_WARN);
        log.v("dropped");
        log.d("dropped");
        log.i("dropped");
        log.w("kept ", 1);
        log.e("also kept");

        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag(Logger.DEFAULT_TAG);
        assertEquals(List.of("Module - kept 1", "Module - also kept"),
                logs.stream().map(item -> item.msg).collect(Collectors.toList()));
        assertEquals(Log.WARN, logs.get(0).type);
        assertEquals(Log.ERROR, logs.get(1).type);
    }
}
