/*
 * Shows a screen for choosing between English and Chinese as the app language and saves the
 * choice. The current choice is preselected from the stored language code. Pressing Apply opens a
 * confirmation dialog; OK stores the new code and asks the host activity to restart the app. The
 * host must implement FragmentListener and must be a MainActivity, because both are used for
 * navigation, restart and background changes. onAttach must run before onViewCreated, since it
 * sets the context, fonts and listener used there, and onCreateView binds the views that
 * onViewCreated styles and wires.
 */
package com.belnenex.nsa.fragment;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.belnenex.nsa.MainActivity;
import com.belnenex.nsa.R;
import com.belnenex.nsa.libs.CustomAlertDialog;
import com.belnenex.nsa.listener.CustomAlertDialogListener;
import com.belnenex.nsa.listener.FragmentListener;
import com.belnenex.nsa.util.DSAPreferences;
import com.belnenex.nsa.util.Fonts;

public class SwitchLanguageFragment extends Fragment {

    /**
     * Bundle keys shared by newInstance, which writes the two strings, and onCreate, which reads
     * them back.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;

    private String previousFragment;
    /**
     * Display name of the selected language, ENGLISH or CHINESE; it starts empty and stays empty
     * if the stored code matches neither branch in onViewCreated.
     */
    private String language = "";

    public void addPreviousFragmentTag(String previousFragment) {
        this.previousFragment = previousFragment;
    }

    public SwitchLanguageFragment() {
    }

