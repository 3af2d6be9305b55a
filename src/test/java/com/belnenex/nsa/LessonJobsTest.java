/*
 * Plays lessons end to end against a stub server that is started for each test, with every sound
 * set to a fixed length. Tests sign in, tap STUDY and wait for the entry, lesson and summary
 * fragments in the main container. They then check the study records and points the server
 * received. Helpers wait on conditions with time limits, find views by tag and read the summary's
 * private points field by reflection. They also read or rewrite the unzipped lesson JSON, so a
 * test can change lesson content mid-run. Three tests start from the shared helper that plays the
 * first step and moves on to the second.
 */
package com.belnenex.nsa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.belnenex.nsa.fragment.ComprehensionRunnerFragment;
import com.belnenex.nsa.fragment.EntryScreenFragment;
import com.belnenex.nsa.fragment.HomeScreenFragment;
import com.belnenex.nsa.fragment.LessonFragment;
import com.belnenex.nsa.fragment.SummaryScreenFragment;
import com.belnenex.nsa.libs.PointLabelStandardMode;
import com.belnenex.nsa.manager.FileManager;
import com.belnenex.nsa.util.AppUtil;
import com.belnenex.nsa.util.DSAPreferences;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import stubserver.StubServer;

/**
 * Play the next lesson from home (entry, lesson, summary, repeat, next, pause and
 * exit), run one comprehension from the entry screen, and play the trial lesson without an account;
 * with the scoring, download and exit rules they rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class LessonJobsTest {

    private static final String STUDENT = "student@example.com";

    private StubServer server;
    private final AppDriver app = new AppDriver();

    @Before
    public void setUp() throws Exception {
        server = StubServer.start();
        System.setProperty("nsa.server.url", server.baseUrl());
        // Every lesson sound plays for 0.8 s, so the fixed clock advances below are long enough to
        // cover each phrase.
        app.soundsLast(800);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void playNextLessonRepeatItAndGoOn() {
        app.signInToHome(STUDENT, "student123");
        app.advance(2000);
        app.clickText("STUDY");
        waitFor(EntryScreenFragment.class);
        assertTrue(app.shows("Greetings") && app.shows("Listen"));
        app.click(R.id.buttonGo);
        waitFor(LessonFragment.class);
        app.waitUntil("the first phrase", 10000, () -> app.shows("Hello!"));
        waitFor(SummaryScreenFragment.class);
        app.waitUntil("the summary", 10000, () -> app.shows("How did you like this lesson?"));
        // The first lesson is worth 10 points on the server, and the summary must show that same
        // figure.
        assertEquals(10, server.points(STUDENT));
        assertTrue(app.shows("10"));
        app.click(R.id.imageClose);

        // Repeat must return to the same step's entry, and the record it sends is the second one.
        app.clickImage(R.drawable.selector_btn_repeat_summary_neo);
        waitFor(EntryScreenFragment.class);
        assertTrue(app.shows("Greetings") && app.shows("Listen"));
        app.click(R.id.buttonGo);
        waitFor(SummaryScreenFragment.class);
        app.waitUntil("the summary", 10000, () -> app.shows("How did you like this lesson?"));
        // Index 1 is the second record sent: the first play of the lesson, then this repeat.
        assertEquals("repeat_lesson", server.studyRecords().get(1).get("lesson_type").getAsString());
        app.click(R.id.imageClose);

        app.clickImage(R.drawable.selector_btn_next_neo);
        waitFor(EntryScreenFragment.class);
        assertTrue(app.shows("Practice"));
        app.click(R.id.buttonGo);
        // btn_a is the right answer in this step; it is found before the pause and tapped only
        // after resume, so the answer goes to a resumed lesson.
        View right = waitForView("btn_a");
        app.click(R.id.btnPause);
        app.advance(1500);
        // After 1.5 s the pause screen's resume button must be visible.
        assertTrue(app.find(R.id.buttonResume).isShown());
        app.click(R.id.buttonResume);
        app.advance(1500);
        right.performClick();
        waitFor(SummaryScreenFragment.class);
        app.waitUntil("the summary", 10000, () -> app.shows("How did you like this lesson?"));
        // Index 2 is the third record: the lesson, its repeat, then this practice step.
        JsonObject record = server.studyRecords().get(2);
        assertEquals(1, record.get("total_answer_correct").getAsInt());
        assertTrue(record.get("points_interactivity_answering").getAsInt() > 0);
        assertTrue(record.get("points_interactivity_capped").getAsInt() > 0);   // the lesson's own figures are sent
        assertEquals(0, record.get("points_accuracy").getAsInt());              // fewer than five answers earn none
        assertTrue(record.get("shuffler_level").getAsFloat() > 1.0f);   // a right answer raises it
        app.click(R.id.imageClose);
        app.advance(5000);   // the points still needed count down by this lesson's points
        // Read only after the five-second countdown, so it holds the final figure rather than one
        // on the way down.
        String stillNeeded = summaryFigure();

        app.clickImage(R.mipmap.ic_close_white);
        waitFor(HomeScreenFragment.class);
        app.waitUntil("home's data", 20000, () -> app.shows("STUDY"));
        app.advance(2000);
        AppDriver.views(app.current().getWindow().getDecorView(), PointLabelStandardMode.class).get(0).performClick();
        app.advance(3000);
        // With 40 points needed, the figure must equal 40 minus the server's total; if the server
        // holds 25 points, the summary must read 15.
        assertEquals(String.valueOf(40 - server.points(STUDENT)), stillNeeded);   // all in Unit 1
        assertTrue(app.shows(stillNeeded + " points") && app.shows("to next Mastery Test"));
        app.clickText("STUDY");
        waitFor(EntryScreenFragment.class);
        // Once two steps are done, STUDY opens the next step's entry.
        assertTrue(app.shows("Numbers"));
    }

    /** The points still needed for the mastery test, as the summary shows them. */
    private String summaryFigure() {
        // neoPoints is private in the summary fragment, so reflection reads its TextView from the
        // fragment now in the main container; if the field is renamed, this fails as an
        // AssertionError.
        try {
            Field field = SummaryScreenFragment.class.getDeclaredField("neoPoints");
            field.setAccessible(true);
            return ((TextView) field.get(app.fragment(R.id.fragment_container))).getText().toString();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void comprehensionRunnerFromEntryScreen() throws IOException {
        app.signInToHome(STUDENT, "student123");
        app.advance(2000);
        playFirstStepAndGoToSecond();
        // the runner's button is among the entry screen's test options, hidden on production servers
        app.current().findViewById(R.id.btn_comp_runner).performClick();
        app.advance(1000);
        // The runner's sheet lists comprehension 0 of the lesson by its id.
        assertTrue(app.shows("Comprehension Id: 0") && app.shows("n1u01l01c01"));
        app.recreate();   // as a rotation does: the sheet closes, and the same tap opens it again
        waitFor(EntryScreenFragment.class);
        assertFalse(app.shows("n1u01l01c01"));
        runTheFirstComprehensionToTheEnd();
        // A finished run shows the points won and the option to pick another comprehension.
        assertTrue(app.shows("+10") && app.shows("Select More Comprehension"));

        // a response with a post action leads out of the comprehension: the run ends there too
        JsonObject lesson = lessonFile("n1u01l01");
        // Adds a post action to the first response of the first comprehension, in the lesson file
        // already on disk, so the next run reads the changed content.
        lesson.getAsJsonArray("comprehensions").get(0).getAsJsonObject().getAsJsonArray("responses").get(0).getAsJsonObject()
                .getAsJsonArray("additional_actions").add(JsonParser.parseString(
                        "{\"type\": \"postAction\", \"action_values\": [{\"type\": \"goToNextPlaylist\"}]}"));
        writeLessonFile("n1u01l01", lesson);
        app.clickText("Select More Comprehension");
        waitFor(EntryScreenFragment.class);
        // With the post action in place, the run must still reach FINISHED.
        runTheFirstComprehensionToTheEnd();
    }

    @Test
    public void trialLessonWithoutAnAccount() {
        DSAPreferences.setIsAgree(RuntimeEnvironment.getApplication(), true);
        app.start(SplashScreenActivity.class, new Intent());   // copies the trial assets
        app.follow(SignInActivity.class, 20000);
        server.stop();   // the trial needs no server
        app.click(R.id.buttonStudyNowTrial);
        app.follow(MainActivity.class, 20000);
        waitFor(EntryScreenFragment.class);
        assertTrue(app.shows("Free trial") && app.shows("Greetings (trial)"));
        app.click(R.id.buttonGo);
        app.waitUntil("the first phrase", 20000, () -> app.shows("Hello!"));
        // Answering the trial's one question leads straight to its summary.
        waitForView("btn_a").performClick();
        waitFor(SummaryScreenFragment.class);
        // Back from the trial summary must lead to the sign-in screen, where studying without an
        // account is still offered.
        app.current().onBackPressed();
        app.follow(SignInActivity.class, 20000);
        assertTrue(app.shows("Study now"));
    }

    @Test
    public void wrongAnswersAreScoredWrongAndLowerTheShufflerLevel() {
        app.signInToHome(STUDENT, "student123");
        app.advance(2000);
        playFirstStepAndGoToSecond();
        app.click(R.id.buttonGo);
        // btn_b is the wrong option here; after the tap, the question returns as a new view, told
        // apart from the old one by identity.
        View wrong = waitForView("btn_b");
        wrong.performClick();
        app.waitUntil("the question again", 20000, () -> {
            View again = app.current().getWindow().getDecorView().findViewWithTag("btn_b");
            return again != null && again != wrong && again.isShown();
        });
        waitForView("btn_b").performClick();
        waitFor(SummaryScreenFragment.class);
        // The summary can show before the record reaches the server, so the wait is on the count:
        // the first step's record, then this one.
        app.waitUntil("the study record", 20000, () -> server.studyRecords().size() == 2);
        JsonObject record = server.studyRecords().get(1);
        assertEquals(0, record.get("total_answer_correct").getAsInt());
        assertEquals(0, record.get("total_first_attempt_correct").getAsInt());
        assertEquals(0, record.get("points_interactivity_answering").getAsInt());
        // A wrong answer must bring the shuffler level below 1.0, the opposite of the right-answer
        // case.
        assertTrue(record.get("shuffler_level").getAsFloat() < 1.0f);
    }

    @Test
    public void pauseThenExitReturnsHomeWithoutARecord() {
        app.signInToHome(STUDENT, "student123");
        app.advance(2000);
        app.clickText("STUDY");
        waitFor(EntryScreenFragment.class);
        app.click(R.id.buttonGo);
        app.waitUntil("the first phrase", 20000, () -> app.shows("Hello!"));
        app.current().onBackPressed();   // back pauses the lesson
        app.advance(1500);
        // Exit asks for confirmation before the lesson is left.
        app.click(R.id.buttonExit);
        app.click(R.id.btn_positive);   // yes, leave the lesson
        waitFor(HomeScreenFragment.class);
        app.waitUntil("home's data", 20000, () -> app.shows("STUDY"));   // the server answers in real time
        // Five more seconds give any late record time to arrive before the check that none was
        // sent.
        app.advance(5000);
        assertTrue(app.shows("STUDY"));
        assertTrue(server.studyRecords().isEmpty());
    }

    @Test
    public void lessonZipIsDownloadedOnceAndAFailedDownloadStaysHome() {
        app.signInToHome(STUDENT, "student123");
        app.advance(2000);
        // With downloads failing, STUDY must show an error toast and leave home in the main
        // container.
        server.setZipDownloadsFail(true);
        app.clickText("STUDY");
        app.waitUntil("the error", 20000, () -> ShadowToast.getTextOfLatestToast() != null);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Error"));
        assertTrue(app.fragment(R.id.fragment_container) instanceof HomeScreenFragment);

        // a zip that can't be written (a full disk, say) fails the same way, and is fetched again next time
        server.setZipDownloadsFail(false);
        // Cleared so the next wait sees only the new toast.
        ShadowToast.reset();
        File zip = new File(FileManager.getDownloadZippedFolder(app.current()), "n1u01l01.zip");
        // A directory at the zip's path means the zip file cannot be written there.
        assertTrue(new File(zip, "blocked").mkdirs());
        app.clickText("STUDY");
        app.waitUntil("the error", 20000, () -> ShadowToast.getTextOfLatestToast() != null);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Error"));
        assertTrue(app.fragment(R.id.fragment_container) instanceof HomeScreenFragment);
        // Removes the blocking directory and the zip path, so the next STUDY fetches the zip
        // again.
        assertTrue(new File(zip, "blocked").delete() && zip.delete());

        playFirstStepAndGoToSecond();   // the second step's checksum matches the zip already unzipped
        // Two is the whole count, so the second step adds no download of its own.
        assertEquals(2, server.zipDownloads());
    }

    private void playFirstStepAndGoToSecond() {
        app.clickText("STUDY");
        waitFor(EntryScreenFragment.class);
        app.click(R.id.buttonGo);
        waitFor(SummaryScreenFragment.class);
        app.waitUntil("the summary", 20000, () -> app.shows("How did you like this lesson?"));
        app.click(R.id.imageClose);
        app.clickImage(R.drawable.selector_btn_next_neo);
        waitFor(EntryScreenFragment.class);
        app.waitUntil("the second step", 20000, () -> app.shows("Practice"));
    }

    /** From the entry screen: opens the runner's list, runs its first comprehension and answers it right. */
    private void runTheFirstComprehensionToTheEnd() {
        // Opens the runner's list from the entry screen; R.id.item is the list entry that gets
        // tapped.
        app.current().findViewById(R.id.btn_comp_runner).performClick();
        app.advance(1000);
        app.click(R.id.item);
        waitFor(ComprehensionRunnerFragment.class);
        waitForView("btn_a").performClick();
        app.waitUntil("the end of the run", 20000, () -> app.shows("FINISHED"));
    }

    /** The lesson JSON as the app unzipped it. */
    private static JsonObject lessonFile(String lessonJson) throws IOException {
        return JsonParser.parseString(new String(Files.readAllBytes(lessonPath(lessonJson)), StandardCharsets.UTF_8)).getAsJsonObject();
    }

    private static void writeLessonFile(String lessonJson, JsonObject lesson) throws IOException {
        Files.write(lessonPath(lessonJson), lesson.toString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The unzipped lesson sits in a folder named after the lesson, in a file named by the MD5 of
     * that name plus the suffix ".5".
     */
    private static Path lessonPath(String lessonJson) {
        return Paths.get(FileManager.getDownloadUnzipFolder(RuntimeEnvironment.getApplication()), lessonJson,
                AppUtil.generateMd5FromString(lessonJson) + ".5");
    }

    /**
     * Waits up to 20 s for the main container's fragment to be an instance of the class; the
     * class's simple name labels the wait.
     */
    private void waitFor(Class<?> fragment) {
        app.waitUntil(fragment.getSimpleName(), 20000, () -> fragment.isInstance(app.fragment(R.id.fragment_container)));
    }

    /**
     * Returns the tagged view once it is found, shown and enabled, within 20 s; the one-slot array
     * carries the lambda's last find out of it.
     */
    private View waitForView(String tag) {
        View[] found = new View[1];
        app.waitUntil(tag, 20000, () -> {
            found[0] = app.current().getWindow().getDecorView().findViewWithTag(tag);
            return found[0] != null && found[0].isShown() && found[0].isEnabled();
        });
        return found[0];
    }
}
