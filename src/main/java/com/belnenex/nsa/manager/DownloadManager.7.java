package com.belnenex.nsa.manager;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.belnenex.nsa.R;
import com.belnenex.nsa.listener.BasicApiListener;
import com.belnenex.nsa.listener.CertificationTestListener;
import com.belnenex.nsa.listener.CheckStepProgressListener;
import com.belnenex.nsa.listener.GenericListener;
import com.belnenex.nsa.listener.GetShufflerLevelListener;
import com.belnenex.nsa.listener.MasteryTestListener;
import com.belnenex.nsa.listener.MyCertificatesListener;
import com.belnenex.nsa.listener.StartLessonListener;
import com.belnenex.nsa.model.CertificationTest;
import com.belnenex.nsa.model.CheckStepProgress;
import com.belnenex.nsa.model.DsaErrorApi;
import com.belnenex.nsa.model.MainProgress;
import com.belnenex.nsa.model.MasteryTestModel;
import com.belnenex.nsa.model.MtTestResponse;
import com.belnenex.nsa.model.MyCertificates;
import com.belnenex.nsa.model.ShufflerLevelData;
import com.belnenex.nsa.model.StartLesson;
import com.belnenex.nsa.networking.ConnectionBuilder;
import com.belnenex.nsa.networking.ConnectionInterface;
import com.belnenex.nsa.util.DSAPreferences;
import java.io.File;
import java.io.IOException;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Each request method calls its listener field without a null check, so the matching listener must
 * be set before the callback runs. Otherwise onResponse or onFailure throws.
 */
public class DownloadManager {

    private String currentUrlDownloadZip = "";
    private String currentUrlDownloadDsaFlow = "";
    private String currentUrlDownloadDsaRule = "";
    private String whatToCheckSum = "";
    private String whatToDownload = "";
    private String currentUrlDownloadStudyPath = "";

    private BasicApiListener basicApiListener;
    private CheckStepProgressListener checkStepProgressListener;
    private GenericListener genericListener;
    private MasteryTestListener masteryTestListener;
    private GetShufflerLevelListener getShufflerLevelListener;
    private MyCertificatesListener myCertificatesListener;
    private CertificationTestListener certificationTestListener;
    private StartLessonListener startLessonListener;

