package com.telvenia.radioxdevel.model;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class TmpDebugLaunchTest {
    @Test
    public void launch() throws Exception {
        java.io.PrintStream log = new java.io.PrintStream(new java.io.FileOutputStream("/tmp/model-launch.log"), true);
        ShadowLog.stream = new java.io.PrintStream(new java.io.OutputStream(){ public void write(int b){ log.write(b);} }, true) { public void println(String x){ log.println((System.currentTimeMillis()%100000) + " " + x);} };
        long t0 = System.currentTimeMillis();
        try { com.telvenia.radioxdevel.TestServer.launch(); log.println("LAUNCH-MS " + (System.currentTimeMillis() - t0)); } catch (Throwable t) { t.printStackTrace(log); }
        log.println("END-MS " + (System.currentTimeMillis() - t0));
    }
}
