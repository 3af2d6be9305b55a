/*
 * Drives one speaking lesson through Robolectric against a StubServer whose base URL reaches the
 * app through the nsa.server.url system property. The first test covers the microphone disclosure
 * and the runtime permission grant, then says the sentence right and then wrong and checks each
 * study record the server receives. The second test records nothing and lets the timed quiz run
 * out until the lesson pauses. The helpers run in a fixed order: startAfterNoiseAlert opens the
 * phrase, say feeds words to the recognizer while the record button is held, answerQuiz answers,
 * and record waits for the numbered study record and the summary.
 */
package com.belnenex.nsa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.media.SoundPool;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.belnenex.nsa.manager.SoundPoolManager;
import com.github.lzyzsd.circleprogress.DonutProgress;
import com.google.gson.JsonObject;
import com.icaksama.rapidsphinx.RapidSphinx;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Field;
import java.util.List;

import stubserver.StubServer;

/**
 * A lesson step with a recording: the microphone permission and the noise alert before it, the
 * spoken sentence scored by speech recognition; and its timed quiz, where no answer runs out the
 * countdown.
 */
@RunWith(RobolectricTestRunner.class)
public class SpeakingLessonJobsTest {

    /**
     * Both tests sign in as this account with the password speaker123.
     */
    private static final String SPEAKER = "speaker@example.com";

    private StubServer server;
    private final AppDriver app = new AppDriver();

