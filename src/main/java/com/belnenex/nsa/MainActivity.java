/*
 * Runs the app's single-container screen flow. onCreate picks the first fragment from one of three
 * sources: the saved state, the study-trial flag, or the launch extras. After that,
 * onFragmentFinish swaps screens in by mapping a FRAGMENT_FINISH_GOTO_ code to a new fragment, its
 * arguments, a previous-fragment tag and a slide animation. Fragments report data through the
 * FragmentListener callbacks into fields, and a later navigation reads those fields, so a callback
 * must come before the onFragmentFinish that uses its value. onBackPressed routes by the runtime
 * type of the current fragment: to another fragment, to another activity, or to finishing. The
 * static allowCommitFragment, true only between onResume and onStop, gates every navigation made
 * through onFragmentFinish.
 */
package com.belnenex.nsa;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.belnenex.nsa.fragment.AccountDeletionRequestFragment;
import com.belnenex.nsa.fragment.CTResultScreenFragment;
import com.belnenex.nsa.fragment.CertificatePreviewFragment;
import com.belnenex.nsa.fragment.CertificatesFragment;
import com.belnenex.nsa.fragment.ChangePasswordFragment;
import com.belnenex.nsa.fragment.ComprehensionRunnerFragment;
import com.belnenex.nsa.fragment.EntryScreenFragment;
import com.belnenex.nsa.fragment.HomeScreenFragment;
import com.belnenex.nsa.fragment.LessonFragment;
import com.belnenex.nsa.fragment.LessonMasteryTestFragment;
import com.belnenex.nsa.fragment.MyCertificatesFragment;
import com.belnenex.nsa.fragment.MyCertificatesPreviewFragment;
import com.belnenex.nsa.fragment.MyLessonsFragment;
import com.belnenex.nsa.fragment.ProMenuSummaryFragment;
import com.belnenex.nsa.fragment.ProfileFragment;
import com.belnenex.nsa.fragment.ResultScreenFragment;
import com.belnenex.nsa.fragment.ReviewListFragment;
import com.belnenex.nsa.fragment.SRToleranceLevelFragment;
import com.belnenex.nsa.fragment.SummaryNeoJRFragment;
import com.belnenex.nsa.fragment.SummaryScreenFragment;
import com.belnenex.nsa.fragment.SwitchLanguageFragment;
import com.belnenex.nsa.listener.FragmentListener;
import com.belnenex.nsa.model.DsaUserData;
import com.belnenex.nsa.model.MainProgress;
import com.belnenex.nsa.util.DSAPreferences;
import com.belnenex.nsa.util.SpeechRecognizerManager;

/**
 * Keeps the field fragment pointing at whatever is shown in R.id.fragment_container. Every
 * navigation method reassigns it, and onBackPressed and onFragmentPause dispatch on its runtime
 * type. The other fields outlive fragment swaps, which is how data travels from one screen to the
 * next.
 */
public class MainActivity extends AppCompatActivity implements FragmentListener {
    /**
     * Root layout found in onCreate; changeBackground sets its background resource.
     */
    private RelativeLayout background;
    /**
     * Current content fragment. It is set on every navigation and found again by tag in
     * restoreFragment after recreation. It is reset to previousFragment when my lessons is popped
     * back to the summary screen.
     */
    private Fragment fragment;
    /**
     * Both flags come from HomeScreenFragment through onFragmentHomeExpanded. While home is
     * expanded, back returns it to standard mode instead of finishing. A back press while the
     * animation runs is ignored.
     */
    private boolean isExpanded = false;
    private boolean isAnimationRunning = false;
    /**
     * Set by onFragmentComprehensionRunner and passed under key_comprehension_runner when the
     * comprehension runner opens; it stays 0 if that callback never ran.
     */
    private int comprehensionId;
    /**
     * True only from onResume until onStop. While it is false, onFragmentFinish does nothing, so
     * no fragment transaction is committed while the activity is stopped, where a commit after the
     * state has been saved would be rejected by the fragment manager.
     */
    public static boolean allowCommitFragment = false;
    /**
     * Created once with the application context and handed to both LessonFragment and
     * ComprehensionRunnerFragment, so both share this one instance.
     */
    private SpeechRecognizerManager speechRecognizerManager;
    /**
     * Stored by onFragmentCertificationDownload and onFragmentCertificatePreview and passed to the
     * certificate fragments' constructors. Each stays null until its callback runs and is never
     * cleared afterwards.
     */
    private MainProgress.Data.Certificate certificate;
    private MainProgress.Data.Certificate.Passed passed;
    /**
     * Defaults to true and onFragmentPassingData can set it. The HOME branch of onFragmentFinish
     * passes it as the alert argument and then resets it to true, so a false applies to one home
     * screen only.
     */
    private boolean isAlertEnabled = true;
    /**
     * Liked-lesson mode, set from the launch extras or onFragmentLikedLesson. While it is on, the
     * entry and lesson screens receive key_is_liked_lesson, and entry also gets key_sr_id. Going
     * home turns the flag off but keeps srId.
     */
    private boolean isLikedLesson = false;
    private String srId;
    /**
     * True when the stored user's dsa type equals "menu" ignoring case. Such users leave this
     * activity for ProMenuActivity on back from most screens.
     */
    private boolean isUserTypeMenu = false;
    /**
     * True when the stored user's first dsa role equals "teacher" ignoring case.
     */
    private boolean isTeacher = false;
    /**
     * Holds the launch extras when they carried a "page" value. It is reused as arguments for
     * menu-launched screens and as extras when returning to ProMenuActivity, where its page value
     * is overwritten.
     */
    private Bundle proMenuBundle;
    /**
     * The screen that led to the current entry, my-lessons or review-list screen. Only those three
     * branches of onFragmentFinish set it, and no other navigation resets it. onBackPressed reads
     * it to decide where back goes.
     */
    private Fragment previousFragment;
    /**
     * Launch extras kept for teachers when no page value was given. They are changed in place
     * (liked-lesson and page keys) and sent back to MyLessonsTeacherActivity.
     */
    private Bundle teacherBundle;

