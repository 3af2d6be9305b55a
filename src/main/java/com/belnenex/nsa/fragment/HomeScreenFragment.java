/*
 * Runs the home screen: it loads the user's state in a chain of DownloadManager requests, builds
 * the screen from the result, and starts lessons, mastery tests, certification tests and app
 * updates from it. Outside landscape, students start with the profile fetch; other roles first
 * verify or download the DSA flow and DSA rule files, then fetch the profile, and the profile
 * success fetches main progress. A successful main progress rebuilds the view through
 * HomeViewManager and wires the drawer. Starting a lesson runs next study, then a lesson zip
 * checksum, download and extract, then hands off to the host through FragmentListener. Because one
 * DownloadManager reports every job through the same callbacks, those callbacks branch on its
 * getWhatToDownload and getWhatToCheckSum tags; the nested dialogs give testers menus for choosing
 * plan, level, mastery test and lesson.
 */
package com.belnenex.nsa.fragment;

import android.animation.ValueAnimator;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.FileProvider;
import androidx.core.util.Pair;
import androidx.core.widget.TextViewCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.LottieAnimationView;
import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.belnenex.nsa.MainActivity;
import com.belnenex.nsa.MyLessonsNeoJRActivity;
import com.belnenex.nsa.R;
import com.belnenex.nsa.SignInFormActivity;
import com.belnenex.nsa.SplashScreenActivity;
import com.belnenex.nsa.WebViewActivity;
import com.belnenex.nsa.adapter.CertLevelPlanAdapter;
import com.belnenex.nsa.adapter.DSAFlowListAdapter;
import com.belnenex.nsa.adapter.LessonJctAdapter;
import com.belnenex.nsa.adapter.StudyPathDsaFlowAdapter;
import com.belnenex.nsa.libs.CustomAlertDialog;
import com.belnenex.nsa.libs.CustomScrollView;
import com.belnenex.nsa.libs.EmptyLessonsDialog;
import com.belnenex.nsa.listener.ChangePlanListener;
import com.belnenex.nsa.listener.CheckAppVersionListener;
import com.belnenex.nsa.listener.CustomAlertDialogListener;
import com.belnenex.nsa.listener.DialogCertLevelListener;
import com.belnenex.nsa.listener.DialogDSAFlowListListener;
import com.belnenex.nsa.listener.DialogLessonClickedListener;
import com.belnenex.nsa.listener.DialogLessonJctListener;
import com.belnenex.nsa.listener.DialogResumeListener;
import com.belnenex.nsa.listener.DialogStudyPathListListener;
import com.belnenex.nsa.listener.DownloadApkListener;
import com.belnenex.nsa.listener.DownloadListener;
import com.belnenex.nsa.listener.EmptyLessonsDialogListener;
import com.belnenex.nsa.listener.ExtractListener;
import com.belnenex.nsa.listener.FragmentListener;
import com.belnenex.nsa.listener.GetNextStudyListener;
import com.belnenex.nsa.listener.MainProgressListener;
import com.belnenex.nsa.listener.MasteryTestListener;
import com.belnenex.nsa.listener.StoreChooserDialogClickListener;
import com.belnenex.nsa.listener.StudyPathDownloadListener;
import com.belnenex.nsa.listener.UserProfileListener;
import com.belnenex.nsa.manager.DownloadManager;
import com.belnenex.nsa.manager.FileManager;
import com.belnenex.nsa.manager.HomeViewManager;
import com.belnenex.nsa.manager.NewStudyPathManager;
import com.belnenex.nsa.manager.StudyPathManager;
import com.belnenex.nsa.model.AppVersion;
import com.belnenex.nsa.model.CertMenuData;
import com.belnenex.nsa.model.DsaChangePlan;
import com.belnenex.nsa.model.DsaChangePlanData;
import com.belnenex.nsa.model.DsaFlowDataMaster;
import com.belnenex.nsa.model.DsaNextStudy;
import com.belnenex.nsa.model.MainProgress;
import com.belnenex.nsa.model.MasteryTestModel;
import com.belnenex.nsa.model.StudyPathDataMasterNew;
import com.belnenex.nsa.model.UserProfile;
import com.belnenex.nsa.networking.ConnectionBuilder;
import com.belnenex.nsa.supports.SessionHistoryBottomSheet;
import com.belnenex.nsa.ui.ErrorDialogFragment;
import com.belnenex.nsa.util.AppUtil;
import com.belnenex.nsa.util.Constant;
import com.belnenex.nsa.util.DSAPreferences;
import com.belnenex.nsa.util.Fonts;
import com.belnenex.nsa.util.TinyDB;
import com.belnenex.nsa.util.ViewUtil;

import org.jetbrains.annotations.NotNull;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import mehdi.sakout.fancybuttons.FancyButton;

import pub.devrel.easypermissions.EasyPermissions;

import zendesk.support.guide.HelpCenterActivity;

/**
 * The fragment implements every listener interface it hands out, so DownloadManager, FileManager,
 * HomeViewManager and the nested dialogs all report back to this one instance and share its
 * fields, chiefly mainProgress, newStudyPathManager and the progress dialogs.
 */
