package com.belnenex.nsa.manager;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;
import com.belnenex.nsa.listener.AccountDeletionRequestListener;
import com.belnenex.nsa.listener.BasicApiListener;
import com.belnenex.nsa.listener.CertificationTestListener;
import com.belnenex.nsa.listener.CertificationTestReviewListener;
import com.belnenex.nsa.listener.ChangePasswordListener;
import com.belnenex.nsa.listener.ChangePlanListener;
import com.belnenex.nsa.listener.CheckRoleListener;
import com.belnenex.nsa.listener.CheckStepProgressListener;
import com.belnenex.nsa.listener.DialogStudyPathListListener;
import com.belnenex.nsa.listener.DownloadApkListener;
import com.belnenex.nsa.listener.DownloadCertificateListener;
import com.belnenex.nsa.listener.DownloadListener;
import com.belnenex.nsa.listener.GenericListener;
import com.belnenex.nsa.listener.GetNextStudyListener;
import com.belnenex.nsa.listener.GetNotificationListener;
import com.belnenex.nsa.listener.GetShufflerLevelListener;
import com.belnenex.nsa.listener.MainProgressListener;
import com.belnenex.nsa.listener.MasteryTestListener;
import com.belnenex.nsa.listener.MyCertificatesListener;
import com.belnenex.nsa.listener.MyLessonsDataListener;
import com.belnenex.nsa.listener.MyLessonsDeletedListener;
import com.belnenex.nsa.listener.MyLessonsGetListener;
import com.belnenex.nsa.listener.MyLessonsLessonListener;
import com.belnenex.nsa.listener.MyLessonsLevelListener;
import com.belnenex.nsa.listener.MyLessonsPlayedListener;
import com.belnenex.nsa.listener.MyLessonsSavedListener;
import com.belnenex.nsa.listener.MyLessonsTeacherLessonListener;
import com.belnenex.nsa.listener.MyLessonsTeacherLevelListener;
import com.belnenex.nsa.listener.MyLessonsUnitListener;
import com.belnenex.nsa.listener.MySORCertificatesListener;
import com.belnenex.nsa.listener.ProMenuLessonListener;
import com.belnenex.nsa.listener.ProMenuLevelListener;
import com.belnenex.nsa.listener.ProMenuUnitListener;
import com.belnenex.nsa.listener.RepeatedLessonListener;
import com.belnenex.nsa.listener.SrToleranceListener;
import com.belnenex.nsa.listener.StartLessonListener;
import com.belnenex.nsa.listener.StudyPathDownloadListener;
import com.belnenex.nsa.listener.StudyRecordResponseListener;
import com.belnenex.nsa.listener.UpdateAvatarListener;
import com.belnenex.nsa.listener.UserProfileListener;
import com.belnenex.nsa.model.DsaChecksumInfo;
import com.belnenex.nsa.networking.ConnectionBuilder;
import com.belnenex.nsa.networking.ConnectionInterface;
import com.belnenex.nsa.util.DSAPreferences;
import com.belnenex.nsa.util.TinyDB;
import java.io.IOException;
import java.util.Locale;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Holds every listener a screen may pass in and runs server calls that report back through them.
 * Each constructor fills only its own listeners and leaves the rest null, so a method must only be
 * called on an instance built with the listeners it uses.
 */
public class DownloadManager {

