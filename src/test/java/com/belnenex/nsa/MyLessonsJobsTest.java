/*
 * Drives the app end to end under Robolectric against a local StubServer. Each test signs in,
 * plays lessons from the home screen's STUDY button, answers the rating dialog and then checks the
 * My Lessons list, its played marks, its deletions and the study records the server received.
 * setUp starts a fresh server and sets the nsa.server.url system property to it before the
 * AppDriver is built. The private helpers hold the shared screen sequences and wait for text or
 * views rather than assuming timing, so they are called in the order the screens appear.
 */
package com.belnenex.nsa;

import static com.belnenex.nsa.AppDriver.image;
import static com.belnenex.nsa.JobScreens.cell;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.belnenex.nsa.fragment.MyLessonsFragment;
import com.belnenex.nsa.fragment.SummaryScreenFragment;
import com.belnenex.nsa.util.DSAPreferences;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Stream;

import stubserver.StubServer;

/** Rate and save lessons after the summary, then browse, replay and delete them in My Lessons. */
@RunWith(RobolectricTestRunner.class)
public class MyLessonsJobsTest {

    /**
     * Replaced by a restarted instance in the full-list test, so tearDown stops whichever instance
     * is current.
     */
    private StubServer server;
    private AppDriver app;

    @Before
    public void setUp() throws IOException {
        server = StubServer.start();
        // Set after start so that baseUrl is known; the app takes its server address from this
        // property.
        System.setProperty("nsa.server.url", server.baseUrl());
        // Sets the stored agree flag before any screen starts, so the screens under test already
        // see it as true.
        DSAPreferences.setIsAgree(RuntimeEnvironment.getApplication(), true);
        app = new AppDriver();
        app.soundsLast(500);
        app.allowMicrophone();
    }

    @After
    public void tearDown() {
        server.stop();
        // Only the full-list test sets nsa.server.data; clearing it keeps later tests on the
        // default data.
        System.clearProperty("nsa.server.data");
    }

    @Test
    public void savedLessonsAreListedReplayedAndDeleted() {
        app.signInToHome("student@example.com", "student123");
        app.clickText("STUDY");
        playStepOne();
        // The text counts lessons saved before this one: none yet, out of the default catalog's
        // limit of 5.
        rateWithLove("Saved 0 of 5 lessons");
        goToNextStep();
        playStepTwo();
        // Step 1 is now stored, so the count reads 1 of 5.
        rateWithLove("Saved 1 of 5 lessons");
        closeSummary();

        openMyLessons();
        // Both rated steps are listed, and neither has been replayed from My Lessons yet, so
        // neither carries the check mark.
        app.waitUntil("both saved steps", 20000, () -> cell(app, "Step 1") != null && cell(app, "Step 2") != null);
        assertFalse(played("Step 1"));
        assertFalse(played("Step 2"));

        // Replaying from the list returns to My Lessons, not to the summary, once the step
        // finishes.
        JobScreens.tap(app, cell(app, "Step 1"));
        app.waitUntil("entry screen", 20000, () -> app.shown(R.id.buttonGo));
        app.click(R.id.buttonGo);
        app.waitUntil("back in My Lessons", 30000, () -> app.fragment(R.id.fragment_container) instanceof MyLessonsFragment
                && cell(app, "Step 1") != null);
        assertTrue(played("Step 1"));
        assertFalse(played("Step 2"));
        // Three records in all, with the replay as the third: it goes to study/record/new and
        // names step 1.
        List<JsonObject> records = server.studyRecords();
        assertEquals(3, records.size());
        assertEquals("study/record/new", records.get(2).get("endpoint").getAsString());
        assertEquals(1, records.get(2).get("step_no").getAsInt());

        // Edit mode puts a delete image on each cell; tapping the one on Step 2 removes that
        // lesson.
        app.clickText("Edit");
        image(cell(app, "Step 2"), R.drawable.ic_mylesson_delete).performClick();
        app.waitUntil("Step 2 removed", 20000, () -> cell(app, "Step 2") == null);

        // Leaving and reopening My Lessons checks that the deletion and the played mark survive a
        // reload of the list, not only the screen's own state.
        app.current().onBackPressed();
        app.waitUntil("home", 20000, () -> app.shows("STUDY"));
        openMyLessons();
        app.waitUntil("list again", 20000, () -> cell(app, "Step 1") != null);
        assertNull(cell(app, "Step 2"));
        assertTrue(played("Step 1"));
    }

    @Test
    public void ratingWithoutLoveKeepsNothingAndAnEmptyListSendsTheUserHome() {
        app.signInToHome("student@example.com", "student123");
        app.clickText("STUDY");
        playStepOne();
        // Like rather than Love brings no save to confirm, so the flow goes straight to closing
        // the summary.
        app.click(R.id.imageLike);
        app.advance(1500);
        closeSummary();

        openMyLessons();
        // With nothing saved, My Lessons shows a dialog instead of a list, and its button returns
        // home.
        app.waitUntil("empty dialog", 20000, () -> app.shows("There are no lessons to show yet."));
        app.click(R.id.noLessonPButton);
        app.waitUntil("home", 20000, () -> app.shows("STUDY"));
    }

