package com.belnenex.nsa.manager;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.belnenex.nsa.R;
import com.belnenex.nsa.listener.AccountDeletionRequestListener;
import com.belnenex.nsa.listener.BasicApiListener;
import com.belnenex.nsa.listener.MyLessonsLessonListener;
import com.belnenex.nsa.listener.MyLessonsLevelListener;
import com.belnenex.nsa.listener.MyLessonsTeacherLessonListener;
import com.belnenex.nsa.listener.MyLessonsTeacherLevelListener;
import com.belnenex.nsa.listener.MyLessonsUnitListener;
import com.belnenex.nsa.listener.MySORCertificatesListener;
import com.belnenex.nsa.listener.ProMenuLevelListener;
import com.belnenex.nsa.listener.ProMenuUnitListener;
import com.belnenex.nsa.model.AccountDeletionResponse;
import com.belnenex.nsa.model.MyCertificates;
import com.belnenex.nsa.model.MyLessonsLesson;
import com.belnenex.nsa.model.MyLessonsLevel;
import com.belnenex.nsa.model.MyLessonsTeacherLesson;
import com.belnenex.nsa.model.MyLessonsTeacherLevel;
import com.belnenex.nsa.model.MyLessonsUnit;
import com.belnenex.nsa.model.ProMenuLevel;
import com.belnenex.nsa.model.ProMenuUnit;
import com.belnenex.nsa.networking.ConnectionBuilder;
import com.belnenex.nsa.networking.ConnectionInterface;
import com.belnenex.nsa.util.DSAPreferences;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Wraps the app's API calls. Each public method fires one request and reports Start, then Success
 * or Failed, to its own listener field. Every request carries the same device and app headers read
 * from DSAPreferences, plus the app language and the stored token.
 */
public class DownloadManager {
    /**
     * The listener fields are dereferenced without null checks, so the one a method uses must be
     * set before that method is called or it throws a NullPointerException.
     */
    private AccountDeletionRequestListener accountDeletionRequestListener;

    private MySORCertificatesListener mySORCertificatesListener;
    private MyLessonsLevelListener myLessonsLevelListener;
    private MyLessonsUnitListener myLessonsUnitListener;
    private MyLessonsLessonListener myLessonsLessonListener;
    private MyLessonsTeacherLevelListener myLessonsTeacherLevelListener;
    private MyLessonsTeacherLessonListener myLessonsTeacherLessonListener;
    private ProMenuLevelListener proMenuLevelListener;
    private ProMenuUnitListener proMenuUnitListener;

