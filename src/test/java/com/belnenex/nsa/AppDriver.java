package com.belnenex.nsa;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.belnenex.nsa.util.DSAPreferences;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Runs the app under Robolectric the way a user does: starts an activity, lets the main looper and
 * the network run, follows the activities the app starts, finds and clicks views on the screen and
 * in the dialogs that are showing.
 */
public class AppDriver {

    private ActivityController<? extends Activity> controller;

    public AppDriver() {
        // Retrofit picks its Android platform, which hands responses to the main thread as on a
        // device, only on the Dalvik VM; it picks once, on its first use.
        String vm = System.getProperty("java.vm.name");
        System.setProperty("java.vm.name", "Dalvik");
        try {
            new retrofit2.Retrofit.Builder();
        } finally {
            System.setProperty("java.vm.name", vm);
        }
    }

    public Activity start(Class<? extends Activity> activity, Intent intent) {
        intent.setClass(RuntimeEnvironment.getApplication(), activity);
        controller = Robolectric.buildActivity(activity, intent).setup();
        idle();
        return current();
    }

    public Activity current() {
        return controller.get();
    }

    /** Recreates the current activity with its saved state, as a rotation does. */
    public Activity recreate() {
        controller.recreate();
        idle();
        return current();
    }

    /** Runs what is due on the main looper without moving the clock. */
    public void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Moves the clock on by the given time, running what falls due. */
    public void advance(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Lets the network and the main looper run, moving the clock in small steps, until the
     * condition holds; fails after about timeoutMillis of real time.
     */
    public void waitUntil(String what, long timeoutMillis, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out waiting for " + what + "\n" + screen());
            }
            advance(50);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new AssertionError(e);
            }
        }
    }

    /** The next activity the app started, or null. */
    public Intent nextStartedActivity() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /**
     * Waits for the app to start an activity of the given class, then opens it; other starts,
     * and those that name no activity (pickers, links), are passed over.
     */
    public Activity follow(Class<? extends Activity> activity, long timeoutMillis) {
        Intent[] next = new Intent[1];
        waitUntil("start of " + activity.getSimpleName(), timeoutMillis, () -> {
            Intent intent = nextStartedActivity();
            while (intent != null && (intent.getComponent() == null
                    || !activity.getName().equals(intent.getComponent().getClassName()))) {
                intent = nextStartedActivity();
            }
            next[0] = intent;
            return intent != null;
        });
        return start(activity, next[0]);
    }

    /** The views of the activity and of every dialog showing, top-most dialog first. */
    public List<View> roots() {
        List<View> roots = new ArrayList<>();
        List<Dialog> dialogs = new ArrayList<>();
        if (current() instanceof FragmentActivity) {
            collectDialogs(((FragmentActivity) current()).getSupportFragmentManager(), dialogs);
        }
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (!dialogs.contains(dialog)) {
                dialogs.add(dialog);
            }
        }
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            if (dialogs.get(i).isShowing() && dialogs.get(i).getWindow() != null) {
                roots.add(dialogs.get(i).getWindow().getDecorView());
            }
        }
        roots.add(current().getWindow().getDecorView());
        return roots;
    }

    private static void collectDialogs(FragmentManager manager, List<Dialog> dialogs) {
        for (Fragment fragment : manager.getFragments()) {
            if (fragment instanceof DialogFragment && ((DialogFragment) fragment).getDialog() != null) {
                dialogs.add(((DialogFragment) fragment).getDialog());
            }
            if (fragment.isAdded()) {
                collectDialogs(fragment.getChildFragmentManager(), dialogs);
            }
        }
    }

    /** The first shown view with this id, dialogs first. */
    @SuppressWarnings("unchecked")
    public <T extends View> T find(int id) {
        View view = shownView(id);
        if (view != null) {
            return (T) view;
        }
        throw new AssertionError("No view " + RuntimeEnvironment.getApplication().getResources()
                .getResourceEntryName(id) + " on the screen\n" + screen());
    }

    /** Whether a view with this id is shown, on the screen or in a dialog. */
    public boolean shown(int id) {
        return shownView(id) != null;
    }

    private View shownView(int id) {
        for (View root : roots()) {
            View view = root.findViewById(id);
            if (view != null && view.isShown()) {
                return view;
            }
        }
        return null;
    }

    public void click(int id) {
        View view = find(id);
        if (!view.performClick()) {
            throw new AssertionError("Click not handled: " + view);
        }
        idle();
    }

    /**
     * Clicks the first shown view whose text is exactly this, dialogs first: a text button may be
     * a label inside a clickable frame, so the nearest ancestor with a click listener takes it.
     */
    public void clickText(String text) {
        for (View root : roots()) {
            for (TextView label : views(root, TextView.class)) {
                if (label.isShown() && label.getText().toString().trim().equals(text)) {
                    View view = label;
                    while (view != null && !view.hasOnClickListeners()) {
                        view = view.getParent() instanceof View ? (View) view.getParent() : null;
                    }
                    if (view == null) {
                        break;
                    }
                    if (!view.performClick()) {
                        throw new AssertionError("Click not handled: " + text);
                    }
                    idle();
                    return;
                }
            }
        }
        throw new AssertionError("No " + text + " to click\n" + screen());
    }

    /** The shown image view showing this drawable resource, dialogs first, or null. */
    public ImageView image(int drawable) {
        for (View root : roots()) {
            ImageView view = image(root, drawable);
            if (view != null) {
                return view;
            }
        }
        return null;
    }

    /** The shown image view under root showing this drawable resource, or null. */
    public static ImageView image(View root, int drawable) {
        for (ImageView view : views(root, ImageView.class)) {
            if (view.isShown() && view.getDrawable() != null
                    && shadowOf(view.getDrawable()).getCreatedFromResId() == drawable) {
                return view;
            }
        }
        return null;
    }

    /** Clicks the shown image view showing this drawable resource, dialogs first. */
    public void clickImage(int drawable) {
        View view = image(drawable);
        if (view == null || !view.performClick()) {
            throw new AssertionError("No image to click\n" + screen());
        }
        idle();
    }

    /** The views of this type under root, root included, shown or not, in tree order. */
    public static <T extends View> List<T> views(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(root)) {
            found.add(type.cast(root));
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                found.addAll(views(((ViewGroup) root).getChildAt(i), type));
            }
        }
        return found;
    }

    /** The fragment shown in the activity's container. */
    public Fragment fragment(int container) {
        return ((FragmentActivity) current()).getSupportFragmentManager().findFragmentById(container);
    }

    /** Fills in the sign-in form on the screen, ticks its check box and sends it. */
    public void submitSignIn(String email, String password) {
        ((EditText) find(R.id.editTextEmail)).setText(email);
        ((EditText) find(R.id.editTextPassword)).setText(password);
        ((CheckBox) find(R.id.checkbox)).setChecked(true);
        click(R.id.buttonSignIn);
    }

    /** Signs in through SignInFormActivity; the caller follows where the app goes next. */
    public void signIn(String email, String password) {
        start(SignInFormActivity.class, new Intent());
        submitSignIn(email, password);
    }

    /** Signs in, as a user who has accepted the agreement, and waits for the home screen. */
    public void signInToHome(String email, String password) {
        DSAPreferences.setIsAgree(RuntimeEnvironment.getApplication(), true);
        signIn(email, password);
        follow(MainActivity.class, 20000);
        waitUntil("home", 20000, () -> shows("STUDY"));
    }

    /**
     * Taps the home screen's burger icon and lets the drawer slide open: Robolectric draws no
     * frames, so the drawer's settling (computeScroll, run on each frame) is driven here.
     */
    public void openDrawer() {
        clickImage(R.mipmap.ic_home);
        DrawerLayout drawer = current().findViewById(R.id.drawerLayout);
        for (int i = 0; i < 200 && !drawer.isDrawerOpen(Gravity.START); i++) {
            advance(16);
            drawer.computeScroll();
        }
        idle();
    }

    /** Makes every sound the app plays through MediaPlayer last this long. */
    public void soundsLast(int millis) {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(millis, 0));
    }

    /** Grants the app the microphone. */
    public void allowMicrophone() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
    }

    /** Whether a shown text view on the screen or a dialog contains the text. */
    public boolean shows(String text) {
        return screen().contains(text);
    }

    /** The activity, its texts and buttons, and the dialogs showing, as text. */
    public String screen() {
        StringBuilder out = new StringBuilder(current().getClass().getSimpleName()).append('\n');
        for (View root : roots()) {
            describe(root, "  ", out);
        }
        return out.toString();
    }

    private static void describe(View view, String indent, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        String text = view instanceof TextView ? ((TextView) view).getText().toString().trim() : "";
        if (!text.isEmpty()) {
            out.append(indent).append(view.isClickable() ? "[button] " : "").append(text).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                describe(((ViewGroup) view).getChildAt(i), indent, out);
            }
        }
    }
}
