/*
 * Wraps the app's server calls and file downloads, and reports each outcome to a listener
 * interface held in a field. Most public methods read the server, token and device details from
 * DSAPreferences, build a Retrofit call through ConnectionBuilder, enqueue it, and pass the parsed
 * body or an error string to their listener from the callback. Many of them send a failed response
 * through handleResponseError and, on a 401, renew the token with RefreshToken or
 * RefreshTokenWithCode, then call themselves again with the same arguments. The checksum methods
 * compare a server SHA-1 with one kept in TinyDB, store the new hash and the download URL, and
 * leave the download to a later call; a failed download blanks the stored hash so the next check
 * reports a change. Fields such as downloadResponse, whatToCheckSum, whatToDownload and the
 * current URLs are shared by all methods and hold whatever the last call wrote.
 */
package com.belnenex.nsa.manager;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;
import com.belnenex.nsa.R;
import com.belnenex.nsa.listener.AccountDeletionRequestListener;
import com.belnenex.nsa.listener.BasicApiListener;
import com.belnenex.nsa.listener.CertificationTestListener;
import com.belnenex.nsa.listener.CertificationTestReviewListener;
import com.belnenex.nsa.listener.ChangePasswordListener;
import com.belnenex.nsa.listener.ChangePlanListener;
import com.belnenex.nsa.listener.CheckAppVersionListener;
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
import com.belnenex.nsa.listener.RefreshTokenListener;
import com.belnenex.nsa.listener.RepeatedLessonListener;
import com.belnenex.nsa.listener.SrToleranceListener;
import com.belnenex.nsa.listener.StartLessonListener;
import com.belnenex.nsa.listener.StudyPathDownloadListener;
import com.belnenex.nsa.listener.StudyRecordResponseListener;
import com.belnenex.nsa.listener.UpdateAvatarListener;
import com.belnenex.nsa.listener.UserProfileListener;
import com.belnenex.nsa.model.AccountDeletionResponse;
import com.belnenex.nsa.model.AppVersion;
import com.belnenex.nsa.model.CertificationTest;
import com.belnenex.nsa.model.CertificationTestReview;
import com.belnenex.nsa.model.ChangePassword;
import com.belnenex.nsa.model.ChangePasswordRequirement;
import com.belnenex.nsa.model.ChangePasswordResponse;
import com.belnenex.nsa.model.CheckStepProgress;
import com.belnenex.nsa.model.DsaChangePlan;
import com.belnenex.nsa.model.DsaChangePlanData;
import com.belnenex.nsa.model.DsaChecksumInfo;
import com.belnenex.nsa.model.DsaErrorApi;
import com.belnenex.nsa.model.DsaFlowChecksum;
import com.belnenex.nsa.model.DsaFlowListChecksum;
import com.belnenex.nsa.model.DsaNextStudy;
import com.belnenex.nsa.model.DsaRepeatedLesson;
import com.belnenex.nsa.model.DsaStudyRecord;
import com.belnenex.nsa.model.DsaToken;
import com.belnenex.nsa.model.DsaUserData;
import com.belnenex.nsa.model.GenericAPIResponse;
import com.belnenex.nsa.model.MainProgress;
import com.belnenex.nsa.model.MasteryTestModel;
import com.belnenex.nsa.model.MtTestResponse;
import com.belnenex.nsa.model.MyCertificates;
import com.belnenex.nsa.model.MyLessonsData;
import com.belnenex.nsa.model.MyLessonsDeleted;
import com.belnenex.nsa.model.MyLessonsDeletedResponse;
import com.belnenex.nsa.model.MyLessonsLesson;
import com.belnenex.nsa.model.MyLessonsLevel;
import com.belnenex.nsa.model.MyLessonsPlayedResponse;
import com.belnenex.nsa.model.MyLessonsSaved;
import com.belnenex.nsa.model.MyLessonsSavedResponse;
import com.belnenex.nsa.model.MyLessonsTeacherLesson;
import com.belnenex.nsa.model.MyLessonsTeacherLevel;
import com.belnenex.nsa.model.MyLessonsUnit;
import com.belnenex.nsa.model.NewDsaStudyRecordResponse;
import com.belnenex.nsa.model.Notification;
import com.belnenex.nsa.model.ProMenuLesson;
import com.belnenex.nsa.model.ProMenuLevel;
import com.belnenex.nsa.model.ProMenuUnit;
import com.belnenex.nsa.model.ShufflerLevelData;
import com.belnenex.nsa.model.SignInResponse;
import com.belnenex.nsa.model.SrToleranceResponse;
import com.belnenex.nsa.model.StartLesson;
import com.belnenex.nsa.model.StudyPathDataMaster;
import com.belnenex.nsa.model.UserProfile;
import com.belnenex.nsa.networking.ConnectionBuilder;
import com.belnenex.nsa.networking.ConnectionInterface;
import com.belnenex.nsa.networking.ProgressListener;
import com.belnenex.nsa.util.Constant;
import com.belnenex.nsa.util.DSAPreferences;
import com.belnenex.nsa.util.TinyDB;
import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class DownloadManager {

    /**
     * Tag values for whatToCheckSum, read back through getWhatToCheckSum so a listener shared by
     * several checks can tell which check just started. startZipChecksum passes
     * CHECKSUM_LESSON_ZIP, but the DSA flow, flow list, rule and study path checks write the same
     * strings as literals, so changing a value here means changing those call sites as well.
     */
    public static final String CHECKSUM_DSA_FLOW = "checksum_dsa_flow";
    public static final String CHECKSUM_DSA_RULE = "checksum_dsa_rule";
    public static final String CHECKSUM_STUDY_PATH = "checksum_study_path";
    public static final String CHECKSUM_LESSON_ZIP = "checksum_lesson_zip";
    public static final String CHECKSUM_DSA_FLOW_LIST = "checksum_dsa_flow_list";
    /**
     * Tag values for whatToDownload, set at the start of each download method.
     * startDownloadRetrofit, startDownloadDsaFlow, startDownloadDsaRule and both study path
     * downloads write these strings as literals rather than through the constants, so the
     * constants and literals must stay equal.
     */
    public static final String DOWNLOAD_DSA_FLOW = "download_dsa_flow";
    public static final String DOWNLOAD_DSA_RULE = "download_dsa_rule";
    public static final String DOWNLOAD_STUDY_PATH = "download_study_path";
    public static final String DOWNLOAD_LESSON_ZIP = "download_lesson_zip";
    /**
     * Also written to whatToDownload, by sendChangePlan. sendChangePlan fires
     * mListener.onDownloadFinish on success, and this tag lets the shared listener tell that
     * signal apart from a finished file download.
     */
    public static final String CHANGE_PLAN = "change_plan";
    /**
     * Listener fields. Each constructor fills only the fields of the types it takes and the rest
     * stay null, while each method reports only to its own listener. An instance can therefore run
     * only the methods whose listeners its constructor supplied; a method whose listener was not
     * supplied dereferences a null field when it reports.
     */
    private GetShufflerLevelListener getShufflerLevelListener;
    private BasicApiListener basicApiListener;
    /**
     * The shared listener for the checksum checks, the DSA flow and rule files, the study path
     * download through downloadStudyPath, the lesson zip, DownloadFileAsync and sendChangePlan's
     * finish signal. writeFile also falls back to it for any file name that is neither the APK
     * name nor Constant.CERTIFICATE.
     */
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
     * Code and message of the latest download, as a two-element array {code, message}. writeFile
     * and the finish callbacks hand this array to the listeners. It starts as {"-1", "null"} and
     * is overwritten by startDownloadRetrofit, the DSA flow, rule and study path downloads,
     * sendChangePlan, and the identical branch of startDsaRuleChecksum.
     */
    private String[] downloadResponse = new String[]{"-1", "null"};
    /**
     * Download URLs handed from a checksum to its download. A checksum callback stores the
     * server's URL here, and the caller reads it back through the getter and passes it to the
     * matching download method, so the check has to finish before that download starts. All four
     * begin as empty strings.
     */
    private String currentUrlDownloadDsaFlow = "";
    private String currentUrlDownloadDsaRule = "";
    private String currentUrlDownloadStudyPath = "";
    private String currentUrlDownloadZip = "";
    /**
     * Set by each checksum method as soon as it starts. It therefore names the latest check
     * started on this instance, which is not necessarily the check whose callback is running when
     * two checks overlap.
     */
    private String whatToCheckSum = "";
    /**
     * Set at the start of each file download and by sendChangePlan. Like whatToCheckSum, it
     * reflects the latest call started, not the one that finished.
     */
    private String whatToDownload = "";
    /**
     * The certificate download in flight, kept so cancelDownloadCertificate can reach it. It is
     * null until downloadCertificate(Context, String, String, String) first runs, and each retry
     * after a token refresh replaces it with the new call.
     */
    private Call<ResponseBody> certificationCall;
    /**
     * The APK download in flight, kept for cancelDownloadApk. It is null until startDownloadApk
     * runs, and a refresh retry replaces it.
     */
    private Call<ResponseBody> apkCall;
    private ProMenuLevelListener proMenuLevelListener;
    private ProMenuUnitListener proMenuUnitListener;
    private ProMenuLessonListener proMenuLessonListener;
    private CertificationTestReviewListener certificationTestReviewListener;
    private DialogStudyPathListListener dialogStudyPathListListener;
    /**
     * Result of the latest startZipChecksum comparison, passed straight to onCheckSumFinish. It is
     * written only in that method's callback, and an error response sets it to false.
     */
    private boolean isIdentical;

    /**
     * Leaves every listener null. Only methods that take their listener as an argument, such as
     * checkAppVersion, or that report to none, such as downloadCertificate(Context,
     * MainProgress.Data.Certificate.Passed), can run on such an instance. Because many
     * constructors take one argument, a bare null argument is ambiguous and will not compile
     * without a cast.
     */
    public DownloadManager() {

    }

    /**
     * Each constructor below only copies its arguments into the listener fields of the same type
     * and does nothing else. A null argument simply leaves that field null, with the consequences
     * described at the listener fields.
     */
    public DownloadManager(DownloadListener listener) {
        this.mListener = listener;
    }

    /**
     * Enough for signIn, resetEmail and verifyToken, which report only to basicApiListener.
     */
    public DownloadManager(BasicApiListener basicApiListener) {
        this.basicApiListener = basicApiListener;
    }

    /**
     * The only constructor that sets certificationTestReviewListener, which getCertTestReview and
     * getProMenuCTPageReview report to.
     */
    public DownloadManager(DownloadListener listener, CertificationTestReviewListener certificationTestReviewListener) {
        this.mListener = listener;
        this.certificationTestReviewListener = certificationTestReviewListener;
    }

    /**
     * Supplies the listeners used by the mListener download methods, getMasteryTest and
     * getProMenuMTPage, getMainProgress, and getNextStudy.
     */
    public DownloadManager(DownloadListener listener, MasteryTestListener masteryTestListener,
                           MainProgressListener mainProgressListener, GetNextStudyListener getNextStudyListener) {
        this.mListener = listener;
        this.masteryTestListener = masteryTestListener;
        this.mainProgressListener = mainProgressListener;
        this.getNextStudyListener = getNextStudyListener;
    }

    /**
     * Meant for the mListener downloads, the mastery test calls, the sendStudyRecord variants and
     * sendRepeatLesson, whose listeners it takes.
     */
    public DownloadManager(DownloadListener listener, MasteryTestListener masteryTestListener,
                           StudyRecordResponseListener studyRecordResponseListener, RepeatedLessonListener repeatedLessonListener) {
        this.mListener = listener;
        this.mainProgressListener = mainProgressListener;
        this.masteryTestListener = masteryTestListener;
        this.studyRecordResponseListener = studyRecordResponseListener;
        this.repeatedLessonListener = repeatedLessonListener;
    }

    /**
     * The only constructor that sets downloadCertificateListener, needed by
     * downloadCertificate(Context, String, String, String) and by writeFile when the file name
     * matches Constant.CERTIFICATE.
     */
    public DownloadManager(DownloadCertificateListener downloadCertificateListener) {
        this.downloadCertificateListener = downloadCertificateListener;
    }

    /**
     * Enough for getMainProgress alone.
     */
    public DownloadManager(MainProgressListener mainProgressListener) {
        this.mainProgressListener = mainProgressListener;
    }

    /**
     * The only constructor that sets getShufflerLevelListener, needed by getShufflerLevel.
     */
    public DownloadManager(GetShufflerLevelListener getShufflerLevelListener) {
        this.getShufflerLevelListener = getShufflerLevelListener;
    }

    /**
     * The only constructor that sets the two certificate list listeners, used by getMyCertificates
     * and getSORCertificates.
     */
    public DownloadManager(MyCertificatesListener myCertificatesListener, MySORCertificatesListener mySORCertificatesListener) {
        this.myCertificatesListener = myCertificatesListener;
        this.mySORCertificatesListener = mySORCertificatesListener;
    }

    /**
     * The widest constructor. It is the only one that sets downloadApkListener, needed by
     * startDownloadApk and by writeFile for the APK name, and the only one that sets
     * changePlanListener, which sendChangePlan needs together with mListener.
     */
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

    /**
     * Covers the mListener downloads together with getMasteryTest and getProMenuMTPage.
     */
    public DownloadManager(DownloadListener mListener, MasteryTestListener masteryTestListener) {
        this.mListener = mListener;
        this.masteryTestListener = masteryTestListener;
    }

    /**
     * Pairs getUserProfile with getProMenuLevel; it is the only constructor that sets
     * proMenuLevelListener.
     */
    public DownloadManager(UserProfileListener userProfileListener, ProMenuLevelListener proMenuLevelListener) {
        this.userProfileListener = userProfileListener;
        this.proMenuLevelListener = proMenuLevelListener;
    }

    /**
     * Pairs getUserProfile with the avatar uploads, updateAvatar and uploadPictureProfile.
     */
    public DownloadManager(UserProfileListener userProfileListener, UpdateAvatarListener updateAvatarListener) {
        this.userProfileListener = userProfileListener;
        this.updateAvatarListener = updateAvatarListener;
    }

    /**
     * Covers downloads, getMainProgress, the mastery test calls, saveMyLessons, getMyLessonsData,
     * the sendStudyRecord variants and sendRepeatLesson.
     */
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

    /**
     * Covers the mListener downloads and setPlayedMyLessons.
     */
    public DownloadManager(DownloadListener listener, MyLessonsPlayedListener myLessonsPlayedListener) {
        this.mListener = listener;
        this.myLessonsPlayedListener = myLessonsPlayedListener;
    }

    /**
     * The only constructor that sets proMenuUnitListener, needed by getProMenuUnit.
     */
    public DownloadManager(ProMenuUnitListener proMenuUnitListener) {
        this.proMenuUnitListener = proMenuUnitListener;
    }

    /**
     * The only constructor that sets proMenuLessonListener, for getProMenuLesson, alongside
     * mListener.
     */
    public DownloadManager(ProMenuLessonListener proMenuLessonListener, DownloadListener listener) {
        this.proMenuLessonListener = proMenuLessonListener;
        this.mListener = listener;
    }

    /**
     * The only constructor that sets myLessonsTeacherLessonListener, for
     * getMyLessonsTeacherLesson.
     */
    public DownloadManager(MyLessonsTeacherLessonListener myLessonsTeacherLessonListener, DownloadListener listener) {
        this.myLessonsTeacherLessonListener = myLessonsTeacherLessonListener;
        this.mListener = listener;
    }

    /**
     * The only constructor that sets myLessonsTeacherLevelListener, for getMyLessonsTeacherLevel.
     */
    public DownloadManager(MyLessonsTeacherLevelListener myLessonsTeacherLevelListener) {
        this.myLessonsTeacherLevelListener = myLessonsTeacherLevelListener;
    }

    /**
     * The only constructor that sets myLessonsLessonListener, for getMyLessonsLesson.
     */
    public DownloadManager(MyLessonsLessonListener myLessonsLessonListener, DownloadListener listener) {
        this.myLessonsLessonListener = myLessonsLessonListener;
        this.mListener = listener;
    }

    /**
     * The only constructor that sets myLessonsLevelListener, for getMyLessonsLevel.
     */
    public DownloadManager(MyLessonsLevelListener myLessonsLevelListener) {
        this.myLessonsLevelListener = myLessonsLevelListener;
    }

    /**
     * The only constructor that sets myLessonsUnitListener, for getMyLessonsUnit.
     */
    public DownloadManager(MyLessonsUnitListener myLessonsUnitListener) {
        this.myLessonsUnitListener = myLessonsUnitListener;
    }

    /**
     * Covers the mListener downloads plus the basicApiListener calls signIn and resetEmail.
     */
    public DownloadManager(DownloadListener mListener, BasicApiListener basicApiListener) {
        this.mListener = mListener;
        this.basicApiListener = basicApiListener;
    }

    /**
     * The only constructor that sets checkRoleListener, which checkRole needs. basicApiListener
     * covers signIn and resetEmail, and checkStepProgressListener covers checkStepProgress.
     */
    public DownloadManager(BasicApiListener basicApiListener, CheckRoleListener checkRoleListener, CheckStepProgressListener checkStepProgressListener) {
        this.checkRoleListener = checkRoleListener;
        this.basicApiListener = basicApiListener;
        this.checkStepProgressListener = checkStepProgressListener;
    }

    /**
     * Enough for changePassword and changePasswordRequirement.
     */
    public DownloadManager(ChangePasswordListener changePasswordListener) {
        this.changePasswordListener = changePasswordListener;
    }

    /**
     * Covers the sendStudyRecord variants and sendRepeatLesson.
     */
    public DownloadManager(StudyRecordResponseListener studyRecordResponseListener, RepeatedLessonListener repeatedLessonListener) {
        this.studyRecordResponseListener = studyRecordResponseListener;
        this.repeatedLessonListener = repeatedLessonListener;
    }

    /**
     * Covers the two password calls and checkStepProgress.
     */
    public DownloadManager(ChangePasswordListener changePasswordListener, CheckStepProgressListener checkStepProgressListener) {
        this.changePasswordListener = changePasswordListener;
        this.checkStepProgressListener = checkStepProgressListener;
    }

    /**
     * Covers the avatar uploads and checkStepProgress.
     */
    public DownloadManager(UpdateAvatarListener updateAvatarListener, CheckStepProgressListener checkStepProgressListener) {
        this.updateAvatarListener = updateAvatarListener;
        this.checkStepProgressListener = checkStepProgressListener;
    }

    /**
     * Covers signIn or resetEmail together with the mastery test calls.
     */
    public DownloadManager(BasicApiListener basicApiListener, MasteryTestListener masteryTestListener) {
        this.basicApiListener = basicApiListener;
        this.masteryTestListener = masteryTestListener;
    }

    /**
     * Covers saveMyLessons, deleteMyLessons, setPlayedMyLessons and getMyLessonsData, plus
     * mListener. It is the only constructor that sets myLessonsDeletedListener.
     */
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

    /**
     * Covers startLesson and the sendStudyRecord variants.
     */
    public DownloadManager(StartLessonListener startLessonListener, StudyRecordResponseListener studyRecordResponseListener) {
        this.startLessonListener = startLessonListener;
        this.studyRecordResponseListener = studyRecordResponseListener;
    }

    /**
     * As the previous constructor, plus sendRepeatLesson.
     */
    public DownloadManager(StartLessonListener startLessonListener, StudyRecordResponseListener studyRecordResponseListener, RepeatedLessonListener repeatedLessonListener) {
        this.startLessonListener = startLessonListener;
        this.studyRecordResponseListener = studyRecordResponseListener;
        this.repeatedLessonListener = repeatedLessonListener;
    }

    /**
     * The only constructor that sets accountDeletionRequestListener, for accountDeletionRequest.
     */
    public DownloadManager(AccountDeletionRequestListener accountDeletionRequestListener) {
        this.accountDeletionRequestListener = accountDeletionRequestListener;
    }

    /**
     * The only constructor that sets genericListener, which getMtTestList reports to.
     */
    public DownloadManager(GenericListener genericListener) {
        this.genericListener = genericListener;
    }

    /**
     * The only constructor that sets certificationTestListener, for getCertificationTest and
     * getProMenuCTPage. It differs from the next constructor only in its third parameter type, so
     * a bare null third argument matches both and fails to compile.
     */
    public DownloadManager(RepeatedLessonListener repeatedLessonListener, DownloadListener listener,
                           CertificationTestListener certificationTestListener, GetNextStudyListener getNextStudyListener) {
        this.repeatedLessonListener = repeatedLessonListener;
        this.mListener = listener;
        this.certificationTestListener = certificationTestListener;
        this.getNextStudyListener = getNextStudyListener;
    }

    /**
     * Same shape as the previous constructor, with a MasteryTestListener in third place for the
     * mastery test calls.
     */
    public DownloadManager(RepeatedLessonListener repeatedLessonListener, DownloadListener listener, MasteryTestListener masteryTestListener
            , GetNextStudyListener getNextStudyListener) {
        this.repeatedLessonListener = repeatedLessonListener;
        this.mListener = listener;
        this.masteryTestListener = masteryTestListener;
        this.getNextStudyListener = getNextStudyListener;
    }

    /**
     * The only constructor that sets srToleranceListener, shared by getSrTolerance and
     * sendSrToleranceLevel.
     */
    public DownloadManager(SrToleranceListener srToleranceListener) {
        this.srToleranceListener = srToleranceListener;
    }

    /**
     * The only constructor that sets getNotificationListener, for getNotification.
     */
    public DownloadManager(GetNotificationListener getNotificationListener) {
        this.getNotificationListener = getNotificationListener;
    }

    /**
     * The only constructor that sets studyPathDownloadListener, which startStudyPathChecksum and
     * its private download report to.
     */
    public DownloadManager(StudyPathDownloadListener studyPathDownloadListener) {
        this.studyPathDownloadListener = studyPathDownloadListener;
    }

    /**
     * The only constructor that sets dialogStudyPathListListener, for getStudyPathListFromJct.
     */
    public DownloadManager(DialogStudyPathListListener dialogStudyPathListListener) {
        this.dialogStudyPathListListener = dialogStudyPathListListener;
    }

    /**
     * Language code passed to many requests. It returns the stored app language, or the device
     * locale's language when none is stored: a stored "fr" is returned as "fr", while null on a
     * device set to English gives "en".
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
     * The array order is url, folder, then file name, as DownloadFileAsync reads them; it starts a
     * new task on every call.
     */
    public void startDownload(final String downloadUrl, final String saveFolder, final String saveFileName) {
        // execute() queues the task on AsyncTask's serial executor, so a second startDownload
        // waits until the first task's doInBackground returns.
        new DownloadFileAsync().execute(new String[]{downloadUrl, saveFolder, saveFileName});
    }

    /**
     * Asks the content server for the SHA-1 and download URL of lesson archive jsonName, and
     * compares the hash with the one stored under jsonName + "-sha1". The listener gets
     * onCheckSumStart now, then onCheckSumFinish(identical) or onCheckSumFailed later. On a
     * mismatch the caller then runs startDownloadRetrofit, which reads the URL stored here. Device
     * brand, model, OS, OS version and app version are sent along with the token.
     */
    public void startZipChecksum(final Context context, final String jsonName) {
        Log.d("DOWNLOAD MANAGER", "startZipChecksum: " + jsonName);
        // Reported before the request is built, so the listener gets it again each time a token
        // refresh re-runs this method.
        mListener.onCheckSumStart();
        setWhatToCheckSum(CHECKSUM_LESSON_ZIP);
        final TinyDB config = new TinyDB(context);
        // Read once, before the request is sent; the callback compares against this captured
        // value, not against a fresh read.
        final String oldSha1 = config.getString(jsonName + "-sha1");
        // Checksum requests go through initConnectionApiContent, while file downloads in this
        // class use initConnection.
        new ConnectionBuilder(DSAPreferences.getServer(context)).initConnectionApiContent(ConnectionInterface.class)
                .checksumZip(DSAPreferences.getInstance(context).getNSDeviceBrand(context), DSAPreferences.getInstance(context).getNSDeviceModel(context),
                        DSAPreferences.getInstance(context).getNSDeviceOS(context), DSAPreferences.getInstance(context).getNSDeviceOSVersion(context),
                        DSAPreferences.getInstance(context).getNSApplicationVersion(context), DSAPreferences.getToken(context), jsonName)
                .enqueue(new Callback<DsaChecksumInfo>() {
                    @Override
                    public void onResponse(Call<DsaChecksumInfo> call, Response<DsaChecksumInfo> response) {
                        Log.d("DOWNLOAD_MANAGER", "onResponse: " + response.code() + " -- " + response.message());
                        if (response.isSuccessful()) {
                            Log.d("DOWNLOAD_MANAGER", "oldSha1: " + oldSha1 + " vs " + response.body().getSha1());
                            // A differing hash is saved at once, before any download has happened.
                            // startDownloadRetrofit blanks this key if its download fails, and a
                            // blanked entry never equals a non-empty server hash, so the next
                            // check then reports a change.
                            if (!oldSha1.equals(response.body().getSha1())) {
                                Log.d("DOWNLOAD_MANAGER", "checksum zip is not identical.");
                                config.putString(jsonName + "-sha1", response.body().getSha1());
                                isIdentical = false;
                            } else {
                                Log.d("DOWNLOAD_MANAGER", "checksum zip is identical.");
                                isIdentical = true;
                            }
                            // The URL is stored for both outcomes, so getCurrentUrlDownloadZip is
                            // current after any successful check, whether identical or not.
                            setCurrentUrlDownloadZip(response.body().getDownloadUrl());
                            mListener.onCheckSumFinish(isIdentical);
                        } else {
                            Log.d("DOWNLOAD_MANAGER", "Response is not successful.");
                            // Error response: the body is read as JSON, and its "desc" or "error"
                            // field becomes the message, prefixed with the status code.
                            isIdentical = false;
                            String errorMessage = "";
                            // b is passed as addAutomatically to handleResponseError. It stays
                            // true unless the body carries "desc", so only a 401 without "desc"
                            // leads to a token refresh.
                            boolean b = true;
                            try {
                                String responseBody = response.errorBody().string();
                                Log.d("DOWNLOAD", "responseBody: " + responseBody);
                                JsonObject jsonObject = new Gson().fromJson(responseBody, JsonObject.class);
                                // Worked case: a 401 with body {"desc":"expired"} gives "401:
                                // expired" and b = false, so handleResponseError returns false and
                                // onCheckSumFailed gets that text. A 401 with {"error":"expired"}
                                // keeps b true and triggers a refresh.
                                if (jsonObject.has("desc")) {
                                    errorMessage = response.code() + ": " + jsonObject.get("desc").getAsString();
                                    b = false;
                                } else if (jsonObject.has("error")) {
                                    errorMessage = response.code() + ": " + jsonObject.get("error").getAsString();
                                } else {
                                    // A JSON body with neither field gives this fixed text, and a
                                    // 401 still refreshes.
                                    errorMessage = "Server Data Error";
                                }
                            } catch (IOException e) {
                                // A body that cannot be read leaves the message empty and b true,
                                // so a 401 still triggers a refresh.
                                e.printStackTrace();
                            } catch (JsonSyntaxException e) {
                                // Malformed JSON ends here through onDownloadFailure rather than
                                // onCheckSumFailed, and without a refresh attempt.
                                e.printStackTrace();
                                DownloadManager.this.mListener.onDownloadFailure(-1, "Server error");
                                return;
                            } catch (NullPointerException e) {
                                // Reached when errorBody() is null, or when Gson returns null for
                                // an empty body and has() is then called on it. The message stays
                                // empty and handling goes on to the refresh check.
                                e.printStackTrace();
                            }
                            // On a 401 a new token is fetched. Success re-runs the whole check,
                            // including onCheckSumStart; failure reports the message built above
                            // rather than the refresh error.
                            if (DownloadManager.this.handleResponseError(response.code(), call.request().url().toString(), errorMessage, b)) {
                                final String finalErrorMessage = errorMessage;
                                new RefreshToken(context)
                                        .setApiListener(new BasicApiListener() {
                                            @Override
                                            public void onApiSuccess() {
                                                // The retry reads the stored hash again, and it is
                                                // unchanged, because the error branch never writes
                                                // it.
                                                startZipChecksum(context, jsonName);
                                            }

                                            @Override
                                            public void onApiFailure(String error) {
                                                mListener.onCheckSumFailed(finalErrorMessage);
                                            }
                                        });
                            } else {
                                // Non-401 errors, and 401s whose body carries "desc", end here
                                // with the built message, for example "404: " followed by the
                                // server's text.
                                mListener.onCheckSumFailed(errorMessage);
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<DsaChecksumInfo> call, Throwable t) {
                        Log.d("DOWNLOAD_MANAGER", "onFailure: " + t.getCause() + " " + t.getMessage());
                        // A transport failure, such as no network, is reported as
                        // onCheckSumFinish(false), the same signal as a changed hash, and not
                        // through onCheckSumFailed.
                        mListener.onCheckSumFinish(false);
                    }
                });
    }

    /**
     * Downloads the lesson archive whose URL startZipChecksum stored and saves it as lessonName +
     * ".zip" under saveLocation. lessonName has to be the name startZipChecksum used as jsonName,
     * because failures blank the hash under lessonName + "-sha1". Progress, finish and failure all
     * go to mListener, and writeFile sends onDownloadFinish once the file is written.
     */
    public void startDownloadRetrofit(final Context context, final String fileName, final String saveLocation, final String lessonName) {
        final TinyDB tinyDB = new TinyDB(context);
        final String saveFileNameWithExtension = lessonName + ".zip";
        // Written through the literal that equals DOWNLOAD_LESSON_ZIP.
        setWhatToDownload("download_lesson_zip");

        ConnectionInterface connectionInterface = new ConnectionBuilder(DSAPreferences.getServer(context))
                .initConnection(ConnectionInterface.class, new ProgressListener() {
                    @Override
                    public void update(long bytesRead, long contentLength, boolean done) {

                        // When done is true the method returns without reporting, so the final
                        // update never reaches the listener from here; writeFile's finish call
                        // marks completion instead.
                        if (done) {
                            return;
                        }
                        // The product is taken in long before the cast, which keeps large files
                        // from overflowing int: 100 × 30,000,000 bytes is 3,000,000,000, above the
                        // int range. For 2,500,000 of 10,000,000 bytes the result is 25.
                        int currentProgress = (int) ((100 * bytesRead) / contentLength);
                        mListener.onDownloadProgress(bytesRead, contentLength, currentProgress);
                    }
                });
        // getCurrentUrlDownloadZip returns an empty string until startZipChecksum has stored a
        // URL, so this call depends on that check having finished first.
        Call<ResponseBody> responseBodyCall = connectionInterface.getZipFileJCT(DSAPreferences.getToken(context),
                getCurrentUrlDownloadZip());

        responseBodyCall.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                // Stored before the success test so that writeFile, which reads the field when it
                // fires onDownloadFinish, passes this response's code and message.
                downloadResponse = new String[]{String.valueOf(response.code()), response.message()};
                if (response.isSuccessful()) {
                    Log.d("response", "code: " + response.code() + " | message: " + response.message() + " | body: " + response.body().contentLength());

                    // writeFile with withCallback true fires mListener.onDownloadFinish itself for
                    // a .zip name, so only a failed write is reported here. Blanking the saved
                    // hash makes the next startZipChecksum see a change and download again.
                    if (!writeFile(response.body(), saveLocation, saveFileNameWithExtension, true)) {
                        tinyDB.putString(lessonName + "-sha1", "");
                        mListener.onDownloadFailure(-1, context.getString(R.string.fetching_data_failed));
                    }
                } else {
                    String errorMessage = "";
                    // Blanked before parsing, so every error outcome below, the refresh path
                    // included, leaves the lesson marked for a new download.
                    tinyDB.putString(lessonName + "-sha1", "");
                    try {
                        String responseBody = response.errorBody().string();
                        Log.d("DOWNLOAD", "responseBody: " + responseBody);
                        JsonObject jsonObject = new Gson().fromJson(responseBody, JsonObject.class);
                        // Only the "error" field is read. A body without it throws
                        // NullPointerException on get(...).getAsString(), and the message stays
                        // empty.
                        errorMessage = response.code() + ": " + jsonObject.get("error").getAsString();
                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (JsonSyntaxException e) {
                        e.printStackTrace();
                        // Malformed JSON ends the handling without a refresh; the hash was already
                        // blanked above.
                        mListener.onDownloadFailure(-1, "Server error");
                        return;
                    } catch (NullPointerException e) {
                        e.printStackTrace();
                    }
                    // A 401 triggers a refresh. On success the download starts over with the same
                    // arguments and reads the stored zip URL again.
                    if (handleResponseError(response.code(), call.request().url().toString(), errorMessage, true)) {
                        final String finalErrorMessage = errorMessage;
                        new RefreshToken(context).setApiListener(new BasicApiListener() {
                            @Override
                            public void onApiSuccess() {
                                startDownloadRetrofit(context, fileName, saveLocation, lessonName);
                            }

                            @Override
                            public void onApiFailure(String errorMessage) {
                                // A failed refresh reports the original download error with its
                                // status code, not the refresh error.
                                mListener.onDownloadFailure(response.code(), finalErrorMessage);
                            }
                        });
                    } else {
                        // Any other status is reported with its code and the message parsed above,
                        // which may be empty.
                        mListener.onDownloadFailure(response.code(), errorMessage);
                    }
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // Transport failures clear the saved hash too, for the same reason as a failed
                // write.
                tinyDB.putString(lessonName + "-sha1", "");
                mListener.onDownloadFailure(-1, context.getString(R.string.connection_failed));
            }
        });

        // Sent after enqueue. On Android, Retrofit posts onResponse and onFailure to the main
        // thread, so when this method runs there, onDownloadStart reaches the listener before
        // either of them.
        mListener.onDownloadStart();
    }

    /**
     * Downloads a file from urlDownload into destinationFolder/fileName and reports to
     * downloadApkListener. writeFile sends onDownloadApkFinish only when fileName is
     * "nsa_new_version.apk", ignoring case; any other name makes it call
     * mListener.onDownloadFinish instead. The call is kept in apkCall so cancelDownloadApk can
     * stop it.
     */
    public void startDownloadApk(final Context context, final String fileName, final String urlDownload, final String destinationFolder) {

        ConnectionInterface connectionInterface = new ConnectionBuilder(DSAPreferences.getServer(context))
                .initConnection(ConnectionInterface.class, new ProgressListener() {
                    @Override
                    public void update(long bytesRead, long contentLength, boolean done) {
                        if (done) {
                            return;
                        }
                        // Same long-before-int percentage as in startDownloadRetrofit, reported to
                        // downloadApkListener.
                        int currentProgress = (int) ((100 * bytesRead) / contentLength);
                        downloadApkListener.onDownloadApkProgress(bytesRead, contentLength, currentProgress);
                    }
                });
        // Assigned before enqueue, so cancelDownloadApk can reach the call as soon as this method
        // returns; a refresh retry replaces it with the new call.
        apkCall = connectionInterface.downloadApk(DSAPreferences.getToken(context), urlDownload);

        apkCall.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response.isSuccessful()) {
                    // Success is reported from inside writeFile. Only a failed write is reported
                    // here, together with the URL that was requested.
                    if (!writeFile(response.body(), destinationFolder, fileName, true)) {
                        downloadApkListener.onDownloadApkFailure(context.getString(R.string.fetching_data_failed), urlDownload);
                    }
                } else {
                    String errorMessage = "";
                    try {
                        String responseBody = response.errorBody().string();
                        Log.d("DOWNLOAD", "responseBody: " + responseBody);
                        JsonObject jsonObject = new Gson().fromJson(responseBody, JsonObject.class);
                        // Only the "error" field of the JSON body is used; without it the message
                        // stays empty.
                        errorMessage = response.code() + ": " + jsonObject.get("error").getAsString();
                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (JsonSyntaxException e) {
                        e.printStackTrace();
                        // Malformed JSON is reported as "Server error" with no refresh.
                        downloadApkListener.onDownloadApkFailure("Server error", urlDownload);
                        return;
                    } catch (NullPointerException e) {
                        e.printStackTrace();
                    }

                    // On a 401 the token is refreshed and the whole download restarted with the
                    // same file name, URL and folder.
                    if (handleResponseError(response.code(), call.request().url().toString(), errorMessage, true)) {
                        final String finalErrorMessage = errorMessage;
                        new RefreshToken(context).setApiListener(new BasicApiListener() {
                            @Override
                            public void onApiSuccess() {
                                startDownloadApk(context, fileName, urlDownload, destinationFolder);
                            }

                            @Override
                            public void onApiFailure(String errorMessage) {
                                // A failed refresh reports the original error text, not the
                                // refresh error.
                                downloadApkListener.onDownloadApkFailure(finalErrorMessage, urlDownload);
                            }
                        });
                    } else {
                        downloadApkListener.onDownloadApkFailure(errorMessage, urlDownload);
                    }
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // Retrofit reports a cancelled call through onFailure, so isCanceled() tells a
                // cancelDownloadApk apart from a real transport failure.
                if (apkCall.isCanceled()) {
                    downloadApkListener.onDownloadApkCancel();
                } else {
                    downloadApkListener.onDownloadApkFailure(context.getString(R.string.connection_failed), urlDownload);
                }
            }
        });

        // Sent right after enqueue, as in startDownloadRetrofit.
        downloadApkListener.onDownloadApkStart();
    }

    /**
     * apkCall is null until startDownloadApk has run, so this must come after it. A cancel reaches
     * the listener as onDownloadApkCancel through the onFailure branch above.
     */
    public void cancelDownloadApk() {
        apkCall.cancel();
    }

    /**
     * The certificate counterpart of startDownloadApk, with the same endpoint, progress, refresh
     * and cancel handling, reporting to downloadCertificateListener. writeFile routes the finish
     * to that listener only when fileName equals Constant.CERTIFICATE, ignoring case.
     */
    public void downloadCertificate(final Context context, final String fileName, final String urlDownload, final String destinationFolder) {

        ConnectionInterface connectionInterface = new ConnectionBuilder(DSAPreferences.getServer(context))
                .initConnection(ConnectionInterface.class, (bytesRead, contentLength, done) -> {
                    if (done) {
                        return;
                    }
                    int currentProgress = (int) ((100 * bytesRead) / contentLength);
                    downloadCertificateListener.onDownloadCertificateProgress(bytesRead, contentLength, currentProgress);
                });
        // The request goes through downloadApk, the same endpoint the APK download uses, with this
        // URL.
        certificationCall = connectionInterface.downloadApk(DSAPreferences.getToken(context), urlDownload);

        certificationCall.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response.isSuccessful()) {
                    if (!writeFile(response.body(), destinationFolder, fileName, true)) {
                        // Only a failed write is reported here; a successful one is reported from
                        // writeFile.
                        downloadCertificateListener.onDownloadCertificateFailure(context.getString(R.string.fetching_data_failed), urlDownload);
                    }
                } else {
                    String errorMessage = "";
                    try {
                        String responseBody = response.errorBody().string();
                        Log.d("DOWNLOAD", "responseBody: " + responseBody);
                        JsonObject jsonObject = new Gson().fromJson(responseBody, JsonObject.class);
                        errorMessage = response.code() + ": " + jsonObject.get("error").getAsString();
                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (JsonSyntaxException e) {
                        e.printStackTrace();
                        // Malformed JSON is reported as "Server error" and skips the refresh.
                        downloadCertificateListener.onDownloadCertificateFailure("Server error", urlDownload);
                        return;
                    } catch (NullPointerException e) {
                        e.printStackTrace();
                    }

                    // A 401 refreshes the token and restarts the certificate download with the
                    // same arguments.
                    if (handleResponseError(response.code(), call.request().url().toString(), errorMessage, true)) {
                        final String finalErrorMessage = errorMessage;
                        new RefreshToken(context).setApiListener(new BasicApiListener() {
                            @Override
                            public void onApiSuccess() {
                                downloadCertificate(context, fileName, urlDownload, destinationFolder);
                            }

                            @Override
                            public void onApiFailure(String errorMessage) {
                                // A failed refresh reports the error text built above.
                                downloadCertificateListener.onDownloadCertificateFailure(finalErrorMessage, urlDownload);
                            }
                        });
                    } else {
                        downloadCertificateListener.onDownloadCertificateFailure(errorMessage, urlDownload);
                    }
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // As in startDownloadApk, isCanceled() separates a cancelDownloadCertificate from
                // a network error.
                if (certificationCall.isCanceled()) {
                    downloadCertificateListener.onDownloadCertificateCancel();
                } else {
                    downloadCertificateListener.onDownloadCertificateFailure(context.getString(R.string.connection_failed), urlDownload);
                }
            }
        });

        // Sent right after enqueue, so with main-thread callbacks it precedes the outcome.
        downloadCertificateListener.onDownloadCertificateStart();
    }

    /**
     * Needs downloadCertificate(Context, String, String, String) to have run first, since
     * certificationCall is null before that.
     */
    public void cancelDownloadCertificate() {
        certificationCall.cancel();
    }

    /**
     * Decides whether a failed response should trigger a token refresh. Only responseCode and
     * addAutomatically affect the result: (401, true) gives true, while (401, false) and (403,
     * true) give false.
     */
    private boolean handleResponseError(int responseCode, String failedUrl, String errorMessage, boolean addAutomatically) {
        Log.d("response_code ", String.valueOf(responseCode));
        if (addAutomatically) {
            // only an unauthorized response is retried after a token refresh
            if (responseCode != 401) {
                return false;
            } else {
                return true;
            }
        } else {
            return false;
        }
    }

    /**
     * Builds a user-facing error text from a status code. Known codes get a fixed phrase: 404 with
     * message "gone" and URL u gives "(404) File not found in : u. gone". A 500 drops the message
     * entirely, and any other code, 401 included, falls to the default that names the URL.
     */
    private String getErrorMessage(int responseCode, String errorMessage, String failedUrl) {
        String message = "";
        switch (responseCode) {
            case 403:
                message = "(" + responseCode + ") Unauthorized access. " + errorMessage;
                break;
            case 404:
                message = "(" + responseCode + ") File not found in : " + failedUrl + ". " + errorMessage;
                break;
            case 408:
                message = "(" + responseCode + ") Client timeout. " + errorMessage;
                break;
            case 504:
                message = "(" + responseCode + ") Gateway timeout. " + errorMessage;
                break;
            case 400:
                message = "(" + responseCode + ") Bad request. " + errorMessage;
                break;
            case 500:
                message = "(" + responseCode + ") Internal Server Error";
                break;
            default:
                message = "(" + responseCode + ") Can not download file with address : " + failedUrl + ". " + errorMessage;
                break;
        }

        return message;
    }

    /**
     * Checks whether the DSA flow file changed, comparing the server hash with the one stored
     * under "savedDsaFlowChecksum". A mismatch saves the new hash and URL and reports
     * onCheckSumFinish(false), leaving the download to startDownloadDsaFlow given
     * getCurrentUrlDownloadDsaFlow(); a match reports true. Error responses go to
     * onDownloadFailure, not onCheckSumFailed.
     */
    public void startDsaFlowChecksum(Context context) {
        Log.d("DOWNLOAD", "startDsaFlowChecksum is started");
        mListener.onCheckSumStart();
        setWhatToCheckSum("checksum_dsa_flow");
        TinyDB tinyDB = new TinyDB(context);
        String sha1 = tinyDB.getString("savedDsaFlowChecksum");
        Call<DsaFlowChecksum> call = new ConnectionBuilder(DSAPreferences.getServer(context))
                .initConnectionApiContent(ConnectionInterface.class)
                .checksumDsaFlow(DSAPreferences.getToken(context));
        // request() only builds the OkHttp request so its URL can be logged; nothing is sent until
        // enqueue.
        Log.d("XXXURL", "startDsaFlowChecksum - url: " + call.request().url());
        call.enqueue(new Callback<DsaFlowChecksum>() {
            @Override
            public void onResponse(Call<DsaFlowChecksum> call, Response<DsaFlowChecksum> response) {
                Log.d("DOWNLOAD", "onResponse: " + response.code() + " -- " + response.message());
                if (response.isSuccessful()) {
                    // Worked case: a stored "" against server hash h is a mismatch, so h and the
                    // URL are saved. A later run with h stored and h served reports identical.
                    if (!sha1.equals(response.body().getSha1())) {
                        Log.d("DOWNLOAD", "checksum is not identical. Commencing download DSA Flow");
                        // Saved before any download; startDownloadDsaFlow blanks it again on any
                        // failure.
                        tinyDB.putString("savedDsaFlowChecksum", response.body().getSha1());
                        setCurrentUrlDownloadDsaFlow(response.body().getDownloadUrl());
                        Log.d("URLDownload", "download_url: " + response.body().getDownloadUrl());
                        mListener.onCheckSumFinish(false);
                    } else {
                        Log.d("DOWNLOAD", "checksum is identical.");
                        // The URL field is left as it was, since no download should follow.
                        mListener.onCheckSumFinish(true);
                    }
                } else {
                    String errorMessage = "";
                    try {
                        String responseBody = response.errorBody().string();
                        Log.d("DOWNLOAD", "responseBody: " + responseBody);
                        // A body without "error" gives the fixed "Server Data Error".
                        JsonObject jsonObject = new Gson().fromJson(responseBody, JsonObject.class);
                        if (jsonObject.has("error"))
                            errorMessage = response.code() + ": " + jsonObject.get("error").getAsString();
                        else
                            errorMessage = "Server Data Error";
                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (JsonSyntaxException e) {
                        e.printStackTrace();
                        // Malformed JSON skips the refresh and reports code -1.
                        mListener.onDownloadFailure(-1, "Server error");
                        return;
                    } catch (NullPointerException e) {
                        // An empty body parses to null and has() then throws; the message stays
                        // empty and a 401 still refreshes.
                        e.printStackTrace();
                    } catch (UnsupportedOperationException e) {
                        // getAsString throws UnsupportedOperationException when "error" is JSON
                        // null or an object, so that case is reported as a server error and
                        // returns without a refresh.
                        e.printStackTrace();
                        mListener.onDownloadFailure(-1, "Server error");
                        return;
                    }
                    // A 401 refreshes and re-runs the check, which reports onCheckSumStart again.
                    if (handleResponseError(response.code(), call.request().url().toString(), errorMessage, true)) {
                        final String finalErrorMessage = errorMessage;
                        new RefreshToken(context).setApiListener(new BasicApiListener() {
                            @Override
                            public void onApiSuccess() {
                                startDsaFlowChecksum(context);
                            }

                            @Override
                            public void onApiFailure(String errorMessage) {
                                // A failed refresh reports the original status and message.
                                mListener.onDownloadFailure(response.code(), finalErrorMessage);
                            }
                        });
                    } else {
                        mListener.onDownloadFailure(response.code(), errorMessage);
                    }
                }
            }

            @Override
            public void onFailure(Call<DsaFlowChecksum> call, Throwable t) {
                // Transport failures are reported with code -1.
                mListener.onDownloadFailure(-1, context.getString(R.string.connection_failed));
            }
        });
    }

    /**
     * Fetches the list of DSA flows and stores it in DSAPreferences. Nothing is compared, so each
     * successful response ends in onCheckSumFinish(true). Errors go to onDownloadFailure, with a
     * token refresh on 401.
     */
    public void startDsaFlowListChecksum(Context context) {
        Log.d("DOWNLOAD", "startDsaFlowListChecksum is started");
        mListener.onCheckSumStart();
        setWhatToCheckSum("checksum_dsa_flow_list");
        new ConnectionBuilder(DSAPreferences.getServer(context))
                .initConnectionApiContent(ConnectionInterface.class)
                .checksumDsaFlowList(DSAPreferences.getToken(context))
                .enqueue(new Callback<DsaFlowListChecksum>() {
                    @Override
                    public void onResponse(Call<DsaFlowListChecksum> call, Response<DsaFlowListChecksum> response) {
                        Log.d("DOWNLOAD", "onResponse: " + response.code() + " -- " + response.message());
                        if (response.isSuccessful()) {
                            Log.d("DOWNLOAD", "checksum is success.");
                            // The list is stored before the listener hears about it, so the
                            // listener can read it straight back from DSAPreferences.
                            DSAPreferences.getInstance(context).setListOfDSAFlow(context, response.body().list);
                            mListener.onCheckSumFinish(true);
                        } else {
                            String errorMessage = "";
                            try {
                                String responseBody = response.errorBody().string();
                                Log.d("DOWNLOAD", "responseBody: " + responseBody);
                                JsonObject jsonObject = new Gson().fromJson(responseBody, JsonObject.class);
                                if (jsonObject.has("error"))
                                    errorMessage = response.code() + ": " + jsonObject.get("error").getAsString();
                                else
                                    errorMessage = "Server Data Error";
                            } catch (IOException e) {
                                e.printStackTrace();
                            } catch (JsonSyntaxException e) {
                                e.printStackTrace();
                                // Malformed JSON is reported with code -1 and no refresh.
                                mListener.onDownloadFailure(-1, "Server error");
                                return;
                            } catch (NullPointerException e) {
                                e.printStackTrace();
                            }
                            if (handleResponseError(response.code(), call.request().url().toString(), errorMessage, true)) {
                                final String finalErrorMessage = errorMessage;
                                new RefreshToken(context).setApiListener(new BasicApiListener() {
                                    @Override
                                    public void onApiSuccess() {
                                        // After a new token the list request is sent again from
                                        // the start.
                                        startDsaFlowListChecksum(context);
                                    }

                                    @Override
                                    public void onApiFailure(String errorMessage) {
                                        mListener.onDownloadFailure(response.code(), finalErrorMessage);
                                    }
                                });
                            } else {
                                mListener.onDownloadFailure(response.code(), errorMessage);
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<DsaFlowListChecksum> call, Throwable t) {
                        // Transport failures are reported with code -1 and the connection_failed
                        // string.
                        mListener.onDownloadFailure(-1, context.getString(R.string.connection_failed));
                    }
                });
    }

    /**
     * Downloads the DSA flow file from urlDownload into FileManager.getDownloadFolder(context) as
     * DSAFlow.json. writeFile runs without its callback, so this method reports onDownloadFinish
     * itself, after the file is written. Any failure blanks "savedDsaFlowChecksum" so the next
     * startDsaFlowChecksum reports a change.
     */
    public void startDownloadDsaFlow(final String urlDownload, final Context context) {
        // Reported first, before the request is built, and again on each refresh retry.
        mListener.onDownloadStart();
        setWhatToDownload("download_dsa_flow");
        final TinyDB tinyDB = new TinyDB(context);
        Log.d("DOWNLOAD MANAGER", "startDownloadDsaFlow is started");
        new ConnectionBuilder(DSAPreferences.getServer(context)).initConnection(ConnectionInterface.class)
                .getDsaFile(DSAPreferences.getToken(context), urlDownload)
                .enqueue(new Callback<ResponseBody>() {
                    @Override
                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                        if (response.isSuccessful()) {
                            Log.d("DOWNLOAD MANAGER", "Download DSA Flow is success");
                            // Set before the write so onDownloadFinish below receives this
                            // response's code and message.
                            downloadResponse = new String[]{String.valueOf(response.code()), response.message()};
                            Log.d("XXXTOAST", "onResponse: " + new Gson().toJson(downloadResponse));
                            // DSAFlow.json is overwritten in place, since FileOutputStream
                            // truncates an existing file.
                            if (writeFile(response.body(), FileManager.getDownloadFolder(context), "DSAFlow.json", false)) {
                                mListener.onDownloadFinish(downloadResponse);
                            } else {
                                // A failed write clears the saved hash, so the partial or missing
                                // file is fetched again after the next check.
                                tinyDB.putString("savedDsaFlowChecksum", "");
                                mListener.onDownloadFailure(-1, context.getString(R.string.fetching_data_failed));
                            }
                        } else {
                            // Blanked before the error is parsed, so all error paths below leave
                            // the flow marked as changed.
                            tinyDB.putString("savedDsaFlowChecksum", "");
                            String errorMessage = "";
                            try {
                                String responseBody = response.errorBody().string();
                                Log.d("DOWNLOAD", "responseBody: " + responseBody);
                                JsonObject jsonObject = new Gson().fromJson(responseBody, JsonObject.class);
                                errorMessage = response.code() + ": " + jsonObject.get("error").getAsString();
                            } catch (IOException e) {
                                e.printStackTrace();
                            } catch (JsonSyntaxException e) {
                                e.printStackTrace();
                                // Malformed JSON reports code -1 and skips the refresh; the hash
                                // is already blank.
                                mListener.onDownloadFailure(-1, "Server error");
                                return;
                            } catch (NullPointerException e) {
                                e.printStackTrace();
                            }
                            if (handleResponseError(response.code(), call.request().url().toString(), errorMessage, true)) {
                                final String finalErrorMessage = errorMessage;
                                new RefreshToken(context).setApiListener(new BasicApiListener() {
                                    @Override
                                    public void onApiSuccess() {
                                        // A successful refresh restarts the download, sending
                                        // onDownloadStart again.
                                        startDownloadDsaFlow(urlDownload, context);
                                    }

                                    @Override
                                    public void onApiFailure(String errorMessage) {
                                        mListener.onDownloadFailure(response.code(), finalErrorMessage);
                                    }
                                });
                            } else {
                                mListener.onDownloadFailure(response.code(), errorMessage);
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                        // A transport failure also blanks the hash and reports code -1.
                        tinyDB.putString("savedDsaFlowChecksum", "");
                        mListener.onDownloadFailure(-1, context.getString(R.string.connection_failed));
                    }
                });
    }

    /**
     * Compares the DSA rule file's server hash with "savedDsaRuleChecksum". A mismatch stores the
     * URL and the new hash and reports onCheckSumFinish(false); a match records the response in
     * downloadResponse and reports true. Unlike the flow check, error responses go to
     * onCheckSumFailed, and only bodies without "desc" lead to a refresh.
     */
    public void startDsaRuleChecksum(Context context) {
        Log.d("DOWNLOAD MANAGER", "startDsaRuleChecksum is started");
        mListener.onCheckSumStart();
        setWhatToCheckSum("checksum_dsa_rule");
        final TinyDB tinyDB = new TinyDB(context);
        // Captured before the request, as in startZipChecksum.
        final String oldChecksum = tinyDB.getString("savedDsaRuleChecksum");
        Call<DsaChecksumInfo> call = new ConnectionBuilder(DSAPreferences.getServer(context))
                .initConnectionApiContent(ConnectionInterface.class)
                .checksumDsaRule(DSAPreferences.getToken(context));
        Log.d("XXXURL","startDsaRuleChecksum - url: " + call.request().url());
        call.enqueue(new Callback<DsaChecksumInfo>() {
            @Override
            public void onResponse(Call<DsaChecksumInfo> call, Response<DsaChecksumInfo> response) {
                Log.d("DOWNLOAD MANAGER", "onResponse: " + response.code() + " -- " + response.message());
                if (response.isSuccessful()) {
                    if (!oldChecksum.equals(response.body().getSha1())) {
                        Log.d("DOWNLOAD MANAGER", "checksum is not identical. Commencing download DSA Rule");
                        // Stored for the caller to pass to startDownloadDsaRule through
                        // getCurrentUrlDownloadDsaRule.
                        setCurrentUrlDownloadDsaRule(response.body().getDownloadUrl());
                        tinyDB.putString("savedDsaRuleChecksum", response.body().getSha1());
                        mListener.onCheckSumFinish(false);
                    } else {
                        Log.d("DOWNLOAD MANAGER", "checksum is identical.");
                        downloadResponse = new String[] {String.valueOf(response.code()), response.message()};
                        mListener.onCheckSumFinish(true);
                    }
                } else {
                    String errorMessage = "";
                    // isAuthError becomes addAutomatically. It is set when the body lacks "desc"
                    // or could not be read, so a 401 then triggers a refresh, while a 401 whose
                    // body has "desc" is reported directly.
                    boolean isAuthError = false;
                    try {
                        String responseBody = response.errorBody().string();
                        Log.d("DOWNLOAD", "responseBody: " + responseBody);
                        Gson gson = new Gson();
                        JsonObject json = gson.fromJson(responseBody, JsonObject.class);
                        // Worked case: a 401 with {"error":"e"} gives "401: e" and isAuthError
                        // true, so a refresh follows. A 401 with {"desc":"d"} gives "401: d" and
                        // goes to onCheckSumFailed without a refresh.
                        if (!json.has("desc")) {
                            if (json.has("error")) {
                                errorMessage = response.code() + ": " + json.get("error").getAsString();
                            } else {
                                errorMessage = "Server Data Error";
                            }
                            isAuthError = true;
                        } else {
                            errorMessage = response.code() + ": " + json.get("desc").getAsString();
                        }
                    } catch(IOException ie){
                        ie.printStackTrace();
                        // An unreadable body leaves the message empty but still allows a refresh
                        // on 401.
                        isAuthError = true;
                    } catch (JsonSyntaxException jse) {
                        jse.printStackTrace();
                        // JSON that does not parse goes to onDownloadFailure and skips both the
                        // refresh and onCheckSumFailed.
                        mListener.onDownloadFailure(-1, "Server error");
                        return;
                    } catch (NullPointerException ne) {
                        ne.printStackTrace();
                        // An empty body parses to null and json.has throws here; as with an
                        // unreadable body, a 401 can still refresh.
                        isAuthError = true;
                    }
                    boolean isReauthenticate = handleResponseError(response.code(), call.request().url().toString(), errorMessage, isAuthError);
                    Log.d("DOWNLOAD", "isReauthenticate = " + isReauthenticate);
                    if (isReauthenticate) {
                        final String finalErrorMessage = errorMessage;
                        new RefreshToken(context)
                                .setApiListener(new BasicApiListener() {
                                    @Override
                                    public void onApiSuccess() {
                                        // A successful refresh repeats the whole check, including
                                        // onCheckSumStart.
                                        startDsaRuleChecksum(context);
                                    }

                                    @Override
                                    public void onApiFailure(String errorMessage) {
                                        // A failed refresh reports the error built from the first
                                        // response.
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
                // A transport failure is reported through onDownloadFailure(-1, ...), although the
                // other outcomes of this check use the checksum callbacks.
                mListener.onDownloadFailure(-1, context.getString(R.string.connection_failed));
            }
        });
    }

    /**
     * Downloads the DSA rule file into the download folder as DSARule.json and reports finish or
     * failure to mListener. No onDownloadStart is sent here, unlike startDownloadDsaFlow. Every
     * failure blanks "savedDsaRuleChecksum" so the next startDsaRuleChecksum reports a change.
     */
    public void startDownloadDsaRule(final String urlDownload, final Context context) {
        final TinyDB tinyDb = new TinyDB(context);
        setWhatToDownload("download_dsa_rule");
        Log.d("DOWNLOAD MANAGER", "startDownloadDsaRule is started");
        Call<ResponseBody> call = new ConnectionBuilder(DSAPreferences.getServer(context))
                .initConnection(ConnectionInterface.class)
                .getDsaFile(DSAPreferences.getToken(context), urlDownload);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response.isSuccessful()) {
                    Log.d("DOWNLOAD MANAGER", "Download DSA Rule is success");
                    downloadResponse = new String[] {String.valueOf(response.code()), response.message()};
                    // writeFile runs without its callback, so the finish is reported here, only
                    // after the write has succeeded.
                    if (writeFile(response.body(), FileManager.getDownloadFolder(context), "DSARule.json", false)) {
                        mListener.onDownloadFinish(downloadResponse);
                    } else {
                        // A failed write clears the saved hash so the rule is fetched again after
                        // the next check.
                        tinyDb.putString("savedDsaRuleChecksum", "");
                        mListener.onDownloadFailure(-1, context.getString(R.string.fetching_data_failed));
                    }
                } else {
                    // Blanked before parsing, so each error path below leaves the rule marked as
                    // changed.
                    tinyDb.putString("savedDsaRuleChecksum", "");
                    String errorMessage = "";
                    try {
                        String responseBody = response.errorBody().string();
                        Log.d("DOWNLOAD", "responseBody: " + responseBody);
                        Gson gson = new Gson();
                        JsonObject json = gson.fromJson(responseBody, JsonObject.class);
                        errorMessage = response.code() + ": " + json.get("error").getAsString();
                    } catch(IOException ie){
                        ie.printStackTrace();
                    } catch (JsonSyntaxException jse) {
                        jse.printStackTrace();
                        // Malformed JSON reports code -1 without a refresh.
                        mListener.onDownloadFailure(-1, "Server error");
                        return;
                    } catch (NullPointerException ne) {
                        ne.printStackTrace();
                    }
                    //retry download
                    boolean isReauthenticate = handleResponseError(response.code(), call.request().url().toString(), errorMessage, true);
                    // Only a 401 leads here; a successful refresh repeats the download with the
                    // same URL.
                    if (isReauthenticate) {
                        final String finalErrorMessage = errorMessage;
                        new RefreshToken(context)
                                .setApiListener(new BasicApiListener() {
                                    @Override
                                    public void onApiSuccess() {
                                        startDownloadDsaRule(urlDownload, context);
                                    }

                                    @Override
                                    public void onApiFailure(String errorMessage) {
                                        // A failed refresh reports the original code and message.
                                        mListener.onDownloadFailure(response.code(), finalErrorMessage);
                                    }
                                });
                    } else {
                        mListener.onDownloadFailure(response.code(), errorMessage);
                    }
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // Transport failures blank the hash as well and report code -1.
                tinyDb.putString("savedDsaRuleChecksum", "");
                mListener.onDownloadFailure(-1, context.getString(R.string.connection_failed));
            }
        });
    }

    /**
     * Checks one study path file and downloads it at once when it changed, reporting only to
     * studyPathDownloadListener. The hash is stored under the study path name itself, with no
     * suffix, and the same name becomes the file name in the download folder. An unchanged file
     * reports onStudyPathDownloadFinish straight away.
     */
    public void startStudyPathChecksum(final Context context, final String studyPathName) {

        Log.d("DOWNLOAD MANAGER", "startStudyPathChecksum is started: " + studyPathName);
        // Sent once per call, so a refresh retry sends it again.
        studyPathDownloadListener.onStudyPathDownloadStart();
        // checksum study path
        final TinyDB tinyDB = new TinyDB(context);
        // The TinyDB key is the study path name itself; checkStudyPathChecksum and both study path
        // downloads use the same key.
        final String oldChecksum = tinyDB.getString(studyPathName);
        new ConnectionBuilder(DSAPreferences.getServer(context))
                .initConnectionApiContent(ConnectionInterface.class)
                .checksumStudyPath(DSAPreferences.getToken(context), studyPathName)
                .enqueue(new Callback<DsaChecksumInfo>() {
                    @Override
                    public void onResponse(Call<DsaChecksumInfo> call, Response<DsaChecksumInfo> response) {
                        Log.d("DOWNLOAD MANAGER", "onResponse: " + response.code() + " -- " + response.message());
                        if (response.isSuccessful()) {
                            if (!oldChecksum.equals(response.body().getSha1())) {
                                Log.d("DOWNLOAD MANAGER", "checksum is not identical. Downloading study path file: " + studyPathName);
                                // The download is enqueued before the new hash is saved. Its
                                // callback is delivered later, so the hash is already saved by the
                                // time a failed download blanks it.
                                startDownloadStudyPath(context, response.body().getDownloadUrl(), studyPathName);
                                tinyDB.putString(studyPathName, response.body().getSha1());
                            } else {
                                Log.d("DOWNLOAD MANAGER", "checksum is identical.");
                                // The unchanged case reports the same finish callback a completed
                                // download uses, so the listener handles both alike.
                                studyPathDownloadListener.onStudyPathDownloadFinish(studyPathName);
                            }
                        } else {
                            String errorMessage = "";
                            try {
                                String responseBody = response.errorBody().string();
                                Log.d("DOWNLOAD", "responseBody: " + responseBody);
                                Log.d("DOWNLOAD", "response: " + response.raw());
                                Gson gson = new Gson();
                                JsonObject json = gson.fromJson(responseBody, JsonObject.class);
                                // The message is built from the Response's own string form plus
                                // the "error" field, and the failure callbacks below put
                                // response.code() in front of it.
                                errorMessage = response + ": " + json.get("error").getAsString();
                            } catch(IOException ie){
                                ie.printStackTrace();
                            } catch (JsonSyntaxException jse) {
                                jse.printStackTrace();
                                // This branch reports through studyPathDownloadListener like the
                                // rest of this method.
                                studyPathDownloadListener.onStudyPathDownloadFailure("Server error");
                                return;
                            } catch (NullPointerException e) {
                                e.printStackTrace();
                            }
                            // Only a 401 refreshes; a successful refresh re-runs the check with
                            // the same name.
                            boolean isReauthenticate = handleResponseError(response.code(), call.request().url().toString(), errorMessage, true);
                            if (isReauthenticate) {
                                final String finalErrorMessage = errorMessage;
                                new RefreshToken(context)
                                        .setApiListener(new BasicApiListener() {
                                            @Override
                                            public void onApiSuccess() {
                                                startStudyPathChecksum(context, studyPathName);
                                            }

                                            @Override
                                            public void onApiFailure(String errorMessage) {
                                                studyPathDownloadListener.onStudyPathDownloadFailure(response.code() + ": " + finalErrorMessage);
                                            }
                                        });
                            } else {
                                // Non-401 errors are reported with the status code in front of the
                                // built message.
                                studyPathDownloadListener.onStudyPathDownloadFailure(response.code() + ": " + errorMessage);
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<DsaChecksumInfo> call, Throwable t) {
                        // A transport failure reports connection_failed without touching the
                        // stored hash.
                        studyPathDownloadListener.onStudyPathDownloadFailure(context.getString(R.string.connection_failed));
                    }
                });
    }

    /**
     * A variant that only checks. It stores the URL and reports through mListener's checksum
     * callbacks, leaving the download to the caller (downloadStudyPath).
     */
    public void checkStudyPathChecksum(final Context context, final String studyPathName) {

        Log.d("DOWNLOAD MANAGER", "checkStudyPathChecksum is started: " + studyPathName);
        // Unlike startStudyPathChecksum, this variant reports through mListener, so it needs a
        // constructor that sets it.
        mListener.onCheckSumStart();
        setWhatToCheckSum("checksum_study_path");
        // checksum study path
        final TinyDB tinyDB = new TinyDB(context);
        // Same key as startStudyPathChecksum: the study path name itself.
        final String oldChecksum = tinyDB.getString(studyPathName);
        new ConnectionBuilder(DSAPreferences.getServer(context))
                .initConnectionApiContent(ConnectionInterface.class)
                .checksumStudyPath(DSAPreferences.getToken(context), studyPathName)
                .enqueue(new Callback<DsaChecksumInfo>() {
                    @Override
                    public void onResponse(Call<DsaChecksumInfo> call, Response<DsaChecksumInfo> response) {
                        Log.d("DOWNLOAD MANAGER", "onResponse: " + response.code() + " -- " + response.message());
                        if (response.isSuccessful()) {
                            if (!oldChecksum.equals(response.body().getSha1())) {
                                Log.d("DOWNLOAD MANAGER", "checksum is not identical. Downloading study path file: " + studyPathName);
                                // Saved before the caller has downloaded anything. Only a failed
                                // downloadStudyPath clears it.
                                tinyDB.putString(studyPathName, response.body().getSha1());
                                // Stored for the caller to pass to downloadStudyPath through
                                // getCurrentUrlDownloadStudyPath.
                                setCurrentUrlDownloadStudyPath(response.body().getDownloadUrl());
                                mListener.onCheckSumFinish(false);
                            } else {
                                Log.d("DOWNLOAD MANAGER", "checksum is identical.");
                                // An unchanged file leaves the URL field as it was.
                                mListener.onCheckSumFinish(true);
                            }
                        } else {
                            String errorMessage = "";
                            try {
                                String responseBody = response.errorBody().string();
                                Log.d("DOWNLOAD", "responseBody: " + responseBody);
                                Gson gson = new Gson();
                                JsonObject json = gson.fromJson(responseBody, JsonObject.class);
                                errorMessage = response.code() + ": " + json.get("error").getAsString();
                            } catch(IOException ie){
                                ie.printStackTrace();
                            } catch (JsonSyntaxException jse) {
                                jse.printStackTrace();
                                // Malformed JSON is the one error reported through
                                // onDownloadFailure. The other errors, a failed refresh and a
                                // transport failure all end in onCheckSumFinish(false) with no
                                // message.
                                mListener.onDownloadFailure(-1, "Server error");
                                return;
                            } catch (NullPointerException e) {
                                e.printStackTrace();
                            }
                            boolean isReauthenticate = handleResponseError(response.code(), call.request().url().toString(), errorMessage, true);
                            if (isReauthenticate) {
                                new RefreshToken(context)
                                        .setApiListener(new BasicApiListener() {
                                            @Override
                                            public void onApiSuccess() {
                                                // A successful refresh repeats the check, which
                                                // sends onCheckSumStart again.
                                                checkStudyPathChecksum(context, studyPathName);
                                            }

                                            @Override
                                            public void onApiFailure(String errorMessage) {
                                                mListener.onCheckSumFinish(false);
                                            }
                                        });
                            } else {
                                // A non-401 error is reported as a changed hash, with no error
                                // text for the listener.
                                mListener.onCheckSumFinish(false);
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<DsaChecksumInfo> call, Throwable t) {
                        mListener.onCheckSumFinish(false);
                    }
                });
    }

    /**
     * Private download used only by startStudyPathChecksum. It saves the file under jsonFilename
     * in the download folder and reports to studyPathDownloadListener. jsonFilename is also the
     * TinyDB key of the hash, which every failure blanks.
     */
    private void startDownloadStudyPath(final Context context, final String urlDownload, final String jsonFilename) {
        Log.d("DOWNLOAD MANAGER", "startDownloadStudyPath is started: " + urlDownload);
        final TinyDB tinyDB = new TinyDB(context);
        setWhatToDownload("download_study_path");
        new ConnectionBuilder(DSAPreferences.getServer(context))
                .initConnection(ConnectionInterface.class)
                .getDsaFile(DSAPreferences.getToken(context), urlDownload)
                .enqueue(new Callback<ResponseBody>() {
                    @Override
                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                        if (response.isSuccessful()) {
                            Log.d("DOWNLOAD MANAGER", "Download StudyPath " + jsonFilename + " is success");
                            // Written without the writeFile callback; the finish or failure is
                            // reported below once the result is known.
                            boolean written = writeFile(response.body(), FileManager.getDownloadFolder(context), jsonFilename, false);
                            downloadResponse = new String[] {String.valueOf(response.code()), response.message()};
                            if (written) {
                                studyPathDownloadListener.onStudyPathDownloadFinish(jsonFilename);
                            } else {
                                // Blanking the hash lets the next startStudyPathChecksum fetch the
                                // file again.
                                tinyDB.putString(jsonFilename, "");
                                studyPathDownloadListener.onStudyPathDownloadFailure(context.getString(R.string.fetching_data_failed));
                            }
                        } else {
                            // Blanked before the error is parsed, so every error path leaves the
                            // study path marked as changed.
                            tinyDB.putString(jsonFilename, "");
                            String errorMessage = "";
                            try {
                                String responseBody = response.errorBody().string();
                                Log.d("DOWNLOAD", "responseBody: " + responseBody);
                                Gson gson = new Gson();
                                JsonObject json = gson.fromJson(responseBody, JsonObject.class);
                                errorMessage = response.code() + ": " + json.get("error").getAsString();
                            } catch(IOException ie){
                                ie.printStackTrace();
                            } catch (JsonSyntaxException jse) {
                                jse.printStackTrace();
                                // Unlike the other JSON failures, this message carries the
                                // exception's text after a line break.
                                studyPathDownloadListener.onStudyPathDownloadFailure("Server error\n" + jse);
                                return;
                            } catch (NullPointerException ne) {
                                ne.printStackTrace();
                            }
                            //retry download
                            boolean isReauthenticate = handleResponseError(response.code(), call.request().url().toString(), errorMessage, true);
                            if (isReauthenticate) {
                                final String finalErrorMessage = errorMessage;
                                new RefreshToken(context)
                                        .setApiListener(new BasicApiListener() {
                                            @Override
                                            public void onApiSuccess() {
                                                // A successful refresh restarts the download with
                                                // the same URL and name.
                                                startDownloadStudyPath(context, urlDownload, jsonFilename);
                                            }

                                            @Override
                                            public void onApiFailure(String errorMessage) {
                                                studyPathDownloadListener.onStudyPathDownloadFailure(response.code() + ": " + finalErrorMessage);
                                            }
                                        });
                            } else {
                                // Non-401 errors are reported with the status code in front of the
                                // parsed message.
                                studyPathDownloadListener.onStudyPathDownloadFailure(response.code() + ": " + errorMessage);
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                        // A transport failure blanks the hash as well and logs the cause.
                        tinyDB.putString(jsonFilename, "");
                        Log.d("DOWNLOAD", t.getCause()+" "+t.getMessage());
                        studyPathDownloadListener.onStudyPathDownloadFailure(context.getString(R.string.connection_failed));
                    }
                });
    }

    /**
     * The public counterpart of startDownloadStudyPath. It reports through mListener and signals
     * onDownloadStart first. jsonFilename must be the key that checkStudyPathChecksum saved the
     * checksum under, or a failure clears the wrong entry.
     */
    public void downloadStudyPath(final Context context, final String urlDownload, final String jsonFilename) {
        Log.d("DOWNLOAD MANAGER", "downloadStudyPath is started: " + urlDownload);
        final TinyDB tinyDB = new TinyDB(context);
        setWhatToDownload("download_study_path");
        // Sent before the request is built, and again on each refresh retry.
        mListener.onDownloadStart();
        new ConnectionBuilder(DSAPreferences.getServer(context))
                .initConnection(ConnectionInterface.class)
                .getDsaFile(DSAPreferences.getToken(context), urlDownload)
                .enqueue(new Callback<ResponseBody>() {
                    @Override
                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                        if (response.isSuccessful()) {
                            Log.d("DOWNLOAD MANAGER", "Download StudyPath " + jsonFilename + " is success");
                            // Written without the writeFile callback, so onDownloadFinish below is
                            // the only finish signal.
                            boolean written = writeFile(response.body(), FileManager.getDownloadFolder(context), jsonFilename, false);
                            downloadResponse = new String[] {String.valueOf(response.code()), response.message()};
                            if (written) {
                                // downloadResponse was set just above, so the listener receives
                                // this response's code and message.
                                mListener.onDownloadFinish(downloadResponse);
                            } else {
                                tinyDB.putString(jsonFilename, "");
                                // A failed write blanks the hash saved by checkStudyPathChecksum.
                                mListener.onDownloadFailure(-1, context.getString(R.string.fetching_data_failed));
                            }
                        } else {
                            // Undoes the checksum saved in checkStudyPathChecksum.
                            tinyDB.putString(jsonFilename, "");
                            String errorMessage = "";
                            try {
                                String responseBody = response.errorBody().string();
                                Log.d("DOWNLOAD", "responseBody: " + responseBody);
                                Gson gson = new Gson();
                                JsonObject json = gson.fromJson(responseBody, JsonObject.class);
                                errorMessage = response.code() + ": " + json.get("error").getAsString();
                            } catch(IOException ie){
                                ie.printStackTrace();
                            } catch (JsonSyntaxException jse) {
                                jse.printStackTrace();
                                // Malformed JSON reports code -1 without a refresh; the hash is
                                // already blank.
                                mListener.onDownloadFailure(-1, "Server error");
                                return;
                            } catch (NullPointerException ne) {
                                ne.printStackTrace();
                            }
                            //retry download
                            boolean isReauthenticate = handleResponseError(response.code(), call.request().url().toString(), errorMessage, true);
                            if (isReauthenticate) {
                                final String finalErrorMessage = errorMessage;
                                new RefreshToken(context)
                                        .setApiListener(new BasicApiListener() {
                                            @Override
                                            public void onApiSuccess() {
                                                // A successful refresh restarts the download,
                                                // sending onDownloadStart again.
                                                downloadStudyPath(context, urlDownload, jsonFilename);
                                            }

                                            @Override
                                            public void onApiFailure(String errorMessage) {
                                                mListener.onDownloadFailure(response.code(), finalErrorMessage);
                                            }
                                        });
                            } else {
                                mListener.onDownloadFailure(response.code(), errorMessage);
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                        tinyDB.putString(jsonFilename, "");
                        // A transport failure also blanks the saved hash and reports code -1.
                        mListener.onDownloadFailure(-1, context.getString(R.string.connection_failed));
                    }
                });
    }

    /**
     * Requests the list of study paths and reports to dialogStudyPathListListener. A 2xx response
     * still fails when its status field is not exactly "ok", since the comparison is
     * case-sensitive. Error bodies supply the "error" field, and a 401 triggers a refresh and
     * retry.
     */
    public void getStudyPathListFromJct(final Context context) {
        Log.d("DOWNLOAD MANAGER", "getStudyPathListFromJct is started");
        new ConnectionBuilder(DSAPreferences.getServer(context)).initConnectionApiContent(ConnectionInterface.class)
                .getStudyPathList(DSAPreferences.getToken(context))
                .enqueue(new Callback<StudyPathDataMaster.StudyPathListJct>() {
                    @Override
                    public void onResponse(Call<StudyPathDataMaster.StudyPathListJct> call, Response<StudyPathDataMaster.StudyPathListJct> response) {
                        if (response.isSuccessful()) {
                            if (response.body().status.equals("ok")) {
                                Log.d("DOWNLOAD MANAGER", "Download list StudyPath is success");
                                dialogStudyPathListListener.onRequestListFinish(response.body());
                            } else {
                                // A 2xx response whose status is not "ok" is reported with the
                                // HTTP code and reason phrase, not with anything from the body.
                                dialogStudyPathListListener.onRequestListFailure(response.code() + ": "
                                        + response.message());
                            }
                        } else {
                            String errorMessage = "";
                            try {
                                String responseBody = response.errorBody().string();
                                Log.d("DOWNLOAD", "responseBody: " + responseBody);

                                JsonObject errorBody = new Gson().fromJson(responseBody, JsonObject.class);
                                errorMessage = response.code() + ": " + errorBody.get("error").getAsString();
                            } catch (IOException e) {
                                e.printStackTrace();
                            } catch (JsonSyntaxException e) {
                                e.printStackTrace();
                                // Malformed JSON is reported as "Server error" without a refresh.
                                dialogStudyPathListListener.onRequestListFailure("Server error");
                                return;
                            } catch (NullPointerException e) {
                                e.printStackTrace();
                            }

                            if (handleResponseError(response.code(), call.request().url().toString(), errorMessage, true )) {
                                String finalErrorMessage = errorMessage;
                                new RefreshToken(context).setApiListener(new BasicApiListener() {
                                    @Override
                                    public void onApiSuccess() {
                                        // A successful refresh requests the list again from the
                                        // start.
                                        getStudyPathListFromJct(context);
                                    }

                                    @Override
                                    public void onApiFailure(String message) {
                                        dialogStudyPathListListener.onRequestListFailure(response.code() + ": "
                                                + finalErrorMessage);
                                    }
                                });
                            } else {
                                // Non-401 errors are reported with the status code in front of the
                                // parsed message.
                                dialogStudyPathListListener.onRequestListFailure(response.code() + ": " + errorMessage);
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<StudyPathDataMaster.StudyPathListJct> call, Throwable t) {
                        // Transport failures report connection_failed.
                        dialogStudyPathListListener.onRequestListFailure(context.getString(R.string.connection_failed));
                    }
                });
    }

    // STREAMING USE
    /**
     * Returns true once every byte is written, false when writing failed (a full disk, say).
     */
    private boolean writeFile(ResponseBody body, String path, String name, Boolean withCallback) {
        int count;
        boolean written = false;

        // Each read returns at most 4096 bytes, so a 10,000-byte body needs at least three reads;
        // the buffered stream around the body holds 8192 bytes.
        byte data[] = new byte[4096];
        body.contentLength();
        // byteStream() consumes the body, and an OkHttp ResponseBody can be read only once, so
        // callers must not read it before passing it here.
        InputStream bis = new BufferedInputStream(body.byteStream(), 8192);

        // check and creating directory if not exist
        dirChecker(path);

        // output stream
        OutputStream output = null;
        try {
            // FileOutputStream creates the file or truncates an existing one. If the folder could
            // not be made it throws FileNotFoundException, an IOException, and the method returns
            // false.
            output = new FileOutputStream(path + "/" + name);

            int second = 1;
            long startTime = System.currentTimeMillis();
            // read returns -1 at the end of the body. Each chunk is written with its actual count,
            // since reads can return fewer bytes than the array holds.
            while ((count = bis.read(data)) != -1) {
                long currentTime = System.currentTimeMillis() - startTime;
                if (currentTime > 1000 * second) {
                    second++;
                }

                output.write(data, 0, count);

            }
            // Set once the whole body is copied. The finish callback below runs before flush and
            // close.
            written = true;

            // The listener is chosen by file name: the APK name, then the certificate name, then
            // mListener for any other file. If writing fails, none is called here: the caller
            // reports it.
            if (withCallback) {
                // Worked case: a file named "NSA_NEW_VERSION.APK" still matches, because
                // equalsIgnoreCase ignores case, while "lesson1.zip" goes to mListener.
                if (name.equalsIgnoreCase("nsa_new_version.apk")) {
                    downloadApkListener.onDownloadApkFinish(downloadResponse);
                } else if (name.equalsIgnoreCase(Constant.CERTIFICATE)) {
                    downloadCertificateListener.onDownloadCertificateFinish(downloadResponse);
                } else {
                    mListener.onDownloadFinish(downloadResponse);
                }
            }

            output.flush();

            // CLOSE STREAM
            output.close();
            bis.close();

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // close() on a stream that is already closed does nothing, so repeating it after a
            // normal run is harmless; after an exception these are the only closes.
            closeQuietly(bis);
            closeQuietly(output);
        }
        return written;
    }

    /**
     * Closes c if it is not null, logging rather than throwing any IOException, so cleanup in a
     * finally block cannot replace the original exception or the return value.
     */
    private void closeQuietly(Closeable c) {
        if (c == null) {
            return;
        }
        try {
            c.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Posts a study record with the device details, language and token, and reports the parsed
     * response to studyRecordResponseListener. A 401 refreshes the token and sends the same record
     * again; other errors report the message of the error body parsed as DsaErrorApi.
     */
    public void sendStudyRecord(DsaStudyRecord studyRecord, Context context) {
        String token = DSAPreferences.getToken(context);

        Log.d("StudyRecord", "isRoleStudent" +
                "\nData: " + new Gson().toJson(studyRecord));

        ConnectionInterface connection = new ConnectionBuilder(DSAPreferences.getServer(context))
                .initConnectionApiDsa(ConnectionInterface.class);
        Call<NewDsaStudyRecordResponse> call = connection.sendStudyRecord(
                DSAPreferences.getInstance(context).getNSDeviceBrand(context),
                DSAPreferences.getInstance(context).getNSDeviceModel(context),
                DSAPreferences.getInstance(context).getNSDeviceOS(context),
                DSAPreferences.getInstance(context).getNSDeviceOSVersion(context),
                DSAPreferences.getInstance(context).getNSApplicationVersion(context),
                getAppLanguage(context), token, studyRecord);
        // request() builds the request only to log its URL; nothing is sent until enqueue.
        Log.d("DownloadManager", "sendStudyRecord - hit url: " + call.request().url());
        call.enqueue(new Callback<NewDsaStudyRecordResponse>() {
            @Override
            public void onResponse(Call<NewDsaStudyRecordResponse> call, Response<NewDsaStudyRecordResponse> response) {

                if ( response.isSuccessful() ) {
                    NewDsaStudyRecordResponse studyRecordResponse = response.body();
                    Log.d("studyRecord", "onResponse: " + new Gson().toJson(studyRecordResponse));
                    studyRecordResponseListener.onStudyRecordResponseSuccess(studyRecordResponse);
                } else {
                    String errorMessage = "";
                    try {
                        String responseBody = response.errorBody().string();
                        Log.d("DOWNLOAD", "responseBody: " + responseBody);

                        DsaErrorApi errorBody = new Gson().fromJson(responseBody, DsaErrorApi.class);
                        errorMessage = errorBody.getMessage();
                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (JsonSyntaxException e) {
                        e.printStackTrace();
                        // Malformed JSON ends the handling without a refresh attempt.
                        studyRecordResponseListener.onStudyRecordResponseFailed("Server Error");
                        return;
                    } catch (NullPointerException e) {
                        // An empty or missing error body lands here and leaves errorMessage empty;
                        // a 401 still refreshes.
                        e.printStackTrace();
                    }

                    if ( handleResponseError(response.code(), call.request().url().toString(), errorMessage, true ) ) {
                        String finalErrorMessage = errorMessage;
                        new RefreshToken(context).setApiListener(new BasicApiListener() {
                            @Override
                            public void onApiSuccess() {
                                // The retry sends the same studyRecord object, captured by
                                // reference, so changes made to it while a refresh is in flight
                                // are sent too.
                                sendStudyRecord(studyRecord, context);
                            }

                            @Override
                            public void onApiFailure(String message) {
                                // A failed refresh reports the message from the first response.
                                studyRecordResponseListener.onStudyRecordResponseFailed(finalErrorMessage);
                            }
                        });
                    } else {
                        studyRecordResponseListener.onStudyRecordResponseFailed(errorMessage);
                    }
                }

            }

            @Override
            public void onFailure(Call<NewDsaStudyRecordResponse> call, Throwable t) {
                // Transport failures report connection_failed.
                studyRecordResponseListener.onStudyRecordResponseFailed(context.getString(R.string.connection_failed));
            }
        });
    }

    /**
     * Tester variant of sendStudyRecord with the same flow and listener; the request goes through
     * sendStudyRecordTester.
     */
    public void sendStudyRecordTester(DsaStudyRecord studyRecord, Context context){
        String token = DSAPreferences.getToken(context);

        Log.d("studyRecord", "isRoleTester - " +
                "\nData: " + new Gson().toJson(studyRecord));

        ConnectionInterface connection = new ConnectionBuilder(DSAPreferences.getServer(context))
                .initConnectionApiDsa(ConnectionInterface.class);
        Call<NewDsaStudyRecordResponse> call = connection.sendStudyRecordTester(
                DSAPreferences.getInstance(context).getNSDeviceBrand(context),
                DSAPreferences.getInstance(context).getNSDeviceModel(context),
                DSAPreferences.getInstance(context).getNSDeviceOS(context),
                DSAPreferences.getInstance(context).getNSDeviceOSVersion(context),
                DSAPreferences.getInstance(context).getNSApplicationVersion(context),
                getAppLanguage(context), token, studyRecord);
        Log.d("DownloadManager", "sendStudyRecordTester - hit url: " + call.request().url());
        call.enqueue(new Callback<NewDsaStudyRecordResponse>() {
            @Override
            public void onResponse(Call<NewDsaStudyRecordResponse> call, Response<NewDsaStudyRecordResponse> response) {

                if ( response.isSuccessful() ) {
                    NewDsaStudyRecordResponse studyRecordResponse = response.body();
                    Log.d("studyRecord", "onResponse: " + new Gson().toJson(studyRecordResponse));
                    studyRecordResponseListener.onStudyRecordResponseSuccess(studyRecordResponse);
                } else {
                    String errorMessage = "";
                    try {
                        String responseBody = response.errorBody().string();
                        Log.d("DOWNLOAD", "responseBody: " + responseBody);

                        DsaErrorApi errorBody = new Gson().fromJson(responseBody, DsaErrorApi.class);
                        errorMessage = errorBody.getMessage();
                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (JsonSyntaxException e) {
                        e.printStackTrace();
                        // Malformed JSON is reported without a refresh.
                        studyRecordResponseListener.onStudyRecordResponseFailed("Server error");
                        return;
                    } catch (NullPointerException e) {
                        e.printStackTrace();
                    }

                    if ( handleResponseError(response.code(), call.request().url().toString(), errorMessage, true ) ) {
                        String finalErrorMessage = errorMessage;
                        new RefreshToken(context).setApiListener(new BasicApiListener() {
                            @Override
                            public void onApiSuccess() {
                                // The retry resends the same record after a new token.
                                sendStudyRecordTester(studyRecord, context);
                            }

                            @Override
                            public void onApiFailure(String message) {
                                studyRecordResponseListener.onStudyRecordResponseFailed(finalErrorMessage);
                            }
                        });
                    } else {
                        studyRecordResponseListener.onStudyRecordResponseFailed(errorMessage);
                    }
                }

            }

            @Override
            public void onFailure(Call<NewDsaStudyRecordResponse> call, Throwable t) {
                // Transport failures report connection_failed.
                studyRecordResponseListener.onStudyRecordResponseFailed(context.getString(R.string.connection_failed));
            }
        });
    }

    /**
     * Tells the server a lesson is being repeated. No record is sent, only device details,
     * language and token. The response body is only logged, and onRepeatedLessonSuccess takes no
     * data.
     */
    public void sendRepeatLesson(Context context) {
        String token = DSAPreferences.getToken(context);
        ConnectionInterface connection = new ConnectionBuilder(DSAPreferences.getServer(context))
                .initConnectionApiDsa(ConnectionInterface.class);
        Call<DsaRepeatedLesson> call = connection.sendRepeatLesson(
                DSAPreferences.getInstance(context).getNSDeviceBrand(context),
                DSAPreferences.getInstance(context).getNSDeviceModel(context),
                DSAPreferences.getInstance(context).getNSDeviceOS(context),
                DSAPreferences.getInstance(context).getNSDeviceOSVersion(context),
                DSAPreferences.getInstance(context).getNSApplicationVersion(context),
                getAppLanguage(context), token);
        call.enqueue(new Callback<DsaRepeatedLesson>() {
            @Override
            public void onResponse(Call<DsaRepeatedLesson> call, Response<DsaRepeatedLesson> response) {
                if (response.isSuccessful()) {
                    Log.d("DsaStudyRecord", "repeatedLesson: " + new Gson().toJson(response.body()));
                    repeatedLessonListener.onRepeatedLessonSuccess();
                } else {
                    String errorMessage = "";
                    try {
                        String responseBody = response.errorBody().string();
                        Log.d("DOWNLOAD", "responseBody: " + responseBody);

                        DsaErrorApi errorBody = new Gson().fromJson(responseBody, DsaErrorApi.class);
                        errorMessage = errorBody.getMessage();
                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (JsonSyntaxException e) {
                        e.printStackTrace();
                        // Malformed JSON is reported as "Server error" without a refresh.
                        repeatedLessonListener.onRepeatedLessonFailed("Server error");
                        return;
                    } catch (NullPointerException e) {
                        e.printStackTrace();
                    }

                    if ( handleResponseError(response.code(), call.request().url().toString(), errorMessage, true ) ) {
                        String finalErrorMessage = errorMessage;
                        new RefreshToken(context).setApiListener(new BasicApiListener() {
                            @Override
                            public void onApiSuccess() {
                                // A successful refresh resends the request.
                                sendRepeatLesson(context);
                            }

                            @Override
                            public void onApiFailure(String message) {
                                repeatedLessonListener.onRepeatedLessonFailed(finalErrorMessage);
                            }
                        });
                    } else {
                        repeatedLessonListener.onRepeatedLessonFailed(errorMessage);
                    }
                }
            }

            @Override
            public void onFailure(Call<DsaRepeatedLesson> call, Throwable t) {
                // Transport failures report connection_failed.
                repeatedLessonListener.onRepeatedLessonFailed(context.getString(R.string.connection_failed));
            }
        });
    }

    /**
     * Sends the chosen certification level and plan names. On success mListener.onDownloadFinish
     * fires first with the response code and message, then changePlanListener.onChangePlanSuccess
     * with the body. Errors go only to changePlanListener, with no token refresh.
     */
    public void sendChangePlan(final Context context, DsaChangePlanData dsaChangePlanData) {
        setWhatToDownload("change_plan");

        String token = DSAPreferences.getToken(context);

        Call<DsaChangePlan> changePlan = new ConnectionBuilder(DSAPreferences.getServer(context))
                .initConnectionApiDsa(ConnectionInterface.class)
                .sendChangePlan(getAppLanguage(context), token,
                        dsaChangePlanData.certLevelName, dsaChangePlanData.certPlanName);
        Log.d("sendChangePlan", "levelName: " + dsaChangePlanData.certLevelName
                + " | planName: " + dsaChangePlanData.certPlanName);
        Log.d("sendChangePlan", "changePlan: " + changePlan.request().url());
        changePlan.enqueue(new Callback<DsaChangePlan>() {
            @Override
            public void onResponse(Call<DsaChangePlan> call, Response<DsaChangePlan> response) {
                Log.d("dsaChangePlan", "onResponse");
                if (response.isSuccessful()) {
                    response.message();
                    // Stored in the shared field before onDownloadFinish, which receives this
                    // array.
                    downloadResponse = new String[]{String.valueOf(response.code()), response.message()};

                    mListener.onDownloadFinish(downloadResponse);
                    changePlanListener.onChangePlanSuccess(response.body());
                    Log.d("dsaChangePlan", "Success: " + new Gson().toJson(response.body()));
                } else {
                    String errorMessage = "";
                    try {
                        // errorMessage first holds the raw error body and is replaced only when it
                        // parses. A body that is not JSON, such as an HTML page, reaches
                        // onChangePlanFailed unchanged, and an unreadable body leaves it empty.
                        errorMessage = response.errorBody().string();
                        Log.d("dsaChangePlan", "Failure: " + errorMessage);

                        Gson gson = new Gson();
                        GenericAPIResponse repWrapper = gson.fromJson(errorMessage, GenericAPIResponse.class);
                        errorMessage = repWrapper.message;
                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (JsonSyntaxException | NullPointerException e) {
                        e.printStackTrace();
                    }
                    changePlanListener.onChangePlanFailed(errorMessage);
                }
            }

            @Override
            public void onFailure(Call<DsaChangePlan> call, Throwable t) {
                Log.d("dsaChangePlan", "onFailure");
                // The throwable's own message is passed on here, not the connection_failed string
                // used elsewhere.
                changePlanListener.onChangePlanFailed(t.getMessage());
            }
        });
    }

    /**
     * Saves lessons to the user's list. onSavedStart is sent before the call is built. Success
     * passes the parsed response; failure passes the message from the error body parsed as
     * MyLessonsSavedResponse, or the raw body when it does not parse. No token refresh is
     * attempted.
     */
    public void saveMyLessons(MyLessonsSaved saved, Context context){
        myLessonsSavedListener.onSavedStart();
        String token = DSAPreferences.getToken(context);

        ConnectionInterface api = new ConnectionBuilder(DSAPreferences.getServer(context)).initConnectionApiDsa(ConnectionInterface.class);
        Call<MyLessonsSavedResponse> call = api.saveMyLessons(
                DSAPreferences.getInstance(context).getNSDeviceBrand(context),
                DSAPreferences.getInstance(context).getNSDeviceModel(context),
                DSAPreferences.getInstance(context).getNSDeviceOS(context),
                DSAPreferences.getInstance(context).getNSDeviceOSVersion(context),
                DSAPreferences.getInstance(context).getNSApplicationVersion(context),
                getAppLanguage(context), token, saved);
        Log.d("DownloadManager", "saveMyLessons - " +
                 "\nData: " + new Gson().toJson(saved) +
                "\nurl: " + call.request().url());
        call.enqueue(new Callback<MyLessonsSavedResponse>() {
            @Override
            public void onResponse(Call<MyLessonsSavedResponse> call, Response<MyLessonsSavedResponse> response) {
                if ( response.isSuccessful() ) {
                    MyLessonsSavedResponse responses = response.body();
                    myLessonsSavedListener.onSavedSuccess(responses);
                    Log.d("DownloadManager", "saveMyLessons - Success: " + new Gson().toJson(responses));


                } else {
                    String errorMessage = "";
                    try {
                        // The raw body stays in errorMessage if the parse below throws.
                        errorMessage = response.errorBody().string();
                        Log.d("DownloadManager", "saveMyLessons - Failed: " + errorMessage);

                        Gson gson = new Gson();
                        MyLessonsSavedResponse repWrapper = gson.fromJson(errorMessage, MyLessonsSavedResponse.class);
                        errorMessage = repWrapper.getMessage();
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    } catch (JsonSyntaxException | NullPointerException ex) {
                        ex.printStackTrace();
                    }
                    myLessonsSavedListener.onSavedFailed(errorMessage);
                }
            }

            @Override
            public void onFailure(Call<MyLessonsSavedResponse> call, Throwable t) {
                // Transport failures report connection_failed.
                myLessonsSavedListener.onSavedFailed(context.getString(R.string.connection_failed));
            }
        });
    }

    /**
     * Mirror of saveMyLessons for removing lessons, reporting to myLessonsDeletedListener. Failure
     * text comes from the error body parsed as MyLessonsDeletedResponse, or is the raw body when
     * parsing fails.
     */
    public void deleteMyLessons(MyLessonsDeleted deleted, Context context){
        myLessonsDeletedListener.onDeletedStart();
        String token = DSAPreferences.getToken(context);

        ConnectionInterface api = new ConnectionBuilder(DSAPreferences.getServer(context)).initConnectionApiDsa(ConnectionInterface.class);
        Call<MyLessonsDeletedResponse> call = api.deleteMyLessons(
                DSAPreferences.getInstance(context).getNSDeviceBrand(context),
                DSAPreferences.getInstance(context).getNSDeviceModel(context),
                DSAPreferences.getInstance(context).getNSDeviceOS(context),
                DSAPreferences.getInstance(context).getNSDeviceOSVersion(context),
                DSAPreferences.getInstance(context).getNSApplicationVersion(context),
                getAppLanguage(context), token, deleted);
        Log.d("DownloadManager", "deleteMyLessons - " +
                "\nData: " + new Gson().toJson(deleted) +
                "\nurl: " + call.request().url());
        call.enqueue(new Callback<MyLessonsDeletedResponse>() {
            @Override
            public void onResponse(Call<MyLessonsDeletedResponse> call, Response<MyLessonsDeletedResponse> response) {
                if ( response.isSuccessful() ) {
                    MyLessonsDeletedResponse responses = response.body();
                    myLessonsDeletedListener.onDeletedSuccess(responses);
                    Log.d("DownloadManager", "deleteMyLessons - Success: " + new Gson().toJson(responses));


                } else {
                    String errorMessage = "";
                    try {
                        errorMessage = response.errorBody().string();
                        Log.d("DownloadManager", "deleteMyLessons - Failed: " + errorMessage);

                        Gson gson = new Gson();
                        MyLessonsDeletedResponse repWrapper = gson.fromJson(errorMessage, MyLessonsDeletedResponse.class);
                        errorMessage = repWrapper.getMessage();
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    } catch (JsonSyntaxException | NullPointerException ex) {
                        ex.printStackTrace();
                    }
                    myLessonsDeletedListener.onDeletedFailed(errorMessage);
                }
            }

            @Override
            public void onFailure(Call<MyLessonsDeletedResponse> call, Throwable t) {
                // Transport failures report connection_failed.
                myLessonsDeletedListener.onDeletedFailed(context.getString(R.string.connection_failed));
            }
        });
    }

    /**
     * Marks the lesson record sr_id as played. A failure whose body cannot be parsed reports an
     * empty string, because the raw body is kept in a separate local, unlike in saveMyLessons.
     * There is no token refresh.
     */
    public void setPlayedMyLessons(final String sr_id, final Context context) {
        myLessonsPlayedListener.onSetPlayedStart();
        final String accessToken = DSAPreferences.getToken(context);

        Call<MyLessonsPlayedResponse> call = new ConnectionBuilder(DSAPreferences.getServer(context))
                .initConnectionApiDsa(ConnectionInterface.class)
                .setMyLessonsPlayed(DSAPreferences.getInstance(context).getNSDeviceBrand(context),
                        DSAPreferences.getInstance(context).getNSDeviceModel(context),
                        DSAPreferences.getInstance(context).getNSDeviceOS(context),
                        DSAPreferences.getInstance(context).getNSDeviceOSVersion(context),
                        DSAPreferences.getInstance(context).getNSApplicationVersion(context),
                        getAppLanguage(context),
                        accessToken,
                        sr_id);
        Log.d("DownloadManager", "setPlayedMyLessons - Data sr_id:" + sr_id + "\nurl: " + call.request().url());

        call.enqueue(new Callback<MyLessonsPlayedResponse>() {
            @Override
            public void onResponse(Call<MyLessonsPlayedResponse> call, Response<MyLessonsPlayedResponse> response) {
                if (response.isSuccessful()) {
                    MyLessonsPlayedResponse playedResponse = response.body();

                    myLessonsPlayedListener.onSetPlayedSuccess(playedResponse);

                    Log.d("DownloadManager", "setPlayedMyLessons - Success: " + new Gson().toJson(playedResponse));
                } else {
                    String defaultMessage = "";
                    try {
                        String responseBody = response.errorBody().string();
                        Log.d("DownloadManager", "setPlayedMyLessons - Failed: " + responseBody);
                        defaultMessage = new Gson().fromJson(responseBody, MyLessonsPlayedResponse.class).getMessage();
                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (JsonSyntaxException | NullPointerException e) {
                        e.printStackTrace();
                    }
                    myLessonsPlayedListener.onSetPlayedFailed(defaultMessage);
                }
            }

            @Override
            public void onFailure(Call<MyLessonsPlayedResponse> call, Throwable t) {
                // Transport failures report connection_failed.
                myLessonsPlayedListener.onSetPlayedFailed(context.getString(R.string.connection_failed));
            }
        });
    }

    /**
     * Fetches the data of one saved lesson record, sr_id. Failures pass only the HTTP reason
     * phrase, which is empty for HTTP/2 responses, and there is no token refresh.
     */
    public void getMyLessonsData(final Context context, String sr_id) {
        myLessonsDataListener.onGetMyLessonsStart();
        String accessToken = DSAPreferences.getToken(context);

        ConnectionInterface connectionInterface = new ConnectionBuilder(DSAPreferences.getServer(context))
                .initConnectionApiDsa(ConnectionInterface.class);

        Call<MyLessonsData> call = connectionInterface.getMyLessonsData(DSAPreferences.getInstance(context).getNSDeviceBrand(context),
                DSAPreferences.getInstance(context).getNSDeviceModel(context),
                DSAPreferences.getInstance(context).getNSDeviceOS(context),
                DSAPreferences.getInstance(context).getNSDeviceOSVersion(context),
                DSAPreferences.getInstance(context).getNSApplicationVersion(context),
                getAppLanguage(context),
                accessToken,
                sr_id);

        call.enqueue(new Callback<MyLessonsData>() {
            @Override
            public void onResponse(Call<MyLessonsData> call, Response<MyLessonsData> response) {
                if (response.isSuccessful()) {
                    MyLessonsData myLessonsDataResponse = response.body();

                    myLessonsDataListener.onGetMyLessonsSuccess(myLessonsDataResponse);
                } else {
                    myLessonsDataListener.onGetMyLessonsFailed(response.message());
                }
            }

            @Override
            public void onFailure(Call<MyLessonsData> call, Throwable t) {
                // Transport failures report connection_failed.
                myLessonsDataListener.onGetMyLessonsFailed(context.getResources().getString(R.string.connection_failed));
            }
        });
    }

    /**
     * Fetches the certification test review and reports it to certificationTestReviewListener.
     * Errors report the reason phrase without a refresh.
     */
    public void getCertTestReview(final Context context) {
        certificationTestReviewListener.onCertificationTestReviewStart();
        String accessToken = DSAPreferences.getToken(context);

        ConnectionInterface connectionInterface = new ConnectionBuilder(DSAPreferences.getServer(context))
                .initConnectionApiDsa(ConnectionInterface.class);

        Call<CertificationTestReview> call = connectionInterface.getCertTestReview(DSAPreferences.getInstance(context).getNSDeviceBrand(context),
                DSAPreferences.getInstance(context).getNSDeviceModel(context),
                DSAPreferences.getInstance(context).getNSDeviceOS(context),
                DSAPreferences.getInstance(context).getNSDeviceOSVersion(context),
                DSAPreferences.getInstance(context).getNSApplicationVersion(context),
                getAppLanguage(context),
                accessToken);

        call.enqueue(new Callback<CertificationTestReview>() {
            @Override
            public void onResponse(Call<CertificationTestReview> call, Response<CertificationTestReview> response) {
                if (response.isSuccessful()) {
                    Log.d("getCertTestReview", "onResponse: " + new Gson().toJson(response.body()));
                    certificationTestReviewListener.onCertificationTestReviewSuccess(response.body());
                } else {
                    certificationTestReviewListener.onCertificationTestReviewFailed(response.message());
                }
            }

            @Override
            public void onFailure(Call<CertificationTestReview> call, Throwable t) {
                Log.d("getCertTestReview", "onFailure: " + t.getMessage());
                // Transport failures log the cause and report connection_failed.
                certificationTestReviewListener.onCertificationTestReviewFailed(context.getResources().getString(R.string.connection_failed));
            }
        });
    }

    /**
     * Submits a password change. Only a 400 response has its body parsed, as
     * ChangePasswordResponse, so the server's message reaches the listener; other codes and
     * unparseable 400 bodies report the reason phrase. There is no token refresh.
     */
    public void changePassword(final Context context, ChangePassword changePassword) {
        changePasswordListener.onChangePasswordStart();
        String accessToken = DSAPreferences.getToken(context);

        ConnectionInterface connectionInterface = new ConnectionBuilder(DSAPreferences.getServer(context))
                .initConnectionApiDsa(ConnectionInterface.class);

        Call<ChangePasswordResponse> call = connectionInterface.changePassword(DSAPreferences.getInstance(context).getNSDeviceBrand(context),
                DSAPreferences.getInstance(context).getNSDeviceModel(context),
                DSAPreferences.getInstance(context).getNSDeviceOS(context),
                DSAPreferences.getInstance(context).getNSDeviceOSVersion(context),
                DSAPreferences.getInstance(context).getNSApplicationVersion(context),
                getAppLanguage(context),
                accessToken, changePassword);

        call.enqueue(new Callback<ChangePasswordResponse>() {
            @Override
            public void onResponse(Call<ChangePasswordResponse> call, Response<ChangePasswordResponse> response) {
                if (response.isSuccessful()) {
                    changePasswordListener.onChangePasswordSuccess(response.body());
                    Log.d("changePassword", "onResponse: " + new Gson().toJson(response.body()));
                } else {
                    if(response.code() == 400) {
                        try {
                            ChangePasswordResponse errorResponse = new Gson()
                                    .fromJson(response.errorBody().string(), ChangePasswordResponse.class);
                            Log.d("changePassword", "onResponse failed: " + errorResponse.getMessage());
                            changePasswordListener.onChangePasswordFailed(errorResponse.getMessage());
                        } catch (IOException e) {
                            e.printStackTrace();
                        } catch (JsonSyntaxException | NullPointerException e) {
                            e.printStackTrace();
                            // A 400 body that is not valid JSON, or is empty, falls back to the
                            // reason phrase.
                            changePasswordListener.onChangePasswordFailed(response.message());
                        }
                    } else {
                        changePasswordListener.onChangePasswordFailed(response.message());
                    }
                }
            }

            @Override
            public void onFailure(Call<ChangePasswordResponse> call, Throwable t) {
                // Transport failures report connection_failed.
                changePasswordListener.onChangePasswordFailed(context.getResources().getString(R.string.connection_failed));
            }
        });
    }

    /**
     * Fetches the signed-in user's profile. Error bodies become "code: message" from DsaErrorApi,
     * or the bare code when there is no message. A 401 refreshes through RefreshTokenWithCode, and
     * other codes go through getErrorMessage. Each failure also passes a status code, 0 for a
     * transport failure.
     */
    public void getUserProfile(final Context context) {
        userProfileListener.onGetUserProfileStart();
        String accessToken = DSAPreferences.getToken(context);

        ConnectionInterface connectionInterface = new ConnectionBuilder(DSAPreferences.getServer(context))
                .initConnectionApiDsa(ConnectionInterface.class);
        Call<UserProfile> call = connectionInterface.getUserProfile(DSAPreferences.getInstance(context).getNSDeviceBrand(context),
                DSAPreferences.getInstance(context).getNSDeviceModel(context),
                DSAPreferences.getInstance(context).getNSDeviceOS(context),
                DSAPreferences.getInstance(context).getNSDeviceOSVersion(context),
                DSAPreferences.getInstance(context).getNSApplicationVersion(context),
                getAppLanguage(context),
                accessToken);

        Log.d("DownloadManager", "getUserProfile: " + call.request().url());

        call.enqueue(new Callback<UserProfile>() {
            @Override
            public void onResponse(Call<UserProfile> call, Response<UserProfile> response) {
                String error = "";
                if (response.isSuccessful()) {
                    UserProfile userProfile = response.body();

                    Log.d("getUserProfile", "userProfile: " + new Gson().toJson(userProfile));
                    userProfileListener.onGetUserProfileSuccess(userProfile);
                } else {
                    try {
                        String responseBody = response.errorBody().string();
                        Log.d("DOWNLOAD", "getUserProfile - responseBody: " + responseBody);

                        DsaErrorApi apiError = new Gson().fromJson(responseBody, DsaErrorApi.class);

                        if (apiError != null && apiError.getMessage() != null) {
                            error = response.code() + ": " + apiError.getMessage();
                        } else {
                            // Worked case: a 403 with message "denied" becomes "403: denied", and
                            // getErrorMessage below turns it into "(403) Unauthorized access. 403:
                            // denied".
                            error = "" + response.code();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                        // An unreadable error body reports connection_failed with the response
                        // code and skips the refresh.
                        userProfileListener.onGetUserProfileFailed(context.getString(R.string.connection_failed), response.code());
                        return;
                    } catch (JsonSyntaxException e) {
                        e.printStackTrace();
                        userProfileListener.onGetUserProfileFailed(context.getString(R.string.connection_failed), response.code());
                        return;
                    } catch (NullPointerException e) {
                        e.printStackTrace();
                    }

                    if (handleResponseError(response.code(), call.request().url().toString(), error, true)) {
                        // RefreshTokenWithCode hands back a message and a status code, which
                        // onGetUserProfileFailed takes; a failed refresh passes those, not the
                        // profile error built above.
                        new RefreshTokenWithCode(context).setListener(new RefreshTokenListener() {
                            @Override
                            public void onRefreshSuccess(String token, int code) {
                                getUserProfile(context);
                            }

                            @Override
                            public void onRefreshFailure(String error, int code) {
                                userProfileListener.onGetUserProfileFailed(error, code);
                            }
                        });
                    } else {
                        // Non-401 errors are reworded by getErrorMessage before being reported
                        // with the code.
                        error = getErrorMessage(response.code(), error, call.request().url().toString());

                        userProfileListener.onGetUserProfileFailed(error, response.code());
                    }
                }
            }

            @Override
            public void onFailure(Call<UserProfile> call, Throwable t) {
                // A transport failure passes code 0, since there is no response.
                userProfileListener.onGetUserProfileFailed(context.getResources().getString(R.string.connection_failed), 0);
            }
        });
    }

    /**
     * Reads the current SR tolerance setting. Errors are built as in getUserProfile, refreshed
     * through RefreshToken on a 401, and otherwise formatted by getErrorMessage. Unreadable or
     * malformed error bodies report connection_failed.
     */
    public void getSrTolerance(final Context context) {
        srToleranceListener.onSrToleranceStart();

        String accessToken = DSAPreferences.getToken(context);

        ConnectionInterface connectionInterface = new ConnectionBuilder(DSAPreferences.getServer(context))
                .initConnectionApiDsa(ConnectionInterface.class);
        final Call<SrToleranceResponse> call = connectionInterface.getSrTolerance(DSAPreferences.getInstance(context).getNSDeviceBrand(context),
                DSAPreferences.getInstance(context).getNSDeviceModel(context),
                DSAPreferences.getInstance(context).getNSDeviceOS(context),
                DSAPreferences.getInstance(context).getNSDeviceOSVersion(context),
                DSAPreferences.getInstance(context).getNSApplicationVersion(context),
                accessToken,
                getAppLanguage(context));

        Log.d("XXXURL", "getSrTolerance - SrToleranceResponse: " + call.request().url());

        call.enqueue(new Callback<SrToleranceResponse>() {
            @Override
            public void onResponse(Call<SrToleranceResponse> call, Response<SrToleranceResponse> response) {
                String error = "";
                if (response.isSuccessful()) {
                    SrToleranceResponse srToleranceResponse = response.body();

                    Log.d("SrToleranceResponse", "getSrTolerance - srToleranceResponse: " + new Gson().toJson(srToleranceResponse));
                    srToleranceListener.onSrToleranceSuccess(srToleranceResponse);
                } else {
                    try {
                        String responseBody = response.errorBody().string();
                        Log.d("DOWNLOAD", "SrToleranceResponse - responseBody: " + responseBody);

                        DsaErrorApi apiError = new Gson().fromJson(responseBody, DsaErrorApi.class);

                        if (apiError != null && apiError.getMessage() != null) {
                            error = response.code() + ": " + apiError.getMessage();
                        } else {
                            error = "" + response.code();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                        srToleranceListener.onSrToleranceFailed(context.getString(R.string.connection_failed));
                        return;
                    } catch (JsonSyntaxException e) {
                        e.printStackTrace();
                        srToleranceListener.onSrToleranceFailed(context.getString(R.string.connection_failed));
                        return;
                    } catch (NullPointerException e) {
                        e.printStackTrace();
                    }

                    if (handleResponseError(response.code(), call.request().url().toString(), error, true)) {
                        final String msg = error;
                        new RefreshToken(context).setApiListener(new BasicApiListener() {
                            @Override
                            public void onApiSuccess() {
                                // A successful refresh repeats the request, sending
                                // onSrToleranceStart again.
                                getSrTolerance(context);
                            }

                            @Override
                            public void onApiFailure(String apiErrMsg) {
                                // A failed refresh reports the error built from the first
                                // response.
                                srToleranceListener.onSrToleranceFailed(msg);
                            }
                        });
                    } else {
                        // Non-401 errors are reworded, so a 500 becomes "(500) Internal Server
                        // Error".
                        error = getErrorMessage(response.code(), error, call.request().url().toString());

                        srToleranceListener.onSrToleranceFailed(error);
                    }
                }
            }

            @Override
            public void onFailure(Call<SrToleranceResponse> call, Throwable t) {
                srToleranceListener.onSrToleranceFailed(context.getResources().getString(R.string.connection_failed));
            }
        });
    }

    /**
     * Sends a new SR tolerance level and reports the server's reply through the same
     * srToleranceListener callbacks as getSrTolerance, so the listener cannot tell the two apart
     * by callback alone. A refresh retry resends the same level.
     */
    public void sendSrToleranceLevel(final Context context, final int level) {
        srToleranceListener.onSrToleranceStart();

        String accessToken = DSAPreferences.getToken(context);

        ConnectionInterface connectionInterface = new ConnectionBuilder(DSAPreferences.getServer(context))
                .initConnectionApiDsa(ConnectionInterface.class);
        final Call<SrToleranceResponse> call = connectionInterface.sendSrTolerance(DSAPreferences.getInstance(context).getNSDeviceBrand(context),
                DSAPreferences.getInstance(context).getNSDeviceModel(context),
                DSAPreferences.getInstance(context).getNSDeviceOS(context),
                DSAPreferences.getInstance(context).getNSDeviceOSVersion(context),
                DSAPreferences.getInstance(context).getNSApplicationVersion(context),
                accessToken,
                getAppLanguage(context),
                level);

        Log.d("XXXURL", "sendSrToleranceLevel - URL: " + call.request().url() + " | Choosed level: " + level);

        call.enqueue(new Callback<SrToleranceResponse>() {
            @Override
            public void onResponse(Call<SrToleranceResponse> call, Response<SrToleranceResponse> response) {
                String error = "";
                if (response.isSuccessful()) {
                    SrToleranceResponse srToleranceLevelResponse = response.body();

                    Log.d("sendSrToleranceLevel", "sendSrToleranceLevel - SrToleranceLevelResponse: " + new Gson().toJson(srToleranceLevelResponse));
                    srToleranceListener.onSrToleranceSuccess(srToleranceLevelResponse);
                } else {
                    try {
                        String responseBody = response.errorBody().string();
                        Log.d("DOWNLOAD", "sendSrToleranceLevel - responseBody: " + responseBody);

                        DsaErrorApi apiError = new Gson().fromJson(responseBody, DsaErrorApi.class);

                        if (apiError != null && apiError.getMessage() != null) {
                            error = response.code() + ": " + apiError.getMessage();
                        } else {
                            error = "" + response.code();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                        srToleranceListener.onSrToleranceFailed(context.getString(R.string.connection_failed));
                        return;
                    } catch (JsonSyntaxException e) {
                        e.printStackTrace();
                        srToleranceListener.onSrToleranceFailed(context.getString(R.string.connection_failed));
                        return;
                    } catch (NullPointerException e) {
                        e.printStackTrace();
                    }

                    if (handleResponseError(response.code(), call.request().url().toString(), error, true)) {
                        final String msg = error;
                        new RefreshToken(context).setApiListener(new BasicApiListener() {
                            @Override
                            public void onApiSuccess() {
                                // The retry resends the level captured from the first call.
                                sendSrToleranceLevel(context, level);
                            }

                            @Override
                            public void onApiFailure(String apiErrMsg) {
                                srToleranceListener.onSrToleranceFailed(msg);
                            }
                        });
                    } else {
                        error = getErrorMessage(response.code(), error, call.request().url().toString());

                        // Non-401 errors are reworded by getErrorMessage, as in getSrTolerance.
                        srToleranceListener.onSrToleranceFailed(error);
                    }
                }
            }

            @Override
            public void onFailure(Call<SrToleranceResponse> call, Throwable t) {
                srToleranceListener.onSrToleranceFailed(context.getResources().getString(R.string.connection_failed));
            }
        });
    }

    /**
     * Uploads file as the multipart field "avatar", labelled image/jpeg whatever its real type.
     * Failures report only "Failed" or connection_failed, with no detail from the body and no
     * token refresh.
     */
    public void updateAvatar(final Context context, File file) {
        updateAvatarListener.onUpdateAvatarStart();
        String accessToken = DSAPreferences.getToken(context);

        // RequestBody.create(MediaType, File) reads the file when the request is written, not now,
        // so the file has to stay in place until the upload ends.
        RequestBody reqFile = RequestBody.create(MediaType.parse("image/jpeg"), file);
        MultipartBody.Part body = MultipartBody.Part.createFormData("avatar", file.getName(), reqFile);

        ConnectionInterface connectionInterface = new ConnectionBuilder(DSAPreferences.getServer(context))
                .initConnectionApiDsa(ConnectionInterface.class);
        Call<ResponseBody> call = connectionInterface.updateAvatar(DSAPreferences.getInstance(context).getNSDeviceBrand(context),
                DSAPreferences.getInstance(context).getNSDeviceModel(context),
                DSAPreferences.getInstance(context).getNSDeviceOS(context),
                DSAPreferences.getInstance(context).getNSDeviceOSVersion(context),
                DSAPreferences.getInstance(context).getNSApplicationVersion(context),
                getAppLanguage(context),
                accessToken,
                body);

        Log.d("XXXURL", "updateAvatar - url: " + call.request().url());

        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response.isSuccessful()) {
                    updateAvatarListener.onUpdateAvatarSuccess();
                } else {
                    ResponseBody body = response.body();
                    // The error body is not read, so the listener gets only this fixed text.
                    updateAvatarListener.onUpdateAvatarFailure("Failed");
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                updateAvatarListener.onUpdateAvatarFailure(context.getString(R.string.connection_failed));
            }
        });
    }

    /**
     * Same flow as changePassword, but for a ChangePasswordRequirement body sent through
     * changePasswordRequirement; only 400 bodies are parsed for a message.
     */
    public void changePasswordRequirement(final Context context, ChangePasswordRequirement changePasswordRequirement){
        this.changePasswordListener.onChangePasswordStart();
        String token = DSAPreferences.getToken(context);
        Call<ChangePasswordResponse> call = new ConnectionBuilder(DSAPreferences.getServer(context))
                .initConnectionApiDsa(ConnectionInterface.class)
                .changePasswordRequirement(
                        DSAPreferences.getInstance(context).getNSDeviceBrand(context),
                        DSAPreferences.getInstance(context).getNSDeviceModel(context),
                        DSAPreferences.getInstance(context).getNSDeviceOS(context),
                        DSAPreferences.getInstance(context).getNSDeviceOSVersion(context),
                        DSAPreferences.getInstance(context).getNSApplicationVersion(context),
                        getAppLanguage(context),
                        token,
                        changePasswordRequirement);
        call.enqueue(new Callback<ChangePasswordResponse>() {
            @Override
            public void onResponse(Call<ChangePasswordResponse> call, Response<ChangePasswordResponse> response) {
                if(response.isSuccessful()){
                    ChangePasswordResponse changePasswordResponse = response.body();
                    changePasswordListener.onChangePasswordSuccess(changePasswordResponse);
                    Log.d("changePassword", "onResponse: " + new Gson().toJson(response.body()));
                }else{
                    if(response.code() == 400){
                        Gson gson = new Gson();
                        try {
                            ChangePasswordResponse changePasswordResponse = gson.fromJson(response.errorBody().string(), ChangePasswordResponse.class);
                            Log.d("changePassword", "onResponse Failed: " + changePasswordResponse.getMessage());
                            changePasswordListener.onChangePasswordFailed(changePasswordResponse.getMessage());
                        } catch (IOException e) {
                            e.printStackTrace();
                        } catch (JsonSyntaxException | NullPointerException e) {
                            e.printStackTrace();
                            // A malformed or empty 400 body falls back to the reason phrase.
                            changePasswordListener.onChangePasswordFailed(response.message());
                        }
                    }else{
                        changePasswordListener.onChangePasswordFailed(response.message());
                    }
                }
            }

            @Override
            public void onFailure(Call<ChangePasswordResponse> call, Throwable t) {
                changePasswordListener.onChangePasswordFailed(context.getResources().getString(R.string.connection_failed));
            }
        });
    }

    /**
     * Same multipart upload as updateAvatar, sent through the uploadPictureProfile endpoint and
     * reported to updateAvatarListener.
     */
    public void uploadPictureProfile(final Context context, File imageFile){
        this.updateAvatarListener.onUpdateAvatarStart();
        String token = DSAPreferences.getToken(context);

        RequestBody requestFile =
                RequestBody.create(MediaType.parse("image/jpeg"), imageFile);
        MultipartBody.Part body =
                MultipartBody.Part.createFormData("avatar", imageFile.getName(), requestFile);

        Call<ResponseBody> call = new ConnectionBuilder(DSAPreferences.getServer(context))
                .initConnectionApiDsa(ConnectionInterface.class)
                .uploadPictureProfile(
                        DSAPreferences.getInstance(context).getNSDeviceBrand(context),
                        DSAPreferences.getInstance(context).getNSDeviceModel(context),
                        DSAPreferences.getInstance(context).getNSDeviceOS(context),
                        DSAPreferences.getInstance(context).getNSDeviceOSVersion(context),
                        DSAPreferences.getInstance(context).getNSApplicationVersion(context),
                        getAppLanguage(context),
                        token,
                        body);
        Log.d("XXXURL", "uploadPictureProfile - url: " + call.request().url());

        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if(response.isSuccessful()){
                    updateAvatarListener.onUpdateAvatarSuccess();
                }else{
                    ResponseBody body = response.body();
                    // As in updateAvatar, only the fixed text "Failed" is reported.
                    updateAvatarListener.onUpdateAvatarFailure("Failed");
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                updateAvatarListener.onUpdateAvatarFailure(context.getString(R.string.connection_failed));

            }
        });
    }

    /**
     * Signs in with userData on the JWT connection. On success the returned token and the given
     * username are stored in DSAPreferences before onApiSuccess, so later calls pick them up. A
     * 404 is read as SignInResponse and its error text reported; other codes report the reason
     * phrase. No token is sent, so there is nothing to refresh.
     */
    public void signIn(DsaUserData userData, final Context context){
        Call<DsaUserData.Token> call = new ConnectionBuilder(DSAPreferences.getServer(context))
                .initConnectionApiJwt(ConnectionInterface.class)
                .signIn(getAppLanguage(context), userData);
        call.enqueue(new Callback<DsaUserData.Token>() {
            @Override
            public void onResponse(Call<DsaUserData.Token> call, Response<DsaUserData.Token> response) {
                if(response.isSuccessful()){
                    DsaUserData.Token token = response.body();
                    DSAPreferences.setToken(context, token.getToken());
                    // The username stored here is the one checkRole later sends.
                    DSAPreferences.setUsername(context, userData.getUsername());
                    Log.d("signIn", "token received");
                    basicApiListener.onApiSuccess();
                }else{
                    if(response.code() == 404){
                        Gson gson = new Gson();
                        try {
                            SignInResponse signInResponse = gson.fromJson(response.errorBody().string(), SignInResponse.class);
                            basicApiListener.onApiFailure(signInResponse.getError());
                        } catch (IOException e) {
                            e.printStackTrace();
                        } catch (JsonSyntaxException | NullPointerException e) {
                            e.printStackTrace();
                            // A 404 body that does not parse falls back to the reason phrase.
                            basicApiListener.onApiFailure(response.message());
                        }
                    }else{
                        basicApiListener.onApiFailure(response.message());
                    }
                }
            }

            @Override
            public void onFailure(Call<DsaUserData.Token> call, Throwable t) {
                basicApiListener.onApiFailure(context.getString(R.string.connection_failed));
            }
        });
    }

    /**
     * Checks the latest app version. The listener comes in as an argument, so this works on an
     * instance built with any constructor, and no token is sent.
     */
    public void checkAppVersion(final Context context, final CheckAppVersionListener checkAppVersionListener) {
        checkAppVersionListener.onCheckAppVersionStart();
        Call<AppVersion> call = new ConnectionBuilder(DSAPreferences.getServer(context))
                .initConnectionApiDsa(ConnectionInterface.class)
                .checkAppVersion(getAppLanguage(context));
        call.enqueue(new Callback<AppVersion>() {
            @Override
            public void onResponse(Call<AppVersion> call, Response<AppVersion> response) {
                if (response.isSuccessful()) {
                    AppVersion appVersion = response.body();
                    Log.d("App_Version", new Gson().toJson(appVersion));
                    // Worked case: a server version of 68 calls onCheckAppVersionForceUpdate,
                    // while 67 or lower calls onCheckAppVersionDontForceUpdate.
                    if (appVersion.getVersion() > 67) {
                        checkAppVersionListener.onCheckAppVersionForceUpdate(appVersion);
                    } else {
                        checkAppVersionListener.onCheckAppVersionDontForceUpdate(appVersion);
                    }
                } else {
                    // Any failure to read or parse the error body falls back to "Checking App
                    // Version Failed!".
                    String errorMessage;
                    try {
                        String responseBody = response.errorBody().string();
                        Log.d("APP_VERSION", "responseBody: " + responseBody);
                        Gson gson = new Gson();
                        DsaErrorApi dsaErrorApi = gson.fromJson(responseBody, DsaErrorApi.class);
                        errorMessage = dsaErrorApi.getMessage();
                    } catch (IOException e) {
                        errorMessage = "Checking App Version Failed!";
                        e.printStackTrace();
                    } catch (JsonSyntaxException e) {
                        errorMessage = "Checking App Version Failed!";
                        e.printStackTrace();
                    } catch (NullPointerException e) {
                        errorMessage = "Checking App Version Failed!";
                        e.printStackTrace();
                    }
                    checkAppVersionListener.onCheckAppVersionFailure(errorMessage);
                }
            }

            @Override
            public void onFailure(Call<AppVersion> call, Throwable t) {
                checkAppVersionListener.onCheckAppVersionFailure(context.getString(R.string.connection_failed));
            }
        });
    }

    /**
     * Fetches the notification with the given id and reports it to getNotificationListener. Error
     * text comes from the body parsed as DsaErrorApi, or is "Get Notification Failed!" when that
     * fails; there is no token refresh.
     */
    public void getNotification(final Context context, String id) {
        this.getNotificationListener.onGetNotificationStart();
        String token = DSAPreferences.getToken(context);
        Call<Notification> call = new ConnectionBuilder(DSAPreferences.getServer(context))
                .initConnectionApiDsa(ConnectionInterface.class)
                .getNotification(getAppLanguage(context), token, id);
        call.enqueue(new Callback<Notification>() {
            @Override
            public void onResponse(Call<Notification> call, Response<Notification> response) {
                if (response.isSuccessful()) {
                    Notification notification = response.body();
                    Log.d("Notification", new Gson().toJson(notification));
                    getNotificationListener.onGetNotificationSuccess(notification);
                } else {
                    String errorMessage;
                    try {
                        String responseBody = response.errorBody().string();
                        Log.d("Notification", "responseBody: " + responseBody);
                        Gson gson = new Gson();
                        DsaErrorApi dsaErrorApi = gson.fromJson(responseBody, DsaErrorApi.class);
                        errorMessage = dsaErrorApi.getMessage();
                    } catch (IOException e) {
                        e.printStackTrace();
                        errorMessage = "Get Notification Failed!";
                    } catch (JsonSyntaxException e) {
                        e.printStackTrace();
                        errorMessage = "Get Notification Failed!";
                    } catch (NullPointerException e) {
                        e.printStackTrace();
                        errorMessage = "Get Notification Failed!";
                    }
                    getNotificationListener.onGetNotificationFailure(errorMessage);
                }
            }

            @Override
            public void onFailure(Call<Notification> call, Throwable t) {
                // Transport failures report connection_failed.
                getNotificationListener.onGetNotificationFailure(context.getString(R.string.connection_failed));
            }
        });
    }

    // Fetches the current role of the stored user
    public void checkRole(final Context context) {
        // The username and token sent here are the ones signIn stored; the request goes over the
        // SSO connection.
        final String username = DSAPreferences.getUsername(context);
        String token = DSAPreferences.getToken(context);
        Call<DsaUserData.UserDetails> call = new ConnectionBuilder(DSAPreferences.getServer(context))
                .initConnectionApiSso(ConnectionInterface.class)
                .checkRole(getAppLanguage(context), token, username);
        call.enqueue(new Callback<DsaUserData.UserDetails>() {
            @Override
            public void onResponse(Call<DsaUserData.UserDetails> call, Response<DsaUserData.UserDetails> response) {
                if (response.isSuccessful()) {
                    DsaUserData.UserDetails userDetails = response.body();
                    checkRoleListener.onCheckRoleSuccess(userDetails);
                } else {
                    try {
                        Gson gson = new Gson();
                        DsaErrorApi dsaErrorApi = gson.fromJson(response.errorBody().string(), DsaErrorApi.class);
                        // The failure text is the error body's getError, not getMessage as in most
                        // other handlers. Any exception while reading it, of any type, reports
                        // connection_failed.
                        checkRoleListener.onCheckRoleFailed(dsaErrorApi.getError());
                    } catch (Exception e) {
                        e.printStackTrace();
                        checkRoleListener.onCheckRoleFailed(context.getString(R.string.connection_failed));
                    }
                }

            }

            @Override
            public void onFailure(Call<DsaUserData.UserDetails> call, Throwable t) {
                checkRoleListener.onCheckRoleFailed(context.getString(R.string.connection_failed));
            }
        });
    }

    /**
     * Sends token to the JWT verify endpoint and, on success, replaces the stored token with the
     * one returned before calling basicApiListener.onApiSuccess.
     */
    private void verifyToken(final Context context, String token) {
        Call<DsaUserData.Token> call = new ConnectionBuilder(DSAPreferences.getServer(context))
                .initConnectionApiJwt(ConnectionInterface.class)
                .verifyToken(getAppLanguage(context), token);
        call.enqueue(new Callback<DsaUserData.Token>() {
            @Override
            public void onResponse(Call<DsaUserData.Token> call, Response<DsaUserData.Token> response) {
                if(response.isSuccessful()){
                    DsaUserData.Token token = response.body();
                    DSAPreferences.setToken(context, token.getToken());
                    Log.d("verifyToken", "token received");
                    basicApiListener.onApiSuccess();
                }else{
                    try {
                        Gson gson = new Gson();
                        DsaErrorApi dsaErrorApi = gson.fromJson(response.errorBody().string(), DsaErrorApi.class);
                        basicApiListener.onApiFailure(dsaErrorApi.getMessage());
                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (JsonSyntaxException | NullPointerException e) {
                        e.printStackTrace();
                        // An error body that is empty or not JSON falls back to the reason phrase.
                        basicApiListener.onApiFailure(response.message());
                    }
                }
            }

            @Override
            public void onFailure(Call<DsaUserData.Token> call, Throwable t) {
                basicApiListener.onApiFailure(context.getString(R.string.connection_failed));
            }
        });
    }

    /**
     * Fetches the next study item. onGetNextStudyStart is sent after the call is built and before
     * it is enqueued. A 2xx response with no body is reported as connection_failed, and there is
     * no token refresh.
     */
    public void getNextStudy(final Context context) {
        String token = DSAPreferences.getToken(context);
        Call<DsaNextStudy> call = new ConnectionBuilder(DSAPreferences.getServer(context))
                .initConnectionApiDsa(ConnectionInterface.class)
                .getNextStudy(
                        DSAPreferences.getInstance(context).getNSDeviceBrand(context),
                        DSAPreferences.getInstance(context).getNSDeviceModel(context),
                        DSAPreferences.getInstance(context).getNSDeviceOS(context),
                        DSAPreferences.getInstance(context).getNSDeviceOSVersion(context),
                        DSAPreferences.getInstance(context).getNSApplicationVersion(context),
                        getAppLanguage(context), token);
        Log.d("XXXURL", "getNextStudy - url hit: " + call.request().url());
        getNextStudyListener.onGetNextStudyStart();
        call.enqueue(new Callback<DsaNextStudy>() {
            @Override
            public void onResponse(Call<DsaNextStudy> call, Response<DsaNextStudy> response) {
                if (response.isSuccessful()) {
                    DsaNextStudy dsaNextStudy = response.body();
                    Log.d("DownloadManager", "dsaNextStudy response: " + new Gson().toJson(dsaNextStudy));
                    if(dsaNextStudy != null){
                        getNextStudyListener.onGetNextStudySuccess(dsaNextStudy);
                    } else {
                        getNextStudyListener.onGetNextStudyFailed(context.getString(R.string.connection_failed));
                    }

                } else {
                    String responseBody = "";
                    String errorMessage;
                    try {
                        responseBody = response.errorBody().string();
                        Log.d("DOWNLOAD", "responseBody: " + responseBody);
                        Gson gson = new Gson();
                        // The error body is parsed as DsaNextStudy itself and its message used.
                        // With no message, the bare status code is reported, for example "500".
                        DsaNextStudy dsaErrorApi = gson.fromJson(responseBody, DsaNextStudy.class);
                        if (dsaErrorApi != null && dsaErrorApi.getMessage() != null) {
                            errorMessage = dsaErrorApi.getMessage();
                        } else {
                            errorMessage = "" + response.code();
                        }
                    } catch (IOException e) {
                        // For these exceptions the exception's own message is passed on as the
                        // error text.
                        errorMessage = e.getMessage();
                    } catch (JsonSyntaxException e) {
                        errorMessage = e.getMessage();
                    } catch (NullPointerException e) {
                        errorMessage = e.getMessage();
                    } catch (Throwable e) {
                        // Any other throwable still tells the listener, with an empty message,
                        // before it propagates. throw e compiles without a throws clause because
                        // Java's precise rethrow knows the try block can only throw IOException,
                        // caught above, or unchecked types.
                        getNextStudyListener.onGetNextStudyFailed("");
                        throw e;
                    }
                    getNextStudyListener.onGetNextStudyFailed(errorMessage);
                }
            }

            @Override
            public void onFailure(Call<DsaNextStudy> call, Throwable t) {
                // Transport failures report connection_failed.
                getNextStudyListener.onGetNextStudyFailed(context.getString(R.string.connection_failed));
            }
        });
    }

    /**
     * Fetches the overall progress. A 2xx with no body counts as connection_failed. Error bodies
     * become "code: message"; a 401 refreshes and retries, and other codes pass through
     * getErrorMessage, so a 500 becomes "(500) Internal Server Error".
     */
    public void getMainProgress(final Context context){
        final String token = DSAPreferences.getToken(context);
        Call<MainProgress> call = new ConnectionBuilder(DSAPreferences.getServer(context))
                .initConnectionApiDsa(ConnectionInterface.class)
                .getMainProgress(
                        DSAPreferences.getInstance(context).getNSDeviceBrand(context),
                        DSAPreferences.getInstance(context).getNSDeviceModel(context),
                        DSAPreferences.getInstance(context).getNSDeviceOS(context),
                        DSAPreferences.getInstance(context).getNSDeviceOSVersion(context),
                        DSAPreferences.getInstance(context).getNSApplicationVersion(context),
                        getAppLanguage(context), token);
        Log.d("DownloadManager","getMainProgress - \n" +
                "API URL: " + call.request().url());
        // Start is reported after the call is built but before enqueue, and again on each retry.
        mainProgressListener.onMainProgressStart();
        call.enqueue(new Callback<MainProgress>() {
            @Override
            public void onResponse(Call<MainProgress> call, Response<MainProgress> response) {
                if(response.isSuccessful()){
                    MainProgress mainProgress = response.body();
                    Log.d("DownloadManager", "getMainProgress - onResponse: " + new Gson().toJson(mainProgress));
                    if(mainProgress != null){
                        mainProgressListener.onMainProgressSuccess(mainProgress);
                    }else{
                        mainProgressListener.onMainProgressFailed(context.getString(R.string.connection_failed));
                    }

                }else{
                    String errorMessage = "";
                    try {
                        String responseBody = response.errorBody().string();
                        Log.d("DOWNLOAD", "getMainProgress - responseBody: " + responseBody);
                        Gson gson = new Gson();
                        DsaErrorApi dsaErrorApi = gson.fromJson(responseBody, DsaErrorApi.class);
                        if (dsaErrorApi != null && dsaErrorApi.getMessage() != null) {
                            errorMessage = response.code() + ": " + dsaErrorApi.getMessage();
                        } else {
                            errorMessage = "" + response.code();
                        }
                    }catch (IOException e){
                        e.printStackTrace();
                        // Reading the error body failed
                        mainProgressListener.onMainProgressFailed(context.getString(R.string.connection_failed));
                        return;
                    }
                    catch (JsonSyntaxException e){
                        e.printStackTrace();
                        // The error body is not valid JSON for DsaErrorApi
                        mainProgressListener.onMainProgressFailed(context.getString(R.string.connection_failed));
                        return;
                    }
                    catch (NullPointerException e) {
                        // A body that parses to null is handled by the check above, so this branch
                        // covers a null errorBody().
                        e.printStackTrace();
                    }
                    final String finalErrorMessage = errorMessage;
                    if (handleResponseError(response.code(), call.request().url().toString(), errorMessage, true)) {
                        // Refresh the token, then retry
                        new RefreshToken(context).setApiListener(new BasicApiListener() {
                            @Override
                            public void onApiSuccess() {
                                getMainProgress(context);
                            }

                            @Override
                            public void onApiFailure(String message) {
                                mainProgressListener.onMainProgressFailed(finalErrorMessage);
                            }
                        });
                    } else {
                        // Non-401 errors are reworded; a 404 also names the request URL.
                        String finalErrorMessageString = getErrorMessage(response.code(), errorMessage, call.request().url().toString());
                        mainProgressListener.onMainProgressFailed(finalErrorMessageString);
                    }
                }
            }

            @Override
            public void onFailure(Call<MainProgress> call, Throwable t) {
                Log.d("DownloadManager", "onFailure! " +
                        "call: " + call.request().url() +
                        " Throw: " + t);
                // Transport failures log the URL and cause and report connection_failed.
                mainProgressListener.onMainProgressFailed(context.getString(R.string.connection_failed));
            }
        });
    }

    /**
     * CheckStepProgress
     */
    public void checkStepProgress(final Context context) {
        // Fetches step progress with the device details, language and token, reporting to
        // checkStepProgressListener.
        final String token = DSAPreferences.getToken(context);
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
                    // 202 Accepted is still a successful code, so it is tested inside the success
                    // branch; it is reported as skipped and the body is not read.
                    if (response.code() == 202) {
                        checkStepProgressListener.onCheckStepProgressSkipped();
                    } else {
                        CheckStepProgress responseModel = response.body();
                        Log.d("DownloadManager", "checkStepProgress - onResponse: " + new Gson().toJson(responseModel));
                        if (responseModel != null) {
                            checkStepProgressListener.onCheckStepProgressSuccess(responseModel);
                        } else {
                            // Any other 2xx with no body is reported as connection_failed.
                            checkStepProgressListener.onCheckStepProgressFailed(context.getString(R.string.connection_failed));
                        }
                    }
                } else {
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
                        // An unreadable or malformed error body reports connection_failed and
                        // skips the refresh.
                        checkStepProgressListener.onCheckStepProgressFailed(context.getString(R.string.connection_failed));
                        return;
                    } catch (JsonSyntaxException e) {
                        e.printStackTrace();
                        checkStepProgressListener.onCheckStepProgressFailed(context.getString(R.string.connection_failed));
                        return;
                    } catch (NullPointerException e){
                        e.printStackTrace();
                    }

                    final String finalErrorMessage = errorMessage;
                    if (handleResponseError(response.code(), call.request().url().toString(), errorMessage, true)) {
                        new RefreshToken(context).setApiListener(new BasicApiListener() {
                            @Override
                            public void onApiSuccess() {
                                // A successful refresh repeats the request with the new token.
                                checkStepProgress(context);
                            }

                            @Override
                            public void onApiFailure(String error) {
                                checkStepProgressListener.onCheckStepProgressFailed(finalErrorMessage);
                            }
                        });
                    } else {
                        // Non-401 errors are reworded by getErrorMessage: a 400 with message "m"
                        // gives "(400) Bad request. 400: m".
                        errorMessage = getErrorMessage(response.code(), errorMessage, call.request().url().toString());
                        checkStepProgressListener.onCheckStepProgressFailed(errorMessage);
                    }
                }

            }

            @Override
            public void onFailure(Call<CheckStepProgress> call, Throwable t) {
                //Log error here since request failed
                Log.d("DownloadManager", "onFailure! call: " + call.request().url() + " Throw: " + t);
                checkStepProgressListener.onCheckStepProgressFailed(context.getString(R.string.connection_failed));
            }
        });
    }

    /**
     * GetMasteryTest
     */
    public void getMasteryTest(final Context context) {

        // Fetches the mastery test and reports to masteryTestListener. onMasteryTestStart is sent
        // after the call is built; errors report the reason phrase only, with no token refresh.
        final String token = DSAPreferences.getToken(context);
        Call<MasteryTestModel> masteryTestModelCall = new ConnectionBuilder(DSAPreferences.getServer(context)).initConnectionApiDsa(ConnectionInterface.class)
                .getMasteryTest(DSAPreferences.getInstance(context).getNSDeviceBrand(context), DSAPreferences.getInstance(context).getNSDeviceModel(context),
                        DSAPreferences.getInstance(context).getNSDeviceOS(context), DSAPreferences.getInstance(context).getNSDeviceOSVersion(context),
                        DSAPreferences.getInstance(context).getNSApplicationVersion(context), getAppLanguage(context), token);
        Log.d("XXXURL", "getMasteryTest - url hit: " + masteryTestModelCall.request().url());
        masteryTestListener.onMasteryTestStart();
        masteryTestModelCall.enqueue(new Callback<MasteryTestModel>() {
            @Override
            public void onResponse(Call<MasteryTestModel> call, Response<MasteryTestModel> response) {
                Log.d("API", "call: " + call + " response: " + response);
                if (response.isSuccessful()) {
                    MasteryTestModel responseModel = response.body();
                    masteryTestListener.onMasteryTestSuccess(responseModel);
                } else {
                    masteryTestListener.onMasteryTestFailed(response.message());
                }
            }

            @Override
            public void onFailure(Call<MasteryTestModel> call, Throwable t) {

                // Transport failures report connection_failed.
                masteryTestListener.onMasteryTestFailed(context.getString(R.string.connection_failed));
            }
        });
    }

    /**
     * GetCertificationTest
     */
    public void getCertificationTest(final Context context) {

        // Fetches the certification test and reports to certificationTestListener. Errors report
        // the reason phrase only, with no token refresh.
        final String token = DSAPreferences.getToken(context);
        Call<CertificationTest> certificationTestCall = new ConnectionBuilder(DSAPreferences.getServer(context)).initConnectionApiDsa(ConnectionInterface.class)
                .getCertificationTest(DSAPreferences.getInstance(context).getNSDeviceBrand(context), DSAPreferences.getInstance(context).getNSDeviceModel(context),
                        DSAPreferences.getInstance(context).getNSDeviceOS(context), DSAPreferences.getInstance(context).getNSDeviceOSVersion(context),
                        DSAPreferences.getInstance(context).getNSApplicationVersion(context), getAppLanguage(context), token);
        Log.d("XXXURL", "getCTTest - url hit: " + certificationTestCall.request().url());
        certificationTestListener.onCertificationStart();
        certificationTestCall.enqueue(new Callback<CertificationTest>() {
            @Override
            public void onResponse(Call<CertificationTest> call, Response<CertificationTest> response) {
                Log.d("API", "call: " + call + " response: " + response);
                if (response.isSuccessful()) {
                    CertificationTest responseModel = response.body();
                    certificationTestListener.onCertificationSuccess(responseModel);
                } else {
                    certificationTestListener.onCertificationFailed(response.message());
                }
            }

            @Override
            public void onFailure(Call<CertificationTest> call, Throwable t) {
                // Transport failures report connection_failed.
                certificationTestListener.onCertificationFailed(context.getString(R.string.connection_failed));
            }
        });
    }

    /**
     * GetMtTestList
     */
    public void getMtTestList(final Context context) {
        // genericListener gets isLoading(true) before the call and isLoading(false) before either
        // outcome, so a loading indicator clears before success or failure arrives. Only the token
        // is sent.
        genericListener.isLoading(true);
        final String token = DSAPreferences.getToken(context);
        Call<MtTestResponse> mtTestResponseCall = new ConnectionBuilder(DSAPreferences.getServer(context)).initConnectionApiDsa(ConnectionInterface.class)
                .getMtTestList(token);
        mtTestResponseCall.enqueue(new Callback<MtTestResponse>() {
            @Override
            public void onResponse(Call<MtTestResponse> call, Response<MtTestResponse> response) {
                genericListener.isLoading(false);
                if (response.isSuccessful()) {
                    genericListener.onSuccess(response.body());
                } else {
                    // Errors report the reason phrase without a refresh.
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
        // Fetches shuffler level data for lessonName and reports to getShufflerLevelListener;
        // onGetShufflerLevelStart goes out before the call is built. A 401 refreshes and retries
        // with the same lessonName.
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
                    // connection_failed and return, so the refresh check below is skipped.
                    try {
                        String responseBody = response.errorBody().string();
                        Log.d("DOWNLOAD", "responseBody: " + responseBody);
                        DsaErrorApi dsaErrorApi = new Gson().fromJson(responseBody, DsaErrorApi.class);
                        errorMessage = response.code() + ": " + dsaErrorApi.getMessage();

                    } catch (IOException e) {
                        e.printStackTrace();
                        getShufflerLevelListener.onGetShufflerLevelFailed(context.getString(R.string.connection_failed));
                        errorMessage = "";
                        return;
                    } catch (JsonSyntaxException e) {
                        e.printStackTrace();
                        getShufflerLevelListener.onGetShufflerLevelFailed(context.getString(R.string.connection_failed));
                        errorMessage = "";
                        return;
                    } catch (NullPointerException e){
                        e.printStackTrace();
                        errorMessage = "";
                    }

                    final String finalErrorMessage = errorMessage;
                    if (handleResponseError(response.code(), call.request().url().toString(), errorMessage, true)) {
                        new RefreshToken(context).setApiListener(new BasicApiListener() {
                            @Override
                            public void onApiSuccess() {
                                // The retry reuses lessonName and sends the start callback again.
                                getShufflerLevel(context, lessonName);
                            }

                            @Override
                            public void onApiFailure(String error) {
                                getShufflerLevelListener.onGetShufflerLevelFailed(finalErrorMessage);
                            }
                        });
                    } else {
                        // Non-401 errors report the "code: message" text, or an empty string from
                        // the null-body path.
                        getShufflerLevelListener.onGetShufflerLevelFailed(errorMessage);
                    }
                }

            }

            @Override
            public void onFailure(Call<ShufflerLevelData> call, Throwable t) {
                getShufflerLevelListener.onGetShufflerLevelFailed(context.getString(R.string.connection_failed));
            }
        });
    }

    /**
     * Creates dir and any missing parents when it is not already a directory. If creation fails,
     * the FileOutputStream opened next throws FileNotFoundException, so writeFile returns false
     * and DownloadFileAsync returns its error pair.
     */
    private void dirChecker(String dir) {
        File f = new File(dir);
        if (!f.isDirectory()) {
            f.mkdirs();
        }
    }

    /**
     * Private, because only startDownloadRetrofit reads the zip URL; startZipChecksum fills it.
     */
    private String getCurrentUrlDownloadZip() {
        return currentUrlDownloadZip;
    }

    private void setCurrentUrlDownloadZip(String currentUrlDownloadZip) {
        this.currentUrlDownloadZip = currentUrlDownloadZip;
    }

    /**
     * Valid after startDsaFlowChecksum has reported a mismatch; otherwise it holds an earlier URL
     * or an empty string.
     */
    public String getCurrentUrlDownloadDsaFlow() {
        return currentUrlDownloadDsaFlow;
    }

    private void setCurrentUrlDownloadDsaFlow(String currentUrlDownloadDsaFlow) {
        this.currentUrlDownloadDsaFlow = currentUrlDownloadDsaFlow;
    }

    /**
     * Valid after startDsaRuleChecksum has reported a mismatch; otherwise it holds an earlier URL
     * or an empty string.
     */
    public String getCurrentUrlDownloadDsaRule() {
        return currentUrlDownloadDsaRule;
    }

    private void setCurrentUrlDownloadDsaRule(String currentUrlDownloadDsaRule) {
        this.currentUrlDownloadDsaRule = currentUrlDownloadDsaRule;
    }

    /**
     * Tag of the latest checksum started, one of the CHECKSUM_ values.
     */
    public String getWhatToCheckSum() {
        return whatToCheckSum;
    }

    private void setWhatToCheckSum(String whatToCheckSum) {
        this.whatToCheckSum = whatToCheckSum;
    }

    /**
     * Tag of the latest download or plan change started.
     */
    public String getWhatToDownload() {
        return whatToDownload;
    }

    private void setWhatToDownload(String whatToDownload) {
        this.whatToDownload = whatToDownload;
    }

    /**
     * Filled by checkStudyPathChecksum on a mismatch, for the caller to pass to downloadStudyPath.
     */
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
        // Asks the server to start a password reset for email. No token is sent, so there is no
        // refresh. A 400 with message "unknown" becomes "(400) Bad request. unknown", and with no
        // message "(400) Bad request. Reset password failed."; an unreadable body reports an empty
        // string.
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
                        // Transport failures report connection_failed.
                        basicApiListener.onApiFailure(context.getString(R.string.connection_failed));
                    }
                });
    }

    /**
     * StartLesson
     */
    public void startLesson(final Context context) {

        // Tells the server a lesson is starting. Error responses report the status code with the
        // title_connection_failure string, "500: " followed by that text for a 500; the body is
        // not read and no refresh happens.
        final String token = DSAPreferences.getToken(context);
        Call<StartLesson> startLessonCall = new ConnectionBuilder(DSAPreferences.getServer(context)).initConnectionApiDsa(ConnectionInterface.class)
                .startLesson(DSAPreferences.getInstance(context).getNSDeviceBrand(context), DSAPreferences.getInstance(context).getNSDeviceModel(context),
                        DSAPreferences.getInstance(context).getNSDeviceOS(context), DSAPreferences.getInstance(context).getNSDeviceOSVersion(context),
                        DSAPreferences.getInstance(context).getNSApplicationVersion(context), getAppLanguage(context), token);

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
                    errorMessage = response.code() + ": " + context.getString(R.string.title_connection_failure);
                    startLessonListener.onStartLessonFailed(errorMessage);
                }
            }

            @Override
            public void onFailure(Call<StartLesson> call, Throwable t) {
                // Transport failures report connection_failed.
                startLessonListener.onStartLessonFailed(context.getString(R.string.connection_failed));
            }
        });
    }

    /**
     * DownloadCertificate
     */
    public void downloadCertificate(Context context, MainProgress.Data.Certificate.Passed cDetailData) {
        // This is Android's system download service, written with its full name because this class
        // shares the simple name DownloadManager. The PDF at cDetailData.getUrl() is saved to the
        // public Downloads folder as getFileName() + ".pdf", a notification shows while it runs
        // and stays after completion, and no listener is told anything.
        android.app.DownloadManager downloadManager = (android.app.DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);

        Uri url = Uri.parse(cDetailData.getUrl());
        android.app.DownloadManager.Request request = new android.app.DownloadManager.Request(url);
        request.setMimeType("application/pdf");
        request.setTitle(cDetailData.getFileName() + ".pdf");
        request.setNotificationVisibility(android.app.DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, cDetailData.getFileName() + ".pdf");
        downloadManager.enqueue(request);
    }

    /**
     * GetMyCertificates
     */
    public void getMyCertificates(final Context context) {

        // Fetches the user's certificates. The HTTP reason phrase serves as the error text for
        // both the refresh path and plain failures, and a 401 refreshes and retries.
        final String token = DSAPreferences.getToken(context);
        Call<MyCertificates> myCertificatesCall = new ConnectionBuilder(DSAPreferences.getServer(context)).initConnectionApiDsa(ConnectionInterface.class)
                .getListCertificates(DSAPreferences.getInstance(context).getNSDeviceBrand(context), DSAPreferences.getInstance(context).getNSDeviceModel(context),
                        DSAPreferences.getInstance(context).getNSDeviceOS(context), DSAPreferences.getInstance(context).getNSDeviceOSVersion(context),
                        DSAPreferences.getInstance(context).getNSApplicationVersion(context), getAppLanguage(context), token);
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
                    if (handleResponseError(response.code(), call.request().url().toString(), response.message(), true)) {

                        final String finalErrorMessage = response.message();
                        new RefreshToken(context).setApiListener(new BasicApiListener() {
                            @Override
                            public void onApiSuccess() {
                                getMyCertificates(context);
                            }

                            @Override
                            public void onApiFailure(String error) {
                                // A failed refresh reports the reason phrase of the first
                                // response.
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

    public void getSORCertificates(final Context context) {
        // Same flow as getMyCertificates against the SOR endpoint, parsed into the same
        // MyCertificates model and reported to mySORCertificatesListener.
        String token= DSAPreferences.getToken(context);
        Call<MyCertificates> sorCertificatesCall =new ConnectionBuilder(DSAPreferences.getServer(context)).initConnectionApiDsa(ConnectionInterface.class).getSORCertificates(
                DSAPreferences.getInstance(context).getNSDeviceBrand(context),
                DSAPreferences.getInstance(context).getNSDeviceModel(context),
                DSAPreferences.getInstance(context).getNSDeviceOS(context),
                DSAPreferences.getInstance(context).getNSDeviceOSVersion(context),
                DSAPreferences.getInstance(context).getNSApplicationVersion(context),
                getAppLanguage(context),
                token);

        mySORCertificatesListener.onMySORCertificateStart();

        sorCertificatesCall.enqueue(new Callback<MyCertificates>() {
            @Override
            public void onResponse(Call<MyCertificates> call,
                                   Response<MyCertificates> response) {
                Log.d("API", "call: " + call + " response: " + response);
                if (response.isSuccessful()) {
                    Log.d("getSORCertificates", "response: "+ new Gson().toJson(response.body()));
                    MyCertificates myCertificates = response.body();
                    mySORCertificatesListener.onMySORCertificatesSuccess(myCertificates);
                } else {
                    if (handleResponseError(response.code(), call.request().url().toString(), response.message(), true)) {
                        final String finalErrorMessage = response.message();
                        RefreshToken refreshToken = new RefreshToken(context);
                        refreshToken.setApiListener(new BasicApiListener() {
                            @Override
                            public void onApiSuccess() {
                                // A successful refresh repeats the request, sending the start
                                // callback again.
                                getSORCertificates(context);
                            }

                            @Override
                            public void onApiFailure(String errorMessage) {
                                mySORCertificatesListener.onMySORCertificatesFailed(finalErrorMessage);
                            }
                        });
                    } else {
                        mySORCertificatesListener.onMySORCertificatesFailed(response.message());
                    }
                }
            }

            @Override
            public void onFailure(Call<MyCertificates> call, Throwable t) {
                mySORCertificatesListener.onMySORCertificatesFailed(context.getString(R.string.connection_failed));
            }
        });
    }

    public void getMyLessonsLevel(Context context) {
        // Fetches the levels for My Lessons. Errors report the reason phrase, and a 401 refreshes
        // and retries.
        String token=DSAPreferences.getToken(context);
        Call<MyLessonsLevel> lessonsLevelCall = new ConnectionBuilder(DSAPreferences.getServer(context)).initConnectionApiDsa(ConnectionInterface.class).getMyLessonsLevel(
                DSAPreferences.getInstance(context).getNSDeviceBrand(context),
                DSAPreferences.getInstance(context).getNSDeviceModel(context),
                DSAPreferences.getInstance(context).getNSDeviceOS(context),
                DSAPreferences.getInstance(context).getNSDeviceOSVersion(context),
                DSAPreferences.getInstance(context).getNSApplicationVersion(context),
                getAppLanguage(context),
                token);

        myLessonsLevelListener.onGetMyLessonsLevelStart();

        lessonsLevelCall.enqueue(new Callback<MyLessonsLevel>() {
            @Override
            public void onResponse(Call<MyLessonsLevel> call,
                                   Response<MyLessonsLevel> response) {
                if (response.isSuccessful()) {
                    myLessonsLevelListener.onGetMyLessonsLevelSuccess(response.body());
                } else {
                    if (handleResponseError(response.code(), call.request().url().toString(), response.message(), true)) {
                        final String finalErrorMessage = response.message();
                        RefreshToken refreshToken = new RefreshToken(context);
                        refreshToken.setApiListener(new BasicApiListener() {
                            @Override
                            public void onApiSuccess() {
                                // The retry sends onGetMyLessonsLevelStart again.
                                getMyLessonsLevel(context);
                            }

                            @Override
                            public void onApiFailure(String errorMessage) {
                                myLessonsLevelListener.onGetMyLessonsLevelFailed(finalErrorMessage);
                            }
                        });
                    } else {
                        myLessonsLevelListener.onGetMyLessonsLevelFailed(response.message());
                    }
                }
            }

            @Override
            public void onFailure(Call<MyLessonsLevel> call, Throwable t) {
                myLessonsLevelListener.onGetMyLessonsLevelFailed(context.getString(R.string.connection_failed));
            }
        });
    }

    public void getMyLessonsUnit(Context context, String levelCode) {
        // Fetches the units of levelCode; the retry after a refresh reuses levelCode.
        String token=DSAPreferences.getToken(context);
        Call<MyLessonsUnit> lessonsUnitCall = new ConnectionBuilder(DSAPreferences.getServer(context)).initConnectionApiDsa(ConnectionInterface.class).getMyLessonsUnit(
                DSAPreferences.getInstance(context).getNSDeviceBrand(context),
                DSAPreferences.getInstance(context).getNSDeviceModel(context),
                DSAPreferences.getInstance(context).getNSDeviceOS(context),
                DSAPreferences.getInstance(context).getNSDeviceOSVersion(context),
                DSAPreferences.getInstance(context).getNSApplicationVersion(context),
                getAppLanguage(context),
                token, levelCode);

        myLessonsUnitListener.onGetMyLessonsUnitStart();

        lessonsUnitCall.enqueue(new Callback<MyLessonsUnit>() {
            @Override
            public void onResponse(Call<MyLessonsUnit> call,
                                   Response<MyLessonsUnit> response) {
                if (response.isSuccessful()) {
                    myLessonsUnitListener.onGetMyLessonsUnitSuccess(response.body());
                } else {
                    if (handleResponseError(response.code(), call.request().url().toString(), response.message(), true)) {
                        final String finalErrorMessage = response.message();
                        RefreshToken refreshToken = new RefreshToken(context);
                        refreshToken.setApiListener(new BasicApiListener() {
                            @Override
                            public void onApiSuccess() {
                                getMyLessonsUnit(context, levelCode);
                            }

                            @Override
                            public void onApiFailure(String errorMessage) {
                                myLessonsUnitListener.onGetMyLessonsUnitFailed(finalErrorMessage);
                            }
                        });
                    } else {
                        myLessonsUnitListener.onGetMyLessonsUnitFailed(response.message());
                    }
                }
            }

            @Override
            public void onFailure(Call<MyLessonsUnit> call, Throwable t) {
                myLessonsUnitListener.onGetMyLessonsUnitFailed(context.getString(R.string.connection_failed));
            }
        });
    }

    public void getMyLessonsLesson(Context context, String levelCode, int unitNumber) {
        // Fetches the lessons of unit unitNumber in levelCode; the retry after a refresh reuses
        // both.
        String token=DSAPreferences.getToken(context);
        Call<MyLessonsLesson> lessonsLessonCall = new ConnectionBuilder(DSAPreferences.getServer(context)).initConnectionApiDsa(ConnectionInterface.class).getMyLessonsLesson(
                DSAPreferences.getInstance(context).getNSDeviceBrand(context),
                DSAPreferences.getInstance(context).getNSDeviceModel(context),
                DSAPreferences.getInstance(context).getNSDeviceOS(context),
                DSAPreferences.getInstance(context).getNSDeviceOSVersion(context),
                DSAPreferences.getInstance(context).getNSApplicationVersion(context),
                getAppLanguage(context),
                token, levelCode, unitNumber);

        myLessonsLessonListener.onGetMyLessonsLessonStart();

        lessonsLessonCall.enqueue(new Callback<MyLessonsLesson>() {
            @Override
            public void onResponse(Call<MyLessonsLesson> call,
                                   Response<MyLessonsLesson> response) {
                if (response.isSuccessful()) {
                    myLessonsLessonListener.onGetMyLessonsLessonSuccess(response.body());
                } else {
                    if (handleResponseError(response.code(), call.request().url().toString(), response.message(), true)) {
                        final String finalErrorMessage = response.message();
                        RefreshToken refreshToken = new RefreshToken(context);
                        refreshToken.setApiListener(new BasicApiListener() {
                            @Override
                            public void onApiSuccess() {
                                getMyLessonsLesson(context, levelCode, unitNumber);
                            }

                            @Override
                            public void onApiFailure(String errorMessage) {
                                myLessonsLessonListener.onGetMyLessonsLessonFailed(finalErrorMessage);
                            }
                        });
                    } else {
                        myLessonsLessonListener.onGetMyLessonsLessonFailed(response.message());
                    }
                }
            }

            @Override
            public void onFailure(Call<MyLessonsLesson> call, Throwable t) {
                myLessonsLessonListener.onGetMyLessonsLessonFailed(context.getString(R.string.connection_failed));
            }
        });
    }

    public void getMyLessonsTeacherLevel(Context context) {
        // Fetches the teacher levels for My Lessons, with the same reason-phrase errors and 401
        // refresh as getMyLessonsLevel.
        String token=DSAPreferences.getToken(context);
        Call<MyLessonsTeacherLevel> teacherLessonsCall = new ConnectionBuilder(DSAPreferences.getServer(context)).initConnectionApiDsa(ConnectionInterface.class).getMyLessonsTeacherLevel(
                DSAPreferences.getInstance(context).getNSDeviceBrand(context),
                DSAPreferences.getInstance(context).getNSDeviceModel(context),
                DSAPreferences.getInstance(context).getNSDeviceOS(context),
                DSAPreferences.getInstance(context).getNSDeviceOSVersion(context),
                DSAPreferences.getInstance(context).getNSApplicationVersion(context),
                getAppLanguage(context),
                token);

        myLessonsTeacherLevelListener.onGetMyLessonsTeacherLevelStart();

        teacherLessonsCall.enqueue(new Callback<MyLessonsTeacherLevel>() {
            @Override
            public void onResponse(Call<MyLessonsTeacherLevel> call,
                                   Response<MyLessonsTeacherLevel> response) {
                if (response.isSuccessful()) {
                    myLessonsTeacherLevelListener.onGetMyLessonsTeacherLevelSuccess(response.body());
                } else {
                    if (handleResponseError(response.code(), call.request().url().toString(), response.message(), true)) {
                        final String finalErrorMessage = response.message();
                        RefreshToken refreshToken = new RefreshToken(context);
                        refreshToken.setApiListener(new BasicApiListener() {
                            @Override
                            public void onApiSuccess() {
                                getMyLessonsTeacherLevel(context);
                            }

                            @Override
                            public void onApiFailure(String errorMessage) {
                                myLessonsTeacherLevelListener.onGetMyLessonsTeacherLevelFailed(finalErrorMessage);
                            }
                        });
                    } else {
                        myLessonsTeacherLevelListener.onGetMyLessonsTeacherLevelFailed(response.message());
                    }
                }
            }

            @Override
            public void onFailure(Call<MyLessonsTeacherLevel> call, Throwable t) {
                myLessonsTeacherLevelListener.onGetMyLessonsTeacherLevelFailed(context.getString(R.string.connection_failed));
            }
        });
    }

    public void getMyLessonsTeacherLesson(Context context, String levelCode, int lessonNumber) {
        // Fetches the teacher lessons for levelCode and lessonNumber; the retry reuses both.
        String token=DSAPreferences.getToken(context);
        Call<MyLessonsTeacherLesson> teacherLessonsCall = new ConnectionBuilder(DSAPreferences.getServer(context)).initConnectionApiDsa(ConnectionInterface.class).getMyLessonsTeacherLesson(
                DSAPreferences.getInstance(context).getNSDeviceBrand(context),
                DSAPreferences.getInstance(context).getNSDeviceModel(context),
                DSAPreferences.getInstance(context).getNSDeviceOS(context),
                DSAPreferences.getInstance(context).getNSDeviceOSVersion(context),
                DSAPreferences.getInstance(context).getNSApplicationVersion(context),
                getAppLanguage(context),
                token, levelCode, lessonNumber);

        myLessonsTeacherLessonListener.onGetMyLessonsTeacherLessonStart();

        teacherLessonsCall.enqueue(new Callback<MyLessonsTeacherLesson>() {
            @Override
            public void onResponse(Call<MyLessonsTeacherLesson> call,
                                   Response<MyLessonsTeacherLesson> response) {
                if (response.isSuccessful()) {
                    myLessonsTeacherLessonListener.onGetMyLessonsTeacherLessonSuccess(response.body());
                } else {
                    if (handleResponseError(response.code(), call.request().url().toString(), response.message(), true)) {
                        final String finalErrorMessage = response.message();
                        RefreshToken refreshToken = new RefreshToken(context);
                        refreshToken.setApiListener(new BasicApiListener() {
                            @Override
                            public void onApiSuccess() {
                                getMyLessonsTeacherLesson(context, levelCode, lessonNumber);
                            }

                            @Override
                            public void onApiFailure(String errorMessage) {
                                myLessonsTeacherLessonListener.onGetMyLessonsTeacherLessonFailed(finalErrorMessage);
                            }
                        });
                    } else {
                        myLessonsTeacherLessonListener.onGetMyLessonsTeacherLessonFailed(response.message());
                    }
                }
            }

            @Override
            public void onFailure(Call<MyLessonsTeacherLesson> call, Throwable t) {
                myLessonsTeacherLessonListener.onGetMyLessonsTeacherLessonFailed(context.getString(R.string.connection_failed));
            }
        });
    }

    public void accountDeletionRequest(Context context) {
        // Asks the server to delete the account. Success passes the body's message, or an empty
        // string when the body is null or its message empty. An error other than 401 passes the
        // reason phrase, replaced by connection_failed when it is empty, as it is for HTTP/2.
        accountDeletionRequestListener.onAccountDeletionStart();
        Call<AccountDeletionResponse> accountDeletionResponseCall = new ConnectionBuilder(DSAPreferences.getServer(context)).initConnectionApiDsa(ConnectionInterface.class).requestAccountDeletion(
                DSAPreferences.getInstance(context).getNSDeviceBrand(context),
                DSAPreferences.getInstance(context).getNSDeviceModel(context),
                DSAPreferences.getInstance(context).getNSDeviceOS(context),
                DSAPreferences.getInstance(context).getNSDeviceOSVersion(context),
                DSAPreferences.getInstance(context).getNSApplicationVersion(context),
                getAppLanguage(context),
                DSAPreferences.getToken(context));

        accountDeletionResponseCall.enqueue(new Callback<AccountDeletionResponse>() {
            @Override
            public void onResponse(Call<AccountDeletionResponse> call,
                                   Response<AccountDeletionResponse> response) {
                if (response.isSuccessful()) {
                    String accountDeletionMessage = "";
                    if(response.body() != null) {
                        if(!response.body().getMessage().isEmpty()) {
                            accountDeletionMessage = response.body().getMessage();
                        }
                    }
                    accountDeletionRequestListener.onAccountDeletionSuccess(accountDeletionMessage);
                } else {
                    if (handleResponseError(response.code(), call.request().url().toString(), response.message(), true)) {
                        final String finalErrorMessage = response.message();
                        RefreshToken refreshToken = new RefreshToken(context);
                        refreshToken.setApiListener(new BasicApiListener() {
                            @Override
                            public void onApiSuccess() {
                                // A successful refresh repeats the request, sending
                                // onAccountDeletionStart again.
                                accountDeletionRequest(context);
                            }

                            @Override
                            public void onApiFailure(String errorMessage) {
                                accountDeletionRequestListener.onAccountDeletionFailed(finalErrorMessage);
                            }
                        });
                    } else {
                        accountDeletionRequestListener.onAccountDeletionFailed(response.message().isEmpty() ?
                                context.getString(R.string.connection_failed) : response.message());
                    }
                }
            }

            @Override
            public void onFailure(Call<AccountDeletionResponse> call, Throwable t) {
                // Transport failures report connection_failed.
                accountDeletionRequestListener.onAccountDeletionFailed(context.getString(R.string.connection_failed));
            }
        });
    }

    public void getProMenuLevel(Context context) {
        // Fetches the pro-menu levels. Errors report the reason phrase, and a 401 refreshes and
        // retries.
        String token=DSAPreferences.getToken(context);
        Call<ProMenuLevel> proMenuLevelCall = new ConnectionBuilder(DSAPreferences.getServer(context)).initConnectionApiDsa(ConnectionInterface.class).getProMenuLevel(
                DSAPreferences.getInstance(context).getNSDeviceBrand(context),
                DSAPreferences.getInstance(context).getNSDeviceModel(context),
                DSAPreferences.getInstance(context).getNSDeviceOS(context),
                DSAPreferences.getInstance(context).getNSDeviceOSVersion(context),
                DSAPreferences.getInstance(context).getNSApplicationVersion(context),
                getAppLanguage(context),
                token);

        proMenuLevelListener.onGetProMenuLevelStart();

        proMenuLevelCall.enqueue(new Callback<ProMenuLevel>() {
            @Override
            public void onResponse(Call<ProMenuLevel> call,
                                   Response<ProMenuLevel> response) {
                if (response.isSuccessful()) {
                    proMenuLevelListener.onGetProMenuLevelSuccess(response.body());
                } else {
                    if (handleResponseError(response.code(), call.request().url().toString(), response.message(), true)) {
                        final String finalErrorMessage = response.message();
                        RefreshToken refreshToken = new RefreshToken(context);
                        refreshToken.setApiListener(new BasicApiListener() {
                            @Override
                            public void onApiSuccess() {
                                getProMenuLevel(context);
                            }

                            @Override
                            public void onApiFailure(String errorMessage) {
                                proMenuLevelListener.onGetProMenuLevelFailed(finalErrorMessage);
                            }
                        });
                    } else {
                        proMenuLevelListener.onGetProMenuLevelFailed(response.message());
                    }
                }
            }

            @Override
            public void onFailure(Call<ProMenuLevel> call, Throwable t) {
                proMenuLevelListener.onGetProMenuLevelFailed(context.getString(R.string.connection_failed));
            }
        });
    }

    public void getProMenuUnit(Context context, String levelCode) {
        // Fetches the pro-menu units of levelCode; the retry reuses levelCode.
        String token = DSAPreferences.getToken(context);
        Call<ProMenuUnit> proMenuUnitCall = new ConnectionBuilder(DSAPreferences.getServer(context)).initConnectionApiDsa(ConnectionInterface.class).getProMenuUnit(
                DSAPreferences.getInstance(context).getNSDeviceBrand(context),
                DSAPreferences.getInstance(context).getNSDeviceModel(context),
                DSAPreferences.getInstance(context).getNSDeviceOS(context),
                DSAPreferences.getInstance(context).getNSDeviceOSVersion(context),
                DSAPreferences.getInstance(context).getNSApplicationVersion(context),
                getAppLanguage(context),
                token, levelCode);

        proMenuUnitListener.onGetProMenuUnitStart();

        proMenuUnitCall.enqueue(new Callback<ProMenuUnit>() {
            @Override
            public void onResponse(Call<ProMenuUnit> call,
                                   Response<ProMenuUnit> response) {
                if (response.isSuccessful()) {
                    proMenuUnitListener.onGetProMenuUnitSuccess(response.body());
                } else {
                    if (handleResponseError(response.code(), call.request().url().toString(), response.message(), true)) {
                        final String finalErrorMessage = response.message();
                        RefreshToken refreshToken = new RefreshToken(context);
                        refreshToken.setApiListener(new BasicApiListener() {
                            @Override
                            public void onApiSuccess() {
                                getProMenuUnit(context, levelCode);
                            }

                            @Override
                            public void onApiFailure(String errorMessage) {
                                proMenuUnitListener.onGetProMenuUnitFailed(finalErrorMessage);
                            }
                        });
                    } else {
                        proMenuUnitListener.onGetProMenuUnitFailed(response.message());
                    }
                }
            }

            @Override
            public void onFailure(Call<ProMenuUnit> call, Throwable t) {
                proMenuUnitListener.onGetProMenuUnitFailed(context.getString(R.string.connection_failed));
            }
        });
    }

    public void getProMenuLesson(final Context context, final String lessonCode, final int unitId){
        // Fetches the pro-menu lessons for lessonCode and unitId. As elsewhere, only a 401 takes
        // the refresh branch, and the retry reuses both arguments.
        String token = DSAPreferences.getToken(context);
        Call<ProMenuLesson> call = new ConnectionBuilder(DSAPreferences.getServer(context)).initConnectionApiDsa(ConnectionInterface.class).
                getProMenuLesson(
                        DSAPreferences.getInstance(context).getNSDeviceBrand(context),
                        DSAPreferences.getInstance(context).getNSDeviceModel(context),
                        DSAPreferences.getInstance(context).getNSDeviceOS(context),
                        DSAPreferences.getInstance(context).getNSDeviceOSVersion(context),
                        DSAPreferences.getInstance(context).getNSApplicationVersion(context),
                        getAppLanguage(context), token, lessonCode, unitId
                );
        proMenuLessonListener.onGetProMenuLessonStart();
        call.enqueue(new Callback<ProMenuLesson>() {
            @Override
            public void onResponse(Call<ProMenuLesson> call, Response<ProMenuLesson> response) {
                if(response.isSuccessful()) {
                    Log.d("getProMenuLesson", "onResponse: " + new Gson().toJson(response.body()));
                    proMenuLessonListener.onGetProMenuLessonSuccess(response.body());
                } else {
                    boolean refreshToken = handleResponseError(response.code(), call.request().url().toString(), response.message(), true);
                    if(!refreshToken) {
                        proMenuLessonListener.onGetProMenuLessonFailed(response.message());
                    } else {
                        // get message
                        final String finalErrorMessage = response.message();
                        new RefreshToken(context).setApiListener(new BasicApiListener() {
                            @Override
                            public void onApiSuccess() {
                                getProMenuLesson(context, lessonCode, unitId);
                            }
                            @Override
                            public void onApiFailure(final String m) {
                                // A failed refresh reports the reason phrase of the first
                                // response.
                                proMenuLessonListener.onGetProMenuLessonFailed(finalErrorMessage);
                            }
                        });
                    }
                }
            }
            @Override
            public void onFailure(Call<ProMenuLesson> call, Throwable t) {
                proMenuLessonListener.onGetProMenuLessonFailed(context.getString(R.string.connection_failed));
            }
        });
    }

    public void getProMenuCTPageReview(Context context, String pageCode){
        // Loads the review of certification test page pageCode into
        // certificationTestReviewListener, the same callbacks getCertTestReview uses; there is no
        // refresh.
        certificationTestReviewListener.onCertificationTestReviewStart();
        String token = DSAPreferences.getToken(context);
        Call<CertificationTestReview> call = new ConnectionBuilder(DSAPreferences.getServer(context)).initConnectionApiDsa(ConnectionInterface.class).
                getProMenuCTPageReview(DSAPreferences.getInstance(context).getNSDeviceBrand(context),
                        DSAPreferences.getInstance(context).getNSDeviceModel(context),
                        DSAPreferences.getInstance(context).getNSDeviceOS(context),
                        DSAPreferences.getInstance(context).getNSDeviceOSVersion(context),
                        DSAPreferences.getInstance(context).getNSApplicationVersion(context),
                        getAppLanguage(context), token, pageCode);
        call.enqueue(new Callback<CertificationTestReview>() {
            @Override
            public void onResponse(Call<CertificationTestReview> call, Response<CertificationTestReview> response) {
                if(response.isSuccessful()) {
                    Log.d("getProMenuCTPageReview", "onResponse: " + new Gson().toJson(response.body()));
                    certificationTestReviewListener.onCertificationTestReviewSuccess(response.body());
                } else {
                    certificationTestReviewListener.onCertificationTestReviewFailed(response.message());
                }
            }
            @Override
            public void onFailure(Call<CertificationTestReview> call, Throwable t) {
                Log.d("getProMenuCTPageReview", "onFailure: " + t.getMessage());
                certificationTestReviewListener.onCertificationTestReviewFailed(context.getResources().getString(R.string.connection_failed));
            }
        });
    }

    public void getProMenuCTPage(final Context context, String lessonCode){
        // Pro-menu counterpart of getCertificationTest for lessonCode, with the same listener and
        // reason-phrase errors.
        String token = DSAPreferences.getToken(context);
        Call<CertificationTest> call = new ConnectionBuilder(DSAPreferences.getServer(context)).initConnectionApiDsa(ConnectionInterface.class).
                getProMenuCTPage(
                        DSAPreferences.getInstance(context).getNSDeviceBrand(context),
                        DSAPreferences.getInstance(context).getNSDeviceModel(context),
                        DSAPreferences.getInstance(context).getNSDeviceOS(context),
                        DSAPreferences.getInstance(context).getNSDeviceOSVersion(context),
                        DSAPreferences.getInstance(context).getNSApplicationVersion(context),
                        getAppLanguage(context), token, lessonCode
                );
        Log.d("XXXURL", "getCTTest - url hit: " + call.request().url());
        certificationTestListener.onCertificationStart();
        call.enqueue(new Callback<CertificationTest>() {
            @Override
            public void onResponse(Call<CertificationTest> call, Response<CertificationTest> response) {
                Log.d("API", "call: " + call + " response: " + response);
                if(response.isSuccessful()) {
                    CertificationTest certificationTest = response.body();
                    certificationTestListener.onCertificationSuccess(certificationTest);
                } else {
                    certificationTestListener.onCertificationFailed(response.message());
                }
            }
            @Override
            public void onFailure(Call<CertificationTest> call, Throwable t) {
                certificationTestListener.onCertificationFailed(context.getString(R.string.connection_failed));
            }
        });
    }

    public void getProMenuMTPage(final Context context, String lessonCode, int sequence){
        // Pro-menu counterpart of getMasteryTest for lessonCode and sequence, with the same
        // listener and reason-phrase errors.
        String token = DSAPreferences.getToken(context);
        Call<MasteryTestModel> call = new ConnectionBuilder(DSAPreferences.getServer(context)).initConnectionApiDsa(ConnectionInterface.class).
                getProMenuMTPage(
                        DSAPreferences.getInstance(context).getNSDeviceBrand(context),
                        DSAPreferences.getInstance(context).getNSDeviceModel(context),
                        DSAPreferences.getInstance(context).getNSDeviceOS(context),
                        DSAPreferences.getInstance(context).getNSDeviceOSVersion(context),
                        DSAPreferences.getInstance(context).getNSApplicationVersion(context),
                        getAppLanguage(context), token, lessonCode, sequence
                );
        Log.d("XXXURL", "getMTTest - url hit: " + call.request().url());
        masteryTestListener.onMasteryTestStart();
        call.enqueue(new Callback<MasteryTestModel>() {
            @Override
            public void onResponse(Call<MasteryTestModel> call, Response<MasteryTestModel> response) {
                Log.d("API", "call: " + call + " response: " + response);
                if(response.isSuccessful()) {
                    Log.d("API", "call: " + call + " responseBody: " + new Gson().toJson(response.body()));
                    MasteryTestModel masteryTest = response.body();
                    masteryTestListener.onMasteryTestSuccess(masteryTest);
                } else {
                    masteryTestListener.onMasteryTestFailed(response.message());
                }
            }
            @Override
            public void onFailure(Call<MasteryTestModel> call, Throwable t) {
                masteryTestListener.onMasteryTestFailed(context.getString(R.string.connection_failed));
            }
        });
    }

    public void sendStudyRecordPro(final DsaStudyRecord studyRecord, final Context context) {
        // Pro-menu variant of sendStudyRecord with the same refresh and error handling, sent
        // through sendStudyRecordPro.
        String token = DSAPreferences.getToken(context);
        Call<NewDsaStudyRecordResponse> call = new ConnectionBuilder(DSAPreferences.getServer(context)).initConnectionApiDsa(ConnectionInterface
                .class)
                .sendStudyRecordPro(
                        DSAPreferences.getInstance(context).getNSDeviceBrand(context),
                        DSAPreferences.getInstance(context).getNSDeviceModel(context),
                        DSAPreferences.getInstance(context).getNSDeviceOS(context),
                        DSAPreferences.getInstance(context).getNSDeviceOSVersion(context),
                        DSAPreferences.getInstance(context).getNSApplicationVersion(context),
                        getAppLanguage(context),
                        token, studyRecord);

        Log.d("StudyRecord", "sendStudyRecord – JSON: " + new Gson().toJson(studyRecord));

        call.enqueue(new Callback<NewDsaStudyRecordResponse>() {
            @Override
            public void onResponse(Call<NewDsaStudyRecordResponse> call, Response<NewDsaStudyRecordResponse> response) {
                if(response.isSuccessful())
                {
                    NewDsaStudyRecordResponse lessonsList = response.body();
                    Log.d("StudyRecord", "onReponse – ProMenu: " + new Gson().toJson(lessonsList));
                    studyRecordResponseListener.onStudyRecordResponseSuccess(lessonsList);
                }
                else
                {
                    String message = "";
                    try {
                        String errBody = response.errorBody().string();
                        Log.d("DOWNLOAD", "responseBody: " + errBody);
                        message = new Gson().fromJson(errBody, DsaErrorApi.class).getMessage();
                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch(JsonSyntaxException e) {
                        e.printStackTrace();
                        studyRecordResponseListener.onStudyRecordResponseFailed("Server Error");
                        return;
                    } catch (NullPointerException npe) {
                        npe.printStackTrace();
                    }

                    boolean refreshToken = handleResponseError(response.code(), call.request().url().toString(), message, true);
                    if(!refreshToken) {
                        studyRecordResponseListener.onStudyRecordResponseFailed(message);
                    } else {
                        // get message
                        final String finalErrorMessage = message;
                        new RefreshToken(context).setApiListener(new BasicApiListener() {
                            @Override
                            public void onApiSuccess() {
                                // The retry resends the same studyRecord object after a new token.
                                sendStudyRecordPro(studyRecord, context);
                            }
                            @Override
                            public void onApiFailure(final String m) {
                                studyRecordResponseListener.onStudyRecordResponseFailed(finalErrorMessage);
                            }
                        });
                    }
                }
            }

            @Override
            public void onFailure(Call<NewDsaStudyRecordResponse> call, Throwable t) {
                // Transport failures report connection_failed.
                studyRecordResponseListener.onStudyRecordResponseFailed(context.getString(R.string.connection_failed));
            }
        });
    }

    /**
     * Renews the stored token. The constructor only keeps the context; setApiListener stores the
     * listener and sends the request at once, so callers chain new
     * RefreshToken(context).setApiListener(...). On success the new token replaces the old one in
     * DSAPreferences before onApiSuccess, so a retried method that reads DSAPreferences.getToken
     * gets the new token.
     */
    private class RefreshToken {
        Context context;
        BasicApiListener basicApiListener;

        public RefreshToken(Context context) {
            this.context = context;
        }

        public void setApiListener(BasicApiListener basicApiListener) {
            this.basicApiListener = basicApiListener;
            // The request is sent only here, after the listener is stored, so the callback always
            // has a listener to report to.
            call();
        }

        private void call() {
            final String oldToken = DSAPreferences.getToken(context);
            ConnectionInterface apiInterface = new ConnectionBuilder(DSAPreferences.getServer(context)).initConnectionApiJwt(ConnectionInterface.class);
            DsaToken verifyOldToken = new DsaToken();
            // The current token is sent in a DsaToken body to the JWT refresh endpoint.
            verifyOldToken.setToken(oldToken);
            Call<DsaToken> refreshTokenCall = apiInterface.refreshToken(getAppLanguage(context), verifyOldToken);
            refreshTokenCall.enqueue(new Callback<DsaToken>() {
                @Override
                public void onResponse(Call<DsaToken> call, Response<DsaToken> response) {
                    if (response.isSuccessful()) {
                        DsaToken newToken = response.body();
                        // Stored before the listener is told, which is what lets the retried call
                        // pick up the new token.
                        DSAPreferences.setToken(context, newToken.getToken());
                        Log.d("DOWNLOAD MANAGER", "new token received");
                        basicApiListener.onApiSuccess();
                    } else {
                        // Default failure text, kept when reading or parsing the error body
                        // throws; otherwise the parsed DsaErrorApi message replaces it.
                        String message = "Server Error";
                        try {
                            String errBody = response.errorBody().string();
                            message = new Gson().fromJson(errBody, DsaErrorApi.class).getMessage();
                        } catch (IOException e) {
                            Log.d("RefreshTokenIOExc", e.getMessage());
                            e.printStackTrace();
                        } catch(JsonSyntaxException e) {
                            Log.d("RefreshTokenJsonExc", e.getMessage());
                            e.printStackTrace();
                        } catch (NullPointerException npe) {
                            npe.printStackTrace();
                        }
                        basicApiListener.onApiFailure(message);
                    }
                }
                @Override
                public void onFailure(Call<DsaToken> call, Throwable t) {
                    // Transport failures report connection_failed.
                    basicApiListener.onApiFailure(context.getString(R.string.connection_failed));
                }
            });
        }
    }

    /**
     * Same refresh request as RefreshToken, but its listener also receives a status code. Success
     * passes the response's reason phrase and code to onRefreshSuccess, while the new token itself
     * is only written to DSAPreferences. Failure passes the parsed message, or the reason phrase
     * when the body cannot be read, together with the code.
     */
    private class RefreshTokenWithCode {
        Context context;
        RefreshTokenListener refreshTokenListener;
        public RefreshTokenWithCode(Context context) {this.context = context;}

        public void setListener(RefreshTokenListener listener) {
            this.refreshTokenListener = listener;
            call();
        }

        private void call() {
            final String oldToken = DSAPreferences.getToken(context);
            ConnectionInterface apiInterface = new ConnectionBuilder(DSAPreferences.getServer(context)).initConnectionApiJwt(ConnectionInterface.class);
            DsaToken verifyOldToken = new DsaToken();
            verifyOldToken.setToken(oldToken);
            Call<DsaToken> refreshTokenCall = apiInterface.refreshToken(getAppLanguage(context), verifyOldToken);
            refreshTokenCall.enqueue(new Callback<DsaToken>() {
                @Override
                public void onResponse(Call<DsaToken> call, Response<DsaToken> response) {
                    if (response.isSuccessful()) {
                        DsaToken newToken = response.body();
                        // Written before onRefreshSuccess so the retried call reads the new token.
                        DSAPreferences.setToken(context, newToken.getToken());
                        Log.d("DOWNLOAD MANAGER", "new token received");
                        refreshTokenListener.onRefreshSuccess(response.message(),response.code());
                    } else {
                        Log.d("refreshToken", "code: " + response.code() + " msg: " + response.message());
                        String message = response.message();
                        try {
                            String errBody = response.errorBody().string();
                            message = new Gson().fromJson(errBody, DsaErrorApi.class).getMessage();
                        } catch (IOException e) {
                            Log.d("RefreshTokenIOExc", e.getMessage());
                            e.printStackTrace();
                        } catch(JsonSyntaxException e) {
                            Log.d("RefreshTokenJsonExc", e.getMessage());
                            e.printStackTrace();
                        } catch (NullPointerException npe) {
                            npe.printStackTrace();
                        }
                        refreshTokenListener.onRefreshFailure(message,response.code());
                    }
                }
                @Override
                public void onFailure(Call<DsaToken> call, Throwable t) {
                    // A transport failure passes code 0, as getUserProfile's own transport failure
                    // does.
                    refreshTokenListener.onRefreshFailure(context.getString(R.string.connection_failed), 0);
                }
            });
        }
    }

    /**
     * Downloads a URL with a plain HttpURLConnection on an AsyncTask. The arguments are url,
     * folder and file name; onPreExecute and onPostExecute run on the main thread and report start
     * and finish to mListener. The result is {code, message}: the HTTP status and reason phrase on
     * success, or the code reached so far and the exception message on an IOException.
     * onDownloadFinish gets it in both cases, so the listener must check the code.
     */
    private class DownloadFileAsync extends AsyncTask<String, String, String[]> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mListener.onDownloadStart();
        }

        @Override
        protected String[] doInBackground(String... aurl) {
            int responseCode = -1;
            HttpURLConnection con = null;
            InputStream is = null;
            OutputStream os = null;
            try {
                URL url = new URL(aurl[0]);
                con = (HttpURLConnection) url.openConnection();
                con.connect();
                // getContentLength returns -1 when the server sends no length.
                int lengthOfFile = con.getContentLength();

                // The status is read before the body stream is opened. The bytes come from
                // url.openStream(), which opens its own connection, so con supplies only the
                // length, code and message.
                responseCode = con.getResponseCode();
                Log.d(getClass().getSimpleName(), "Length of file: " + lengthOfFile);
                Log.d(getClass().getSimpleName(), "responseCode: " + responseCode);

                is = new BufferedInputStream(url.openStream());

                // Creates the target folder before the file is opened; if that fails,
                // FileOutputStream throws and the task returns its error pair.
                dirChecker(aurl[1]);
                os = new FileOutputStream(aurl[1] + "/" + aurl[2]);

                byte data[] = new byte[1024];

                long total = 0;

                int count;
                while ((count = is.read(data)) != -1) {
                    total += count;
                    // Progress is published as strings and parsed back in onProgressUpdate. Worked
                    // case: 512,000 of 2,048,000 bytes gives (512,000 × 100) / 2,048,000 = 25;
                    // total is a long, so the product does not overflow.
                    publishProgress("" + total, "" + lengthOfFile, "" + (int) ((total * 100) / lengthOfFile));
                    os.write(data, 0, count);
                }

                os.flush();
                os.close();
                is.close();
                // Returned to onPostExecute on the main thread.
                return new String[]{String.valueOf(responseCode), con.getResponseMessage()};
            } catch (IOException e) {
                Log.e(getClass().getSimpleName(), e.getMessage());
                // Any IOException, including one from connect or the file, ends the task here.
                // Streams opened before the exception are closed in the finally block.
                return new String[]{String.valueOf(responseCode), e.getMessage()};
            } finally {
                closeQuietly(is);
                closeQuietly(os);
                if (con != null) {
                    con.disconnect();
                }
            }
        }

        /**
         * Runs on the main thread for each publishProgress call; the three strings are total
         * bytes, file length and percentage.
         */
        protected void onProgressUpdate(String... progress) {
            Log.d(getClass().getSimpleName(), "progress: " + progress[0]);
            mListener.onDownloadProgress(Long.parseLong(progress[0]), Long.parseLong(progress[1]), Integer.parseInt(progress[2]));
        }

        @Override
        protected void onPostExecute(String[] unused) {
            Log.d(getClass().getSimpleName(), "responseCode: " + unused[0]);
            // The {code, message} pair from doInBackground is passed on as is, whether the
            // download worked or not.
            mListener.onDownloadFinish(unused);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            // Runs instead of onPostExecute when the task is cancelled.
            mListener.onDownloadCancel();
        }
    }

    /**
     * Signs in again with the stored credentials dsaUserData, writes the returned token to
     * DSAPreferences and reports through the BasicApiListener given to setApiListener. As with
     * RefreshToken, setting the listener sends the request immediately.
     */
    private class SignInAuto {
        Context context;
        DsaUserData dsaUserData;
        BasicApiListener mApiListener;
        RepeatedLessonListener mRepeatListener;

        public SignInAuto(DsaUserData user, Context context) {
            this.dsaUserData = user;
            this.context = context;
        }

        public void setApiListener(BasicApiListener mApiListener) {
            this.mApiListener = mApiListener;
            call();
        }

        public void setApiListener(RepeatedLessonListener mApiListener) {
            this.mRepeatListener = mApiListener;
            call();
        }

        private void call() {
            ConnectionInterface connectionInterface = new ConnectionBuilder(DSAPreferences.getServer(context)).initConnectionApiJwt(ConnectionInterface.class);
            connectionInterface.signIn(getAppLanguage(context), dsaUserData).enqueue(new Callback<DsaUserData.Token>() {
                @Override
                public void onResponse(Call<DsaUserData.Token> call, Response<DsaUserData.Token> response) {
                    if (response.isSuccessful()) {
                        DsaUserData.Token token = response.body();
                        // The new token is stored before onApiSuccess so a following call uses it.
                        DSAPreferences.setToken(context, token.getToken());
                        Log.d("DOWNLOAD MANAGER", "resigning in - token received");
                        mApiListener.onApiSuccess();
                    } else {
                        // Failure text defaults to "Server Error" and is replaced by the
                        // DsaErrorApi message when the body parses.
                        String message = "Server Error";
                        try {
                            String errBody = response.errorBody().string();
                            message = new Gson().fromJson(errBody, DsaErrorApi.class).getMessage();
                        } catch (IOException e) {
                            Log.d("SignInAutoIOExc", e.getMessage());
                            e.printStackTrace();
                        } catch(JsonSyntaxException e) {
                            Log.d("SignInAutoJsonExc", e.getMessage());
                            e.printStackTrace();
                        } catch (NullPointerException npe) {
                            npe.printStackTrace();
                        }

                        mApiListener.onApiFailure(message);
                    }
                }
                @Override
                public void onFailure(Call<DsaUserData.Token> call, Throwable t) {
                    // Transport failures report connection_failed.
                    mApiListener.onApiFailure(context.getString(R.string.connection_failed));
                }
            });
        }
    }

}
