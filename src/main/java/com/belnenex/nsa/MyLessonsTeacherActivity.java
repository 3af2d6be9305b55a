/*
 * Shows one of two fragments, a level screen or a lesson screen, in a single container and
 * switches between them. The intent's page extra picks the first screen. Later switches come from
 * the fragments through onFragmentFinish, which sets slide animations and stops the background
 * animation until onFragmentViewCreated resumes it. The onFragmentPassing callbacks store code,
 * unit and levelAndUnit, which become the arguments of each new lesson fragment. The field
 * fragment tracks what is shown, and its tag is saved with the instance state so it can be found
 * again after recreation.
 */
package com.belnenex.nsa;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.airbnb.lottie.LottieAnimationView;
import com.belnenex.nsa.fragment.MyLessonsTeacherLessonFragment;
import com.belnenex.nsa.fragment.MyLessonsTeacherLevelFragment;
import com.belnenex.nsa.listener.MyLessonsTeacherFragmentListener;

public class MyLessonsTeacherActivity extends AppCompatActivity implements MyLessonsTeacherFragmentListener {

    /**
     * The first key holds the shown fragment's tag in the saved state; the other two are the tags
     * given to the fragments, which restoreFragment matches against.
     */
    public final static String TAG_SAVED_FRAGMENT = "fragment";
    public final static String TAG_FRAGMENT_LEVEL = "level";
    public final static String TAG_FRAGMENT_LESSON = "lesson";

    private LottieAnimationView lottieBg;
    /**
     * One Bundle is reused as the arguments of every lesson fragment this instance builds; each
     * build overwrites its three keys before setArguments.
     */
    private Bundle bundle;
    private String levelAndUnit, code;
    private int unit;
    /**
     * The fragment last placed in the container; onBackPressed reads its type and
     * onSaveInstanceState its tag.
     */
    public Fragment fragment;