    /**
     * The CHECKSUM_ values name what whatToCheckSum is set to, the DOWNLOAD_ values name what
     * whatToDownload is set to.
     */
    public static final String CHECKSUM_DSA_FLOW = "checksum_dsa_flow";
    public static final String CHECKSUM_DSA_RULE = "checksum_dsa_rule";
    public static final String CHECKSUM_STUDY_PATH = "checksum_study_path";
    public static final String CHECKSUM_LESSON_ZIP = "checksum_lesson_zip";
    public static final String CHECKSUM_DSA_FLOW_LIST = "checksum_dsa_flow_list";
    public static final String DOWNLOAD_DSA_FLOW = "download_dsa_flow";
    public static final String DOWNLOAD_DSA_RULE = "download_dsa_rule";
    public static final String DOWNLOAD_STUDY_PATH = "download_study_path";
    public static final String DOWNLOAD_LESSON_ZIP = "download_lesson_zip";
    public static final String CHANGE_PLAN = "change_plan";
    private GetShufflerLevelListener getShufflerLevelListener;
    private BasicApiListener basicApiListener;
    private DownloadListener mListener;
    private GetNotificationListener getNotificationListener;
    private MainProgressListener mainProgressListener;
    private UserProfileListener userProfileListener;
    private MyCertificatesListener myCertificatesListener;
    private MySORCertificatesListener mySORCertificatesListener;
    private MasteryTestListener masteryTestListener;
    private MyLessonsUnitListener myLessonsUnitListener;
    private MyLessonsLevelListener myLessonsLevelListener;
    private MyLessonsLessonListener myLessonsLessonListener;
    private MyLessonsSavedListener myLessonsSavedListener;
    private StudyRecordResponseListener studyRecordResponseListener;
    private MyLessonsDeletedListener myLessonsDeletedListener;
    private MyLessonsGetListener myLessonsGetListener;
    private MyLessonsPlayedListener myLessonsPlayedListener;
    private MyLessonsDataListener myLessonsDataListener;
    private MyLessonsTeacherLevelListener myLessonsTeacherLevelListener;
    private MyLessonsTeacherLessonListener myLessonsTeacherLessonListener;
    private DownloadApkListener downloadApkListener;
    private ChangePasswordListener changePasswordListener;
    private CheckStepProgressListener checkStepProgressListener;
    private DownloadCertificateListener downloadCertificateListener;
    private RepeatedLessonListener repeatedLessonListener;
    private ChangePlanListener changePlanListener;
    private CertificationTestListener certificationTestListener;
    private GetNextStudyListener getNextStudyListener;
    private AccountDeletionRequestListener accountDeletionRequestListener;
    private UpdateAvatarListener updateAvatarListener;
    private GenericListener genericListener;
    private SrToleranceListener srToleranceListener;
    private StudyPathDownloadListener studyPathDownloadListener;
    private CheckRoleListener checkRoleListener;
    private StartLessonListener startLessonListener;
    /**
     * The default pair is the string "-1" and the text "null", not a Java null.
     */
    private String[] downloadResponse = new String[]{"-1", "null"};
    /**
     * These start empty and are filled only when a checksum response supplies a download URL.
     */
    private String currentUrlDownloadDsaFlow = "";
    private String currentUrlDownloadDsaRule = "";
    private String currentUrlDownloadStudyPath = "";
    private String currentUrlDownloadZip = "";
    private String whatToCheckSum = "";
    private String whatToDownload = "";
    /**
     * Kept so the certificate and APK requests can be reached after they are started.
     */
    private Call<ResponseBody> certificationCall;
    private Call<ResponseBody> apkCall;
    private ProMenuLevelListener proMenuLevelListener;
    private ProMenuUnitListener proMenuUnitListener;
    private ProMenuLessonListener proMenuLessonListener;
    private CertificationTestReviewListener certificationTestReviewListener;
    private DialogStudyPathListListener dialogStudyPathListListener;
    /**
     * Shared by every call on this instance; it holds the result of the last checksum response,
     * and is false after any error response.
     */
    private boolean isIdentical;

    /**
     * Leaves every listener null; only getAppLanguage and startDownload use none of them.
     */
    public DownloadManager() {

    }

    public DownloadManager(DownloadListener listener) {
        this.mListener = listener;
    }

    public DownloadManager(BasicApiListener basicApiListener) {
        this.basicApiListener = basicApiListener;
    }

    public DownloadManager(DownloadListener listener, CertificationTestReviewListener certificationTestReviewListener) {
        this.mListener = listener;
        this.certificationTestReviewListener = certificationTestReviewListener;
    }

