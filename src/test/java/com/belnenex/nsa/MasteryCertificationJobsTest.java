/*
 * Runs the mastery and certification screens against a stub server whose student progress is
 * seeded before sign-in. Mastery tests start from STUDY and pass through the entry screen and the
 * start button. They answer each question by tapping option text once the question and its sound
 * are up, then check the result screen and the last study record. The certification and retake
 * tests check the browser intent built from the server URL, the stored token and the level. The
 * review-list test taps a cell of the review grid by its child position.
 */
package com.belnenex.nsa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import androidx.gridlayout.widget.GridLayout;

import com.belnenex.nsa.fragment.ResultScreenFragment;
import com.belnenex.nsa.util.DSAPreferences;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import stubserver.StubServer;

/**
 * The mastery test (result screen, test lesson, result from the server's score), the
 * certification test (its page opened with the token) incl. the retake of a previous level, and
 * the review list after it.
 */
@RunWith(RobolectricTestRunner.class)
public class MasteryCertificationJobsTest {

    private static final String STUDENT = "student@example.com";

    private StubServer server;
    private final AppDriver app = new AppDriver();

    @Before
    public void setUp() throws Exception {
        server = StubServer.start();
        System.setProperty("nsa.server.url", server.baseUrl());
        // With half-second sounds, the one-second advance in answer covers each question's sound.
        app.soundsLast(500);   // every sound of a lesson plays for half a second
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void masteryTestFromHomeIsTakenAndPassed() {
        // Seeds completed lessons so that STUDY leads to the unit's mastery test screen.
        server.completeLessons(STUDENT, -1);
        app.signInToHome(STUDENT, "student123");
        app.clickText("STUDY");
        app.waitUntil("mastery test screen", 20000, () -> app.shows("Unit 1 Mastery Test") && app.shows("MASTERY TEST"));

        startMasteryTest();
        answer("Which one says hello?", "Hello!");
        answer("Which one is two?", "Two");
        app.waitUntil("result", 30000, () -> app.shows("NEXT LESSON"));

        // The last record must go to the new-record endpoint with the mastery type and both
        // answers right, and the screen must then show 100% and a pass.
        JsonObject record = lastRecord();
        assertEquals("study/record/new", record.get("endpoint").getAsString());
        assertEquals("mastery_test", record.get("lesson_type").getAsString());
        assertEquals(2, record.get("total_answer_correct").getAsInt());
        assertTrue(app.shows("100%") && app.shows("Passed"));
    }

    @Test
    public void failedMasteryTestShowsTheScoreAndOffersTheReviewLesson() {
        server.completeLessons(STUDENT, -1);
        app.signInToHome(STUDENT, "student123");
        app.clickText("STUDY");
        app.waitUntil("mastery test screen", 20000, () -> app.shows("MASTERY TEST"));
        startMasteryTest();
        answer("Which one says hello?", "Hello!");
        // One of two answers right gives 50%, which is not a pass.
        answer("Which one is two?", "One");
        app.waitUntil("result", 30000, () -> app.shows("Not passed yet"));
        assertTrue(app.shows("50%"));

        app.clickText("REVIEW LESSON");
        app.waitUntil("review lesson entry", 20000, () -> app.shows("Say hello and goodbye"));
        app.click(R.id.buttonGo);
        // After the review the failed test is offered again, and it starts.
        View right = waitForTag("btn_a");
        right.performClick();
        app.waitUntil("result after the review", 30000, () -> app.shows("Not passed yet") && app.shows("MASTERY TEST"));
        // The record sent after the review lesson carries the review-test type.
        assertEquals("review_mastery_test", lastRecord().get("lesson_type").getAsString());
        startMasteryTest();
        app.waitUntil("the test again", 20000, () -> app.shows("Which one says hello?"));
    }

    @Test
    public void summaryOfTheUnitsLastStepLeadsToTheMasteryTest() {
        // Three completed steps leave the unit's last step next for STUDY.
        server.completeSteps(STUDENT, 3);
        app.signInToHome(STUDENT, "student123");
        app.clickText("STUDY");
        app.waitUntil("last step's entry", 20000, () -> app.shows("Count one and two"));
        app.click(R.id.buttonGo);
        answer("Which one is two?", "Two");
        app.waitUntil("summary", 30000, () -> app.shows("How did you like this lesson?"));
        app.click(R.id.imageClose);

        app.clickImage(R.drawable.selector_btn_next_neo);
        app.waitUntil("mastery test screen", 20000, () -> app.shows("Unit 1 Mastery Test") && app.shows("MASTERY TEST"));
        // The mastery screen reached from the summary's next button is the result fragment.
        assertTrue(app.fragment(R.id.fragment_container) instanceof ResultScreenFragment);
        startMasteryTest();
        app.waitUntil("first question", 20000, () -> app.shows("Which one says hello?"));
    }

    @Test
    public void masteryTestEndsWhenItsTimeIsUp() {
        server.completeLessons(STUDENT, -1);
        app.signInToHome(STUDENT, "student123");
        app.clickText("STUDY");
        app.waitUntil("mastery test screen", 20000, () -> app.shows("MASTERY TEST"));
        app.clickText("MASTERY TEST");
        app.waitUntil("entry screen", 20000, () -> app.shows("Check what you learned in Unit 1"));
        app.click(R.id.buttonGo);
        // The lesson's timer of 120 s, in minutes.
        assertTrue(app.screen(), app.shows("The Mastery Test takes 02 minutes."));
        app.clickText("Start test");
        app.waitUntil("first question", 20000, () -> app.shows("Which one says hello?"));

        // Runs the clock one second past the 120 s timer without answering anything.
        app.advance(121000);
        app.waitUntil("time-up notice", 20000, () -> app.shows("Time is up."));
        app.clickText("OK");
        app.waitUntil("result", 30000, () -> app.shows("Not passed yet"));
        // A test that times out with no answers is recorded with none right.
        assertEquals(0, lastRecord().get("total_answer_correct").getAsInt());
    }

    @Test
    public void lockedMasteryTestLeavesStudyOnTheNextLesson() {
        app.signInToHome(STUDENT, "student123");
        app.clickText("STUDY");
        app.waitUntil("next lesson's entry", 20000, () -> app.shows("Say hello and goodbye"));
        // Without seeded progress, STUDY opens the next lesson and offers no mastery test.
        assertFalse(app.shows("MASTERY TEST"));
    }

    @Test
    public void certificationTestOpensItsPageWithTheToken() {
        server.completeLessons(STUDENT, 100);
        app.signInToHome(STUDENT, "student123");
        app.clickText("STUDY");
        app.waitUntil("certification test screen", 20000, () -> app.shows("Certification Test A1"));

        app.clickText("CERTIFICATION TEST");
        Intent intent = app.nextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        String token = DSAPreferences.getToken(RuntimeEnvironment.getApplication());
        // The page URL is the server base, then "ct", the stored token and the level.
        assertEquals(server.baseUrl() + "ct?token=" + token + "&level=a1", intent.getDataString());
        // Opening the page finishes the app's current screen.
        assertTrue(app.current().isFinishing());
    }

    @Test
    public void previousLevelIsRetakenFromHome() {
        app.signInToHome(STUDENT, "student123");
        // The retake of the previous level is offered on home without seeding, and its level
        // parameter differs from the certification's.
        app.clickText("Retake Pre A1");
        Intent intent = app.nextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        String token = DSAPreferences.getToken(RuntimeEnvironment.getApplication());
        assertEquals(server.baseUrl() + "ct?token=" + token + "&level=pre_a1", intent.getDataString());
    }

    @Test
    public void reviewListAfterTheCertificationTestPlaysALesson() {
        server.completeLessons(STUDENT, 100);
        app.signInToHome(STUDENT, "student123");
        app.clickText("STUDY");
        app.waitUntil("certification test screen", 20000, () -> app.shows("Certification Test A1"));
        app.clickText("REVIEW LESSON");
        app.waitUntil("review list", 20000, () -> app.shows("Review Lessons"));

        // One cell per lesson step of the level; a cell's tap target sits under its two icons.
        ViewGroup grid = AppDriver.views(app.find(R.id.layoutReviewList), GridLayout.class).get(0);
        // Four cells, one per lesson step; the third cell holds the lesson tapped here.
        assertEquals(4, grid.getChildCount());
        ViewGroup cell = (ViewGroup) grid.getChildAt(2);
        // The tap target is third from the end of the cell's children, and performClick must
        // report that a listener handled it.
        assertTrue(cell.getChildAt(cell.getChildCount() - 3).performClick());
        app.waitUntil("lesson entry", 20000, () -> app.shows("Count one and two"));
        // find only requires the go button to be present on the lesson's entry screen.
        app.find(R.id.buttonGo);
    }

    private void startMasteryTest() {
        app.clickText("MASTERY TEST");
        app.waitUntil("entry screen", 20000, () -> app.shows("Check what you learned in Unit 1"));
        app.click(R.id.buttonGo);
        app.clickText("Start test");
    }

    /** Waits for the question and its sound, then taps the answer. */
    private void answer(String question, String option) {
        // The one-second advance lets the half-second question sound finish before the tap.
        app.waitUntil(question, 20000, () -> app.shows(question));
        app.advance(1000);
        app.clickText(option);
    }

    /**
     * Returns the tagged view once it is found, shown and enabled, within 20 s; the one-slot array
     * carries the lambda's last find out of it.
     */
    private View waitForTag(String tag) {
        View[] found = new View[1];
        app.waitUntil(tag, 20000, () -> {
            found[0] = app.current().getWindow().getDecorView().findViewWithTag(tag);
            return found[0] != null && found[0].isShown() && found[0].isEnabled();
        });
        return found[0];
    }

    private JsonObject lastRecord() {
        List<JsonObject> records = server.studyRecords();
        // The record sent last; with no records the index is -1 and get throws.
        return records.get(records.size() - 1);
    }
}
