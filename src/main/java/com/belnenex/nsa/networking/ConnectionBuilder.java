/*
 * Builds Retrofit service proxies with Gson converters for several API hosts. The constructor
 * picks four base URLs (SSO, content, study and token). In internal mode they are path suffixes of
 * BASE_URL_INTERNAL; otherwise they are fixed hosts chosen by server name. The constructor also
 * sets the static URL_DICT_CHECKSUM, which all instances share. Instance initConnection methods
 * build against these hosts. The static ones take a given base URL or the fixed JCT one. Most
 * clients use 3-minute timeouts, and the ApiContent, ApiDsa, ApiSso and ApiJwt clients add an
 * NS-Application-Name header and log the header names. Static helpers choose EULA, privacy and
 * records URLs by server name.
 */
package com.belnenex.nsa.networking;

import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.belnenex.nsa.util.DSAPreferences;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class ConnectionBuilder {

    /**
     * The Java system property nsa.server.url (a base such as http://127.0.0.1:8080/api/v1/), when
     * set, replaces this and turns Internal on, here and again in every constructor.
     */
    public static String BASE_URL_INTERNAL = System.getProperty("nsa.server.url", "https://dev.id.example/api/v1/");
    public static final String BASE_URL_JCT = "https://partner.id.example/api/v1/";

    /**
     * Null until a ConnectionBuilder is constructed; each new instance overwrites it with that
     * instance's content host.
     */
    public static String URL_DICT_CHECKSUM;

    public static final String URL_ICP = "https://beian.miit.gov.cn/";

    /**
     * The constructor only ever sets this to true, never back to false, so once internal mode is
     * on it stays on for every later instance.
     */
    public static Boolean Internal = System.getProperty("nsa.server.url") != null; //RETROFIT USE INTERNAL SERVER

    /**
     * Assigned only in internal mode; otherwise it stays null.
     */
    private String BASE_URL;

    private final String DSA_API_HOST;
    private final String CONTENT_API_HOST;
    private final String SSO_API_HOST;
    private final String JWT_API_HOST;

    /**
     * In internal mode, server is ignored. Otherwise it is matched case-insensitively: "cn" or
     * "China" give the China hosts, "br" gives the BR hosts, and anything else, including
     * "BRAZIL", gives the default hosts. A null server fails with a NullPointerException at the
     * first equalsIgnoreCase.
     */
    public ConnectionBuilder(String server) {
        if (System.getProperty("nsa.server.url") != null) {
            BASE_URL_INTERNAL = System.getProperty("nsa.server.url");
            Internal = true;
        }
        if(Internal){
            BASE_URL = BASE_URL_INTERNAL;
            SSO_API_HOST = BASE_URL + "sso/";
            CONTENT_API_HOST = BASE_URL + "content/";
            DSA_API_HOST = BASE_URL + "dsa/";
            JWT_API_HOST = BASE_URL + "jwt/";
        } else {
            Log.d("ConnectionBuilder","server name: "+server);
            if(server.equalsIgnoreCase("CHINA") || server.equalsIgnoreCase("CN")) {
                SSO_API_HOST = "https://sso.cn-app.example";
                CONTENT_API_HOST = "https://content.cn-app.example";
                DSA_API_HOST = "https://study.cn-app.example";
                JWT_API_HOST = "https://token.cn-app.example";
            }else if(server.equalsIgnoreCase("BR")){
                SSO_API_HOST = "https://br-sso.learning.example";
                CONTENT_API_HOST = "https://br-content.learning.example";
                DSA_API_HOST = "https://br-study.learning.example";
                JWT_API_HOST = "https://br-token.learning.example";
            }else{
                SSO_API_HOST = "https://sso.learning.example";
                CONTENT_API_HOST = "https://content.learning.example";
                DSA_API_HOST = "https://study.learning.example";
                JWT_API_HOST = "https://token.learning.example";
            }
        }
        URL_DICT_CHECKSUM = (CONTENT_API_HOST.endsWith("/") ? CONTENT_API_HOST : CONTENT_API_HOST + "/") + "sr_dictionary";
    }

    /**
     * Static, so it ignores the instance hosts. baseUrl is the whole base URL, and Retrofit rejects
     * it if it is not an absolute http or https URL. OkHttp's default timeouts apply.
     */
    public static <S> S initConnection(Class<S> serviceClass, String baseUrl) {
        // A fresh client with OkHttp's defaults and no interceptors, so no application header is
        // added.
        OkHttpClient client = new OkHttpClient.Builder().build();
        Gson gson = new GsonBuilder().create();

        Retrofit retrofit = new Retrofit.Builder()
                .addConverterFactory(GsonConverterFactory.create(gson))
                .callFactory(client)
                .baseUrl(baseUrl)
                .build();

        return retrofit.create(serviceClass);
    }

    /**
     * Uses the content host. The network interceptor wraps each response body in a
     * ProgressResponseBody built with the listener, so reading the body reports progress to it.
     * Timeouts are OkHttp's defaults, not 3 minutes.
     */
    public <S> S initConnection(Class<S> serviceClass, final ProgressListener progressListener) {

        OkHttpClient client = new OkHttpClient.Builder()
                .addNetworkInterceptor(new Interceptor() {
                    @Override
                    public Response intercept(Chain chain) throws IOException {
                        // The request is sent unchanged; only the response body is replaced.
                        Response originalResponse = chain.proceed(chain.request());
                        return originalResponse.newBuilder()
                                .body(new ProgressResponseBody(originalResponse.body(), progressListener))
                                .build();
                    }
                }).build();

        Gson gson = new GsonBuilder().create();

        Retrofit retrofit = new Retrofit.Builder()
                .addConverterFactory(GsonConverterFactory.create(gson))
                .callFactory(client)
                .baseUrl(CONTENT_API_HOST)
                .build();

        return retrofit.create(serviceClass);
    }

    /**
     * Content host with 3-minute read, connect and write timeouts, default Gson and no extra
     * header.
     */
    public <S> S initConnection(Class<S> serviceClass) {
        Retrofit retrofit = new Retrofit.Builder()
                .addConverterFactory(GsonConverterFactory.create())
                .baseUrl(CONTENT_API_HOST)
                .callFactory(new OkHttpClient().newBuilder()
                        .readTimeout(3, TimeUnit.MINUTES)
                        .connectTimeout(3, TimeUnit.MINUTES)
                        .writeTimeout(3, TimeUnit.MINUTES)
                        .build()
                )
                .build();
        return retrofit.create(serviceClass);
    }

    /**
     * Always empty.
     */
    public static String getBuildSuffix() {
        return "";
    }

    /**
     * Chooses by the stored server preference through isServerCN, not by the host this instance
     * was built with.
     */
    public static String getEulaURL(Context context) {
        if(isServerCN(context)){
            return "https://portal.cn-app.example/cn/app/eula";
        }else {
            return "https://company.example/eula/webview";
        }
    }
	
	public static String getPrivacyPolicyURL(Context context){
        if(isServerCN(context)){
            return "https://portal.cn-app.example/cn/app/privacy-policy";
        }else {
            return "https://company.example/privacypolicy/webview";
        }
	}


    public static String getICP_URL() {
        return URL_ICP;
    }

    /**
     * Same host and timeouts as initConnection(Class), plus a network interceptor that adds the
     * header and logs the names of the request headers.
     */
    public <S> S initConnectionApiContent(Class<S> serviceClass) {

        Retrofit retrofit = new Retrofit.Builder()
                .addConverterFactory(GsonConverterFactory.create())
                .baseUrl(CONTENT_API_HOST)
                .callFactory(new OkHttpClient().newBuilder()
                        .readTimeout(3, TimeUnit.MINUTES)
                        .connectTimeout(3, TimeUnit.MINUTES)
                        .writeTimeout(3, TimeUnit.MINUTES)
                        .addNetworkInterceptor(new Interceptor() {
                            @Override
                            public Response intercept(Chain chain) throws IOException {
                                Request.Builder requestBuilder = chain.request().newBuilder();
                                // header() replaces any value already set under this name, so a
                                // request never carries two copies.
                                requestBuilder.header("NS-Application-Name","nsa");
                                Response response = chain.proceed(requestBuilder.build());
                                // As a network interceptor it logs the names of the headers actually
                                // sent, including ones OkHttp adds itself, such as Host.
                                String json = new Gson().toJson(response.request().headers().names());
                                Log.d("ConnectionBuilder", "intercept: headers: " + json);
                                return response;
                            }
                        })
                        .build()
                )
                .build();

        return retrofit.create(serviceClass);
    }

    /**
     * Static and fixed to the partner base URL, so it ignores internal mode and the server name,
     * and it sends no application header.
     */
    public static <S> S initConnectionApiJct(Class<S> serviceClass) {
        Retrofit retrofit = new Retrofit.Builder()
                .addConverterFactory(GsonConverterFactory.create())
                .baseUrl(BASE_URL_JCT)
                .callFactory(new OkHttpClient().newBuilder()
                        .readTimeout(3, TimeUnit.MINUTES)
                        .connectTimeout(3, TimeUnit.MINUTES)
                        .writeTimeout(3, TimeUnit.MINUTES)
                        .build()
                )
                .build();

        return retrofit.create(serviceClass);
    }

    /**
     * Same as initConnectionApiContent except that it uses the study host.
     */
    public <S> S initConnectionApiDsa(Class<S> serviceClass) {
        Retrofit retrofit = new Retrofit.Builder()
                .addConverterFactory(GsonConverterFactory.create())
                .baseUrl(DSA_API_HOST)
                .callFactory(new OkHttpClient().newBuilder()
                        .readTimeout(3, TimeUnit.MINUTES)
                        .connectTimeout(3, TimeUnit.MINUTES)
                        .writeTimeout(3, TimeUnit.MINUTES)
                        .addNetworkInterceptor(new Interceptor() {
                            @Override
                            public Response intercept(Chain chain) throws IOException {
                                Request.Builder requestBuilder = chain.request().newBuilder();
                                requestBuilder.header("NS-Application-Name","nsa");
                                Response response = chain.proceed(requestBuilder.build());
                                String json = new Gson().toJson(response.request().headers().names());
                                Log.d("ConnectionBuilder", "intercept: headers: " + json);
                                return response;
                            }
                        })
                        .build()
                )
                .build();

        return retrofit.create(serviceClass);
    }

    /**
     * Same as initConnectionApiContent except that it uses the SSO host.
     */
    public <S> S initConnectionApiSso(Class<S> serviceClass) {
        Retrofit retrofit = new Retrofit.Builder()
                .addConverterFactory(GsonConverterFactory.create())
                .baseUrl(SSO_API_HOST)
                .callFactory(new OkHttpClient().newBuilder()
                        .readTimeout(3, TimeUnit.MINUTES)
                        .connectTimeout(3, TimeUnit.MINUTES)
                        .writeTimeout(3, TimeUnit.MINUTES)
                        .addNetworkInterceptor(new Interceptor() {
                            @Override
                            public Response intercept(Chain chain) throws IOException {
                                Request.Builder requestBuilder = chain.request().newBuilder();
                                requestBuilder.header("NS-Application-Name","nsa");
                                Response response = chain.proceed(requestBuilder.build());
                                String json = new Gson().toJson(response.request().headers().names());
                                Log.d("ConnectionBuilder", "intercept: headers: " + json);
                                return response;
                            }
                        })
                        .build()
                )
                .build();

        return retrofit.create(serviceClass);
    }

    /**
     * Same as initConnectionApiContent except that it uses the token host.
     */
    public <S> S initConnectionApiJwt (Class<S> serviceClass) {
        Retrofit retrofit = new Retrofit.Builder()
                .addConverterFactory(GsonConverterFactory.create())
                .baseUrl(JWT_API_HOST)
                .callFactory(new OkHttpClient().newBuilder()
                        .readTimeout(3, TimeUnit.MINUTES)
                        .connectTimeout(3, TimeUnit.MINUTES)
                        .writeTimeout(3, TimeUnit.MINUTES)
                        .addNetworkInterceptor(new Interceptor() {
                            @Override
                            public Response intercept(Chain chain) throws IOException {
                                Request.Builder requestBuilder = chain.request().newBuilder();
                                requestBuilder.header("NS-Application-Name","nsa");
                                Response response = chain.proceed(requestBuilder.build());
                                String json = new Gson().toJson(response.request().headers().names());
                                Log.d("ConnectionBuilder", "intercept: headers: " + json);
                                return response;
                            }
                        })
                        .build()
                )
                .build();

        return retrofit.create(serviceClass);
    }

    /**
     * returns the system locale language in string
     *
     * @return locale language.
     */
    private static String getLanguage() {
        // Reads the system configuration, not the app's, so per-app locale overrides do not affect
        // it.
        String language;
        if  (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // From API 24 the configuration holds a locale list, and this takes the first entry.
            language = Resources.getSystem().getConfiguration().getLocales().get(0).getLanguage();
        }
        else {
            // Before API 24 only the single locale field exists.
            language = Resources.getSystem().getConfiguration().locale.getLanguage();
        }

        return language;
    }

    /**
     * Reads the stored server name and matches "CHINA" or "CN" in any case.
     */
    public static boolean isServerCN(Context context){
        return DSAPreferences.getServer(context).equalsIgnoreCase("CHINA") || DSAPreferences.getServer(context).equalsIgnoreCase("CN");
    }

    /**
     * Each URL ends in "?token=", so the caller appends the token. Unlike the constructor, this
     * also accepts "BRAZIL" as well as "BR".
     */
    public static String getMyRecordsUrl(String serverName){
        if(serverName.equalsIgnoreCase("CHINA") || serverName.equalsIgnoreCase("CN")) {
            return "https://live.cn-records.example/index.php/b2c/student/api/study_dashboard/student_wa/?token=";
        }else if(serverName.equalsIgnoreCase("BRAZIL") || serverName.equalsIgnoreCase("BR")){
            return "https://br-live.records.example/index.php/b2c/student/api/study_dashboard/student_wa/?token=";
        }else{
            return "https://live.records.example/index.php/b2c/student/api/study_dashboard/student_wa/?token=";
        }
    }

    /**
     * A constant true.
     */
    public static boolean isServerProd(){
        return true;
    }
}