    /**
     * Puts the strings in the argument bundle rather than in fields, so they are still there when
     * the framework recreates the fragment through the no-argument constructor.
     */
    public static SwitchLanguageFragment newInstance(String param1, String param2) {
        SwitchLanguageFragment fragment = new SwitchLanguageFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Values for language; showDialog turns ENGLISH into the code "EN" and any other value into
     * "ZH", and the name is also inserted into the confirmation message.
     */
    private static final String ENGLISH = "English";
    private static final String CHINESE = "Chinese";

    private Context context;
    private FragmentListener mListener;
    private Fonts fonts;

    private AppCompatTextView textViewTitle;
    private AppCompatTextView textViewEnglishTop;
    private AppCompatTextView textViewEnglishBottom;
    private AppCompatTextView textViewChineseTop;
    private AppCompatTextView textViewChineseBottom;
    private RadioButton radioButtonEnglish;
    private RadioButton radioButtonChinese;
    private ImageView imgBtnBack;
    private Button buttonApply;

    /**
     * Fails at attach time, not later on a click, when the host lacks FragmentListener; the back
     * button and the restart after OK both depend on mListener.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
        fonts = new Fonts(this.context);
        if (context instanceof FragmentListener) {
            mListener = (FragmentListener) context;
        } else {
            throw new RuntimeException(context + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Passes false so the view is not attached here; the framework adds the returned view to
        // container itself.
        View rootV = inflater.inflate(R.layout.fragment_switch_language, container, false);

        textViewTitle = rootV.findViewById(R.id.textViewTitle);
        imgBtnBack = rootV.findViewById(R.id.imgBtnBack);
        textViewEnglishTop = rootV.findViewById(R.id.textViewEnglishTop);
        textViewEnglishBottom = rootV.findViewById(R.id.textViewEnglishBottom);
        textViewChineseTop = rootV.findViewById(R.id.textViewChineseTop);
        textViewChineseBottom = rootV.findViewById(R.id.textViewChineseBottom);
        radioButtonEnglish = rootV.findViewById(R.id.radioButtonEnglish);
        radioButtonChinese = rootV.findViewById(R.id.radioButtonChinese);
        buttonApply = rootV.findViewById(R.id.buttonApply);

        int size = getResources().getDimensionPixelSize(R.dimen.entry_dot_size);
        int margin = getResources().getDimensionPixelSize(R.dimen.entry_dot_margin);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
        params.setMargins(margin, 0, margin, 0);

        // Runs during view creation, so the host background matches the user's plan as soon as
        // this screen opens.
        customBackground();
        return rootV;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Null or empty falls back to English; codes are compared ignoring case, so "en" and "EN"
        // both select English, while any other code leaves both buttons unchecked.
        String currentLang = DSAPreferences.getAppLanguage(context);
        Log.d("LANG", "onViewCreated - currentLang: " + currentLang);

        if (currentLang != null && !currentLang.equalsIgnoreCase("")) {
            if (currentLang.equalsIgnoreCase("EN")) {
                radioButtonEnglish.setChecked(true);
                language = ENGLISH;
            } else if (currentLang.equalsIgnoreCase("ZH")) {
                radioButtonChinese.setChecked(true);
                language = CHINESE;
            }
        } else {
            radioButtonEnglish.setChecked(true);
            language = ENGLISH;
        }

        // setTextSize with a plain float uses scaled pixels, so these sizes follow the user's
        // font-size setting.
        textViewTitle.setTextSize(18);
        buttonApply.setTextSize(14);

        textViewTitle.setTextColor(getResources().getColor(R.color.blue_dyned));
        textViewEnglishTop.setTextColor(getResources().getColor(R.color.blue_dyned));
        textViewEnglishBottom.setTextColor(getResources().getColor(R.color.blue_dyned));
        textViewChineseTop.setTextColor(getResources().getColor(R.color.blue_dyned));
        textViewChineseBottom.setTextColor(getResources().getColor(R.color.blue_dyned));
        buttonApply.setTextColor(getResources().getColor(R.color.white1));

        textViewTitle.setTypeface(fonts.fontBold());
        textViewEnglishTop.setTypeface(fonts.fontRegular());
        textViewEnglishBottom.setTypeface(fonts.fontRegular());
        textViewChineseTop.setTypeface(fonts.fontRegular());
        textViewChineseBottom.setTypeface(fonts.fontRegular());
        buttonApply.setTypeface(fonts.fontBold());

        // Listeners are attached last, after language has its initial value and the views are
        // styled.
        initListener();
    }

    /**
     * Back hands this fragment to the host with the profile target; each radio click records its
     * language and checks its own button.
     */
    private void initListener() {
        imgBtnBack.setOnClickListener(view -> mListener.onFragmentFinish(this, MainActivity.FRAGMENT_FINISH_GOTO_PROFILE, false));
        buttonApply.setOnClickListener(view -> showDialog());
        radioButtonEnglish.setOnClickListener(view -> {
            language = ENGLISH;
            radioButtonEnglish.setChecked(true);
        });
        radioButtonChinese.setOnClickListener(view -> {
            language = CHINESE;
            radioButtonChinese.setChecked(true);
        });
    }

    private void showDialog() {
        FragmentManager fm = getFragmentManager();
        // Worked example: "English" gives "EN"; "Chinese" or an empty language gives "ZH"; the
        // code is captured when Apply is pressed.
        String languageCode = (language.equalsIgnoreCase(ENGLISH)) ? "EN" : "ZH" ;
        CustomAlertDialog alertDialog =
                CustomAlertDialog.newInstance(context,"",getString(R.string.message_switch_language,language))
                        .setButton(getString(R.string.button_ok),getString(R.string.button_cancel), new CustomAlertDialogListener() {
                            @Override
                            public void onPositivePressed() {

                                // The code is saved before the restart request, so the restarted
                                // app can read the new language; Cancel leaves the stored language
                                // as it was.
                                DSAPreferences.setAppLanguage(context,languageCode);
                                mListener.onRestartApp();
                            }

                            @Override
                            public void onNegativePressed() {

                            }
                        });
        // getFragmentManager returns null when the fragment is not attached; in that case no
        // dialog appears and nothing is saved.
        if (fm != null) {
            alertDialog.show(fm, "custom_alert_dialog");
        }
    }

    private void customBackground() {
        // Only certificatePlan is null-checked; the user details and the acl and dsa objects are
        // dereferenced directly.
        String certPlan = DSAPreferences.getUserDetails(context).acl.dsa.certificatePlan;

        // The plan name is compared ignoring case; any other plan, or none, gets the default
        // background.
        if(certPlan != null && certPlan.equalsIgnoreCase("neojr_plus"))
            ((MainActivity)requireActivity()).changeBackground(R.drawable.background_neojr_plus);
        else
            ((MainActivity)requireActivity()).changeBackground(R.drawable.background);
    }
}