    @Test
    public void aFullListOpensMyLessonsOverTheSummaryToMakeRoom() throws IOException {
        // Set before the restart so that the new server starts with a copy whose limit is 1, which
        // lets the second Love fill the list.
        System.setProperty("nsa.server.data", dataWithMaxMyLessons(1).toString());
        server.stop();
        server = StubServer.start();
        // Points the app at the restarted instance's baseUrl.
        System.setProperty("nsa.server.url", server.baseUrl());

        app.signInToHome("student@example.com", "student123");
        app.clickText("STUDY");
        playStepOne();
        // With the limit at 1, the first Love reads 0 of 1.
        rateWithLove("Saved 0 of 1 lessons");
        goToNextStep();
        playStepTwo();
        rateWithLove("Saved 1 of 1 lessons");

        // With 1 of 1 saved, the second save cannot fit; confirming opens My Lessons in edit mode
        // over the summary.
        app.waitUntil("full", 20000, () -> app.shows("My Lessons is full."));
        app.click(R.id.btn_positive);
        app.waitUntil("My Lessons in edit mode", 20000, () -> app.shows("Done") && cell(app, "Step 1") != null);
        image(cell(app, "Step 1"), R.drawable.ic_mylesson_delete).performClick();
        app.waitUntil("Step 1 removed", 20000, () -> cell(app, "Step 1") == null);
        app.clickText("Done");

        // Done after the deletion returns to the summary, which offers the save again, and the
        // summary fragment is still the one in the container.
        app.waitUntil("offer to save again", 20000, () -> app.shows("to My Lessons now?"));
        assertTrue(app.fragment(R.id.fragment_container) instanceof SummaryScreenFragment);
        app.click(R.id.btn_positive);
        closeSummary();
        openMyLessons();
        app.waitUntil("the step 2 lesson", 20000, () -> cell(app, "Step 2") != null);
        // Only Step 2 remains, because Step 1 was deleted to make room.
        assertNull(cell(app, "Step 1"));
    }

    /** Greetings, step 1 (listening only), from its entry screen to the rating dialog. */
    private void playStepOne() {
        app.waitUntil("entry of step 1", 20000, () -> app.shows("Listen"));
        app.click(R.id.buttonGo);
        app.waitUntil("rate dialog", 30000, () -> app.shows("How did you like this lesson?"));
    }

    /** Greetings, step 2, answering its question, to the rating dialog. */
    private void playStepTwo() {
        app.waitUntil("entry of step 2", 20000, () -> app.shows("Practice"));
        app.click(R.id.buttonGo);
        app.waitUntil("question", 30000, () -> app.shows("Which one says hello?"));
        app.advance(3000);
        app.clickText("Hello!");
        app.waitUntil("rate dialog", 30000, () -> app.shows("How did you like this lesson?"));
    }

    /**
     * Taps Love, lets the dialog update, checks the save counter expected at this point and
     * confirms the save. The screen dump is the assertion message, so a mismatch shows what was on
     * screen.
     */
    private void rateWithLove(String saved) {
        app.click(R.id.imageLove);
        app.advance(1500);
        assertTrue(app.screen(), app.shows(saved));
        app.click(R.id.btn_positive);
    }

    private void goToNextStep() {
        // Next on the summary leads to the following step's entry screen, which playStepTwo waits
        // for.
        app.waitUntil("next button", 30000, () -> app.image(R.drawable.selector_btn_next_neo) != null);
        app.clickImage(R.drawable.selector_btn_next_neo);
    }

    /**
     * Ends on home, which openMyLessons needs because it clicks the My Lessons button there
     * without waiting.
     */
    private void closeSummary() {
        app.waitUntil("close button", 30000, () -> app.image(R.mipmap.ic_close_white) != null);
        app.clickImage(R.mipmap.ic_close_white);
        app.waitUntil("home", 20000, () -> app.shows("STUDY"));
    }

    private void openMyLessons() {
        app.clickImage(R.drawable.ic_mylesson_love_enabled);
    }

    /** Whether the lesson's cell carries the played check mark. */
    private boolean played(String step) {
        // Only called for cells already waited for, since the cell is passed straight to image.
        return image(cell(app, step), R.drawable.check_mark_big) != null;
    }

    /** A copy of the stand-in server's data with another limit of My Lessons. */
    private static Path dataWithMaxMyLessons(int max) throws IOException {
        // Resolved from the working directory the tests run in.
        Path from = Paths.get("stubs/server/data");
        Path to = Files.createTempDirectory("nsa-data");
        try (Stream<Path> files = Files.walk(from)) {
            // Files.walk visits each directory before its contents, so directories are created
            // before the files under them are copied.
            for (Path file : (Iterable<Path>) files::iterator) {
                Path target = to.resolve(from.relativize(file).toString());
                if (Files.isDirectory(file)) {
                    Files.createDirectories(target);
                } else {
                    Files.copy(file, target);
                }
            }
        }
        Path catalog = to.resolve("catalog.json");
        // Matches only this exact text, with one space and the value 5; for example, max 1 gives
        // "max_my_lessons": 1. Text in any other form is left unchanged.
        Files.writeString(catalog, Files.readString(catalog).replace("\"max_my_lessons\": 5", "\"max_my_lessons\": " + max));
        return to;
    }
}
