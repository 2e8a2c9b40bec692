/*
 * Drives the app's sign-in paths end to end under Robolectric. Each test starts the app through
 * AppTest's launch or start, then waits for each activity and its visible texts in the order the
 * app shows them, so a screen's waitFor must come before any click or assertion on it. Requests
 * are checked afterwards through server.calls, read by endpoint name in the order they were made.
 * Two tests first call signIn and finish that screen, so a later launch begins with a stored
 * session; after introsSeen, launch opens the login screen directly.
 */
package com.lanvitro.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;

import androidx.appcompat.widget.Toolbar;
import androidx.preference.PreferenceManager;

import com.lanvitro.remote.activities.ErrorActivity;
import com.lanvitro.remote.activities.FeedbackIntroActivity;
import com.lanvitro.remote.activities.LoginActivity;
import com.lanvitro.remote.activities.MainActivity;
import com.lanvitro.remote.activities.onboarding.OnboardingIntroActivity;
import com.lanvitro.remote.activities.users.UserForgotPasswordActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowNetworkCapabilities;

/** First launch, sign-in with email and password or a link, and the next start. */
public class SignInJobTest extends AppTest {
    @Test
    public void firstLaunchSignsInToTheDashboardAndTheNextStartGoesStraightThere() {
        launch();
        Activity beta = waitFor(FeedbackIntroActivity.class);
        assertTrue(texts(beta).contains("Welcome to the beta"));
        click(beta, R.id.btn_start);
        Activity intro = waitFor(OnboardingIntroActivity.class);
        waitFor(() -> texts(intro).contains("Control your heating and hot water"));
        click(intro, R.id.btn_start);
        Activity login = waitFor(LoginActivity.class);
        assertTrue(texts(login).contains("I have an account | "));
        logIn(login, "ann@example.com", "Password1!");
        Activity main = waitFor(MainActivity.class);
        waitFor(() -> texts(main).matches(".*Living room.*Bedrooms.*Hot water.*"));
        // The typed email is sent to migration-account-check before the password goes to login;
        // get(0) is the first recorded call to each endpoint.
        assertEquals("ann@example.com", server.calls("migration-account-check").get(0).get("email"));
        assertEquals("Password1!", server.calls("login").get(0).get("password"));
        // The token update can arrive after the dashboard shows, so the test polls for it, and
        // exactly one call is expected.
        waitFor(() -> server.calls("push-notification-token-update").size() == 1);
        // The getInt default of 0 is returned when the key is absent, so 101 shows that sign-in
        // stored the active user.
        assertEquals(101, PreferenceManager.getDefaultSharedPreferences(app).getInt("com.lanvitro.remote.ACTIVE_USER_ID", 0));

        // the next start: the splash loads again, with no intro and no sign-in
        main.finish();
        // Here launch returns the splash activity, which must show its logo before handing over to
        // MainActivity.
        Activity splash = launch();
        assertTrue(splash.findViewById(R.id.logo).isShown());
        Activity again = waitFor(MainActivity.class);
        waitFor(() -> texts(again).contains("Living room"));
        // A login count still at 1 shows that the second start reused the stored session;
        // device-info is fetched once per start, giving 2.
        assertEquals(1, server.calls("login").size());
        assertEquals(2, server.calls("device-info").size());
    }

    @Test
    public void signInLinkSignsInThroughMagicAccess() {
        introsSeen();
        // A link with an unknown token still opens LoginActivity, which shows the invalid-link
        // message instead of signing in.
        Activity bad = start(link("nope"));
        waitFor(() -> texts(bad).contains("This sign-in link is not valid."));
        bad.finish();
        start(link("link-ann"));
        Activity main = waitFor(MainActivity.class);
        waitFor(() -> texts(main).contains("Living room"));
        // get(1) is the magic-access call for the good token, because the first call came from
        // "nope"; an empty login list shows the password path was never used.
        assertEquals("link-ann", server.calls("user-login-magic-access").get(1).get("authRequestToken"));
        assertTrue(server.calls("login").isEmpty());
    }

