/*
 * Shows a dialog that cannot be cancelled, where the user rates a lesson with one of three
 * emoticons or closes it, and reports the choice to a RateLessonDialogListener. The listener comes
 * from setEmoticonRate, or from onAttach when the host context implements the interface. onAttach
 * also dismisses the dialog when neither one supplies a listener. Tapping an emoticon shows an
 * overlay, disables the other controls, plays a zoom animation and reports the choice one second
 * later before dismissing. The close icon reports and dismisses at once.
 */
package com.belnenex.nsa.libs;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.belnenex.nsa.R;
import com.belnenex.nsa.listener.RateLessonDialogListener;
import com.belnenex.nsa.util.Fonts;

public class RateLessonDialog extends DialogFragment {

    private TextView titleAlert;
    private ImageView imageDislike;
    private ImageView imageLike;
    private ImageView imageLove;
    private ImageView imageClose;
    /**
     * Set in onAttach from the host context itself, not the application context. onViewCreated and
     * setCosmetic use it, and both run after attachment.
     */
    private Context mContext;
    /**
     * Static, so the title from the latest newInstance call is what any instance shows.
     */
    private static String textTitle = "";
    private RateLessonDialogListener rateLessonDialogListener;
    private Animation animScaleLarge;
    private View rateOverlay;

    public static RateLessonDialog newInstance(String title) {
        RateLessonDialog customDialog = new RateLessonDialog();
        Bundle args = new Bundle();
        textTitle = title;
        args.putString("title", title);
        customDialog.setArguments(args);
        return customDialog;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        if (getDialog() != null && getDialog().getWindow() != null)
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return inflater.inflate(R.layout.layout_rate_lesson_dialog, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        setCancelable(false);

        if (getDialog() != null && getDialog().getWindow() != null)
            getDialog().getWindow().setBackgroundDrawable(ContextCompat.getDrawable(mContext, R.drawable.bg_rate_lesson_dialog));

        titleAlert = view.findViewById(R.id.titleAlert);
        imageDislike = view.findViewById(R.id.imageDislike);
        imageLike = view.findViewById(R.id.imageLike);
        imageLove = view.findViewById(R.id.imageLove);
        imageClose = view.findViewById(R.id.imageClose);
        rateOverlay = view.findViewById(R.id.rateOverlay);

        // Loaded once per view and reused by whichever emoticon is tapped.
        animScaleLarge = AnimationUtils.loadAnimation(mContext, R.anim.scale_zoom_in);

        setCosmetic();
        initListener();
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // This keeps the host context as given, so the field holds the Activity for as long as the
        // fragment is attached.
        mContext = context;
        Log.d("Xnull", "onAttach - context: " + mContext);
        // A host that implements the interface replaces any listener passed earlier to
        // setEmoticonRate.
        if (mContext instanceof RateLessonDialogListener) {
            rateLessonDialogListener = (RateLessonDialogListener) mContext;
        }
        Log.d("Xnull", "onAttach - rateLessonDialogListener: " + rateLessonDialogListener);
        // The listener is only null here if setEmoticonRate was never called and the host does not
        // implement the interface. In that case the dialog closes, so the click handlers never see
        // a null listener.
        if(rateLessonDialogListener == null){
            dismiss();
        }
    }

    @Override
    public void show(@NonNull FragmentManager manager, @Nullable String tag) {
        // Unlike PopupAgreement there is no shown flag here, so every call tries to add this
        // fragment.
        try {
            FragmentTransaction ft = manager.beginTransaction();
            ft.add(this, tag);
            // The commit tolerates state loss, so showing the dialog after the host saved its
            // state does not throw here. The transaction can be lost if that state is later
            // restored.
            ft.commitAllowingStateLoss();
        } catch (IllegalStateException ignored) {
            Log.d("RateLessonDialog", "Exception: ", ignored);
        }
    }

    private void showOverlay(){
        // The overlay is never hidden again. It stays until the dialog is dismissed.
        rateOverlay.setVisibility(View.VISIBLE);
    }

    private void setCosmetic() {
        Fonts fonts = new Fonts(mContext);

        // The title only becomes visible when it is non-empty. Otherwise it keeps the visibility
        // the layout gives it.
        if(!textTitle.equals("")) titleAlert.setVisibility(View.VISIBLE);
        titleAlert.setTypeface(fonts.fontBold());
        titleAlert.setTextColor(mContext.getResources().getColor(R.color.black1));

        titleAlert.setTextSize(17);
        titleAlert.setText(textTitle);
    }

    private void initListener() {
        imageDislike.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The overlay and the disabled controls stop a second choice from being made
                // during the delay below.
                showOverlay();
                imageLike.setEnabled(false);
                imageLove.setEnabled(false);
                imageClose.setEnabled(false);

                imageDislike.startAnimation(animScaleLarge);
                // Handler() with no arguments binds to the looper of the thread running this
                // click, which is the main thread. Taps are therefore reported 1000 ms later on
                // the UI thread, after the zoom animation has had time to play.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        rateLessonDialogListener.onDislikePressed();
                        dismiss();
                    }
                }, 1000);

            }
        });
        imageLike.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The same sequence as the dislike handler, only for the like choice.
                showOverlay();
                imageDislike.setEnabled(false);
                imageLove.setEnabled(false);
                imageClose.setEnabled(false);

                imageLike.startAnimation(animScaleLarge);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        rateLessonDialogListener.onLikePressed();
                        dismiss();
                    }
                }, 1000);
            }
        });
        imageLove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The same sequence again, reporting the love choice.
                showOverlay();
                imageLike.setEnabled(false);
                imageDislike.setEnabled(false);
                imageClose.setEnabled(false);

                imageLove.startAnimation(animScaleLarge);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        rateLessonDialogListener.onLovePressed();
                        dismiss();
                    }
                }, 1000);
            }
        });
        imageClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Closing has no overlay, animation or delay. The listener is told right away and
                // the dialog is dismissed.
                rateLessonDialogListener.onClosePressed();
                dismiss();
            }
        });
    }

    /**
     * Returns this so it can be chained after newInstance before show.
     */
    public RateLessonDialog setEmoticonRate(RateLessonDialogListener listener) {
        this.rateLessonDialogListener = listener;
        return this;
    }

}
