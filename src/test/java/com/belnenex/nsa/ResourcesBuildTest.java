/*
 * Checks under Robolectric that resource ids and layouts match what the app's code expects. Fixed
 * numeric string ids still resolve to text, and the lesson layout inflates with the views its
 * fragment looks up.
 */
package com.belnenex.nsa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.constraintlayout.widget.ConstraintLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The resources compiled by aapt, the generated R and Robolectric agree. */
@RunWith(RobolectricTestRunner.class)
public class ResourcesBuildTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void numericStringIdsThatTheCodeWritesResolve() {
        // Pins the generated values, so a build that renumbers these strings fails here.
        assertEquals(0x7f1301da, R.string.title_settings_dialog);
        assertEquals(0x7f130180, R.string.rationale_ask_again);
        // Looks up the same string by its R constant and by a raw int, and both give the same
        // text.
        assertEquals(context.getString(R.string.title_settings_dialog), context.getString(2131952090));
        assertTrue(context.getString(2131952000).length() > 0);
    }

    @Test
    public void lessonLayoutHoldsTheViewsItsFragmentLooksUp() {
        View root = LayoutInflater.from(context).inflate(R.layout.fragment_presentation, null);
        RelativeLayout viewContent = root.findViewById(R.id.viewContent);
        assertNotNull(viewContent);
        // The parent is a ConstraintLayout, so a layout change that wraps viewContent differently
        // fails here.
        assertTrue(viewContent.getParent() instanceof ConstraintLayout);
        assertNotNull(root.findViewById(R.id.viewMaster));
    }
}
