/*
 * Single callback for a completed fill-in-the-blank answer. The implementer returns a Dialog
 * paired with a Boolean.
 */
package com.belnenex.nsa.listener;

import android.app.Dialog;
import android.util.Pair;
import android.view.View;

public interface ComprehensionListener {
    Pair<Dialog, Boolean> onCompleteFillOnTheBlank(View view, String correct, String word);
}
