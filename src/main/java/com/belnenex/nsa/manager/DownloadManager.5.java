package com.belnenex.nsa.manager;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.belnenex.nsa.R;
import com.belnenex.nsa.listener.BasicApiListener;
import com.belnenex.nsa.listener.CertificationTestReviewListener;
import com.belnenex.nsa.listener.ChangePasswordListener;
import com.belnenex.nsa.listener.MyLessonsDataListener;
import com.belnenex.nsa.listener.MyLessonsPlayedListener;
import com.belnenex.nsa.listener.RefreshTokenListener;
import com.belnenex.nsa.listener.SrToleranceListener;
import com.belnenex.nsa.listener.UpdateAvatarListener;
import com.belnenex.nsa.listener.UserProfileListener;
import com.belnenex.nsa.model.CertificationTestReview;
import com.belnenex.nsa.model.ChangePassword;
import com.belnenex.nsa.model.ChangePasswordResponse;
import com.belnenex.nsa.model.DsaErrorApi;
import com.belnenex.nsa.model.MyLessonsData;
import com.belnenex.nsa.model.MyLessonsPlayedResponse;
import com.belnenex.nsa.model.SrToleranceResponse;
import com.belnenex.nsa.model.UserProfile;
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
 * Each request method reports through exactly one listener field. It calls that listener's start
 * callback synchronously before anything else, so the matching field must be non-null before the
 * method is called. All results arrive later through Retrofit's enqueue callbacks.
 */
public class DownloadManager {

    private MyLessonsDataListener myLessonsDataListener;
    private CertificationTestReviewListener certificationTestReviewListener;
    private ChangePasswordListener changePasswordListener;
    private UserProfileListener userProfileListener;
    private SrToleranceListener srToleranceListener;
    private UpdateAvatarListener updateAvatarListener;
    private MyLessonsPlayedListener myLessonsPlayedListener;

    public void setPlayedMyLessons(final String sr_id, final Context context) {
        myLessonsPlayedListener.onSetPlayedStart();
        final String accessToken = DSAPreferences.getToken(context);

        // A new ConnectionBuilder is made from the stored server on every call, so a change to the
        // server preference applies from the next request. The device fields, language and token
        // are also read fresh each time.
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
                    // If reading the error body throws IOException, the listener receives this
                    // empty string as the message.
                    String defaultMessage = "";
                    try {
                        String responseBody = response.errorBody().string();
                        Log.d("DownloadManager", "setPlayedMyLessons - Failed: " + responseBody);
                        // The error body is parsed with the same shape as a successful played
                        // response, and only its message is passed on.
                        defaultMessage = new Gson().fromJson(responseBody, MyLessonsPlayedResponse.class).getMessage();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    myLessonsPlayedListener.onSetPlayedFailed(defaultMessage);
                }
            }

