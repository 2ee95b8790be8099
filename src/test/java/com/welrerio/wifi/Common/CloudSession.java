package com.welrerio.wifi.Common;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.welrerio.wifi.ServerUrls;
import com.welrerio.wifi.WebService.Models.LoginResponse;
import com.welrerio.wifi.WebService.NewHttp.RequestErrorException;
import com.welrerio.wifi.WebService.WelrerioService;

import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import app.user.AppSettings;
import io.reactivex.Observable;
import network.DeviceInfoStore;
import remote.ErrorConsumer;
import standin.cloud.CloudServer;
import util.FileNameUtils;

/**
 * Set-up shared by the cloud and MQTT tests: the cloud stand-in (TLS trusted), the app started and
 * pointed at it, log-in through App.login, and waiting for replies delivered on the main thread.
 */
public final class CloudSession {

    private CloudSession() {
    }

    /** Starts the stand-in, whose MQTT login info names mqttHost:mqttPort, and points the app at it. */
    public static CloudServer start(String mqttHost, int mqttPort) throws Exception {
        CloudServer server = new CloudServer(mqttHost, mqttPort);
        server.start(0);
        System.setProperty("javax.net.ssl.trustStore", server.getTrustStore().getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        // The stored login is cleared before initApp, so the app starts logged out.
        AppSettings.getInstance().setLoginResponse(null);
        App.getInstance().initApp();
        // The base URL is set after initApp, from the address the server reports.
        ServerUrls.apiBaseUrl = server.getBaseUrl();
        DeviceInfoStore.getInstance().refresh();
        return server;
    }

    /**
     * Registers the account, then logs in through App.login, with the password's md5 as the
     * register and log-in screens send it; returns the stored login.
     */
    public static LoginResponse registerAndLogIn(String account, String password) {
        // Register and log-in both send the same md5, so the log-in matches the account just
        // created.
        String md5 = FileNameUtils.encryptPassword(password);
        value(WelrerioService.registerUser2(account, md5, "US"));
        // logIn returns null on success, so any error here fails the test.
        assertNull(logIn(account, md5));
        return AppSettings.getInstance().getLoginResponse();
    }

    /** App.login: null when it succeeded, else the error handed to Callback2.onError. */
    public static RequestErrorException logIn(String account, String password) {
        // Object lets one reference hold either the error or Boolean.TRUE for success.
        AtomicReference<Object> outcome = new AtomicReference<>();
        App.getInstance().login(account, password, new App.Callback2() {
            @Override
            public void onError(RequestErrorException exception) {
                outcome.set(exception);
            }

            @Override
            public void onSuccess() {
                outcome.set(Boolean.TRUE);
            }
        });
        await(() -> outcome.get() != null);
        // onSuccess leaves Boolean.TRUE, which maps to null; onError leaves the exception, which
        // is returned.
        return outcome.get() instanceof RequestErrorException ? (RequestErrorException) outcome.get() : null;
    }

    /** The first value of a cloud call; its error is thrown. */
    public static <T> T value(Observable<T> call) {
        // The await below stops as soon as either reference is set.
        AtomicReference<T> value = new AtomicReference<>();
        AtomicReference<RequestErrorException> error = new AtomicReference<>();
        call.subscribe(value::set, new ErrorConsumer() {
            @Override
            public void onRequestError(RequestErrorException e) {
                error.set(e);
            }
        });
        // A call that completes without emitting sets neither reference, so it ends in the timeout
        // failure.
        await(() -> value.get() != null || error.get() != null);
        if (error.get() != null) {
            // Thrown without a throws clause, so RequestErrorException must be unchecked.
            throw error.get();
        }
        return value.get();
    }

    /** Runs the main looper until condition holds (10 s at most): other threads post back to it. */
    public static void await(BooleanSupplier condition) {
        await(condition, 10000);
    }

    /** The same, waiting millis at most. */
    public static void await(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        // The condition is tested before any sleep, so one that already holds returns at once
        // without idling the looper.
        while (!condition.getAsBoolean()) {
            // fail throws AssertionError, which ends the loop and the test.
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt is turned into an unchecked exception, since BooleanSupplier-based
                // waits here declare no checked exceptions.
                throw new IllegalStateException(e);
            }
            // Idling runs every task posted to the main looper, which is where the replies and
            // callbacks are delivered.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
