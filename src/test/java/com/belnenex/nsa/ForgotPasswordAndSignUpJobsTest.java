/*
 * Drives the sign-in screens against a stub server that is started fresh for each test. The tests
 * cover the password-reset request, the sign-up form and the placement-test link. Each test opens
 * an activity through the shared driver, taps views by id and waits with time limits. It then
 * checks what the server recorded or which activity was started next. setUp points the app at the
 * stub through a system property and sets the agreement preference before the driver is built.
 * tearDown stops the server so the next test gets a new one.
 */
package com.belnenex.nsa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;

import com.belnenex.nsa.util.DSAPreferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import stubserver.StubServer;

/**
 * What a user without a way in can do from the sign-in screens: ask for a password-reset link,
 * open the sign-up form, and open the placement test in the browser.
 */
@RunWith(RobolectricTestRunner.class)
public class ForgotPasswordAndSignUpJobsTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private StubServer server;
    private AppDriver app;

    @Before
    public void setUp() throws Exception {
        server = StubServer.start();
        // Set before the driver starts any screen, so this test's stub URL is the one in force for
        // every request that follows.
        System.setProperty("nsa.server.url", server.baseUrl());
        // The agreement flag is stored as true before any screen opens; every test here starts on
        // a sign-in screen with it already set.
        DSAPreferences.setIsAgree(context, true);
        app = new AppDriver();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void aForgottenPasswordIsResetFromTheSignInForm() {
        app.start(SignInFormActivity.class, new Intent());
        app.click(R.id.textViewForgotPassword);
        app.follow(ForgotPasswordActivity.class, 5000);

        ((EditText) app.find(R.id.editTextEmail)).setText(" student@example.com ");
        app.click(R.id.buttonSendForgot);
        app.waitUntil("reset confirmed", 20000, () -> app.shows(context.getString(R.string.message_reset_email)));
        // The address was typed with spaces around it, so the server must have recorded it
        // trimmed, and exactly once.
        assertEquals(List.of("student@example.com"), server.passwordResetRequests());

        // button1 is the dialog's positive button; dismissing the confirmation must lead back to
        // the sign-in form within five seconds.
        app.click(android.R.id.button1);
        app.follow(SignInFormActivity.class, 5000);
    }

    @Test
    public void anEmptyOrUnknownAddressIsRefusedAndCanBeRetried() {
        app.start(ForgotPasswordActivity.class, new Intent());
        // The field is still empty here, yet the refusal expected is the same no-account message
        // an unknown address gets.
        app.click(R.id.buttonSendForgot);
        app.waitUntil("refusal", 20000, () -> app.shows("No account uses the e-mail address"));

        ((EditText) app.find(R.id.editTextEmail)).setText("nobody@example.com");
        // The address is changed before Retry, so the second refusal naming the new address shows
        // that the retry reads the field again.
        app.click(android.R.id.button1);                       // Retry
        app.waitUntil("refusal", 20000, () -> app.shows("nobody@example.com"));
        // Neither refused attempt may reach the server's reset list or start another activity.
        assertTrue(server.passwordResetRequests().isEmpty());
        assertEquals(null, app.nextStartedActivity());
    }

    @Test
    public void theSignUpFormOpensWithItsFieldsAndSendsNothing() {
        app.start(SignInFormActivity.class, new Intent());
        app.click(R.id.textViewSignUp);
        app.follow(SignUpFormActivity.class, 5000);
        ((EditText) app.find(R.id.editTextName)).setText("New Person");
        ((EditText) app.find(R.id.editTextEmail)).setText("new@example.com");
        ((EditText) app.find(R.id.editTextPassword)).setText("secret123");
        app.click(R.id.buttonSignUp);
        // Tapping sign-up with all three fields filled must keep this form on screen and start no
        // activity.
        assertEquals(SignUpFormActivity.class, app.current().getClass());
        assertEquals(null, app.nextStartedActivity());
    }

    @Test
    public void thePlacementTestOpensItsLinkInTheBrowser() {
        app.start(SignInActivity.class, new Intent());
        app.click(R.id.buttonPlacementTest);
        // No screen is followed here; the tap must start a view intent, which is read from the
        // driver's record of started activities.
        Intent intent = app.nextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Uri.parse("https://learning.example/continue/pt"), intent.getData());
    }
}
