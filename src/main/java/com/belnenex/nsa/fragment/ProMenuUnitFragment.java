/*
 * Lists the units of one level. It reads the level code and name from the arguments and requests
 * the unit list as soon as the view exists. Its callbacks show a spinner, then fill the list and
 * the certification-test button, or show an error dialog. Tapping a unit stores the level code and
 * unit id in the argument bundle and asks the host to open the lesson screen. The
 * certification-test button starts MainActivity with its own bundle and finishes the current
 * activity.
 */
package com.belnenex.nsa.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belnenex.nsa.MainActivity;
import com.belnenex.nsa.ProMenuActivity;
import com.belnenex.nsa.R;
import com.belnenex.nsa.adapter.ProMenuUnitAdapter;
import com.belnenex.nsa.libs.CustomAlertDialog;
import com.belnenex.nsa.listener.CustomAlertDialogListener;
import com.belnenex.nsa.listener.ProMenuFragmentListener;
import com.belnenex.nsa.listener.ProMenuUnitListener;
import com.belnenex.nsa.manager.DownloadManager;
import com.belnenex.nsa.model.ProMenuUnit;
import com.belnenex.nsa.util.AppUtil;
import com.belnenex.nsa.util.Fonts;
import com.belnenex.nsa.util.ViewUtil;

import mehdi.sakout.fancybuttons.FancyButton;

public class ProMenuUnitFragment extends Fragment implements ProMenuUnitListener {
  public static final String TAG = "ProMenuUnitFragment";
  private Context context;
  private ProMenuFragmentListener listener;
  private ImageButton imageButtonBack;
  private ImageView imagePlanet;
  private RecyclerView recyclerViewUnit;
  private FancyButton buttonCertificationTest;
  private DownloadManager network;
  /**
   * The arguments bundle; unit taps add the level code and unit id to it before handing it to the
   * host.
   */
  Bundle proMenuBundle;
  String levelCode;
  String levelName;
  private ProgressDialog progressDialog;

  public ProMenuUnitFragment() {
    super(R.layout.fragment_pro_menu_unit);
  }

  public static ProMenuUnitFragment newInstance() {
    return new ProMenuUnitFragment();
  }

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    this.context = context;
    if (context instanceof ProMenuFragmentListener) {
      listener = (ProMenuFragmentListener) context;
    } else {
      // Attaching fails unless the host implements ProMenuFragmentListener.
      throw new RuntimeException(
        context.toString() + " must implement ProMenuFragmentListener");
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Without arguments, the level code and name stay null and the unit request is sent with a
    // null code.
    if (getArguments() != null) {
      proMenuBundle = getArguments();
      levelCode = proMenuBundle.getString("pro_menu_level_code");
      levelName = proMenuBundle.getString("pro_menu_level_name");
    }
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    imageButtonBack = view.findViewById(R.id.image_button_back);
    imagePlanet = view.findViewById(R.id.img_pro_menu_unit);
    recyclerViewUnit = view.findViewById(R.id.recycler_view_pro_menu_unit);
    buttonCertificationTest = view.findViewById(R.id.button_ct);
    recyclerViewUnit.setLayoutManager(new LinearLayoutManager(context));
    if (AppUtil.isTablet(context)) {
      recyclerViewUnit.getLayoutParams().width = ViewUtil.getPhoneRatioWidth();
    }
    buttonCertificationTest.setCustomTextFont(new Fonts(context).fontPathBold());
    progressDialog = new ProgressDialog(context);
    // The request runs on every view creation; its results come back through the
    // ProMenuUnitListener callbacks below.
    network = new DownloadManager(this);
    network.getProMenuUnit(context, levelCode);

    imageButtonBack.setOnClickListener(
      view1 -> {
        if (listener != null) {
          listener.onBackPress();
        }
      });

    buttonCertificationTest.setOnClickListener(
      view12 -> {
        // A fresh bundle is built, so only the page, level code and level name reach MainActivity.
        Bundle b = new Bundle();
        b.putString("page", "pro_menu_ct_screen");
        b.putString("pro_menu_level_code", levelCode);
        b.putString("pro_menu_level_name", levelName);
        Intent intent =
          new Intent(requireContext(), MainActivity.class)
            .putExtras(b)
            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        requireActivity().finish();
      });
  }

  @Override
  public void onDestroyView() {
    // Dismisses the spinner before the view is torn down, so it does not outlive the view.
    progressDialog.dismiss();
    super.onDestroyView();
  }

  @Override
  public void onGetProMenuUnitStart() {
    // Each callback skips all UI work once the view is gone.
    if (getView() == null) {
      return;
    }
    progressDialog.setMessage(getString(R.string.fetching_data));
    progressDialog.setCancelable(false);
    progressDialog.show();
  }

  @Override
  public void onGetProMenuUnitSuccess(ProMenuUnit data) {
    if (getView() == null) {
      return;
    }
    listener.onFragmentCreated();
    progressDialog.dismiss();
    imagePlanet.setImageResource(AppUtil.getPlanetImageRes(levelName));
    recyclerViewUnit.setAdapter(
      new ProMenuUnitAdapter(
        context,
        data.getData().getUnits(),
        unitId -> {
          proMenuBundle.putString("pro_menu_level_code", levelCode);
          proMenuBundle.putInt("pro_menu_unit_id", unitId);
          listener.onPassingBundle(proMenuBundle);
          listener.onFragmentFinish(this, ProMenuActivity.FRAGMENT_FINISH_GOTO_LESSON, true);
        }));
    imagePlanet.setVisibility(View.VISIBLE);
    imageButtonBack.setVisibility(View.VISIBLE);
    ProMenuUnit.Data.AdditionalProperty addProp = data.getData().getAdditionalProperty();
    // The server decides the button's visibility, enabled state and title.
    buttonCertificationTest.setVisibility(addProp.getButtonVisible() ? View.VISIBLE : View.GONE);
    buttonCertificationTest.setEnabled(addProp.getButtonEnable());
    buttonCertificationTest.setText(addProp.getButtonTitle());
  }

  @Override
  public void onGetProMenuUnitFailed(String message) {
    if (getView() == null) {
      return;
    }
    progressDialog.dismiss();
    CustomAlertDialog.newInstance(context, "Error", message)
      .setButton(getString(R.string.button_ok), "", new CustomAlertDialogListener() {
        @Override
        public void onPositivePressed() {
          // Called when the user presses positive button
        }

        @Override
        public void onNegativePressed() {
          // Called when the user presses negative button
        }
      })
      .show(getChildFragmentManager(), "custom_alert_dialog");
  }
}
