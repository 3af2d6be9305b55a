/*
 * Checks the home screen after sign-in, against a stub server seeded for one student with an alert
 * and two coaching sessions. The single test dismisses the alert and reads the name and points. It
 * then counts the planet views and expands the dashboard by tapping its point label. Finally it
 * opens the coaching history by tapping the label that mentions the first session. Two helpers
 * walk the current window: one collects views of a type, and the other joins a view's texts so
 * labels can be matched.
 */
package com.belnenex.nsa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.belnenex.nsa.libs.PlanetView;
import com.belnenex.nsa.libs.PointLabelStandardMode;
import com.belnenex.nsa.viewmodel.Label;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import stubserver.StubServer;

/** The home screen's dashboard, server alert and coaching history after sign-in. */
@RunWith(RobolectricTestRunner.class)
public class HomeJobsTest {

    private StubServer server;
    private final AppDriver app = new AppDriver();

    @Before
    public void setUp() throws Exception {
        server = StubServer.start();
        System.setProperty("nsa.server.url", server.baseUrl());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void homeShowsProgressAlertAndCoachingHistory() {
        // Seeded before sign-in, so the alert and both sessions are on the server when home first
        // loads its data.
        server.raiseAlert("student@example.com", "Maintenance", "Lessons pause on Sunday.");
        server.addCoachingSession("student@example.com", "Session 1", "completed", "2025-01-10");
        server.addCoachingSession("student@example.com", "Session 2", "booked", "2025-01-17");
        app.signInToHome("student@example.com", "student123");
        // Moves the clock two seconds so home's loading can finish before any check.
        app.advance(2000);

        assertTrue(app.shows("Maintenance") && app.shows("Lessons pause on Sunday."));
        // btn_positive closes the alert dialog; its body text must be gone afterwards.
        app.click(R.id.btn_positive);
        assertFalse(app.shows("Lessons pause on Sunday."));
        assertEquals("Sam Student", ((TextView) app.current().findViewById(R.id.tvName)).getText().toString());
        assertTrue(app.shows("of 40 points"));
        assertEquals(1, views(PlanetView.class).size());   // one mastery test in level A1

        views(PointLabelStandardMode.class).get(0).performClick();   // expand the dashboard
        app.advance(3000);
        assertTrue(app.shows("40 points") && app.shows("to next Mastery Test"));
        // Only labels that are on screen and whose joined text mentions the first of four sessions
        // are tapped.
        for (Label label : views(Label.class)) {
            if (label.isShown() && text(label).contains("Coaching Session 1/4")) {
                label.performClick();
            }
        }
        app.advance(1000);
        assertTrue(app.shows("Session 1") && app.shows("2025-01-10") && app.shows("Session 2") && app.shows("booked"));
    }

    private <T extends View> List<T> views(Class<T> type) {
        return AppDriver.views(app.current().getWindow().getDecorView(), type);
    }

    /**
     * Joins the text of every TextView found under the view with single spaces and trims the end;
     * a label showing "Coaching Session" and "1/4" yields "Coaching Session 1/4".
     */
    private static String text(View view) {
        StringBuilder out = new StringBuilder();
        for (TextView text : AppDriver.views(view, TextView.class)) {
            out.append(text.getText()).append(' ');
        }
        return out.toString().trim();
    }
}
