/*
 * Signs a student in against a local StubServer under Robolectric, then signs out from the home
 * drawer and checks the stored session. The first sign-out tap is cancelled to show that the
 * negative button keeps the token; the second is confirmed. After that the form activity opens and
 * a fresh ACTION_MAIN start goes to SignInActivity.
 */
package com.belnenex.nsa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.widget.EditText;

import com.belnenex.nsa.util.DSAPreferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

/**
 * Signing out from the home screen's drawer: after confirming, the stored token and user are
 * gone, the sign-in form shows, and the next start of the app goes to sign-in.
 */
@RunWith(RobolectricTestRunner.class)
public class SignOutJobsTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private StubServer server;
    private AppDriver app;

    @Before
    public void setUp() throws Exception {
        server = StubServer.start();
        System.setProperty("nsa.server.url", server.baseUrl());
        DSAPreferences.setIsAgree(context, true);
        app = new AppDriver();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void signingOutFromTheDrawerClearsTheSessionAndTheNextStartGoesToSignIn() {
        app.signInToHome("student@example.com", "student123");
        app.openDrawer();
        app.click(R.id.buttonSignOut);
        // The confirmation dialog shows at once, with no wait.
        assertTrue(app.shows(context.getString(R.string.sign_out_confirmation)));
        app.click(R.id.btn_negative);                                     // cancel keeps the session
        assertFalse(DSAPreferences.getToken(context).isEmpty());

        app.click(R.id.buttonSignOut);
        app.click(R.id.btn_positive);
        app.follow(SignInFormActivity.class, 5000);
        assertEquals("", DSAPreferences.getToken(context));
        assertNull(DSAPreferences.getUserDetails(context));
        assertEquals("", DSAPreferences.getRole(context));
        // Sign-out keeps the agree flag, and the form is filled with the last e-mail.
        assertTrue(DSAPreferences.isAgree(context));
        assertEquals("student@example.com", ((EditText) app.find(R.id.editTextEmail)).getText().toString());

        app.start(SplashScreenActivity.class, new Intent(Intent.ACTION_MAIN));
        // With no token stored, a new start leads to the start screen rather than home.
        app.follow(SignInActivity.class, 10000);
    }
}
