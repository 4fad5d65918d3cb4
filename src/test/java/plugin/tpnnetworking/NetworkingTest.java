/*
 * Sends requests through the tpnnetworking Lua module to a local MockWebServer and checks the
 * events its listener gets. setUp defines a Lua listener that keeps each ended event by requestId
 * in ended and every other event, in order, in progress. It also hands Lua the server URL and a
 * temp file path. Each test queues server responses first, starts requests from Lua, pumps the
 * host, then asserts in Lua on what was collected.
 */
package plugin.tpnnetworking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import host.LuaHost;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;

@RunWith(RobolectricTestRunner.class)
public class NetworkingTest {
    private final LuaHost host = new LuaHost();
    private final MockWebServer server = new MockWebServer();
    /**
     * new char[20000] is all NUL characters, each replaced by 'x', giving the 20000 bytes the
     * download checks expect.
     */
    private final String body = new String(new char[20000]).replace('\0', 'x');
    private File file;

    @Before
    public void setUp() throws Exception {
        server.start();
        file = File.createTempFile("download", ".txt");
        // Only the unique path is kept: deleting the file lets the tests see that a download
        // creates it and a failed one leaves none.
        file.delete();
        host.run("net = require 'plugin.tpnnetworking'\nended, progress = {}, {}\n"
                + "function listener(e) if e.phase == 'ended' then ended[e.requestId] = e else progress[#progress + 1] = e end end\n"
                + "url = '" + server.url("/r") + "'\nfile = '" + file.getPath() + "'");
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
        file.delete();
    }

    private void download() {
        host.run("id = net.request(url, 'GET', listener, {progress = 'download', response = {filename = file}})");
        host.pump(500, 5000);
    }

    @Test
    public void requestGivesEndedEventEvenForHttpErrorsAndMinusOneOnFailure() throws Exception {
        // The body holds a NUL byte to show the response reaches Lua whole; a 404 still ends with
        // isError false.
        server.enqueue(new MockResponse().setResponseCode(404).setHeader("X-Reason", "gone").setBody("no\0pe"));
        host.run("id = net.request(url, 'POST', listener, {headers = {['X-Key'] = 'k'}, body = 'a=1'})\n"
                + "bad = net.request('http://127.0.0.1:1/', 'GET', listener)");
        host.pump(500, 5000);
        host.run("local e = ended[id]\n"
                + "assert(e.isError == false and e.status == 404 and e.url == url and e.response == 'no\\0pe')\n"
                + "assert(e.responseHeaders['x-reason'] == 'gone' and e.name == 'networkRequest')\n"
                + "assert(ended[bad].isError == true and ended[bad].status == -1)");
        RecordedRequest sent = server.takeRequest();
        assertEquals("POST k a=1", sent.getMethod() + " " + sent.getHeader("X-Key") + " " + sent.getBody().readUtf8());
    }

    @Test
    public void downloadWritesTheFileAndSendsProgress() throws Exception {
        server.enqueue(new MockResponse().setBody(body));
        download();
        host.run("local e = ended[id]\nassert(e.isError == false and e.status == 200 and e.response == nil)\n"
                + "assert(#progress > 1 and progress[#progress].bytesTransferred == 20000 and progress[1].bytesEstimated == 20000)");
        assertEquals(body, new String(Files.readAllBytes(file.toPath())));
    }

    @Test
    public void aFailedDownloadDeletesThePartialFile() {
        // The server drops the connection partway through the body, so the download fails after
        // some progress and must remove what it wrote.
        server.enqueue(new MockResponse().setBody(body).setSocketPolicy(SocketPolicy.DISCONNECT_DURING_RESPONSE_BODY));
        download();
        host.run("assert(ended[id].isError == true and ended[id].status == -1 and #progress > 0)");
        assertFalse(file.exists());
    }

    @Test
    public void cancelEndsOneCallAndTheActivityStopEndsAll() {
        for (int i = 0; i < 3; i++) {
            // Each response waits three seconds before its headers, so all three requests are
            // still open when cancel and the stop run.
            server.enqueue(new MockResponse().setBody("late").setHeadersDelay(3, TimeUnit.SECONDS));
        }
        host.run("a = net.request(url, 'GET', listener)\nb = net.request(url, 'GET', listener)\nc = net.request(url, 'GET', listener)\n"
                + "net.cancel(a)");
        host.pump(500, 5000);
        host.run("assert(ended[a].isError == true and ended[b] == nil)");
        // Stopping the activity must end b and c, still open, with errors and status -1.
        host.controller.pause().stop();
        host.pump(500, 5000);
        host.run("assert(ended[b].isError == true and ended[c].isError == true and ended[c].status == -1)");
    }
}
