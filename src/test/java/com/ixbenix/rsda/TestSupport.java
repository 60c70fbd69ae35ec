/*
 * Shared scaffolding for the Robolectric tests: a single test server, reset of the app's
 * singletons with settings pointed at that server, a login driven through the real login screen,
 * and a wait that pumps the main looper in real time. launch() and nextStarted() work on
 * Robolectric's queue of started intents, and every intent read from that queue is removed from
 * it.
 */
package com.ixbenix.rsda;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import stubserver.ReplacementServer;

/** Starts the replacement server once and points a freshly started app at it through the app's own settings. */
final class TestSupport {
    /**
     * Created the first time the class is used and shared by every later test, so what the server
     * stores builds up over the run.
     */
    static final ReplacementServer SERVER = startServer();

    private TestSupport() {
    }

    private static ReplacementServer startServer() {
        try {
            // Port 0 lets the system choose a free port.
            return ReplacementServer.start(0);
        } catch (java.io.IOException e) {
            // A checked exception cannot leave a static initializer, so it is rethrown unchecked.
            throw new IllegalStateException(e);
        }
    }

    /** Forgets the singletons of an earlier test's application, then writes the server's address into the settings. */
    static void pointAtServer() throws Exception {
        // The singletons must be cleared before getConfigurations() is called, so the settings
        // written next go into an instance built for this test's application.
        resetStatic(Configurations.class, "instance");
        resetStatic(com.ixbenix.rsda.manager.SubmitOfflineDraftManager.class, "instance");
        resetStatic(com.ixbenix.rsda.manager.SubmitOfflineWTAManager.class, "instance");
        resetStatic(com.ixbenix.rsda.manager.AerodromesManager.class, "instance");
        Configurations.getConfigurations();
        Configurations.setString("base_url_domain", SERVER.baseUrl());
        Configurations.setString("configuration_url", SERVER.configurationUrl());
    }

    /**
     * Only works for static fields, since set(null, null) gives no object to set.
     */
    static void resetStatic(Class<?> type, String field) throws Exception {
        Field f = type.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, null);
    }

    /** Logs in through the login screen as a user does; answers the intent that opens Home. */
    static Intent logIn(String user, String password) throws Exception {
        // setup() runs create, start and resume, so the login screen is ready to be clicked.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((android.widget.EditText) login.findViewById(R.id.et_user_name)).setText(user);
        ((android.widget.EditText) login.findViewById(R.id.et_password)).setText(password);
        login.findViewById(R.id.tv_log_in).performClick();
        // One-slot array so the lambda can hand back the intent it found.
        Intent[] home = new Intent[1];
        // Passes over what an earlier screen started, which would otherwise be taken for Home.
        waitFor(() -> (home[0] = nextStarted()) != null && new android.content.ComponentName(RuntimeEnvironment.getApplication(), HomeActivity.class).equals(home[0].getComponent()));
        return home[0];
    }

    /** Runs the main looper until the condition holds, letting Volley's threads deliver their answers. */
    static void waitFor(BooleanSupplier condition) {
        // Robolectric rewrites System's clocks and Thread.sleep in this code to its own clock; these read real time.
        java.time.Instant end = java.time.Instant.now().plusSeconds(30);
        // Records the result of the last check, so the assertion does not depend on the idle that
        // follows the loop.
        boolean reached;
        while (!(reached = condition.getAsBoolean()) && java.time.Instant.now().isBefore(end)) {
            // Runs the tasks posted to the main looper. The real sleep that follows gives
            // background network threads time to answer.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                java.util.concurrent.TimeUnit.MILLISECONDS.sleep(20);
            } catch (InterruptedException e) {
                // Keeps the interrupt flag set. The loop still runs until the condition holds or
                // the deadline passes.
                Thread.currentThread().interrupt();
            }
        }
        // One more idle runs whatever was posted on the step that met the condition.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("condition not reached in time", reached);
    }

    /** The next activity the app started, or null. */
    static Intent nextStarted() {
        // Returns the next queued intent and removes it, so each intent is returned only once.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Starts the activity that an intent names, as the system would. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T launch(Intent intent) throws Exception {
        // The intent must name its component explicitly. setup() takes the activity through
        // create, start and resume.
        Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }
}
