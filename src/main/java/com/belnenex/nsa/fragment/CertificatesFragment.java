/*
 * Shows the user's certificates in a host screen whose child area switches between a list and a
 * preview of a single entry. The certificate comes in through the constructor and is also stored
 * as Gson JSON in the arguments, so onCreate can rebuild it when the fragment is recreated through
 * the empty constructor. Only entries whose show flag is true are listed; with none, an
 * empty-state text replaces the container. Child fragments call back through
 * CertificatesFragmentListener: onFragmentPassedSelected stores the chosen entry, and
 * onFragmentChanged then swaps the container to a list or to a preview of that stored entry, so
 * the selection must arrive first. The back button steps from preview to list, and otherwise asks
 * the host activity to finish this screen.
 */
package com.belnenex.nsa.fragment;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.gson.Gson;
import com.belnenex.nsa.MainActivity;
import com.belnenex.nsa.R;
import com.belnenex.nsa.listener.CertificatesFragmentListener;
import com.belnenex.nsa.listener.FragmentListener;
import com.belnenex.nsa.model.MainProgress;
import com.belnenex.nsa.model.MainProgress.Data.Certificate.Passed;
import com.belnenex.nsa.util.DSAPreferences;
import com.belnenex.nsa.util.Fonts;

import java.util.ArrayList;
import java.util.List;

public class CertificatesFragment extends Fragment implements CertificatesFragmentListener {
	private static final String ARG_PARAM1 = "param1";
	private static final String ARG_PARAM2 = "param2";
	private static final String ARG_CERTIFICATE = "certificate";
	private String mParam1;
	private String mParam2;

	private static final String TAG = "CertificatesFragment";
	private String previousFragment = "";

	private ImageView previousButton;
	private AppCompatTextView textTitle;
	private AppCompatTextView textEmptyCert;
	private MainProgress.Data.Certificate certificate;
	private RelativeLayout containerLayout;

	/**
	 * Entry last reported by onFragmentPassedSelected; a preview built in onFragmentChanged shows
	 * this value, null if nothing was selected.
	 */
	private Passed passed;

	/**
	 * Child currently placed in containerLayout; the back button reads its tag to decide whether a
	 * preview is showing.
	 */
	public Fragment fragment;
	private FragmentListener mListener;
	private static final String TAG_FRAGMENT_CERT_LIST = "certificate_list";
	private static final String TAG_FRAGMENT_CERT_PREVIEW = "certificate_preview";
	/**
	 * Values for the to argument of onFragmentChanged; the list value is also sent to the activity
	 * when the back button leaves this screen.
	 */
	public static final int FRAGMENT_FINISH_GOTO_CERT_LIST = 0;
	public static final int FRAGMENT_FINISH_GOTO_CERT_PREVIEW = 1;

	private Context context;

	public CertificatesFragment() {}

	/**
	 * The field keeps the caller's object for this instance, while the JSON copy lets onCreate
	 * restore it after a recreation that leaves the field null.
	 */
	public CertificatesFragment(MainProgress.Data.Certificate certificate) {
		this.certificate = certificate;

		Gson gson = new Gson();
		String json = gson.toJson(certificate);
		Log.d(TAG, "CertificatesFragment - certificate: " + json);
		Bundle args = new Bundle();
		args.putString(ARG_CERTIFICATE, json);
		setArguments(args);
	}

	public void addPreviousFragmentTag(String tag) {
		this.previousFragment = tag;
	}

