/*
 * Takes an email address and a server choice, stores the chosen server position, and asks
 * DownloadManager to send a password-reset email. The success dialog leads to SignInFormActivity,
 * and the failure dialog offers a retry that runs the whole request again. A non-cancelable
 * progress dialog covers the request. The callbacks dismiss it unless the activity is already
 * destroyed, in which case onDestroy has done so.
 */
package com.belnenex.nsa;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.belnenex.nsa.adapter.SpinnerServerAdapter;
import com.belnenex.nsa.listener.BasicApiListener;
import com.belnenex.nsa.manager.DownloadManager;
import com.belnenex.nsa.util.DSAPreferences;
import com.belnenex.nsa.util.Fonts;

import java.util.Arrays;

import mehdi.sakout.fancybuttons.FancyButton;

public class ForgotPasswordActivity extends AppCompatActivity {

    private Fonts fonts;
    private ProgressDialog mProgressDialog;
    private Spinner spinnerServer;
    public EditText editTextEmail;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgot_password);

        fonts = new Fonts(this);
        mProgressDialog = new ProgressDialog(this);
        TextView titleForgot = findViewById(R.id.textViewTitleForgot);
        TextView titleForgotDesc = findViewById(R.id.textViewTitleForgotDesc);
        TextView textViewEmail = findViewById(R.id.textViewEmail);
        TextView textViewServer = findViewById(R.id.textViewServer);
        editTextEmail = findViewById(R.id.editTextEmail);
        FancyButton buttonSendForgot = findViewById(R.id.buttonSendForgot);
        spinnerServer = findViewById(R.id.serverChooser);

        titleForgot.setTypeface(fonts.fontMedium());
        titleForgotDesc.setTypeface(fonts.fontRegular());
        textViewEmail.setTypeface(fonts.fontRegular());
        editTextEmail.setTypeface(fonts.fontRegular());
        textViewServer.setTypeface(fonts.fontRegular());
        buttonSendForgot.setCustomTextFont(fonts.fontPathBold());

        buttonSendForgot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetEmail();
            }
        });

        initSpinnerServer();
    }

    private void initSpinnerServer(){
        // Fills the server spinner from the serverItems string array, using the same layout for
        // the closed view and the drop-down.
        final SpinnerServerAdapter adp1 = new SpinnerServerAdapter(this,
                zendesk.support.R.layout.support_simple_spinner_dropdown_item,
                Arrays.asList(getResources().getStringArray(R.array.serverItems)));
        adp1.setDropDownViewResource(zendesk.support.R.layout.support_simple_spinner_dropdown_item);
        spinnerServer.setAdapter(adp1);
    }

    /**
     * Not cancelable, so the user must press OK, which opens SignInFormActivity.
     */
    public void showSuccessResetEmailDialog(final Context context, String message) {
        new AlertDialog.Builder(context)
                .setTitle(getString(R.string.title_info))
                .setMessage(message)
                .setPositiveButton(getString(R.string.button_ok), new DialogInterface.OnClickListener(){
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        startActivity(new Intent(getApplicationContext(),
                                SignInFormActivity.class));
                    }
                })
                .setCancelable(false)
                .show();
    }

    public void showFailedResetEmailDialog(final Context context, String message) {
        new AlertDialog.Builder(context)
                .setTitle(getString(R.string.title_error))
                .setMessage(message)
                .setPositiveButton(getString(R.string.button_retry), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Retry re-reads the email field and spinner, so any edits made before
                        // retrying are sent.
                        resetEmail();
                    }
                })
                .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener(){
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setCancelable(false)
                .show();
    }

    @Override
    protected void onDestroy() {
        // Dismissing here keeps the progress dialog from outliving the activity's window. The
        // isDestroyed checks in the callbacks then skip showing result dialogs.
        mProgressDialog.dismiss();
        super.onDestroy();
    }

    public void resetEmail() {
        // Saved before each attempt, so the stored position matches the server selected when that
        // attempt, including a retry, was made.
        DSAPreferences.setServerSelection(ForgotPasswordActivity.this, spinnerServer.getSelectedItemPosition());
        mProgressDialog.setMessage(this.getString(R.string.message_reset_password));
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        // Cannot be cancelled by the user; only a callback or onDestroy closes it.
        mProgressDialog.setCancelable(false);
        mProgressDialog.show();

        // Each attempt builds a fresh DownloadManager. Each callback shows its result dialog and
        // then dismisses the progress dialog, unless the screen is gone by then.
        DownloadManager downloadManager = new DownloadManager(new BasicApiListener() {
            @Override
            public void onApiSuccess() {
                if (isDestroyed()) {
                    return;
                }
                Log.d("RESET_EMAIL", "Success");
                showSuccessResetEmailDialog(ForgotPasswordActivity.this, getString(R.string.message_reset_email));
                mProgressDialog.dismiss();
            }

            @Override
            public void onApiFailure(String message) {
                if (isDestroyed()) {
                    return;
                }
                Log.d("RESET_EMAIL", "Failed");
                showFailedResetEmailDialog(ForgotPasswordActivity.this, message);
                mProgressDialog.dismiss();
            }
        });
        downloadManager.resetEmail(ForgotPasswordActivity.this,
                editTextEmail.getText().toString().trim());
    }
}
