/*
 * Tests the tester's study dialog against a fresh StubServer. setUp signs in a tester and taps
 * STUDY, so each test starts with the dialog showing. The tests cover the mastery-test, level and
 * certificate-plan pickers, the dialog after recreation, and the report button on a summary.
 * Results are checked in the study records the server receives, in files under FileManager's
 * folders and in an error caught through a Bugsnag callback.
 */
package com.belnenex.nsa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.ExpandableListView;

import com.belnenex.nsa.manager.FileManager;
import com.bugsnag.android.Bugsnag;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import stubserver.StubServer;

/** The tester's study dialog (role student_test) and its pickers. */
@RunWith(RobolectricTestRunner.class)
public class TesterToolsJobsTest {

    private StubServer server;
    private AppDriver app;

    @Before
    public void setUp() throws Exception {
        server = StubServer.start();
        System.setProperty("nsa.server.url", server.baseUrl());
        app = new AppDriver();
        app.soundsLast(500);
        app.signInToHome("tester@example.com", "tester123");
        app.clickText("STUDY");
        app.waitUntil("study dialog", 10000, () -> app.shows("Certification plan: neo+"));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void masteryTestPickerPlaysTheTestAndSendsATestRecord() {
        app.click(R.id.btnMasteryTest);
        app.waitUntil("mastery tests", 10000, () -> app.shows("n1u01mt"));
        app.clickText("n1u01mt");
        app.waitUntil("entry screen", 20000, () -> app.shows("Check what you learned in Unit 1"));
        app.click(R.id.buttonGo);
        app.clickText("Start test");
        // Each pair is a question and the answer tapped for it, in the order they appear.
        for (String[] qa : new String[][]{{"Which one says hello?", "Hello!"}, {"Which one is two?", "Two"}}) {
            app.waitUntil(qa[0], 20000, () -> app.shows(qa[0]));
            app.advance(1000);
            app.clickText(qa[1]);
        }
        app.waitUntil("record", 30000, () -> !server.studyRecords().isEmpty());

        JsonObject record = server.studyRecords().get(0);
        // A mastery test goes to the test record endpoint, tagged with its lesson code.
        assertEquals("study/record/test", record.get("endpoint").getAsString());
        assertEquals("n1u01mt", record.get("lesson_code").getAsString());
    }

    @Test
    public void levelAndStudyPathPickersStartTheChosenLessonStep() {
        app.click(R.id.btnLevel);
        app.waitUntil("levels", 10000, () -> app.shows("A1"));
        app.clickText("A1");   // study/change-plan, then the units of the DSA flow
        app.waitUntil("units", 10000, () -> app.shows("Unit 1"));
        app.clickText("Unit 1");   // study_path/{name} and its file
        app.waitUntil("lessons", 10000, () -> app.shows("Count one and two"));

        ExpandableListView list = app.find(R.id.expandablelistview_lesson_sorted);
        // With only group 1 open, the flat positions are 0 for group 0, 1 for group 1, 2 for step
        // 1 and 3 for step 2.
        list.expandGroup(1);   // Numbers: its steps 1 and 2
        app.idle();
        // Measured and laid out by hand so the rows exist as child views for getChildAt; the 1000
        // by 2000 pixel area leaves room for them.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        assertTrue(list.performItemClick(list.getChildAt(3), 3, 0));   // Numbers, step 2
        app.idle();
        app.waitUntil("lesson entry", 20000, () -> app.shows("Count one and two"));
        // find only checks that Go is there, and the lesson is not started.
        app.find(R.id.buttonGo);
        // The step's lesson files must be unzipped into a folder named after its code.
        assertTrue(new File(FileManager.getDownloadUnzipFolder(RuntimeEnvironment.getApplication()), "n1u01l02").isDirectory());
    }

    @Test
    public void theStudyDialogClosesWhenTheScreenIsRecreatedAndOpensAgainOnTap() {
        // Recreation must close the dialog, and STUDY on the home screen shows the screen came
        // back.
        app.recreate();
        app.waitUntil("home", 20000, () -> app.shows("STUDY"));
        assertFalse(app.shows("Certification plan: neo+"));
        app.clickText("STUDY");
        app.click(R.id.btnCertificatePlan);
        app.waitUntil("plans", 10000, () -> app.shows("neojr_plus"));
    }

    @Test
    public void certificatePlanPickerDownloadsTheChosenDsaFlow() throws Exception {
        app.click(R.id.btnCertificatePlan);
        app.waitUntil("plans", 10000, () -> app.shows("neojr_plus"));
        app.clickText("neojr_plus");
        File flow = new File(FileManager.getDownloadFolder(RuntimeEnvironment.getApplication()), "DSAFlow.json");
        // A flow file that is not yet written reads as empty, so the wait keeps polling until the
        // file names the chosen plan.
        app.waitUntil("the plan's DSA flow", 10000, () -> read(flow).contains("\"cert_plan\":\"neojr_plus\""));
    }

    @Test
    public void summaryOfAPickedLessonSendsATestRecordAndTheReport() {
        app.click(R.id.btnLevel);
        app.waitUntil("levels", 10000, () -> app.shows("A1"));
        app.clickText("A1");
        app.waitUntil("units", 10000, () -> app.shows("Unit 1"));
        app.clickText("Unit 1");
        app.waitUntil("lessons", 10000, () -> app.shows("Count one and two"));
        ExpandableListView list = app.find(R.id.expandablelistview_lesson_sorted);
        list.expandGroup(1);
        app.idle();
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        assertTrue(list.performItemClick(list.getChildAt(2), 2, 0));   // Numbers, step 1
        app.idle();
        app.waitUntil("lesson entry", 20000, () -> app.shows("Count one and two"));
        app.click(R.id.buttonGo);
        // Up to 60 s, since the step plays through to its summary with no input from the test.
        app.waitUntil("summary", 60000, () -> app.shows("Report"));
        assertEquals("study/record/test", server.studyRecords().get(0).get("endpoint").getAsString());

        List<String> reported = new ArrayList<>();
        // Added after the record arrives, so the list holds only what the report tap notifies.
        Bugsnag.addOnError(event -> {
            reported.add(event.getOriginalError().getMessage());
            return false;   // kept, not sent
        });
        app.clickText("Report");
        // One tap must notify exactly one error, with this message.
        assertEquals(List.of("Report Lesson!"), reported);
        assertTrue(app.shows("Report sent."));
    }

    /**
     * Returns empty text when the file cannot be read, for example before it is written.
     */
    private static String read(File file) {
        try {
            return new String(java.nio.file.Files.readAllBytes(file.toPath()), java.nio.charset.StandardCharsets.UTF_8);
        } catch (java.io.IOException e) {
            return "";
        }
    }
}
