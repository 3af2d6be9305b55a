package com.belnenex.nsa.fragment;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import com.belnenex.nsa.R;
import com.belnenex.nsa.listener.AnimationListener;
import com.belnenex.nsa.listener.AudioListener;
import com.belnenex.nsa.listener.ButtonListener;
import com.belnenex.nsa.listener.PauseDialogListener;
import com.belnenex.nsa.listener.ViewListener;
import com.belnenex.nsa.ui.ErrorDialogFragment;
import com.belnenex.nsa.util.Fonts;
import com.belnenex.nsa.util.SpeechRecognizerListener;

public class ComprehensionRunnerFragment extends Fragment implements AnimationListener,
        ButtonListener, ViewListener, AudioListener, SpeechRecognizerListener,
        PauseDialogListener, ErrorDialogFragment.OnDialogFragmentClickListener {

    private View view;

    /**
     * Pause overlay with resume and exit buttons. The isAnimationFinished flag blocks a second
     * show, dismiss, back press or resume click for 1000 ms after each show or dismiss, so the
     * open and close animations cannot overlap.
     */
    public static class PauseDialog extends DialogFragment {

        Fonts fonts;
        public boolean isShow = false;
        public boolean isAnimationFinished = true;
        Context context;

        PauseDialogListener listener;

        public PauseDialog() {
        }

        public PauseDialog(PauseDialogListener listener) {
            this.listener = listener;
        }

        @Override
        public void onAttach(Context context) {
            super.onAttach(context);

            // When the system re-creates this fragment it uses the no-argument constructor, so the
            // listener is null and the dialog closes itself, since nothing could receive resume or
            // exit.
            if (listener == null)
                dismiss();
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
            // Set here because the dialog and its window already exist by this point.
            getDialog().getWindow().getAttributes().windowAnimations = R.style.PauseDialogAnimation;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Light);
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            Dialog dialog = new Dialog(getContext(), getTheme()) {
                @Override
                public void onBackPressed() {
                    // Back works like the resume button and is ignored while the animation is
                    // still running.
                    if (isAnimationFinished) {
                        if (listener == null)
                            dismiss();
                        else {
                            listener.resumeDialogCallback();
                            dismiss();
                        }
                    }
                }
            };

            Drawable drawableColor = new ColorDrawable(ContextCompat.getColor(getContext(), R.color.dyned_pause_dialog_bg));
            // The alpha ranges from 0 to 255, so 150 leaves the background about 59% opaque.
            drawableColor.setAlpha(150);
            dialog.getWindow().setBackgroundDrawable(drawableColor);

            return dialog;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.pause_layout, container, false);

            context = rootView.getContext();
            fonts = new Fonts(context);

            ImageButton buttonResume = rootView.findViewById(R.id.buttonResume);
            ImageButton buttonExit = rootView.findViewById(R.id.buttonExit);

            buttonResume.setOnClickListener(onButtonDialogResumeClicked);

            buttonExit.setOnClickListener(onButtonDialogExitClicked);

            TextView textViewResumePause = rootView.findViewById(R.id.textViewResumePause);
            TextView textViewExitPause = rootView.findViewById(R.id.textViewExitPause);

            textViewResumePause.setTypeface(fonts.fontRegular());
            textViewExitPause.setTypeface(fonts.fontRegular());

            return rootView;
        }

        @Override
        public void show(FragmentManager manager, String tag) {
            // A call made within 1000 ms of the last show or dismiss is dropped. The listener must
            // be set, since it is called without a null check.
            if (isAnimationFinished) {
                super.show(manager, tag);
                listener.onShowPauseDialog();
                isAnimationFinished = false;
                new Handler().postDelayed(() -> {
                    isAnimationFinished = true;
                    // isShow only turns true after the delay, so isDialogShown stays false for the
                    // first second after showing.
                    isShow = true;
                }, 1000);
            }
        }

        @Override
        public void onDismiss(DialogInterface dialog) {
            // While the lock is held, this dismissal skips the base handling and leaves isShow
            // unchanged.
            if (isAnimationFinished) {
                super.onDismiss(dialog);
                isAnimationFinished = false;
                new Handler().postDelayed(() -> {
                            isAnimationFinished = true;
                            isShow = false;
                        },
                        1000);
            }
        }

        public boolean isDialogShown() {
            return isShow;
        }

        private View.OnClickListener onButtonDialogResumeClicked = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isAnimationFinished) {
                    if (listener == null)
                        dismiss();
                    else {
                        listener.resumeDialogCallback();
                        dismiss();
                    }
                }
            }
        };


        private View.OnClickListener onButtonDialogExitClicked = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Exit is not held back by the animation flag, unlike resume.
                if (listener == null)
                    dismiss();
                else {
                    listener.exitDialogCallback();
                    dismiss();
                }
            }
        };
    }
}
