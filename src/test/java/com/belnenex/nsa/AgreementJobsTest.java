/*
 * Starts SplashScreenActivity with a fresh AppDriver in each test and expects no agreement answer
 * stored beforehand, since the popup must show. Each test finds the PopupAgreement fragment among
 * the activity's fragments and acts through its buttons or the clickable spans in its text. The
 * popup and openLink helpers locate the popup and tap a link. The bottom sheet is then fetched by
 * the tag "agreement_bottom_sheet" from the popup's child fragment manager. Checks cover the
 * answer stored in DSAPreferences, the activity that follows, and the fragment and page the sheet
 * holds.
 */
package com.belnenex.nsa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.text.Spannable;
import android.text.style.ClickableSpan;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.belnenex.nsa.fragment.AgreementEulaFragment;
import com.belnenex.nsa.fragment.AgreementPrivacyPolicyFragment;
import com.belnenex.nsa.libs.AgreementBottomSheetDialog;
import com.belnenex.nsa.libs.PopupAgreement;
import com.belnenex.nsa.networking.ConnectionBuilder;
import com.belnenex.nsa.util.DSAPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The usage agreement on first launch: the splash screen asks before anything else, the EULA and
 * privacy policy open in a bottom sheet, declining asks again or closes the app, and the answer is
 * kept for the next start.
 */
@RunWith(RobolectricTestRunner.class)
public class AgreementJobsTest {

    @Test
    public void acceptingTheAgreementGoesOnToSignInAndIsKept() {
        AppDriver app = new AppDriver();
        app.start(SplashScreenActivity.class, new Intent(Intent.ACTION_MAIN));
        assertTrue(app.shows(app.current().getString(R.string.title_popup_agreement)));

        app.click(R.id.positiveButton);
        assertTrue(DSAPreferences.isAgree(RuntimeEnvironment.getApplication()));
        app.follow(SignInActivity.class, 10000);

        // next start: no question, straight on
        app.start(SplashScreenActivity.class, new Intent(Intent.ACTION_MAIN));
        // The second start sees the stored answer, so the popup is absent and sign-in follows
        // directly.
        assertFalse(app.shows(app.current().getString(R.string.title_popup_agreement)));
        app.follow(SignInActivity.class, 10000);
    }

    @Test
    public void theEulaAndPrivacyPolicyOpenInTheBottomSheet() {
        AppDriver app = new AppDriver();
        app.start(SplashScreenActivity.class, new Intent(Intent.ACTION_MAIN));

        PopupAgreement popup = popup(app);
        // The EULA link opens a sheet whose fragment sits in the agreement container; Close
        // removes the sheet.
        AgreementBottomSheetDialog sheet = openLink(app, popup, R.string.eula);
        assertTrue(sheet.fragment instanceof AgreementEulaFragment);
        assertTrue(sheet.fragment.isAdded());
        assertEquals(sheet.fragment, sheet.getChildFragmentManager().findFragmentById(R.id.agreementContainer));
        app.click(R.id.buttonClose);
        assertFalse(sheet.isAdded());

        sheet = openLink(app, popup, R.string.privacy_policy);
        assertTrue(sheet.fragment instanceof AgreementPrivacyPolicyFragment);
        assertTrue(sheet.fragment.isAdded());

        app.recreate();                                    // as a rotation does: the same page again
        // Recreation replaces the fragments, so the popup and sheet are fetched again by tag. The
        // WebView's last URL shows the restored fragment loaded the privacy policy page.
        sheet = (AgreementBottomSheetDialog) popup(app).getChildFragmentManager().findFragmentByTag("agreement_bottom_sheet");
        WebView page = sheet.fragment.requireView().findViewById(R.id.webView);
        assertEquals(ConnectionBuilder.getPrivacyPolicyURL(app.current()), shadowOf(page).getLastLoadedUrl());
    }

    @Test
    public void decliningAsksAgainOrClosesTheApp() {
        AppDriver app = new AppDriver();
        app.start(SplashScreenActivity.class, new Intent(Intent.ACTION_MAIN));
        String confirm = app.current().getString(R.string.message_confirm_decline);

        app.click(R.id.negativeButton);
        // Declining first asks for confirmation; cancelling leaves the popup in place.
        assertTrue(app.shows(confirm));
        app.click(R.id.btn_negative);                      // cancel: the agreement again
        assertFalse(app.shows(confirm));
        assertNotNull(popup(app));

        app.click(R.id.negativeButton);
        app.click(R.id.btn_positive);                      // confirm: the app closes
        assertTrue(app.current().isFinishing());
        // Closing by declining stores no agreement and starts no further activity.
        assertFalse(DSAPreferences.isAgree(RuntimeEnvironment.getApplication()));
        assertEquals(null, app.nextStartedActivity());
    }

    private static PopupAgreement popup(AppDriver app) {
        for (Fragment f : ((FragmentActivity) app.current()).getSupportFragmentManager().getFragments()) {
            // Only an added popup counts, so a detached instance is never returned.
            if (f instanceof PopupAgreement && f.isAdded()) {
                return (PopupAgreement) f;
            }
        }
        throw new AssertionError("No agreement showing\n" + app.screen());
    }

    /** Taps the link with this label in the agreement text; returns the sheet it opens. */
    private static AgreementBottomSheetDialog openLink(AppDriver app, PopupAgreement popup, int label) {
        TextView text = app.find(R.id.clickableMessageAlert);
        Spannable spannable = (Spannable) text.getText();
        String wanted = app.current().getString(label);
        // Links are matched by the exact text each span covers, compared with the string resource.
        // The span is clicked directly and app.idle runs before the tag lookup, so the sheet has
        // been added by then.
        for (ClickableSpan span : spannable.getSpans(0, spannable.length(), ClickableSpan.class)) {
            String linked = spannable.subSequence(spannable.getSpanStart(span), spannable.getSpanEnd(span)).toString();
            if (linked.equals(wanted)) {
                span.onClick(text);
                app.idle();
                return (AgreementBottomSheetDialog) popup.getChildFragmentManager().findFragmentByTag("agreement_bottom_sheet");
            }
        }
        throw new AssertionError("No link " + wanted + " in " + spannable);
    }
}