    @Before
    public void setUp() throws Exception {
        // A new server per test, stopped in tearDown, so the records counted by record(n) and the
        // empty check at the end come from this test alone.
        server = StubServer.start();
        System.setProperty("nsa.server.url", server.baseUrl());
        app.soundsLast(800);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void spokenSentenceIsScoredRightOrWrong() {
        app.signInToHome(SPEAKER, "speaker123");
        app.clickText("STUDY");
        app.waitUntil("entry screen", 20000, () -> app.shows("Say hello out loud"));
        app.click(R.id.buttonGo);
        // the microphone disclosure: declined, it leaves the entry screen as it was
        app.waitUntil("microphone disclosure", 10000, () -> app.shows("Allow"));
        app.clickText("Not now");
        // Declining must leave Go enabled, so the same tap can bring the disclosure back.
        assertTrue(app.find(R.id.buttonGo).isEnabled());
        // shown again and agreed to: the system's permission request, granted
        app.click(R.id.buttonGo);
        app.waitUntil("microphone disclosure", 10000, () -> app.shows("Allow"));
        app.clickText("Allow");
        // Robolectric keeps the activity's last permission request, and its code and permissions
        // are passed back below as the system dialog's answer.
        ShadowActivity.PermissionsRequest request = shadowOf(app.current()).getLastRequestedPermission();
        assertEquals(Manifest.permission.RECORD_AUDIO, request.requestedPermissions[0]);
        // The grant is made before the result callback runs, so the two agree.
        app.allowMicrophone();
        app.current().onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        // Runs the posted work so the noise alert can appear.
        app.idle();
        startAfterNoiseAlert();

        say("hello");
        answerQuiz();
        // record(1) waits for exactly one record, and a right answer must count one correct
        // recognition and give speech points.
        JsonObject right = record(1);
        assertEquals(1, right.get("total_sr_correct").getAsInt());
        assertTrue(right.get("points_interactivity_speech").getAsInt() > 0);

        app.click(R.id.imageClose);
        // The repeat image on the summary restarts the same lesson.
        app.clickImage(R.drawable.selector_btn_repeat_summary_neo);
        app.waitUntil("entry screen", 20000, () -> app.shows("Say hello out loud"));
        app.click(R.id.buttonGo);   // the permission is granted now: straight to the noise alert
        startAfterNoiseAlert();
        say("goodbye");
        answerQuiz();
        // The second run's record is the second in the list, and goodbye for a hello sentence
        // counts an attempt with no correct result and no points.
        JsonObject wrong = record(2);
        assertEquals(0, wrong.get("total_sr_correct").getAsInt());
        assertEquals(1, wrong.get("total_sr_attempt").getAsInt());
        assertEquals(0, wrong.get("points_interactivity_speech").getAsInt());
    }

    @Test
    public void unansweredTimedQuestionIsAskedAgainAndThirdTimeoutPausesTheLesson() {
        app.allowMicrophone();
        app.signInToHome(SPEAKER, "speaker123");
        app.clickText("STUDY");
        app.waitUntil("entry screen", 20000, () -> app.shows("Say hello out loud"));
        app.click(R.id.buttonGo);
        // the noise alert closes when the screen is recreated, and the same tap opens it again
        app.waitUntil("noise alert", 10000, () -> app.shown(R.id.button_ok));
        app.recreate();
        assertFalse(app.shown(R.id.button_ok));
        app.click(R.id.buttonGo);
        startAfterNoiseAlert();
        // no recording: the phrase moves on by itself to the quiz
        app.waitUntil("the quiz", 30000, () -> app.shows("Which one says hello?"));
        DonutProgress timer = app.current().findViewById(R.id.donut_progress_replay);
        // Progress above 9000 marks a fresh countdown and below 9000 its end, and the lesson must
        // not pause before the third countdown runs out.
        for (int countdown = 1; countdown <= 3; countdown++) {
            app.waitUntil("countdown " + countdown, 20000, () -> timer.isShown() && timer.getProgress() > 9000);
            assertFalse(app.shown(R.id.buttonResume));
            // the question's 10 s run out: it is asked again with a new countdown, or the lesson pauses
            app.waitUntil("the end of countdown " + countdown, 20000,
                    () -> timer.getProgress() < 9000 || app.shown(R.id.buttonResume));
        }
        app.waitUntil("the pause", 10000, () -> app.shown(R.id.buttonResume));
        // The paused lesson never finishes, so no study record reaches the server.
        assertTrue(server.studyRecords().isEmpty());
    }

    /**
     * Dismisses the noise alert, then waits for the phrase text Hello!, which shows the lesson has
     * begun.
     */
    private void startAfterNoiseAlert() {
        app.waitUntil("noise alert", 10000, () -> app.shown(R.id.button_ok));
        app.click(R.id.button_ok);
        app.waitUntil("the phrase", 20000, () -> app.shows("Hello!"));
    }

    /** Holds the record button, says the words and lets it go. */
    private void say(String words) {
        View record = app.current().findViewById(R.id.imagebutton_record);
        app.waitUntil("the record button", 20000, () -> record.isShown() && record.isEnabled());
        // The long click starts recording, and the button stays held until the ACTION_UP below.
        assertTrue(record.performLongClick());
        // soundPool() returns null until SoundPoolManager has an instance, which here means until
        // the microphone cue is played.
        app.waitUntil("the microphone cue", 10000, () -> soundPool() != null);
        // Marks the cue as loaded through the shadow, so the app's load callback runs.
        shadowOf(soundPool()).notifyResourceLoaded(R.raw.micss, true);
        // RapidSphinx.hear returns false and passes nothing on while no recognizer listens, so the
        // words go through only once listening has begun.
        app.waitUntil("the recognizer listening", 10000, () -> RapidSphinx.hear(words));
        app.idle();
        long now = SystemClock.uptimeMillis();
        // An ACTION_UP touch releases the held button, which ends the recording; its down time and
        // event time are both now.
        record.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 0, 0, 0));
        app.idle();
    }

    private void answerQuiz() {
        app.waitUntil("the quiz", 30000, () -> app.shows("Which one says hello?"));
        // Moves the clock one second before the answer is tapped.
        app.advance(1000);
        app.clickText("Hello!");
    }

    private JsonObject record(int count) {
        // Waits until there are exactly count records, then returns the newest one, at index count
        // - 1.
        app.waitUntil("the study record", 30000, () -> server.studyRecords().size() == count);
        app.waitUntil("the summary", 20000, () -> app.shows("How did you like this lesson?"));
        List<JsonObject> records = server.studyRecords();
        return records.get(count - 1);
    }

    /**
     * Reads SoundPoolManager's private soundPool field by reflection and returns null when there
     * is no manager; a missing field fails the test with an AssertionError.
     */
    private static SoundPool soundPool() {
        SoundPoolManager manager = SoundPoolManager.getInstance();
        if (manager == null) return null;
        try {
            Field field = SoundPoolManager.class.getDeclaredField("soundPool");
            field.setAccessible(true);
            return (SoundPool) field.get(manager);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
