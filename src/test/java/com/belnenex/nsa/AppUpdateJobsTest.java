/*
 * Drives the whole update path through AppDriver against a fresh StubServer per test: sign in with
 * a chosen region, wait for the home screen, then react to the update dialog. The first two tests
 * make the server report a newer version and differ only in the region picked in the spinner,
 * which decides whether the APK is downloaded in-app or the store is opened. The third leaves the
 * server's version as it is and plants an old APK file to check that it is removed. Started
 * activities are read from Robolectric's queue by action, and download progress is read from the
 * shown ProgressDialog.
 */
package com.belnenex.nsa;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Spinner;

import com.belnenex.nsa.manager.FileManager;
import com.belnenex.nsa.util.DSAPreferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

import stubserver.StubServer;

/**
 * Updating the app: on the first home screen after sign-in the app asks the server for the current
 * version; a newer one brings up the update dialog. With the CN server the new APK is downloaded
 * from the server with progress and handed to the installer; elsewhere the store opens.
 */
@RunWith(RobolectricTestRunner.class)
public class AppUpdateJobsTest {

    /**
     * File name shared by the expected content URI of the download and the old file planted in the
     * third test.
     */
    private static final String APK = "nsa_new_version.apk";

    /**
     * The Robolectric application, used for preferences, the download folder and the content
     * resolver.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private StubServer server;
    private AppDriver app;

    @Before
    public void setUp() throws Exception {
        // A new server for each test, so versions set by one test do not carry into the next.
        server = StubServer.start();
        // Set before any activity starts, so whatever reads it at startup sees this test's server.
        System.setProperty("nsa.server.url", server.baseUrl());
        // Marks the agreement as accepted, as AppDriver.signInToHome does, so sign-in goes on
        // towards home.
        DSAPreferences.setIsAgree(context, true);
        // Built after the property is set; its constructor fixes Retrofit's platform choice before
        // any app code uses it.
        app = new AppDriver();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void withTheCnServerTheNewApkIsDownloadedAndHandedToTheInstaller() throws Exception {
        // The test never reads the installed version; the dialog appearing is what shows the app
        // treats this as newer.
        server.setAppVersion(68, "6.8.0");
        signInToHome(1);
        app.waitUntil("update dialog", 20000, () -> app.shows("New Version Available"));
        assertTrue(app.shows("6.8.0"));

        app.click(R.id.btn_positive);
        ProgressDialog progress = downloadProgress();                    // the server sends 8 KB every 250 ms
        // Requires a value strictly between 0 and 100, so progress must be reported while the
        // download is still running, not only when it ends.
        app.waitUntil("progress", 20000, () -> progress.getProgress() > 0 && progress.getProgress() < 100);
        Intent install = waitForStart(Intent.ACTION_INSTALL_PACKAGE);
        // By the time the installer is started, the bar has reached 100.
        assertEquals(100, progress.getProgress());
        assertEquals(Uri.parse("content://com.belnenex.nsa.provider/downloads/" + APK), install.getData());
        // Without the read grant the installer could not open the content URI it is handed.
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        byte[] served;
        // Fetches the same APK straight from the server so its bytes can be compared with what the
        // app saved.
        try (InputStream in = new URL(server.baseUrl() + "files/apk/nsa.apk").openStream()) {
            served = in.readAllBytes();
        }
        // Reading through the app's own content resolver shows the URI resolves to the downloaded
        // file.
        try (InputStream in = context.getContentResolver().openInputStream(install.getData())) {
            assertArrayEquals(served, in.readAllBytes());
        }
    }

    @Test
    public void elsewhereTheStoreOpens() {
        server.setAppVersion(68, "6.8.0");
        signInToHome(0);
        app.waitUntil("update dialog", 20000, () -> app.shows("New Version Available"));
        app.click(R.id.btn_positive);
        Intent store = waitForStart(Intent.ACTION_VIEW);
        assertEquals(Uri.parse("market://details?id=com.belnenex.nsa"), store.getData());
        // After sending the user to the store, the app finishes the current activity.
        assertTrue(app.current().isFinishing());
    }

    @Test
    public void theCurrentVersionAsksNothingAndDropsAnOldDownload() throws Exception {
        // Planted under the same name the update download uses, before sign-in, so it looks like a
        // leftover from an earlier update.
        File old = new File(FileManager.getDownloadFolder(context), APK);
        // The download folder may not exist yet in a fresh test environment.
        old.getParentFile().mkdirs();
        Files.write(old.toPath(), new byte[]{1, 2, 3});
        signInToHome(1);
        // Polled because the removal may happen after the home screen first appears.
        app.waitUntil("old APK removed", 20000, () -> !old.exists());
        assertFalse(app.shows("New Version Available"));
    }

    /** Signs the student in with the server chosen in the region spinner (0 rest of the world, 1 China). */
    private void signInToHome(int region) {
        app.start(SignInFormActivity.class, new Intent());
        ((Spinner) app.find(R.id.serverChooser)).setSelection(region);
        app.submitSignIn("student@example.com", "student123");
        app.follow(MainActivity.class, 20000);
        app.waitUntil("home", 20000, () -> app.shows("STUDY"));
    }

    private Intent waitForStart(String action) {
        Intent[] found = new Intent[1];
        app.waitUntil(action, 20000, () -> {
            for (Intent i = app.nextStartedActivity(); i != null; i = app.nextStartedActivity()) {
                // Matches on action because install and store intents name no component, which
                // AppDriver.follow passes over.
                if (action.equals(i.getAction())) {
                    // Every queued start is drained on each poll; a non-matching one is dropped,
                    // and the last match of that poll wins.
                    found[0] = i;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    private ProgressDialog downloadProgress() {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // Indeterminate progress dialogs are skipped, so only a bar that counts the download
            // is returned.
            if (dialog instanceof ProgressDialog && dialog.isShowing() && !((ProgressDialog) dialog).isIndeterminate()) {
                return (ProgressDialog) dialog;
            }
        }
        throw new AssertionError("No download progress showing\n" + app.screen());
    }
}