    /**
     * This flag is static, so every instance of this activity shares it. It is true from onResume
     * until the onStop of the instance that last resumed. Outside that window onFragmentFinish
     * drops transitions instead of queueing them.
     */
    public static boolean allowCommitFragment = false;
    /**
     * Lets onStop tell whether this instance set allowCommitFragment, so an older instance
     * stopping after a newer one resumed leaves the flag true.
     */
    private static MyLessonsTeacherActivity resumedInstance;
    /**
     * Values for the where argument of onFragmentFinish; any other value replaces no fragment.
     */
    public static final int FRAGMENT_FINISH_GOTO_LEVEL  = 0;
    public static final int FRAGMENT_FINISH_GOTO_LESSON = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_lessons_teacher);

        lottieBg = findViewById(R.id.lottieBg);

        // The field is always null on a new instance, so this creates the shared arguments Bundle.
        if (bundle == null) {
            bundle = new Bundle();
        }

        // Only a fresh start reads the intent; after recreation the fragment manager has already
        // restored the shown fragment, so the activity just finds it again by tag.
        if (savedInstanceState == null) {
            String page = getIntent().getStringExtra("page");
            if (page != null) {
                code = getIntent().getStringExtra("code");
                unit = getIntent().getIntExtra("unit", 0);
                levelAndUnit = getIntent().getStringExtra("level_and_unit");

                switch (page) {
                    case "teacher_my_lessons_screen":
                        goToMyLessonsTeacherLesson();
                        return;
                    case "teacher_level_screen":
                        goToMyLessonsTeacherLevel();
                        return;
                    default:
                        goToMyLessonsTeacherLevel();
                        return;
                }
            }
            goToMyLessonsTeacherLevel();
        } else {
            // Only the fragment reference is recovered here; code, unit and levelAndUnit keep
            // their field defaults until the onFragmentPassing callbacks set them.
            restoreFragment(savedInstanceState.getString(TAG_SAVED_FRAGMENT));
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (fragment != null) {
            // Saving the tag rather than the object lets restoreFragment look the same fragment up
            // in the restored fragment manager.
            outState.putString(TAG_SAVED_FRAGMENT, fragment.getTag());
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumedInstance = this;
        allowCommitFragment = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (resumedInstance == this) {
            resumedInstance = null;
            allowCommitFragment = false;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private void goToMyLessonsTeacherLevel() {
        fragment = new MyLessonsTeacherLevelFragment();
        getSupportFragmentManager().beginTransaction().replace(R.id.fragmentContainer, fragment, TAG_FRAGMENT_LEVEL).commit();
    }

    private void goToMyLessonsTeacherLesson() {
        fragment = new MyLessonsTeacherLessonFragment();
        bundle.putString("code", code);
        bundle.putInt("unit", unit);
        bundle.putString("level_and_unit", levelAndUnit);
        fragment.setArguments(bundle);
        getSupportFragmentManager().beginTransaction().replace(R.id.fragmentContainer, fragment, TAG_FRAGMENT_LESSON).commit();
    }

    private void restoreFragment(String tag) {
        // With no saved tag the field stays null, so onBackPressed falls through to the default
        // handling.
        if (tag == null) {
            return;
        }
        switch (tag) {
            case TAG_FRAGMENT_LEVEL:
                fragment = (MyLessonsTeacherLevelFragment) getSupportFragmentManager()
                        .findFragmentByTag(tag);
                break;
            case TAG_FRAGMENT_LESSON:
                fragment = (MyLessonsTeacherLessonFragment) getSupportFragmentManager()
                        .findFragmentByTag(tag);
                break;
        }
    }

    @Override
    public void onFragmentFinish(Fragment previousFragment, int where, boolean onForward, Boolean... isSlide) {
        // A request outside the resumed window is dropped before anything changes, including the
        // background animation.
        if (!allowCommitFragment) return;

        lottieBg.cancelAnimation();

        int enterAnimation, exitAnimation;

        // Backward moves slide the new fragment in from the left and the old one out to the right;
        // forward moves mirror this.
        if (!onForward) {
            enterAnimation = R.anim.enter_from_left;
            exitAnimation = R.anim.exit_to_right;
        } else {
            enterAnimation = R.anim.enter_from_right;
            exitAnimation = R.anim.exit_to_left;
        }

        // Passing false as the optional last argument keeps the exit slide but makes the new
        // fragment appear without sliding in; passing nothing or true keeps both slides.
        if (isSlide.length > 0 && !isSlide[0]) {
            enterAnimation = R.anim.do_nothing;
        }

        if (where == FRAGMENT_FINISH_GOTO_LEVEL) {
            fragment = new MyLessonsTeacherLevelFragment();
            MyLessonsTeacherLevelFragment castResponseFragment = (MyLessonsTeacherLevelFragment) fragment;
            // The new fragment receives the tag of the fragment it replaces.
            castResponseFragment.addPreviousFragmentTag(previousFragment.getTag());

            getSupportFragmentManager().beginTransaction()
                    .setCustomAnimations(enterAnimation, exitAnimation)
                    .replace(R.id.fragmentContainer, fragment, TAG_FRAGMENT_LEVEL)
                    .commit();
        } else if (where == FRAGMENT_FINISH_GOTO_LESSON) {
            fragment = new MyLessonsTeacherLessonFragment();
            // Built from the latest values read from the intent or passed in by the fragments.
            bundle.putString("level_and_unit", levelAndUnit);
            bundle.putString("code", code);
            bundle.putInt("unit", unit);
            fragment.setArguments(bundle);
            MyLessonsTeacherLessonFragment castResponseFragment = (MyLessonsTeacherLessonFragment) fragment;
            castResponseFragment.addPreviousFragmentTag(previousFragment.getTag());

            getSupportFragmentManager().beginTransaction()
                    .setCustomAnimations(enterAnimation, exitAnimation)
                    .replace(R.id.fragmentContainer, fragment, TAG_FRAGMENT_LESSON)
                    .commit();
        }
    }

    @Override
    public void onFragmentViewCreated() {
        lottieBg.resumeAnimation();
    }

    @Override
    public void onActivityFinish() {

    }

    @Override
    public void onActivityBackPressed() {
        onBackPressed();
    }

    @Override
    public void onFragmentPassingLevelAndUnit(String levelAndUnit) {
        this.levelAndUnit = levelAndUnit;
    }

    @Override
    public void onFragmentPassingCode(String code) {
        this.code = code;
    }

    @Override
    public void onFragmentPassingUnit(int unit) {
        this.unit = unit;
    }

    @Override
    public void onBackPressed() {
        // From the lesson screen, back returns to the level screen with backward slides instead of
        // closing the activity; otherwise the default handling applies.
        if (fragment instanceof MyLessonsTeacherLessonFragment) {
            onFragmentFinish(fragment, FRAGMENT_FINISH_GOTO_LEVEL, false);
        } else {
            super.onBackPressed();
        }
    }
}
