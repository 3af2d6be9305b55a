package com.belnenex.nsa.manager;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.belnenex.nsa.R;
import com.belnenex.nsa.listener.BasicApiListener;
import com.belnenex.nsa.listener.CertificationTestListener;
import com.belnenex.nsa.listener.CertificationTestReviewListener;
import com.belnenex.nsa.listener.DownloadListener;
import com.belnenex.nsa.listener.MasteryTestListener;
import com.belnenex.nsa.listener.ProMenuLessonListener;
import com.belnenex.nsa.listener.RefreshTokenListener;
import com.belnenex.nsa.listener.RepeatedLessonListener;
import com.belnenex.nsa.listener.StudyRecordResponseListener;
import com.belnenex.nsa.model.CertificationTest;
import com.belnenex.nsa.model.CertificationTestReview;
import com.belnenex.nsa.model.DsaErrorApi;
import com.belnenex.nsa.model.DsaStudyRecord;
import com.belnenex.nsa.model.DsaToken;
import com.belnenex.nsa.model.DsaUserData;
import com.belnenex.nsa.model.MasteryTestModel;
import com.belnenex.nsa.model.NewDsaStudyRecordResponse;
import com.belnenex.nsa.model.ProMenuLesson;
import com.belnenex.nsa.networking.ConnectionBuilder;
import com.belnenex.nsa.networking.ConnectionInterface;
import com.belnenex.nsa.util.DSAPreferences;

import java.io.BufferedInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Manages API calls and file downloads.
 */
public class DownloadManager {
    /**
     * Each request method calls its listener without a null check, so the matching listener must
     * be assigned before that method is called.
     */
    private DownloadListener mListener;
    private ProMenuLessonListener proMenuLessonListener;
    private StudyRecordResponseListener studyRecordResponseListener;
    private CertificationTestListener certificationTestListener;
    private MasteryTestListener masteryTestListener;
    private BasicApiListener basicApiListener;
    private CertificationTestReviewListener certificationTestReviewListener;

