/*
 * Hosts the level, unit and lesson fragments in one container and swaps between them when a
 * fragment reports through onFragmentFinish that it is done. The field fragment tracks the current
 * one, and its tag is saved and restored across recreation. The static allowCommitFragment flag is
 * true between onResume and onStop. It gates every swap made through onFragmentFinish, so requests
 * made while the activity is stopped are dropped. Back walks lesson to unit to level, then leaves
 * for MainActivity.
 */
package com.belnenex.nsa;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;

import com.belnenex.nsa.fragment.MyLessonsLessonFragment;
import com.belnenex.nsa.fragment.MyLessonsLevelFragment;
import com.belnenex.nsa.fragment.MyLessonsUnitFragment;
import com.belnenex.nsa.listener.MyLessonsNeoJRFragmentListener;

public class MyLessonsNeoJRActivity extends AppCompatActivity implements MyLessonsNeoJRFragmentListener {
    /**
     * Values for the arg parameter of onFragmentFinish, naming the fragment to show next.
     */
    public static final int FRAGMENT_FINISH_GOTO_LEVEL = 0;
    public static final int FRAGMENT_FINISH_GOTO_UNIT = 1;
    public static final int FRAGMENT_FINISH_GOTO_LESSON = 2;

    public static final String TAG_FRAGMENT_LEVEL = "home";
    public static final String TAG_FRAGMENT_UNIT = "unit";
    public static final String TAG_FRAGMENT_LESSON = "lesson";

    /**
     * Bundle key under which the current fragment's tag is saved.
     */
    public static final String TAG_SAVED_FRAGMENT = "fragment";

    public Fragment fragment;
    /**
     * Static, so it is shared by every instance of this activity.
     */
    public static boolean allowCommitFragment;

    private boolean isReturn = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_lessons_neo_jr);

        ((ConstraintLayout) findViewById(R.id.background)).setBackgroundResource(R.drawable.background_neojr_plus);

        Bundle extras = getIntent().getExtras();
        if(extras !=null) {
            // A true "my_lessons_return" opens the lesson list first instead of the level list.
            isReturn = extras.getBoolean("my_lessons_return");
        }

        // After recreation the FragmentManager has already restored the fragments, so only the
        // field is pointed back at the right one.
        if (savedInstanceState == null) {
            if(isReturn){
                goToLessons();
            }else {
                goToLevel();
            }
        }else {
            restoreFragment(savedInstanceState.getString(TAG_SAVED_FRAGMENT));
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the tag of the current fragment; restoreFragment maps it back.
        outState.putString(TAG_SAVED_FRAGMENT, fragment.getTag());
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        allowCommitFragment = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        allowCommitFragment = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private void goToLevel() {
        fragment = new MyLessonsLevelFragment();

        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.fragmentContainer, fragment, TAG_FRAGMENT_LEVEL)
                .commit();
    }

    private void goToLessons() {
        fragment = new MyLessonsLessonFragment();

        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.fragmentContainer, fragment, TAG_FRAGMENT_LESSON)
                .commit();
    }

    private void restoreFragment(String fragmentTag) {
        switch (fragmentTag) {
            case TAG_FRAGMENT_LEVEL:
                fragment =
                        (MyLessonsLevelFragment) getSupportFragmentManager().findFragmentByTag(fragmentTag);
                break;
            case TAG_FRAGMENT_UNIT:
                fragment =
                        (MyLessonsUnitFragment) getSupportFragmentManager().findFragmentByTag(fragmentTag);
                break;
            case TAG_FRAGMENT_LESSON:
                fragment =
                        (MyLessonsLessonFragment) getSupportFragmentManager().findFragmentByTag(fragmentTag);
                break;
        }
    }

    @Override
    public void onActivityFinish() {
    }

    @Override
    public void onFragmentFinish(Fragment currentFragment, int arg, boolean isForward, Boolean... isAnim) {
        if (allowCommitFragment) {
            int in, out;

            if (!isForward) {
                in = R.anim.enter_from_left;
                out = R.anim.exit_to_right;
            } else {
                in = R.anim.enter_from_right;
                out = R.anim.exit_to_left;
            }

            // Passing false as the optional flag makes the incoming fragment appear without
            // animation. Omitting it, as onBackPressed does, keeps both animations.
            if (isAnim.length > 0 && !isAnim[0]) in = R.anim.do_nothing;

            if (arg == FRAGMENT_FINISH_GOTO_LEVEL) {
                this.fragment = new MyLessonsLevelFragment();

                ((MyLessonsLevelFragment) this.fragment)
                        .addPreviousFragmentTag(currentFragment.getTag());

                getSupportFragmentManager()
                        .beginTransaction()
                        .setCustomAnimations(in, out)
                        .replace(R.id.fragmentContainer, this.fragment, TAG_FRAGMENT_LEVEL)
                        .commit();
            } else if (arg == FRAGMENT_FINISH_GOTO_UNIT) {
                this.fragment = new MyLessonsUnitFragment();

                ((MyLessonsUnitFragment) this.fragment)
                        .addPreviousFragmentTag(currentFragment.getTag());

                getSupportFragmentManager()
                        .beginTransaction()
                        .setCustomAnimations(in, out)
                        .replace(R.id.fragmentContainer, this.fragment, TAG_FRAGMENT_UNIT)
                        .commit();
            } else if (arg == FRAGMENT_FINISH_GOTO_LESSON) {
                this.fragment = new MyLessonsLessonFragment();

                ((MyLessonsLessonFragment) this.fragment)
                        .addPreviousFragmentTag(currentFragment.getTag());

                getSupportFragmentManager()
                        .beginTransaction()
                        .setCustomAnimations(in, out)
                        .replace(R.id.fragmentContainer, this.fragment, TAG_FRAGMENT_LESSON)
                        .commit();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back from a unit goes to levels, and back from a lesson goes to units, both with the
        // backward slide. From levels it opens MainActivity and finishes.
        if(fragment instanceof MyLessonsUnitFragment){
            onFragmentFinish(fragment, FRAGMENT_FINISH_GOTO_LEVEL, false);
        }else if(fragment instanceof MyLessonsLessonFragment){
            onFragmentFinish(fragment, FRAGMENT_FINISH_GOTO_UNIT, false);
        }else {
            startActivity(new Intent(getApplicationContext(), MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP));
            finish();
        }
    }
}