            @Override
            public void onFailure(Call<MyLessonsPlayedResponse> call, Throwable t) {
                // Transport failures, such as no network or a timeout, get the fixed
                // connection-failed string, not the throwable's message.
                myLessonsPlayedListener.onSetPlayedFailed(context.getString(R.string.connection_failed));
            }
        });
    }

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
                    // Only the HTTP reason phrase is reported here; the error body is not read.
                    myLessonsDataListener.onGetMyLessonsFailed(response.message());
                }
            }

            @Override
            public void onFailure(Call<MyLessonsData> call, Throwable t) {
                myLessonsDataListener.onGetMyLessonsFailed(context.getResources().getString(R.string.connection_failed));
            }
        });
    }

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
                    // Only the HTTP reason phrase is reported here; the error body is not read.
                    certificationTestReviewListener.onCertificationTestReviewFailed(response.message());
                }
            }

            @Override
            public void onFailure(Call<CertificationTestReview> call, Throwable t) {
                Log.d("getCertTestReview", "onFailure: " + t.getMessage());
                certificationTestReviewListener.onCertificationTestReviewFailed(context.getResources().getString(R.string.connection_failed));
            }
        });
    }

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
                    // Only a 400 response has its body parsed as a ChangePasswordResponse, and the
                    // server's message is shown to the user. Every other failing code reports the
                    // HTTP reason phrase.
                    if(response.code() == 400) {
                        // On IOException this branch only prints the stack trace and does not call
                        // the listener.
                        try {
                            ChangePasswordResponse errorResponse = new Gson()
                                    .fromJson(response.errorBody().string(), ChangePasswordResponse.class);
                            Log.d("changePassword", "onResponse failed: " + errorResponse.getMessage());
                            changePasswordListener.onChangePasswordFailed(errorResponse.getMessage());
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    } else {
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
                // Stays empty on success. On failure it holds "code: message" or just the code,
                // before getErrorMessage may replace it.
                String error = "";
                if (response.isSuccessful()) {
                    UserProfile userProfile = response.body();

                    // The full profile is serialised to the debug log on every successful fetch.
                    Log.d("getUserProfile", "userProfile: " + new Gson().toJson(userProfile));
                    userProfileListener.onGetUserProfileSuccess(userProfile);
                } else {
                    try {
                        String responseBody = response.errorBody().string();
                        Log.d("DOWNLOAD", "getUserProfile - responseBody: " + responseBody);

                        DsaErrorApi apiError = new Gson().fromJson(responseBody, DsaErrorApi.class);

                        if (apiError != null && apiError.getMessage() != null) {
                            // For code 401 with message "expired" this gives "401: expired". With
                            // no message in the body it is just "401".
                            error = response.code() + ": " + apiError.getMessage();
                        } else {
                            error = "" + response.code();
                        }
                    } catch (IOException i) {
                        i.printStackTrace();
                        // Unreadable or malformed error bodies end here with the connection-failed
                        // text and the HTTP code, skipping the refresh check.
                        userProfileListener.onGetUserProfileFailed(context.getString(R.string.connection_failed), response.code());
                        return;
                    } catch (JsonSyntaxException j) {
                        j.printStackTrace();
                        userProfileListener.onGetUserProfileFailed(context.getString(R.string.connection_failed), response.code());
                        return;
                    } catch (NullPointerException n) {
                        n.printStackTrace();
                    }

                    // When this returns true, the token is refreshed and the whole request is
                    // issued again on success. The retry runs through this same path, so a retry
                    // that fails the same way starts another refresh. When it returns false, the
                    // text is passed through getErrorMessage and reported once.
                    if (handleResponseError(response.code(), call.request().url().toString(), error, true)) {
                        new RefreshToken2(context).setListener(new RefreshTokenListener() {
                            @Override
                            public void onRefreshSuccess(String token, int code) {
                                // The refreshed token is not passed along; the retry reads it
                                // again from DSAPreferences.
                                getUserProfile(context);
                            }

                            @Override
                            public void onRefreshFailure(String error, int code) {
                                // Unlike the tolerance calls, a failed refresh reports the
                                // refresh's own error and code, not the profile response's.
                                userProfileListener.onGetUserProfileFailed(error, code);
                            }
                        });
                    } else {
                        error = getErrorMessage(response.code(), error, call.request().url().toString());

                        userProfileListener.onGetUserProfileFailed(error, response.code());
                    }
                }
            }

            @Override
            public void onFailure(Call<UserProfile> call, Throwable t) {
                // Code 0 tells the listener that no HTTP response arrived at all, which no real
                // status code can produce.
                userProfileListener.onGetUserProfileFailed(context.getResources().getString(R.string.connection_failed), 0);
            }
        });
    }

    public void getSrTolerance(final Context context) {
        srToleranceListener.onSrToleranceStart();

        String accessToken = DSAPreferences.getToken(context);

        ConnectionInterface connectionInterface = new ConnectionBuilder(DSAPreferences.getServer(context))
                .initConnectionApiDsa(ConnectionInterface.class);
        // Here the token comes before the language, unlike the lesson and profile calls. The
        // arguments are positional, so this order must match the parameters of getSrTolerance.
        final Call<SrToleranceResponse> call = connectionInterface.getSrTolerance(DSAPreferences.getInstance(context).getNSDeviceBrand(context),
                DSAPreferences.getInstance(context).getNSDeviceModel(context),
                DSAPreferences.getInstance(context).getNSDeviceOS(context),
                DSAPreferences.getInstance(context).getNSDeviceOSVersion(context),
                DSAPreferences.getInstance(context).getNSApplicationVersion(context),
                accessToken,
                getAppLanguage(context));

        // Building the URL for this log creates the request before enqueue; the same Call object
        // is then sent.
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
                        // Parsed as DsaErrorApi, the same error shape used by getUserProfile and
                        // sendSrToleranceLevel.
                        String responseBody = response.errorBody().string();
                        Log.d("DOWNLOAD", "SrToleranceResponse - responseBody: " + responseBody);

                        DsaErrorApi apiError = new Gson().fromJson(responseBody, DsaErrorApi.class);

                        if (apiError != null && apiError.getMessage() != null) {
                            error = response.code() + ": " + apiError.getMessage();
                        } else {
                            error = "" + response.code();
                        }
                    } catch (IOException i) {
                        i.printStackTrace();
                        // Unreadable or malformed error bodies end here with the connection-failed
                        // text, skipping the refresh check.
                        srToleranceListener.onSrToleranceFailed(context.getString(R.string.connection_failed));
                        return;
                    } catch (JsonSyntaxException j) {
                        j.printStackTrace();
                        srToleranceListener.onSrToleranceFailed(context.getString(R.string.connection_failed));
                        return;
                    } catch (NullPointerException n) {
                        // A NullPointerException leaves error empty, and the refresh check then
                        // runs with only the response code.
                        n.printStackTrace();
                    }

                    if (handleResponseError(response.code(), call.request().url().toString(), error, true)) {
                        // The error local is reassigned later in this method, so the anonymous
                        // listener cannot capture it directly. This final copy keeps the text from
                        // the first failed response, and a refresh failure reports that text
                        // rather than apiErrMsg.
                        final String msg = error;
                        new RefreshToken(context).setApiListener(new BasicApiListener() {
                            @Override
                            public void onApiSuccess() {
                                // A successful refresh reruns the request from the start,
                                // including another onSrToleranceStart callback.
                                getSrTolerance(context);
                            }

                            @Override
                            public void onApiFailure(String apiErrMsg) {
                                srToleranceListener.onSrToleranceFailed(msg);
                            }
                        });
                    } else {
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

    public void sendSrToleranceLevel(final Context context, final int level) {
        // Shares srToleranceListener with getSrTolerance, so both the read and the update report
        // through the same start, success and failure callbacks.
        srToleranceListener.onSrToleranceStart();

        String accessToken = DSAPreferences.getToken(context);

        ConnectionInterface connectionInterface = new ConnectionBuilder(DSAPreferences.getServer(context))
                .initConnectionApiDsa(ConnectionInterface.class);
        // Same positional order as getSrTolerance, with the token before the language, followed by
        // the chosen level.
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
                    } catch (IOException i) {
                        i.printStackTrace();
                        // Unreadable or malformed error bodies end here with the connection-failed
                        // text, skipping the refresh check.
                        srToleranceListener.onSrToleranceFailed(context.getString(R.string.connection_failed));
                        return;
                    } catch (JsonSyntaxException j) {
                        j.printStackTrace();
                        srToleranceListener.onSrToleranceFailed(context.getString(R.string.connection_failed));
                        return;
                    } catch (NullPointerException n) {
                        n.printStackTrace();
                    }

                    if (handleResponseError(response.code(), call.request().url().toString(), error, true)) {
                        // The error local is reassigned later in this method, so the anonymous
                        // listener cannot capture it directly. This final copy keeps the text from
                        // the first failed response, and a refresh failure reports that text
                        // rather than apiErrMsg.
                        final String msg = error;
                        new RefreshToken(context).setApiListener(new BasicApiListener() {
                            @Override
                            public void onApiSuccess() {
                                // The retry sends the same level that was chosen for the original
                                // call.
                                sendSrToleranceLevel(context, level);
                            }

                            @Override
                            public void onApiFailure(String apiErrMsg) {
                                srToleranceListener.onSrToleranceFailed(msg);
                            }
                        });
                    } else {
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

    public void updateAvatar(final Context context, File file) {
        updateAvatarListener.onUpdateAvatarStart();
        String accessToken = DSAPreferences.getToken(context);

        // The part is always labelled image/jpeg, whatever the file's real format. OkHttp reads
        // the file when the request body is written, so the file must still exist until the upload
        // has been sent.
        RequestBody reqFile = RequestBody.create(MediaType.parse("image/jpeg"), file);
        // The server receives the image under the form field "avatar", with the local file name as
        // the part's file name.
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
                    // A successful response carries no data to the listener; the response body is
                    // not read.
                    updateAvatarListener.onUpdateAvatarSuccess();
                } else {
                    ResponseBody body = response.body();
                    // Every non-2xx response reports the fixed text "Failed", whatever the status
                    // code or body.
                    updateAvatarListener.onUpdateAvatarFailure("Failed");
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // A transport failure during the upload gets the connection-failed string, kept
                // separate from a server rejection.
                updateAvatarListener.onUpdateAvatarFailure(context.getString(R.string.connection_failed));
            }
        });
    }

}
