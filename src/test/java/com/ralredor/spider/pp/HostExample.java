package com.ralredor.spider.pp;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowLog;

/**
 * The host app's part, as a host TV app plays it: start the plug-in, crawl each link
 * of -Dlinks="…" (separated by spaces), then stop and shut down.
 * Run with: mvn -q test -Dtest=HostExample -Dlinks="p2p://tb_…"
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
public class HostExample {
    @Test
    public void run() {
        // Sends android.util.Log output to stdout so the plug-in's log lines show in the console.
        ShadowLog.stream = System.out;
        Context context = RuntimeEnvironment.getApplication();
        SpiderImpl spider = new SpiderImpl();
        spider.startUp(context);
        String links = System.getProperty("links", "").trim();
        // An empty -Dlinks must give no links, since splitting an empty string gives one empty
        // element.
        for (String link : links.isEmpty() ? new String[0] : links.split("\\s+")) {
            System.out.println(link + " -> " + spider.crawl(context, link));
        }
        spider.stopPlay(null);
        spider.shutDown();
    }
}
