/*
 * Hosts a three-screen menu (level, unit, lesson) in one fragment container and shows one of these
 * fragments at a time. On a fresh launch the intent extra "page" picks the first screen; after
 * recreation, the tag saved in onSaveInstanceState is used to find the fragment the
 * FragmentManager restored. Fragments talk back through the listener interface: onPassingBundle
 * merges their data into proMenuBundle, which is handed as arguments to later fragments, and
 * onFragmentFinish swaps screens with slide animations. The static allowCommitFragment flag, true
 * from onResume until onStop, gates those swaps.
 */
package com.belnenex.nsa;

import android.net.Uri;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;

import com.belnenex.nsa.fragment.ProMenuLessonFragment;
import com.belnenex.nsa.fragment.ProMenuLevelFragment;
import com.belnenex.nsa.fragment.ProMenuUnitFragment;
import com.belnenex.nsa.listener.ProMenuFragmentListener;
import com.belnenex.nsa.model.MainProgress;
import com.belnenex.nsa.util.DSAPreferences;

public class ProMenuActivity extends AppCompatActivity implements ProMenuFragmentListener {

    /**
     * Key for the saved fragment tag
     */
    public static final String TAG_SAVED_FRAGMENT = "fragment";

    /**
     * Value for the Pro Menu fragment tag
     */
    public static final String TAG_FRAGMENT_LEVEL = "level";
    /**
     * These tag strings serve twice, as FragmentManager tags and as the saved-state value that
     * restoreFragment looks up, so both uses must keep the same text.
     */
    public static final String TAG_FRAGMENT_UNIT = "unit";
    public static final String TAG_FRAGMENT_LESSON = "lesson";

    /**
     * Targets for onFragmentFinish
     */
    public static final int FRAGMENT_FINISH_GOTO_LEVEL = 0;
    /**
     * onFragmentFinish matches returnTo against exactly these three values, and any other number
     * leaves the current screen in place.
     */
    public static final int FRAGMENT_FINISH_GOTO_UNIT = 1;
    public static final int FRAGMENT_FINISH_GOTO_LESSON = 2;

    /**
     * Fragment last committed or restored. onBackPressed checks its type and onSaveInstanceState
     * saves its tag.
     */
    public Fragment fragment;
    /**
     * Static, so every instance of this activity shares one value.
     */
    public static boolean allowCommitFragment;
    /**
     * Collects the launch extras plus data pushed by fragments. It is not written to the saved
     * state, so after recreation it starts empty.
     */
    private Bundle proMenuBundle;

