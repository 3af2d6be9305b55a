package com.belnenex.nsa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;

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
        app.start(SignInFormActivity.class, new Intent());
        ((EditText) app.find(R.id.editTextEmail)).setText("student@example.com");
        ((EditText) app.find(R.id.editTextPassword)).setText("student123");
        ((CheckBox) app.find(R.id.checkbox)).setChecked(true);
        app.click(R.id.buttonSignIn);
        app.follow(MainActivity.class, 20000);
        app.waitUntil("home", 20000, () -> app.shows("STUDY"));

        burgerMenu(app.current().getWindow().getDecorView()).performClick();
        drawUntilShown(R.id.buttonSignOut);                               // the drawer slides in as it is drawn
        app.click(R.id.buttonSignOut);
        assertTrue(app.shows(context.getString(R.string.sign_out_confirmation)));
        app.click(R.id.btn_negative);                                     // cancel keeps the session
        assertFalse(DSAPreferences.getToken(context).isEmpty());

        app.click(R.id.buttonSignOut);
        app.click(R.id.btn_positive);
        app.follow(SignInFormActivity.class, 5000);
        assertEquals("", DSAPreferences.getToken(context));
        assertNull(DSAPreferences.getUserDetails(context));
        assertEquals("", DSAPreferences.getRole(context));
        assertTrue(DSAPreferences.isAgree(context));
        assertEquals("student@example.com", ((EditText) app.find(R.id.editTextEmail)).getText().toString());

        app.start(SplashScreenActivity.class, new Intent(Intent.ACTION_MAIN));
        app.follow(SignInActivity.class, 10000);
    }

    /** Draws the screen frame by frame, which runs view animations, until the view shows. */
    private void drawUntilShown(int id) {
        View decor = app.current().getWindow().getDecorView();
        Canvas canvas = new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888));
        for (int frame = 0; frame < 60 && !decor.findViewById(id).isShown(); frame++) {
            app.advance(16);
            decor.draw(canvas);
        }
    }

    /** The home screen's menu button: the image view HomeViewManager shows with ic_home. */
    private static View burgerMenu(View view) {
        if (view instanceof ImageView && view.isShown() && ((ImageView) view).getDrawable() != null
                && shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId() == R.mipmap.ic_home) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = burgerMenu(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