	public static CertificatesFragment newInstance(String param1, String param2) {
		CertificatesFragment fragment = new CertificatesFragment();
		Bundle args = new Bundle();
		args.putString(ARG_PARAM1, param1);
		args.putString(ARG_PARAM2, param2);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onAttach(@NonNull Context context) {
		super.onAttach(context);
		this.context = context;
		// The host must implement FragmentListener, since the back button reports through it; any
		// other host makes attaching fail.
		if (context instanceof FragmentListener) {
			mListener = (FragmentListener) context;
		}
		else {
			throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

	@Override
	@SuppressWarnings("deprecation")
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null) {
			mParam1 = getArguments().getString(ARG_PARAM1);
			mParam2 = getArguments().getString(ARG_PARAM2);
			// JSON is parsed only when the field is empty, so an instance built with the
			// certificate constructor keeps the object it was given.
			if (certificate == null && getArguments().getString(ARG_CERTIFICATE) != null) {
				certificate = new Gson().fromJson(getArguments().getString(ARG_CERTIFICATE), MainProgress.Data.Certificate.class);
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_certificates, container, false);
		previousButton = view.findViewById(R.id.previousButton);
		textTitle = view.findViewById(R.id.textTitle);
		textEmptyCert = view.findViewById(R.id.textEmptyCert);
		containerLayout = view.findViewById(R.id.containerLayout);
		// Runs after onAttach has stored context, which the background lookup needs.
		customBackground();
		return view;
	}

	@Override
	public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		textTitle.setTypeface(new Fonts(context).fontRegular());
		textTitle.setTextSize(18);
		// For example, three entries with only one marked shown still open the list with that one
		// entry; zero shown entries, or no certificate, give the empty state.
		if (certificate != null && filterCertificateList(certificate.getPassed()).size() > 0) {
			goToCertificationList(true);
		}
		else {
			textEmptyCert.setVisibility(View.VISIBLE);
			textEmptyCert.setTypeface(new Fonts(context).fontRegular());
			containerLayout.setVisibility(View.GONE);
		}

		previousButton.setOnClickListener(v -> {
			// Only a child tagged as preview returns to the list; the first list added by
			// goToCertificationList carries no tag, and later lists carry the list tag, so both
			// fall to the else branch.
			if (fragment != null && fragment.getTag() != null && fragment.getTag().equalsIgnoreCase(TAG_FRAGMENT_CERT_PREVIEW)) {
				goToCertificationList(false);
			}
			else {
				mListener.onFragmentFinish(CertificatesFragment.this, FRAGMENT_FINISH_GOTO_CERT_LIST, false);
			}
		});
	}

	public void goToCertificationList(boolean disableAnimation) {
		// A fresh list of the filtered entries replaces the container each time; the first display
		// passes true so it appears without the slide.
		fragment = new CertificateListFragment(context, filterCertificateList(certificate.getPassed()), this);
		FragmentTransaction ft = getChildFragmentManager().beginTransaction();
		if (!disableAnimation) ft.setCustomAnimations(R.anim.enter_from_left, R.anim.exit_to_right);
		ft.replace(R.id.containerLayout, fragment)
			.commit();
	}

	@Override
	public void onFragmentChanged(Fragment fragment, int to, boolean isNext) {
		int enter, exit;
		if (!isNext) {
			enter = R.anim.enter_from_left;
			exit = R.anim.exit_to_right;
		}
		else {
			enter = R.anim.enter_from_right;
			exit = R.anim.exit_to_left;
		}
		switch (to) {
			case FRAGMENT_FINISH_GOTO_CERT_LIST:
				this.fragment = new CertificateListFragment(context, filterCertificateList(certificate.getPassed()), this);
				CertificateListFragment certificateListFragment = (CertificateListFragment) this.fragment;
				certificateListFragment.addPreviousFragmentTag(fragment.getTag());
				getChildFragmentManager().beginTransaction().setCustomAnimations(enter, exit)
					.replace(R.id.containerLayout, this.fragment, TAG_FRAGMENT_CERT_LIST)
					.commit();
				break;
			case FRAGMENT_FINISH_GOTO_CERT_PREVIEW:
				this.fragment = new CertificatePreviewFragment(context, passed, this);
				CertificatePreviewFragment certificatePreviewFragment = (CertificatePreviewFragment) this.fragment;
				certificatePreviewFragment.addPreviousFragmentTag(fragment.getTag());
				getChildFragmentManager().beginTransaction().setCustomAnimations(enter, exit)
					.replace(R.id.containerLayout, this.fragment, TAG_FRAGMENT_CERT_PREVIEW)
					.commit();
				break;
		}
	}

	@Override
	public void onFragmentFinish() {

	}

	@Override
	public void onFragmentPassedSelected(Passed passed) {
		this.passed = passed;
	}

	/**
	 * Builds a new list and leaves the input unchanged; an empty input gives an empty result.
	 */
	private List<Passed> filterCertificateList(List<Passed> passedList) {
		List<Passed> list = new ArrayList<>();
		for (Passed passed : passedList) {
			if (passed.getShow()) {
				list.add(passed);
			}
		}
		return list;
	}

	private void customBackground() {
		String certificatePlan = DSAPreferences.getUserDetails(context).acl.dsa.certificatePlan;
		// The plan is matched case-insensitively; a null or any other plan gets the default
		// background, and the host must be a MainActivity for the cast.
		if (certificatePlan != null && certificatePlan.equalsIgnoreCase("neojr_plus")) {
			((MainActivity) requireActivity()).changeBackground(R.drawable.background_neojr_plus);
		}
		else {
			((MainActivity) requireActivity()).changeBackground(R.drawable.background);
		}
	}
}
