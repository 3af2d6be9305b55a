package com.belnenex.nsa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;

import com.belnenex.nsa.util.DSAPreferences;
import com.belnenex.nsa.util.TinyDB;

import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

import javax.crypto.Cipher;

import stubserver.StubServer;

/**
 * Signing in: the form on SignInFormActivity with e-mail and password, the "login" and "seamless"
 * links into the splash screen, and the super admin who names the user to act as. Each ends on the
 * screen that the user's role and plan choose; a wrong password or an account without access
 * stays on the form.
 */
@RunWith(RobolectricTestRunner.class)
public class SignInJobsTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private StubServer server;
    private AppDriver app;

    @Before
    public void setUp() throws Exception {
        server = StubServer.start();
        System.setProperty("nsa.server.url", server.baseUrl());
        DSAPreferences.setIsAgree(context, true);
        // No soundsLast or microphone here: only the super admin test plays a lesson, and it sets
        // the sound length itself.
        app = new AppDriver();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void aStudentSignsInFromTheStartScreenAndLandsOnHome() {
        app.start(SignInActivity.class, new Intent());
        app.click(R.id.buttonSignIn);
        // The start screen's sign-in button opens the form activity, where submitSignIn fills in
        // the e-mail and password.
        app.follow(SignInFormActivity.class, 5000);

        app.submitSignIn("student@example.com", "student123");
        app.follow(MainActivity.class, 20000);
        app.waitUntil("home", 20000, () -> app.shows("STUDY"));
        // The session is kept: the username, a non-empty token and the role the server gave.
        assertEquals("student@example.com", DSAPreferences.getUsername(context));
        assertFalse(DSAPreferences.getToken(context).isEmpty());
        assertEquals("student", DSAPreferences.getRole(context));

        // With the session stored, an ACTION_MAIN start skips sign-in and goes straight to
        // MainActivity.
        app.start(SplashScreenActivity.class, new Intent(Intent.ACTION_MAIN));   // the next start
        app.follow(MainActivity.class, 10000);
    }

    @Test
    public void theRoleAndPlanChooseTheFirstScreen() {
        // Each row holds an e-mail, a password and the class name of the activity that account
        // should start.
        String[][] cases = {
                {"teacher@example.com", "teacher123", MyLessonsTeacherActivity.class.getName()},
                {"menu@example.com", "menu123", ProMenuActivity.class.getName()},
                {"junior@example.com", "junior123", SplashScreenNeoKidsActivity.class.getName()},
        };
        for (String[] c : cases) {
            // Clears the previous row's session so each sign-in starts from scratch.
            DSAPreferences.logout(context);
            app.signIn(c[0], c[1]);
            // startedClass reads started intents until it finds the expected class, so earlier
            // starts do not fail the check.
            app.waitUntil("route of " + c[0], 20000, () -> startedClass(c[2]));
        }
    }

    @Test
    public void aWrongPasswordShowsTheServersErrorAndStaysOnTheForm() {
        app.signIn("student@example.com", "wrong");
        app.waitUntil("error", 20000, () -> app.shows("Wrong username or password"));
        assertTrue(app.find(R.id.buttonSignIn).isShown());
        // The failed sign-in stores no token; the stored value reads as the empty string, not
        // null.
        assertEquals("", DSAPreferences.getToken(context));
        assertEquals(null, app.nextStartedActivity());
    }

    @Test
    public void anAccountWithoutAccessIsToldSoAndSignedOut() {
        // Access 0 makes the server report no access for this account; after the notice the app
        // signs the user out.
        server.setAccess("student@example.com", 0);
        app.signIn("student@example.com", "student123");
        app.waitUntil("no-access notice", 20000, () -> app.shows(context.getString(R.string.info_no_access)));
        app.click(R.id.btn_positive);
        assertEquals("", DSAPreferences.getToken(context));
        assertEquals(null, DSAPreferences.getUserDetails(context));
        // The isSignedIn flag in TinyDB is cleared too, not only DSAPreferences.
        assertFalse(new TinyDB(context).getBoolean("isSignedIn"));
        assertTrue(app.find(R.id.buttonSignIn).isShown());
        assertEquals(null, app.nextStartedActivity());
    }

    @Test
    public void theLoginLinkSignsInWithItsToken() {
        String token = tokenOf("student@example.com", "student123");
        app.start(SplashScreenActivity.class, new Intent(Intent.ACTION_VIEW,
                Uri.parse("nsa://app/login?email=student@example.com&token=" + token + "&country=GL")));
        app.follow(SignInFormActivity.class, 5000);
        // The splash hands the link to the form activity, which opens MainActivity without a
        // password being typed.
        app.follow(MainActivity.class, 20000);
        // The stored token is the one from the link, unchanged.
        assertEquals(token, DSAPreferences.getToken(context));
        assertEquals("student@example.com", DSAPreferences.getUsername(context));
    }

    @Test
    public void theSeamlessLinkSignsInWithTheTokenItEncrypts() throws Exception {
        String token = tokenOf("student@example.com", "student123");
        // Base64 output can hold +, / and =, so it is URL-encoded before going into the query.
        String encrypted = URLEncoder.encode(encrypt(token), "UTF-8");
        app.start(SplashScreenActivity.class, new Intent(Intent.ACTION_VIEW,
                Uri.parse("nsa://app/seamless?email=student@example.com&token=" + encrypted + "&region=GL")));
        app.follow(SignInFormActivity.class, 5000);
        app.follow(MainActivity.class, 20000);
        // The stored token equals the plain one, so the app decrypted the link's value before
        // storing it.
        assertEquals(token, DSAPreferences.getToken(context));
    }

    @Test
    public void anUnknownLinkIsRefused() {
        app.start(SplashScreenActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("nsa://app/other?email=x")));
        assertTrue(app.shows(context.getString(R.string.message_link_error)));
        assertEquals(null, app.nextStartedActivity());
    }

    @Test
    public void aSuperAdminEntersTheUserToActAs() {
        app.signIn("admin@example.com", "admin123");
        app.waitUntil("super admin dialog", 20000, () -> app.shown(R.id.etUsername));
        ((EditText) app.find(R.id.etUsername)).setText("student@example.com");
        app.click(R.id.buttonChange);
        app.follow(MainActivity.class, 20000);
        assertEquals("student@example.com", DSAPreferences.getUsername(context));
        // The stored username is the named user, while the super admin flag stays set.
        assertTrue(DSAPreferences.isSuperAdmin(context));

        app.soundsLast(800);   // the first lesson, played for the named user
        app.waitUntil("home", 20000, () -> app.shows("STUDY"));
        app.advance(2000);
        app.clickText("STUDY");
        app.waitUntil("the entry screen", 20000, () -> app.shown(R.id.buttonGo));
        app.click(R.id.buttonGo);
        app.waitUntil("the study record", 20000, () -> server.studyRecords().size() == 1);
        // The lesson's points go to the named user: 10 for the student and none for the admin
        // account.
        assertEquals(10, server.points("student@example.com"));
        assertEquals(0, server.points("admin@example.com"));
    }

    @Test
    public void theSuperAdminDialogStillSignsInAfterTheScreenIsRecreated() {
        app.signIn("admin@example.com", "admin123");
        app.waitUntil("super admin dialog", 20000, () -> app.shown(R.id.etUsername));
        app.recreate();                                   // as a rotation does
        ((EditText) app.find(R.id.etUsername)).setText("student@example.com");
        app.click(R.id.buttonChange);
        app.follow(MainActivity.class, 20000);
        assertEquals("student@example.com", DSAPreferences.getUsername(context));
    }

    private boolean startedClass(String name) {
        // Pulls started intents one by one until none are left; an intent without a component is
        // skipped. Matched and skipped intents are consumed, so a later call sees only newer
        // starts.
        for (Intent intent = app.nextStartedActivity(); intent != null; intent = app.nextStartedActivity()) {
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(name)) {
                return true;
            }
        }
        return false;
    }

    /** Encrypts as the site that makes seamless links does, with the public half of the app's key. */
    private static String encrypt(String text) throws Exception {
        // Read from the root of the test classpath.
        String pem = new String(SignInJobsTest.class.getResourceAsStream("/seamless_public.pem").readAllBytes(), StandardCharsets.UTF_8);
        // Drops the header and footer; the MIME decoder skips the line breaks left in the body.
        byte[] der = Base64.getMimeDecoder().decode(pem.replaceAll("-----(BEGIN|END) PUBLIC KEY-----", ""));
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        // The DER inside a PUBLIC KEY PEM is an X.509 SubjectPublicKeyInfo, which this key spec
        // parses.
        cipher.init(Cipher.ENCRYPT_MODE, KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(der)));
        // PKCS#1 v1.5 padding encrypts a single block, so doFinal throws if the token is too long
        // for the key.
        return Base64.getEncoder().encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
    }

    /** A token the server issued for the user, as the site that makes the link holds it. */
    private String tokenOf(String username, String password) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + "jwt/token-request").openConnection();
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = c.getOutputStream()) {
                out.write(("{\"username\":\"" + username + "\",\"password\":\"" + password + "\"}").getBytes(StandardCharsets.UTF_8));
            }
            try (InputStream in = c.getInputStream()) {
                // The response is a JSON object, and its token field is returned.
                return JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8))
                        .getAsJsonObject().get("token").getAsString();
            }
        } catch (IOException e) {
            // Rethrown unchecked so that callers such as theLoginLinkSignsInWithItsToken need not
            // declare IOException.
            throw new AssertionError(e);
        }
    }
}
