/*
 * Lists the user's certificates inside MainActivity, loading regular certificates first and SOR
 * certificates second. onCreate reads the stored user details, keeps the arguments for "menu" type
 * users, and creates a DownloadManager that reports both request kinds back to this fragment. A
 * successful regular load installs the adapter and only then asks for SOR certificates, which are
 * appended to that same adapter. An empty regular result shows the empty-text view instead, and no
 * SOR request is made. Each failure offers Retry, which repeats the failed request, or Cancel,
 * which returns home. Selecting a certificate passes it to the host for preview.
 */
package com.belnenex.nsa.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belnenex.nsa.MainActivity;
import com.belnenex.nsa.ProMenuActivity;
import com.belnenex.nsa.R;
import com.belnenex.nsa.adapter.MyCertificatesAdapter;
import com.belnenex.nsa.libs.CustomAlertDialog;
import com.belnenex.nsa.listener.CustomAlertDialogListener;
import com.belnenex.nsa.listener.FragmentListener;
import com.belnenex.nsa.listener.MyCertificatesListener;
import com.belnenex.nsa.listener.MySORCertificatesListener;
import com.belnenex.nsa.manager.DownloadManager;
import com.belnenex.nsa.model.DsaUserData;
import com.belnenex.nsa.model.MainProgress;
import com.belnenex.nsa.model.MyCertificates;
import com.belnenex.nsa.util.DSAPreferences;
import com.belnenex.nsa.util.Fonts;

