/*
 * Follows a first sign-in through its required screens with AppDriver: PasswordRequiredActivity,
 * then AvatarRequiredActivity, then MainActivity, each reached by follow. The StubServer records
 * the password and avatar it receives, so each test checks what actually reached the server, not
 * just what the screen shows. Picture sources are driven by the chooser dialog: a result is
 * delivered to the activity with receiveResult, as a gallery or camera would return it.
 * reachAvatarStep, setPassword and choose hold the steps the tests share, and external storage is
 * marked as mounted before the app runs.
 */
package com.belnenex.nsa;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.EditText;

import com.belnenex.nsa.util.DSAPreferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import stubserver.StubServer;

/**
 * The steps a new account must take at its first sign-in (newbie@example.com): set a new password
 * (required), then give a profile picture from the gallery or the camera (optional, may be
 * skipped), and go on to home.
 */
@RunWith(RobolectricTestRunner.class)
public class FirstLoginStepsJobsTest {

    private static final String NEWBIE = "newbie@example.com";

    private final Context context = RuntimeEnvironment.getApplication();
    private StubServer server;
    private AppDriver app;

    @Before
    public void setUp() throws Exception {
        // Marked mounted before the app starts, so code that checks storage state finds it
        // available.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        server = StubServer.start();
        System.setProperty("nsa.server.url", server.baseUrl());
        DSAPreferences.setIsAgree(context, true);
        app = new AppDriver();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void aNewUserSetsAPasswordAndAPictureFromTheGalleryThenGoesHome() throws Exception {
        app.signIn(NEWBIE, "newbie123");
        app.follow(PasswordRequiredActivity.class, 20000);
        // Reaching the password step also starts LogoutService, the first service the app has
        // started.
        assertEquals(LogoutService.class.getName(), shadowOf(RuntimeEnvironment.getApplication())
                .getNextStartedService().getComponent().getClassName());
        setPassword("brandnew123");
        // The server already holds the new password before the next screen is followed.
        assertEquals("brandnew123", server.password(NEWBIE));

        app.follow(AvatarRequiredActivity.class, 20000);
        // A 40 by 40 PNG in the cache stands in as the gallery picture the picker returns.
        File picture = new File(context.getCacheDir(), "gallery.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Intent picker = choose(1);
        assertEquals(Intent.ACTION_CHOOSER, picker.getAction());
        Intent pick = picker.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertEquals("image/*", pick.getType());
        // Delivers the picked file's URI to the activity as the gallery would, answering the
        // chooser intent.
        shadowOf(app.current()).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        app.click(R.id.buttonUpload);

        app.follow(MainActivity.class, 20000);
        app.waitUntil("home", 20000, () -> app.shows("STUDY"));
        // The bytes the server received equal the avatar.jpg file the app left in its cache.
        assertArrayEquals(Files.readAllBytes(new File(context.getCacheDir(), "avatar.jpg").toPath()), server.avatar(NEWBIE));
    }

    @Test
    public void theNewPasswordIsCheckedBeforeItIsSentAndThenRequiredAtSignIn() {
        app.signIn(NEWBIE, "newbie123");
        app.follow(PasswordRequiredActivity.class, 20000);
        EditText newPassword = app.find(R.id.etNewPassword);
        EditText confirm = app.find(R.id.etConfirmPassword);

        // Three bad submissions follow: empty, seven characters (one under the minimum of 8), and
        // a confirmation that differs only in case.
        app.click(R.id.buttonConfirm);
        assertEquals("This field cannot be empty", newPassword.getError().toString());
        newPassword.setText("short12");
        confirm.setText("short12");
        app.click(R.id.buttonConfirm);
        assertEquals("Password length must be at least 8 characters", newPassword.getError().toString());
        newPassword.setText("brandnew123");
        confirm.setText("Brandnew123");
        app.click(R.id.buttonConfirm);
        assertEquals("The confirmation and new password didn't match", confirm.getError().toString());
        // After all three refusals the server still has the old password, so nothing was sent.
        assertEquals("newbie123", server.password(NEWBIE));

        assertFalse(app.current().findViewById(R.id.buttonClose).isShown());   // a required step has no close
        setPassword("brandnew123");
        app.follow(AvatarRequiredActivity.class, 20000);

        // Clearing the local session makes the next sign-in start afresh with the old and then the
        // new password.
        DSAPreferences.logout(context);
        app.signIn(NEWBIE, "newbie123");
        app.waitUntil("refusal", 20000, () -> app.shows("Wrong username or password"));
        // button1 is the positive button of a platform AlertDialog and closes the refusal.
        app.click(android.R.id.button1);
        app.signIn(NEWBIE, "brandnew123");
        // With the new password accepted, sign-in still stops at the avatar step, since no picture
        // has been given yet.
        app.follow(AvatarRequiredActivity.class, 20000);
    }

    @Test
    public void aCameraPictureIsUploadedToo() {
        reachAvatarStep();
        ComponentName camera = new ComponentName("camera.app", "camera.app.Capture");
        IntentFilter capturing = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        capturing.addCategory(Intent.CATEGORY_DEFAULT);
        // Registers an activity that answers image capture in the default category, so a lookup
        // for a camera finds one.
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(camera);
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(camera, capturing);
        Intent capture = choose(0);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // The camera answer carries only a thumbnail bitmap in the data extra, with no file URI.
        shadowOf(app.current()).receiveResult(capture, Activity.RESULT_OK,
                new Intent().putExtra("data", Bitmap.createBitmap(30, 30, Bitmap.Config.ARGB_8888)));
        app.click(R.id.buttonUpload);
        app.follow(MainActivity.class, 20000);
        assertNotNull(server.avatar(NEWBIE));
    }

    @Test
    public void theOptionalPictureCanBeSkipped() {
        reachAvatarStep();
        // Upload stays disabled until a picture is chosen, which leaves skipping as the only way
        // on.
        assertFalse(app.find(R.id.buttonUpload).isEnabled());
        app.click(R.id.tvButtonSkip);
        app.follow(MainActivity.class, 20000);
        // Skipping sends nothing to the server.
        assertNull(server.avatar(NEWBIE));
    }

    private void reachAvatarStep() {
        app.signIn(NEWBIE, "newbie123");
        app.follow(PasswordRequiredActivity.class, 20000);
        setPassword("brandnew123");
        app.follow(AvatarRequiredActivity.class, 20000);
    }

    /** Enters the new password twice, confirms, and accepts the server's answer. */
    private void setPassword(String password) {
        ((EditText) app.find(R.id.etNewPassword)).setText(password);
        ((EditText) app.find(R.id.etConfirmPassword)).setText(password);
        app.click(R.id.buttonConfirm);
        app.waitUntil("password changed", 20000, () -> app.shows("Your password has been changed"));
        // Closes the success dialog; the required step moves on only after this.
        app.click(R.id.btn_positive);
    }

    /** Opens the picture-source chooser, picks item (0 camera, 1 gallery); returns the intent started for a result. */
    private Intent choose(int item) {
        app.click(R.id.layoutBrowse);
        AlertDialog chooser = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // Taps the chosen item in the latest AlertDialog, then idles so the intent it starts is
        // queued.
        shadowOf(chooser).clickOnItem(item);
        app.idle();
        ShadowActivity.IntentForResult started = shadowOf(app.current()).getNextStartedActivityForResult();
        // startActivity records a start with request code -1, so these are passed over until one
        // was started for a result.
        while (started.requestCode < 0) {             // activities started without a result
            started = shadowOf(app.current()).getNextStartedActivityForResult();
        }
        return started.intent;
    }
}