    /**
     * CheckStepProgress
     */
    public void checkStepProgress(final Context context) {
        final String token = DSAPreferences.getToken(context);
        // Every header value is read from preferences on each call. A token changed by a refresh
        // is therefore picked up when the method re-enters itself.
        Call<CheckStepProgress> checkStepProgressCall = new ConnectionBuilder(DSAPreferences.getServer(context)).initConnectionApiDsa(ConnectionInterface.class)
                .checkStepProgress(DSAPreferences.getInstance(context).getNSDeviceBrand(context), DSAPreferences.getInstance(context).getNSDeviceModel(context),
                        DSAPreferences.getInstance(context).getNSDeviceOS(context), DSAPreferences.getInstance(context).getNSDeviceOSVersion(context),
                        DSAPreferences.getInstance(context).getNSApplicationVersion(context), getAppLanguage(context), token);
        Log.d("DownloadManager", "checkStepProgress - \nAPI URL: " + checkStepProgressCall.request().url());
        checkStepProgressCall.enqueue(new Callback<CheckStepProgress>() {
            @Override
            public void onResponse(Call<CheckStepProgress> call, Response<CheckStepProgress> response) {
                String errorMessage = "";
                Log.d("checkStepProgress", "onResponse: " + response);
                if (response.isSuccessful()) {
                    // A 202 is checked before the body is read, so a 202 reports "skipped" even if
                    // it carries a body. Any other 2xx falls through to the body check below.
                    if (response.code() == 202) {
                        checkStepProgressListener.onCheckStepProgressSkipped();
                    } else {
                        CheckStepProgress responseModel = response.body();
                        Log.d("DownloadManager", "checkStepProgress - onResponse: " + new Gson().toJson(responseModel));
                        if (responseModel != null) {
                            checkStepProgressListener.onCheckStepProgressSuccess(responseModel);
                        } else {
                            checkStepProgressListener.onCheckStepProgressFailed(context.getString(R.string.connection_failed));
                        }
                    }
                } else {
                    // The error body can be consumed only once, so it is read into a string here
                    // and reused for logging and parsing. IOException or malformed JSON reports
                    // connection_failed and returns, so no token refresh is tried. A
                    // NullPointerException from a missing error body falls through with an empty
                    // message and still reaches the refresh check.
                    try {
                        String responseBody = response.errorBody().string();
                        Log.d("DOWNLOAD", "checkStepProgress - responseBody: " + responseBody);
                        DsaErrorApi dsaErrorApi = new Gson().fromJson(responseBody, DsaErrorApi.class);
                        if (dsaErrorApi != null && dsaErrorApi.getMessage() != null) {
                            errorMessage = response.code() + ": " + dsaErrorApi.getMessage();
                        } else {
                            errorMessage = response.code() + "";
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                        checkStepProgressListener.onCheckStepProgressFailed(context.getString(R.string.connection_failed));
                        return;
                    } catch (JsonSyntaxException e) {
                        e.printStackTrace();
                        checkStepProgressListener.onCheckStepProgressFailed(context.getString(R.string.connection_failed));
                        return;
                    } catch (NullPointerException e){
                        e.printStackTrace();
                    }

                    // The message is copied into a final local because errorMessage may be
                    // reassigned further down, and the anonymous listener can only capture a final
                    // value. On refresh failure the listener gets the message as parsed, not the
                    // one built by getErrorMessage.
                    final String finalErrorMessage = errorMessage;
                    // When handleResponseError returns true, the request is retried only through
                    // the RefreshToken listener. Each successful refresh re-enters this whole
                    // method with a fresh call, so it can refresh and retry again.
                    if (handleResponseError(response.code(), call.request().url().toString(), errorMessage, true)) {
                        new RefreshToken(context).setApiListener(new BasicApiListener() {
                            @Override
                            public void onApiSuccess() {
                                checkStepProgress(context);
                            }

                            @Override
                            public void onApiFailure(String error) {
                                checkStepProgressListener.onCheckStepProgressFailed(finalErrorMessage);
                            }
                        });
                    } else {
                        errorMessage = getErrorMessage(response.code(), errorMessage, call.request().url().toString());
                        checkStepProgressListener.onCheckStepProgressFailed(errorMessage);
                    }
                }

            }

            @Override
            public void onFailure(Call<CheckStepProgress> call, Throwable t) {
                //Log error here since request failed
                Log.d("DownloadManager", "onFailure! call: " + call.request().url() + " Throw: " + t);
                // Transport failures, such as no network or a timeout, never try a token refresh.
                // They always report connection_failed.
                checkStepProgressListener.onCheckStepProgressFailed(context.getString(R.string.connection_failed));
            }
        });
    }


    /**
     * GetMasteryTest
     */
    public void getMasteryTest(final Context context) {

        final String token = DSAPreferences.getToken(context);
        Call<MasteryTestModel> masteryTestModelCall = new ConnectionBuilder(DSAPreferences.getServer(context)).initConnectionApiDsa(ConnectionInterface.class)
                .getMasteryTest(DSAPreferences.getInstance(context).getNSDeviceBrand(context), DSAPreferences.getInstance(context).getNSDeviceModel(context),
                        DSAPreferences.getInstance(context).getNSDeviceOS(context), DSAPreferences.getInstance(context).getNSDeviceOSVersion(context),
                        DSAPreferences.getInstance(context).getNSApplicationVersion(context), getAppLanguage(context), token);
        Log.d("XXXURL", "getMasteryTest - url hit: " + masteryTestModelCall.request().url());
        // Start is signalled before enqueue, so the listener sees it before any success or failure
        // callback.
        masteryTestListener.onMasteryTestStart();
        masteryTestModelCall.enqueue(new Callback<MasteryTestModel>() {
            @Override
            public void onResponse(Call<MasteryTestModel> call, Response<MasteryTestModel> response) {
                Log.d("API", "call: " + call + " response: " + response);
                if (response.isSuccessful()) {
                    // A successful status can still carry a null body, which is passed on
                    // unchanged.
                    MasteryTestModel responseModel = response.body();
                    masteryTestListener.onMasteryTestSuccess(responseModel);
                } else {
                    // This is the HTTP reason phrase, not the server's error body. It can be
                    // empty.
                    masteryTestListener.onMasteryTestFailed(response.message());
                }
            }

            @Override
            public void onFailure(Call<MasteryTestModel> call, Throwable t) {

                masteryTestListener.onMasteryTestFailed(context.getString(R.string.connection_failed));
            }
        });
    }

    /**
     * GetCertificationTest
     */
    public void getCertificationTest(final Context context) {

        final String token = DSAPreferences.getToken(context);
        Call<CertificationTest> certificationTestCall = new ConnectionBuilder(DSAPreferences.getServer(context)).initConnectionApiDsa(ConnectionInterface.class)
                .getCertificationTest(DSAPreferences.getInstance(context).getNSDeviceBrand(context), DSAPreferences.getInstance(context).getNSDeviceModel(context),
                        DSAPreferences.getInstance(context).getNSDeviceOS(context), DSAPreferences.getInstance(context).getNSDeviceOSVersion(context),
                        DSAPreferences.getInstance(context).getNSApplicationVersion(context), getAppLanguage(context), token);
        Log.d("XXXURL", "getCTTest - url hit: " + certificationTestCall.request().url());
        // Start is signalled before enqueue, so the listener sees it before any success or failure
        // callback.
        certificationTestListener.onCertificationStart();
        certificationTestCall.enqueue(new Callback<CertificationTest>() {
            @Override
            public void onResponse(Call<CertificationTest> call, Response<CertificationTest> response) {
                Log.d("API", "call: " + call + " response: " + response);
                if (response.isSuccessful()) {
                    // A successful status can still carry a null body, which is passed on
                    // unchanged.
                    CertificationTest responseModel = response.body();
                    certificationTestListener.onCertificationSuccess(responseModel);
                } else {
                    // This is the HTTP reason phrase, not the server's error body. It can be
                    // empty.
                    certificationTestListener.onCertificationFailed(response.message());
                }
            }

            @Override
            public void onFailure(Call<CertificationTest> call, Throwable t) {
                certificationTestListener.onCertificationFailed(context.getString(R.string.connection_failed));
            }
        });
    }

    /**
     * GetMtTestList
     */
    public void getMtTestList(final Context context) {
        // Loading is switched on before the request. Both callbacks switch it off before reporting
        // a result, so the listener never sees a result while still loading.
        genericListener.isLoading(true);
        final String token = DSAPreferences.getToken(context);
        Call<MtTestResponse> mtTestResponseCall = new ConnectionBuilder(DSAPreferences.getServer(context)).initConnectionApiDsa(ConnectionInterface.class)
                .getMtTestList(token);
        mtTestResponseCall.enqueue(new Callback<MtTestResponse>() {
            @Override
            public void onResponse(Call<MtTestResponse> call, Response<MtTestResponse> response) {
                genericListener.isLoading(false);
                if (response.isSuccessful()) {
                    // A successful status can still carry a null body, which is passed on
                    // unchanged.
                    genericListener.onSuccess(response.body());
                } else {
                    genericListener.onFailure(response.message());
                }
            }

            @Override
            public void onFailure(Call<MtTestResponse> call, Throwable t) {
                genericListener.isLoading(false);
                genericListener.onFailure(context.getString(R.string.connection_failed));
            }
        });
    }

    /**
     * GetShufflerLevel
     */
    public void getShufflerLevel(final Context context, final String lessonName) {
        // Start is signalled before the call is built, so it precedes every outcome of this
        // request.
        getShufflerLevelListener.onGetShufflerLevelStart();
        final String token = DSAPreferences.getToken(context);
        Call<ShufflerLevelData> call = new ConnectionBuilder(DSAPreferences.getServer(context)).initConnectionApiDsa(ConnectionInterface.class)
                .getShufflerLevel(DSAPreferences.getInstance(context).getNSDeviceBrand(context), DSAPreferences.getInstance(context).getNSDeviceModel(context),
                        DSAPreferences.getInstance(context).getNSDeviceOS(context), DSAPreferences.getInstance(context).getNSDeviceOSVersion(context),
                        DSAPreferences.getInstance(context).getNSApplicationVersion(context), getAppLanguage(context), token, lessonName);
        call.enqueue(new Callback<ShufflerLevelData>() {
            @Override
            public void onResponse(Call<ShufflerLevelData> call, Response<ShufflerLevelData> response) {
                String errorMessage = "";
                if (response.isSuccessful()) {
                    ShufflerLevelData responseModel = response.body();
                    getShufflerLevelListener.onGetShufflerLevelSuccess(responseModel);
                } else {
                    // Unlike checkStepProgress, there is no null check on the parsed error. An
                    // empty error body parses to null and lands in the NullPointerException
                    // branch, leaving the message empty. The IO and JSON branches report
                    // connection_failed but do not return, so the refresh check below still runs.
                    try {
                        String responseBody = response.errorBody().string();
                        Log.d("DOWNLOAD", "responseBody: " + responseBody);
                        DsaErrorApi dsaErrorApi = new Gson().fromJson(responseBody, DsaErrorApi.class);
                        // The message has the form "<code>: <message>", for example "401: Token
                        // expired" for a 401 with that message. A JSON body without a message
                        // field yields "401: null".
                        errorMessage = response.code() + ": " + dsaErrorApi.getMessage();

                    } catch (IOException e) {
                        e.printStackTrace();
                        getShufflerLevelListener.onGetShufflerLevelFailed(context.getString(R.string.connection_failed));
                        errorMessage = "";
                    } catch (JsonSyntaxException e) {
                        e.printStackTrace();
                        getShufflerLevelListener.onGetShufflerLevelFailed(context.getString(R.string.connection_failed));
                        errorMessage = "";
                    } catch (NullPointerException e){
                        e.printStackTrace();
                        errorMessage = "";
                    }

                    // The message is frozen for the anonymous listener. When the refresh fails,
                    // this value is what the listener receives.
                    final String finalErrorMessage = errorMessage;
                    if (handleResponseError(response.code(), call.request().url().toString(), errorMessage, true)) {
                        new RefreshToken(context).setApiListener(new BasicApiListener() {
                            @Override
                            public void onApiSuccess() {
                                getShufflerLevel(context, lessonName);
                            }

                            @Override
                            public void onApiFailure(String error) {
                                getShufflerLevelListener.onGetShufflerLevelFailed(finalErrorMessage);
                            }
                        });
                    } else {
                        getShufflerLevelListener.onGetShufflerLevelFailed(errorMessage);
                    }
                }

            }

            @Override
            public void onFailure(Call<ShufflerLevelData> call, Throwable t) {
            }
        });
    }

    private void dirChecker(String dir) {
        File f = new File(dir);
        // mkdirs also creates missing parent folders. Its result is not checked, so a failure to
        // create goes unnoticed here.
        if (!f.isDirectory()) {
            f.mkdirs();
        }
    }

    private String getCurrentUrlDownloadZip() {
        return currentUrlDownloadZip;
    }

    private void setCurrentUrlDownloadZip(String currentUrlDownloadZip) {
        this.currentUrlDownloadZip = currentUrlDownloadZip;
    }

    public String getCurrentUrlDownloadDsaFlow() {
        return currentUrlDownloadDsaFlow;
    }

    private void setCurrentUrlDownloadDsaFlow(String currentUrlDownloadDsaFlow) {
        this.currentUrlDownloadDsaFlow = currentUrlDownloadDsaFlow;
    }

    public String getCurrentUrlDownloadDsaRule() {
        return currentUrlDownloadDsaRule;
    }

    private void setCurrentUrlDownloadDsaRule(String currentUrlDownloadDsaRule) {
        this.currentUrlDownloadDsaRule = currentUrlDownloadDsaRule;
    }

    public String getWhatToCheckSum() {
        return whatToCheckSum;
    }

    private void setWhatToCheckSum(String whatToCheckSum) {
        this.whatToCheckSum = whatToCheckSum;
    }

    public String getWhatToDownload() {
        return whatToDownload;
    }

    private void setWhatToDownload(String whatToDownload) {
        this.whatToDownload = whatToDownload;
    }

    public String getCurrentUrlDownloadStudyPath() {
        return currentUrlDownloadStudyPath;
    }

    private void setCurrentUrlDownloadStudyPath(String currentUrlDownloadStudyPath) {
        this.currentUrlDownloadStudyPath = currentUrlDownloadStudyPath;
    }

    /**
     * ResetEmail
     */
    public void resetEmail(final Context context, String email) {
        new ConnectionBuilder(DSAPreferences.getServer(context)).initConnectionApiDsa(ConnectionInterface.class)
                .resetEmail(DSAPreferences.getInstance(context).getNSDeviceBrand(context), DSAPreferences.getInstance(context).getNSDeviceModel(context),
                        DSAPreferences.getInstance(context).getNSDeviceOS(context), DSAPreferences.getInstance(context).getNSDeviceOSVersion(context),
                        DSAPreferences.getInstance(context).getNSApplicationVersion(context), getAppLanguage(context), email)
                .enqueue(new Callback<ResponseBody>() {
                    @Override
                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                        String errorMessage = "";
                        if (response.isSuccessful()) {
                            basicApiListener.onApiSuccess();
                        } else {
                            // This request sends no token, so there is no refresh-and-retry path.
                            // The code and text are always formatted through getErrorMessage, with
                            // a fixed fallback when the server gives no message. IOException or a
                            // missing error body reports an empty string.
                            try {
                                String responseBody = response.errorBody().string();
                                Log.d("T_TResponse", "responseBody: " + responseBody);
                                DsaErrorApi dsaErrorApi = new Gson().fromJson(responseBody, DsaErrorApi.class);
                                if (dsaErrorApi != null && dsaErrorApi.getMessage() != null) {
                                    errorMessage = getErrorMessage(response.code(), dsaErrorApi.getMessage(), call.request().url().toString());
                                } else {
                                    errorMessage = getErrorMessage(response.code(), "Reset password failed.", call.request().url().toString());
                                }

                            } catch (IOException e) {
                                e.printStackTrace();
                                errorMessage = "";
                            } catch (NullPointerException e) {
                                e.printStackTrace();
                                errorMessage = "";
                            }
                            basicApiListener.onApiFailure(errorMessage);
                        }
                    }

                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                        // Transport failures always report connection_failed, with no retry.
                        basicApiListener.onApiFailure(context.getString(R.string.connection_failed));
                    }
                });
    }

    /**
     * StartLesson
     */
    public void startLesson(final Context context) {

        final String token = DSAPreferences.getToken(context);
        Call<StartLesson> startLessonCall = new ConnectionBuilder(DSAPreferences.getServer(context)).initConnectionApiDsa(ConnectionInterface.class)
                .startLesson(DSAPreferences.getInstance(context).getNSDeviceBrand(context), DSAPreferences.getInstance(context).getNSDeviceModel(context),
                        DSAPreferences.getInstance(context).getNSDeviceOS(context), DSAPreferences.getInstance(context).getNSDeviceOSVersion(context),
                        DSAPreferences.getInstance(context).getNSApplicationVersion(context), getAppLanguage(context), token);

        // Start is signalled before enqueue, so the listener sees it before any success or failure
        // callback.
        startLessonListener.onStartLessonStart();
        startLessonCall.enqueue(new Callback<StartLesson>() {
            @Override
            public void onResponse(Call<StartLesson> call, Response<StartLesson> response) {
                String errorMessage = "";
                if (response.isSuccessful()) {
                    Log.d("onResponse", "Successfully: " + new Gson().toJson(response.body()));
                    StartLesson responseModel = response.body();
                    startLessonListener.onStartLessonSuccess(responseModel);
                } else {
                    // The error body is never read here. The failure text is always the status
                    // code plus title_connection_failure, for example "500: <that string>".
                    errorMessage = response.code() + ": " + context.getString(R.string.title_connection_failure);
                    startLessonListener.onStartLessonFailed(errorMessage);
                }
            }

            @Override
            public void onFailure(Call<StartLesson> call, Throwable t) {
                startLessonListener.onStartLessonFailed(context.getString(R.string.connection_failed));
            }
        });
    }

    /**
     * DownloadCertificate
     */
    public void downloadCertificate(Context context, MainProgress.Data.Certificate.Passed cDetailData) {
        // The platform download service is named in full because this class has the same simple
        // name. The download runs in the system service and continues after this method returns.
        android.app.DownloadManager downloadManager = (android.app.DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);

        Uri url = Uri.parse(cDetailData.getUrl());
        android.app.DownloadManager.Request request = new android.app.DownloadManager.Request(url);
        request.setMimeType("application/pdf");
        // The same file name plus ".pdf" is used for the notification title and the file saved in
        // the public Downloads folder. For a file name "cert_01" both become "cert_01.pdf".
        request.setTitle(cDetailData.getFileName() + ".pdf");
        // The notification stays visible while downloading and remains after completion.
        request.setNotificationVisibility(android.app.DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, cDetailData.getFileName() + ".pdf");
        downloadManager.enqueue(request);
    }

    /**
     * GetMyCertificates
     */
    public void getMyCertificates(final Context context) {

        final String token = DSAPreferences.getToken(context);
        Call<MyCertificates> myCertificatesCall = new ConnectionBuilder(DSAPreferences.getServer(context)).initConnectionApiDsa(ConnectionInterface.class)
                .getListCertificates(DSAPreferences.getInstance(context).getNSDeviceBrand(context), DSAPreferences.getInstance(context).getNSDeviceModel(context),
                        DSAPreferences.getInstance(context).getNSDeviceOS(context), DSAPreferences.getInstance(context).getNSDeviceOSVersion(context),
                        DSAPreferences.getInstance(context).getNSApplicationVersion(context), getAppLanguage(context), token);
        // Start is signalled before enqueue, so the listener sees it before any success or failure
        // callback.
        myCertificatesListener.onMyCertificateStart();
        myCertificatesCall.enqueue(new Callback<MyCertificates>() {
            @Override
            public void onResponse(Call<MyCertificates> call, Response<MyCertificates> response) {
                Log.d("API", "call: " + call + " response: " + response);
                if (response.isSuccessful()) {
                    Log.d("getMyCertificates", "response: " + new Gson().toJson(response.body()));
                    MyCertificates responseModel = response.body();
                    myCertificatesListener.onMyCertificatesSuccess(responseModel);
                } else {
                    // The HTTP reason phrase is used both to decide on refresh and as the failure
                    // text. The body is not parsed, so the text can be empty when the server sends
                    // no reason phrase.
                    if (handleResponseError(response.code(), call.request().url().toString(), response.message(), true)) {

                        // The message is captured for the refresh-failure path. On refresh success
                        // the whole request is repeated from the start.
                        final String finalErrorMessage = response.message();
                        new RefreshToken(context).setApiListener(new BasicApiListener() {
                            @Override
                            public void onApiSuccess() {
                                getMyCertificates(context);
                            }

                            @Override
                            public void onApiFailure(String error) {
                                myCertificatesListener.onMyCertificatesFailed(finalErrorMessage);
                            }
                        });
                    } else {
                        myCertificatesListener.onMyCertificatesFailed(response.message());
                    }

                }
            }

            @Override
            public void onFailure(Call<MyCertificates> call, Throwable t) {
                myCertificatesListener.onMyCertificatesFailed(context.getString(R.string.connection_failed));
            }
        });
    }

}
