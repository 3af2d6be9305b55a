/*
 * Drives a Pro menu account under Robolectric against a local StubServer. Sign-in lands in
 * ProMenuActivity, where the planet image opens the units, a unit opens its lessons and a lesson
 * opens its steps. Each chosen step plays in MainActivity and ends on ProMenuSummaryFragment, and
 * closing that returns to the lesson list, which playStep waits for so calls can be chained. The
 * MT and CT buttons open test results in MainActivity, and MT refuses while the unit still has
 * unfinished lessons.
 */
package com.belnenex.nsa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.belnenex.nsa.fragment.CTResultScreenFragment;
import com.belnenex.nsa.fragment.ProMenuSummaryFragment;
import com.belnenex.nsa.fragment.ResultScreenFragment;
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

/** A Pro menu user picks level, unit, lesson and step, plays it, and opens the unit's MT and the level's CT. */
@RunWith(RobolectricTestRunner.class)
public class ProMenuJobsTest {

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
    public void chosenStepsArePlayedThenTheUnitTestAndTheLevelTestOpen() {
        signInAndOpenUnitOne();
        playStep("Greetings", "Step 1: Listen", null);
        List<JsonObject> records = server.studyRecords();
        // Steps started from the menu are recorded through study/record/menu and carry the
        // lesson's code.
        assertEquals("study/record/menu", records.get(0).get("endpoint").getAsString());
        assertEquals("n1u01l01", records.get(0).get("lesson_code").getAsString());
        playStep("Greetings", "Step 2: Practice", "Hello!");
        playStep("Numbers", "Step 1: Listen", null);
        playStep("Numbers", "Step 2: Practice", "Two");
        // One record per played step: two steps in each of two lessons gives 4.
        assertEquals(4, server.studyRecords().size());

        // With both lessons of Unit 1 fully played, the unit test opens.
        app.click(R.id.button_mt);
        app.follow(MainActivity.class, 20000);
        app.waitUntil("mastery test page", 20000, () -> app.fragment(R.id.fragment_container) instanceof ResultScreenFragment);

        // Back from the result returns to the lesson list, whose back button goes up to the units,
        // where the CT button is.
        app.current().onBackPressed();
        app.follow(ProMenuActivity.class, 20000);
        app.waitUntil("lessons", 20000, () -> app.shown(R.id.image_button_back));
        app.click(R.id.image_button_back);
        app.waitUntil("units", 20000, () -> app.shown(R.id.button_ct));
        app.click(R.id.button_ct);
        app.follow(MainActivity.class, 20000);
        app.waitUntil("certification test page", 20000, () -> app.fragment(R.id.fragment_container) instanceof CTResultScreenFragment);
    }

    @Test
    public void theUnitTestStaysClosedUntilEveryLessonOfTheUnitIsDone() {
        signInAndOpenUnitOne();
        playStep("Greetings", "Step 1: Listen", null);
        app.click(R.id.button_mt);
        // Only one step of one lesson was played, so the button shows a refusal.
        app.waitUntil("refusal", 20000, () -> app.shows("Finish every lesson of Unit 1 first"));
        // The refusal starts no activity.
        assertNull(app.nextStartedActivity());
    }

    @Test
    public void theLevelsComeBackWhenTheScreenIsRecreated() {
        app.signIn("menu@example.com", "menu123");
        app.follow(ProMenuActivity.class, 20000);
        app.waitUntil("levels", 20000, () -> app.shown(R.id.image_planet));
        // Recreating the activity brings the level list back.
        app.recreate();
        app.waitUntil("levels again", 20000, () -> app.shown(R.id.image_planet));
    }

    @Test
    public void theStepSheetClosesWhenTheScreenIsRecreatedAndOpensAgainOnTap() {
        signInAndOpenUnitOne();
        app.clickText("Greetings");
        app.waitUntil("steps", 20000, () -> app.shows("Step 1: Listen"));
        // The open step sheet is not restored after recreate, though the lesson list is; tapping
        // the lesson opens the sheet again.
        app.recreate();
        app.waitUntil("lessons again", 20000, () -> app.shows("Count one and two"));
        assertFalse(app.shows("Step 1: Listen"));
        playStep("Greetings", "Step 1: Listen", null);
    }

    private void signInAndOpenUnitOne() {
        app.signIn("menu@example.com", "menu123");
        app.follow(ProMenuActivity.class, 20000);
        app.waitUntil("levels", 20000, () -> app.shown(R.id.image_planet));
        app.click(R.id.image_planet);
        app.waitUntil("units", 20000, () -> app.shows("Unit 1"));
        app.clickText("Unit 1");
        app.waitUntil("lessons", 20000, () -> app.shows("Count one and two"));
    }

    /** Plays a step chosen in the bottom sheet, answering its question if given, and closes its summary. */
    private void playStep(String lesson, String step, String answer) {
        app.clickText(lesson);
        app.waitUntil("steps", 20000, () -> app.shows(step));
        app.clickText(step);
        app.follow(MainActivity.class, 20000);
        app.waitUntil("entry", 20000, () -> app.shown(R.id.buttonGo));
        app.click(R.id.buttonGo);
        if (answer != null) {
            // Waits on the shared start of the question text, so the same wait serves any answer
            // given.
            app.waitUntil("question", 30000, () -> app.shows("Which one"));
            app.advance(3000);
            app.clickText(answer);
        }
        // The close button marks the Pro menu summary, and closing it returns to ProMenuActivity.
        app.waitUntil("summary", 30000, () -> app.shown(R.id.image_button_close));
        assertTrue(app.fragment(R.id.fragment_container) instanceof ProMenuSummaryFragment);
        app.click(R.id.image_button_close);
        app.follow(ProMenuActivity.class, 20000);
        // Ends on the lesson list so the next playStep can tap a lesson directly.
        app.waitUntil("lessons", 20000, () -> app.shows("Count one and two"));
    }
}
