/*
 * Exercises public calls against the records kept by the test's api server. LogReportManager takes
 * log lines, queues some of them, saves the queue to a file and sends it as a log_v2 report whose
 * logmsg is a header plus the queued lines. The authc_http and talkc_http calls of WelvilinService
 * and Logo are checked against their auth and talk servers. Reports are found by index, so each
 * check first notes how many the server already holds.
 */
package net.welvilin.vpn.main;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.concurrent.atomic.AtomicLong;

import net.welvilin.vpn.AppTestBase;
import net.welvilin.vpn.WelvilinService;
import net.welvilin.vpn.stubs.ApiServer;
import net.welvilin.vpn.stubs.Host;
import net.welvilin.vpn.ui.logo.Logo;

import okhttp3.OkHttpClient;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Public calls nothing in the app calls yet. */
public class PublicCallsTest extends AppTestBase {

    /** The log_v2 report the next send stores. */
    static String sent(LogReportManager reports) {
        // The new report will sit at index before, which tells it apart from earlier ones.
        int before = api.reports.size();
        // what its timer runs every 30 s; a tick while a send is still in flight does nothing
        assertTrue(Host.waitUntil(() -> { reports.sendPending(); return api.reports.size() > before; }, 10000));
        ApiServer.Report r = api.reports.get(before);
        assertEquals("log_v2", r.kind);
        return r.fields.get("logmsg");
    }

    @Test
    public void logReportManagerQueuesErrorLinesAndSendsThem() {
        File dir = RuntimeEnvironment.getApplication().getFilesDir();
        LogReportManager reports = new LogReportManager(dir, "3.1.0", new OkHttpClient());
        reports.setUsername("tester");
        // The INFO line is left out of the expected logmsg, and the lines that are kept appear in
        // the order they were recorded.
        reports.record(0, "12:00 [ERROR] MUDEXP_00086: Failed to sync the configuration");
        reports.record(1, "12:01 [WARN] slow link".getBytes(UTF_8));
        reports.record(2, "12:02 [INFO] connected");
        reports.record(0, "12:03 [ERROR] MUDEXP_00086: Failed again"); // same code
        reports.record(1, "12:04 [WARN] slow link"); // same text from the tag on
        // Four header lines come first, then the kept lines each ending in \n. The second
        // MUDEXP_00086 and the repeated WARN are absent.
        assertEquals("Version: 3.1.0\nUsername: tester\nPlatform: Android\nSource: app\n"
                + "12:00 [ERROR] MUDEXP_00086: Failed to sync the configuration\n12:01 [WARN] slow link\n", sent(reports));
        // The queue is saved under this name in the directory given to the constructor.
        assertTrue(new File(dir, "welvilin-app-reports.json").isFile());
    }

    @Test
    public void aSavedQueueWaitsForItsUserAndAUserSwitchDropsIt() {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "reports.json");
        // The fourth constructor argument takes its time from here, so the test moves the clock by
        // hand.
        AtomicLong now = new AtomicLong();
        OkHttpClient client = new OkHttpClient();
        LogReportManager first = new LogReportManager(file, "1", client, now::get);
        first.setUsername("tester");
        // A 7-byte tag and 600 two-byte characters make 1207 UTF-8 bytes, over the 1024-byte cut.
        String longLine = "[WARN] " + "é".repeat(600);
        first.record(1, longLine);
        // Each code differs, so none of these lines is dropped as a repeat.
        for (int i = 0; i < 40; i++) first.record(0, String.format("MUDEXP_%05d: e", i));

        // A second manager on the same file starts from the queue the first one saved.
        LogReportManager restored = new LogReportManager(file, "1", client, now::get);
        int before = api.reports.size();
        restored.sendPending();
        // Only pumps the looper for 300 ms, so that a send would have time to show up.
        Host.waitUntil(() -> false, 300);
        assertEquals(before, api.reports.size()); // no user yet
        restored.setUsername("tester");
        String log = sent(restored);
        // 7 tag bytes plus 508 characters of 2 bytes make 1023 bytes; a 509th character would
        // reach 1025, so the line ends there.
        assertTrue(log.contains("\n" + longLine.substring(0, 7 + 508) + "\n")); // cut at 1024 bytes, on a character
        // With the long line first, codes 00000 to 00030 fill the 32 places.
        assertTrue(log.contains("MUDEXP_00030") && !log.contains("MUDEXP_00031")); // 32 at most

        restored.record(0, "MUDEXP_00099: before the switch");
        // Switching user drops what was queued for the old one, so 00099 must not appear in the
        // next report.
        restored.setUsername("other");
        restored.record(0, "MUDEXP_00100: after the switch");
        // Moves the clock 30 s past the previous send before sending again.
        now.addAndGet(30_000);
        log = sent(restored);
        assertTrue(log, log.startsWith("Version: 1\nUsername: other\n") && log.endsWith("MUDEXP_00100: after the switch\n"));
        assertFalse(log.contains("MUDEXP_00099"));
    }

    @Test
    public void authAndTalkCallsRelayThroughTheirServers() {
        WelvilinService service = Robolectric.buildService(WelvilinService.class).get();
        Logo logo = Robolectric.buildActivity(Logo.class).get();
        for (byte[] reply : new byte[][] {
                service.authc_http("username=tester&password=tester-pass".getBytes(UTF_8)),
                logo.authc_http("username=tester&password=tester-pass".getBytes(UTF_8))}) {
            String text = new String(reply, UTF_8);
            // A successful reply is CRLF-separated status, uid and jwt lines ending in OK.
            assertTrue(text, text.startsWith("status=200\r\nuid=1001\r\njwt=") && text.endsWith("\r\nOK\r\n"));
        }
        // A wrong password gives null rather than an error body.
        assertNull(service.authc_http("username=tester&password=wrong".getBytes(UTF_8)));
        assertNull(logo.authc_http("username=tester&password=wrong".getBytes(UTF_8)));
        assertTrue(api.requests.stream().anyMatch(c -> c.host.equals("auth.vpnservice.example"))); // the service's
        assertTrue(api.requests.stream().anyMatch(c -> c.host.equals("auth.service.example"))); // Logo's

        int seq = api.talkLog.size();
        byte[] reply = logo.talkc_http("hello\nworld\n".getBytes(UTF_8));
        // With n entries already logged, hello is stored at index n with seq n+1 and world at n+1
        // with seq n+2, so seq counts from 1.
        assertEquals("seq=" + (seq + 1) + "\r\nseq=" + (seq + 2) + "\r\nOK\r\n", new String(reply, UTF_8));
        assertEquals("world", api.talkLog.get(seq + 1));
    }
}
