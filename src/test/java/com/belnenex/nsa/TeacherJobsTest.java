/*
 * Tests a teacher's sign-in flows against a fresh StubServer, with the agreement preference set
 * and the microphone allowed before any screen opens. One test follows a teacher from the teacher
 * lessons through A1 and Unit 1 into a lesson and back, with no study record sent; the other
 * restarts at the splash screen and expects the teacher lessons again.
 */
package com.belnenex.nsa;

import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.belnenex.nsa.util.DSAPreferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;

import stubserver.StubServer;

/** A teacher browses the teacher lessons by level and unit and plays one. */
@RunWith(RobolectricTestRunner.class)
public class TeacherJobsTest {

    private StubServer server;
    private AppDriver app;

    @Before
    public void setUp() throws IOException {
        server = StubServer.start();
        System.setProperty("nsa.server.url", server.baseUrl());
        // Set before the driver is built, so the flows below begin with the agreement already
        // accepted.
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
    public void teacherPlaysALessonAndComesBackWithoutAStudyRecord() {
        app.signIn("teacher@example.com", "teacher123");
        app.follow(MyLessonsTeacherActivity.class, 20000);
        app.waitUntil("levels", 20000, () -> app.shows("A1"));
        app.clickText("A1");
        app.clickText("Unit 1");
        app.waitUntil("lessons", 20000, () -> app.shows("Count one and two"));
        assertTrue(app.shows("A1 – Unit 1"));
        app.clickText("Say hello and goodbye");
        app.follow(MainActivity.class, 20000);
        app.waitUntil("entry", 20000, () -> app.shows("Say hello and goodbye"));
        app.click(R.id.buttonGo);
        // After Go the teacher ends up back at the teacher lessons, not a summary, within 30 s.
        app.follow(MyLessonsTeacherActivity.class, 30000);
        app.waitUntil("teacher lessons", 20000, () -> app.shows("A1 – Unit 1"));
        assertTrue(server.studyRecords().isEmpty());
    }

    @Test
    public void aSignedInTeacherStartsAtTheTeacherLessons() {
        app.signIn("teacher@example.com", "teacher123");
        app.follow(MyLessonsTeacherActivity.class, 20000);
        // A new launch through the splash screen with an empty Intent must send the signed-in
        // teacher straight back to the teacher lessons.
        app.start(SplashScreenActivity.class, new Intent());
        app.follow(MyLessonsTeacherActivity.class, 20000);
        app.waitUntil("levels", 20000, () -> app.shows("A1"));
    }
}
