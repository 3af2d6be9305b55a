package com.belnenex.nsa;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.gridlayout.widget.GridLayout;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Finds what the app builds in code (views with no id, known by their text or image) and signs a
 * user in through the form. Used by the My Lessons, Neo JR, teacher and Pro menu job tests.
 */
final class JobScreens {

    private JobScreens() {
    }

    /** Lets lesson audio play (half a second each) and the microphone be used. */
    static void allowAudio() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
    }

    static void signIn(AppDriver app, String email, String password) {
        app.start(SignInFormActivity.class, new Intent());
        ((EditText) app.find(R.id.editTextEmail)).setText(email);
        ((EditText) app.find(R.id.editTextPassword)).setText(password);
        ((CheckBox) app.find(R.id.checkbox)).setChecked(true);
        app.click(R.id.buttonSignIn);
    }

    /** Clicks the shown view with exactly this text, or the nearest parent that handles clicks. */
    static void clickText(AppDriver app, String text) {
        for (View root : app.roots()) {
            View view = find(root, v -> v instanceof TextView && ((TextView) v).getText().toString().trim().equals(text));
            while (view != null && !view.performClick()) {
                view = view.getParent() instanceof View ? (View) view.getParent() : null;
            }
            if (view != null) {
                app.idle();
                return;
            }
        }
        throw new AssertionError("No " + text + " to click\n" + app.screen());
    }

    /** The shown image view showing this drawable resource, or null. */
    static View image(AppDriver app, int drawable) {
        for (View root : app.roots()) {
            View view = image(root, drawable);
            if (view != null) {
                return view;
            }
        }
        return null;
    }

    static View image(View root, int drawable) {
        return find(root, v -> v instanceof ImageView && ((ImageView) v).getDrawable() != null
                && shadowOf(((ImageView) v).getDrawable()).getCreatedFromResId() == drawable);
    }

    static void clickImage(AppDriver app, int drawable) {
        View view = image(app, drawable);
        if (view == null || !view.performClick()) {
            throw new AssertionError("No image to click\n" + app.screen());
        }
        app.idle();
    }

    /** Whether a view with this id is on the screen. */
    static boolean shown(AppDriver app, int id) {
        for (View root : app.roots()) {
            View view = root.findViewById(id);
            if (view != null && view.isShown()) {
                return true;
            }
        }
        return false;
    }

    /** The fragment shown in the activity's container. */
    static Fragment fragment(AppDriver app, int container) {
        return ((FragmentActivity) app.current()).getSupportFragmentManager().findFragmentById(container);
    }

    /** The My Lessons grid cell whose lesson details (shown or not) contain the text, or null. */
    static ViewGroup cell(AppDriver app, String text) {
        for (View root : app.roots()) {
            ViewGroup cell = (ViewGroup) findAll(root, v -> v instanceof FrameLayout && v.getParent() instanceof GridLayout
                    && texts(v).contains(text));
            if (cell != null) {
                return cell;
            }
        }
        return null;
    }

    /** Taps a grid cell: its first child that handles clicks. */
    static void tap(AppDriver app, ViewGroup cell) {
        for (int i = 0; i < cell.getChildCount(); i++) {
            if (cell.getChildAt(i).hasOnClickListeners()) {
                cell.getChildAt(i).performClick();
                app.idle();
                return;
            }
        }
        throw new AssertionError("Nothing to tap in the cell");
    }

    private static String texts(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText() + "\n";
        }
        StringBuilder out = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out.toString();
    }

    private interface Test {
        boolean matches(View view);
    }

    /** The first shown view under root that matches. */
    private static View find(View root, Test test) {
        if (!root.isShown()) {
            return null;
        }
        if (test.matches(root)) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View view = find(((ViewGroup) root).getChildAt(i), test);
                if (view != null) {
                    return view;
                }
            }
        }
        return null;
    }

    /** The first view under root that matches, shown or not. */
    private static View findAll(View root, Test test) {
        if (test.matches(root)) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View view = findAll(((ViewGroup) root).getChildAt(i), test);
                if (view != null) {
                    return view;
                }
            }
        }
        return null;
    }
}