public class HomeScreenFragment extends Fragment implements MainProgressListener, DownloadListener, ExtractListener,
		DialogResumeListener,
		DialogStudyPathListListener.onClick,
		DialogLessonJctListener, DialogLessonClickedListener, DialogCertLevelListener, DialogDSAFlowListListener,
		ErrorDialogFragment.OnDialogFragmentClickListener, MasteryTestListener,
		GetNextStudyListener, UserProfileListener, StoreChooserDialogClickListener, DownloadApkListener, ChangePlanListener,
		HomeViewManager.ViewManagerListener {

	private static final String ARG_PARAM1 = "param1";
	private static final String ARG_PARAM2 = "param2";

	/**
	 * Copied from the arguments in onCreate and not read again in this class.
	 */
	private String mParam1;
	private String mParam2;

	private FragmentListener mListener;
	private MainActivity mainActivity;
	private Context context;
	private View rootLayout;

	/**
	 * Set only when onCreate runs in landscape. That instance builds no managers, so onViewCreated
	 * returns early and the first onResume just clears the flag.
	 */
	private boolean isOrientationChange = false;
	/**
	 * Both flags are recomputed by setContinueLesson on each main progress result. isMasteryTest
	 * wins: isCertificationTest can only be true when no mastery test is open or failed, and
	 * startStudyNow checks the certification flag first.
	 */
	private boolean isMasteryTest = false;
	private boolean isCertificationTest = false;

	private MainProgress mainProgress;
	/**
	 * The spinner dialog serves fetches, checksums and extraction. The two horizontal dialogs show
	 * byte progress, one for lesson and data downloads and one for the APK download, which also
	 * has a Cancel button. All three are non-cancelable, so only the matching callbacks close
	 * them.
	 */
	private ProgressDialog mProgressDialog, mProgressDialogDownload, mProgressDialogDownloadApk;
	private Fonts fonts;
	private ImageView previousButton;
	private CustomScrollView customScrollView;
	/**
	 * Created empty in onCreate so that setContinueLesson can call isShown before any update
	 * prompt exists; showForceUpdateDialog replaces it with the real prompt.
	 */
	private CustomAlertDialog forceUpdateDialog;
	/**
	 * isAlertShown comes from the "alert" argument, and a false value makes showAlertDialog skip
	 * one alert and reset it to true. isNeedToCheckUpdate is read on each resume. isAnimOn holds
	 * the system animation setting read in onCreate.
	 */
	private Boolean isAlertShown = true, isNeedToCheckUpdate = false, isAnimOn = true;
	private NewStudyPathManager newStudyPathManager;
	private DownloadManager downloadManager;
	private SessionHistoryBottomSheet sessionHistoryBottomSheet;
	private DsaChangePlanData dsaChangePlanData;
	private AppUtil appUtil;
	/**
	 * Both are copied from mainProgress by setContinueLesson. startStudyNow does nothing while
	 * additionalProperty is still null, and the negative button of the force-update prompt reads
	 * alert.
	 */
	private MainProgress.Data.AdditionalProperty additionalProperty;
	private MainProgress.Data.Alert alert;

	private DrawerLayout drawerLayout;
	private TextView tvName;
	private ImageView buttonClose, imageProfile;
	private AppCompatTextView tvEula, tvICP, tvBelnenex, tvVersion;
	private Button buttonAccount, buttonSRLevel, buttonMyRecords, buttonDownloadCert, buttonFAQ, buttonSignOut;
	private Animation animShow, animHide;

	/**
	 * Filled only by a successful change-plan response and then handed to each DialogLessonJct,
	 * which copies it into every NowPlaying it builds.
	 */
	private DsaNextStudy.SRTolerances srTolerances;
	private FileManager fileManager;
	private DialogStudyPathDsaFlow dialogStudyPathDsaFlow;
	private DialogLevel dialogLevel;
	private DialogCertificatePlan dialogCertificatePlan;
	private DialogMTList dialogMTList;

	private List<DsaFlowDataMaster.Flow> flowList = new ArrayList<>();
	/**
	 * dsaCertPlanCode is reloaded from the stored user details, and the value "neojr_plus"
	 * switches the background, the SR level button and the My Lessons destination.
	 * dsaCertLevelName is set when a level is picked and names the level for the study path dialog
	 * and the lesson manager.
	 */
	private String dsaCertPlanCode = "", dsaCertLevelName = "", dsaFlowUrl = "";
	/**
	 * Tag of the screen the user returned from, set through addPreviousFragmentTag and read by
	 * isAfterStudy; starting a study or expanding the view clears it.
	 */
	private String previousFragment = "";
	/**
	 * Read in onCreate from TinyDB keys that carry the username as a prefix, so each account keeps
	 * its own notification counters.
	 */
	private int lastNotificationIndex = 0, lastShowedNotificationIndex = 0;

	private RelativeLayout containerLayout;

	private LottieAnimationView lottieBg;
	public HomeViewManager homeViewManager;
	private ViewUtil viewUtil;
	public static final int PERMISSION_REQ_CODE = 123;

	/**
	 * Every WebViewActivity launch goes through this launcher, so returning from any web page
	 * re-runs the home refresh set up in onCreate.
	 */
	private ActivityResultLauncher<Intent> launcher;


	public HomeScreenFragment() {
		// Required empty public constructor
	}

	@Override
	public void onAttach(@NonNull Context context) {
		super.onAttach(context);
		// The context is kept because the progress dialogs, managers and preferences built in
		// onCreate need it. The type check is required because every navigation goes through
		// mListener, and a host that does not implement FragmentListener is rejected here.
		this.context = context;
		if (context instanceof FragmentListener) {
			mListener = (FragmentListener) context;
		} else {
			throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
		}
	}

	@Override
	public void onDetach() {
		// Stops the My Lessons countdown before the fragment loses its host; homeViewManager
		// exists only if onCreate has run.
		homeViewManager.stopMyLessonsCountdown();
		super.onDetach();
	}

	/**
	 * Use this factory method to create a new instance of
	 * this fragment using the provided parameters.
	 *
	 * @param param1 Parameter 1.
	 * @param param2 Parameter 2.
	 * @return A new instance of fragment HomeScreenFragment.
	 */
	public static HomeScreenFragment newInstance(String param1, String param2) {
		HomeScreenFragment fragment = new HomeScreenFragment();
		Bundle args = new Bundle();
		args.putString(ARG_PARAM1, param1);
		args.putString(ARG_PARAM2, param2);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The progress dialogs are built here and not in onCreateView, so they outlive view
		// rebuilds; they depend on the context stored in onAttach.
		mProgressDialog = new ProgressDialog(context);
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mProgressDialog.setCancelable(false);

		mProgressDialogDownload = new ProgressDialog(context);
		mProgressDialogDownload.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		mProgressDialogDownload.setCancelable(false);

		mProgressDialogDownloadApk = new ProgressDialog(context);
		mProgressDialogDownloadApk.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		mProgressDialogDownloadApk.setCancelable(false);

		forceUpdateDialog = new CustomAlertDialog();
		homeViewManager = new HomeViewManager(context, this);
		fonts = new Fonts(context);

		appUtil = new AppUtil();
		isAnimOn = appUtil.isSystemAnimationsEnabled(context);

		TinyDB db = new TinyDB(context);

		if (getArguments() != null) {
			mParam1 = getArguments().getString(ARG_PARAM1);
			mParam2 = getArguments().getString(ARG_PARAM2);
		}
		// The result code is ignored: any return clears the update-check flag and reloads main
		// progress, which rebuilds the whole home view. The AndroidX result API requires
		// registration during creation, which is why this happens in onCreate.
		launcher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
			checkAppVersionFirst(false);
			onRefreshHomeScreen();
		});
		// In landscape the fragment only asks the activity for portrait and sets
		// isOrientationChange. FileManager, DownloadManager, the notification indices, the fade
		// animations and the help center are left uninitialised, so code reached while the flag is
		// set must not use them.
		if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			mainActivity = (MainActivity) requireActivity();
			mainActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			isOrientationChange = true;
		} else {
			fileManager = new FileManager(context, this);
			// The same fragment fills every listener slot, so all progress, checksum, extract and
			// result callbacks of this manager arrive in this class.
			downloadManager = new DownloadManager(this, this, this, this, this, this, this);

			lastNotificationIndex = db.getInt(DSAPreferences.getUsername(context) + "-notificationlastindex");
			lastShowedNotificationIndex = db.getInt(DSAPreferences.getUsername(context) + "-notificationlastshowedindex");

			animShow = AnimationUtils.loadAnimation(context, R.anim.fade_in);
			animHide = AnimationUtils.loadAnimation(context, R.anim.fade_out);
			appUtil.initZendesk(context);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootLayout = inflater.inflate(R.layout.fragment_home_screen, container, false);
		containerLayout = rootLayout.findViewById(R.id.containerLayout);
		// Must run before initView, because it creates the lottieBg view that initView later adds
		// to the container.
		customBackground();
		bindDrawerComponents();
		customScrollView = new CustomScrollView(context);
		viewUtil = new ViewUtil();

		// The key is read with getBoolean, whose default is false; arguments built by newInstance
		// do not contain "alert", so such an instance suppresses the first server alert.
		if (getArguments() != null) {
			isAlertShown = getArguments().getBoolean("alert");
		}
		return rootLayout;
	}

	@Override
	public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		if (isOrientationChange) {
			return;
		}

		// Sets the global API version for every later request in the process, not just for this
		// screen.
		if (DSAPreferences.isSuperAdmin(context)) {
			Constant.VersionAPI = "admin";
		}

		// Students go straight to the profile fetch, whose success loads main progress. Other
		// roles start with the DSA flow checksum, which leads to the rule checksum and then the
		// profile, as traced in onCheckSumFinish and onDownloadFinish.
		if (DSAPreferences.getRole(context).equals("student")) {
			downloadManager.getUserProfile(context);
		} else {
			downloadManager.startDsaFlowChecksum(context);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// The resume that follows a landscape creation only clears the flag, so no update check
		// runs on an instance that has no DownloadManager.
		if (isOrientationChange) {
			isOrientationChange = false;
		} else {
			// Creates a fresh ProgressDialog for each check, so the version-check spinner never
			// shares state with the fragment's own dialogs.
			if (isNeedToCheckUpdate) {
				checkAppVersion(new ProgressDialog(context));
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	public void onButtonPressed(Uri uri) {
		if (mListener != null) {
			mListener.onFragmentInteraction(uri);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Passes results to EasyPermissions, which calls the permission callbacks on this
		// fragment.
		EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
	}

	@Override
	public void onSelfUpdateClicked(String apkUrl) {
		// The file name is fixed, and installDownloadedApk and the no-update branch of
		// checkAppVersion look for that same name in the download folder.
		downloadManager.startDownloadApk(context, "nsa_new_version.apk", apkUrl, fileManager.getDownloadFolder());
	}

	@Override
	public void onChangePlanFailed(String message) {

	}

	@Override
	public void onChangePlanSuccess(DsaChangePlan dsaChangePlan) {
		// A response without data leaves the previous tolerances in place.
		if (dsaChangePlan.getData() != null) {
			srTolerances = dsaChangePlan.getData().getSrTolerances();
		}
	}

	@Override
	public void onCoachIconClicked() {

	}

	@Override
	public void onBurgerMenuClicked() {
		// The background animation stops while the drawer slides. Locking the drawer open means it
		// can only be closed by closeDrawer, which relocks it closed.
		stopLottieBg();
		drawerLayout.openDrawer(Gravity.START);
		drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_OPEN);
		// A one-shot listener: it removes itself once the drawer has opened and then restarts the
		// animation, so repeated opens do not pile up listeners.
		drawerLayout.addDrawerListener(new DrawerLayout.DrawerListener() {
			@Override
			public void onDrawerOpened(@NonNull View drawerView) {
				drawerLayout.removeDrawerListener(this);
				startLottieBg();
			}

			@Override
			public void onDrawerClosed(@NonNull View drawerView) {

			}

			@Override
			public void onDrawerSlide(@NonNull View drawerView, float slideOffset) {

			}

			@Override
			public void onDrawerStateChanged(int newState) {

			}
		});
	}

	@Override
	public void onMyLessonsLoveClicked() {
		stopLottieBg();
		// Needs mainProgress to be loaded. If My Lessons is enabled, the "neojr_plus" plan opens
		// its own activity and finishes the host, and other plans ask the host to switch
		// fragments. If it is disabled, the server's alert is shown when its show flag is set.
		if (mainProgress.getData().getAdditionalProperty().getMyLessons().isButtonEnable()) {
			dsaCertPlanCode = DSAPreferences.getUserDetails(context).acl.dsa.certificatePlan;
			if (dsaCertPlanCode != null && dsaCertPlanCode.equalsIgnoreCase("neojr_plus")) {
				startActivity(new Intent(context, MyLessonsNeoJRActivity.class));
				mListener.onActivityFinish();
			} else {
				mListener.onFragmentLikedLesson(false, "");
				mListener.onFragmentFinish(this, MainActivity.FRAGMENT_FINISH_GOTO_MY_LESSONS, true);
			}
		} else {
			if (mainProgress.getData().getAdditionalProperty().getMyLessons().getAlert() != null &&
					mainProgress.getData().getAdditionalProperty().getMyLessons().getAlert().isShow()) {
				String title = mainProgress.getData().getAdditionalProperty().getMyLessons().getAlert().getTitle();
				String message = mainProgress.getData().getAdditionalProperty().getMyLessons().getAlert().getMessage();
				FragmentManager fragmentManager = getFragmentManager();
				// The button label comes from the first alert action, so the alert must carry at
				// least one action; both button handlers are empty.
				CustomAlertDialog customAlertDialog = CustomAlertDialog.newInstance(context, title, message)
						.setButton(mainProgress.getData().getAdditionalProperty().getMyLessons().getAlert()
								.getAction().get(0).getButtonName(), "", new CustomAlertDialogListener() {
							@Override
							public void onPositivePressed() {

							}

							@Override
							public void onNegativePressed() {

							}
						});
				if (fragmentManager != null) {
					customAlertDialog.show(fragmentManager, "custom_alert_dialog");
				}
			}
		}
	}

	@Override
	public void onMasteryTestPlanetClicked() {

	}


	@Override
	public void onStudyButtonClicked() {
		previousFragment = "";
		// Clearing the cert-menu flag makes a later lesson download finish through extractZip and
		// not through extractZipCert.
		DSAPreferences.setUseCertMenu(context, false);

		// Testers get the DialogResume menu, whose choices come back through
		// onDialogResumeItemClick; everyone else takes the startStudyNow path.
		if (DSAPreferences.isRoleTester(context)) {
			DialogResume dialogResume = new DialogResume(this, newStudyPathManager, mainProgress);
			dialogResume.show(getFragmentManager(), "resumeDialog");
		} else {
			startStudyNow();
		}
	}

	@Override
	public void onRetakeCTButtonClicked() {
		// The last entry of the previous levels is taken as the test to retake, so the list must
		// not be empty. An action type "url" opens a web view or an external viewer, "page" moves
		// to the certification result screen, and other types do nothing.
		List<MainProgress.Data.Certificate.PreviousLevel> previousLevels = mainProgress.getData().getCertificate().getPreviousLevel();
		MainProgress.Data.Certificate.PreviousLevel certificationTest = previousLevels.get(previousLevels.size() - 1);
		String actionType = certificationTest.getActionType();
		switch (actionType) {
			case "url":
				if (certificationTest.isWebView()) {
					launchWebView(certificationTest.getUrl(), null, null);
				} else {
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(certificationTest.getUrl()));
					startActivity(intent);
				}
				break;

			case "page":
				mListener.onFragmentFinish(this, MainActivity.FRAGMENT_FINISH_GOTO_CT_RESULT, true);
				break;
		}
	}

	@Override
	public void onExpandView() {
		stopLottieBg();
		// The back button stays disabled during the expand animation; onAnimationEnd enables it
		// only when the view ended up expanded, so it cannot be tapped mid-animation.
		previousButton.setEnabled(false);
		previousButton.startAnimation(animShow);
		previousButton.setVisibility(View.VISIBLE);
		previousFragment = "";
		customScrollView.setEnabledScrolling(true);
		mListener.onFragmentHomeExpanded(true, true);
	}

	@Override
	public void onStandardizeView() {
		stopLottieBg();
		// The null check allows this callback before initView has created the back button.
		if (previousButton != null) {
			previousButton.setEnabled(false);
			previousButton.startAnimation(animHide);
			previousButton.setVisibility(View.GONE);
		}
		customScrollView.setEnabledScrolling(false);
		mListener.onFragmentHomeExpanded(false, false);
	}

	@Override
	public void onCoachLabelClicked() {
		// A new bottom sheet is built from the current live data on each tap; clearAllViews drops
		// the reference on rebuild.
		sessionHistoryBottomSheet = new SessionHistoryBottomSheet(context, mainProgress.getData().getLive());
		sessionHistoryBottomSheet.show(getChildFragmentManager(), sessionHistoryBottomSheet.getTag());
	}

	@Override
	public void onRefreshHomeScreen() {
		// Re-fetches main progress, and onMainProgressSuccess rebuilds the whole screen from it.
		downloadManager.getMainProgress(context);
	}

	@Override
	public void onAnimationEnd(boolean isExpanded) {
		if (isExpanded) {
			previousButton.setEnabled(true);
		}
		startLottieBg();
		mListener.onFragmentHomeExpanded(isExpanded, false);
	}

	/**
	 * The positions match the four DialogResume buttons: 0 continue, 1 certificate plan, 2 level,
	 * 3 mastery test.
	 */
	@Override
	public void onDialogResumeItemClick(int position) {
		switch (position) {
			case 0: // Continue Lesson
				// Re-applies the user details for the current plan code before refreshing the
				// background and plan-dependent views, because customBackground reads the plan
				// from those stored details.
				appUtil.updateUserDetails(context, mainProgress.getData().getCertificate().getPlanCode());
				customBackground();
				customViewBasedOnCertPlan();
				if (isMasteryTest) {
					mListener.onFragmentFinish(this, MainActivity.FRAGMENT_FINISH_GOTO_MT_RESULT, true);
				} else {
					downloadManager.getNextStudy(context);
				}
				break;

			case 1: // Certificate Plan
				dialogCertificatePlan = new DialogCertificatePlan(HomeScreenFragment.this);
				dialogCertificatePlan.show(getFragmentManager(), "dialogCertificatePlanList");
				break;

			case 2: // Level
				dialogLevel = new DialogLevel(HomeScreenFragment.this);
				dialogLevel.show(getFragmentManager(), "dialogLevelList");
				break;

			case 3: // Mastery Test
				// The chosen mastery test replaces newStudyPathManager with study path id 0 and
				// the test's flow, step, type, model and text. The zip checksum then follows the
				// checksum_lesson_zip branch in onCheckSumFinish.
				dialogMTList = new DialogMTList(requireContext(), mastery -> {
					dialogMTList.dismiss();
					newStudyPathManager = new NewStudyPathManager(context,
							mastery.getLessonCode());
					newStudyPathManager.setCurrentStudyPathId(0);
					newStudyPathManager.setCurrentFlowIndex(mastery.getFlowId());
					newStudyPathManager.setCurrentLessonType(mastery.getLessonType());
					newStudyPathManager.setCurrentLessonModel(mastery.getLessonModel());
					newStudyPathManager.setCurrentLessonTypeModel(mastery.getLessonType());
					newStudyPathManager.setCurrentLessonJson(mastery.getLessonCode());
					newStudyPathManager.setCurrentStep(mastery.getStepNo());
					newStudyPathManager.setCurrentLessonName(mastery.getLessonName());
					newStudyPathManager.setCurrentLessonDescription(mastery.getLessonDesc());
					downloadManager.startZipChecksum(context, mastery.getLessonCode());
				});
				dialogMTList.show(getFragmentManager(), "dialogMTList");
				break;
		}
	}

	@Override
	public void onCertLevelClicked(String certLevel, String planName, int position) {
		// DSAFlow.json is re-read on each tap. The position indexes getAllUniqueCert, the same
		// list DialogLevel shows, so the two stay aligned only while the file is unchanged between
		// showing and tapping.
		flowList = new Gson()
				.fromJson(appUtil.readTextFileFromStorage(FileManager.getDownloadFolder(getContext()), "DSAFlow.json"),
						DsaFlowDataMaster.class).getAllUniqueCert();
		dsaCertLevelName = flowList.get(position).certificationPlanName;
		dsaChangePlanData = new DsaChangePlanData(dsaCertLevelName, planName);
		// The request's completion arrives in onDownloadFinish under the "change_plan" tag, where
		// testers then get the study path dialog for dsaCertLevelName.
		downloadManager.sendChangePlan(context, dsaChangePlanData);
		Toast.makeText(context, "Plan Name: " + planName + ", Level Name: " + dsaCertLevelName, Toast.LENGTH_LONG).show();
	}

	@Override
	public void onDSAFlowListClicked(String url, String planCode) {
		dialogCertificatePlan.dismiss();
		// The plan code is stored before the download starts, so the "download_dsa_flow" branch of
		// onDownloadFinish can apply it to the user details.
		DSAPreferences.getInstance(context).setPlanCode(planCode);
		downloadManager.startDownloadDsaFlow(url, context);
	}

	@Override
	public void onDialogLessonJctClicked(int index, int whatId, String studyPathJsonName) {

	}

	@Override
	public void onDialogLessonClicked(@NotNull DsaNextStudy.NowPlaying dsaFlowList, String studyPathJsonName,
									  @Nullable Integer unit, @Nullable Integer flowId) {
		// The flow id from the dialog is stamped onto the NowPlaying before the manager reads it.
		// The unit is only logged, and the level name comes from the last level picked in
		// DialogLevel.
		dsaFlowList.setFlowId(flowId);
		Log.d("Dialog", "studyPathName: " + studyPathJsonName + " - unit: " + unit + " - flowId: " + flowId);
		newStudyPathManager = new NewStudyPathManager(context, dsaFlowList, dsaCertLevelName,
				0, 0);
		startLesson();
	}

	@Override
	public void onStudyPathListClick(String lessonName, String unitId, int unit, int flowId) {
		// Lists the lessons of the selected unit
		DialogLessonJct dialogLessonJct = new DialogLessonJct(lessonName, unitId, unit, flowId, srTolerances, this, this);
		dialogLessonJct.show(getFragmentManager(), "DialogSortedJct");
	}

	@Override
	public void onGetNextStudyStart() {
		mProgressDialog.setMessage(context.getString(R.string.fetching_data));
		mProgressDialog.show();
	}

	@Override
	public void onGetNextStudySuccess(DsaNextStudy dsaNextStudy) {
		mProgressDialog.dismiss();

		// Only warns about an empty lesson type; the lesson is still started.
		lessonTypeValidation(dsaNextStudy, "onGetNextStudySuccess");

		// Takes the score of the first failed mastery test in list order, else 0, and passes it
		// into the new manager. For statuses passed, failed with 60 and failed with 40, the value
		// is 60.
		int failedMTPoint = 0;
		for (int i = 0; i < mainProgress.getData().getStudy().getMasteryTest().size(); i++) {
			if (mainProgress.getData().getStudy().getMasteryTest().get(i).getStatus().equals("failed")) {
				failedMTPoint = mainProgress.getData().getStudy().getMasteryTest().get(i).getScore();
				break;
			}
		}
		newStudyPathManager = new NewStudyPathManager(context, dsaNextStudy.getData().getNowPlaying(),
				mainProgress.getData().getCertificate().getLevelName(), 0, failedMTPoint);
		startLesson();
	}

	@Override
	public void onGetNextStudyFailed(String message) {
		mProgressDialog.dismiss();
		CustomAlertDialog customAlertDialog = CustomAlertDialog.newInstance(context,
				getString(R.string.title_error), message);
		// Retry repeats the same request; Cancel leaves the user on the home screen.
		customAlertDialog
				.setButton(getString(R.string.button_retry), getString(R.string.button_cancel), new CustomAlertDialogListener() {
					@Override
					public void onPositivePressed() {
						downloadManager.getNextStudy(context);
					}

					@Override
					public void onNegativePressed() {

					}
				})
				.show(getChildFragmentManager(), "custom_alert_dialog");
	}

	@Override
	public void onMasteryTestStart() {
		mProgressDialog.setMessage(context.getString(R.string.fetching_data));
		mProgressDialog.show();
	}

	@Override
	public void onMasteryTestSuccess(MasteryTestModel getMTResponse) {
		mProgressDialog.dismiss();
		// The response body is not read here; the host screen for mastery test results takes over.
		mListener.onFragmentFinish(this, MainActivity.FRAGMENT_FINISH_GOTO_MT_RESULT, true);
	}

	@Override
	public void onMasteryTestFailed(String message) {
		mProgressDialog.dismiss();
		// Tagged as an internal server error, so its OK button is handled by the first case of
		// onOkClicked.
		ErrorDialogFragment errorDialogFragment = ErrorDialogFragment.newInstance(HomeScreenFragment.this,
				context.getString(R.string.failed_get_lesson), context.getString(R.string.connection_failed),
				"error_dialog_tag_internal_server_error");
		errorDialogFragment.setCancelable(false);
		if (getActivity() != null && !getActivity().isFinishing()) {
			errorDialogFragment.show(getFragmentManager(), "dialog");
		}
	}

	@Override
	public void onGetUserProfileStart() {
		mProgressDialog.setMessage(getString(R.string.message_fetch_data));
		mProgressDialog.show();
	}

	@Override
	public void onGetUserProfileSuccess(UserProfile profile) {
		mProgressDialog.dismiss();
		String avatarUrl = profile.getData().getAvatar();
		String name = profile.getData().getName();
		// Glide loads the avatar asynchronously into the drawer image. The profile is stored
		// before main progress is requested, so later screens can read it from preferences.
		Glide.with(context).load(avatarUrl).into(imageProfile);
		tvName.setText(name);
		DSAPreferences.setUserProfile(context, profile);
		downloadManager.getMainProgress(context);
	}

	@Override
	public void onGetUserProfileFailed(String message, int responseCode) {
		mProgressDialog.dismiss();
		// Codes 500 and 404 allow only signing out. Any other code, for example 401, offers Retry,
		// which repeats the profile fetch, or Cancel, which also signs out.
		if (responseCode == 500 || responseCode == 404) {
			FragmentManager fragmentManager = getFragmentManager();
			CustomAlertDialog customAlertDialog = CustomAlertDialog.newInstance(context,
					"Error", "Something wrong, please login again \n(" + responseCode + " " + message + ")")
					.setButton("OK", "", new CustomAlertDialogListener() {
						@Override
						public void onPositivePressed() {
							DSAPreferences.logout(context);
							startActivity(new Intent(context, SignInFormActivity.class));
							mListener.onActivityFinish();
						}

						@Override
						public void onNegativePressed() {

						}
					});
			if (fragmentManager != null) {
				customAlertDialog.show(fragmentManager, "custom_alert_dialog");
			}
		} else {
			FragmentManager fragmentManager = getFragmentManager();
			CustomAlertDialog customAlertDialog = CustomAlertDialog.newInstance(context,
					"Error", message)
					.setButton("Retry", "Cancel", new CustomAlertDialogListener() {
						@Override
						public void onPositivePressed() {
							downloadManager.getUserProfile(context);
						}

						@Override
						public void onNegativePressed() {
							DSAPreferences.logout(context);
							startActivity(new Intent(context, SignInFormActivity.class));
							mListener.onActivityFinish();
						}
					});
			if (fragmentManager != null) {
				customAlertDialog.show(fragmentManager, "custom_alert_dialog");
			}
		}
	}

	@Override
	public void onExtractStart() {
		mProgressDialog.setMessage(getString(R.string.message_extract));
		mProgressDialog.show();
	}

	@Override
	public void onExtractFinish(String[] result) {
		Log.d(getClass().getSimpleName(), "onExtractFinish - result: " + result[0]);
		mProgressDialog.dismiss();

		// result[0] is a status string: 0 opens the lesson entry screen, 2 and -1 show an error
		// with the detail from result[1], and any other value does nothing beyond closing the
		// spinner.
		if (Integer.parseInt(result[0]) == 0) {
			if (mListener != null) {
				Log.d("HomeFragment", "mListener is NOT null");
				mListener.onFragmentFinish(this, MainActivity.FRAGMENT_FINISH_GOTO_ENTRY, true);
			} else {
				Log.d("HomeFragment", "mListener is null");
			}
		} else if (Integer.parseInt(result[0]) == 2) {
			Toast.makeText(context, "Error extracting content.", Toast.LENGTH_LONG).show();
			Log.d("onExtractFinish", "result: " + result[1]);
		} else if (Integer.parseInt(result[0]) == -1) {
			Toast.makeText(context, "Error extracting content.", Toast.LENGTH_LONG).show();
			Log.d("onExtractFinish", "result: " + result[1]);
		}
	}

	@Override
	public void onMainProgressStart() {
		Log.d("HomeScreen", "mainProgressStart - show dialog");
		mProgressDialog.setMessage(context.getString(R.string.fetching_data));
		mProgressDialog.show();
	}

	@Override
	public void onMainProgressSuccess(MainProgress mainProgress) {
		mProgressDialog.dismiss();
		// The order matters: user details are updated for the new plan before customBackground
		// reads them; setContinueLesson sets the flags and shows the alert before initView builds
		// the screen; initListener runs last because it wires the back button that initView
		// creates.
		this.mainProgress = mainProgress;
		// A fresh manager is made on each load, so any lesson picked earlier is replaced by the
		// certificate's current level.
		newStudyPathManager = new NewStudyPathManager(context, mainProgress.getData().getCertificate().getLevelName());
		String planCode = mainProgress.getData().getCertificate().getPlanCode();
		DSAPreferences.getInstance(context).setPlanCode(planCode);
		newStudyPathManager.setCurrentCertificationPlan(planCode);
		appUtil.updateUserDetails(context, planCode);

		customBackground();
		setContinueLesson();
		initView();
		customSRLevelButtonVisibility();
		customDownloadCertButtonVisibility();
		initListener();
	}

	@Override
	public void onMainProgressFailed(String message) {
		mProgressDialog.dismiss();
		ErrorDialogFragment errorDialogFragment = ErrorDialogFragment.newInstance(HomeScreenFragment.this,
				context.getString(R.string.failed_get_lesson), message, "error_dialog_tag_internal_server_error");
		// Non-cancelable, so onOkClicked ends the activity instead of leaving a home screen
		// without data.
		errorDialogFragment.setCancelable(false);
		if (getActivity() != null && !getActivity().isFinishing()) {
			errorDialogFragment.show(getFragmentManager(), "dialog");
		}
	}

	@Override
	public void onOkClicked(ErrorDialogFragment fragment) {
		// An empty tag does nothing. For the server error tag, a super admin is also logged out
		// and sent to the splash screen before the activity finishes. The trial asset tag finishes
		// the activity and restarts at the splash screen for every role.
		if (!fragment.getStringTag().equals("")) {
			switch (fragment.getStringTag()) {
				case "error_dialog_tag_internal_server_error":
					if (DSAPreferences.isSuperAdmin(context)) {
						DSAPreferences.logout(context);
						startActivity(new Intent(context, SplashScreenActivity.class));
					}

					mListener.onActivityFinish();
					break;

				case "error_dialog_tag_trial_asset_missing_error":
					mListener.onActivityFinish();
					context.startActivity(new Intent(context, SplashScreenActivity.class));
					break;

				default:
					break;
			}
		}
	}

	@Override
	public void onCancelClicked(ErrorDialogFragment fragment) {
		fragment.dismiss();
	}

	@Override
	public void onDownloadStart() {
		mProgressDialogDownload.setMessage(getString(R.string.message_download));
		mProgressDialogDownload.show();
	}

	@Override
	public void onDownloadProgress(long completed, long total, int progress) {
		// The text shows completed and total bytes, both formatted by AppUtil.bytesToStr; progress
		// sets the bar position.
		mProgressDialogDownload.setProgressNumberFormat(AppUtil.bytesToStr(completed) + "/" + AppUtil.bytesToStr(total));
		mProgressDialogDownload.setProgress(progress);
	}

	@Override
	public void onDownloadCancel() {
		mProgressDialogDownload.dismiss();
	}

	@Override
	public void onDownloadFinish(String[] result) {
		mProgressDialogDownload.dismiss();
		Log.d("progressDialog", downloadManager.getWhatToDownload());
		// Which step completed is read from the manager's current job tag. download_study_path
		// starts the lesson; download_lesson_zip extracts; download_dsa_flow and a non-tester
		// change_plan move on to the rule checksum; download_dsa_rule fetches the profile. Tags
		// not listed are ignored.
		switch (downloadManager.getWhatToDownload()) {
			case "download_study_path":
				startLesson();
				break;

			case "download_lesson_zip":
				// result[0] holds the HTTP status as text, and anything but 200 stops here without
				// extracting.
				if (Integer.parseInt(result[0]) != 200) {
					Toast.makeText(context, context.getString(R.string.connection_failed), Toast.LENGTH_LONG).show();
					return;
				}

				if (DSAPreferences.useCertMenu(context)) {
					extractZipCert();
				} else {
					extractZip();
				}
				break;

			case "download_dsa_flow":
				String currentPlanCode = DSAPreferences.getInstance(context).getPlanCode();
				if (DSAPreferences.isRoleTester(context)) {
					// An empty or null plan code leaves the stored user details as they were; the
					// toast is still shown to testers.
					if (currentPlanCode != null && !currentPlanCode.equalsIgnoreCase("")) {
						appUtil.updateUserDetails(context, currentPlanCode);
					}
					Toast.makeText(context, "Certificate Plan has been updated.\nPlease use it in Level.", Toast.LENGTH_LONG).show();
				}

				// checksum dsa rule
				downloadManager.startDsaRuleChecksum(context);

				break;
			case "change_plan":
				// For testers the new level's study path list opens, the level dialog is closed
				// and main progress is reloaded; dialogLevel must still be the dialog that started
				// the change.
				if (DSAPreferences.isRoleTester(context)) {
					// showing sorted lesson list (studypath)
					dialogStudyPathDsaFlow = new DialogStudyPathDsaFlow(this, dsaCertLevelName);
					dialogStudyPathDsaFlow.show(getFragmentManager(), "dialogStudyPathList");
					Log.d("lessonList", "onCertLevelClicked: " + dsaCertLevelName);
					dialogLevel.dismiss();
					downloadManager.getMainProgress(context);
				} else {
					downloadManager.startDsaRuleChecksum(context);
				}

				break;
			case "download_dsa_rule":
				Log.d("XXX_LAST_INDEX", lastNotificationIndex + "");
				downloadManager.getUserProfile(context);
				break;
		}
	}

	@Override
	public void onDownloadFailure(int code, String message) {
		if (context != null) {
			Toast.makeText(context, "Error: " + message, Toast.LENGTH_LONG).show();
		}
		Log.d(getClass().getSimpleName(), "onDownloadFailure: " + message);
		// Only the download dialog is closed, since failures reported here come from the download
		// jobs.
		if (mProgressDialogDownload.isShowing()) {
			mProgressDialogDownload.dismiss();
		}
	}

	@Override
	public void onCheckSumStart() {
		mProgressDialog.setMessage(context.getString(R.string.message_load));
		mProgressDialog.show();
	}

	@Override
	public void onCheckSumFinish(boolean isMatch) {
		mProgressDialog.dismiss();
		Log.d("progressDialog", downloadManager.getWhatToCheckSum());
		// Checksum results drive the data chain. A match reuses the local file; a mismatch
		// downloads a new copy, and onDownloadFinish continues the chain after the download.
		switch (downloadManager.getWhatToCheckSum()) {
			case "checksum_study_path":
				if (isMatch) {
					// A matching checksum starts the lesson only if the study path file exists; a
					// match with no file ends the chain silently.
					if (FileManager.checkFile(FileManager.getDownloadFolder(context)
							+ File.separator + StudyPathManager.getCurrentStudyPath(context))) {
						startLesson();
					}
				} else {
					String url = downloadManager.getCurrentUrlDownloadStudyPath();
					String studyPathName = StudyPathManager.getCurrentStudyPath(context);
					downloadManager.downloadStudyPath(context, url, studyPathName);
				}
				break;

			case "checksum_lesson_zip":
				if (isMatch) {
					String unzipFolder = FileManager.getDownloadUnzipFolder(context)
							+ File.separator + newStudyPathManager.getCurrentLessonJson();

					// An existing unzip folder means the lesson is already extracted, so the entry
					// screen opens without downloading or extracting again.
					if (FileManager.dirChecker(unzipFolder)) {
						mListener.onFragmentFinish(HomeScreenFragment.this, MainActivity.FRAGMENT_FINISH_GOTO_ENTRY, true);
					} else {
						downloadZip();
					}
				} else {
					Log.d("T_T_T", context + "");
					downloadZip();
				}
				break;
			case "checksum_dsa_flow":
				if (isMatch) {
					downloadManager.startDsaRuleChecksum(context);
				} else {
					dsaFlowUrl = downloadManager.getCurrentUrlDownloadDsaFlow();
					downloadManager.startDownloadDsaFlow(dsaFlowUrl, context);
				}
				break;

			case "checksum_dsa_rule":
				if (isMatch) {
					downloadManager.getUserProfile(context);
				} else {
					String dsaRuleUrl = downloadManager.getCurrentUrlDownloadDsaRule();
					downloadManager.startDownloadDsaRule(dsaRuleUrl, context);
				}
				break;
		}
	}

	@Override
	public void onCheckSumFailed(String message) {
		mProgressDialog.dismiss();
		Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onDownloadApkStart() {
		mProgressDialogDownloadApk.setMessage(getString(R.string.message_download));
		// Setting the button on each start replaces the previous one. Cancel stops the download,
		// and the onDownloadApkCancel callback then re-runs the version check.
		mProgressDialogDownloadApk.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				downloadManager.cancelDownloadApk();
				dialog.dismiss();
			}
		});
		mProgressDialogDownloadApk.show();
	}

	@Override
	public void onDownloadApkProgress(long completed, long total, int progress) {
		mProgressDialogDownloadApk.setProgressNumberFormat(AppUtil.bytesToStr(completed) + "/" + AppUtil.bytesToStr(total));
		mProgressDialogDownloadApk.setProgress(progress);
	}

	@Override
	public void onDownloadApkCancel() {
		// Re-checking after a cancel shows the update prompt again if the server still forces the
		// update.
		checkAppVersion(new ProgressDialog(getContext()));
	}

	@Override
	public void onDownloadApkFinish(String[] results) {
		// The APK has finished downloading by now, so the installer can open the file by its fixed
		// name.
		installDownloadedApk();
	}

	@Override
	public void onDownloadApkFailure(String message, String apkUrl) {
		CustomAlertDialog customAlertDialog = CustomAlertDialog.newInstance(context,
				"Error", message);
		customAlertDialog.setButton("Retry", "", new CustomAlertDialogListener() {
			@Override
			public void onPositivePressed() {
				// The retry reuses the URL from the failure callback and the same fixed file name.
				downloadManager.startDownloadApk(context, "nsa_new_version.apk", apkUrl, fileManager.getDownloadFolder());
			}

			@Override
			public void onNegativePressed() {

			}
		});
		FragmentManager fragmentManager = getFragmentManager();
		if (fragmentManager != null) {
			customAlertDialog.show(fragmentManager, "custom_alert_dialog");
		}
	}

	/**
	 * The host sets this before the home screen returns. The tags "summary", "entry", "lesson",
	 * "mt_result" and "ct_result" make isAfterStudy true.
	 */
	public void addPreviousFragmentTag(String fragmentTag) {
		previousFragment = fragmentTag;
	}

	public void checkAppVersionFirst(boolean isNeedToCheckUpdate) {
		// Only sets the flag; the check itself runs on the next onResume.
		this.isNeedToCheckUpdate = isNeedToCheckUpdate;
	}

	private void bindDrawerComponents() {
		drawerLayout = rootLayout.findViewById(R.id.drawerLayout);
		tvName = rootLayout.findViewById(R.id.tvName);
		buttonClose = rootLayout.findViewById(R.id.buttonClose);
		buttonAccount = rootLayout.findViewById(R.id.buttonAccount);
		buttonSRLevel = rootLayout.findViewById(R.id.buttonSRLevel);
		buttonMyRecords = rootLayout.findViewById(R.id.buttonMyRecords);
		buttonDownloadCert = rootLayout.findViewById(R.id.buttonDownloadCert);
		buttonFAQ = rootLayout.findViewById(R.id.buttonFAQ);
		buttonSignOut = rootLayout.findViewById(R.id.buttonSignOut);
		imageProfile = rootLayout.findViewById(R.id.imageProfile);
		tvEula = rootLayout.findViewById(R.id.tvEula);
		tvICP = rootLayout.findViewById(R.id.tvICP);
		tvBelnenex = rootLayout.findViewById(R.id.tvBelnenex);
		tvVersion = rootLayout.findViewById(R.id.tvVersion);

		setDrawerCosmetic();
	}

	private void setDrawerCosmetic() {
		// Locked closed, so the drawer cannot be swiped open and opens only through
		// onBurgerMenuClicked.
		drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
		tvName.setTextSize(17);
		tvName.setTypeface(fonts.fontBold());
		buttonAccount.setTypeface(fonts.fontRegular());
		buttonSRLevel.setTypeface(fonts.fontRegular());
		buttonMyRecords.setTypeface(fonts.fontRegular());
		buttonDownloadCert.setTypeface(fonts.fontRegular());
		buttonFAQ.setTypeface(fonts.fontRegular());
		buttonSignOut.setTypeface(fonts.fontRegular());
		tvEula.setTypeface(fonts.fontLight());
		tvICP.setTypeface(fonts.fontLight());
		tvBelnenex.setTypeface(fonts.fontLight());
		tvVersion.setTypeface(fonts.fontLight());

		tvName.setTextColor(context.getResources().getColor(R.color.neo_dark_blue));
		String appVersion = "v1.28.4.2026.02.13" + ConnectionBuilder.getBuildSuffix();

		tvEula.setText(R.string.belnenex_eula_and_privacy);
		tvICP.setText(R.string.belnenex_icp);
		tvBelnenex.setText(R.string.belnenex_copyright);
		tvVersion.setText(appVersion);

		// makeLinks turns the EULA and privacy phrases inside tvEula into tappable spans, each
		// opening the web view with type "eula".
		AppUtil.makeLinks(tvEula,
				new Pair<>(context.getString(R.string.eula), openEulaAndPrivacyPolicy(ConnectionBuilder.getEulaURL(context))),
				new Pair<>(context.getString(R.string.privacy_policy), openEulaAndPrivacyPolicy(ConnectionBuilder.getPrivacyPolicyURL(context))));

		// The ICP link opens in an external viewer, not in the in-app web view.
		tvICP.setOnClickListener(view -> startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(ConnectionBuilder.getICP_URL()))));
		tvEula.setMaxLines(1);
		tvEula.setTextSize(12);
		tvEula.setTextColor(getResources().getColor(R.color.neo_dark_blue));
		// Uniform autosizing from 1 sp up to 12 sp in steps of 1 sp, together with one maximum
		// line, shrinks long text so it does not wrap; the version line uses a 9 sp ceiling.
		TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(
				tvEula, 1, 12, 1, TypedValue.COMPLEX_UNIT_SP);
		tvICP.setMaxLines(1);
		tvICP.setTextSize(12);
		tvICP.setTextColor(getResources().getColor(R.color.neo_dark_blue));
		TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(
				tvICP, 1, 12, 1, TypedValue.COMPLEX_UNIT_SP);

		tvBelnenex.setMaxLines(1);
		tvBelnenex.setTextSize(12);
		tvBelnenex.setTextColor(getResources().getColor(R.color.neo_dark_blue));
		TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(
				tvBelnenex, 1, 12, 1, TypedValue.COMPLEX_UNIT_SP);

		tvVersion.setMaxLines(1);
		tvVersion.setTextSize(9);
		tvVersion.setTextColor(getResources().getColor(R.color.neo_dark_blue));
		TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(
				tvVersion, 1, 9, 1, TypedValue.COMPLEX_UNIT_SP);
	}

	public void checkAppVersion(ProgressDialog progressDialog) {
		downloadManager.checkAppVersion(context, new CheckAppVersionListener() {
			@Override
			public void onCheckAppVersionStart() {
				// The global flag marks that a version check has run in this process. An update
				// prompt that is already open is closed first, so a re-check after a cancel does
				// not stack two prompts.
				DSAPreferences.APP_VERSION_CHECKED = true;
				if (forceUpdateDialog != null) {
					if (forceUpdateDialog.isShown()) {
						forceUpdateDialog.dismiss();
					}
				}
				progressDialog.setMessage(getString(R.string.message_check_app_version));
				progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				progressDialog.setCancelable(false);
				progressDialog.show();
			}

			@Override
			public void onCheckAppVersionForceUpdate(AppVersion appVersion) {
				Log.d("XXXVer", "onCheckAppVersionForceUpdate - appVersion: " + new Gson().toJson(appVersion));
				if (progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				showForceUpdateDialog(context, appVersion);
			}

			@Override
			public void onCheckAppVersionDontForceUpdate(AppVersion appVersion) {
				if (progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				// When no update is needed, a leftover downloaded APK is deleted.
				if (FileManager.checkFile(fileManager.getDownloadFolder() + File.separator + "nsa_new_version.apk")) {
					FileManager.deleteFile(fileManager.getDownloadFolder() + File.separator + "nsa_new_version.apk");
				}
			}

			@Override
			public void onCheckAppVersionFailure(String message) {
				if (progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				showFailedAppVersionCheckingDialog(context, message);
			}
		});
	}

	public void showForceUpdateDialog(Context context, AppVersion appVersion) {
		if (context != null) {
			// The message is chosen by priority: the "amazon" brand first, then the CN server,
			// then an installed Play Store, else the generic store text. With version 2.0 on a CN
			// server, the text is info_update filled with "2.0".
			String brand = DSAPreferences.getInstance(context).getNSDeviceBrand(context);
			String versionName = appVersion.getVersionName();
			String message = context.getResources().getString(R.string.info_store_update, versionName);
			if (brand.equalsIgnoreCase("amazon")) {
				message = context.getResources().getString(R.string.info_amazon_update, versionName);
			} else if (ConnectionBuilder.isServerCN(context)) {
				message = context.getResources().getString(R.string.info_update, versionName);
			} else if (AppUtil.isPlayStoreInstalled(context)) {
				message = context.getResources().getString(R.string.info_play_store_update, versionName);
			}

			FragmentManager fragmentManager = getFragmentManager();
			forceUpdateDialog = CustomAlertDialog.newInstance(context, "New Version Available", message)
					.setButton("Update", "", new CustomAlertDialogListener() {
						@Override
						public void onPositivePressed() {
							// The Update button follows the same priority, except that the Play
							// Store case and the default case share the last branch. Store intents
							// fall back to a web page when no app can handle the store URI, and
							// those branches then finish the activity.
							if (brand.equalsIgnoreCase("amazon")) {
								final String appPackageName = context.getPackageName();
								try {
									context.startActivity(new Intent(Intent.ACTION_VIEW,
											Uri.parse("amzn://apps/android?p=" + appPackageName)));
								} catch (ActivityNotFoundException anfe) {
									context.startActivity(new Intent(Intent.ACTION_VIEW,
											Uri.parse("http://www.amazon.com/gp/mas/dl/android?p=" + appPackageName)));
								}
								mListener.onActivityFinish();
							} else if (ConnectionBuilder.isServerCN(context)) {
								// On the CN server the update is downloaded in-app from the first
								// "zn" store entry named "neo"; if no entry has that name, an
								// error dialog explains that no link is available.
								List<AppVersion.StoreByCountry> storeByCountryList = appVersion.getStore().getZn();
								for (int i = 0; i < storeByCountryList.size(); i++) {
									String countryName = storeByCountryList.get(i).getName();
									String url = storeByCountryList.get(i).getLink();
									if (countryName.equalsIgnoreCase("neo")) {
										downloadManager.startDownloadApk(context, "nsa_new_version.apk", url,
												fileManager.getDownloadFolder());
										return;
									}
								}
								FragmentManager fragmentManager = getFragmentManager();
								CustomAlertDialog customAlertDialog = CustomAlertDialog.newInstance(context,
										"Error", "Cannot download the update. Link is not available")
										.setButton("Dismiss", "", new CustomAlertDialogListener() {
											@Override
											public void onPositivePressed() {

											}

											@Override
											public void onNegativePressed() {

											}
										});
								if (fragmentManager != null) {
									customAlertDialog.show(fragmentManager, "custom_alert_dialog");
								}
							} else {
								final String appPackageName = context.getPackageName();
								try {
									context.startActivity(new Intent(Intent.ACTION_VIEW,
											Uri.parse("market://details?id=" + appPackageName)));
								} catch (ActivityNotFoundException anfe) {
									context.startActivity(new Intent(Intent.ACTION_VIEW,
											Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
								}
								mListener.onActivityFinish();
							}
						}

						@Override
						public void onNegativePressed() {
							// Uses the alert kept by setContinueLesson, which setContinueLesson
							// withheld while this prompt was showing.
							if (alert.isShow()) {
								showAlertDialog(alert.getTitle(), alert.getMessage(), alert.isWebView(), alert.getAction());
							}
						}
					});
			if (fragmentManager != null) {
				forceUpdateDialog.show(fragmentManager, "custom_alert_dialog");
			}
		}
	}

	public void showFailedAppVersionCheckingDialog(Context context, String message) {
		if (context != null) {
			// Non-cancelable and offering only Retry, so the user cannot leave the dialog until a
			// retry gets through.
			new AlertDialog.Builder(context, R.style.AlertDialogTheme)
					.setTitle(getString(R.string.title_error))
					.setMessage(message)
					.setPositiveButton(getString(R.string.button_retry), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							checkAppVersion(new ProgressDialog(getContext()));
						}
					})
					.setCancelable(false)
					.show();
		}
	}

	private void startStudyNow() {
		// Does nothing until main progress has filled additionalProperty. A non-empty URL means
		// the study runs outside the app; an empty one picks the certification result, the mastery
		// result or the next study, in that order.
		if (additionalProperty != null) {
			if (!additionalProperty.getUrl().equals("")) {
				String url = additionalProperty.getUrl();
				// The URL prefix is a placeholder replaced by the user's token: with prefix "{P}"
				// and token "T", "path/{P}/go" becomes "path/T/go". Java's replace with an empty
				// target would insert the token between every character, so passCodeUrl is used
				// only when the prefix is non-empty.
				String passCodeUrl = url.replace(additionalProperty.getUrlPrefix(), DSAPreferences.getToken(getContext()));
				if(additionalProperty.isWebview()) {
					launchWebView(additionalProperty.getUrlPrefix().equals("") ? url : passCodeUrl, null, null);
				} else {
					if(additionalProperty.getUrlPrefix().equals("")) {
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
						startActivity(intent);
					} else {
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(passCodeUrl));
						startActivity(intent);
					}
					// Only the external viewer path finishes the activity; the web view path
					// returns here through the launcher, which refreshes the screen.
					mListener.onActivityFinish();
				}
			} else {
				if (isCertificationTest) {
					mListener.onFragmentFinish(this, MainActivity.FRAGMENT_FINISH_GOTO_CT_RESULT, true);
				} else {
					if (isMasteryTest) {
						mListener.onFragmentFinish(this, MainActivity.FRAGMENT_FINISH_GOTO_MT_RESULT, true);
					} else {
						downloadManager.getNextStudy(context);
					}
				}
			}
		}
	}

	private void installDownloadedApk() {
		File apkFile = new File(fileManager.getDownloadFolder(), "nsa_new_version.apk");
		Intent installApkIntent;
		// From Android N the APK is shared through a FileProvider content URI, with read
		// permission granted to the installer. The authority must match the provider declared for
		// the package. Older versions pass a plain file URI with the package-archive MIME type.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			Uri path = FileProvider.getUriForFile(context, "com.belnenex.nsa" +
					".provider", apkFile);
			installApkIntent = new Intent(Intent.ACTION_INSTALL_PACKAGE);
			installApkIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			installApkIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			installApkIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			installApkIntent.putExtra(Intent.EXTRA_NOT_UNKNOWN_SOURCE, true);
			installApkIntent.setData(path);
		} else {
			Uri path = Uri.fromFile(apkFile);
			installApkIntent = new Intent(Intent.ACTION_VIEW);
			installApkIntent.setDataAndType(path, "application/vnd.android" +
					".package-archive");
			installApkIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(installApkIntent);
	}

	private void closeDrawer() {
		stopLottieBg();
		drawerLayout.closeDrawer(Gravity.START);
		drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
		// Mirror of onBurgerMenuClicked: relock closed, then a one-shot listener restarts the
		// background animation once the drawer has closed.
		drawerLayout.addDrawerListener(new DrawerLayout.DrawerListener() {
			@Override
			public void onDrawerOpened(@NonNull View drawerView) {

			}

			@Override
			public void onDrawerClosed(@NonNull View drawerView) {
				drawerLayout.removeDrawerListener(this);
				startLottieBg();
			}

			@Override
			public void onDrawerSlide(@NonNull View drawerView, float slideOffset) {

			}

			@Override
			public void onDrawerStateChanged(int newState) {

			}
		});
	}

	/**
	 * Runs after each main progress load. setOnClickListener replaces the earlier handler, so
	 * repeated loads do not duplicate actions, and each drawer action closes the drawer before it
	 * navigates.
	 */
	private void initListener() {
		buttonClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				closeDrawer();
			}
		});

		imageProfile.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				closeDrawer();
				mListener.onFragmentFinish(HomeScreenFragment.this, MainActivity.FRAGMENT_FINISH_GOTO_PROFILE, true);
			}
		});

		buttonAccount.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				closeDrawer();
				mListener.onFragmentFinish(HomeScreenFragment.this, MainActivity.FRAGMENT_FINISH_GOTO_PROFILE, true);
			}
		});

		buttonSRLevel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				closeDrawer();
				mListener.onFragmentFinish(HomeScreenFragment.this, MainActivity.FRAGMENT_FINISH_GOTO_SR_TOLERANCE_LEVEL, true);
			}
		});

		buttonMyRecords.setOnClickListener(v -> {
			closeDrawer();
			// The records URL is the server-specific base with the session token appended.
			launchWebView(ConnectionBuilder.getMyRecordsUrl(DSAPreferences.getServer(requireContext())) +
					DSAPreferences.getToken(requireContext()), getString(R.string.my_records), null);
		});

		buttonDownloadCert.setOnClickListener(v -> {
			closeDrawer();
			// The current certificate is handed to the host before the screen switch, so the
			// certificates screen gets data from this load.
			mListener.onFragmentCertificationDownload(mainProgress.getData().getCertificate());
			mListener.onFragmentFinish(this, MainActivity.FRAGMENT_FINISH_GOTO_MY_CERTIFICATES, true);
		});

		buttonFAQ.setOnClickListener(view -> {
			closeDrawer();
			// Opens the help center filtered to the two listed article categories, using the setup
			// done in onCreate.
			HelpCenterActivity.builder()
					.withArticlesForCategoryIds(360000931992L, 360000932012L)
					.show(context);
		});

		buttonSignOut.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String yes = context.getString(R.string.button_ok);
				String no = context.getString(R.string.button_cancel);
				FragmentManager fragmentManager = getFragmentManager();
				CustomAlertDialog customAlertDialog = CustomAlertDialog.newInstance(context, "",
						context.getResources().getString(R.string.sign_out_confirmation))
						.setButton(yes, no, new CustomAlertDialogListener() {
							@Override
							public void onPositivePressed() {
								DSAPreferences.logout(context);
								startActivity(new Intent(context, SignInFormActivity.class));
								mListener.onActivityFinish();
							}

							@Override
							public void onNegativePressed() {

							}
						});
				if (fragmentManager != null) {
					customAlertDialog.show(fragmentManager, "custom_alert_dialog");
				}
			}
		});

		previousButton.setOnClickListener(view -> {
			homeViewManager.standardMode();
		});
	}

	private void clearAllViews() {
		sessionHistoryBottomSheet = null;
		// Both containers are emptied so a rebuild does not stack the old views under the new
		// ones. This also detaches lottieBg from its parent, since a view can be added to only one
		// parent.
		customScrollView.removeAllViews();
		containerLayout.removeAllViews();
		customScrollView.setEnabledScrolling(false);
	}

	private void initView() {
		clearAllViews();
		// isAfterStudy tells the view manager whether the user has just come back from a study
		// screen.
		homeViewManager.init(customScrollView, mainProgress, isAfterStudy());
		// RelativeLayout draws later children on top, so the animated background sits at the
		// bottom, the scroll content in the middle and the back button on top.
		containerLayout.addView(lottieBg);
		containerLayout.addView(customScrollView);
		containerLayout.addView(initPreviousButton());
	}

	private ImageView initPreviousButton() {
		TypedValue outValue = new TypedValue();
		// Resolves the borderless selectable background attribute through the theme, so the back
		// button gets the theme's touch feedback.
		context.getTheme().resolveAttribute(zendesk.support.R.attr.selectableItemBackgroundBorderless, outValue, true);
		previousButton = new ImageView(context);
		// Sizes, padding and margins come from the ViewUtil percentage helpers, and the int casts
		// drop the fraction; the button starts hidden until onExpandView shows it.
		int previousButtonSize = (int) viewUtil.getWidthPercent(6.0f);
		int padding = (int) viewUtil.getWidthPercent(1.0f);
		previousButton.setPadding(padding, padding, padding, padding);
		previousButton.setImageResource(R.drawable.ic_back);
		previousButton.setBackgroundResource(outValue.resourceId);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(previousButtonSize,
				previousButtonSize);
		params.setMargins((int) viewUtil.getWidthPercent(5.0f), (int) viewUtil.getHeightPercent(2.5f), 0, 0);
		previousButton.setVisibility(View.GONE);
		previousButton.setLayoutParams(params);
		return previousButton;
	}

	private void customViewBasedOnCertPlan() {
		customSRLevelButtonVisibility();
		customDownloadCertButtonVisibility();
		homeViewManager.customViewsBasedOnCertPlan(dsaCertPlanCode);
	}

	private void customSRLevelButtonVisibility() {
		// For the "neojr_plus" plan the SR level button is hidden when the server marks it not
		// visible, and otherwise it keeps its current visibility; every other plan shows it.
		if (dsaCertPlanCode != null && dsaCertPlanCode.equalsIgnoreCase("neojr_plus")) {
			if (!mainProgress.getData().getAdditionalProperty().getSrTolerances().isButtonVisible()) {
				buttonSRLevel.setVisibility(View.GONE);
			}
		} else {
			buttonSRLevel.setVisibility(View.VISIBLE);
		}

	}

	private void customDownloadCertButtonVisibility() {
		// Shows the certificate download entry only when the certificate record allows a download.
		if (mainProgress.getData().getCertificate().getDownload()) {
			buttonDownloadCert.setVisibility(View.VISIBLE);
		} else {
			buttonDownloadCert.setVisibility(View.GONE);
		}
	}

	private void customBackground() {
		// The background can only change while attached to a MainActivity; the plan code is
		// refreshed from the stored user details on each call.
		if (getActivity() != null) {
			dsaCertPlanCode = DSAPreferences.getUserDetails(context).acl.dsa.certificatePlan;
			if (dsaCertPlanCode != null && dsaCertPlanCode.equalsIgnoreCase("neojr_plus")) {
				((MainActivity) getActivity()).changeBackground(R.drawable.background_neojr_plus);
			} else {
				((MainActivity) getActivity()).changeBackground(R.drawable.background);
			}
		}

		// The animation view is created once and reused on each rebuild, looping without end.
		if (lottieBg == null) {
			lottieBg = new LottieAnimationView(context);
			ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT);
			lottieBg.setLayoutParams(params);
			lottieBg.setAnimation("bg_start_and_planet.json");
			lottieBg.setRepeatCount(ValueAnimator.INFINITE);
		}
	}

	private void startLottieBg() {
		if (lottieBg != null) {
			// Resume continues from the current frame, and cancel stops the animation where it is,
			// so drawer and expand transitions pause the background and resume it without a
			// restart.
			lottieBg.resumeAnimation();
		}
	}

	private void stopLottieBg() {
		if (lottieBg != null) {
			lottieBg.cancelAnimation();
		}
	}

	private boolean isAfterStudy() {
		// True when the user returned from a study-related screen; an empty tag, as after starting
		// a study or expanding the view, gives false.
		return previousFragment.equals("summary") ||
				previousFragment.equals("entry") ||
				previousFragment.equals("lesson") ||
				previousFragment.equals("mt_result") ||
				previousFragment.equals("ct_result");
	}

	private View.OnClickListener openEulaAndPrivacyPolicy(String url) {
		return new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				launchWebView(url, null, "eula");

			}
		};
	}

	private void showAlertDialog(String title, String message, boolean isWebView, List<MainProgress.Data.Alert.Action> actions) {
		// A false isAlertShown skips exactly one alert and resets it to true. With two or more
		// actions, action 1 is the positive button and action 0 the negative one, and extra
		// actions are ignored. One action gives a single button; null or empty action lists give a
		// plain OK.
		if (isAlertShown) {
			if (actions != null) {
				if (actions.size() > 1) {
					FragmentManager fragmentManager = getFragmentManager();
					CustomAlertDialog customAlertDialog = CustomAlertDialog.newInstance(context, title, message)
							.setButton(actions.get(1).buttonName, actions.get(0).buttonName, new CustomAlertDialogListener() {
								@Override
								public void onPositivePressed() {
									actionType(actions.get(1), isWebView);
								}

								@Override
								public void onNegativePressed() {
									actionType(actions.get(0), isWebView);
								}
							});
					if (fragmentManager != null) {
						customAlertDialog.show(fragmentManager, "custom_alert_dialog");
					}
				} else if (actions.size() == 1) {
					FragmentManager fragmentManager = getFragmentManager();
					CustomAlertDialog customAlertDialog = CustomAlertDialog.newInstance(context, title, message)
							.setButton(actions.get(0).buttonName, "", new CustomAlertDialogListener() {
								@Override
								public void onPositivePressed() {
									actionType(actions.get(0), isWebView);
								}

								@Override
								public void onNegativePressed() {

								}
							});
					if (fragmentManager != null) {
						customAlertDialog.show(fragmentManager, "custom_alert_dialog");
					}
				} else {
					FragmentManager fragmentManager = getFragmentManager();
					CustomAlertDialog customAlertDialog = CustomAlertDialog.newInstance(context, title, message)
							.setButton(context.getString(R.string.button_ok), "", new CustomAlertDialogListener() {
								@Override
								public void onPositivePressed() {

								}

								@Override
								public void onNegativePressed() {

								}
							});
					if (fragmentManager != null) {
						customAlertDialog.show(fragmentManager, "custom_alert_dialog");
					}
				}
			} else {
				FragmentManager fragmentManager = getFragmentManager();
				CustomAlertDialog customAlertDialog = CustomAlertDialog.newInstance(context, title, message)
						.setButton(context.getString(R.string.button_ok), "", new CustomAlertDialogListener() {
							@Override
							public void onPositivePressed() {

							}

							@Override
							public void onNegativePressed() {

							}
						});
				if (fragmentManager != null) {
					customAlertDialog.show(fragmentManager, "custom_alert_dialog");
				}
			}
		} else {
			isAlertShown = true;
		}
	}

	private void actionType(MainProgress.Data.Alert.Action button, boolean isWebView) {
		String url;
		// Only the "url" action type does anything. The web view keeps the app open, while an
		// external viewer finishes the activity.
		switch (button.actionType) {
			case "url":
				url = button.url;
				if (isWebView) {
					launchWebView(url, null, null);
				} else {
					startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri.parse(url)));
					mListener.onActivityFinish();
				}
				break;
		}
	}

	private void showEmptyLessonDialog(String title, String message) {
		FragmentManager fragmentManager = getFragmentManager();
		EmptyLessonsDialog emptyLessonsDialog = EmptyLessonsDialog.newInstance(context, title, message)
				.setButton(context.getResources().getString(R.string.button_ok), "", new EmptyLessonsDialogListener() {
					@Override
					public void onPositivePressed() {

					}

					@Override
					public void onNegativePressed() {

					}
				});
		// The dialog is shown only while the fragment has a fragment manager.
		if (fragmentManager != null) {
			emptyLessonsDialog.show(fragmentManager, "empty_lessons_dialog");
		}
	}

	private void lessonTypeValidation(DsaNextStudy dsaNextStudy, String TAG) {
		// Only warns with a toast and a log that carries the caller's tag; the lesson start
		// continues.
		if (dsaNextStudy.getData().getNowPlaying().getLessonType().equals("")) {
			Toast.makeText(context, "Lesson type is empty!", Toast.LENGTH_SHORT).show();
			Log.d("HomeScreenFragment", "Lesson type is empty. TAG: " + TAG);
		}
	}

	private void startLesson() {
		// Needs newStudyPathManager to point at the lesson to play. The checksum result takes the
		// checksum_lesson_zip branch in onCheckSumFinish.
		downloadManager.startZipChecksum(context, newStudyPathManager.getCurrentLessonJson());
	}

	private void setContinueLesson() {
		List<MainProgress.Data.Study.MasteryTest> masteryTestList = mainProgress
				.getData().getStudy().getMasteryTest();
		additionalProperty = mainProgress.getData().getAdditionalProperty();
		alert = mainProgress.getData().getAlert();

		// A server alert wins over the empty-lessons notice and is held back while a force-update
		// prompt is showing. The empty-lessons notice is shown only when there is no alert.
		if (alert.isShow()) {
			if (!forceUpdateDialog.isShown()) {
				showAlertDialog(alert.getTitle(), alert.getMessage(), alert.isWebView(), alert.getAction());
			}
		} else {
			if (mainProgress.getData().getAdditionalProperty().getMyLessons().isShowNoLessonAlert()) {
				showEmptyLessonDialog("", context.getResources().getString(R.string.info_empty_home_lessons));
			}
		}


		// Both flags are reset before scanning so values from an earlier load do not carry over.
		// Any mastery test with status "open" or "failed" sets isMasteryTest.
		isMasteryTest = false;
		isCertificationTest = false;
		for (int i = 0; i < masteryTestList.size(); i++) {
			if (masteryTestList.get(i).getStatus().equals("open") ||
					masteryTestList.get(i).getStatus().equals("failed")) {
				isMasteryTest = true;
				break;
			}
		}

		// The first failed test's score is stored on the manager. For statuses passed, failed with
		// 55 and failed with 70, the stored value is 55.
		for (int i = 0; i < masteryTestList.size(); i++) {
			if (masteryTestList.get(i).getStatus().equals("failed")) {
				int failedMTPoint = masteryTestList.get(i).getScore();
				Log.d("masteryTestPoint", "masteryTestPoint: " + failedMTPoint);
				newStudyPathManager.setCurrentMasteryTestPoint(failedMTPoint);
				break;
			}
		}

		// Certification Test Check
		String certificationStatus = mainProgress.getData().getCertificate().getStatus();
		// The certification test counts as pending for statuses failed, review, unlocked or
		// pending, ignoring case, but only when no mastery test claimed the study button.
		if (certificationStatus.equalsIgnoreCase("failed") || certificationStatus.equalsIgnoreCase("review")
				|| certificationStatus.equalsIgnoreCase("unlocked") || certificationStatus.equalsIgnoreCase("pending")) {
			if (!isMasteryTest) {
				isCertificationTest = true;
			}
		}
	}

	private void launchWebView(String url, String title, String type) {
		Intent intent = new Intent(context, WebViewActivity.class)
				.putExtra("url", url);
		// Title and type extras are added only when given, so WebViewActivity sees missing extras,
		// not nulls.
		if (title != null) intent.putExtra("title", title);
		if (type != null) intent.putExtra("type", type);
		launcher.launch(intent);
	}

	private void downloadZip() {
		// The mastery-test flag in preferences picks between the stored mastery test and the
		// current lesson. Either way the zip is "<lesson json>.zip" in the zipped folder, and
		// completion arrives under download_lesson_zip.
		if (DSAPreferences.getIsMasteryTestNow(context)) {
			// mastery test
			DsaFlowDataMaster.MasteryTest masteryTest = DSAPreferences.getCurrentMasteryTest(context);
			Log.d("downloadZip", "downloading mastery test: " + masteryTest.lessonJson);
			downloadManager.startDownloadRetrofit(
					context,
					masteryTest.lessonJson + ".zip",
					fileManager.getDownloadZippedFolder(),
					masteryTest.lessonJson
			);
		} else {
			Log.d("downloadZip", "downloading zip: " + newStudyPathManager.getCurrentLessonJson());
			downloadManager.startDownloadRetrofit(
					context,
					newStudyPathManager.getCurrentLessonJson() + ".zip",
					fileManager.getDownloadZippedFolder(),
					newStudyPathManager.getCurrentLessonJson()
			);
		}

	}

	private void extractZip() {
		// All lessons unzip into the same output folder, and the result is reported through
		// onExtractFinish.
		final String outputDir = fileManager.getDownloadUnzipFolder();
		if (DSAPreferences.getIsMasteryTestNow(context)) {
			DsaFlowDataMaster.MasteryTest mt = DSAPreferences.getCurrentMasteryTest(context);
			Log.d("HomeScreenFragment", "extractZip masteryTest: " + mt.lessonJson);

			fileManager.extractZipAsync(fileManager.getDownloadZippedFolder()
					+ File.separator + mt.lessonJson
					+ ".zip", outputDir);
		} else {
			Log.d("HomeScreenFragment", "extractZip: " + newStudyPathManager.getCurrentLessonJson());
			fileManager.extractZipAsync(fileManager.getDownloadZippedFolder() + "/"
					+ newStudyPathManager.getCurrentLessonJson() + ".zip", outputDir);
		}
	}

	private CertMenuData certMenuData;

	private void extractZipCert() {
		final String outputDir = fileManager.getDownloadUnzipFolder();
		// The temporary cert-menu data from preferences decides the source: lesson type
		// "mastery_test" extracts that mastery test's zip, anything else the current lesson's zip.
		certMenuData = DSAPreferences.getTempCertData(context);
		if (certMenuData.getLessonType().equals("mastery_test")) {
			DsaFlowDataMaster.MasteryTest mt = certMenuData.getCurrentMasteryTest();
			Log.d("HomeScreenFragment", "extractZipCert masteryTest: " + mt.lessonJson);
			fileManager.extractZipAsync(fileManager.getDownloadZippedFolder()
					+ File.separator + mt.lessonJson
					+ ".zip", outputDir);
		} else {
			Log.d("HomeScreenFragment", "extractZipCert: " + newStudyPathManager.getCurrentLessonJson());
			fileManager.extractZipAsync(fileManager.getDownloadZippedFolder() + "/"
					+ newStudyPathManager.getCurrentLessonJson() + ".zip", outputDir);
		}
	}

	/**
	 * Tester menu opened by the study button; each button closes the dialog and reports its index,
	 * 0 to 3, to onDialogResumeItemClick.
	 */
	public static class DialogResume extends DialogFragment {

		FancyButton btnResume;
		FancyButton btnCertificatePlan;
		FancyButton btnLevel;
		FancyButton btnMasteryTest;
		TextView textViewCertPlan;
		TextView textViewCertLevel;
		DialogResumeListener listener;
		NewStudyPathManager newStudyPathManager;
		MainProgress mainProgress;

		public DialogResume(DialogResumeListener listener, NewStudyPathManager newStudyPathManager, MainProgress mainProgress) {
			this.listener = listener;
			this.newStudyPathManager = newStudyPathManager;
			this.mainProgress = mainProgress;
		}

		/** The system recreates a shown dialog through this constructor; such a copy has lost its listener and closes at once. */
		public DialogResume() {
		}

		@Override
		public void onCreate(@Nullable Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			if (listener == null) {
				dismissAllowingStateLoss();
			}
		}

		@NonNull
		@Override
		public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			// Non-cancelable, so the user leaves only through one of the four buttons.
			builder.setCancelable(false);

			LayoutInflater layoutInflater = getActivity().getLayoutInflater();
			View view = layoutInflater.inflate(R.layout.layout_study_menu, null);
			textViewCertPlan = view.findViewById(R.id.text_cert_plan);
			textViewCertLevel = view.findViewById(R.id.text_cert_level);

			btnResume = view.findViewById(R.id.btnResumeLesson);
			btnCertificatePlan = view.findViewById(R.id.btnCertificatePlan);
			btnLevel = view.findViewById(R.id.btnLevel);
			btnMasteryTest = view.findViewById(R.id.btnMasteryTest);
			Fonts fonts = new Fonts(requireContext());
			textViewCertPlan.setTypeface(fonts.fontMedium());
			textViewCertLevel.setTypeface(fonts.fontMedium());
			btnResume.setCustomTextFont(fonts.fontPathRegular());
			btnCertificatePlan.setCustomTextFont(fonts.fontPathRegular());
			btnLevel.setCustomTextFont(fonts.fontPathRegular());
			btnMasteryTest.setCustomTextFont(fonts.fontPathRegular());

			String certPlanCode = DSAPreferences.getUserDetails(requireContext()).acl.dsa.certificatePlan;
			String certLevelName = mainProgress.getData().getCertificate().getLevelName();
			// The plan code comes from the stored user details and the level name from the main
			// progress passed in, both shown as HTML-formatted text.
			textViewCertPlan.setText(Html.fromHtml(this.getString(R.string.certification_plan, certPlanCode)));
			textViewCertLevel.setText(Html.fromHtml(this.getString(R.string.certification_level, certLevelName)));
			btnResume.setOnClickListener(v -> {
				dismiss();
				listener.onDialogResumeItemClick(0);
			});
			btnCertificatePlan.setOnClickListener(v -> {
				dismiss();
				listener.onDialogResumeItemClick(1);
			});
			btnLevel.setOnClickListener(v -> {
				dismiss();
				listener.onDialogResumeItemClick(2);
			});
			btnMasteryTest.setOnClickListener(v -> {
				dismiss();
				listener.onDialogResumeItemClick(3);
			});

			builder.setView(view);
			return builder.create();
		}
	}


	/**
	 * Level picker that makes sure DSAFlow.json is current, downloading it when the checksum
	 * differs, and then lists the unique certification levels it contains.
	 */
	public static class DialogLevel extends DialogFragment implements DownloadListener {

		private DialogCertLevelListener dialogCertLevelListener;

		private TextView textView;
		private RecyclerView recyclerView;
		private ProgressBar progressBar;
		private AppUtil appUtil;
		private DownloadManager downloadManager;

		public DialogLevel(DialogCertLevelListener dialogCertLevelListener) {
			this.dialogCertLevelListener = dialogCertLevelListener;
			appUtil = new AppUtil();
			// This dialog keeps its own DownloadManager, so its checksum and download callbacks
			// come here and not to the fragment.
			downloadManager = new DownloadManager(this);
		}

		/** The system recreates a shown dialog through this constructor; such a copy has lost its listener and closes at once. */
		public DialogLevel() {
		}

		@Override
		public void onCreate(@Nullable Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			if (dialogCertLevelListener == null) {
				dismissAllowingStateLoss();
			}
		}

		@NotNull
		@Override
		public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
			Dialog dialog = super.onCreateDialog(savedInstanceState);
			// A window feature can only be requested before content is added, and onCreateDialog
			// runs before the view from onCreateView is attached.
			dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
			return dialog;
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			View view = inflater.inflate(R.layout.layout_list_studypath_jct, container, false);
			TextView title = view.findViewById(R.id.title);
			title.setText("Level");
			title.setTypeface(new Fonts(requireContext()).fontBold());
			recyclerView = view.findViewById(R.id.recycler_view);
			progressBar = view.findViewById(R.id.progress_bar);
			textView = view.findViewById(R.id.textViewListLesson);

			// The dialog stays non-cancelable until the list is shown or the checksum fails.
			downloadManager.startDsaFlowListChecksum(getContext());
			setCancelable(false);

			return view;
		}

		@Override
		public void onDownloadStart() {

		}

		@Override
		public void onDownloadProgress(long completed, long total, int progress) {

		}

		@Override
		public void onDownloadCancel() {
			getDialog().dismiss();
		}

		@Override
		public void onDownloadFinish(String[] results) {
			populateCertList();
		}

		@Override
		public void onDownloadFailure(int code, String message) {
			Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
			getDialog().dismiss();
		}

		@Override
		public void onCheckSumStart() {
			textView.setVisibility(View.VISIBLE);
			textView.setText(getResources().getString(R.string.message_load));
			textView.setTypeface(new Fonts(requireContext()).fontRegular());
		}

		@Override
		public void onCheckSumFinish(boolean isMatch) {
			textView.setVisibility(View.GONE);
			if (isMatch) {
				populateCertList();
			} else {
				// download dsa flow
				String dsaFlowUrl = downloadManager.getCurrentUrlDownloadDsaFlow();
				downloadManager.startDownloadDsaFlow(dsaFlowUrl, getContext());
			}
		}

		@Override
		public void onCheckSumFailed(String message) {
			progressBar.setVisibility(View.INVISIBLE);
			Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
			setCancelable(true);
		}

		private void populateCertList() {
			progressBar.setVisibility(View.GONE);

			DsaFlowDataMaster dsaFlowDataMaster = new Gson()
					.fromJson(appUtil.readTextFileFromStorage(FileManager.getDownloadFolder(getContext()), "DSAFlow.json"), DsaFlowDataMaster.class);

			// Each row gets the dialog and the listener, so a tap reaches onCertLevelClicked in
			// the fragment with a position into getAllUniqueCert; the fragment closes this dialog
			// after the plan change completes.
			CertLevelPlanAdapter listAdapter = new CertLevelPlanAdapter(getContext(),
					dsaFlowDataMaster.getAllUniqueCert(), dsaFlowDataMaster.certPlan, getDialog(),
					dialogCertLevelListener);
			recyclerView.setHasFixedSize(true);
			LinearLayoutManager layoutManager = new LinearLayoutManager(getDialog().getContext());
			recyclerView.setLayoutManager(layoutManager);
			recyclerView.setAdapter(listAdapter);
			recyclerView.addItemDecoration(new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL));
			setCancelable(true);
		}
	}

	/**
	 * Lesson picker for one unit: it verifies or downloads the study path file, then lists that
	 * unit's unique lessons as groups, each with its steps as children.
	 */
	public static class DialogLessonJct extends DialogFragment implements StudyPathDownloadListener,
			DialogLessonJctListener,
			DialogLessonClickedListener {

		private ExpandableListView expandableListView;
		private ProgressBar progressBar;
		private DownloadManager studyPathDownloadManager;
		private List<StudyPathDataMasterNew.Content> unitListNew;
		private StudyPathDataMasterNew studyPathDataMasterNew;
		private String studyPathJsonName;
		private String unitName;
		private int unitId;
		private int flowId;

		// listener
		private DialogLessonJctListener listener;
		private DialogLessonClickedListener dialogLessonClickedListener;
		private DsaNextStudy.SRTolerances srTolerances;

		public DialogLessonJct(String studyPathJsonName, String unitName, int unitId, int flowId,
							   DsaNextStudy.SRTolerances srTolerances, DialogLessonJctListener listener,
							   DialogLessonClickedListener dialogLessonClickedListener) {

			this.studyPathJsonName = studyPathJsonName;
			this.unitName = unitName;
			this.unitId = unitId;
			this.flowId = flowId;
			this.listener = listener;
			this.srTolerances = srTolerances;
			this.dialogLessonClickedListener = dialogLessonClickedListener;
			this.studyPathDownloadManager = new DownloadManager(this);
		}

		/** The system recreates a shown dialog through this constructor; such a copy has lost its listener and closes at once. */
		public DialogLessonJct() {
		}

		@Override
		public void onCreate(@Nullable Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			if (listener == null) {
				dismissAllowingStateLoss();
			}
		}

		@NotNull
		@Override
		public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
			Dialog dialog = super.onCreateDialog(savedInstanceState);
			// The checksum starts as the dialog is created, before onCreateView has found the
			// progress bar and list, so the finish callback assumes the view exists by then.
			studyPathDownloadManager.startStudyPathChecksum(getContext(), studyPathJsonName);
			dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
			return dialog;
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle
				savedInstanceState) {
			View view = inflater.inflate(R.layout.layout_list_lesson_sorted, container, false);

			progressBar = view.findViewById(R.id.progressListLesson);
			expandableListView = view.findViewById(R.id.expandablelistview_lesson_sorted);
			TextView tvTitle = view.findViewById(R.id.title);
			// The title uses the part of the file name before the first underscore, upper-cased:
			// "abc_unit.json" with unit name "Unit 1" gives "ABC - Unit 1".
			tvTitle.setText((studyPathJsonName.split("_")[0].toUpperCase() + " - " + unitName));
			tvTitle.setTypeface(new Fonts(requireContext()).fontBold());
			setCancelable(false);
			return view;
		}

		@Override
		public void onDialogLessonJctClicked(int index, int whatId, String studyPathJsonName) {
			// Maps the clicked study path id to its index inside the unit before passing it to the
			// outer listener.
			int subindex = studyPathDataMasterNew.contents.get(index).getStudyPathIndexFromId(whatId);
			listener.onDialogLessonJctClicked(index, subindex, studyPathJsonName);
			dismiss();
		}

		@Override
		public void onStudyPathDownloadStart() {

		}

		@Override
		public void onStudyPathDownloadFinish(String studyPathJsonName) {
			progressBar.setVisibility(View.INVISIBLE);
			setCancelable(true);
			studyPathDataMasterNew = new StudyPathManager(getContext(), studyPathJsonName, true)
					.getStudyPathDataMasterNew();
			unitListNew = studyPathDataMasterNew.contents;

			// unitId holds the int unit the fragment passed and is used as a zero-based index into
			// contents, so it must be below the content count.
			StudyPathDataMasterNew.Content content = unitListNew.get(unitId);
			List<StudyPathDataMasterNew.StudyPath> uniqueStudyPathList = content.getUniqueStudyPathList();
			List<List<StudyPathDataMasterNew.StudyPath>> uniqueStudyPathListWithChild =
					getLessonStepList(uniqueStudyPathList, content);

			Log.d(getClass().getSimpleName(), "StudyPathList:" +
					"\nSize of unitListNew     : " + unitListNew.size() +
					"\nuniqueStudyPathList  : " + uniqueStudyPathListWithChild.size() +
					"\nunit                 : " + unitListNew.get(0).unit +
					"\nunitId               : " + unitId +
					"\nunitName             : " + unitName);

			LessonJctAdapter lessonJctAdapter =
					new LessonJctAdapter(getContext(), unitName, unitId, uniqueStudyPathListWithChild);

			expandableListView.setAdapter(lessonJctAdapter);
			expandableListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
				@Override
				public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
					// Builds the lesson to play from the tapped step and the SR tolerances. The
					// lesson-clicked listener starts it first, then the jct listener gets the
					// group and study path id, and the dialog closes.
					DsaNextStudy.NowPlaying nowPlaying = new DsaNextStudy().new NowPlaying(uniqueStudyPathListWithChild.get(groupPosition).get(childPosition),
							srTolerances);

					dialogLessonClickedListener.onDialogLessonClicked(nowPlaying, studyPathJsonName, groupPosition, flowId);
					listener.onDialogLessonJctClicked(groupPosition,
							uniqueStudyPathListWithChild.get(groupPosition).get(childPosition).studypathId,
							studyPathJsonName);
					dismiss();
					return true;
				}
			});
		}

		/**
		 * The result runs parallel to uniqueStudyPathList: entry i holds the steps of lesson i,
		 * which are the children of group i.
		 */
		private List<List<StudyPathDataMasterNew.StudyPath>> getLessonStepList(List<StudyPathDataMasterNew.StudyPath> uniqueStudyPathList,
																			   StudyPathDataMasterNew.Content content) {
			List<List<StudyPathDataMasterNew.StudyPath>> listLessonStep = new ArrayList<>();
			for (StudyPathDataMasterNew.StudyPath studyPath : uniqueStudyPathList) {
				listLessonStep.add(content.getSteps(studyPath.lessonJson));
			}
			return listLessonStep;
		}

		@Override
		public void onStudyPathDownloadFailure(String message) {
			Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
			dismiss();
		}

		@Override
		public void onDialogLessonClicked(@NotNull DsaNextStudy.NowPlaying dsaFlowList, @NotNull String studyPathName, @Nullable Integer flowIndex, @Nullable Integer flowId) {
			dialogLessonClickedListener.onDialogLessonClicked(dsaFlowList, studyPathName, flowIndex, flowId);
			dismiss();
		}
	}


	/**
	 * Certificate plan picker that lists the DSA flows kept in preferences once the flow list
	 * checksum finishes; a tap reaches onDSAFlowListClicked, which closes this dialog and
	 * downloads the chosen flow.
	 */
	public static class DialogCertificatePlan extends DialogFragment implements DownloadListener {

		private DialogDSAFlowListListener dialogDSAFlowListListener;

		private TextView textView;
		private RecyclerView recyclerView;
		private ProgressBar progressBar;

		private DownloadManager downloadManager;

		public DialogCertificatePlan(DialogDSAFlowListListener dialogDSAFlowListListener) {
			this.dialogDSAFlowListListener = dialogDSAFlowListListener;
			downloadManager = new DownloadManager(this);
		}

		/** The system recreates a shown dialog through this constructor; such a copy has lost its listener and closes at once. */
		public DialogCertificatePlan() {
		}

		@Override
		public void onCreate(@Nullable Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			if (dialogDSAFlowListListener == null) {
				dismissAllowingStateLoss();
			}
		}

		@NotNull
		@Override
		public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
			Dialog dialog = super.onCreateDialog(savedInstanceState);
			dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
			return dialog;
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			View view = inflater.inflate(R.layout.layout_list_studypath_jct, container, false);
			TextView title = view.findViewById(R.id.title);
			title.setText("Certificate Plan");
			title.setTypeface(new Fonts(requireContext()).fontBold());
			recyclerView = view.findViewById(R.id.recycler_view);
			progressBar = view.findViewById(R.id.progress_bar);
			textView = view.findViewById(R.id.textViewListLesson);

			downloadManager.startDsaFlowListChecksum(getContext());
			setCancelable(false);

			return view;
		}

		@Override
		public void onDownloadStart() {

		}

		@Override
		public void onDownloadProgress(long completed, long total, int progress) {

		}

		@Override
		public void onDownloadCancel() {

		}

		@Override
		public void onDownloadFinish(String[] results) {

		}

		@Override
		public void onDownloadFailure(int code, String message) {
			Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
			getDialog().dismiss();
		}

		@Override
		public void onCheckSumStart() {
			textView.setVisibility(View.VISIBLE);
			textView.setText(getResources().getString(R.string.message_load));
			textView.setTypeface(new Fonts(requireContext()).fontRegular());
		}

		@Override
		public void onCheckSumFinish(boolean isMatch) {
			textView.setVisibility(View.GONE);
			// The list is shown for the "checksum_dsa_flow_list" tag whether or not the checksum
			// matched; other tags are ignored.
			switch (downloadManager.getWhatToCheckSum()) {
				default:
					break;

				case "checksum_dsa_flow_list":
					populateDSAFlowList();
					break;
			}
		}

		@Override
		public void onCheckSumFailed(String message) {
			progressBar.setVisibility(View.INVISIBLE);
			Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
			setCancelable(true);
		}

		private void populateDSAFlowList() {
			progressBar.setVisibility(View.GONE);

			DSAFlowListAdapter listAdapter = new DSAFlowListAdapter(
					getContext(),
					DSAPreferences.getInstance(getContext()).getListOfDSAFlow(getContext()),
					getDialog(),
					dialogDSAFlowListListener
			);
			recyclerView.setHasFixedSize(true);
			LinearLayoutManager layoutManager = new LinearLayoutManager(getDialog().getContext());
			recyclerView.setLayoutManager(layoutManager);
			recyclerView.setAdapter(listAdapter);
			recyclerView.addItemDecoration(new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL));
			setCancelable(true);
		}
	}

	/**
	 * Study path picker for one certification level. It runs the flow list checksum, downloading
	 * the flow on a mismatch, then the rule checksum, downloading the rule on a mismatch, and only
	 * then lists the level's lessons.
	 */
	public static class DialogStudyPathDsaFlow extends DialogFragment implements DownloadListener {

		private DialogStudyPathListListener.onClick onClickListener;
		private AppUtil appUtil;
		private TextView textView;
		private RecyclerView recyclerView;
		private ProgressBar progressBar;
		private DownloadManager downloadManager;
		private String certLevelName;

		public DialogStudyPathDsaFlow(DialogStudyPathListListener.onClick onClickListener, String certLevelName) {
			appUtil = new AppUtil();
			downloadManager = new DownloadManager(this);
			this.onClickListener = onClickListener;
			this.certLevelName = certLevelName;
		}

		/** The system recreates a shown dialog through this constructor; such a copy has lost its listener and closes at once. */
		public DialogStudyPathDsaFlow() {
		}

		@Override
		public void onCreate(@Nullable Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			if (onClickListener == null) {
				dismissAllowingStateLoss();
			}
		}

		@Override
		public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
			Dialog dialog = super.onCreateDialog(savedInstanceState);
			dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
			return dialog;
		}

		@NotNull
		@Override
		public View onCreateView(@NotNull LayoutInflater inflater, @Nullable ViewGroup container,
								 @Nullable Bundle savedInstanceState) {
			View view = inflater.inflate(R.layout.layout_list_studypath_jct, container, false);
			TextView title = view.findViewById(R.id.title);
			title.setText("CERT Plan(" + certLevelName + ")");
			title.setTypeface(new Fonts(requireContext()).fontBold());
			recyclerView = view.findViewById(R.id.recycler_view);
			progressBar = view.findViewById(R.id.progress_bar);
			textView = view.findViewById(R.id.textViewListLesson);

			downloadManager.startDsaFlowListChecksum(getContext());
			setCancelable(false);

			return view;
		}

		@Override
		public void onDownloadStart() {

		}

		@Override
		public void onDownloadProgress(long completed, long total, int progress) {

		}

		@Override
		public void onDownloadCancel() {

		}

		@Override
		public void onDownloadFinish(String[] results) {
			// Continues the chain only while the dialog is still showing, so a dismissed dialog
			// does not start further work or fill its list.
			if (getDialog().isShowing()) {
				switch (downloadManager.getWhatToDownload()) {
					case "download_dsa_flow":
						downloadManager.startDsaRuleChecksum(getContext());
						break;

					case "download_dsa_rule":
						populateList();
						break;
				}
			}
		}

		@Override
		public void onDownloadFailure(int code, String message) {
			Toast.makeText(getDialog().getContext(), message, Toast.LENGTH_SHORT).show();
			getDialog().dismiss();
		}

		@Override
		public void onCheckSumStart() {
			textView.setVisibility(View.VISIBLE);
			textView.setText(getResources().getString(R.string.message_load));
		}

		@Override
		public void onCheckSumFinish(boolean isMatch) {
			textView.setVisibility(View.GONE);
			switch (downloadManager.getWhatToCheckSum()) {
				default:
					break;

				case "checksum_dsa_flow_list":
					if (isMatch) {
						downloadManager.startDsaRuleChecksum(getContext());
					} else {
						String dsaFlowUrl = downloadManager.getCurrentUrlDownloadDsaFlow();
						downloadManager.startDownloadDsaFlow(dsaFlowUrl, getContext());
					}
					break;

				case "checksum_dsa_rule":
					if (isMatch) {
						if (getDialog().isShowing()) {
							populateList();
						}
					} else {
						String dsaRuleUrl = downloadManager.getCurrentUrlDownloadDsaRule();
						downloadManager.startDownloadDsaRule(dsaRuleUrl, getContext());
					}
					break;
			}
		}

		@Override
		public void onCheckSumFailed(String message) {
			progressBar.setVisibility(View.INVISIBLE);
			Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
			setCancelable(true);
		}

		private void populateList() {
			progressBar.setVisibility(View.GONE);
			DsaFlowDataMaster dsaFlowDataMaster = new Gson()
					.fromJson(appUtil.readTextFileFromStorage(FileManager.getDownloadFolder(getContext()), "DSAFlow.json"), DsaFlowDataMaster.class);
			// Lists the lessons of certLevelName from DSAFlow.json; a tap reaches
			// onStudyPathListClick in the fragment, which opens DialogLessonJct for that unit.
			StudyPathDsaFlowAdapter listAdapter = new StudyPathDsaFlowAdapter(getContext(),
					dsaFlowDataMaster.getLessonListOfCert(certLevelName),
					onClickListener,
					getDialog());
			recyclerView.setHasFixedSize(true);
			LinearLayoutManager layoutManager = new LinearLayoutManager(getDialog().getContext());
			recyclerView.setLayoutManager(layoutManager);
			recyclerView.setAdapter(listAdapter);
			recyclerView.addItemDecoration(new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL));
			setCancelable(true);
		}
	}
}