    /**
     * Tags serve as fragment manager tags and, through onSaveInstanceState, as the key for finding
     * the current fragment again; restoreFragment handles seven of them.
     */
    public static final String TAG_FRAGMENT_HOME = "home";
    public static final String TAG_FRAGMENT_ENTRY = "entry";
    public static final String TAG_FRAGMENT_LESSON = "lesson";
    public static final String TAG_FRAGMENT_LESSON_MT = "lesson_mt";
    public static final String TAG_FRAGMENT_SUMMARY = "summary";
    public static final String TAG_FRAGMENT_MT_RESULT = "mt_result";
    public static final String TAG_FRAGMENT_CT_RESULT = "ct_result";
    public static final String TAG_FRAGMENT_MY_LESSONS = "my_lessons";
    public static final String TAG_FRAGMENT_REVIEW_LIST = "review_list";
    public static final String TAG_FRAGMENT_PROFILE = "profile";
    public static final String TAG_FRAGMENT_CHANGE_PASSWORD = "change_password";
    public static final String TAG_FRAGMENT_SR_TOLERANCE_LEVEL = "sr_tolerance_level";
    public static final String TAG_FRAGMENT_COMPREHENSION_RUNNER = "comprehension_runner";
    public static final String TAG_FRAGMENT_SWITCH_LANGUAGE = "switch_languange";
    public static final String TAG_FRAGMENT_ACCOUNT_DELETION_REQUEST = "account_deletion_request";
    public static final String TAG_FRAGMENT_SUMMARY_NEO_JR = "summary_neo_jr";
    public static final String TAG_FRAGMENT_MY_CERTIFICATES = "my_certificates";
    private static final String TAG_FRAGMENT_CERTIFICATE_PREVIEW = "certificate_preview";
    public static final String TAG_FRAGMENT_CERTIFICATION_DOWNLOAD = "certification_download";
    public static final String TAG_FRAGMENT_GOTO_PRO_MENU_SUMMARY = "pro_menu_summary";

    /**
     * Codes passed as fragmentFinishGoTo to onFragmentFinish, each selecting one switch branch. An
     * unknown code matches no branch and nothing changes on screen.
     */
    public static final int FRAGMENT_FINISH_GOTO_HOME = 0;
    public static final int FRAGMENT_FINISH_GOTO_ENTRY = 1;
    public static final int FRAGMENT_FINISH_GOTO_LESSON = 2;
    public static final int FRAGMENT_FINISH_GOTO_LESSON_MT = 3;
    public static final int FRAGMENT_FINISH_GOTO_SUMMARY = 4;
    public static final int FRAGMENT_FINISH_GOTO_MT_RESULT = 5;
    public static final int FRAGMENT_FINISH_GOTO_CT_RESULT = 6;
    public static final int FRAGMENT_FINISH_GOTO_MY_LESSONS = 7;
    public static final int FRAGMENT_FINISH_GOTO_REVIEW_LIST = 8;
    public static final int FRAGMENT_FINISH_GOTO_PROFILE = 9;
    public static final int FRAGMENT_FINISH_GOTO_CHANGE_PASSWORD = 10;
    public static final int FRAGMENT_FINISH_GOTO_SR_TOLERANCE_LEVEL = 11;
    public static final int FRAGMENT_FINISH_GOTO_COMPREHENSION_RUNNER = 12;
    public static final int FRAGMENT_FINISH_GOTO_CERTIFICATION_DOWNLOAD = 13;
    public static final int FRAGMENT_FINISH_GOTO_SWITCH_LANGUAGE = 14;
    public static final int FRAGMENT_FINISH_GOTO_SUMMARY_NEO_JR = 15;
    public static final int FRAGMENT_FINISH_GOTO_MY_CERTIFICATES = 16;
    public static final int FRAGMENT_FINISH_GOTO_CERTIFICATE_PREVIEW = 17;
    public static final int FRAGMENT_FINISH_GOTO_ACCOUNT_DELETION_REQUEST = 18;
    public static final int FRAGMENT_FINISH_GOTO_PRO_MENU_SUMMARY = 19;

    /**
     * Bundle key under which onSaveInstanceState stores the tag of the current fragment.
     */
    public static final String TAG_SAVED_FRAGMENT = "fragment";

    /**
     * Read from preferences in onCreate. When it is null, isTeacher and isUserTypeMenu both come
     * out false.
     */
    public DsaUserData.UserDetails userDetails;

    /**
     * Static flag that onResume clears if it is set; this class never sets it.
     */
    public static boolean isRequestPermissionNow = false;