    public DownloadManager(DownloadListener listener, MasteryTestListener masteryTestListener,
                           MainProgressListener mainProgressListener, GetNextStudyListener getNextStudyListener) {
        this.mListener = listener;
        this.masteryTestListener = masteryTestListener;
        this.mainProgressListener = mainProgressListener;
        this.getNextStudyListener = getNextStudyListener;
    }

    /**
     * This constructor does not take a MainProgressListener parameter.
     */
    public DownloadManager(DownloadListener listener, MasteryTestListener masteryTestListener,
                           StudyRecordResponseListener studyRecordResponseListener, RepeatedLessonListener repeatedLessonListener) {
        this.mListener = listener;
        this.mainProgressListener = mainProgressListener;
        this.masteryTestListener = masteryTestListener;
        this.studyRecordResponseListener = studyRecordResponseListener;
        this.repeatedLessonListener = repeatedLessonListener;
    }

    public DownloadManager(DownloadCertificateListener downloadCertificateListener) {
        this.downloadCertificateListener = downloadCertificateListener;
    }

    public DownloadManager(MainProgressListener mainProgressListener) {
        this.mainProgressListener = mainProgressListener;
    }

    public DownloadManager(GetShufflerLevelListener getShufflerLevelListener) {
        this.getShufflerLevelListener = getShufflerLevelListener;
    }

    public DownloadManager(MyCertificatesListener myCertificatesListener, MySORCertificatesListener mySORCertificatesListener) {
        this.myCertificatesListener = myCertificatesListener;
        this.mySORCertificatesListener = mySORCertificatesListener;
    }

    public DownloadManager(DownloadListener listener, DownloadApkListener downloadApkListener, MasteryTestListener masteryTestListener,
                           MainProgressListener mainProgressListener, GetNextStudyListener getNextStudyListener, UserProfileListener userProfileListener,
                           ChangePlanListener changePlanListener) {
        this.mListener = listener;
        this.downloadApkListener = downloadApkListener;
        this.masteryTestListener = masteryTestListener;
        this.mainProgressListener = mainProgressListener;
        this.getNextStudyListener = getNextStudyListener;
        this.userProfileListener = userProfileListener;
        this.changePlanListener = changePlanListener;
    }

    public DownloadManager(DownloadListener mListener, MasteryTestListener masteryTestListener) {
        this.mListener = mListener;
        this.masteryTestListener = masteryTestListener;
    }

    public DownloadManager(UserProfileListener userProfileListener, ProMenuLevelListener proMenuLevelListener) {
        this.userProfileListener = userProfileListener;
        this.proMenuLevelListener = proMenuLevelListener;
    }

    public DownloadManager(UserProfileListener userProfileListener, UpdateAvatarListener updateAvatarListener) {
        this.userProfileListener = userProfileListener;
        this.updateAvatarListener = updateAvatarListener;
    }

    public DownloadManager(DownloadListener listener, MainProgressListener mainProgressListener, MasteryTestListener masteryTestListener,
                           MyLessonsSavedListener myLessonsSavedListener, MyLessonsGetListener myLessonsGetListener, MyLessonsDataListener myLessonsDataListener,
                           StudyRecordResponseListener studyRecordResponseListener, RepeatedLessonListener repeatedLessonListener) {
        this.mListener = listener;
        this.mainProgressListener = mainProgressListener;
        this.masteryTestListener = masteryTestListener;
        this.myLessonsSavedListener = myLessonsSavedListener;
        this.myLessonsGetListener = myLessonsGetListener;
        this.myLessonsDataListener = myLessonsDataListener;
        this.studyRecordResponseListener = studyRecordResponseListener;
        this.repeatedLessonListener = repeatedLessonListener;
    }

    public DownloadManager(DownloadListener listener, MyLessonsPlayedListener myLessonsPlayedListener) {
        this.mListener = listener;
        this.myLessonsPlayedListener = myLessonsPlayedListener;
    }

    public DownloadManager(ProMenuUnitListener proMenuUnitListener) {
        this.proMenuUnitListener = proMenuUnitListener;
    }

    public DownloadManager(ProMenuLessonListener proMenuLessonListener, DownloadListener listener) {
        this.proMenuLessonListener = proMenuLessonListener;
        this.mListener = listener;
    }

