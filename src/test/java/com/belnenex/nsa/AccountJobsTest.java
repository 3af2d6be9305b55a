/*
 * Runs the profile screen end to end under Robolectric against a stub server that setUp starts
 * fresh for each test. Before any test body runs, setUp signs in, opens the drawer and waits on
 * the account screen. Tests act through AppDriver clicks and waits. They then check both the
 * screen and what the stub server recorded (stored password, uploaded avatar bytes, deletion
 * requests), so each job is verified on both sides. The default Locale is saved in setUp and put
 * back in tearDown, so a language switch in one test does not carry into the next.
 */
package com.belnenex.nsa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.belnenex.nsa.util.DSAPreferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Locale;

import stubserver.StubServer;

/** Jobs of the profile screen: profile and avatar, password change, app language, account deletion. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

    /**
     * Account the stub server is queried by; setUp signs in with it and the tests look up its
     * password, avatar and deletion requests under this address.
     */
    private static final String EMAIL = "student@example.com";

    private StubServer server;
    private AppDriver app;
    private Locale locale;

    @Before
    public void setUp() throws Exception {
        // Saved before anything runs so tearDown can restore it after the language test.
        locale = Locale.getDefault();
        server = StubServer.start();
        // Publishes the stub server's address under this property before AppDriver starts any
        // activity.
        System.setProperty("nsa.server.url", server.baseUrl());
        // Marks the usage agreement as accepted beforehand, so the splash screen does not stop at
        // the agreement popup that AgreementJobsTest shows on a first launch.
        DSAPreferences.setIsAgree(RuntimeEnvironment.getApplication(), true);
        app = new AppDriver();
        app.signInToHome(EMAIL, "student123");
        app.openDrawer();
        app.click(R.id.buttonAccount);
        // setUp ends only once the profile shows the e-mail, so every test begins on the profile
        // screen.
        app.waitUntil("profile", 20000, () -> app.shows(EMAIL));
    }

    @After
    public void tearDown() {
        server.stop();
        Locale.setDefault(locale);
    }

    @Test
    public void profileShowsTheUserAndUploadsANewAvatarFromTheGallery() throws Exception {
        assertTrue(app.screen(), app.shows("Sam Student") && app.shows("+10000000001") && app.shows("Neo Plus"));

        // Storage is reported mounted before the chooser opens; item 1 of the chooser is the
        // gallery choice, which the ACTION_PICK checks below confirm.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        app.click(R.id.tvEdit);
        AlertDialog chooser = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        shadowOf(chooser).clickOnItem(1);
        app.idle();
        ShadowActivity.IntentForResult picker = shadowOf(app.current()).getNextStartedActivityForResult();
        // The started activity is a chooser wrapper; the actual pick intent travels as its
        // EXTRA_INTENT.
        Intent pick = picker.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertEquals("image/*", pick.getType());

        // A real PNG is served through the shadow content resolver under a content Uri and handed
        // back as the picker's result, so the app reads it as if the gallery supplied it.
        byte[] png = Files.readAllBytes(Paths.get("stubs/server/data/media/hello.png"));
        Uri image = Uri.parse("content://media/external/images/media/7");
        shadowOf(app.current().getContentResolver()).registerInputStream(image, new ByteArrayInputStream(png));
        shadowOf(app.current()).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(image));
        app.idle();
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(confirm.isShowing());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // The upload counts as finished once the "Edit" label is gone from the screen.
        app.waitUntil("avatar upload", 20000, () -> !app.shows("Edit"));
        byte[] uploaded = server.avatar(EMAIL);
        assertEquals((byte) 0xFF, uploaded[0]);          // the JPEG the app wrote from the picked image
        assertEquals((byte) 0xD8, uploaded[1]);
        ImageView avatar = app.current().findViewById(R.id.imageProfile);
        assertEquals(160, ((BitmapDrawable) avatar.getDrawable()).getBitmap().getWidth());    // the picked image
        assertEquals(120, ((BitmapDrawable) avatar.getDrawable()).getBitmap().getHeight());

        app.click(R.id.cardView);                        // one change per visit
        // The warning is looked up from resources, so the check does not depend on the wording.
        assertTrue(app.shows(app.current().getString(R.string.update_avatar_warning)));
    }

    @Test
    public void changingThePasswordMakesTheServerRequireTheNewOne() {
        app.click(R.id.cvChangePassword);
        ((EditText) app.find(R.id.etOldPassword)).setText("student123");
        ((EditText) app.find(R.id.etNewPassword)).setText("fresh-pass-9");
        ((EditText) app.find(R.id.etConfirmPassword)).setText("fresh-pass-9");
        app.click(R.id.buttonChangePassword);
        app.waitUntil("change confirmed", 20000, () -> app.shows("Your password has been changed"));
        // The server's stored password proves the request went through, not just the success
        // message.
        assertEquals("fresh-pass-9", server.password(EMAIL));

        // A second driver signing in with the new password shows the server now accepts it.
        AppDriver again = new AppDriver();
        again.signInToHome(EMAIL, "fresh-pass-9");
    }

    @Test
    public void passwordChecksRefuseBeforeAnyCallAndTheServerRefusesAWrongOldPassword() {
        app.click(R.id.cvChangePassword);
        EditText old = app.find(R.id.etOldPassword);
        EditText fresh = app.find(R.id.etNewPassword);
        EditText confirm = app.find(R.id.etConfirmPassword);

        app.click(R.id.buttonChangePassword);
        assertEquals("This field cannot be empty", old.getError().toString());
        assertEquals("This field cannot be empty", fresh.getError().toString());
        assertEquals("This field cannot be empty", confirm.getError().toString());
        assertNoCall();

        old.setText("student123");
        // "seven77" has seven characters, one under the 8-character minimum named in the error.
        fresh.setText("seven77");
        confirm.setText("seven77");
        app.click(R.id.buttonChangePassword);
        assertEquals("Password length must be at least 8 characters", fresh.getError().toString());
        assertNoCall();

        fresh.setText("fresh-pass-9");
        confirm.setText("fresh-pass-8");
        app.click(R.id.buttonChangePassword);
        assertEquals("The confirmation and new password didn't match", confirm.getError().toString());
        assertNoCall();
        confirm.setText("FRESH-PASS-9");                 // differs only in case
        app.click(R.id.buttonChangePassword);
        assertEquals("The confirmation and new password didn't match", confirm.getError().toString());
        assertNoCall();

        // With the new password and confirmation matching again, only the wrong old password is
        // left, so the request reaches the server, which refuses it and keeps "student123".
        old.setText("wrong-old-1");
        confirm.setText("fresh-pass-9");
        app.click(R.id.buttonChangePassword);
        app.waitUntil("refusal", 20000, () -> app.shows("The old password is wrong"));
        assertEquals("student123", server.password(EMAIL));
    }

    /** No request started: the screen's progress dialog (shown when a call starts) never opened. */
    private void assertNoCall() {
        // The progress dialog would be showing if a call had started, so no shown dialog may still
        // be showing, and the server password must be unchanged.
        assertTrue(ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing));
        assertEquals("student123", server.password(EMAIL));
    }

    @Test
    public void chineseRestartsTheAppInChineseAndEnglishBringsItBack() {
        // The preference is stored as "ZH", and the restarted home screen shows its Chinese title.
        switchLanguage(R.id.radioButtonChinese);
        assertEquals("ZH", DSAPreferences.getAppLanguage(app.current()));
        app.waitUntil("home in Chinese", 20000, () -> app.shows("我的课程"));

        // The e-mail reads the same in either language, so the same wait finds the profile again
        // after the restart.
        app.openDrawer();
        app.click(R.id.buttonAccount);
        app.waitUntil("profile", 20000, () -> app.shows(EMAIL));
        switchLanguage(R.id.radioButtonEnglish);
        app.waitUntil("home in English", 20000, () -> app.shows("My Lessons"));
    }

    /**
     * The order is: open the language card, pick the radio button, apply, then confirm in the
     * dialog. The app then restarts through SplashScreenActivity into MainActivity, which follow
     * waits for with these timeouts.
     */
    private void switchLanguage(int radioButton) {
        app.click(R.id.cvChangeAppLang);
        app.click(radioButton);
        app.click(R.id.buttonApply);
        app.click(R.id.btn_positive);
        app.follow(SplashScreenActivity.class, 5000);
        app.follow(MainActivity.class, 20000);
    }

    @Test
    public void accountDeletionWaitsForTheCheckboxAndShowsTheServersAnswer() {
        // Name and e-mail come prefilled from the profile.
        app.click(R.id.cvDeleteAccount);
        assertEquals("Sam Student", ((EditText) app.find(R.id.edit_text_name)).getText().toString());
        assertEquals(EMAIL, ((EditText) app.find(R.id.edit_text_email)).getText().toString());
        assertFalse(app.find(R.id.button_confirm).isEnabled());
        CheckBox agree = app.find(R.id.checkbox);
        agree.setChecked(true);
        agree.setChecked(false);
        // Confirm stays disabled until the checkbox is ticked, and unticking disables it again.
        assertFalse(app.find(R.id.button_confirm).isEnabled());
        agree.setChecked(true);
        app.click(R.id.button_confirm);

        app.waitUntil("deletion answer", 20000, () -> app.shows("Your account deletion request has been received."));
        // Exactly one request, for this account, reached the server.
        assertEquals(java.util.List.of(EMAIL), server.accountDeletionRequests());
        app.click(R.id.btn_positive);
        // Dismissing the answer returns to home, recognised by its "STUDY" label.
        app.waitUntil("home", 20000, () -> app.shows("STUDY"));
    }

    @Test
    public void aRefusedDeletionRequestOffersARetryThatSendsItAgain() {
        app.click(R.id.cvDeleteAccount);
        ((CheckBox) app.find(R.id.checkbox)).setChecked(true);
        // The valid token is kept aside so it can be put back before the retry.
        String token = DSAPreferences.getToken(app.current());
        DSAPreferences.setToken(app.current(), "not-a-token-the-server-gave");   // refused, and so is its refresh
        app.click(R.id.button_confirm);
        app.waitUntil("refusal", 20000, () -> app.shows("Error"));
        // A refused request leaves nothing recorded on the server.
        assertTrue(server.accountDeletionRequests().isEmpty());

        // The valid token goes back before the retry, so the resend can succeed; the retry is the
        // dialog's positive button under its retry label.
        DSAPreferences.setToken(app.current(), token);
        TextView retry = app.find(R.id.btn_positive);
        assertEquals(app.current().getString(R.string.button_retry), retry.getText().toString());
        app.click(R.id.btn_positive);
        app.waitUntil("deletion answer", 20000, () -> app.shows("Your account deletion request has been received."));
        assertEquals(java.util.List.of(EMAIL), server.accountDeletionRequests());
    }
}