    /**
     * Saved state takes priority: the fragment manager recreates fragments itself, so only the
     * field is re-pointed. Otherwise a study trial goes to entry, extras with a page value pick
     * one of six menu screens, other extras open entry in liked-lesson mode, and no extras open
     * home. Example: extras {page: "pro_menu_mt_screen"} call goToMTPage, which shows a
     * ResultScreenFragment with those extras as its arguments.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // stopService has no effect when LogoutService is not running, so this is safe to call on
        // every creation.
        stopService(new Intent(getBaseContext(), LogoutService.class));
        setContentView(R.layout.activity_main_two);

        background = findViewById(R.id.relativeLayout);
        speechRecognizerManager = new SpeechRecognizerManager(getApplicationContext());

        userDetails = DSAPreferences.getUserDetails(getApplicationContext());
        // When type is non-null, the roles list must hold at least one entry, because get(0) is
        // called on it.
        isTeacher = userDetails != null && (userDetails.acl.dsa.type != null && userDetails.acl.dsa.roles.get(0).equalsIgnoreCase("teacher"));
        isUserTypeMenu = userDetails != null && (userDetails.acl.dsa.type != null && userDetails.acl.dsa.type.equalsIgnoreCase("menu"));
        if (savedInstanceState == null) {
            if (DSAPreferences.isStudyTrial(this)) {
                goToEntry();
            } else {
                final Bundle bundleFrom = getIntent().getExtras();
                if (bundleFrom != null) {
                    String componentName = bundleFrom.getString("page");
                    if (componentName != null) {
                        // Stored before the switch because every goTo method reads the field to
                        // attach these extras.
                        proMenuBundle = bundleFrom;
                        switch (componentName) {
                            case "pro_menu_entry_screen":
                                goToEntry();
                                break;
                            case "pro_menu_profile_screen":
                                goToProfile();
                                break;
                            case "pro_menu_sr_level_screen":
                                goToSRLevel();
                                break;
                            case "pro_menu_mt_screen":
                                goToMTPage();
                                break;
                            case "pro_menu_ct_screen":
                                goToCTPage();
                                break;
                            case "pro_menu_cert_download_screen":
                                goToCertDownload();
                                break;
                            // An unrecognised page value commits no fragment. The field fragment
                            // stays null, so back falls through to the default handling.
                            default:
                                break;
                        }
                    } else {
                        // Teachers keep the whole extras bundle, and goToEntryFromReviewNeoJrPage
                        // then writes into it.
                        if (isTeacher)
                            teacherBundle = bundleFrom;
                        // getBoolean returns false when the key is absent, so liked mode stays off
                        // for plain extras.
                        isLikedLesson = bundleFrom.getBoolean("key_is_liked_lesson");
                        srId = bundleFrom.getString("key_sr_id");
                        goToEntryFromReviewNeoJrPage();
                    }
                } else {
                    goToHome();
                }
            }
        } else {
            // getString returns null when nothing was shown at save time, and restoreFragment
            // returns early on null.
            restoreFragment(savedInstanceState.getString(TAG_SAVED_FRAGMENT));
        }
    }

    /**
     * Re-enables fragment commits once the activity is back in the foreground.
     */
    @Override
    protected void onResume() {
        super.onResume();
        allowCommitFragment = true;
        if (isRequestPermissionNow) {
            isRequestPermissionNow = false;
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // From here until the next onResume, navigation requests through onFragmentFinish are
        // dropped.
        allowCommitFragment = false;
    }

    /**
     * Every exit path in this class goes through this override, including backToProMenuActivity
     * and onRestartApp. So each time the activity finishes, DSAPreferences.APP_VERSION_CHECKED is
     * reset after the base finish.
     */
    @Override
    public void finish() {
        super.finish();
        DSAPreferences.APP_VERSION_CHECKED = false;
    }

    /**
     * Used when launched without extras. checkAppVersionFirst(true) is called on the new instance
     * before the transaction is committed.
     */
    private void goToHome() {
        fragment = new HomeScreenFragment();
        ((HomeScreenFragment) fragment).checkAppVersionFirst(true);
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, fragment, TAG_FRAGMENT_HOME).commit();
    }

