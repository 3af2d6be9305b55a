package com.belnenex.nsa.manager;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.belnenex.nsa.R;
import com.belnenex.nsa.listener.BasicApiListener;
import com.belnenex.nsa.listener.ChangePasswordListener;
import com.belnenex.nsa.listener.CheckAppVersionListener;
import com.belnenex.nsa.listener.CheckRoleListener;
import com.belnenex.nsa.listener.GetNextStudyListener;
import com.belnenex.nsa.listener.GetNotificationListener;
import com.belnenex.nsa.listener.MainProgressListener;
import com.belnenex.nsa.listener.UpdateAvatarListener;
import com.belnenex.nsa.model.AppVersion;
import com.belnenex.nsa.model.ChangePasswordRequirement;
import com.belnenex.nsa.model.ChangePasswordResponse;
import com.belnenex.nsa.model.DsaErrorApi;
import com.belnenex.nsa.model.DsaNextStudy;
import com.belnenex.nsa.model.DsaUserData;
import com.belnenex.nsa.model.MainProgress;
import com.belnenex.nsa.model.Notification;
import com.belnenex.nsa.model.SignInResponse;
import com.belnenex.nsa.networking.ConnectionBuilder;
import com.belnenex.nsa.networking.ConnectionInterface;
import com.belnenex.nsa.util.DSAPreferences;
import java.io.File;
import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Issues the app's API requests through Retrofit and reports each outcome to the matching listener
 * field. Listeners are called without null checks, so the one a method uses must be set before
 * that method is called. Several methods call their start callback immediately. checkAppVersion
 * takes its listener as a parameter instead.
 */
public class DownloadManager {

    private BasicApiListener basicApiListener;
    private GetNextStudyListener getNextStudyListener;
    private GetNotificationListener getNotificationListener;
    private CheckRoleListener checkRoleListener;
    private MainProgressListener mainProgressListener;
    private UpdateAvatarListener updateAvatarListener;
    private ChangePasswordListener changePasswordListener;

