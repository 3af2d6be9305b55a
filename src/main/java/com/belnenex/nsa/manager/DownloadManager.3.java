package com.belnenex.nsa.manager;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;
import com.belnenex.nsa.R;
import com.belnenex.nsa.listener.BasicApiListener;
import com.belnenex.nsa.listener.DownloadListener;
import com.belnenex.nsa.listener.StudyPathDownloadListener;
import com.belnenex.nsa.model.DsaChecksumInfo;
import com.belnenex.nsa.networking.ConnectionBuilder;
import com.belnenex.nsa.networking.ConnectionInterface;
import com.belnenex.nsa.util.DSAPreferences;
import com.belnenex.nsa.util.TinyDB;
import java.io.IOException;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Drives checksum checks and file downloads for the DSA rule and study path files. Each public
 * method starts one asynchronous request and reports through a listener, so the listener a method
 * uses must be set before it is called.
 */
public class DownloadManager {
    /**
     * Holds the last status code (as a string) and message. It keeps the -1/"null" values until a
     * successful response overwrites it.
     */
    private String[] downloadResponse = {"-1", "null"};
    private StudyPathDownloadListener studyPathDownloadListener;
    private DownloadListener mListener;
    public void startDsaRuleChecksum(Context context) {
        Log.d("DOWNLOAD MANAGER", "startDsaRuleChecksum is started");
        mListener.onCheckSumStart();
        // Records which check is running, before any callback can fire.
        setWhatToCheckSum("checksum_dsa_rule");
        final TinyDB tinyDB = new TinyDB(context);
        // Read once, before the request, and compared against the server's sha1 in the callback.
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
                    // On success the body is taken as non-null and carrying a sha1. Any difference
                    // from the saved value, not just a newer one, counts as changed.
                    if (!oldChecksum.equals(response.body().getSha1())) {
                        Log.d("DOWNLOAD MANAGER", "checksum is not identical. Commencing download DSA Rule");
                        // Only records the URL. A caller that gets onCheckSumFinish(false) is
                        // expected to start the download, for example through
                        // startDownloadDsaRule.
                        setCurrentUrlDownloadDsaRule(response.body().getDownloadUrl());
                        // The new checksum is saved before the file is fetched. A failed download
                        // clears it again, so the next check does not treat the missing file as
                        // current.
                        tinyDB.putString("savedDsaRuleChecksum", response.body().getSha1());
                        mListener.onCheckSumFinish(false);
                    } else {
                        Log.d("DOWNLOAD MANAGER", "checksum is identical.");
                        // Keeps the status available to the listener even though nothing is
                        // downloaded.
                        downloadResponse = new String[] {String.valueOf(response.code()), response.message()};
                        mListener.onCheckSumFinish(true);
                    }
                } else {
                    String errorMessage = "";
                    boolean isAuthError = false;
                    try {
                        String responseBody = response.errorBody().string();
                        Log.d("DOWNLOAD", "responseBody: " + responseBody);
                        Gson gson = new Gson();
                        JsonObject json = gson.fromJson(responseBody, JsonObject.class);
                        // With no "desc" field the error counts as an auth error, whether or not
                        // an "error" field is there. With "desc" the error is passed on without
                        // reauthentication.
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
                        isAuthError = true;
                    } catch (JsonSyntaxException jse) {
                        jse.printStackTrace();
                        mListener.onDownloadFailure(-1, "Server error");
                        return;
                    } catch (NullPointerException ne) {
                        ne.printStackTrace();
                        isAuthError = true;
                    }
                    // The result decides whether to refresh the token and run the whole check
                    // again.
                    boolean isReauthenticate = handleResponseError(response.code(), call.request().url().toString(), errorMessage, isAuthError);
                    Log.d("DOWNLOAD", "isReauthenticate = " + isReauthenticate);
                    if (isReauthenticate) {
                        // Captured so a failed refresh reports the server's original error, not
                        // the refresh error (which the inner parameter shadows).
                        final String finalErrorMessage = errorMessage;
                        new RefreshToken(context)
                                .setApiListener(new BasicApiListener() {
                                    @Override
                                    public void onApiSuccess() {
                                        // Restarts from the top, so onCheckSumStart fires again
                                        // and the saved checksum is re-read.
                                        startDsaRuleChecksum(context);
                                    }

                                    @Override
                                    public void onApiFailure(String errorMessage) {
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
                // Transport failures such as no connection or a timeout use code -1, the same as
                // the malformed-body case.
                mListener.onDownloadFailure(-1, context.getString(R.string.connection_failed));
            }
        });
    }
    /**
     * Fetches the rule file into the download folder as DSARule.json. It reports through mListener
     * only; onDownloadStart is not called here.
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
                    // The file is written before the listener hears of success, so
                    // onDownloadFinish can read it right away.
                    writeFile(response.body(), FileManager.getDownloadFolder(context), "DSARule.json", false);
                    mListener.onDownloadFinish(downloadResponse);
                } else {
                    // Undoes the checksum saved by startDsaRuleChecksum, since the file it stands
                    // for was not written.
                    tinyDb.putString("savedDsaRuleChecksum", "");
                    String errorMessage = "";
                    try {
                        String responseBody = response.errorBody().string();
                        Log.d("DOWNLOAD", "responseBody: " + responseBody);
                        Gson gson = new Gson();
                        JsonObject json = gson.fromJson(responseBody, JsonObject.class);
                        // Only the "error" field is read here. If it is missing, the
                        // NullPointerException branch leaves the message empty.
                        errorMessage = response.code() + ": " + json.get("error").getAsString();
                    } catch(IOException ie){
                        ie.printStackTrace();
                    } catch (JsonSyntaxException jse) {
                        jse.printStackTrace();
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
                                        // Retries with the same URL after the token refresh.
                                        startDownloadDsaRule(urlDownload, context);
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
                // Clearing on transport failure too keeps the saved checksum from matching a file
                // that never arrived.
                tinyDb.putString("savedDsaRuleChecksum", "");
                mListener.onDownloadFailure(-1, context.getString(R.string.connection_failed));
            }
        });
    }
    /**
     * Checks one study path and downloads it straight away if it changed. It reports through
     * studyPathDownloadListener. studyPathName is both the preference key for its checksum and the
     * file name written on download.
     */
    public void startStudyPathChecksum(final Context context, final String studyPathName) {

        Log.d("DOWNLOAD MANAGER", "startStudyPathChecksum is started: " + studyPathName);
        studyPathDownloadListener.onStudyPathDownloadStart();
        // checksum study path
        final TinyDB tinyDB = new TinyDB(context);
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
                                // The download is only enqueued here, so the checksum below is
                                // saved before the download's callback runs. A failed download
                                // clears it again under the same key.
                                startDownloadStudyPath(context, response.body().getDownloadUrl(), studyPathName);
                                tinyDB.putString(studyPathName, response.body().getSha1());
                            } else {
                                Log.d("DOWNLOAD MANAGER", "checksum is identical.");
                                // An unchanged checksum counts as a finished download for the
                                // listener, with no file written.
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
                                // This message starts with the response's string form rather than
                                // just the code. The failure calls below then add the code in
                                // front again.
                                errorMessage = response + ": " + json.get("error").getAsString();
                            } catch(IOException ie){
                                ie.printStackTrace();
                            } catch (JsonSyntaxException jse) {
                                jse.printStackTrace();
                                // This branch reports through mListener, not
                                // studyPathDownloadListener, so both listeners must be set for
                                // this method.
                                mListener.onDownloadFailure(-1, "Server error");
                                return;
                            } catch (NullPointerException e) {
                                e.printStackTrace();
                            }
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
                                studyPathDownloadListener.onStudyPathDownloadFailure(response.code() + ": " + errorMessage);
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<DsaChecksumInfo> call, Throwable t) {
                        studyPathDownloadListener.onStudyPathDownloadFailure(context.getString(R.string.connection_failed));
                    }
                });
    }
    /**
     * A variant that only checks. It stores the URL and reports through mListener's checksum
     * callbacks, leaving the download to the caller (startDownloadStudyPath2).
     */
    public void startStudyPathChecksum2(final Context context, final String studyPathName) {

        Log.d("DOWNLOAD MANAGER", "startStudyPathChecksum2 is started: " + studyPathName);
        mListener.onCheckSumStart();
        setWhatToCheckSum("checksum_study_path");
        // checksum study path
        final TinyDB tinyDB = new TinyDB(context);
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
                                // startDownloadStudyPath2 clears it.
                                tinyDB.putString(studyPathName, response.body().getSha1());
                                setCurrentUrlDownloadStudyPath(response.body().getDownloadUrl());
                                mListener.onCheckSumFinish(false);
                            } else {
                                Log.d("DOWNLOAD MANAGER", "checksum is identical.");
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
                                                startStudyPathChecksum2(context, studyPathName);
                                            }

                                            @Override
                                            public void onApiFailure(String errorMessage) {
                                                // Every failure, including a failed refresh, is
                                                // reported as onCheckSumFinish(false). That is the
                                                // same signal as a changed checksum, so the listener
                                                // cannot tell an error from a needed download.
                                                mListener.onCheckSumFinish(false);
                                            }
                                        });
                            } else {
                                mListener.onCheckSumFinish(false);
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<DsaChecksumInfo> call, Throwable t) {
                        // The same false result covers transport failures.
                        mListener.onCheckSumFinish(false);
                    }
                });
    }
    /**
     * Used only by startStudyPathChecksum. jsonFilename must equal the study path name used there,
     * because it is both the file written and the key of the saved checksum.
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
                            // The file is written before onStudyPathDownloadFinish so the listener
                            // can load it.
                            writeFile(response.body(), FileManager.getDownloadFolder(context), jsonFilename, false);
                            downloadResponse = new String[] {String.valueOf(response.code()), response.message()};
                            studyPathDownloadListener.onStudyPathDownloadFinish(jsonFilename);
                        } else {
                            // Clears the checksum that startStudyPathChecksum saved, so the next
                            // check downloads again.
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
                                // Unlike the other methods, this one puts the parser's exception
                                // text into the failure message.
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
                                                // Retries only the download. The checksum already
                                                // saved under jsonFilename stays unless this retry
                                                // fails too.
                                                startDownloadStudyPath(context, urlDownload, jsonFilename);
                                            }

                                            @Override
                                            public void onApiFailure(String errorMessage) {
                                                studyPathDownloadListener.onStudyPathDownloadFailure(response.code() + ": " + finalErrorMessage);
                                            }
                                        });
                            } else {
                                studyPathDownloadListener.onStudyPathDownloadFailure(response.code() + ": " + errorMessage);
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                        // Cleared on transport failure as well, for the same reason as above.
                        tinyDB.putString(jsonFilename, "");
                        Log.d("DOWNLOAD", t.getCause()+" "+t.getMessage());
                        studyPathDownloadListener.onStudyPathDownloadFailure(context.getString(R.string.connection_failed));
                    }
                });
    }
    /**
     * The public counterpart of startDownloadStudyPath. It reports through mListener and signals
     * onDownloadStart first. jsonFilename must be the key that startStudyPathChecksum2 saved the
     * checksum under, or a failure clears the wrong entry.
     */
    public void startDownloadStudyPath2(final Context context, final String urlDownload, final String jsonFilename) {
        Log.d("DOWNLOAD MANAGER", "startDownloadStudyPath2 is started: " + urlDownload);
        final TinyDB tinyDB = new TinyDB(context);
        setWhatToDownload("download_study_path");
        mListener.onDownloadStart();
        new ConnectionBuilder(DSAPreferences.getServer(context))
                .initConnection(ConnectionInterface.class)
                .getDsaFile(DSAPreferences.getToken(context), urlDownload)
                .enqueue(new Callback<ResponseBody>() {
                    @Override
                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                        if (response.isSuccessful()) {
                            Log.d("DOWNLOAD MANAGER", "Download StudyPath " + jsonFilename + " is success");
                            // Written before the status is recorded and before onDownloadFinish,
                            // so the listener sees both the file and the status.
                            writeFile(response.body(), FileManager.getDownloadFolder(context), jsonFilename, false);
                            downloadResponse = new String[] {String.valueOf(response.code()), response.message()};
                            mListener.onDownloadFinish(downloadResponse);
                        } else {
                            // Undoes the checksum saved in startStudyPathChecksum2.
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
                                                // Re-runs the whole method, so onDownloadStart fires
                                                // again on each retry.
                                                startDownloadStudyPath2(context, urlDownload, jsonFilename);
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
                        // Transport failure also forgets the checksum, so the next check reports a
                        // change.
                        tinyDB.putString(jsonFilename, "");
                        mListener.onDownloadFailure(-1, context.getString(R.string.connection_failed));
                    }
                });
    }
}
