package melrovio.yemoney;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.function.BooleanSupplier;

import melrovio.stub.State;
import melrovio.stub.StubServer;
import melrovio.yemoney.util.AppHelper;

/** Starts the stand-in server, points the app at it and waits for the app's requests to come back. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected StubServer server;
    protected Application app;

    @Before
    public void startServer() throws Exception {
        // The address is read back with url() below, so no test depends on a fixed port.
        server = StubServer.start(0);
        app = RuntimeEnvironment.getApplication();
        // Granted up front so the app's permission checks pass without prompts.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.INTERNET,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_WIFI_STATE,
                Manifest.permission.ACCESS_NETWORK_STATE);
        // Must be saved before any activity is built, or the app would call its usual server.
        AppHelper.saveAppPref(app, "base_url", server.url());
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Logs the client in as the login screens do with a login reply: a session on the server, its data kept. */
    protected State.Client login(String clientId) {
        State.Client c = server.state.clients.get(clientId);
        String session = server.state.randomHex(16), token = server.state.randomHex(16);
        // Server threads read the sessions map while serving requests, so writes take the same
        // lock.
        synchronized (server.state) {
            c.sessions.put(session, token);
        }
        // The second argument slot is kept empty. The session and token must match what was just
        // put on the server, or every request is refused as logged out.
        AppHelper.saveClientInfo(app, c.id(), c.info.get("name"), "", session, c.info.get("isbagat"), token,
                c.info.get("ismngr"), c.info.get("name_f"), c.info.get("tel"));
        return c;
    }

    /** Runs the main looper until the condition holds (requests run on real threads), at most 30 s. */
    protected void await(BooleanSupplier condition) {
        // Requests run on real threads and post their results to the main looper. Each pass idles
        // the looper so those results land, then checks; 10 ms between passes, 30 s in all.
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        throw new AssertionError("timed out waiting for the app");
    }

    /** The next screen the activity started, or null. */
    protected static Intent nextStarted(Activity activity) {
        // Robolectric removes the intent it returns, so each started screen is seen once.
        return shadowOf(activity).getNextStartedActivity();
    }

    protected static void idle() {
        ShadowLooper.idleMainLooper();
    }
}
