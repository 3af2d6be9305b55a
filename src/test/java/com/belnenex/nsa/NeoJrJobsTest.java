/*
 * Runs a junior account through the kids' flow under Robolectric with a local StubServer. The
 * junior sign-in passes the kids' splash before home, and a studied lesson is sent to the server
 * from the kids' summary. My Lessons opens in its own activity, where level, unit and lesson are
 * chosen in turn. signInJunior holds the shared path to home, and the tests then follow each
 * activity start in order.
 */
package com.belnenex.nsa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.belnenex.nsa.fragment.EntryScreenFragment;
import com.belnenex.nsa.fragment.SummaryNeoJRFragment;
import com.belnenex.nsa.util.DSAPreferences;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.util.List;

import stubserver.StubServer;

/** A Neo JR kid studies with the kids' summary and replays lessons from My Lessons by level, unit and lesson. */
@RunWith(RobolectricTestRunner.class)
public class NeoJrJobsTest {

    private StubServer server;
    private AppDriver app;

    @Before
    public void setUp() throws IOException {
        server = StubServer.start();
        System.setProperty("nsa.server.url", server.baseUrl());
        DSAPreferences.setIsAgree(RuntimeEnvironment.getApplication(), true);
        app = new AppDriver();
        app.soundsLast(500);
        app.allowMicrophone();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void kidsSummaryMovesOnAndMyLessonsReplaysAStudiedLesson() {
        signInJunior();
        app.clickText("STUDY");
        app.waitUntil("entry", 20000, () -> app.shows("Say hello and goodbye"));
        app.click(R.id.buttonGo);
        app.waitUntil("kids' summary", 30000, () -> app.fragment(R.id.fragment_container) instanceof SummaryNeoJRFragment);
        // Exactly one record after the first lesson, sent while the kids' summary is showing.
        app.waitUntil("record sent", 20000, () -> server.studyRecords().size() == 1);
        // no button pressed: the countdown opens the next step
        app.waitUntil("next step's entry", 30000, () -> app.shows("Practice"));
        // The countdown leads to the next step's entry screen in the same activity, not back home.
        assertTrue(app.fragment(R.id.fragment_container) instanceof EntryScreenFragment);

        app.click(R.id.btnCloseEntry);
        app.waitUntil("home", 20000, () -> app.shows("STUDY"));
        app.clickImage(R.drawable.ic_mylesson_love_enabled);
        // The kids' My Lessons is a separate activity, and follow moves the driver onto it.
        app.follow(MyLessonsNeoJRActivity.class, 20000);
        app.waitUntil("levels", 20000, () -> app.shows("A1"));
        app.clickText("A1");
        app.waitUntil("units", 20000, () -> app.shows("Unit 1"));
        app.clickText("Unit 1");
        app.waitUntil("lessons", 20000, () -> app.shows("GO"));
        // GO replays the lesson in MainActivity; finishing it returns to the kids' My Lessons list
        // rather than home.
        app.click(R.id.imageGo);
        app.follow(MainActivity.class, 20000);
        app.waitUntil("entry", 20000, () -> app.shows("Say hello and goodbye"));
        app.click(R.id.buttonGo);
        app.follow(MyLessonsNeoJRActivity.class, 30000);
        app.waitUntil("back at the lessons", 20000, () -> app.shows("GO"));

        // Two records: the first study and the replay, which goes to study/record/new for step 1.
        List<JsonObject> records = server.studyRecords();
        assertEquals(2, records.size());
        assertEquals("study/record/new", records.get(1).get("endpoint").getAsString());
        assertEquals(1, records.get(1).get("step_no").getAsInt());
    }

    @Test
    public void aSignedInKidStartsAtTheKidsSplashAndAUnitWithNothingStudiedSaysSo() {
        signInJunior();
        // A later start of the app with the junior still signed in: the splash hands on to the
        // kids' splash and then to home.
        app.start(SplashScreenActivity.class, new Intent());
        app.follow(SplashScreenNeoKidsActivity.class, 20000);
        app.follow(MainActivity.class, 20000);
        app.waitUntil("home", 20000, () -> app.shows("STUDY"));

        app.clickImage(R.drawable.ic_mylesson_love_enabled);
        app.follow(MyLessonsNeoJRActivity.class, 20000);
        app.waitUntil("levels", 20000, () -> app.shows("A1"));
        app.recreate();                                   // as a rotation does
        // The level list loads again after the activity is recreated.
        app.waitUntil("levels again", 20000, () -> app.shows("A1"));
        app.clickText("A1");
        app.waitUntil("units", 20000, () -> app.shows("Unit 1"));
        app.clickText("Unit 1");
        // No lesson of Unit 1 was studied in this test, so the empty message shows instead of GO.
        app.waitUntil("no lessons", 20000, () -> app.shows("Nothing to show yet."));
    }

    private void signInJunior() {
        app.signIn("junior@example.com", "junior123");
        app.follow(SplashScreenNeoKidsActivity.class, 20000);
        app.follow(MainActivity.class, 20000);
        app.waitUntil("home", 20000, () -> app.shows("STUDY"));
    }
}
