package com.belnenex.nsa.manager;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;
import com.belnenex.nsa.R;
import com.belnenex.nsa.listener.BasicApiListener;
import com.belnenex.nsa.listener.DownloadApkListener;
import com.belnenex.nsa.listener.DownloadCertificateListener;
import com.belnenex.nsa.listener.DownloadListener;
import com.belnenex.nsa.model.DsaFlowChecksum;
import com.belnenex.nsa.model.DsaFlowListChecksum;
import com.belnenex.nsa.networking.ConnectionBuilder;
import com.belnenex.nsa.networking.ConnectionInterface;
import com.belnenex.nsa.networking.ProgressListener;
import com.belnenex.nsa.util.DSAPreferences;
import com.belnenex.nsa.util.TinyDB;
import java.io.IOException;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class DownloadManager {

    private String[] downloadResponse = {"-1", "null"};
    private DownloadListener mListener;
    private DownloadApkListener downloadApkListener;
    private Call<ResponseBody> apkCall;
    private DownloadCertificateListener downloadCertificateListener;
    private Call<ResponseBody> certificationCall;

    public void startDownloadRetrofit(final Context context, final String fileName, final String saveLocation, final String lessonName) {
        final TinyDB tinyDB = new TinyDB(context);
        final String saveFileNameWithExtension = lessonName + ".zip";
        setWhatToDownload("download_lesson_zip");

        ConnectionInterface connectionInterface = new ConnectionBuilder(DSAPreferences.getServer(context))
                .initConnection(ConnectionInterface.class, new ProgressListener() {
                    @Override
                    public void update(long bytesRead, long contentLength, boolean done) {

                        if (done) {
                            return;
                        }
                        int currentProgress = (int) ((100 * bytesRead) / contentLength);
                        mListener.onDownloadProgress(bytesRead, contentLength, currentProgress);
                    }
                });
        Call<ResponseBody> responseBodyCall = connectionInterface.getZipFileJCT(DSAPreferences.getToken(context),
                getCurrentUrlDownloadZip());

        responseBodyCall.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                downloadResponse = new String[]{String.valueOf(response.code()), response.message()};
                if (response.isSuccessful()) {
                    Log.d("response", "code: " + response.code() + " | message: " + response.message() + " | body: " + response.body().contentLength());

                    writeFile(response.body(), saveLocation, saveFileNameWithExtension, true);
                } else {
                    String errorMessage = "";
                    tinyDB.putString(lessonName + "-sha1", "");
                    try {
                        String responseBody = response.errorBody().string();
                        Log.d("DOWNLOAD", "responseBody: " + responseBody);
                        JsonObject jsonObject = new Gson().fromJson(responseBody, JsonObject.class);
                        errorMessage = response.code() + ": " + jsonObject.get("error").getAsString();
                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (JsonSyntaxException e) {
                        e.printStackTrace();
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
                                startDownloadRetrofit(context, fileName, saveLocation, lessonName);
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
                tinyDB.putString(lessonName + "-sha1", "");
                mListener.onDownloadFailure(-1, context.getString(R.string.connection_failed));
            }
        });

        mListener.onDownloadStart();
    }

    public void startDownloadApk(final Context context, final String fileName, final String urlDownload, final String destinationFolder) {

        ConnectionInterface connectionInterface = new ConnectionBuilder(DSAPreferences.getServer(context))
                .initConnection(ConnectionInterface.class, new ProgressListener() {
                    @Override
                    public void update(long bytesRead, long contentLength, boolean done) {
                        if (done) {
                            return;
                        }
                        int currentProgress = (int) ((100 * bytesRead) / contentLength);
                        downloadApkListener.onDownloadApkProgress(bytesRead, contentLength, currentProgress);
                    }
                });
        apkCall = connectionInterface.downloadApk(DSAPreferences.getToken(context), urlDownload);

        apkCall.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response.isSuccessful()) {
                    writeFile(response.body(), destinationFolder, fileName, true);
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
                        downloadApkListener.onDownloadApkFailure("Server error", urlDownload);
                        return;
                    } catch (NullPointerException e) {
                        e.printStackTrace();
                    }

                    if (handleResponseError(response.code(), call.request().url().toString(), errorMessage, true)) {
                        final String finalErrorMessage = errorMessage;
                        new RefreshToken(context).setApiListener(new BasicApiListener() {
                            @Override
                            public void onApiSuccess() {
                                startDownloadApk(context, fileName, urlDownload, destinationFolder);
                            }

                            @Override
                            public void onApiFailure(String errorMessage) {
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
                if (apkCall.isCanceled()) {
                    downloadApkListener.onDownloadApkCancel();
                } else {
                    downloadApkListener.onDownloadApkFailure(context.getString(R.string.connection_failed), urlDownload);
                }
            }
        });

        downloadApkListener.onDownloadApkStart();
    }

    public void cancelDownloadApk() {
        apkCall.cancel();
    }

    public void downloadCertificate(final Context context, final String fileName, final String urlDownload, final String destinationFolder) {

        ConnectionInterface connectionInterface = new ConnectionBuilder(DSAPreferences.getServer(context))
                .initConnection(ConnectionInterface.class, (bytesRead, contentLength, done) -> {
                    if (done) {
                        return;
                    }
                    int currentProgress = (int) ((100 * bytesRead) / contentLength);
                    downloadCertificateListener.onDownloadCertificateProgress(bytesRead, contentLength, currentProgress);
                });
        certificationCall = connectionInterface.downloadApk(DSAPreferences.getToken(context), urlDownload);

        certificationCall.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response.isSuccessful()) {
                    writeFile(response.body(), destinationFolder, fileName, true);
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
                        downloadCertificateListener.onDownloadCertificateFailure("Server error", urlDownload);
                        return;
                    } catch (NullPointerException e) {
                        e.printStackTrace();
                    }

                    if (handleResponseError(response.code(), call.request().url().toString(), errorMessage, true)) {
                        final String finalErrorMessage = errorMessage;
                        new RefreshToken(context).setApiListener(new BasicApiListener() {
                            @Override
                            public void onApiSuccess() {
                                downloadCertificate(context, fileName, urlDownload, destinationFolder);
                            }

                            @Override
                            public void onApiFailure(String errorMessage) {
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
                if (certificationCall.isCanceled()) {
                    downloadCertificateListener.onDownloadCertificateCancel();
                } else {
                    downloadCertificateListener.onDownloadCertificateFailure(context.getString(R.string.connection_failed), urlDownload);
                }
            }
        });

        downloadCertificateListener.onDownloadCertificateStart();
    }

    public void cancelDownloadCertificate() {
        certificationCall.cancel();
    }

    private boolean handleResponseError(int responseCode, String failedUrl, String errorMessage, boolean addAutomatically) {
        Log.d("response_code ", String.valueOf(responseCode));
        if (addAutomatically) {
            // client timeout, gateway timeout and internal server error are not retried
            if (responseCode == 408
                    || responseCode == 504
                    || responseCode == 500) {
                return false;
            } else {
                return true;
            }
        } else {
            return false;
        }
    }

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

    public void startDsaFlowChecksum(Context context) {
        Log.d("DOWNLOAD", "startDsaFlowChecksum is started");
        mListener.onCheckSumStart();
        setWhatToCheckSum("checksum_dsa_flow");
        TinyDB tinyDB = new TinyDB(context);
        String sha1 = tinyDB.getString("savedDsaFlowChecksum");
        Call<DsaFlowChecksum> call = new ConnectionBuilder(DSAPreferences.getServer(context))
                .initConnectionApiContent(ConnectionInterface.class)
                .checksumDsaFlow(DSAPreferences.getToken(context));
        Log.d("XXXURL", "startDsaFlowChecksum - url: " + call.request().url());
        call.enqueue(new Callback<DsaFlowChecksum>() {
            @Override
            public void onResponse(Call<DsaFlowChecksum> call, Response<DsaFlowChecksum> response) {
                Log.d("DOWNLOAD", "onResponse: " + response.code() + " -- " + response.message());
                if (response.isSuccessful()) {
                    if (!sha1.equals(response.body().getSha1())) {
                        Log.d("DOWNLOAD", "checksum is not identical. Commencing download DSA Flow");
                        tinyDB.putString("savedDsaFlowChecksum", response.body().getSha1());
                        setCurrentUrlDownloadDsaFlow(response.body().getDownloadUrl());
                        Log.d("URLDownload", "download_url: " + response.body().getDownloadUrl());
                        mListener.onCheckSumFinish(false);
                    } else {
                        Log.d("DOWNLOAD", "checksum is identical.");
                        mListener.onCheckSumFinish(true);
                    }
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
                        mListener.onDownloadFailure(-1, "Server error");
                        return;
                    } catch (NullPointerException e) {
                        e.printStackTrace();
                    } catch (UnsupportedOperationException e) {
                        e.printStackTrace();
                        mListener.onDownloadFailure(-1, "Server error");
                        return;
                    }
                    if (handleResponseError(response.code(), call.request().url().toString(), errorMessage, true)) {
                        final String finalErrorMessage = errorMessage;
                        new RefreshToken(context).setApiListener(new BasicApiListener() {
                            @Override
                            public void onApiSuccess() {
                                startDsaFlowChecksum(context);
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
            public void onFailure(Call<DsaFlowChecksum> call, Throwable t) {
                mListener.onDownloadFailure(-1, context.getString(R.string.connection_failed));
            }
        });
    }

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
                        mListener.onDownloadFailure(-1, context.getString(R.string.connection_failed));
                    }
                });
    }

    public void startDownloadDsaFlow(final String urlDownload, final Context context) {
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
                            downloadResponse = new String[]{String.valueOf(response.code()), response.message()};
                            Log.d("XXXTOAST", "onResponse: " + new Gson().toJson(downloadResponse));
                            writeFile(response.body(), FileManager.getDownloadFolder(context), "DSAFlow.json", false);
                            mListener.onDownloadFinish(downloadResponse);
                        } else {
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
                        tinyDB.putString("savedDsaFlowChecksum", "");
                        mListener.onDownloadFailure(-1, context.getString(R.string.connection_failed));
                    }
                });
    }
}