    @Test
    public void badEmailCallsNothingAndWrongPasswordsLeadToAResetOffer() {
        introsSeen();
        Activity login = launch();
        click(login, R.id.btn_choose_login);
        // Both the empty string and an address with no dot after the @ must be rejected before any
        // request is made.
        for (String email : new String[] {"", "ann@example"}) {
            type(login, R.id.user_check_input_email, email);
            click(login, R.id.btn_next);
            waitFor(() -> texts(login).contains("The email field must contain a valid email address."));
            // An enabled button shows that no email check is still pending after the rejection.
            assertTrue(view(login, R.id.btn_next).isEnabled()); // no check is running
        }
        assertTrue(server.calls("migration-account-check").isEmpty());

        type(login, R.id.user_check_input_email, "ann@example.com");
        click(login, R.id.btn_next);
        waitFor(() -> login.findViewById(R.id.view_login).isShown());
        // Each wrong password is tried with no dialog yet shown, so the reset offer appears only
        // after the third failure.
        for (int i = 1; i <= 3; i++) {
            assertTrue(alertTexts().isEmpty());
            type(login, R.id.login_input_password, "Wrong" + i);
            click(login, R.id.btn_login);
            // Waiting for the button to be enabled again makes sure each login request has
            // finished before the next attempt.
            waitFor(() -> login.findViewById(R.id.btn_login).isEnabled());
            waitFor(() -> texts(login).contains("The email or password is incorrect."));
        }
        assertTrue(alertTexts().contains("Reset password"));
        // The positive button opens the forgot-password screen with the email already filled in.
        alertButton(DialogInterface.BUTTON_POSITIVE);
        Activity forgot = waitFor(UserForgotPasswordActivity.class);
        assertTrue(texts(forgot).contains("ann@example.com"));
    }

    @Test
    public void aFailedLoadShowsTheErrorScreenWhichLeadsBackToSignIn() {
        signIn("ann@example.com", "Password1!").finish();
        // The server property is saved so it can be put back before the refresh.
        String url = System.getProperty("lanvitro.server");
        System.setProperty("lanvitro.server", "http://127.0.0.1:1/"); // nothing answers there
        launch();
        Activity error = waitFor(ErrorActivity.class);
        assertTrue(texts(error).contains("could not be loaded"));

        System.setProperty("lanvitro.server", url);
        // performIdentifierAction returns true only if the refresh item was handled. The refresh
        // passes through LoginActivity, which goes on to MainActivity without any typing.
        assertTrue(((Toolbar) view(error, R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_refresh, 0));
        waitFor(LoginActivity.class);
        Activity main = waitFor(MainActivity.class);
        waitFor(() -> texts(main).contains("Living room"));
    }

    @Test
    public void offlineWithoutTheDevicesKeptTheSplashWaitsInsteadOfStartingAgain() {
        signIn("ann@example.com", "Password1!").finish();
        // Lets pending work finish before the stored device info is removed.
        pass(1000);
        PreferenceManager.getDefaultSharedPreferences(app).edit().remove("com.lanvitro.remote.DEVICE_INFO").commit();
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        // Empty NetworkCapabilities make the active network look offline to the app.
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), ShadowNetworkCapabilities.newInstance());
        Activity splash = launch();
        // With no network and no stored devices, the splash neither finishes nor starts another
        // activity.
        assertFalse(splash.isFinishing());
        assertNull(shadowOf(app).peekNextStartedActivity());
    }

    private Intent link(String token) {
        // setClass sends the link straight to LoginActivity; the token travels as the
        // authRequestToken query parameter.
        return new Intent(Intent.ACTION_VIEW, Uri.parse("https://login.service.example/login?authRequestToken=" + token)).setClass(app, LoginActivity.class);
    }
}