    /**
     * Fetches a lesson. When the call is rejected and handleResponseError returns true, the token
     * is refreshed and the same request is sent again with the same arguments. If the refresh
     * fails, the caller gets the original HTTP message, not the refresh error.
     */
    public void getProMenuLesson(final Context context, final String lessonCode, final int unitId){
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
        // Fires before enqueue, so the listener always sees the start before any success or
        // failure.
        proMenuLessonListener.onGetProMenuLessonStart();
        call.enqueue(new Callback<ProMenuLesson>() {
            @Override
            public void onResponse(Call<ProMenuLesson> call, Response<ProMenuLesson> response) {
                if(response.isSuccessful()) {
                    Log.d("getProMenuLesson", "onResponse: " + new Gson().toJson(response.body()));
                    proMenuLessonListener.onGetProMenuLessonSuccess(response.body());
                } else {
                    // Here the HTTP reason phrase is passed in. sendStudyRecordPro passes the
                    // message parsed from the error body instead.
                    boolean refreshToken = handleResponseError(response.code(), call.request().url().toString(), response.message(), true);
                    if(!refreshToken) {
                        proMenuLessonListener.onGetProMenuLessonFailed(response.message());
                    } else {
                        // get message
                        final String finalErrorMessage = response.message();
                        // Constructing RefreshToken sends nothing. setApiListener stores the
                        // listener and starts the refresh request, so the listener must be given
                        // through that setter.
                        new RefreshToken(context).setApiListener(new BasicApiListener() {
                            @Override
                            public void onApiSuccess() {
                                // The retry reads the token from preferences again. RefreshToken
                                // stores the new token before calling onApiSuccess, so this
                                // request carries it. No retry count is kept, so each successful
                                // refresh followed by another refresh-worthy rejection repeats the
                                // cycle.
                                getProMenuLesson(context, lessonCode, unitId);
                            }
                            @Override
                            public void onApiFailure(final String m) {
                                // Reports finalErrorMessage from the first failure; the refresh
                                // message m is dropped.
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

    /**
     * Reports start before the call is built. Unlike getProMenuLesson, a rejected response goes
     * straight to the failure callback with no token refresh.
     */
    public void getProMenuCTPageReview(Context context, String pageCode){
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
        // call.request() exposes the URL built from the arguments before the call is enqueued.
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

    /**
     * Sends one study record. The failure message comes from the JSON error body. If that body is
     * not valid JSON, "Server Error" is reported and no token refresh is tried. If the body cannot
     * be read or yields null, the message stays empty and the refresh check still runs.
     */
    public void sendStudyRecordPro(final DsaStudyRecord studyRecord, final Context context) {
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
                    // Default kept when reading or parsing the error body throws IOException or
                    // NullPointerException.
                    String message = "";
                    try {
                        String errBody = response.errorBody().string();
                        Log.d("DOWNLOAD", "responseBody: " + errBody);
                        // A missing error body, or one that parses to null, throws
                        // NullPointerException. That is caught below, leaving message unchanged.
                        message = new Gson().fromJson(errBody, DsaErrorApi.class).getMessage();
                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch(JsonSyntaxException e) {
                        e.printStackTrace();
                        studyRecordResponseListener.onStudyRecordResponseFailed("Server Error");
                        // Returning here skips handleResponseError, so a malformed error body
                        // never leads to a token refresh.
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
                                // Resends the same studyRecord object with the freshly stored
                                // token.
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
                studyRecordResponseListener.onStudyRecordResponseFailed(context.getString(R.string.connection_failed));
            }
        });
    }

    /**
     * Exchanges the stored token for a new one through the JWT connection. On success the new
     * token is saved before the listener is told, so callers that retry read it from preferences.
     * On an error response the message defaults to "Server Error" unless the error body parses.
     */
    private class RefreshToken {
        Context context;
        BasicApiListener basicApiListener;

        public RefreshToken(Context context) {
            this.context = context;
        }

        public void setApiListener(BasicApiListener basicApiListener) {
            this.basicApiListener = basicApiListener;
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
                        // Must happen before onApiSuccess, because the retry in the listener reads
                        // the token from preferences.
                        DSAPreferences.setToken(context, newToken.getToken());
                        Log.d("DOWNLOAD MANAGER", "new token received");
                        basicApiListener.onApiSuccess();
                    } else {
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
                    basicApiListener.onApiFailure(context.getString(R.string.connection_failed));
                }
            });
        }
    }

    /**
     * Same exchange as RefreshToken, but it reports both a message and a code to a
     * RefreshTokenListener. On an error response the default message is the HTTP reason phrase
     * rather than "Server Error".
     */
    private class RefreshToken2 {
        Context context;
        RefreshTokenListener refreshTokenListener;
        public RefreshToken2(Context context) {this.context = context;}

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
                        DSAPreferences.setToken(context, newToken.getToken());
                        Log.d("DOWNLOAD MANAGER", "new token received");
                        // Passes the HTTP status as well, so the listener can tell codes apart
                        // even on success.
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
                    // Code 0 is never an HTTP status, so it marks a connection failure as opposed
                    // to a server rejection.
                    refreshTokenListener.onRefreshFailure(context.getString(R.string.connection_failed), 0);
                }
            });
        }
    }

    /**
     * Downloads aurl[0] into the directory aurl[1] under the file name aurl[2]. The result is
     * {response code, message}, where the message is the HTTP reason phrase or the exception text.
     */
    private class DownloadFileAsync extends AsyncTask<String, String, String[]> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mListener.onDownloadStart();
        }

        @Override
        protected String[] doInBackground(String... aurl) {
            // Stays -1 when the failure happens before a response code is read, so
            // onDownloadFinish gets "-1" in that case.
            int responseCode = -1;
            try {
                URL url = new URL(aurl[0]);
                HttpURLConnection con = (HttpURLConnection) url.openConnection();
                con.connect();
                int lenghtOfFile = con.getContentLength();

                responseCode = con.getResponseCode();
                Log.d(getClass().getSimpleName(), "Length of file: " + lenghtOfFile);
                Log.d(getClass().getSimpleName(), "responseCode: " + responseCode);

                // url.openStream() opens a second connection. The length and response code above
                // come from con, while the bytes come from this stream.
                InputStream is = new BufferedInputStream(url.openStream());

                // Runs before the output file is opened; FileOutputStream throws
                // FileNotFoundException when the parent directory does not exist.
                dirChecker(aurl[1]);
                OutputStream os = new FileOutputStream(aurl[1] + "/" + aurl[2]);

                byte data[] = new byte[1024];

                long total = 0;

                int count;
                while ((count = is.read(data)) != -1) {
                    total += count;
                    // Percent of the reported length. For example, total = 512000 and length =
                    // 1024000 gives 51200000 / 1024000 = 50. total is a long, so total * 100 does
                    // not overflow int above about 21 MB; the cast happens after the division.
                    publishProgress("" + (int) ((total * 100) / lenghtOfFile));
                    os.write(data, 0, count);
                }

                os.flush();
                os.close();
                is.close();
                // The reason phrase is read after the body has been fully written.
                return new String[]{String.valueOf(responseCode), con.getResponseMessage()};
            } catch (IOException e) {
                Log.e(getClass().getSimpleName(), e.getMessage());
                // Any IOException, including one from connect or the file, ends the task here.
                // Streams opened before the exception are not closed on this path.
                return new String[]{String.valueOf(responseCode), e.getMessage()};
            }
        }

        /**
         * Runs on the UI thread with the values given to publishProgress.
         */
        protected void onProgressUpdate(String... progress) {
            Log.d(getClass().getSimpleName(), "progress: " + progress[0]);
            mListener.onDownloadProgress(Long.parseLong(progress[0]), Long.parseLong(progress[1]), Integer.parseInt(progress[2]));
        }

        @Override
        protected void onPostExecute(String[] unused) {
            Log.d(getClass().getSimpleName(), "responseCode: " + unused[0]);
            // Runs on the UI thread and passes the whole {code, message} array on. This runs for
            // failures too, so the listener has to inspect the array.
            mListener.onDownloadFinish(unused);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            // Called instead of onPostExecute when the task is cancelled, so onDownloadFinish is
            // not called in that case.
            mListener.onDownloadCancel();
        }
    }

    /**
     * Signs in again with the stored user data and saves the returned token before notifying
     * mApiListener. Error handling follows RefreshToken: "Server Error" unless the error body
     * parses.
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

        /**
         * Both overloads start the sign-in request immediately, so only one should be called per
         * instance.
         */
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
                        // Saved before onApiSuccess, so work started from the callback reads the
                        // new token.
                        DSAPreferences.setToken(context, token.getToken());
                        Log.d("DOWNLOAD MANAGER", "resigning in - token received");
                        mApiListener.onApiSuccess();
                    } else {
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
                    mApiListener.onApiFailure(context.getString(R.string.connection_failed));
                }
            });
        }
    }
}