    /**
     * Sends a password change along with the device details, app language and stored token.
     * onChangePasswordStart fires before the request is built.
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
                    // Only a 400 error body is parsed for the server's message. Other codes report
                    // the HTTP reason phrase.
                    if(response.code() == 400){
                        Gson gson = new Gson();
                        try {
                            ChangePasswordResponse changePasswordResponse = gson.fromJson(response.errorBody().string(), ChangePasswordResponse.class);
                            Log.d("changePassword", "onResponse Failed: " + changePasswordResponse.getMessage());
                            changePasswordListener.onChangePasswordFailed(changePasswordResponse.getMessage());
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }else{
                        changePasswordListener.onChangePasswordFailed(response.message());
                    }
                }
            }

            // Every transport failure in this class reports the same connection-failed text,
            // whatever the cause.
            @Override
            public void onFailure(Call<ChangePasswordResponse> call, Throwable t) {
                changePasswordListener.onChangePasswordFailed(context.getResources().getString(R.string.connection_failed));
            }
        });
    }

    /**
     * Uploads an avatar as a multipart request with the device details and stored token. Any
     * non-success status is reported with the fixed text "Failed".
     */
    public void uploadPictureProfile(final Context context, File imageFile){
        this.updateAvatarListener.onUpdateAvatarStart();
        String token = DSAPreferences.getToken(context);

        // OkHttp reads the file when the body is written during the upload, not here. The file
        // must therefore still exist until a callback runs. The part is always labelled
        // image/jpeg, whatever the file holds.
        RequestBody requestFile =
                RequestBody.create(MediaType.parse("image/jpeg"), imageFile);
        // The server receives the file under the form field "avatar", with the file's own name.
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
        // call.request() builds the request without sending it, so the URL can be logged before
        // enqueue.
        Log.d("XXXURL", "uploadPictureProfile - url: " + call.request().url());

        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if(response.isSuccessful()){
                    updateAvatarListener.onUpdateAvatarSuccess();
                }else{
                    ResponseBody body = response.body();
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
     * Sends the credentials over the Jwt connection. No start callback is fired; the outcome goes
     * to basicApiListener.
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
                    // On success, both the returned token and the submitted username are stored.
                    // checkRole later sends the stored username.
                    DSAPreferences.setToken(context, token.getToken());
                    DSAPreferences.setUsername(context, userData.getUsername());
                    Log.d("signIn", "token received");
                    basicApiListener.onApiSuccess();
                }else{
                    // Only a 404 error body is parsed, as SignInResponse, and its error field is
                    // reported. Other codes report the HTTP reason phrase.
                    if(response.code() == 404){
                        Gson gson = new Gson();
                        try {
                            SignInResponse signInResponse = gson.fromJson(response.errorBody().string(), SignInResponse.class);
                            basicApiListener.onApiFailure(signInResponse.getError());
                        } catch (IOException e) {
                            e.printStackTrace();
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
     * Asks the server for the current app version. Only the language is sent, with no token.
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
                    // Only versions strictly above 67 force an update: 68 forces one, 67 and below
                    // do not.
                    if (appVersion.getVersion() > 67) {
                        checkAppVersionListener.onCheckAppVersionForceUpdate(appVersion);
                    } else {
                        checkAppVersionListener.onCheckAppVersionDontForceUpdate(appVersion);
                    }
                } else {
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
     * Fetches one notification by id using the stored token.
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
                        // This catches a null error body, or a null Gson result for an empty body,
                        // the same way as checkAppVersion.
                        e.printStackTrace();
                        errorMessage = "Get Notification Failed!";
                    }
                    getNotificationListener.onGetNotificationFailure(errorMessage);
                }
            }

            @Override
            public void onFailure(Call<Notification> call, Throwable t) {
                getNotificationListener.onGetNotificationFailure(context.getString(R.string.connection_failed));
            }
        });
    }

    // Fetches the current role of the stored user
    public void checkRole(final Context context) {
        final String username = DSAPreferences.getUsername(context);
        String token = DSAPreferences.getToken(context);
        // This request goes through the Sso connection, unlike the Dsa and Jwt ones used
        // elsewhere.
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
     * Checks the given token over the Jwt connection and stores the token the server returns.
     */
    private void verifyToken(final Context context, String token) {
        Call<DsaUserData.Token> call = new ConnectionBuilder(DSAPreferences.getServer(context))
                .initConnectionApiJwt(ConnectionInterface.class)
                .verifyToken(getAppLanguage(context), token);
        call.enqueue(new Callback<DsaUserData.Token>() {
            @Override
            public void onResponse(Call<DsaUserData.Token> call, Response<DsaUserData.Token> response) {
                if(response.isSuccessful()){
                    // The stored token is replaced by the one the server returns. The same
                    // basicApiListener that signIn uses is then notified.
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
     * Fetches the next study with the device details and stored token.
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
        // Here the start callback fires after the request is built and its URL logged.
        // changePasswordRequirement fires its start callback before building anything.
        getNextStudyListener.onGetNextStudyStart();
        call.enqueue(new Callback<DsaNextStudy>() {
            @Override
            public void onResponse(Call<DsaNextStudy> call, Response<DsaNextStudy> response) {
                if (response.isSuccessful()) {
                    DsaNextStudy dsaNextStudy = response.body();
                    Log.d("DownloadManager", "dsaNextStudy response: " + new Gson().toJson(dsaNextStudy));
                    // A successful status with an empty body is reported as a failure using the
                    // connection-failed text.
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
                        // The error body is read as DsaNextStudy only for its message. When there
                        // is no body content or no message, only the status code is sent, for
                        // example "503".
                        DsaNextStudy dsaErrorApi = gson.fromJson(responseBody, DsaNextStudy.class);
                        if (dsaErrorApi != null && dsaErrorApi.getMessage() != null) {
                            errorMessage = dsaErrorApi.getMessage();
                        } else {
                            errorMessage = "" + response.code();
                        }
                    } catch (IOException e) {
                        // An exception's getMessage can be null, so the listener may receive null
                        // on these three paths.
                        errorMessage = e.getMessage();
                    } catch (JsonSyntaxException e) {
                        errorMessage = e.getMessage();
                    } catch (NullPointerException e) {
                        errorMessage = e.getMessage();
                    } catch (Throwable e) {
                        // Any other throwable first reports a failure with an empty message, so
                        // the listener sees an outcome. It is then rethrown out of onResponse.
                        getNextStudyListener.onGetNextStudyFailed("");
                        throw e;
                    }
                    getNextStudyListener.onGetNextStudyFailed(errorMessage);
                }
            }

            @Override
            public void onFailure(Call<DsaNextStudy> call, Throwable t) {
                getNextStudyListener.onGetNextStudyFailed(context.getString(R.string.connection_failed));
            }
        });
    }

    /**
     * Fetches overall progress with the device details and stored token. Some error statuses lead
     * to a token refresh and a full retry.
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
                            // The status is prefixed to the server message. For example, a 401
                            // with message "Expired" becomes "401: Expired". With no message the
                            // text is just "401".
                            errorMessage = response.code() + ": " + dsaErrorApi.getMessage();
                        } else {
                            errorMessage = "" + response.code();
                        }
                    }catch (IOException e){
                        // An unreadable error body, or one that is not valid JSON (below), is
                        // reported with the connection-failed text. The method then returns, so no
                        // token refresh is tried for those responses.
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
                        // A missing error body leaves errorMessage as "". The response still goes
                        // through the refresh check below.
                        e.printStackTrace();
                    }
                    // errorMessage is reassigned above, so the anonymous listener below cannot
                    // capture it. This final copy is what the refresh-failure path reports.
                    final String finalErrorMessage = errorMessage;
                    // When handleResponseError returns true, the token is refreshed and, on
                    // success, getMainProgress runs again from the start. The retry re-reads the
                    // stored token and fires onMainProgressStart a second time. If the refresh
                    // fails, the listener gets the message built from this response, not the
                    // refresh error.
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
                mainProgressListener.onMainProgressFailed(context.getString(R.string.connection_failed));
            }
        });
    }

}
