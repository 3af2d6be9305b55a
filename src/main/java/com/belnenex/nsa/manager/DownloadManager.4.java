package com.belnenex.nsa.manager;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;
import com.belnenex.nsa.R;
import com.belnenex.nsa.listener.BasicApiListener;
import com.belnenex.nsa.listener.ChangePlanListener;
import com.belnenex.nsa.listener.DialogStudyPathListListener;
import com.belnenex.nsa.listener.DownloadApkListener;
import com.belnenex.nsa.listener.DownloadCertificateListener;
import com.belnenex.nsa.listener.DownloadListener;
import com.belnenex.nsa.listener.MyLessonsDeletedListener;
import com.belnenex.nsa.listener.MyLessonsSavedListener;
import com.belnenex.nsa.listener.RepeatedLessonListener;
import com.belnenex.nsa.listener.StudyRecordResponseListener;
import com.belnenex.nsa.model.DsaChangePlan;
import com.belnenex.nsa.model.DsaChangePlanData;
import com.belnenex.nsa.model.DsaErrorApi;
import com.belnenex.nsa.model.DsaRepeatedLesson;
import com.belnenex.nsa.model.DsaStudyRecord;
import com.belnenex.nsa.model.GenericAPIResponse;
import com.belnenex.nsa.model.MyLessonsDeleted;
import com.belnenex.nsa.model.MyLessonsDeletedResponse;
import com.belnenex.nsa.model.MyLessonsSaved;
import com.belnenex.nsa.model.MyLessonsSavedResponse;
import com.belnenex.nsa.model.NewDsaStudyRecordResponse;
import com.belnenex.nsa.model.StudyPathDataMaster;
import com.belnenex.nsa.networking.ConnectionBuilder;
import com.belnenex.nsa.networking.ConnectionInterface;
import com.belnenex.nsa.util.Constant;
import com.belnenex.nsa.util.DSAPreferences;

import java.io.BufferedInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Runs the app's API calls and reports each result to a listener field. Callbacks use these fields
 * without a null check, so the listener for a method must be set before that method is called.
 */
public class DownloadManager {

    // listener
    private DownloadListener mListener;
    private DownloadApkListener downloadApkListener;
    private DownloadCertificateListener downloadCertificateListener;
    private ChangePlanListener changePlanListener;
    private DialogStudyPathListListener dialogStudyPathListListener;
    private RepeatedLessonListener repeatedLessonListener;
    private StudyRecordResponseListener studyRecordResponseListener;
    private MyLessonsSavedListener myLessonsSavedListener;
    private MyLessonsDeletedListener myLessonsDeletedListener;

    // download result
    private String[] downloadResponse = {"-1", "null"};