    /**
     * Opens entry for trials and for the menu entry page; the menu extras become its arguments
     * when present.
     */
    private void goToEntry() {
        fragment = new EntryScreenFragment();
        if (proMenuBundle != null) {
            fragment.setArguments(proMenuBundle);
        }
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, fragment, TAG_FRAGMENT_ENTRY).commit();
    }

    /**
     * The menu-launched CT result, MT result, profile, SR level and certificate screens all follow
     * one shape. Each gets a new fragment, the menu extras as arguments, the previous tag "menu",
     * and a replace under that screen's tag with no animation.
     */
    private void goToCTPage() {
        fragment = new CTResultScreenFragment();
        if (proMenuBundle != null) {
            fragment.setArguments(proMenuBundle);
        }
        ((CTResultScreenFragment) fragment).addPreviousFragmentTag("menu");
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, fragment, TAG_FRAGMENT_CT_RESULT).commit();
    }

    private void goToMTPage() {
        fragment = new ResultScreenFragment();
        if (proMenuBundle != null) {
            fragment.setArguments(proMenuBundle);
        }
        ((ResultScreenFragment) fragment).addPreviousFragmentTag("menu");
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, fragment, TAG_FRAGMENT_MT_RESULT).commit();
    }

    /**
     * Arguments are set only in liked mode. So without a liked lesson, teachers and non-teachers
     * alike get an entry screen with no arguments. In liked mode the id and flag are written into
     * teacherBundle itself for teachers, or into a new bundle for everyone else.
     */
    private void goToEntryFromReviewNeoJrPage() {
        fragment = new EntryScreenFragment();
        Bundle bundle = new Bundle();
        if(isTeacher)
            bundle = teacherBundle;
        if (isLikedLesson) {
            bundle.putString("key_sr_id", srId);
            bundle.putBoolean("key_is_liked_lesson", isLikedLesson);
            fragment.setArguments(bundle);
        }
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, fragment, TAG_FRAGMENT_ENTRY).commit();
    }

    private void goToProfile() {
        fragment = new ProfileFragment();
        if (proMenuBundle != null) {
            fragment.setArguments(proMenuBundle);
        }
        ((ProfileFragment) fragment).addPreviousFragmentTag("menu");
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, fragment, TAG_FRAGMENT_PROFILE).commit();
    }

    private void goToSRLevel() {
        fragment = new SRToleranceLevelFragment();
        if (proMenuBundle != null) {
            fragment.setArguments(proMenuBundle);
        }
        ((SRToleranceLevelFragment) fragment).addPreviousFragmentTag("menu");
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, fragment, TAG_FRAGMENT_SR_TOLERANCE_LEVEL).commit();
    }

    private void goToCertDownload() {
        fragment = new MyCertificatesFragment();
        if (proMenuBundle != null) {
            fragment.setArguments(proMenuBundle);
        }
        ((MyCertificatesFragment) fragment).addPreviousFragmentTag("menu");
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, fragment, TAG_FRAGMENT_MY_CERTIFICATES).commit();
    }

    private void backToProMenuActivity(String componentName) {
        // Uses proMenuBundle, which is set only when the activity was launched with a "page"
        // extra, and an empty bundle otherwise. The page value chosen here tells ProMenuActivity
        // which screen to show.
        if (proMenuBundle == null) proMenuBundle = new Bundle();
        proMenuBundle.putString("page", componentName);
        Intent intent = new Intent(getApplicationContext(), ProMenuActivity.class);
        intent.putExtras(proMenuBundle);
        // The returning intent carries SINGLE_TOP as in the other returns to ProMenuActivity.
        // finish() follows so that back from ProMenuActivity does not come back here.
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        finish();
    }

    /**
     * Points the field fragment at the instance the fragment manager recreated under the saved
     * tag. A tag outside these seven cases, or one with no matching fragment, leaves fragment
     * unchanged from its null start. onBackPressed then uses the default handling.
     */
    private void restoreFragment(String tagFragment) {
        if (tagFragment == null) return;
        switch (tagFragment) {
            case TAG_FRAGMENT_HOME:
                fragment = (HomeScreenFragment) getSupportFragmentManager().findFragmentByTag(tagFragment);
                break;
            case TAG_FRAGMENT_ENTRY:
                fragment = (EntryScreenFragment) getSupportFragmentManager().findFragmentByTag(tagFragment);
                break;
            case TAG_FRAGMENT_LESSON:
                fragment = (LessonFragment) getSupportFragmentManager().findFragmentByTag(tagFragment);
                break;
            case TAG_FRAGMENT_LESSON_MT:
                fragment = (LessonMasteryTestFragment) getSupportFragmentManager().findFragmentByTag(tagFragment);
                break;
            case TAG_FRAGMENT_CT_RESULT:
                fragment = (CTResultScreenFragment) getSupportFragmentManager().findFragmentByTag(tagFragment);
                break;
            case TAG_FRAGMENT_MT_RESULT:
                fragment = (ResultScreenFragment) getSupportFragmentManager().findFragmentByTag(tagFragment);
                break;
            case TAG_FRAGMENT_SUMMARY_NEO_JR:
                fragment = (SummaryNeoJRFragment) getSupportFragmentManager().findFragmentByTag(tagFragment);
                break;

        }
    }

    /**
     * Lets fragments swap the root background; per View.setBackgroundResource, an id of 0 removes
     * the background.
     */
    public void changeBackground(int backgroundId) {
        background.setBackgroundResource(backgroundId);
    }

    @Override
    public void onFragmentInteraction(Uri uri) {
    }

    /**
     * Replaces the container content with the screen chosen by fragmentFinishGoTo.
     * previousFragment is the screen asking to leave, and its tag is handed to the new screen
     * through addPreviousFragmentTag. So it must be non-null in every branch except
     * PRO_MENU_SUMMARY. Example: back from ProfileFragment passes isForward false, which gives
     * enter_from_left and exit_to_right.
     */
    @Override
    public void onFragmentFinish(Fragment previousFragment, int fragmentFinishGoTo, boolean isForward, Boolean... isAnimationOnBackStackShown) {
        if (allowCommitFragment) {
            // isForward true gives enter-from-right with exit-to-left; false gives the
            // mirrored pair.
            int enterAnim = isForward ? R.anim.enter_from_right : R.anim.enter_from_left;
            int exitAnim = isForward ? R.anim.exit_to_left : R.anim.exit_to_right;
            // An explicit false as the optional last argument swaps only the enter animation for
            // do_nothing. Passing nothing, or true, keeps both slides.
            if (isAnimationOnBackStackShown.length > 0 && !isAnimationOnBackStackShown[0]) {
                enterAnim = R.anim.do_nothing;
            }
            switch (fragmentFinishGoTo) {
                case MainActivity.FRAGMENT_FINISH_GOTO_HOME:
                    // Leaving for home ends liked-lesson mode, so later entry and lesson screens
                    // get no liked arguments.
                    isLikedLesson = false;
                    fragment = new HomeScreenFragment();
                    Bundle bd = new Bundle();
                    bd.putBoolean("alert", isAlertEnabled);
                    isAlertEnabled = true;
                    fragment.setArguments(bd);
                    ((HomeScreenFragment) fragment).addPreviousFragmentTag(previousFragment.getTag());
                    getSupportFragmentManager().beginTransaction()
                            .setCustomAnimations(enterAnim, exitAnim)
                            .replace(R.id.fragment_container, fragment, TAG_FRAGMENT_HOME)
                            .commit();
                    break;
                case MainActivity.FRAGMENT_FINISH_GOTO_ENTRY:
                    fragment = new EntryScreenFragment();
                    // Remembered so that back from entry can return to the review list or leave in
                    // the way the user type requires.
                    this.previousFragment = previousFragment;
                    if (isLikedLesson) {
                        bd = new Bundle();
                        bd.putString("key_sr_id", srId);
                        bd.putBoolean("key_is_liked_lesson", isLikedLesson);
                        fragment.setArguments(bd);
                    }
                    // setArguments replaces any earlier arguments. So when menu extras exist, the
                    // liked-lesson bundle set just above is discarded.
                    if (proMenuBundle != null) {
                        fragment.setArguments(proMenuBundle);
                    }
                    ((EntryScreenFragment) fragment).addPreviousFragmentTag(previousFragment.getTag());
                    getSupportFragmentManager().beginTransaction()
                            .setCustomAnimations(enterAnim, exitAnim)
                            .replace(R.id.fragment_container, fragment, TAG_FRAGMENT_ENTRY)
                            .commit();
                    break;
                case MainActivity.FRAGMENT_FINISH_GOTO_LESSON:
                    fragment = new LessonFragment(speechRecognizerManager);
                    // Only the liked flag is passed to the lesson; the sr id is added on the entry
                    // screen but not here.
                    if (isLikedLesson) {
                        Bundle bundle = new Bundle();
                        // For teachers with a teacherBundle, the flag is written into it, not a copy.
                        // It stays in that bundle for every later use of it, including the back
                        // navigation to MyLessonsTeacherActivity.
                        if(isTeacher && teacherBundle != null)
                            bundle = teacherBundle;
                        bundle.putBoolean("key_is_liked_lesson", true);
                        fragment.setArguments(bundle);
                    }
                    ((LessonFragment) fragment).addPreviousFragmentTag(previousFragment.getTag());
                    getSupportFragmentManager().beginTransaction()
                            .setCustomAnimations(enterAnim, exitAnim)
                            .replace(R.id.fragment_container, fragment, TAG_FRAGMENT_LESSON)
                            .commit();
                    break;
                // No custom animations are set, so the mastery test appears without the slide
                // regardless of isForward.
                case MainActivity.FRAGMENT_FINISH_GOTO_LESSON_MT:
                    fragment = new LessonMasteryTestFragment();
                    ((LessonMasteryTestFragment) fragment).addPreviousFragmentTag(previousFragment.getTag());
                    getSupportFragmentManager().beginTransaction()
                            .replace(R.id.fragment_container, fragment, TAG_FRAGMENT_LESSON_MT)
                            .commit();
                    break;
                case MainActivity.FRAGMENT_FINISH_GOTO_SUMMARY:
                    fragment = new SummaryScreenFragment();
                    ((SummaryScreenFragment) fragment).addPreviousFragmentTag(previousFragment.getTag());
                    getSupportFragmentManager().beginTransaction()
                            .setCustomAnimations(enterAnim, exitAnim)
                            .replace(R.id.fragment_container, fragment, TAG_FRAGMENT_SUMMARY)
                            .commit();
                    break;
                case MainActivity.FRAGMENT_FINISH_GOTO_MT_RESULT:
                    fragment = new ResultScreenFragment();
                    // Menu extras, when present, are also passed to the CT result, review list,
                    // profile and pro menu summary screens.
                    if (proMenuBundle != null) {
                        fragment.setArguments(proMenuBundle);
                    }
                    ((ResultScreenFragment) fragment).addPreviousFragmentTag(previousFragment.getTag());
                    getSupportFragmentManager().beginTransaction()
                            .setCustomAnimations(enterAnim, exitAnim)
                            .replace(R.id.fragment_container, fragment, TAG_FRAGMENT_MT_RESULT)
                            .commit();
                    break;
                case MainActivity.FRAGMENT_FINISH_GOTO_CT_RESULT:
                    fragment = new CTResultScreenFragment();
                    if (proMenuBundle != null) {
                        fragment.setArguments(proMenuBundle);
                    }
                    ((CTResultScreenFragment) fragment).addPreviousFragmentTag(previousFragment.getTag());
                    getSupportFragmentManager().beginTransaction()
                            .setCustomAnimations(enterAnim, exitAnim)
                            .replace(R.id.fragment_container, fragment, TAG_FRAGMENT_CT_RESULT)
                            .commit();
                    break;
                case MainActivity.FRAGMENT_FINISH_GOTO_MY_LESSONS:
                    fragment = new MyLessonsFragment();
                    // Coming from the summary screen, my lessons is added on top and put on the
                    // back stack under the summary's tag, so the summary stays in the container.
                    // onBackPressed later removes it and pops back. From any other screen it
                    // replaces the content and gets an empty argument bundle.
                    if(previousFragment instanceof SummaryScreenFragment){
                        this.previousFragment = previousFragment;
                        ((MyLessonsFragment) fragment).addPreviousFragmentTag(previousFragment.getTag());
                        getSupportFragmentManager().beginTransaction()
                                .setCustomAnimations(enterAnim, exitAnim)
                                .add(R.id.fragment_container, fragment, TAG_FRAGMENT_MY_LESSONS)
                                .addToBackStack(previousFragment.getTag())
                                .commit();
                    }else {
                        bd = new Bundle();
                        fragment.setArguments(bd);
                        this.previousFragment = previousFragment;
                        ((MyLessonsFragment) fragment).addPreviousFragmentTag(previousFragment.getTag());
                        getSupportFragmentManager().beginTransaction()
                                .setCustomAnimations(enterAnim, exitAnim)
                                .replace(R.id.fragment_container, fragment, TAG_FRAGMENT_MY_LESSONS)
                                .commit();
                    }
                    break;
                case MainActivity.FRAGMENT_FINISH_GOTO_REVIEW_LIST:
                    fragment = new ReviewListFragment();
                    if (proMenuBundle != null) {
                        fragment.setArguments(proMenuBundle);
                    }
                    this.previousFragment = previousFragment;
                    ((ReviewListFragment) fragment).addPreviousFragmentTag(previousFragment.getTag());
                    getSupportFragmentManager().beginTransaction()
                            .setCustomAnimations(enterAnim, exitAnim)
                            .replace(R.id.fragment_container, fragment, TAG_FRAGMENT_REVIEW_LIST)
                            .commit();
                    break;
                case MainActivity.FRAGMENT_FINISH_GOTO_PROFILE:
                    fragment = new ProfileFragment();
                    if (proMenuBundle != null) {
                        fragment.setArguments(proMenuBundle);
                    }
                    ((ProfileFragment) fragment).addPreviousFragmentTag(previousFragment.getTag());
                    getSupportFragmentManager().beginTransaction()
                            .setCustomAnimations(enterAnim, exitAnim)
                            .replace(R.id.fragment_container, fragment, TAG_FRAGMENT_PROFILE)
                            .commit();
                    break;
                case MainActivity.FRAGMENT_FINISH_GOTO_CHANGE_PASSWORD:
                    fragment = new ChangePasswordFragment();
                    ((ChangePasswordFragment) fragment).addPreviousFragmentTag(previousFragment.getTag());
                    getSupportFragmentManager().beginTransaction()
                            .setCustomAnimations(enterAnim, exitAnim)
                            .replace(R.id.fragment_container, fragment, TAG_FRAGMENT_CHANGE_PASSWORD)
                            .commit();
                    break;
                case MainActivity.FRAGMENT_FINISH_GOTO_SR_TOLERANCE_LEVEL:
                    fragment = new SRToleranceLevelFragment();
                    ((SRToleranceLevelFragment) fragment).addPreviousFragmentTag(previousFragment.getTag());
                    getSupportFragmentManager().beginTransaction()
                            .setCustomAnimations(enterAnim, exitAnim)
                            .replace(R.id.fragment_container, fragment, TAG_FRAGMENT_SR_TOLERANCE_LEVEL)
                            .commit();
                    break;
                case MainActivity.FRAGMENT_FINISH_GOTO_COMPREHENSION_RUNNER:
                    // comprehensionId must already have been set by onFragmentComprehensionRunner;
                    // otherwise the default 0 is sent.
                    fragment = new ComprehensionRunnerFragment(speechRecognizerManager);
                    bd = new Bundle();
                    bd.putInt("key_comprehension_runner", comprehensionId);
                    fragment.setArguments(bd);
                    ((ComprehensionRunnerFragment) fragment).addPreviousFragmentTag(previousFragment.getTag());
                    getSupportFragmentManager().beginTransaction()
                            .setCustomAnimations(enterAnim, exitAnim)
                            .replace(R.id.fragment_container, fragment, TAG_FRAGMENT_COMPREHENSION_RUNNER)
                            .commit();
                    break;
                case MainActivity.FRAGMENT_FINISH_GOTO_CERTIFICATION_DOWNLOAD:
                    // certificate comes from onFragmentCertificationDownload. It is also reused
                    // when back rebuilds this screen from a preview.
                    fragment = new CertificatesFragment(certificate);
                    ((CertificatesFragment) fragment).addPreviousFragmentTag(previousFragment.getTag());
                    getSupportFragmentManager().beginTransaction()
                            .setCustomAnimations(enterAnim, exitAnim)
                            .replace(R.id.fragment_container, fragment, TAG_FRAGMENT_CERTIFICATION_DOWNLOAD)
                            .commit();
                    break;
                case FRAGMENT_FINISH_GOTO_SWITCH_LANGUAGE:
                    fragment = new SwitchLanguageFragment();
                    ((SwitchLanguageFragment) fragment).addPreviousFragmentTag(previousFragment.getTag());
                    getSupportFragmentManager().beginTransaction()
                            .setCustomAnimations(enterAnim, exitAnim)
                            .replace(R.id.fragment_container, fragment, TAG_FRAGMENT_SWITCH_LANGUAGE)
                            .commit();
                    break;
                case FRAGMENT_FINISH_GOTO_MY_CERTIFICATES:
                    fragment = new MyCertificatesFragment();
                    ((MyCertificatesFragment) fragment).addPreviousFragmentTag(previousFragment.getTag());
                    getSupportFragmentManager().beginTransaction()
                            .setCustomAnimations(enterAnim, exitAnim)
                            .replace(R.id.fragment_container, fragment, TAG_FRAGMENT_MY_CERTIFICATES)
                            .commit();
                    break;
                case FRAGMENT_FINISH_GOTO_CERTIFICATE_PREVIEW:
                    // Receives the activity and the passed entry stored by
                    // onFragmentCertificatePreview.
                    fragment = new MyCertificatesPreviewFragment(this, passed);
                    ((MyCertificatesPreviewFragment) fragment).addPreviousFragmentTag(previousFragment.getTag());
                    getSupportFragmentManager().beginTransaction()
                            .setCustomAnimations(enterAnim, exitAnim)
                            .replace(R.id.fragment_container, fragment, TAG_FRAGMENT_CERTIFICATE_PREVIEW)
                            .commit();
                    break;
                case FRAGMENT_FINISH_GOTO_ACCOUNT_DELETION_REQUEST:
                    fragment = new AccountDeletionRequestFragment();
                    ((AccountDeletionRequestFragment) fragment).addPreviousFragmentTag(previousFragment.getTag());
                    getSupportFragmentManager().beginTransaction()
                            .setCustomAnimations(enterAnim, exitAnim)
                            .replace(R.id.fragment_container, fragment, TAG_FRAGMENT_ACCOUNT_DELETION_REQUEST)
                            .commit();
                    break;
                case FRAGMENT_FINISH_GOTO_PRO_MENU_SUMMARY:
                    // The only branch that neither calls addPreviousFragmentTag nor reads
                    // previousFragment.
                    fragment = new ProMenuSummaryFragment();
                    if (proMenuBundle != null) {
                        fragment.setArguments(proMenuBundle);
                    }
                    getSupportFragmentManager().beginTransaction()
                            .setCustomAnimations(enterAnim, exitAnim)
                            .replace(R.id.fragment_container, fragment, TAG_FRAGMENT_GOTO_PRO_MENU_SUMMARY)
                            .commit();
                    break;
                case FRAGMENT_FINISH_GOTO_SUMMARY_NEO_JR:
                    fragment = new SummaryNeoJRFragment();
                    ((SummaryNeoJRFragment) fragment).addPreviousFragmentTag(previousFragment.getTag());
                    getSupportFragmentManager().beginTransaction()
                            .setCustomAnimations(enterAnim, exitAnim)
                            .replace(R.id.fragment_container, fragment, TAG_FRAGMENT_SUMMARY_NEO_JR)
                            .commit();
                    break;
            }
        }
    }

    /**
     * Routes back by the type of the current fragment. Some screens go to another fragment through
     * onFragmentFinish with isForward false. Menu users return to ProMenuActivity with a page
     * value that depends on the screen, and lesson runners only pause. Because most branches call
     * onFragmentFinish, back does nothing while allowCommitFragment is false. Example: a menu user
     * on ReviewListFragment goes to ProMenuActivity with page "pro_menu_level_screen".
     */
    @Override
    public void onBackPressed() {
        if (fragment instanceof HomeScreenFragment) {
            // Collapsed home closes the activity. Expanded home first returns to standard mode,
            // and a press during the expand animation is ignored.
            if (!isExpanded) {
                finish();
            } else {
                HomeScreenFragment home = (HomeScreenFragment) getSupportFragmentManager().findFragmentByTag(TAG_FRAGMENT_HOME);
                if (home == null) {
                    finish();
                } else if (!isAnimationRunning) {
                    home.homeViewManager.standardMode();
                }
            }
        } else if (fragment instanceof EntryScreenFragment) {
            // Trial users on entry go to sign-in and this activity finishes.
            if (DSAPreferences.isStudyTrial(this)) {
                startActivity(new Intent(MainActivity.this, SignInActivity.class));
                finish();
            } else if (previousFragment != null) {
                if(previousFragment instanceof ReviewListFragment){
                    onFragmentFinish(fragment, FRAGMENT_FINISH_GOTO_REVIEW_LIST, false);
                }else {
                    DSAPreferences.getUserDetails(getApplicationContext());
                    if (isUserTypeMenu) {
                        Intent intent = new Intent(this, ProMenuActivity.class);
                        if (proMenuBundle == null) proMenuBundle = new Bundle();
                        proMenuBundle.putString("page", "pro_menu_lesson_screen");
                        intent.putExtras(proMenuBundle);
                        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        startActivity(intent);
                        finish();
                    } else {
                        onFragmentFinish(fragment, FRAGMENT_FINISH_GOTO_HOME, false);
                    }
                }
            } else {
                // For a launch-time entry, teachers return to their lessons with the kept extras
                // and menu users go to the pro menu lesson screen. Everyone else goes to
                // MyLessonsNeoJRActivity with my_lessons_return set to true.
                if (isTeacher && teacherBundle != null) {
                    teacherBundle.putString("page", "teacher_my_lessons_screen");
                    startActivity(new Intent(MainActivity.this, MyLessonsTeacherActivity.class).putExtras(teacherBundle).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP));
                    finish();
                } else {
                    if (isUserTypeMenu) {
                        Intent intent = new Intent(this, ProMenuActivity.class);
                        if (proMenuBundle == null) proMenuBundle = new Bundle();
                        proMenuBundle.putString("page", "pro_menu_lesson_screen");
                        intent.putExtras(proMenuBundle);
                        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        startActivity(intent);
                        finish();
                    } else {
                        Bundle bd = new Bundle();
                        bd.putBoolean("my_lessons_return", true);
                        startActivity(new Intent(MainActivity.this, MyLessonsNeoJRActivity.class).putExtras(bd).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP));
                        finish();
                    }
                }
            }
        } else if (fragment instanceof LessonFragment || fragment instanceof ComprehensionRunnerFragment) {
            // Back during a lesson or comprehension run asks the fragment to pause instead of
            // leaving it.
            onFragmentPause();
        } else if (fragment instanceof SummaryScreenFragment) {
            if (DSAPreferences.isStudyTrial(this)) {
                startActivity(new Intent(MainActivity.this, SignInActivity.class));
                finish();
            } else {
                SummaryScreenFragment summaryScreenFragment = (SummaryScreenFragment) fragment;
                summaryScreenFragment.goToHome();
            }
        } else if (fragment instanceof SummaryNeoJRFragment) {
            SummaryNeoJRFragment summaryNeoJRFragment = (SummaryNeoJRFragment) fragment;
            // Stops the auto-next countdown before the fragment's own goToHome runs.
            summaryNeoJRFragment.stopCountDownAutoNextLesson();
            summaryNeoJRFragment.goToHome();
        } else if (fragment instanceof ProMenuSummaryFragment) {
            backToProMenuActivity("pro_menu_lesson_screen");
        } else if (fragment instanceof ResultScreenFragment) {
            // Menu users go back to the pro menu lesson screen from MT results and to the unit
            // screen from CT results; other users go home.
            if (isUserTypeMenu) {
                backToProMenuActivity("pro_menu_lesson_screen");
            } else {
                onFragmentFinish(fragment, FRAGMENT_FINISH_GOTO_HOME, false);
            }
        } else if (fragment instanceof CTResultScreenFragment) {
            if (isUserTypeMenu) {
                backToProMenuActivity("pro_menu_unit_screen");
            } else {
                onFragmentFinish(fragment, FRAGMENT_FINISH_GOTO_HOME, false);
            }
        } else if (fragment instanceof MyLessonsFragment) {
            // Summary case, in this order: post a result under request key key_request_fragment
            // for the summary, remove my lessons, point fragment back at the summary, then let the
            // default back pop the entry added with addToBackStack. When previousFragment is null,
            // this branch does nothing.
            if(previousFragment != null){
                if(previousFragment instanceof SummaryScreenFragment){
                    Bundle result = new Bundle();
                    result.putString("key_bundle_fragment","key_result_fragment");
                    fragment.getParentFragmentManager().setFragmentResult("key_request_fragment",result);
                    getSupportFragmentManager().beginTransaction().remove(fragment).commit();
                    fragment = previousFragment;
                    super.onBackPressed();
                }else {
                    onFragmentFinish(fragment, FRAGMENT_FINISH_GOTO_HOME, false);
                }
            }
        } else if (fragment instanceof ReviewListFragment) {
            if (isUserTypeMenu) {
                backToProMenuActivity("pro_menu_level_screen");
            } else {
                onFragmentFinish(fragment, FRAGMENT_FINISH_GOTO_HOME, false);
            }
        } else if (fragment instanceof ProfileFragment) {
            if (isUserTypeMenu) {
                backToProMenuActivity("pro_menu_level_screen");
            } else {
                onFragmentFinish(fragment, FRAGMENT_FINISH_GOTO_HOME, false);
            }
        } else if (fragment instanceof ChangePasswordFragment) {
            // Change password, switch language and account deletion all go back to profile; a
            // certificate preview goes back to my certificates.
            onFragmentFinish(fragment, FRAGMENT_FINISH_GOTO_PROFILE, false);
        } else if (fragment instanceof SRToleranceLevelFragment) {
            if (isUserTypeMenu) {
                backToProMenuActivity("pro_menu_level_screen");
            } else {
                onFragmentFinish(fragment, FRAGMENT_FINISH_GOTO_HOME, false);
            }
        } else if (fragment instanceof CertificatesFragment) {
            // CertificatesFragment exposes its inner fragment. When that inner fragment is a
            // preview, back rebuilds the certificates screen from the stored certificate instead
            // of going home.
            if (((CertificatesFragment) fragment).fragment instanceof CertificatePreviewFragment) {
                onFragmentFinish(fragment, FRAGMENT_FINISH_GOTO_CERTIFICATION_DOWNLOAD, false);
            } else {
                onFragmentFinish(fragment, FRAGMENT_FINISH_GOTO_HOME, false);
            }
        } else if (fragment instanceof MyCertificatesFragment) {
            if (isUserTypeMenu) {
                backToProMenuActivity("pro_menu_level_screen");
            } else {
                onFragmentFinish(fragment, FRAGMENT_FINISH_GOTO_HOME, false);
            }
        } else if (fragment instanceof MyCertificatesPreviewFragment) {
            onFragmentFinish(fragment, FRAGMENT_FINISH_GOTO_MY_CERTIFICATES, false);
        } else if (fragment instanceof SwitchLanguageFragment) {
            onFragmentFinish(fragment, FRAGMENT_FINISH_GOTO_PROFILE, false);
        } else if (fragment instanceof AccountDeletionRequestFragment) {
            onFragmentFinish(fragment, FRAGMENT_FINISH_GOTO_PROFILE, false);
        } else if (fragment instanceof LessonMasteryTestFragment) {
            // back is ignored during the mastery test
        } else {
            // Reached for fragment types not listed above and whenever fragment is null.
            super.onBackPressed();
        }
    }

    @Override
    public void onFragmentStart() {

    }

    /**
     * For each of the three runner types, pauseLesson is called only when isDialogPauseShown
     * reports false. Other fragment types are left alone.
     */
    @Override
    public void onFragmentPause() {
        if (fragment instanceof LessonFragment) {
            LessonFragment lessonFragment = (LessonFragment) fragment;
            if (!lessonFragment.isDialogPauseShown()) {
                lessonFragment.pauseLesson();
            }
        } else if (fragment instanceof LessonMasteryTestFragment) {
            LessonMasteryTestFragment lessonMasteryTestFragment = (LessonMasteryTestFragment) fragment;
            if (!lessonMasteryTestFragment.isDialogPauseShown()) {
                lessonMasteryTestFragment.pauseLesson();
            }
        } else if (fragment instanceof ComprehensionRunnerFragment) {
            ComprehensionRunnerFragment comprehensionRunnerFragment = (ComprehensionRunnerFragment) fragment;
            if (!comprehensionRunnerFragment.isDialogPauseShown()) {
                comprehensionRunnerFragment.pauseLesson();
            }
        }
    }

    /**
     * Stores the alert flag for the next HOME navigation only.
     */
    @Override
    public void onFragmentPassingData(Boolean isAlertEnabled) {
        this.isAlertEnabled = isAlertEnabled;
    }

    /**
     * Must run before navigating to entry or lesson for the liked-lesson arguments to be attached.
     */
    @Override
    public void onFragmentLikedLesson(boolean isLikedLesson, String srId) {
        this.isLikedLesson = isLikedLesson;
        this.srId = srId;
    }

    @Override
    public void onFragmentComprehensionRunner(int id) {
        comprehensionId = id;
    }

    @Override
    public void onFragmentCertificatePreview(MainProgress.Data.Certificate.Passed passed) {
        this.passed = passed;
    }

    @Override
    public void onFragmentCertificationDownload(MainProgress.Data.Certificate certificate) {
        this.certificate = certificate;
    }

    /**
     * Provides the expansion and animation state read by the home branch of onBackPressed.
     */
    @Override
    public void onFragmentHomeExpanded(boolean isExpanded, boolean isAnimationRunning) {
        this.isExpanded = isExpanded;
        this.isAnimationRunning = isAnimationRunning;
    }

    @Override
    public void onFragmentIncreasePoint() {

    }

    @Override
    public void onFragmentIncreaseProgress() {

    }

    /**
     * Lets fragments end the activity, which also runs the finish override.
     */
    @Override
    public void onActivityFinish() {
        finish();
    }

    /**
     * CLEAR_TASK combined with NEW_TASK empties the task, so the splash screen starts as its only
     * activity.
     */
    @Override
    public void onRestartApp() {
        Intent restartIntent = new Intent(this, SplashScreenActivity.class);
        restartIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        restartIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        restartIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(restartIntent);
        finish();
    }

    /**
     * Lets fragments trigger the same routing as the system back key.
     */
    @Override
    public void onActivityBackPressed() {
        onBackPressed();
    }

    /**
     * Saves only the tag of the current fragment, because the fragment manager saves the fragments
     * themselves. Example: with a LessonFragment shown, "lesson" is saved, and after recreation
     * restoreFragment finds it again by that tag.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (fragment != null) {
            outState.putString(TAG_SAVED_FRAGMENT, fragment.getTag());
        }
    }
}
