/*
 * Each test starts a fresh StubServer, signs in through AppDriver.signInToHome, opens the home
 * drawer and taps one entry. It then checks the result in one of three places: the texts on
 * screen, the intent the app started (read from Robolectric's queue), or a platform shadow such as
 * the download manager or the ExoPlayer instance behind a player view. The SR tolerance test
 * leaves the screen and opens it again to show that a new level is stored, not merely drawn. The
 * helpers read the level dots by drawable resource, collect certificate rows across all shown
 * windows, and rebuild the hashed path segment the server uses for certificate files.
 */
package com.belnenex.nsa;

import android.app.DownloadManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.belnenex.nsa.notifications.NotificationsActivity;
import com.belnenex.nsa.util.DSAPreferences;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.ui.StyledPlayerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDownloadManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

import zendesk.support.guide.HelpCenterActivity;

import stubserver.StubServer;

/** Jobs reached from the home screen's drawer: SR tolerance, My Records, certificates, FAQ, notifications. */
@RunWith(RobolectricTestRunner.class)
public class DrawerJobsTest {

    /**
     * Used both to sign in and, hashed by md5, to build the expected certificate file path.
     */
    private static final String EMAIL = "student@example.com";

    private StubServer server;
    private AppDriver app;

    @Before
    public void setUp() throws Exception {
        server = StubServer.start();
        System.setProperty("nsa.server.url", server.baseUrl());
        DSAPreferences.setIsAgree(RuntimeEnvironment.getApplication(), true);
        app = new AppDriver();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void srToleranceShowsTheLevelGivesThePlayerTheIntroAndKeepsANewLevel() {
        app.signInToHome(EMAIL, "student123");
        openSrTolerance();
        assertTrue(app.shows("Low") && app.shows("High"));
        // Before any change, the middle level is the checked one.
        assertTrue(checked(R.id.dotLevelMid));
        assertFalse(checked(R.id.dotLevelHigh));

        app.click(R.id.imagePlayButton);
        StyledPlayerView video = app.find(R.id.videoView);
        // StyledPlayerView returns the Player interface; the cast reaches the media item and
        // playback state.
        SimpleExoPlayer player = (SimpleExoPlayer) video.getPlayer();
        assertEquals(server.baseUrl() + "files/media/sr_intro.mp3",
                player.getCurrentMediaItem().playbackProperties.uri.toString());
        // Any state other than idle means the player was prepared with the intro, not just handed
        // it.
        assertNotEquals(Player.STATE_IDLE, player.getPlaybackState());

        app.click(R.id.levelHigh);
        // Polled, since the check mark may only move after work started by the click completes.
        app.waitUntil("high level kept", 20000, () -> checked(R.id.dotLevelHigh));
        assertFalse(checked(R.id.dotLevelMid));
        // Leaving and reopening the screen shows the new level was kept, not only displayed.
        app.click(R.id.btnBack);
        app.waitUntil("home", 20000, () -> app.shows("STUDY"));
        openSrTolerance();
        assertTrue(checked(R.id.dotLevelHigh));
    }

    private void openSrTolerance() {
        app.openDrawer();
        app.click(R.id.buttonSRLevel);
        // Medium appears only once the level list is on screen, so it marks the screen as ready.
        app.waitUntil("SR tolerance levels", 20000, () -> app.shows("Medium"));
    }

    /** Whether the dot of a level shows the checked radio button. */
    private boolean checked(int dots) {
        // The dot is the first child of the level's view; getCreatedFromResId matches only when
        // the drawable was loaded from a resource.
        ImageView dot = (ImageView) ((ViewGroup) app.find(dots)).getChildAt(0);
        return shadowOf(dot.getDrawable()).getCreatedFromResId() == R.drawable.radio_button_checked;
    }

    @Test
    public void myRecordsOpensTheWebViewOnTheRecordsUrlWithTheToken() {
        app.signInToHome(EMAIL, "student123");
        app.openDrawer();
        app.click(R.id.buttonMyRecords);
        // Read straight after the click, without waiting: click already idles the main looper, so
        // the start is queued.
        Intent web = app.nextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
        // The token is read from preferences at assertion time, so it is the one saved by this
        // sign-in.
        assertEquals("https://live.records.example/index.php/b2c/student/api/study_dashboard/student_wa/?token="
                + DSAPreferences.getToken(app.current()), web.getStringExtra("url"));
        assertEquals("My Records", web.getStringExtra("title"));
    }

    @Test
    public void certificateIsPreviewedDownloadedAndShared() {
        app.signInToHome(EMAIL, "student123");
        app.openDrawer();
        app.click(R.id.buttonDownloadCert);
        // Waits until two rows are shown, which means the list has loaded.
        app.waitUntil("certificates and statements", 20000, () -> tiles().size() == 2);
        List<View> tiles = tiles();
        tiles.get(1).performClick();                     // the certificate row (statements come first)
        // A raw performClick does not idle the looper the way AppDriver.click does, so it is done
        // here.
        app.idle();
        app.waitUntil("preview", 20000, () -> app.shows("Download"));
        assertTrue(app.shows("Pre A1"));
        app.recreate();                                  // as a rotation does: the same certificate
        app.waitUntil("preview again", 20000, () -> app.shows("Download"));
        assertTrue(app.shows("Pre A1"));

        app.click(R.id.buttonDownload);
        // The shadow records download requests instead of fetching anything, so the request can be
        // inspected.
        ShadowDownloadManager downloads = shadowOf((DownloadManager) app.current().getSystemService(Context.DOWNLOAD_SERVICE));
        assertEquals(1, downloads.getRequestCount());
        DownloadManager.Request request = downloads.getRequest(0);      // the first id it gives
        // The path segment is the lowercase hex MD5 of the email, and 0 is the index of the
        // certificate.
        String pdf = server.baseUrl() + "files/certificate/" + md5(EMAIL) + "/0.pdf";
        assertEquals(pdf, shadowOf(request).getUri().toString());
        // The title carries the level shown in the preview, in lower case with underscores: Pre A1
        // becomes pre_a1.
        assertEquals("certificate_pre_a1.pdf", shadowOf(request).getTitle().toString());
        assertEquals("application/pdf", shadowOf(request).getMimeType());

        app.click(R.id.buttonShare);
        // Sharing goes through a chooser, so the ACTION_SEND intent sits inside EXTRA_INTENT; it
        // shares the link as text, not the file.
        Intent chooser = app.nextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(pdf, share.getStringExtra(Intent.EXTRA_TEXT));
    }

    private List<View> tiles() {
        List<View> tiles = new ArrayList<>();
        for (View root : app.roots()) {
            for (View view : AppDriver.views(root, View.class)) {
                // Searches every root, dialogs included, and keeps only shown views carrying the
                // row id.
                if (view.getId() == R.id.itemCertificationDownload && view.isShown()) tiles.add(view);
            }
        }
        return tiles;
    }

    private static String md5(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
                // Each byte becomes two lowercase hex digits; a negative byte is taken as
                // unsigned, so -1 gives ff and 10 gives 0a.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            // Wrapped in AssertionError so that a failure here fails the test rather than being
            // declared on every caller.
            throw new AssertionError(e);
        }
    }