    /**
     * Fetches the study path list with the stored token and server and reports to
     * dialogStudyPathListListener.
     */
    public void getStudyPathListFromJct(final Context context) {
        Log.d("DOWNLOAD MANAGER", "getStudyPathListFromJct is started");
        new ConnectionBuilder(DSAPreferences.getServer(context)).initConnectionApiContent(ConnectionInterface.class)
                .getStudyPathList(DSAPreferences.getToken(context))
                .enqueue(new Callback<StudyPathDataMaster.StudyPathListJct>() {
                    @Override
                    public void onResponse(Call<StudyPathDataMaster.StudyPathListJct> call, Response<StudyPathDataMaster.StudyPathListJct> response) {
                        if (response.isSuccessful()) {
                            // A 2xx body is read without a null check. The status must equal "ok"
                            // exactly; anything else is reported as a failure with the HTTP code
                            // and message.
                            if (response.body().status.equals("ok")) {
                                Log.d("DOWNLOAD MANAGER", "Download list StudyPath is success");
                                dialogStudyPathListListener.onRequestListFinish(response.body());
                            } else {
                                dialogStudyPathListListener.onRequestListFailure(response.code() + ": "
                                        + response.message());
                            }
                        } else {
                            // Stays empty if the error body can't be read or has no "error" field.
                            // The failure text then ends in ": ".
                            String errorMessage = "";
                            try {
                                String responseBody = response.errorBody().string();
                                Log.d("DOWNLOAD", "responseBody: " + responseBody);

                                // A body that is not JSON throws JsonSyntaxException. That ends
                                // the handling early, before any token refresh.
                                JsonObject errorBody = new Gson().fromJson(responseBody, JsonObject.class);
                                errorMessage = response.code() + ": " + errorBody.get("error").getAsString();
                            } catch (IOException e) {
                                e.printStackTrace();
                            } catch (JsonSyntaxException e) {
                                e.printStackTrace();
                                mListener.onDownloadFailure(-1, "Server error");
                                return;
                            } catch (NullPointerException e) {
                                e.printStackTrace();
                            }

                            // When handleResponseError returns true for this code and URL, the
                            // token is refreshed and the whole request starts again with the new
                            // token. Each retry comes back through this branch, so retries go on
                            // for as long as the refresh succeeds and the server keeps sending
                            // this code.
                            if (handleResponseError(response.code(), call.request().url().toString(), errorMessage, true )) {
                                // Copied into a local that is never reassigned so the anonymous
                                // listener can capture it; errorMessage itself is reassigned in
                                // the try block.
                                String finalErrorMessage = errorMessage;
                                new RefreshToken(context).setApiListener(new BasicApiListener() {
                                    @Override
                                    public void onApiSuccess() {
                                        getStudyPathListFromJct(context);
                                    }

                                    @Override
                                    public void onApiFailure(String message) {
                                        // Reports the original server error, not the refresh
                                        // failure's message.
                                        dialogStudyPathListListener.onRequestListFailure(response.code() + ": "
                                                + finalErrorMessage);
                                    }
                                });
                            } else {
                                dialogStudyPathListListener.onRequestListFailure(response.code() + ": " + errorMessage);
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<StudyPathDataMaster.StudyPathListJct> call, Throwable t) {
                        // Transport failures such as no connection or a timeout map to one
                        // localized message; the throwable is not used.
                        dialogStudyPathListListener.onRequestListFailure(context.getString(R.string.connection_failed));
                    }
                });
    }

    // STREAMING USE
    private void writeFile(ResponseBody body, String path, String name, Boolean withCallback) {
        int count;

        byte data[] = new byte[4096];
        body.contentLength();
        InputStream bis = new BufferedInputStream(body.byteStream(), 8192);

        // check and creating directory if not exist
        dirChecker(path);

        // output stream
        OutputStream output;
        try {
            // Creates the file, or overwrites an existing file of the same name.
            output = new FileOutputStream(path + "/" + name);

            int second = 1;
            long startTime = System.currentTimeMillis();
            // read returns -1 only at end of stream. A read can fill less than the 4096-byte
            // buffer, so only count bytes are written.
            while ((count = bis.read(data)) != -1) {
                long currentTime = System.currentTimeMillis() - startTime;
                if (currentTime > 1000 * second) {
                    second++;
                }

                output.write(data, 0, count);

            }

            // The listener is chosen by file name: the APK name, then the certificate name, then
            // mListener for any other file. No listener is called if an IOException is thrown.
            if (withCallback) {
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
        }
    }

    /**
     * Sends one study record with device, OS and app version details from DSAPreferences, the app
     * language and the stored token. A 2xx result is passed on as is, even if the body is null.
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
        Log.d("DownloadManager", "sendStudyRecord - hit url: " + call.request().url());
        call.enqueue(new Callback<NewDsaStudyRecordResponse>() {
            @Override
            public void onResponse(Call<NewDsaStudyRecordResponse> call, Response<NewDsaStudyRecordResponse> response) {

                if ( response.isSuccessful() ) {
                    NewDsaStudyRecordResponse studyRecordResponse = response.body();
                    Log.d("studyRecord", "onResponse: " + new Gson().toJson(studyRecordResponse));
                    studyRecordResponseListener.onStudyRecordResponseSuccess(studyRecordResponse);
                } else {
                    // The message comes from the DsaErrorApi body. It stays empty if the body
                    // can't be read or parsed into an object.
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
                        // A body that is not JSON is reported as "Server Error" with no token
                        // refresh.
                        studyRecordResponseListener.onStudyRecordResponseFailed("Server Error");
                        return;
                    } catch (NullPointerException e) {
                        e.printStackTrace();
                    }

                    if ( handleResponseError(response.code(), call.request().url().toString(), errorMessage, true ) ) {
                        String finalErrorMessage = errorMessage;
                        new RefreshToken(context).setApiListener(new BasicApiListener() {
                            @Override
                            public void onApiSuccess() {
                                // The retry sends the same record object again in full.
                                sendStudyRecord(studyRecord, context);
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
                studyRecordResponseListener.onStudyRecordResponseFailed(context.getString(R.string.connection_failed));
            }
        });
    }

    /**
     * Same flow as sendStudyRecord but goes to the tester endpoint. On a body that is not JSON it
     * reports "Server error".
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
                                // The retry calls the tester endpoint again, not sendStudyRecord.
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
                studyRecordResponseListener.onStudyRecordResponseFailed(context.getString(R.string.connection_failed));
            }
        });
    }

    /**
     * Has no request body beyond the device details, language and token. On success the listener
     * gets no data; the body is only logged.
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
                                // The retry rebuilds the call, so it reads the new token from
                                // DSAPreferences.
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
                repeatedLessonListener.onRepeatedLessonFailed(context.getString(R.string.connection_failed));
            }
        });
    }

    /**
     * Unlike the other senders, this has no token refresh: any non-2xx goes straight to
     * onChangePlanFailed. On success, mListener.onDownloadFinish runs before onChangePlanSuccess,
     * so both listeners must be set.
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
                    // Stored in the field so later writeFile callbacks report this same code and
                    // message.
                    downloadResponse = new String[]{String.valueOf(response.code()), response.message()};

                    mListener.onDownloadFinish(downloadResponse);
                    changePlanListener.onChangePlanSuccess(response.body());
                    Log.d("dsaChangePlan", "Success: " + new Gson().toJson(response.body()));
                } else {
                    String errorMessage = "";
                    try {
                        // The raw error body is kept until it is parsed. If reading it throws
                        // IOException, the message stays empty. If the JSON has no message field,
                        // the listener gets null.
                        errorMessage = response.errorBody().string();
                        Log.d("dsaChangePlan", "Failure: " + errorMessage);

                        Gson gson = new Gson();
                        GenericAPIResponse repWrapper = gson.fromJson(errorMessage, GenericAPIResponse.class);
                        errorMessage = repWrapper.message;
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    changePlanListener.onChangePlanFailed(errorMessage);
                }
            }

            @Override
            public void onFailure(Call<DsaChangePlan> call, Throwable t) {
                Log.d("dsaChangePlan", "onFailure");
                // Passes the throwable's own message, which can be null. The other methods use the
                // fixed connection_failed text.
                changePlanListener.onChangePlanFailed(t.getMessage());
            }
        });
    }

    /**
     * onSavedStart runs at once, on the calling thread, before the request is built. It runs even
     * if building or sending the request later fails.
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
                        errorMessage = response.errorBody().string();
                        Log.d("DownloadManager", "saveMyLessons - Failed: " + errorMessage);

                        Gson gson = new Gson();
                        // The error body is parsed into the success type, MyLessonsSavedResponse,
                        // and only its message is used. If reading throws IOException, the
                        // listener gets an empty string.
                        MyLessonsSavedResponse repWrapper = gson.fromJson(errorMessage, MyLessonsSavedResponse.class);
                        errorMessage = repWrapper.getMessage();
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }
                    myLessonsSavedListener.onSavedFailed(errorMessage);
                }
            }

            @Override
            public void onFailure(Call<MyLessonsSavedResponse> call, Throwable t) {
                myLessonsSavedListener.onSavedFailed(context.getString(R.string.connection_failed));
            }
        });
    }

    /**
     * onDeletedStart runs at once, on the calling thread, before the request is built. Results go
     * only to myLessonsDeletedListener.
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
                        // Like saveMyLessons, the error body is parsed into the success type and
                        // only its message is passed on. An empty message means the body could not
                        // be read.
                        MyLessonsDeletedResponse repWrapper = gson.fromJson(errorMessage, MyLessonsDeletedResponse.class);
                        errorMessage = repWrapper.getMessage();
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }
                    myLessonsDeletedListener.onDeletedFailed(errorMessage);
                }
            }

            @Override
            public void onFailure(Call<MyLessonsDeletedResponse> call, Throwable t) {
                myLessonsDeletedListener.onDeletedFailed(context.getString(R.string.connection_failed));
            }
        });
    }
}
