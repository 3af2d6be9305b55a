package com.belnenex.nsa;

import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.drawerlayout.widget.DrawerLayout;

import com.belnenex.nsa.util.DSAPreferences;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

import stubserver.StubServer;

/** Jobs reached from the home screen's drawer: SR tolerance, My Records, certificates, FAQ, notifications. */
@RunWith(RobolectricTestRunner.class)
public class DrawerJobsTest {

    private StubServer server;
    private AppDriver app;

    @Before
    public void setUp() throws Exception {
        server = StubServer.start();
        System.setProperty("nsa.server.url", server.baseUrl());
        DSAPreferences.setIsAgree(RuntimeEnvironment.getApplication(), true);
        app = new AppDriver();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Signs in through the form and waits for the home screen. */
    static void signIn(AppDriver app, String email, String password) {
        app.start(SignInFormActivity.class, new Intent());
        ((EditText) app.find(R.id.editTextEmail)).setText(email);
        ((EditText) app.find(R.id.editTextPassword)).setText(password);
        ((CheckBox) app.find(R.id.checkbox)).setChecked(true);
        app.click(R.id.buttonSignIn);
        app.follow(MainActivity.class, 20000);
        app.waitUntil("home", 20000, () -> app.shows("STUDY"));
    }

    /**
     * Taps the home screen's burger icon and lets the drawer slide open: Robolectric draws no
     * frames, so the drawer's settling (computeScroll, run on each frame) is driven here.
     */
    static void openDrawer(AppDriver app) {
        findImage(app.current().getWindow().getDecorView(), R.mipmap.ic_home).performClick();
        DrawerLayout drawer = app.current().findViewById(R.id.drawerLayout);
        for (int i = 0; i < 200 && !drawer.isDrawerOpen(Gravity.START); i++) {
            app.advance(16);
            drawer.computeScroll();
        }
        app.idle();
    }

    private static View findImage(View view, int resId) {
        if (view instanceof ImageView && view.isShown() && ((ImageView) view).getDrawable() != null
                && shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId() == resId) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findImage(((ViewGroup) view).getChildAt(i), resId);
                if (found != null) return found;
            }
        }
        return null;
    }
}