    private ConstraintLayout background;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pro_menu);

        proMenuBundle = new Bundle();
        background = findViewById(R.id.background);

        // Runs after background is found, because changeBackground writes to that view.
        customBackground();

        // A null state means a fresh launch. Otherwise the FragmentManager has already re-added
        // the fragment, so only the reference is recovered and no second replace is committed.
        if (savedInstanceState == null) {
            String startPage = getIntent().getStringExtra("page");
            if (startPage != null) {
                // All intent extras, "page" included, go into the bundle so the first unit or
                // lesson fragment receives them as arguments.
                proMenuBundle.putAll(getIntent().getExtras());
                switch (startPage) {
                    case "pro_menu_unit_screen":
                        navigateToUnit();
                        break;
                    case "pro_menu_lesson_screen":
                        navigateToLesson();
                        break;
                    default:
                        // An unknown page value opens the level screen without the first-time
                        // version check. A launch with no page value runs that check.
                        navigateToLevel(false);
                }
            } else {
                navigateToLevel(true);
            }
        } else {
            restoreFragment(savedInstanceState.getString(TAG_SAVED_FRAGMENT));
        }


    }

    private void customBackground() {
        // A plan of "neojr_plus", in any letter case, selects the alternate drawable. Any other
        // value, or null, keeps the default background.
        String certId = DSAPreferences.getUserDetails(getApplicationContext()).acl.dsa.certificatePlan;
        if (certId != null && certId.equalsIgnoreCase("neojr_plus")) {
            changeBackground(R.drawable.background_neojr_plus);
        } else {
            changeBackground(R.drawable.background);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Transactions committed by onFragmentFinish are allowed from here on.
        allowCommitFragment = true;
    }

    @Override
    protected void onStop() {
        super.onStop();
        // After onStop, onFragmentFinish drops its requests instead of committing them.
        allowCommitFragment = false;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Falls back to the level tag when no fragment has been set, so restoreFragment receives a
        // tag from this path.
        outState.putString(TAG_SAVED_FRAGMENT, fragment != null ? fragment.getTag() : TAG_FRAGMENT_LEVEL);
    }

    /**
     * Unlike the unit and lesson paths, this one gives the level fragment no arguments.
     */
    private void navigateToLevel(boolean firstTime) {
        fragment = new ProMenuLevelFragment();
        if (firstTime) {
            ((ProMenuLevelFragment) fragment).checkAppVersionFirst(true);
        }
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.fragmentContainer, fragment, TAG_FRAGMENT_LEVEL)
                .commit();
    }

    private void navigateToUnit() {
        fragment = new ProMenuUnitFragment();
        if (proMenuBundle != null) fragment.setArguments(proMenuBundle);
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.fragmentContainer, fragment, TAG_FRAGMENT_UNIT)
                .commit();
    }

    private void navigateToLesson() {
        fragment = new ProMenuLessonFragment();
        if (proMenuBundle != null) fragment.setArguments(proMenuBundle);
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.fragmentContainer, fragment, TAG_FRAGMENT_LESSON)
                .commit();
    }

    /**
     * Maps the saved tag back to the live fragment. An unrecognised tag is looked up as a level
     * fragment.
     */
    private void restoreFragment(String fragmentTag) {
        switch (fragmentTag) {
            case ProMenuActivity.TAG_FRAGMENT_LEVEL:
                fragment = (ProMenuLevelFragment) getSupportFragmentManager().findFragmentByTag(fragmentTag);
                break;
            case ProMenuActivity.TAG_FRAGMENT_UNIT:
                fragment = (ProMenuUnitFragment) getSupportFragmentManager().findFragmentByTag(fragmentTag);
                break;
            case ProMenuActivity.TAG_FRAGMENT_LESSON:
                fragment = (ProMenuLessonFragment) getSupportFragmentManager().findFragmentByTag(fragmentTag);
                break;
            default:
                fragment = (ProMenuLevelFragment) getSupportFragmentManager().findFragmentByTag(fragmentTag);
        }
    }

    public void changeBackground(int resource) {
        background.setBackgroundResource(resource);
    }

    @Override
    public void onFragmentCreated() {

    }

    @Override
    public void onFragmentCertificatePreview(MainProgress.Data.Certificate.Passed passed) {

    }

    @Override
    public void onFragmentCertificationDownload(MainProgress.Data.Certificate certificate) {

    }

    @Override
    public void onFragmentInteraction(Uri uri) {

    }

    @Override
    public void onFragmentLikedLesson(boolean isLiked, String likeId) {

    }

    /**
     * Builds the animation pair from isForward and the optional withAnimation flag, then replaces
     * the container with a new fragment for returnTo. For example, a back press (isForward false,
     * no flag) gives enter_from_left and exit_to_right.
     */
    @Override
    public void onFragmentFinish(Fragment fragment, int returnTo, boolean isForward, Boolean... withAnimation) {
        // When commits are not allowed, the request is ignored, not queued.
        if (allowCommitFragment) {
            // isForward true slides the new screen in from the right. false (used for back
            // navigation) slides it in from the left.
            int inAnimation = isForward ? R.anim.enter_from_right : R.anim.enter_from_left;
            int outAnimation = isForward ? R.anim.exit_to_left : R.anim.exit_to_right;
            // Only an explicit false in withAnimation[0] changes anything. The incoming animation
            // becomes do_nothing, while the outgoing one keeps its slide.
            inAnimation = withAnimation.length > 0 ? withAnimation[0] ? inAnimation : R.anim.do_nothing : inAnimation;
            if (returnTo == FRAGMENT_FINISH_GOTO_LEVEL) {
                this.fragment = new ProMenuLevelFragment();
                // The level fragment gets the shared bundle here, although navigateToLevel never
                // sets it.
                if (proMenuBundle != null) this.fragment.setArguments(proMenuBundle);
                getSupportFragmentManager()
                        .beginTransaction()
                        .setCustomAnimations(inAnimation, outAnimation)
                        .replace(R.id.fragmentContainer, this.fragment, TAG_FRAGMENT_LEVEL)
                        .commit();
            } else if (returnTo == FRAGMENT_FINISH_GOTO_UNIT) {
                this.fragment = new ProMenuUnitFragment();
                if (proMenuBundle != null) this.fragment.setArguments(proMenuBundle);
                getSupportFragmentManager()
                        .beginTransaction()
                        .setCustomAnimations(inAnimation, outAnimation)
                        .replace(R.id.fragmentContainer, this.fragment, TAG_FRAGMENT_UNIT)
                        .commit();
            } else if (returnTo == FRAGMENT_FINISH_GOTO_LESSON) {
                this.fragment = new ProMenuLessonFragment();
                if (proMenuBundle != null) this.fragment.setArguments(proMenuBundle);
                getSupportFragmentManager()
                        .beginTransaction()
                        .setCustomAnimations(inAnimation, outAnimation)
                        .replace(R.id.fragmentContainer, this.fragment, TAG_FRAGMENT_LESSON)
                        .commit();
            }

        }
    }

    @Override
    public void onFragmentComprehensionRunner(int lessonIndex) {

    }

    @Override
    public void onFragmentHomeExpanded(boolean shouldExpand, boolean shouldHideHeader) {

    }

    @Override
    public void onPassingBundle(Bundle fragmentBundle) {
        // Keys already present are overwritten by the fragment's newer values.
        proMenuBundle.putAll(fragmentBundle);
    }

    @Override
    public void onActivityFinish() {
        finish();
    }

    @Override
    public void onBackPress() {
        onBackPressed();
    }

    @Override
    public void onBackPressed() {
        // Back steps from lesson to unit to level, each time as a backward slide. Only from the
        // level screen (or with no fragment) does the activity handle back itself.
        if (fragment instanceof ProMenuUnitFragment) {
            onFragmentFinish(fragment, FRAGMENT_FINISH_GOTO_LEVEL, false);
        } else if (fragment instanceof ProMenuLessonFragment) {
            onFragmentFinish(fragment, FRAGMENT_FINISH_GOTO_UNIT, false);
        } else {
            super.onBackPressed();
        }
    }
}
