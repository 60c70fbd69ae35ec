/*
 * Exercises log in, guest entry, log out and refused sessions by driving LoginActivity or
 * HomeActivity under Robolectric. Tests type credentials and click, then poll with waitFor for a
 * toast, dialog or started intent, and check the session that MyApplication keeps: token, user
 * name, expiry and the first-login flag. Requests go to the replacement server set up by
 * TestSupport.pointAtServer. A few tests switch base_url_domain to a second server, built once
 * from a copy of the stub data with its own accounts file.
 */
package com.ixbenix.rsda;

import static com.ixbenix.rsda.TestSupport.nextStarted;
import static com.ixbenix.rsda.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import stubserver.ReplacementServer;

/** Log in, continue as guest, log out and session expiry, from LoginActivity or Home against the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class LoginJobsTest {
    /**
     * Static, so the second server is started by the first test that needs it and reused by later
     * tests in the same JVM.
     */
    private static ReplacementServer shortLived;
    /**
     * Singleton whose session fields the assertions read; fetched again after pointAtServer in
     * every setUp.
     */
    private MyApplication app;

    @Before
    public void setUp() throws Exception {
        // Runs before each test; tests that need the second server override base_url_domain after
        // this.
        TestSupport.pointAtServer();
        app = MyApplication.getInstance();
    }

    /** A second replacement server on the same data, but its tokens expire as issued and its account "broken" has no password. */
    private static String shortLivedServer() throws Exception {
        // Lazy start: every call after the first only returns the saved server's baseUrl.
        if (shortLived == null) {
            Path dir = Files.createTempDirectory("stubdata");
            // deleteOnExit removes entries in reverse order of registration, so the files
            // registered below are deleted before this directory, which must be empty by then.
            dir.toFile().deleteOnExit();
            try (DirectoryStream<Path> files = Files.newDirectoryStream(Paths.get("stubs/server/data"))) {
                for (Path f : files) {
                    Files.copy(f, dir.resolve(f.getFileName()));
                    dir.resolve(f.getFileName()).toFile().deleteOnExit();
                }
            }
            // Overwrites the copied accounts.json, so this server knows only these two accounts;
            // crew1 keeps the same credentials as on the main server.
            Files.writeString(dir.resolve("accounts.json"), "{\"tokenLifetimeSeconds\": -1, \"accounts\": [{\"userName\": \"broken\"},"
                    + " {\"userName\": \"crew1@example.org\", \"password\": \"Crew1-pass\", \"agency\": \"A\", \"userId\": 1}]}");
            // The data directory is passed through a system property, and finally clears it even
            // when start throws, so the setting does not outlive this start.
            System.setProperty(ReplacementServer.DATA_PROPERTY, dir.toString());
            try {
                shortLived = ReplacementServer.start(0);
            } finally {
                System.clearProperty(ReplacementServer.DATA_PROPERTY);
            }
        }
        // baseUrl reports the server's actual address, which setString("base_url_domain", ...)
        // then uses.
        return shortLived.baseUrl();
    }

    /**
     * Builds a fresh LoginActivity each time and returns right after the click, so callers must
     * poll for results that arrive asynchronously.
     */
    private static LoginActivity tryLogIn(String user, String password) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.et_user_name)).setText(user);
        ((EditText) login.findViewById(R.id.et_password)).setText(password);
        login.findViewById(R.id.tv_log_in).performClick();
        return login;
    }

    private String text(int id) {
        return app.getString(id);
    }

    /**
     * Returns null while no dialog exists, so waitFor predicates can call it before the dialog
     * appears.
     */
    private static String dialogMessage() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        return d == null ? null : String.valueOf(shadowOf(d).getMessage());
    }

    /**
     * Idling the main looper lets the work posted by the button handler run before the caller
     * asserts.
     */
    private static void click(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void assertOpened(Class<?> type) {
        Intent next = nextStarted();
        // A missing intent compares as null, so the assertion fails with a message instead of a
        // NullPointerException.
        assertEquals(type.getName(), next == null ? null : next.getComponent().getClassName());
    }

    private HomeActivity homeWithStaleToken() {
        // The server never issued this token, so it refuses it on the next request that sends it.
        app.setToken("token-the-server-never-issued");
        app.setUserName("crew1@example.org");
        return Robolectric.buildActivity(HomeActivity.class).setup().get();
    }

    @Test
    public void logInStoresSessionAndBothConfigsThenHomeShowsTheUser() throws Exception {
        // Turned on before logging in; the WTA config is asserted below.
        Configurations.setBoolean("EnableWTA", true);
        Intent home = TestSupport.logIn("crew1@example.org", "Crew1-pass");
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        // The token the replacement server issued is expected to be 32 characters long.
        assertEquals(32, app.getToken().length());
        assertEquals("crew1@example.org", app.getUserName());
        assertTrue(app.getExpiresTime() > 0);
        assertTrue(app.getErsConfig().contains("One Lane Open"));
        assertTrue(app.getWTAConfig().contains("Overall Status"));
        assertTrue(app.isLoggedinBefore());
        HomeActivity screen = TestSupport.launch(home);
        assertEquals("crew1", ((TextView) screen.findViewById(R.id.tv_user_name)).getText().toString());
    }

    @Test
    public void emptyFieldsAndNoNetworkWarnWithoutLoggingIn() {
        // Each field is left empty once while the other is filled, so each warning toast is
        // checked on its own.
        tryLogIn("", "Crew1-pass");
        assertEquals(text(R.string.user_name_empty_warning), ShadowToast.getTextOfLatestToast());
        tryLogIn("crew1@example.org", "");
        assertEquals(text(R.string.password_empty_warning), ShadowToast.getTextOfLatestToast());
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A disconnected active network: valid credentials must still be refused with the
        // no-network toast.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        tryLogIn("crew1@example.org", "Crew1-pass");
        assertEquals(text(R.string.login_no_network), ShadowToast.getTextOfLatestToast());
        // No screen was started and the token stays empty, so none of the three attempts reached
        // the server.
        assertNull(nextStarted());
        assertEquals("", app.getToken());
    }

    @Test
    public void wrongPasswordMarksTheFieldsAndServerErrorSaysBusy() throws Exception {
        LoginActivity login = tryLogIn("crew1@example.org", "wrong");
        View incorrect = login.findViewById(R.id.tv_incorrect_email_password);
        // The failed login is reported asynchronously, so the test waits for the warning instead
        // of checking at once.
        waitFor(() -> incorrect.getVisibility() == View.VISIBLE);
        ((EditText) login.findViewById(R.id.et_password)).setText("Crew1-pas");
        // Any edit of the password hides the warning again; here one character was removed.
        assertEquals(View.INVISIBLE, incorrect.getVisibility());

        // The account lookup fails inside the server: it answers 500.
        Configurations.setString("base_url_domain", shortLivedServer());
        // The account "broken" has no password on the second server, so the lookup fails there.
        tryLogIn("broken", "any");
        waitFor(() -> text(R.string.server_busy).equals(ShadowToast.getTextOfLatestToast()));
        assertNull(nextStarted());
        assertEquals("", app.getToken());
    }

    @Test
    public void configRefusedAfterLoginSaysAccountNotSetUpAndClearsTheSession() throws Exception {
        // The login succeeds, but the token is already expired when GetErsConfig asks for it: 401.
        Configurations.setString("base_url_domain", shortLivedServer());
        tryLogIn("crew1@example.org", "Crew1-pass");
        // The error surfaces as a dialog; the session fields are then reset to empty strings and a
        // zero expiry.
        waitFor(() -> text(R.string.account_not_setup_error).equals(dialogMessage()));
        assertEquals("", app.getToken());
        assertEquals("", app.getUserName());
        assertEquals(0, app.getExpiresTime());
        assertNull(nextStarted());
    }

    @Test
    public void guestEntryAppearsAfterAFirstLoginAndHomeRunsWithoutToken() throws Exception {
        // On a first run neither the guest entry nor the close icon is visible.
        LoginActivity first = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals(View.INVISIBLE, first.findViewById(R.id.tv_as_guest).getVisibility());
        assertEquals(View.INVISIBLE, first.findViewById(R.id.iv_close).getVisibility());

        app.setLoggedinBefore(true); // left by an earlier login that was logged out
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Close opens Home without logging in, just as guest entry does.
        login.findViewById(R.id.iv_close).performClick();
        assertOpened(HomeActivity.class);
        login.findViewById(R.id.tv_as_guest).performClick();
        Intent home = nextStarted();
        // The guest flag is set before Home runs, and Home reads it to show the offline guest
        // name.
        assertTrue(app.isAsGuest());
        HomeActivity screen = TestSupport.launch(home);
        assertEquals(text(R.string.offine_guest), ((TextView) screen.findViewById(R.id.tv_user_name)).getText().toString());
        // A guest has no token, so Home hides the refresh control.
        assertEquals(View.GONE, screen.findViewById(R.id.iv_refresh).getVisibility());

        // A guest's login panel goes to Login at once, with no confirmation.
        screen.findViewById(R.id.ll_login_panel).performClick();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertOpened(LoginActivity.class);
    }

    @Test
    public void logOutFromHomeAfterConfirmationClearsTheSession() throws Exception {
        HomeActivity home = TestSupport.launch(TestSupport.logIn("crew1@example.org", "Crew1-pass"));
        // A logged-in user's panel asks for confirmation first, unlike a guest's.
        home.findViewById(R.id.ll_login_panel).performClick();
        assertEquals(text(R.string.logout_confirmation), dialogMessage());
        click(AlertDialog.BUTTON_POSITIVE);
        assertEquals("", app.getToken());
        assertEquals("", app.getUserName());
        assertOpened(LoginActivity.class);
        // Log out also finishes Home, so going back does not return to the old session.
        assertTrue(home.isFinishing());
    }

    @Test
    public void refusedTokenOffersLogInOrGuest() {
        HomeActivity home = homeWithStaleToken();
        // Refresh sends the stale token; the refusal arrives asynchronously as a dialog.
        home.findViewById(R.id.iv_refresh).performClick();
        waitFor(() -> text(R.string.session_expired_confirm_msg).equals(dialogMessage()));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The negative button offers guest entry; the positive button leads to Login.
        assertEquals(text(R.string.as_guest), dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        click(AlertDialog.BUTTON_POSITIVE);
        assertOpened(LoginActivity.class);
    }

    @Test
    public void refusedTokenWithGuestLoginOffLogsOut() {
        HomeActivity home = homeWithStaleToken();
        // Home's onResume loads the remote settings; the flag is turned off once they are in.
        waitFor(() -> "stub-key".equals(Configurations.getString("api_key", "")));
        // Set after the remote settings have loaded, so that loading does not undo it.
        Configurations.setBoolean("EnableGuestLogin", false);
        home.findViewById(R.id.iv_refresh).performClick();
        // With guest login off, the refusal gives a toast instead of a dialog, clears the session
        // and opens Login.
        waitFor(() -> text(R.string.message_invalid_token_and_logout_message).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("", app.getToken());
        assertEquals("", app.getUserName());
        assertOpened(LoginActivity.class);
    }
}
