package com.belnenex.nsa.ui;

import androidx.fragment.app.DialogFragment;

/**
 * Common parent of the app's dialog fragments. T is the type of the listener a subclass reports
 * to; subclasses keep that listener themselves.
 */
public class BaseDialogFragment<T> extends DialogFragment {
}