    public DownloadManager(MyLessonsTeacherLessonListener myLessonsTeacherLessonListener, DownloadListener listener) {
        this.myLessonsTeacherLessonListener = myLessonsTeacherLessonListener;
        this.mListener = listener;
    }

    public DownloadManager(MyLessonsTeacherLevelListener myLessonsTeacherLevelListener) {
        this.myLessonsTeacherLevelListener = myLessonsTeacherLevelListener;
    }

    public DownloadManager(MyLessonsLessonListener myLessonsLessonListener, DownloadListener listener) {
        this.myLessonsLessonListener = myLessonsLessonListener;
        this.mListener = listener;
    }

    public DownloadManager(MyLessonsLevelListener myLessonsLevelListener) {
        this.myLessonsLevelListener = myLessonsLevelListener;
    }

    public DownloadManager(MyLessonsUnitListener myLessonsUnitListener) {
        this.myLessonsUnitListener = myLessonsUnitListener;
    }

    public DownloadManager(DownloadListener mListener, BasicApiListener basicApiListener) {
        this.mListener = mListener;
        this.basicApiListener = basicApiListener;
    }

    public DownloadManager(BasicApiListener basicApiListener, CheckRoleListener checkRoleListener, CheckStepProgressListener checkStepProgressListener) {
        this.checkRoleListener = checkRoleListener;
        this.basicApiListener = basicApiListener;
        this.checkStepProgressListener = checkStepProgressListener;
    }

    public DownloadManager(ChangePasswordListener changePasswordListener) {
        this.changePasswordListener = changePasswordListener;
    }

    public DownloadManager(StudyRecordResponseListener studyRecordResponseListener, RepeatedLessonListener repeatedLessonListener) {
        this.studyRecordResponseListener = studyRecordResponseListener;
        this.repeatedLessonListener = repeatedLessonListener;
    }

    public DownloadManager(ChangePasswordListener changePasswordListener, CheckStepProgressListener checkStepProgressListener) {
        this.changePasswordListener = changePasswordListener;
        this.checkStepProgressListener = checkStepProgressListener;
    }

    public DownloadManager(UpdateAvatarListener updateAvatarListener, CheckStepProgressListener checkStepProgressListener) {
        this.updateAvatarListener = updateAvatarListener;
        this.checkStepProgressListener = checkStepProgressListener;
    }

    public DownloadManager(BasicApiListener basicApiListener, MasteryTestListener masteryTestListener) {
        this.basicApiListener = basicApiListener;
        this.masteryTestListener = masteryTestListener;
    }

    public DownloadManager(MyLessonsSavedListener myLessonsSavedListener, MyLessonsDeletedListener myLessonsDeletedListener,
                           MyLessonsGetListener myLessonsGetListener, MyLessonsPlayedListener myLessonsPlayedListener,
                           MyLessonsDataListener myLessonsDataListener, DownloadListener listener) {
        this.myLessonsSavedListener = myLessonsSavedListener;
        this.myLessonsDeletedListener = myLessonsDeletedListener;
        this.myLessonsGetListener = myLessonsGetListener;
        this.myLessonsPlayedListener = myLessonsPlayedListener;
        this.myLessonsDataListener = myLessonsDataListener;
        this.mListener = listener;
    }

    public DownloadManager(StartLessonListener startLessonListener, StudyRecordResponseListener studyRecordResponseListener) {
        this.startLessonListener = startLessonListener;
        this.studyRecordResponseListener = studyRecordResponseListener;
    }

    public DownloadManager(StartLessonListener startLessonListener, StudyRecordResponseListener studyRecordResponseListener, RepeatedLessonListener repeatedLessonListener) {
        this.startLessonListener = startLessonListener;
        this.studyRecordResponseListener = studyRecordResponseListener;
        this.repeatedLessonListener = repeatedLessonListener;
    }

    public DownloadManager(AccountDeletionRequestListener accountDeletionRequestListener) {
        this.accountDeletionRequestListener = accountDeletionRequestListener;
    }