public class MyCertificatesFragment extends Fragment implements MyCertificatesListener, MySORCertificatesListener,
        MyCertificatesAdapter.CertificateSelectedListener {

    /**
     * Refers to the same host object as mListener, cast to MainActivity.
     */
    private MainActivity                    mainActivity;
    private FragmentListener                mListener;
    private ProgressDialog                  progressDialog;
    private View                            view;
    private ImageView                       previousButton;
    private AppCompatTextView               textEmptyCert;
    private RecyclerView                    recyclerViewMyCertificates;
    private ProgressBar                     progressBar;
    private DownloadManager                 network;
    private String                          previousFragment;
    private DsaUserData.UserDetails         userDetails;
    /**
     * Holds the fragment arguments only for "menu" type users. The back button forwards it to
     * ProMenuActivity.
     */
    private Bundle proMenuBundle;

    public void addPreviousFragmentTag(String previousFragment) {
        this.previousFragment = previousFragment;
    }

    public MyCertificatesFragment() {
        // Passing the layout id lets Fragment inflate the view itself, so there is no onCreateView
        // override.
        super(R.layout.fragment_my_certificates);
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The host must implement FragmentListener and must also be a MainActivity, since it is
        // cast to both.
        if (context instanceof FragmentListener) {
            mListener = (FragmentListener) context;
            mainActivity = (MainActivity) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        userDetails = DSAPreferences.getUserDetails(requireContext());
        if (getArguments() != null) {
            // Arguments are kept only when the stored user's dsa type equals "menu", ignoring
            // case.
            if (userDetails != null && userDetails.acl.dsa.type!= null && userDetails.acl.dsa.type.equalsIgnoreCase("menu")) {
                this.proMenuBundle = getArguments();
            }

        }

        // This fragment receives both the regular and the SOR certificate callbacks from the same
        // DownloadManager.
        network = new DownloadManager(this,this);
        progressDialog = new ProgressDialog(requireContext());
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        // The spinner dialog cannot be dismissed by the user. It is closed only in the success and
        // failure callbacks.
        progressDialog.setCancelable(false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        network.getMyCertificates(requireContext());
        // The view is stored before customBackground, initView and initListener run, because
        // initView finds its children through this field.
        this.view = view;
        customBackground();
        initView();
        initListener();
    }

    private void initView() {
        previousButton = view.findViewById(R.id.previousButton);
        AppCompatTextView textTitle = view.findViewById(R.id.textTitle);
        textEmptyCert = view.findViewById(R.id.textEmptyCert);
        recyclerViewMyCertificates = view.findViewById(R.id.recyclerViewMyCertificates);
        progressBar = view.findViewById(R.id.progressBar);

        textTitle.setTypeface(new Fonts(requireContext()).fontMedium());
        textEmptyCert.setTypeface(new Fonts(requireContext()).fontMedium());

        textTitle.setTextColor(requireContext().getResources().getColor(R.color.white1));
        textEmptyCert.setTextColor(requireContext().getResources().getColor(R.color.white1));
        // setTextSize(float) uses sp units, so these are 14sp and 16sp.
        textTitle.setTextSize(14);
        textEmptyCert.setTextSize(16);
    }

    private void initListener() {
        previousButton.setOnClickListener(view-> {
            // "Menu" users go back to ProMenuActivity with the saved arguments plus page
            // "pro_menu_level_screen", and this activity is finished. FLAG_ACTIVITY_SINGLE_TOP
            // reuses the ProMenuActivity instance if it is already on top. All other users are
            // sent home through the listener.
            if (userDetails != null && userDetails.acl.dsa.type!= null && userDetails.acl.dsa.type.equalsIgnoreCase("menu")) {
                proMenuBundle.putString("page", "pro_menu_level_screen");
                startActivity(new Intent(requireContext(), ProMenuActivity.class)
                        .putExtras(proMenuBundle)
                        .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP));
                requireActivity().finish();

            } else {
                mListener.onFragmentFinish(this, MainActivity.FRAGMENT_FINISH_GOTO_HOME, false);
            }
        });
    }

    private void customBackground() {
        String plan = DSAPreferences.getUserDetails(requireContext()).acl.dsa.certificatePlan;
        // The plan name "neojr_plus", in any case, selects the alternate background. Any other
        // value, or null, selects the default one.
        if (plan != null && plan.equalsIgnoreCase("neojr_plus")) {
            ((MainActivity) requireActivity()).changeBackground(R.drawable.background_neojr_plus);
        } else {
            ((MainActivity) requireActivity()).changeBackground(R.drawable.background);
        }
    }

    @Override
    public void onMyCertificateStart() {
        progressDialog.setMessage(requireContext().getString(R.string.fetching_data));
        progressDialog.show();
    }

    @Override
    public void onMyCertificatesSuccess(MyCertificates response) {
        progressBar.setVisibility(View.GONE);
        progressDialog.dismiss();
        // The SOR request is sent only after the adapter is installed, so its results have a list
        // to join. An empty regular result shows the empty-text view and stops here.
        if (response.getData().size() > 0) {
            MyCertificatesAdapter adapter = new MyCertificatesAdapter(requireContext(), response, this);
            RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(requireContext());
            recyclerViewMyCertificates.setLayoutManager(layoutManager);
            recyclerViewMyCertificates.setAdapter(adapter);
            network.getSORCertificates(requireContext());
        } else {
            textEmptyCert.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onMyCertificatesFailed(String errorMessage) {
        progressBar.setVisibility(View.GONE);
        progressDialog.dismiss();
        FragmentManager manager = getFragmentManager();
        // getFragmentManager returns null once the fragment is detached. In that case no error
        // dialog is shown.
        if (manager == null) return;
        CustomAlertDialog alertDialog = CustomAlertDialog.newInstance(requireContext(), "Error", errorMessage)
                .setButton("Retry", "Cancel", new CustomAlertDialogListener() {
                    @Override
                    public void onNegativePressed() {
                        mListener.onFragmentFinish(MyCertificatesFragment.this, MainActivity.FRAGMENT_FINISH_GOTO_HOME, false);
                    }

                    @Override
                    public void onPositivePressed() {
                        // Retry sends the regular request again, so the start, success and failure
                        // callbacks run as before.
                        network.getMyCertificates(requireContext());
                    }
                });
        if (manager != null)
            alertDialog.show(manager, "custom_alert_dialog");
    }

    @Override
    public void onCertificateSelected(MainProgress.Data.Certificate.Passed certificate) {
        // The certificate is handed to the host before the finish call that opens the preview, so
        // the preview has its data.
        mListener.onFragmentCertificatePreview(certificate);
        mListener.onFragmentFinish(this, MainActivity.FRAGMENT_FINISH_GOTO_CERTIFICATE_PREVIEW, true);
    }

    @Override
    public void onMySORCertificateStart() {
        progressDialog.setMessage(requireContext().getString(R.string.fetching_data));
        progressDialog.show();
    }

    @Override
    public void onMySORCertificatesSuccess(MyCertificates response) {
        // The progress bar is not touched here because the regular success before this request
        // already hid it.
        progressDialog.dismiss();
        if (response != null) {
            MyCertificatesAdapter adapter = (MyCertificatesAdapter) recyclerViewMyCertificates.getAdapter();
            // Appends the SOR certificates to the list already shown by the regular-certificate
            // adapter.
            if (adapter != null) adapter.addItem(response);
        }
    }

    @Override
    public void onMySORCertificatesFailed(String errorMessage) {
        progressDialog.dismiss();
        FragmentManager manager = getFragmentManager();
        if (manager == null) return;
        CustomAlertDialog alertDialog = CustomAlertDialog.newInstance(requireContext(), "Error", errorMessage)
                .setButton("Retry", "Cancel", new CustomAlertDialogListener() {
                    @Override
                    public void onNegativePressed() {
                        mListener.onFragmentFinish(MyCertificatesFragment.this, MainActivity.FRAGMENT_FINISH_GOTO_HOME, false);
                    }

                    @Override
                    public void onPositivePressed() {
                        // Retry repeats only the SOR request. The regular list already shown stays
                        // as it is.
                        network.getSORCertificates(requireContext());
                    }
                });
        if (manager != null)
            alertDialog.show(manager, "custom_alert_dialog");
    }

    @Override
    public void onCertificationDisabledClicked(MainProgress.Data.Certificate.Passed certificate) {
        // Shows the disabled certificate's message with a single OK button. Both callbacks are
        // empty, so pressing a button starts no further action here. Unlike the error dialogs,
        // this one is shown through the child fragment manager.
        String message = certificate.getMessage();
        CustomAlertDialog.newInstance(requireContext(), "", message)
                .setButton(getString(R.string.button_ok), "", new CustomAlertDialogListener() {
                    @Override
                    public void onNegativePressed() {
                    }

                    @Override
                    public void onPositivePressed() {
                    }
                }).show(getChildFragmentManager(), "custom_alert_dialog");
    }
}
