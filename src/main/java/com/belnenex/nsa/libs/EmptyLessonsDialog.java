/*
 * A dialog that the user cannot cancel, with an optional title and message and up to two buttons.
 * A caller builds it with newInstance, chains setButton and then shows it. show commits with state
 * loss allowed and logs an IllegalStateException instead of throwing. onAttach may swap the
 * listener for the context. onViewCreated finds the views, styles them in setCosmetic (whose
 * private setButton reveals the buttons) and then wires the clicks, which notify the listener and
 * dismiss.
 */
package com.belnenex.nsa.libs;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.belnenex.nsa.R;
import com.belnenex.nsa.listener.EmptyLessonsDialogListener;
import com.belnenex.nsa.util.Fonts;

public class EmptyLessonsDialog extends DialogFragment {

    private TextView noLessonTitle, noLessonMessage, nButton, pButton;
    private ConstraintLayout constraintMessage;
    /**
     * When a button text is empty, that button's visibility is left as the layout sets it.
     */
    private CharSequence pButtonText = "";
    private CharSequence nButtonText = "";
    /**
     * The title and message statics are shared by every instance, and each newInstance call
     * overwrites them. Only the title goes into the arguments. The shown text is always read from
     * these fields.
     */
    private Context mContext;
    private static String textTitle = "";
    private static String textMessage = "";
    private EmptyLessonsDialogListener emptyLessonsDialogListener;

    public static EmptyLessonsDialog newInstance(Context context, String title, String Message) {
        EmptyLessonsDialog frag = new EmptyLessonsDialog();
        Bundle args = new Bundle();
        // A context set here does not survive recreation; onAttach then falls back to the attached
        // context.
        frag.mContext = context;
        textTitle = title;
        textMessage = Message;
        args.putString("title", title);
        frag.setArguments(args);

        return frag;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        if (getDialog() != null && getDialog().getWindow() != null) {
            // The title bar is removed here because requestFeature has to run before the window's
            // content is set.
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        }
        return inflater.inflate(R.layout.layout_empty_lessons_dialog, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // Back presses and outside touches cannot close the dialog, so it closes only through the
        // two buttons.
        setCancelable(false);

        if (getDialog() != null && getDialog().getWindow() != null) {
            // By this point mContext is non-null, because onAttach filled it if newInstance did
            // not.
            getDialog().getWindow().setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.bg_custom_alert_dialog));
        }

        constraintMessage = view.findViewById(R.id.constraintMessage);
        noLessonTitle = view.findViewById(R.id.tvNoLessonTitle);
        noLessonMessage = view.findViewById(R.id.tvNoLessonMessage);
        nButton = view.findViewById(R.id.noLessonNButton);
        pButton = view.findViewById(R.id.noLessonPButton);

        setCosmetic();
        initListener();
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        if (mContext == null) {
            mContext = context;
        }
        Log.d("Xnull", "onAttach - context: " + mContext);

        // mContext comes from newInstance, or from the attached context when the fragment is
        // recreated. This runs after setButton, so when the check passes it replaces the listener
        // given there.
        if (mContext instanceof EmptyLessonsDialogListener) {
            emptyLessonsDialogListener = (EmptyLessonsDialogListener) mContext;
        }

        Log.d("Xnull", "onAttach - emptyLessonsDialogListener: " + emptyLessonsDialogListener);

    }

    @Override
    public void show(FragmentManager manager, String tag) {
        try {
            FragmentTransaction fragmentTransaction = manager.beginTransaction();
            fragmentTransaction.add(this, tag);
            // commitAllowingStateLoss allows showing after the host has saved its state; in that
            // case the dialog is not restored later.
            fragmentTransaction.commitAllowingStateLoss();
        } catch (IllegalStateException ex) {
            Log.d("EmptyLessonsDialog", "Exception: ", ex);
        }

    }

    private void setCosmetic() {
        Fonts fonts = new Fonts(mContext);

        // The title and message views are made visible only for non-empty text; with empty text
        // they keep the layout's visibility.
        if(!textTitle.equals("")){
            noLessonTitle.setVisibility(View.VISIBLE);
        }
        if(!textMessage.equals("")){
            noLessonMessage.setVisibility(View.VISIBLE);
        }

        noLessonTitle.setTypeface(fonts.fontBold());
        noLessonMessage.setTypeface(fonts.fontRegular());
        nButton.setTypeface(fonts.fontBold());
        pButton.setTypeface(fonts.fontBold());

        noLessonTitle.setTextColor(mContext.getResources().getColor(R.color.black1));
        noLessonMessage.setTextColor(mContext.getResources().getColor(R.color.black1));
        nButton.setTextColor(mContext.getResources().getColor(R.color.neo_dark_blue));
        pButton.setTextColor(mContext.getResources().getColor(R.color.neo_dark_blue));

        noLessonTitle.setTextSize(17);
        noLessonMessage.setTextSize(16);
        nButton.setTextSize(17);
        pButton.setTextSize(17);

        noLessonTitle.setText(textTitle);
        noLessonMessage.setText(textMessage);

        setButton();
    }

    private void setButton() {

        // With only the positive text set, the positive button alone is shown with the
        // single-button background.
        if (!pButtonText.equals("")) {
            pButton.setText(pButtonText);
            pButton.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.bg_single_button_custom_dialog, null));
            pButton.setVisibility(View.VISIBLE);

        }

        // Whenever negative text is set, both buttons are shown whatever the positive text is, and
        // the positive background becomes the rounded one, overriding the first block.
        if (!nButtonText.equals("")) {
            pButton.setText(pButtonText);
            pButton.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.bg_positive_btn_rounded, null));
            pButton.setVisibility(View.VISIBLE);

            nButton.setText(nButtonText);
            nButton.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.bg_negative_btn_rounded, null));
            nButton.setVisibility(View.VISIBLE);

        }
    }

    private void initListener() {
        pButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no listener the click still dismisses the dialog.
                if (emptyLessonsDialogListener != null) emptyLessonsDialogListener.onPositivePressed();
                dismiss();
            }
        });

        nButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (emptyLessonsDialogListener != null) emptyLessonsDialogListener.onNegativePressed();
                dismiss();
            }
        });
    }

    /**
     * This must be called before the view is created, because setCosmetic reads these fields in
     * onViewCreated. It returns this so it can be chained after newInstance. If the context
     * implements the listener interface, onAttach replaces the listener given here.
     */
    public EmptyLessonsDialog setButton(CharSequence pButtonText, CharSequence nButtonText, EmptyLessonsDialogListener emptyLessonsDialogListener) {
        this.pButtonText = pButtonText;
        this.nButtonText = nButtonText;
        this.emptyLessonsDialogListener = emptyLessonsDialogListener;
        return this;
    }

}