    @Test
    public void faqOpensTheHelpCentreWithTheArticleCategories() {
        app.signInToHome(EMAIL, "student123");
        app.openDrawer();
        app.click(R.id.buttonFAQ);
        // HelpCenterActivity comes from the Zendesk support library; follow waits for its start
        // and opens it.
        app.follow(HelpCenterActivity.class, 5000);
        // The screen dump is the assertion message, so a failure shows what was on screen instead.
        assertTrue(app.screen(), app.shows("Category 360000931992") && app.shows("Category 360000932012"));
    }

    @Test
    public void notificationsScreenStartedByThePlatformShowsTheUsersNotifications() throws Exception {
        ActivityInfo info = RuntimeEnvironment.getApplication().getPackageManager().getActivityInfo(
                new ComponentName(RuntimeEnvironment.getApplication(), NotificationsActivity.class), 0);
        // Checked before sign-in: only an exported activity can be started by the platform, for
        // example from a notification.
        assertTrue(info.exported);
        app.signInToHome(EMAIL, "student123");

        // Started directly with the unread count extra, as the platform would start it, rather
        // than through the drawer.
        app.start(NotificationsActivity.class, new Intent().putExtra("totalNotificationUnread", 2));
        app.waitUntil("notifications", 20000, () -> app.shows("Welcome! Your first lesson is ready."));
        assertTrue(app.shows("Keep going: two lessons unlock the mastery test."));

        // Next time only what is newer than the last index seen is fetched; the rest is kept.
        app.start(NotificationsActivity.class, new Intent().putExtra("totalNotificationUnread", 1));
        RecyclerView list = app.current().findViewById(R.id.recyclerViewNotifications);
        app.waitUntil("kept notifications", 20000, () -> list.getAdapter() != null);
        // Two items although the extra says one unread: the list holds the kept notifications
        // together with any newer ones.
        assertEquals(2, list.getAdapter().getItemCount());
    }
}
