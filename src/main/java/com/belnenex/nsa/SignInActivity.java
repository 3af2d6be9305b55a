/*
 * Entry screen offering sign-in, a study trial, and a placement test opened in a browser. The
 * trial path reads try_out_flow.json from the download folder, parses it with Gson and stores the
 * first flow's indices through DSAPreferences and StudyPathManager. It then starts an asynchronous
 * zip extraction. FileManager reports back through onExtractStart, which shows progress, and
 * onExtractFinish, which on success marks the trial and opens MainActivity. If the flow file is
 * missing, a non-cancelable dialog sends the user back to the splash screen. A granted microphone
 * permission also leads into the trial.
 */
package com.belnenex.nsa;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.Gson;
import com.belnenex.nsa.listener.ExtractListener;
import com.belnenex.nsa.manager.FileManager;
import com.belnenex.nsa.manager.StudyPathManager;
import com.belnenex.nsa.model.DsaFlowDataMaster;
import com.belnenex.nsa.networking.ConnectionBuilder;
import com.belnenex.nsa.ui.ErrorDialogFragment;
import com.belnenex.nsa.util.AppUtil;
import com.belnenex.nsa.util.DSAPreferences;
import com.belnenex.nsa.util.Fonts;

import java.io.File;
import java.util.List;

import mehdi.sakout.fancybuttons.FancyButton;

import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.EasyPermissions;

public class SignInActivity extends AppCompatActivity implements EasyPermissions.PermissionCallbacks, ExtractListener {

	/**
	 * Used both for the runtime permission request and for the settings dialog shown after a
	 * permanent denial.
	 */
	public static final int PERMISSION_REQ_CODE = 123;