    public DownloadManager(GenericListener genericListener) {
        this.genericListener = genericListener;
    }

    public DownloadManager(RepeatedLessonListener repeatedLessonListener, DownloadListener listener,
                           CertificationTestListener certificationTestListener, GetNextStudyListener getNextStudyListener) {
        this.repeatedLessonListener = repeatedLessonListener;
        this.mListener = listener;
        this.certificationTestListener = certificationTestListener;
        this.getNextStudyListener = getNextStudyListener;
    }

    public DownloadManager(RepeatedLessonListener repeatedLessonListener, DownloadListener listener, MasteryTestListener masteryTestListener
            , GetNextStudyListener getNextStudyListener) {
        this.repeatedLessonListener = repeatedLessonListener;
        this.mListener = listener;
        this.masteryTestListener = masteryTestListener;
        this.getNextStudyListener = getNextStudyListener;
    }

    public DownloadManager(SrToleranceListener srToleranceListener) {
        this.srToleranceListener = srToleranceListener;
    }

    public DownloadManager(GetNotificationListener getNotificationListener) {
        this.getNotificationListener = getNotificationListener;
    }

    public DownloadManager(StudyPathDownloadListener studyPathDownloadListener) {
        this.studyPathDownloadListener = studyPathDownloadListener;
    }

    public DownloadManager(DialogStudyPathListListener dialogStudyPathListListener) {
        this.dialogStudyPathListListener = dialogStudyPathListListener;
    }

    /**
     * Falls back to the device locale's language code when no language is stored or the stored one
     * is empty, so the result is never null.
     */
    public String getAppLanguage(Context context) {
        String appLanguage = DSAPreferences.getAppLanguage(context);
        if (appLanguage == null) {
            return Locale.getDefault().getLanguage();
        }
        // An empty stored language falls back to the device locale
        return appLanguage.equalsIgnoreCase("") ? Locale.getDefault().getLanguage() : appLanguage;
    }

    /**
     * The array order is url, file name, then kind; DownloadFileAsync receives the three values in
     * that order, and it starts a new task on every call.
     */
    public void startDownload(final String downloadUrl, final String saveFileName, final String whatToDownload) {
        new DownloadFileAsync().execute(new String[]{downloadUrl, saveFileName, whatToDownload});
    }

