package com.belnenex.nsa.libs;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.belnenex.nsa.R;

/**
 * Non-cancelable reminder, shown before a lesson, to find a quiet place. Its texts come from the
 * layout; its one button closes it and runs the listener, which starts the lesson.
 */
public class NoiseAlertDialog extends DialogFragment {
    private Runnable listener;

    public static NoiseAlertDialog newInstance() {
        return new NoiseAlertDialog();
    }

    /**
     * Must be called before show. Returns this for chaining.
     */
    public NoiseAlertDialog setListener(Runnable listener) {
        this.listener = listener;
        return this;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A copy the system recreates has no listener and closes at once; the same tap opens a
        // working one.
        if (listener == null) {
            dismissAllowingStateLoss();
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        if (getDialog() != null && getDialog().getWindow() != null) {
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        }
        return inflater.inflate(R.layout.layout_noise_alert_dialog, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setCancelable(false);

        if (getDialog() != null && getDialog().getWindow() != null) {
            getDialog().getWindow().setBackgroundDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.bg_custom_alert_dialog, null));
        }

        ImageView imageNoise = view.findViewById(R.id.imageNoise);
        imageNoise.setImageResource(R.drawable.ic_noise);

        view.findViewById(R.id.button_ok).setOnClickListener(v -> {
            dismiss();
            if (listener != null) listener.run();
        });
    }

    @Override
    public void show(@NonNull FragmentManager manager, String tag) {
        // commitAllowingStateLoss lets show run after state is saved; if it still throws, the
        // dialog is not shown.
        try {
            FragmentTransaction fragmentTransaction = manager.beginTransaction();
            fragmentTransaction.add(this, tag);
            fragmentTransaction.commitAllowingStateLoss();
        } catch (IllegalStateException ex) {
            Log.d("NoiseAlertDialog", "Exception: ", ex);
        }
    }
}
