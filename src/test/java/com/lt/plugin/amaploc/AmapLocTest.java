/*
 * Drives AmapLoc end to end through HostExample. Each test starts the host on a page, invokes a
 * plug-in method by name with JSON args and GPS fixes, then checks the recorded Results (code,
 * keep, body). Tests that check postToUrl first start a local HttpServer whose handler queues each
 * request, and stopServer shuts it after every test. Results pile up in host.results in call
 * order, so an index counts every result since start, across all calls in the test.
 */
package com.lt.plugin.amaploc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.os.Bundle;

import com.lt.plugin.amap_loc.R;
import com.lt.plugin.amaploc.HostExample.Result;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetSocketAddress;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** Each job through AmapLoc as the host joins it, then the error paths. AMap sees Robolectric's fixes as mocked. */
@RunWith(RobolectricTestRunner.class)
public class AmapLocTest {
    private static final String PAGE = "http://127.0.0.1/app/index.html";
    /**
     * Tail of the args object with its closing brace: callers prepend "{" or "{...," so every such
     * request ends with the same mode and mock setting.
     */
    private static final String GPS = "\"locationMode\":2,\"mockEnable\":true}";
    private final HostExample host = new HostExample();
    private final BlockingQueue<String> posts = new LinkedBlockingQueue<>();
    private HttpServer server;

    /**
     * Index counts results from the test's first call, not from the latest call.
     */
    private JSONObject body(int index) throws Exception {
        return new JSONObject(host.results.get(index).body());
    }

    /** A page on a local server that keeps each request as "path body". */
    private String page() throws Exception {
        // Port 0 lets the system pick a free port, which is read back below to build the page URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Kept as URI, one space, then body, so tests strip the prefix by length: "/app/post "
            // is 10 characters and "/err " is 5.
            posts.add(exchange.getRequestURI() + " " + new String(exchange.getRequestBody().readAllBytes(), "UTF-8"));
            // A length of -1 sends the 200 with no response body.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/app/index.html";
    }

    @After
    public void stopServer() {
        // Only page() sets server, so tests on the fixed PAGE URL have nothing to stop.
        if (server != null) server.stop(0);
    }

    @Test
    public void getDeviceIdAnswersTheSdkId() throws Exception {
        host.start(PAGE, true).call("getDeviceId", "{}");
        assertEquals(0, host.results.get(0).code());
        assertTrue(body(0).getString("deviceId").startsWith("##amap"));
    }

    @Test
    public void getCurrentPositionAnswersEachRequest() throws Exception {
        host.start(PAGE, true).call("getCurrentPosition", "{" + GPS, "39.9,116.4");
        host.call("getCurrentPosition", "{" + GPS, "39.9,116.4");
        // Each call is fed the same single fix and waits for its own new result, so two calls give
        // exactly two results and not a stream.
        assertEquals(2, host.results.size());
        assertEquals(0, host.results.get(1).code());
        assertTrue(body(1).getBoolean("success"));
        assertEquals(39.9014, body(0).getDouble("latitude"), 1e-4);
        assertEquals(116.4062, body(0).getDouble("longitude"), 1e-4);
        assertEquals(1, body(0).getInt("locationType"));
    }

    @Test
    public void watchSendsEachFixUntilStop() throws Exception {
        host.start(PAGE, true).call("getCurrentPosition", "{\"watch\":true,\"watchInterval\":2,\"notifyTitle\":\"T\"," + GPS,
                "39.9,116.4", "39.91,116.41");
        // Two fixes under watch give two results, and the second stays open (keep) for more.
        assertEquals(2, host.results.size());
        assertTrue(host.results.get(1).keep());
        assertEquals(39.9114, body(1).getDouble("latitude"), 1e-4);
        // The watch starts a service whose extras hold the Notification; it is found by type
        // because its key is not fixed here.
        Bundle service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getExtras();
        Notification notification = (Notification) service.get(service.keySet().stream()
                .filter(key -> service.get(key) instanceof Notification).findFirst().get());
        assertEquals("AMAP_LOC", notification.getChannelId());
        assertEquals("T", notification.extras.getString(Notification.EXTRA_TITLE));
        // No notifyContent is passed, so the text must be the plug-in's default string resource.
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.p_amaploc_notify_content),
                notification.extras.getString(Notification.EXTRA_TEXT));
        host.call("stop", "{}", "39.92,116.42");
        // The stop reply arrives during the call, then the fed fix gets 80 rounds to produce a
        // result; exactly three results proves no fix is sent after stop.
        assertEquals(3, host.results.size());
        assertEquals(new Result(0, false, ""), host.results.get(2));
    }

    @Test
    public void postToUrlPostsEachResultToTheUrlResolvedAgainstThePage() throws Exception {
        // The relative "post" resolves against /app/index.html to /app/post on the local server.
        host.start(page(), true).call("getCurrentPosition", "{\"postToUrl\":\"post\"," + GPS, "39.9,116.4");
        // The post can arrive after the result, so this waits up to 10 s; a timeout gives null and
        // the next line fails.
        String post = posts.poll(10, TimeUnit.SECONDS);
        assertTrue(post.startsWith("/app/post {"));
        assertEquals(body(0).toString(), new JSONObject(post.substring(10)).toString());
    }

    @Test
    public void amapErrorIsSentAndPosted() throws Exception {
        // No fixes are passed, so the call waits on the looper alone; "/err" starts with a slash
        // and resolves to the server root.
        host.start(page(), true).call("getCurrentPosition", "{\"locationMode\":3,\"postToUrl\":\"/err\"}");
        Result result = host.results.get(0);
        assertEquals(1, result.code());
        assertTrue(result.body().startsWith("13:"));
        // The posted body holds the AMap code (2) and the same message the caller got, while the
        // caller gets code 1.
        JSONObject post = new JSONObject(posts.poll(10, TimeUnit.SECONDS).substring(5));
        assertEquals(2, post.getInt("errorCode"));
        assertEquals(result.body(), post.getString("errorMessage"));
    }

    @Test
    public void locationOffSendsAFailedResult() throws Exception {
        host.start(PAGE, false).call("getCurrentPosition", "{" + GPS);
        // With location switched off, the failure comes as an ordinary result (code 0) whose
        // success field is false.
        assertEquals(0, host.results.get(0).code());
        assertFalse(body(0).getBoolean("success"));
    }

    @Test
    public void deniedPermissionsAreSentAsErrors() throws Exception {
        host.deny = "ACCESS_FINE_LOCATION";
        host.start(PAGE, true).call("getCurrentPosition", "{" + GPS);
        // This deny lets the fine-location prompt of the second call through, so only the
        // background prompt that a watch raises is refused; the expected result keeps the callback
        // open.
        host.deny = "ACCESS_BACKGROUND_LOCATION";
        host.call("getCurrentPosition", "{\"watch\":true," + GPS);
        assertEquals(new Result(1, false, "没有地理定位权限"), host.results.get(0));
        assertEquals(new Result(1, true, "没有后台定位权限，请开启始终允许定位。"), host.results.get(1));
    }

    @Test
    public void argsThatDoNotParseSendNothing() throws Exception {
        host.start(PAGE, true).call("getCurrentPosition", "{\"locationMode\":\"two\"}");
        // Nothing is sent, so the wait runs all 80 rounds, about 4 s of real sleeps.
        assertTrue(host.results.isEmpty());
    }
}