    public void startZipChecksum(final Context context, final String jsonName) {
        // This tag has a space while the callbacks below use "DOWNLOAD_MANAGER", so filtering the
        // log on one tag misses the other lines.
        Log.d("DOWNLOAD MANAGER", "startZipChecksum: " + jsonName);
        // Needs the DownloadListener; an instance built without one throws here before any request
        // is sent.
        mListener.onCheckSumStart();
        setWhatToCheckSum(CHECKSUM_LESSON_ZIP);
        final TinyDB config = new TinyDB(context);
        // The stored hash is keyed by the lesson name plus "-sha1", so jsonName "L1" reads and
        // writes "L1-sha1".
        final String oldSha1 = config.getString(jsonName + "-sha1");
        // A new connection is built per call, against the server stored in preferences, and sends
        // device details, app version, token and the lesson name.
        new ConnectionBuilder(DSAPreferences.getServer(context)).initConnectionApiContent(ConnectionInterface.class)
                .checksumZip(DSAPreferences.getInstance(context).getNSDeviceBrand(context), DSAPreferences.getInstance(context).getNSDeviceModel(context),
                        DSAPreferences.getInstance(context).getNSDeviceOS(context), DSAPreferences.getInstance(context).getNSDeviceOSVersion(context),
                        DSAPreferences.getInstance(context).getNSApplicationVersion(context), DSAPreferences.getToken(context), jsonName)
                .enqueue(new Callback<DsaChecksumInfo>() {
                    @Override
                    public void onResponse(Call<DsaChecksumInfo> call, Response<DsaChecksumInfo> response) {
                        Log.d("DOWNLOAD_MANAGER", "onResponse: " + response.code() + " -- " + response.message());
                        // Only a successful response reads the hash from the body.
                        if (response.isSuccessful()) {
                            Log.d("DOWNLOAD_MANAGER", "oldSha1: " + oldSha1 + " vs " + response.body().getSha1());
                            // A differing hash is written to storage right away, before any
                            // download runs, so a second check after this one reports identical
                            // even if the lesson zip was never fetched.
                            if (!oldSha1.equals(response.body().getSha1())) {
                                Log.d("DOWNLOAD_MANAGER", "checksum zip is not identical.");
                                // The new hash replaces the old one under the same key.
                                config.putString(jsonName + "-sha1", response.body().getSha1());
                                isIdentical = false;
                            } else {
                                Log.d("DOWNLOAD_MANAGER", "checksum zip is identical.");
                                isIdentical = true;
                            }
                            // The download URL is stored whether or not the hashes match, and
                            // before the listener is told, so onCheckSumFinish can read it right
                            // away.
                            setCurrentUrlDownloadZip(response.body().getDownloadUrl());
                            mListener.onCheckSumFinish(isIdentical);
                        } else {
                            Log.d("DOWNLOAD_MANAGER", "Response is not successful.");
                            // An error response always clears the identical flag, even when the
                            // stored hash had matched before.
                            isIdentical = false;
                            String errorMessage = "";
                            // b stays true unless the body carries "desc", and is passed on to
                            // handleResponseError.
                            boolean b = true;
                            try {
                                String responseBody = response.errorBody().string();
                                Log.d("DOWNLOAD", "responseBody: " + responseBody);
                                JsonObject jsonObject = new Gson().fromJson(responseBody, JsonObject.class);
                                if (jsonObject.has("desc")) {
                                    // For a 401 whose body has desc "expired", the message becomes
                                    // "401: expired".
                                    errorMessage = response.code() + ": " + jsonObject.get("desc").getAsString();
                                    b = false;
                                } else if (jsonObject.has("error")) {
                                    errorMessage = response.code() + ": " + jsonObject.get("error").getAsString();
                                } else {
                                    // The message has no status code only when the body parses but
                                    // has neither "desc" nor "error".
                                    errorMessage = "Server Data Error";
                                }
                            } catch (IOException e) {
                                e.printStackTrace();
                            } catch (JsonSyntaxException e) {
                                // Malformed error JSON ends the call through onDownloadFailure
                                // with code -1 and skips onCheckSumFailed and the token step
                                // below.
                                e.printStackTrace();
                                DownloadManager.this.mListener.onDownloadFailure(-1, "Server error");
                                return;
                            } catch (NullPointerException e) {
                                e.printStackTrace();
                            }
                            // When handleResponseError returns true, a RefreshToken is built whose
                            // success runs the whole checksum again and whose failure reports the
                            // message saved from this response.
                            if (DownloadManager.this.handleResponseError(response.code(), call.request().url().toString(), errorMessage, b)) {
                                // errorMessage is reassigned above, so it cannot be captured by
                                // the inner listener; this copy is effectively final.
                                final String finalErrorMessage = errorMessage;
                                new RefreshToken(context)
                                        .setApiListener(new BasicApiListener() {
                                            @Override
                                            public void onApiSuccess() {
                                                // The retry calls onCheckSumStart again, so the
                                                // listener sees a second start for the same lesson.
                                                startZipChecksum(context, jsonName);
                                            }

                                            @Override
                                            public void onApiFailure(String error) {
                                                // The failure reports the first server message, not
                                                // the error given to onApiFailure.
                                                mListener.onCheckSumFailed(finalErrorMessage);
                                            }
                                        });
                            } else {
                                mListener.onCheckSumFailed(errorMessage);
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<DsaChecksumInfo> call, Throwable t) {
                        Log.d("DOWNLOAD_MANAGER", "onFailure: " + t.getCause() + " " + t.getMessage());
                        // A network failure is reported as a finished check that is not identical,
                        // not through onCheckSumFailed, so callers treat it like a changed zip.
                        mListener.onCheckSumFinish(false);
                    }
                });
    }

}