	private Fonts fonts;
	private ProgressDialog mProgressDialog;
	private FileManager fileManager;
	/**
	 * Stays null until initStudyTrial builds it. extractZip's non-mastery branch reads it, so
	 * extraction must follow initStudyTrial.
	 */
	@Nullable
	private StudyPathManager studyPathManager;
	private static final String URL_PLACEMENT_TEST = "https://learning.example/continue/pt";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sign_in);

		// This activity is passed as the context and as the ExtractListener, so extraction events
		// return to onExtractStart and onExtractFinish.
		fileManager = new FileManager(this, this);

		fonts       = new Fonts(this);
		// One dialog is created here and reused: it is shown on extract start and dismissed on
		// extract finish.
		mProgressDialog = new ProgressDialog(SignInActivity.this);

		FancyButton buttonSignIn = findViewById(R.id.buttonSignIn);
		FancyButton buttonStudyNow = findViewById(R.id.buttonStudyNowTrial);
		FancyButton buttonPlacementTest = findViewById(R.id.buttonPlacementTest);
		TextView textViewNeo = findViewById(R.id.textViewNeo);
		TextView textViewVersion = findViewById(R.id.textViewVersion);

		buttonSignIn.setCustomTextFont(fonts.fontPathBold());
		buttonStudyNow.setCustomTextFont(fonts.fontPathRegular());

		textViewNeo.setTypeface(fonts.fontRegular());
		textViewNeo.setText(R.string.belnenex_copyright);
		textViewVersion.setTypeface(fonts.fontRegular());
		textViewVersion.setText("v1.28.4.2026.02.13" + ConnectionBuilder.getBuildSuffix());

		// set default state on Sign In
		DSAPreferences.setIsStudyTrial(this, false);

		buttonSignIn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				goToSignInFormActivity(v);
			}
		});

		buttonStudyNow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				goToStudyTrial();
			}
		});

		buttonPlacementTest.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Hands the placement-test address to whatever app handles ACTION_VIEW.
				Intent intents = new Intent(Intent.ACTION_VIEW, Uri.parse(URL_PLACEMENT_TEST));
				startActivity(intents);
			}
		});
	}

	@Override
	public void finish() {
		super.finish();
		// The static flag is reset on every finish, including after sign-in, error handling and a
		// successful trial launch.
		DSAPreferences.APP_VERSION_CHECKED = false;
	}

	private void goToStudyTrial() {
		initStudyTrial();
	}

	private void goToSignInFormActivity(View v) {
		// Clears the trial flag before the sign-in form opens, so a signed-in session does not
		// inherit trial mode.
		DSAPreferences.setIsStudyTrial(v.getContext(), false);
		startActivity(new Intent(getApplicationContext(), SignInFormActivity.class));
		finish();
	}

	private void initStudyTrial() {
		Log.d("initStudyTrial", "Study Trial initialized  ");
		// Without the flow file the trial cannot be set up, so an error dialog is shown and the
		// method returns before parsing.
		if (!FileManager.checkFile(FileManager.getDownloadFolder(this) + File.separator + "try_out_flow.json")) {
			Log.d("initStudyTrial", "File try_out_flow.json is missing");
			ErrorDialogFragment dialogFragment = ErrorDialogFragment.newInstance(new ErrorDialogFragment.OnDialogFragmentClickListener() {
				@Override
				public void onOkClicked(ErrorDialogFragment dialogFragment) {
					// Chooses the action by the dialog's tag. The tag used here makes OK close
					// this screen and restart the splash screen, while the internal-server-error
					// tag only closes it.
					switch (dialogFragment.getStringTag()) {
						case "error_dialog_tag_trial_asset_missing_error":
							finish();
							startActivity(new Intent(SignInActivity.this, SplashScreenActivity.class));
							break;
						case "error_dialog_tag_internal_server_error":
							finish();
							break;
					}
				}

				@Override
				public void onCancelClicked(ErrorDialogFragment dialogFragment) {
					dialogFragment.dismiss();
				}
			}, "Study Trial Initialization Error",
					"Required file missing. Please restart your app.",
					"error_dialog_tag_trial_asset_missing_error");
			// Back presses and outside taps cannot dismiss it, so the user must choose a button.
			dialogFragment.setCancelable(false);
			dialogFragment.show(getSupportFragmentManager(), "dialog");
			return;
		}
		@Nullable
		DsaFlowDataMaster dsaFlowDataMaster = new Gson().fromJson(new AppUtil().readTextFileFromStorage(FileManager.getDownloadFolder(SignInActivity.this),
				"try_out_flow.json"), DsaFlowDataMaster.class);

		if (dsaFlowDataMaster != null) {
			// Always starts from the first flow of the first DSA flow and stores 0 for both
			// preference indices.
			DsaFlowDataMaster.Flow selectedFlow = dsaFlowDataMaster.dsaFlowList.get(0).flowList.get(0);
			DSAPreferences.setCurrentIndexOfDsaFlow(this, 0);
			DSAPreferences.setCurrentIndexOfFlowOfDsaFlow(this, 0);
			StudyPathManager.setCurrentStudyPathIndex(this, selectedFlow.flowIndex.get(0));
			StudyPathManager.setStudypathFlowIndex(this, 0);
			StudyPathManager.setCurrentStudyPath(this, selectedFlow.studyPath);
			studyPathManager = new StudyPathManager(this, selectedFlow.studyPath);
			// Reads back the study-path index just stored from flowIndex[0] and pairs it with the
			// flow's unit id to pick the lesson whose zip is extracted next.
			studyPathManager.setCurrentLesson(selectedFlow.unitId, StudyPathManager.getCurrentStudyPathIndex(this));
			extractZip();
		} else {
			Toast.makeText(this, "Error Loading Assets", Toast.LENGTH_SHORT).show();
		}
	}

	private void extractZip() {
		String unzipFolder = fileManager.getDownloadUnzipFolder();
		// When a mastery test is pending, the zip name comes from the stored test's lessonJson
		// instead of the current lesson. For example, lessonJson "abc" yields "<download
		// folder>/abc.zip".
		if (DSAPreferences.getIsMasteryTestNow(this)) {
			DsaFlowDataMaster.MasteryTest masteryTest = DSAPreferences.getCurrentMasteryTest(this);
			Log.d("HomeFragmentNeo", "extractZip masteryTest: " + masteryTest.lessonJson);
			fileManager.extractZipAsync(fileManager.getDownloadFolder() + File.separator + masteryTest.lessonJson + ".zip", unzipFolder);
		} else {
			Log.d("HomeFragmentNeo", "extractZip: " + studyPathManager.getCurrentLessonJson());
			fileManager.extractZipAsync(fileManager.getDownloadFolder() + "/" + studyPathManager.getCurrentLessonJson() + ".zip", unzipFolder);
		}
	}

	@Override
	public void onExtractFinish(String[] extractResult) {
		Log.d(this.getClass().getSimpleName(), "onExtractFinish - result: " + extractResult[0]);
		mProgressDialog.dismiss();

		// Result code 0 enables trial mode and moves on to MainActivity. Codes 2 and -1 show the
		// message from element 1, and any other code only dismisses the progress dialog.
		if (Integer.parseInt(extractResult[0]) == 0) {
			DSAPreferences.setIsStudyTrial(SignInActivity.this, true);
			startActivity(new Intent(getApplicationContext(), MainActivity.class));
			finish();
		} else if (Integer.parseInt(extractResult[0]) == 2) {
			Toast.makeText(this, "Error extracting content: " + extractResult[1], Toast.LENGTH_LONG).show();
		} else if (Integer.parseInt(extractResult[0]) == -1) {
			Toast.makeText(this, "Error extracting content: " + extractResult[1], Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public void onExtractStart() {
		Log.d(this.getClass().getSimpleName(), "onExtractStart");
		mProgressDialog.setMessage(getString(R.string.message_extract));
		mProgressDialog.show();
	}

	/**
	 * The permission set holds only microphone recording.
	 */
	private String[] perms = new String[]{Manifest.permission.RECORD_AUDIO};

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Forwards the result to EasyPermissions, which then calls onPermissionsGranted or
		// onPermissionsDenied on this activity.
		EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
	}


	@Override
	public void onPermissionsGranted(int requestCode, @NonNull List<String> perms) {
		// Rechecks the whole set, so the trial starts only when every permission in perms is held.
		if (EasyPermissions.hasPermissions(this, this.perms)) {
			goToStudyTrial();
		}
	}

	@Override
	public void onPermissionsDenied(int requestCode, @NonNull List<String> perms) {
		// The settings dialog appears only for a permanent denial. An ordinary denial does
		// nothing.
		if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
			new AppSettingsDialog.Builder(this)
					.setTitle(getString(R.string.need_mic_storage_permission))
					.setRationale(getString(R.string.message_permission_denied_forever))
					.setPositiveButton("Settings")
					.setNegativeButton("Cancel")
					.setRequestCode(PERMISSION_REQ_CODE)
					.build()
					.show();
		}
	}

	/**
	 * If the microphone permission is already held, the trial starts at once. Otherwise a request
	 * with a rationale is made, and its answer arrives through onRequestPermissionsResult.
	 */
	private void requestPermissions() {
		if (EasyPermissions.hasPermissions(this, perms)) {
			goToStudyTrial();
		}
		else {
			EasyPermissions.requestPermissions(this, getString(R.string.need_mic_storage_permission), PERMISSION_REQ_CODE, perms);
		}
	}
}