    /**
     * Fetches the user's certificates. Start is reported right away and the result arrives later
     * on the Retrofit callback.
     */
    public void getSORCertificates(final Context context) {
        String token= DSAPreferences.getToken(context);
        // The connection and call are built fresh on every invocation, so a changed server or
        // token in preferences takes effect on the next call.
        Call<MyCertificates> sorCertificatesCall =new ConnectionBuilder(DSAPreferences.getServer(context)).initConnectionApiDsa(ConnectionInterface.class).getSORCertificates(
                DSAPreferences.getInstance(context).getNSDeviceBrand(context),
                DSAPreferences.getInstance(context).getNSDeviceModel(context),
                DSAPreferences.getInstance(context).getNSDeviceOS(context),
                DSAPreferences.getInstance(context).getNSDeviceOSVersion(context),
                DSAPreferences.getInstance(context).getNSApplicationVersion(context),
                getAppLanguage(context),
                token);

        // Start is reported before enqueue, so the listener always sees Start before any Success
        // or Failed. A refresh retry re-enters a fetch method, so Start can be reported more than
        // once for one user action.
        mySORCertificatesListener.onMySORCertificateStart();

        // Retrofit calls onResponse for every HTTP reply, including 4xx and 5xx codes. onFailure
        // covers only I/O or conversion errors with no usable response.
        sorCertificatesCall.enqueue(new Callback<MyCertificates>() {
            @Override
            public void onResponse(Call<MyCertificates> call,
                                   Response<MyCertificates> response) {
                Log.d("API", "call: " + call + " response: " + response);
                // isSuccessful is true only for 2xx codes. The body can still be null, and it is
                // handed to the listener as is.
                if (response.isSuccessful()) {
                    // Serialises the whole body back to JSON just for logging, which is extra work
                    // on every success.
                    Log.d("getSORCertificates", "response: "+ new Gson().toJson(response.body()));
                    MyCertificates myCertificates = response.body();
                    mySORCertificatesListener.onMySORCertificatesSuccess(myCertificates);
                } else {
                    // A true result from handleResponseError means the failure is answered by
                    // refreshing the token and retrying instead of reporting it.
                    if (handleResponseError(response.code(), call.request().url().toString(), response.message(), true)) {
                        // The original HTTP message is captured here because, if the refresh also
                        // fails, the listener gets this message and not the refresh's own error.
                        final String finalErrorMessage = response.message();
                        RefreshToken refreshToken = new RefreshToken(context);
                        refreshToken.setApiListener(new BasicApiListener() {
                            @Override
                            public void onApiSuccess() {
                                getMyCertificates(context);
                            }

                            @Override
                            public void onApiFailure(String errorMessage) {
                                // The refresh's errorMessage is deliberately ignored in favour of
                                // the first failure's message.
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
                // Transport failures map to one generic localized string, and the Throwable is not
                // passed on.
                mySORCertificatesListener.onMySORCertificatesFailed(context.getString(R.string.connection_failed));
            }
        });
    }

    /**
     * Same flow as the certificate call: Start, then Success with the raw body, or a refresh and
     * retry, or Failed.
     */
    public void getMyLessonsLevel(Context context) {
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
                    // On refresh success the whole method runs again instead of cloning the old
                    // call. That way the token is read from preferences anew.
                    if (handleResponseError(response.code(), call.request().url().toString(), response.message(), true)) {
                        final String finalErrorMessage = response.message();
                        RefreshToken refreshToken = new RefreshToken(context);
                        refreshToken.setApiListener(new BasicApiListener() {
                            @Override
                            public void onApiSuccess() {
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

    /**
     * levelCode is forwarded to the API unchanged. No check for null or empty is made here.
     */
    public void getMyLessonsUnit(Context context, String levelCode) {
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
                                // The retry reuses the same levelCode captured from the first
                                // call, so it asks for the same level.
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

    /**
     * levelCode and unitNumber are passed straight through. A refresh retry repeats the request
     * with the same pair.
     */
    public void getMyLessonsLesson(Context context, String levelCode, int unitNumber) {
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

    /**
     * Teacher variant of the level list. It follows the same Start, Success, Failed and
     * refresh-retry flow.
     */
    public void getMyLessonsTeacherLevel(Context context) {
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

    /**
     * lessonNumber is forwarded as is. The retry after a token refresh repeats the request with
     * the same levelCode and lessonNumber.
     */
    public void getMyLessonsTeacherLesson(Context context, String levelCode, int lessonNumber) {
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

    /**
     * Requests deletion of the current account. Unlike the fetches, Success always gets a String
     * here, never null.
     */
    public void accountDeletionRequest(Context context) {
        // In this method Start is reported before the call is built, not after as in the fetch
        // methods. The ordering toward the listener is the same either way.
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
                    // Starts empty, so when the body is missing or its message is empty, Success
                    // gets "" and not null.
                    String accountDeletionMessage = "";
                    if(response.body() != null) {
                        // This checks for an empty message but not a null one. A body whose
                        // message is null would throw here.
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
                                // A successful refresh sends the deletion request again in full,
                                // and Start is reported again.
                                accountDeletionRequest(context);
                            }

                            @Override
                            public void onApiFailure(String errorMessage) {
                                accountDeletionRequestListener.onAccountDeletionFailed(finalErrorMessage);
                            }
                        });
                    } else {
                        // An HTTP reason phrase can be empty (HTTP/2 replies carry none), so an
                        // empty message falls back to the generic connection string and the
                        // listener never gets "".
                        accountDeletionRequestListener.onAccountDeletionFailed(response.message().isEmpty() ?
                                context.getString(R.string.connection_failed) : response.message());
                    }
                }
            }

            @Override
            public void onFailure(Call<AccountDeletionResponse> call, Throwable t) {
                accountDeletionRequestListener.onAccountDeletionFailed(context.getString(R.string.connection_failed));
            }
        });
    }

    /**
     * Fetches the pro menu level list, with the same flow and listener rules as the lessons calls.
     */
    public void getProMenuLevel(Context context) {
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

    /**
     * Fetches the pro menu units for levelCode. A refresh retry repeats the request with the same
     * levelCode.
     */
    public void getProMenuUnit(Context context, String levelCode) {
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
}
