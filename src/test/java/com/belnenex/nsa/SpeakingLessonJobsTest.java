package com.belnenex.nsa;

import static com.belnenex.nsa.MasteryCertificationJobsTest.clickText;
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
import android.widget.ImageView;

import com.belnenex.nsa.manager.SoundPoolManager;
import com.github.lzyzsd.circleprogress.DonutProgress;
import com.google.gson.JsonObject;
import com.icaksama.rapidsphinx.RapidSphinx;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import stubserver.StubServer;

/**
 * A lesson step with a recording: the microphone permission and the noise alert before it, the
 * spoken sentence scored by speech recognition; and its timed quiz, where no answer runs out the
 * countdown.
 */
@RunWith(RobolectricTestRunner.class)
public class SpeakingLessonJobsTest {

    private static final String SPEAKER = "speaker@example.com";

    private StubServer server;
    private AppDriver app;

    @Before
    public void setUp() throws Exception {
        server = StubServer.start();
        System.setProperty("nsa.server.url", server.baseUrl());
        // every lesson sound plays for 0.8 s
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(800, 0));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void spokenSentenceIsScoredRightOrWrong() {
        app = MasteryCertificationJobsTest.signIn(SPEAKER, "speaker123");
        clickText(app, "STUDY");
        app.waitUntil("entry screen", 20000, () -> app.shows("Say hello out loud"));
        app.click(R.id.buttonGo);
        // the microphone disclosure: declined, it leaves the entry screen as it was
        app.waitUntil("microphone disclosure", 10000, () -> app.shows("Allow"));
        clickText(app, "Not now");
        assertTrue(app.find(R.id.buttonGo).isEnabled());
        // shown again and agreed to: the system's permission request, granted
        app.click(R.id.buttonGo);
        app.waitUntil("microphone disclosure", 10000, () -> app.shows("Allow"));
        clickText(app, "Allow");
        ShadowActivity.PermissionsRequest request = shadowOf(app.current()).getLastRequestedPermission();
        assertEquals(Manifest.permission.RECORD_AUDIO, request.requestedPermissions[0]);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        app.current().onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        app.idle();
        startAfterNoiseAlert();

        say("hello");
        answerQuiz();
        JsonObject right = record(1);
        assertEquals(1, right.get("total_sr_correct").getAsInt());
        assertTrue(right.get("points_interactivity_speech").getAsInt() > 0);

        app.click(R.id.imageClose);
        image(R.drawable.selector_btn_repeat_summary_neo).performClick();
        app.waitUntil("entry screen", 20000, () -> app.shows("Say hello out loud"));
        app.click(R.id.buttonGo);   // the permission is granted now: straight to the noise alert
        startAfterNoiseAlert();
        say("goodbye");
        answerQuiz();
        JsonObject wrong = record(2);
        assertEquals(0, wrong.get("total_sr_correct").getAsInt());
        assertEquals(1, wrong.get("total_sr_attempt").getAsInt());
        assertEquals(0, wrong.get("points_interactivity_speech").getAsInt());
    }

    @Test
    public void unansweredTimedQuestionIsAskedAgainAndThirdTimeoutPausesTheLesson() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        app = MasteryCertificationJobsTest.signIn(SPEAKER, "speaker123");
        clickText(app, "STUDY");
        app.waitUntil("entry screen", 20000, () -> app.shows("Say hello out loud"));
        app.click(R.id.buttonGo);
        startAfterNoiseAlert();
        // no recording: the phrase moves on by itself to the quiz
        app.waitUntil("the quiz", 30000, () -> app.shows("Which one says hello?"));
        DonutProgress timer = app.current().findViewById(R.id.donut_progress_replay);
        for (int countdown = 1; countdown <= 3; countdown++) {
            app.waitUntil("countdown " + countdown, 20000, () -> timer.isShown() && timer.getProgress() > 9000);
            assertFalse(showing(R.id.buttonResume));
            // the question's 10 s run out: it is asked again with a new countdown, or the lesson pauses
            app.waitUntil("the end of countdown " + countdown, 20000,
                    () -> timer.getProgress() < 9000 || showing(R.id.buttonResume));
        }
        app.waitUntil("the pause", 10000, () -> showing(R.id.buttonResume));
        assertTrue(server.studyRecords().isEmpty());
    }

    private void startAfterNoiseAlert() {
        app.waitUntil("noise alert", 10000, () -> showing(R.id.button_ok));
        app.click(R.id.button_ok);
        app.waitUntil("the phrase", 20000, () -> app.shows("Hello!"));
    }

    /** Holds the record button, says the words and lets it go. */
    private void say(String words) {
        View record = app.current().findViewById(R.id.imagebutton_record);
        app.waitUntil("the record button", 20000, () -> record.isShown() && record.isEnabled());
        assertTrue(record.performLongClick());
        app.waitUntil("the microphone cue", 10000, () -> soundPool() != null);
        shadowOf(soundPool()).notifyResourceLoaded(R.raw.micss, true);
        app.waitUntil("the recognizer listening", 10000, () -> RapidSphinx.hear(words));
        app.idle();
        long now = SystemClock.uptimeMillis();
        record.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 0, 0, 0));
        app.idle();
    }

    private void answerQuiz() {
        app.waitUntil("the quiz", 30000, () -> app.shows("Which one says hello?"));
        app.advance(1000);
        clickText(app, "Hello!");
    }

    private JsonObject record(int count) {
        app.waitUntil("the study record", 30000, () -> server.studyRecords().size() == count);
        app.waitUntil("the summary", 20000, () -> app.shows("How did you like this lesson?"));
        List<JsonObject> records = server.studyRecords();
        return records.get(count - 1);
    }

    private boolean showing(int id) {
        for (View root : app.roots()) {
            View view = root.findViewById(id);
            if (view != null && view.isShown()) return true;
        }
        return false;
    }

    /** The summary's buttons are images without ids. */
    private View image(int drawable) {
        List<ImageView> images = new ArrayList<>();
        HomeJobsTest.collect(app.current().getWindow().getDecorView(), ImageView.class, images);
        for (ImageView view : images) {
            if (view.isShown() && view.getDrawable() != null
                    && shadowOf(view.getDrawable()).getCreatedFromResId() == drawable) {
                return view;
            }
        }
        throw new AssertionError("No image " + drawable + "\n" + app.screen());
    }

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
