/*
 * Runs ActivityFindLocation against a local HttpServer that WebService is pointed at. The tests
 * cover a search whose box is cleared before the reply arrives, a search answered with a GeoNames
 * status error, and a location button press with only GPS enabled. The previous server setting is
 * put back and the local server stopped after each test.
 */
package com.welrerio.wifi;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.welrerio.wifi.Common.App;
import com.welrerio.wifi.Common.CloudSession;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicBoolean;

import org.geonames.WebService;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The city search, against a local server in place of GeoNames.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = App.class)
public class ActivityFindLocationTest {
    /**
     * Captured when the test instance is made, before any test changes it, so tearDown can restore
     * it.
     */
    private final String geoNames = WebService.getGeoNamesServer();
    private HttpServer server;

    @After
    public void tearDown() {
        WebService.setGeoNamesServer(geoNames);
        if (server != null) server.stop(0);
    }

    @Test
    public void searchStillRunningWhenTheBoxIsClearedShowsNothing() throws Exception {
        // The latch holds the server's reply back until the test has cleared the search box.
        CountDownLatch answer = new CountDownLatch(1);
        AtomicBoolean asked = new AtomicBoolean();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/search", exchange -> {
            asked.set(true);
            try {
                answer.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            byte[] body = ("<geonames style=\"MEDIUM\"><totalResultsCount>1</totalResultsCount><geoname><name>Springfield</name>"
                    + "<lat>39.8</lat><lng>-89.6</lng><geonameId>4250542</geonameId><countryCode>US</countryCode>"
                    + "<fcl>A</fcl><fcode>ADM2</fcode></geoname></geonames>").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        WebService.setGeoNamesServer("http://127.0.0.1:" + server.getAddress().getPort());

        ActivityFindLocation screen = Robolectric.buildActivity(ActivityFindLocation.class).setup().get();
        TextView box = screen.findViewById(R.id.txtCityName);
        ListView list = screen.findViewById(R.id.cityResultList);
        box.setText("Spr");
        // Waiting for the request keeps the box from being cleared before the search has started.
        CloudSession.await(asked::get);
        box.setText("");
        // The reply goes out only now, after the box is empty, so it answers text no longer shown.
        answer.countDown();
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // Waiting until no AsyncTask pool thread is busy lets the held search finish its
        // background part.
        CloudSession.await(() -> pool.getActiveCount() == 0);
        shadowOf(Looper.getMainLooper()).idle();
        // An empty list shows that the stale reply was dropped.
        assertEquals(0, list.getAdapter().getCount());
    }

    /** GeoNames answered by a local server with the same reply to every request under the path. */
    private void serve(String path, String reply) throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext(path, exchange -> {
            byte[] body = reply.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        WebService.setGeoNamesServer("http://127.0.0.1:" + server.getAddress().getPort());
    }

    @Test
    public void failedSearchShowsRequestFailed() throws Exception {
        // GeoNames reports errors as a status element, here a limit message with value 18, inside
        // an ordinary 200 response.
        serve("/search", "<geonames><status message=\"the daily limit has been exceeded\" value=\"18\"/></geonames>");

        ActivityFindLocation screen = Robolectric.buildActivity(ActivityFindLocation.class).setup().get();
        TextView info = screen.findViewById(R.id.txtSearchInfo);
        ((TextView) screen.findViewById(R.id.txtCityName)).setText("Spr");
        // The search runs once text is set, and the test waits for the info line to show the
        // failure text.
        CloudSession.await(() -> "Request failed".contentEquals(info.getText()));
    }

    @Test
    public void withOnlyGpsOnTheFixComesFromGps() throws Exception {
        serve("/", "<geonames></geonames>");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);

        ActivityFindLocation screen = Robolectric.buildActivity(ActivityFindLocation.class).setup().get();
        LocationManager manager = screen.getSystemService(LocationManager.class);
        // Network off and GPS on leaves GPS as the only enabled provider when the button is
        // pressed.
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        screen.findViewById(R.id.btnLocation).performClick();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(39.8);
        fix.setLongitude(-89.6);
        shadowOf(manager).simulateLocation(fix);
        // The screen finishing is the sign that the fix was taken.
        CloudSession.await(screen::isFinishing);
    }
}
