/*
 * Describes the client side of the study app's HTTP API as a Retrofit service. Retrofit builds an
 * implementation at runtime that turns each abstract method into one request and converts the
 * reply into the declared model type. Paths are relative to the base URL of the Retrofit instance
 * that creates the service; the @Url methods instead take an address from the caller. Most study
 * calls send the same five device headers, a language header and a token header, all named by the
 * String constants declared near the end of the interface. The token calls (token-request,
 * token-refresh, token-verify) return token models, but every later token header takes a plain
 * String, so the caller has to turn the returned model into that String.
 */
package com.belnenex.nsa.networking;

import com.belnenex.nsa.model.AccountDeletionResponse;
import com.belnenex.nsa.model.AppVersion;
import com.belnenex.nsa.model.CertificationTest;
import com.belnenex.nsa.model.CertificationTestReview;
import com.belnenex.nsa.model.ChangePassword;
import com.belnenex.nsa.model.ChangePasswordRequirement;
import com.belnenex.nsa.model.ChangePasswordResponse;
import com.belnenex.nsa.model.CheckStepProgress;
import com.belnenex.nsa.model.DsaChangePlan;
import com.belnenex.nsa.model.DsaChecksumInfo;
import com.belnenex.nsa.model.DsaFlowChecksum;
import com.belnenex.nsa.model.DsaFlowListChecksum;
import com.belnenex.nsa.model.DsaNextStudy;
import com.belnenex.nsa.model.DsaRepeatedLesson;
import com.belnenex.nsa.model.DsaStudyProgress;
import com.belnenex.nsa.model.DsaStudyRecord;
import com.belnenex.nsa.model.DsaToken;
import com.belnenex.nsa.model.DsaUserData;
import com.belnenex.nsa.model.LessonDataMaster;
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
import com.belnenex.nsa.model.SrToleranceResponse;
import com.belnenex.nsa.model.StartLesson;
import com.belnenex.nsa.model.StudyPathDataMaster;
import com.belnenex.nsa.model.UserProfile;

import okhttp3.MultipartBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Headers;
import retrofit2.http.Multipart;
import retrofit2.http.PATCH;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.Url;

/**
 * Every method returns a retrofit2.Call, which sends nothing until the caller runs execute() for a
 * blocking request or enqueue() for a callback. A Call can run only once, so a retry needs
 * clone(). Arguments are positional and most are Strings, so two swapped header arguments still
 * compile and simply send the wrong values. Paths here have no leading slash and resolve under the
 * base URL's path; a path that begins with "/" resolves against the host root instead.
 */
public interface ConnectionInterface {

    //AUTHENTICATION

    //Sign-In
    @Headers("Content-Type: application/json")
    @POST("token-request")
    Call<DsaUserData.Token> signIn(@Header("Accept-Language") String accept_language,
                                   @Body DsaUserData user_data);


    @FormUrlEncoded
    @POST("study/password-reset")
    Call<ResponseBody> resetEmail(@Header(NS_Device_Brand)          String ns_device_brand,
                                  @Header(NS_Device_Model)          String ns_device_model,
                                  @Header(NS_Device_OS)             String ns_device_os,
                                  @Header(NS_DeviceOS_Version)      String ns_device_os_version,
                                  @Header(NS_Application_Version)   String ns_application_version,
                                  @Header(NS_Accept_Language)       String accept_language,
                                  @Field("email")                   String email);


    /**
     * The DsaToken is serialized as the JSON body, and the reply is parsed into a new DsaToken.
     * Only the language header is attached, so the token being renewed reaches the server solely
     * inside the body.
     */
    @Headers("Content-Type: application/json")
    @POST("token-refresh")
    Call<DsaToken> refreshToken(@Header(NS_Accept_Language) String accept_language,
                                @Body DsaToken dsa_token);

    @Headers("Content-Type: application/json")
    @POST("token-verify")
    Call<DsaUserData.Token> verifyToken(@Header(NS_Accept_Language) String accept_language,
                                @Body String token);


    //DSANEW
    @Headers("Content-Type: application/json")
    @GET("study/profile")
    Call<UserProfile> getUserProfile(@Header(NS_Device_Brand)           String ns_device_brand,
                                     @Header(NS_Device_Model)           String ns_device_model,
                                     @Header(NS_Device_OS)              String ns_device_os,
                                     @Header(NS_DeviceOS_Version)       String ns_device_os_version,
                                     @Header(NS_Application_Version)    String ns_application_version,
                                     @Header(NS_Accept_Language)        String accept_language,
                                     @Header(X_Dyned_Tkn)               String token);


    @PATCH("study/start")
    Call<StartLesson> startLesson(@Header(NS_Device_Brand)          String ns_device_brand,
                                  @Header(NS_Device_Model)          String ns_device_model,
                                  @Header(NS_Device_OS)             String ns_device_os,
                                  @Header(NS_DeviceOS_Version)      String ns_device_os_version,
                                  @Header(NS_Application_Version)   String ns_application_version,
                                  @Header(NS_Accept_Language)       String accept_language,
                                  @Header(X_Dyned_Tkn)              String token);


    /**
     * The static Accept-version header is added to the dynamic ones on every call. Changing the
     * requested version therefore means editing this annotation, not the call sites. The
     * DsaStudyRecord body is serialized by the configured converter, and the reply uses the same
     * NewDsaStudyRecordResponse type as the two other record posts below.
     */
    @POST("study/record/new")
    @Headers("Accept-version: 1.8.1")
    Call<NewDsaStudyRecordResponse> sendStudyRecord(@Header(NS_Device_Brand)        String ns_device_brand,
                                                    @Header(NS_Device_Model)        String ns_device_model,
                                                    @Header(NS_Device_OS)           String ns_device_os,
                                                    @Header(NS_DeviceOS_Version)    String ns_device_os_version,
                                                    @Header(NS_Application_Version) String ns_application_version,
                                                    @Header(NS_Accept_Language)     String accept_language,
                                                    @Header(X_Dyned_Tkn)            String token,
                                                    @Body DsaStudyRecord dsa_study_record);

    /**
     * Parameter list, body type, response type and static Accept-version header all match
     * sendStudyRecord. The only difference is the record/test path, so calling one in place of the
     * other compiles without any hint.
     */
    @POST("study/record/test")
    @Headers("Accept-version: 1.8.1")
    Call<NewDsaStudyRecordResponse> sendStudyRecordTester(@Header(NS_Device_Brand)          String ns_device_brand,
                                                    @Header(NS_Device_Model)        String ns_device_model,
                                                    @Header(NS_Device_OS)           String ns_device_os,
                                                    @Header(NS_DeviceOS_Version)    String ns_device_os_version,
                                                    @Header(NS_Application_Version) String ns_application_version,
                                                    @Header(NS_Accept_Language)     String accept_language,
                                                    @Header(X_Dyned_Tkn)            String token,
                                                    @Body DsaStudyRecord dsa_study_record);

    /**
     * Takes the same arguments and returns the same type as the two record posts above, but posts
     * to record/menu and sends no Accept-version header. A server that reads that header sees it
     * missing on this request.
     */
    @POST("study/record/menu")
    Call<NewDsaStudyRecordResponse> sendStudyRecordPro(@Header(NS_Device_Brand)          String ns_device_brand,
                                                       @Header(NS_Device_Model)        String ns_device_model,
                                                       @Header(NS_Device_OS)           String ns_device_os,
                                                       @Header(NS_DeviceOS_Version)    String ns_device_os_version,
                                                       @Header(NS_Application_Version) String ns_application_version,
                                                       @Header(NS_Accept_Language)     String accept_language,
                                                       @Header(X_Dyned_Tkn)            String token,
                                                       @Body DsaStudyRecord dsa_study_record);


    /**
     * The token comes before the language header here, the reverse of most methods in this
     * interface. Both are Strings, so a call site that copies argument order from another method
     * compiles but sends the token as Accept-Language and the language as the token.
     */
    @GET("study/sr/tolerance")
    @Headers("Content-Type: application/json")
    Call<SrToleranceResponse> getSrTolerance(@Header(NS_Device_Brand)           String ns_device_brand,
                                             @Header(NS_Device_Model)           String ns_device_model,
                                             @Header(NS_Device_OS)              String ns_device_os,
                                             @Header(NS_DeviceOS_Version)       String ns_device_os_version,
                                             @Header(NS_Application_Version)    String ns_application_version,
                                             @Header(X_Dyned_Tkn)               String token,
                                             @Header(NS_Accept_Language)        String accept_language);


    @POST("study/sr/tolerance/{id}")
    @Headers("Content-Type: application/json")
    Call<SrToleranceResponse> sendSrTolerance(@Header(NS_Device_Brand)          String ns_device_brand,
                                              @Header(NS_Device_Model)          String ns_device_model,
                                              @Header(NS_Device_OS)             String ns_device_os,
                                              @Header(NS_DeviceOS_Version)      String ns_device_os_version,
                                              @Header(NS_Application_Version)   String ns_application_version,
                                              @Header(X_Dyned_Tkn)              String token,
                                              @Header(NS_Accept_Language)       String accept_language,
                                              @Path("id")                       int id);


    /**
     * A body-less POST like startLesson; Retrofit supplies an empty body, and everything the
     * server receives is in the seven headers.
     */
    @POST("study/repeat")
    Call<DsaRepeatedLesson> sendRepeatLesson(@Header(NS_Device_Brand)   String ns_device_brand,
                                             @Header(NS_Device_Model)   String ns_device_model,
                                             @Header(NS_Device_OS)      String ns_device_os,
                                             @Header(NS_DeviceOS_Version) String ns_device_os_version,
                                             @Header(NS_Application_Version)   String ns_application_version,
                                             @Header(NS_Accept_Language)       String accept_language,
                                             @Header(X_Dyned_Tkn)              String token);


    @FormUrlEncoded
    @POST("study/change-plan")
    Call<DsaChangePlan> sendChangePlan(@Header(NS_Accept_Language)  String accept_language,
                                       @Header(X_Dyned_Tkn)         String token,
                                       @Field("level_name")         String level_name,
                                       @Field("plan_name")          String plan_name);


    /**
     * Sends the full device, language and token header set; the reply is parsed into MainProgress.
     * The static Content-Type has no request body to describe on a GET.
     */
    @GET("study/progress/main")
    @Headers("Content-Type: application/json")
    Call<MainProgress> getMainProgress(@Header(NS_Device_Brand)         String ns_device_brand,
                                       @Header(NS_Device_Model)         String ns_device_model,
                                       @Header(NS_Device_OS)            String ns_device_os,
                                       @Header(NS_DeviceOS_Version)     String ns_device_os_version,
                                       @Header(NS_Application_Version)  String ns_application_version,
                                       @Header(NS_Accept_Language)      String accept_language,
                                       @Header(X_Dyned_Tkn)             String token);

    /**
     * Reads a CertificationTest from a fixed path. getProMenuCTPage returns the same type for a
     * level code placed in the path, so code that consumes the result can be shared between the
     * two.
     */
    @GET("study/certificate/test")
    @Headers("Content-Type: application/json")
    Call<CertificationTest> getCertificationTest(@Header(NS_Device_Brand)       String ns_device_brand,
                                                 @Header(NS_Device_Model)       String ns_device_model,
                                                 @Header(NS_Device_OS)          String ns_device_os,
                                                 @Header(NS_DeviceOS_Version)   String ns_device_os_version,
                                                 @Header(NS_Application_Version) String ns_application_version,
                                                 @Header(NS_Accept_Language)    String accept_language,
                                                 @Header(X_Dyned_Tkn)           String token);

    /**
     * Returns the same CertificationTestReview type as getProMenuCTPageReview. This one has no
     * level segment in its path, while that one places a level code before /review.
     */
    @GET("study/certificate")
    Call<CertificationTestReview> getCertTestReview(@Header(NS_Device_Brand)          String ns_device_brand,
                                                          @Header(NS_Device_Model)    String ns_device_model,
                                                          @Header(NS_Device_OS)              String ns_device_os,
                                                          @Header(NS_DeviceOS_Version)       String ns_device_os_version,
                                                          @Header(NS_Application_Version)    String ns_application_version,
                                                          @Header(NS_Accept_Language)        String accept_language,
                                                          @Header(X_Dyned_Tkn)               String token);

    /**
     * Sends the token header alone; none of the device or language headers are attached to this
     * request.
     */
    @GET("study/masterytest/lesson")
    Call<MtTestResponse> getMtTestList(@Header(X_Dyned_Tkn) String token);

    /**
     * Produces the same MasteryTestModel type as getProMenuMTPage, which instead addresses a level
     * code and unit id in its path.
     */
    @GET("study/masterytest/new")
    @Headers("Content-Type: application/json")
    Call<MasteryTestModel> getMasteryTest(@Header(NS_Device_Brand)          String ns_device_brand,
                                          @Header(NS_Device_Model)          String ns_device_model,
                                          @Header(NS_Device_OS)             String ns_device_os,
                                          @Header(NS_DeviceOS_Version)      String ns_device_os_version,
                                          @Header(NS_Application_Version)   String ns_application_version,
                                          @Header(NS_Accept_Language)       String accept_language,
                                          @Header(X_Dyned_Tkn)              String token);


    @Multipart
    @POST("step/change/image")
    Call<ResponseBody> uploadPictureProfile(@Header(NS_Device_Brand)        String ns_device_brand,
                                            @Header(NS_Device_Model)        String ns_device_model,
                                            @Header(NS_Device_OS)           String ns_device_os,
                                            @Header(NS_DeviceOS_Version)    String ns_device_os_version,
                                            @Header(NS_Application_Version) String ns_application_version,
                                            @Header(NS_Accept_Language)     String accept_language,
                                            @Header(X_Dyned_Tkn)            String token,
                                            @Part MultipartBody.Part image);


    //DSANEW:Lessons
    @GET("lesson/{lesson_name}")
    Call<DsaChecksumInfo> checksumZip(@Header(NS_Device_Brand)          String ns_device_brand,
                                      @Header(NS_Device_Model)          String ns_device_model,
                                      @Header(NS_Device_OS)             String ns_device_os,
                                      @Header(NS_DeviceOS_Version)      String ns_device_os_version,
                                      @Header(NS_Application_Version)   String ns_application_version,
                                      @Header(X_Dyned_Tkn)              String token,
                                      @Path("lesson_name")              String lesson_name);


    @GET
    Call<ResponseBody> getZipFileV2(@Url String url);


    //DSANEW:Sample
    @GET("lesson-token-tebetutara12no02/{zipName}")
    Call<ResponseBody> getZipFile(@Path("zipName") String zipName);


    //DSA
    @GET("study_path")
    Call<StudyPathDataMaster.StudyPathListJct> getStudyPathList(@Header(X_Dyned_Tkn) String token);

    /**
     * Retrofit URL-encodes the study_path value because encoded is not set. A "/" inside it
     * becomes %2F instead of adding another path level.
     */
    @GET("study_path/{study_path}")
    Call<DsaChecksumInfo> checksumStudyPath(@Header(X_Dyned_Tkn)    String token,
                                            @Path("study_path")     String study_path);


    /**
     * Token header only; the reply is parsed into DsaFlowChecksum rather than the DsaChecksumInfo
     * used by the study_path and dsa_rule checks.
     */
    @GET("dsa_flow")
    Call<DsaFlowChecksum> checksumDsaFlow(@Header(X_Dyned_Tkn) String token);


    /**
     * Attaches the token header to a caller-supplied address. Absolute and relative URLs resolve
     * the same way as in getZipFileV2.
     */
    @GET
    Call<ResponseBody> getDsaFile(@Header(X_Dyned_Tkn)   String token,
                                  @Url       String url);


    /**
     * Same signature and behaviour as getDsaFile: token header plus a caller-supplied address,
     * with the body returned raw. Only the method name differs.
     */
    @GET
    Call<ResponseBody> getZipFileJCT(@Header(X_Dyned_Tkn)   String token,
                                     @Url       String url);


    /**
     * Token-only GET parsed into DsaFlowListChecksum, a separate type from the single-flow
     * checksum.
     */
    @GET("dsa_flow_list")
    Call<DsaFlowListChecksum> checksumDsaFlowList(@Header(X_Dyned_Tkn) String token);


    /**
     * Token-only GET that reuses DsaChecksumInfo, the type also returned by checksumZip and
     * checksumStudyPath.
     */
    @GET("dsa_rule")
    Call<DsaChecksumInfo> checksumDsaRule(@Header(X_Dyned_Tkn) String token);


    /**
     * The version argument fills the first path segment, so a version of X requests X/studies
     * under the base URL. last-index travels as a header, and a null value drops it entirely. This
     * overloads the one-argument getStudyProgress below; Java picks between them by argument
     * count.
     */
    @GET("{version}/studies")
    @Headers("Content-Type: application/json")
    Call<DsaStudyProgress> getStudyProgress(@Header(X_Dyned_Tkn)    String token,
                                            @Header("last-index")   String last_index,
                                            @Path("version")        String version);


    //STUDY PROGRESS
    @GET("study/progress")
    @Headers("Content-Type: application/json")
    Call<DsaStudyProgress> getStudyProgress(@Header(X_Dyned_Tkn) String token);


    //MY LESSONS
    @GET("study/mylesson")
    Call<MyLessonsLevel> getMyLessonsLevel(@Header(NS_Device_Brand)         String ns_device_brand,
                                           @Header(NS_Device_Model)         String ns_device_model,
                                           @Header(NS_Device_OS)            String ns_device_os,
                                           @Header(NS_DeviceOS_Version)     String ns_device_os_version,
                                           @Header(NS_Application_Version)  String ns_application_version,
                                           @Header(NS_Accept_Language)      String accept_language,
                                           @Header(X_Dyned_Tkn)             String token);


    @GET("study/mylesson/{code}")
    Call<MyLessonsUnit> getMyLessonsUnit(@Header(NS_Device_Brand)         String ns_device_brand,
                                         @Header(NS_Device_Model)         String ns_device_model,
                                         @Header(NS_Device_OS)            String ns_device_os,
                                         @Header(NS_DeviceOS_Version)     String ns_device_os_version,
                                         @Header(NS_Application_Version)  String ns_application_version,
                                         @Header(NS_Accept_Language)      String accept_language,
                                         @Header(X_Dyned_Tkn)             String token,
                                         @Path("code") String code);

    @GET("study/mylesson/{code}/unit/{unit}")
    Call<MyLessonsLesson> getMyLessonsLesson(@Header(NS_Device_Brand)               String ns_device_brand,
                                             @Header(NS_Device_Model)               String ns_device_model,
                                             @Header(NS_Device_OS)                  String ns_device_os,
                                             @Header(NS_DeviceOS_Version)           String ns_device_os_version,
                                             @Header(NS_Application_Version)        String ns_application_version,
                                             @Header(NS_Accept_Language)            String accept_language,
                                             @Header(X_Dyned_Tkn)                   String token,
                                             @Path("code")                          String code,
                                             @Path("unit")                          int unit);


    /**
     * type is sent as a request header, not a query parameter, so it never appears in the URL. A
     * null type omits the header.
     */
    @GET("study/lesson")
    Call<MyLessonsData> getMyLessonsData(@Header(NS_Device_Brand)         String ns_device_brand,
                                         @Header(NS_Device_Model)         String ns_device_model,
                                         @Header(NS_Device_OS)            String ns_device_os,
                                         @Header(NS_DeviceOS_Version)     String ns_device_os_version,
                                         @Header(NS_Application_Version)  String ns_application_version,
                                         @Header(NS_Accept_Language)      String accept_language,
                                         @Header(X_Dyned_Tkn)             String token,
                                         @Header("type")                  String type);

    /**
     * PATCH without a body: the srId in the path picks the record, and Retrofit sends an empty
     * request body.
     */
    @PATCH("study/lesson/{srId}/played")
    Call<MyLessonsPlayedResponse> setMyLessonsPlayed(@Header(NS_Device_Brand)         String ns_device_brand,
                                                     @Header(NS_Device_Model)         String ns_device_model,
                                                     @Header(NS_Device_OS)            String ns_device_os,
                                                     @Header(NS_DeviceOS_Version)     String ns_device_os_version,
                                                     @Header(NS_Application_Version)  String ns_application_version,
                                                     @Header(NS_Accept_Language)      String accept_language,
                                                     @Header(X_Dyned_Tkn)             String token,
                                                     @Path("srId") String srId);

    /**
     * Deletion goes through a POST whose JSON-converted MyLessonsDeleted body carries the payload,
     * not through an HTTP DELETE.
     */
    @POST("study/lesson/delete")
    Call<MyLessonsDeletedResponse> deleteMyLessons(@Header(NS_Device_Brand)         String ns_device_brand,
                                                   @Header(NS_Device_Model)         String ns_device_model,
                                                   @Header(NS_Device_OS)            String ns_device_os,
                                                   @Header(NS_DeviceOS_Version)     String ns_device_os_version,
                                                   @Header(NS_Application_Version)  String ns_application_version,
                                                   @Header(NS_Accept_Language)      String accept_language,
                                                   @Header(X_Dyned_Tkn)             String token,
                                                   @Body MyLessonsDeleted my_lessons_deleted);


    /**
     * Mirrors deleteMyLessons with the same headers, a MyLessonsSaved body and its own response
     * type.
     */
    @POST("study/lesson/save")
    Call<MyLessonsSavedResponse> saveMyLessons(@Header(NS_Device_Brand)         String ns_device_brand,
                                               @Header(NS_Device_Model)         String ns_device_model,
                                               @Header(NS_Device_OS)            String ns_device_os,
                                               @Header(NS_DeviceOS_Version)     String ns_device_os_version,
                                               @Header(NS_Application_Version)  String ns_application_version,
                                               @Header(NS_Accept_Language)      String accept_language,
                                               @Header(X_Dyned_Tkn)             String token,
                                               @Body MyLessonsSaved my_lessons_saved);


    /**
     * The teacher/ prefix takes the place of study/ in the path used by getMyLessonsLevel; the
     * headers match and the response is MyLessonsTeacherLevel.
     */
    @GET("teacher/mylesson")
    Call<MyLessonsTeacherLevel> getMyLessonsTeacherLevel(@Header(NS_Device_Brand)           String ns_device_brand,
                                                         @Header(NS_Device_Model)           String ns_device_model,
                                                         @Header(NS_Device_OS)              String ns_device_os,
                                                         @Header(NS_DeviceOS_Version)       String ns_device_os_version,
                                                         @Header(NS_Application_Version)    String ns_application_version,
                                                         @Header(NS_Accept_Language)        String accept_language,
                                                         @Header(X_Dyned_Tkn)               String token);


    /**
     * Same path layout as getMyLessonsLesson but under teacher/. Code B with unit 4 yields
     * teacher/mylesson/B/unit/4.
     */
    @GET("teacher/mylesson/{code}/unit/{unit}")
    Call<MyLessonsTeacherLesson> getMyLessonsTeacherLesson(@Header(NS_Device_Brand)         String ns_device_brand,
                                                           @Header(NS_Device_Model)         String ns_device_model,
                                                           @Header(NS_Device_OS)            String ns_device_os,
                                                           @Header(NS_DeviceOS_Version)     String ns_device_os_version,
                                                           @Header(NS_Application_Version)  String ns_application_version,
                                                           @Header(NS_Accept_Language)      String accept_language,
                                                           @Header(X_Dyned_Tkn)             String token,
                                                           @Path("code")                    String code,
                                                           @Path("unit")                    int unit
                                                           );



    //Progression
    @GET("step/progress")
    @Headers("Content-Type: application/json")
    Call<CheckStepProgress> checkStepProgress(@Header(NS_Device_Brand)          String ns_device_brand,
                                              @Header(NS_Device_Model)          String ns_device_model,
                                              @Header(NS_Device_OS)             String ns_device_os,
                                              @Header(NS_DeviceOS_Version)      String ns_device_os_version,
                                              @Header(NS_Application_Version)   String ns_application_version,
                                              @Header(NS_Accept_Language)       String accept_language,
                                              @Header(X_Dyned_Tkn)              String token);

    /**
     * Posts a ChangePasswordRequirement body to step/change/password. The reply shares
     * ChangePasswordResponse with changePassword, which PATCHes a ChangePassword body to
     * study/password, so one response handler can serve both.
     */
    @POST("step/change/password")
    Call<ChangePasswordResponse> changePasswordRequirement(@Header(NS_Device_Brand)         String ns_device_brand,
                                                           @Header(NS_Device_Model)         String ns_device_model,
                                                           @Header(NS_Device_OS)            String ns_device_os,
                                                           @Header(NS_DeviceOS_Version)     String ns_device_os_version,
                                                           @Header(NS_Application_Version)  String ns_application_version,
                                                           @Header(NS_Accept_Language)      String accept_language,
                                                           @Header(X_Dyned_Tkn)             String token,
                                                           @Body ChangePasswordRequirement changePasswordRequirement);

    /**
     * Only the language and token headers are sent. The username fills the path after user/, is
     * URL-encoded, and the reply is parsed into the nested DsaUserData.UserDetails type.
     */
    @GET("user/{username}")
    Call<DsaUserData.UserDetails> checkRole(@Header(NS_Accept_Language) String accept_language,
                                            @Header(X_Dyned_Tkn) String token, @Path("username") String username);



    //CHECK APP VERSION
    @GET("app-version/android")
    Call<AppVersion> checkAppVersion(@Header(NS_Accept_Language) String accept_language);




    String NS_Accept_Language           = "Accept-Language";
    String NS_Device_Brand              = "NS-Device-Brand";
    String NS_Device_Model              = "NS-Device-Model";
    String NS_Device_OS                 = "NS-Device-OS";
    String NS_DeviceOS_Version          = "NS-Device-OS-Version";
    /**
     * Carries the application version string that each call site passes into the matching
     * parameter.
     */
    String NS_Application_Version        = "NS-Application-Version";
    /**
     * Header name used for the session token on most authenticated calls; changing it changes
     * every one of them at once.
     */
    String X_Dyned_Tkn                  = "X-Dyned-Tkn";

    /**
     * The header name is a literal that appears nowhere else, and this is the only header on the
     * request.
     */
    @GET("sampleEndPoint")
    Call<LessonDataMaster> getLessonDataMaster(@Header("x-header-something") String some_header);

    /**
     * The int becomes a path segment, so id 5 requests sampleEndPoint2/5.
     */
    @GET("sampleEndPoint2/{id}")
    Call<LessonDataMaster> getLessonDataMasterV2(@Path("id") int id);

    @GET("sampleEndPoint3")
    Call<LessonDataMaster> getLessonDataMasterV3(@Query("id") int id);


    /**
     * lesson_name is URL-encoded into the last path segment, so a "/" or space in it is escaped
     * rather than read as path structure.
     */
    @GET("study/shuffler-level/{lesson_name}")
    Call<ShufflerLevelData> getShufflerLevel(@Header(NS_Device_Brand)         String ns_device_brand,
                                              @Header(NS_Device_Model)         String ns_device_model,
                                              @Header(NS_Device_OS)            String ns_device_os,
                                              @Header(NS_DeviceOS_Version)     String ns_device_os_version,
                                              @Header(NS_Application_Version)  String ns_application_version,
                                              @Header(NS_Accept_Language)       String accept_language,
                                              @Header(X_Dyned_Tkn)             String token,
                                              @Path("lesson_name") String lesson_name);

    //CERTIFICATION TEST
    @GET("study/certificate/download")
    Call<MyCertificates> getListCertificates(@Header(NS_Device_Brand) String ns_device_brand,
                                             @Header(NS_Device_Model) String ns_device_model,
                                             @Header(NS_Device_OS) String ns_device_os,
                                             @Header(NS_DeviceOS_Version) String ns_device_os_version,
                                             @Header(NS_Application_Version) String ns_application_version,
                                             @Header(NS_Accept_Language) String accept_language,
                                             @Header(X_Dyned_Tkn) String token);


    /**
     * PATCH with a ChangePassword body serialized by the configured converter; the seven headers
     * match the other authenticated study calls.
     */
    @PATCH("study/password")
    Call<ChangePasswordResponse> changePassword(@Header(NS_Device_Brand) String ns_device_brand,
                                                @Header(NS_Device_Model) String ns_device_model,
                                                @Header(NS_Device_OS) String ns_device_os,
                                                @Header(NS_DeviceOS_Version) String ns_device_os_version,
                                                @Header(NS_Application_Version) String ns_application_version,
                                                @Header(NS_Accept_Language) String accept_language,
                                                @Header(X_Dyned_Tkn) String token,
                                                @Body ChangePassword changePassword);


    @DELETE("account")
    Call<AccountDeletionResponse> requestAccountDeletion(@Header(NS_Device_Brand) String ns_device_brand,
                                                         @Header(NS_Device_Model) String ns_device_model,
                                                         @Header(NS_Device_OS) String ns_device_os,
                                                         @Header(NS_DeviceOS_Version) String ns_device_os_version,
                                                         @Header(NS_Application_Version) String ns_application_version,
                                                         @Header(NS_Accept_Language) String accept_language,
                                                         @Header(X_Dyned_Tkn) String token);


    @Headers("Content-Type: application/json")
    @GET
    Call<ResponseBody> downloadApk(@Header(X_Dyned_Tkn) String token, @Url String url);

    /**
     * One of three study/next paths: getNextStudy uses it bare, this method adds a level code, and
     * getProMenuLesson adds the level code plus /unit/ and an int unit id.
     */
    @GET("study/next/{levelCode}")
    Call<ProMenuUnit> getProMenuUnit(@Header(NS_Device_Brand) String ns_device_brand,
                                     @Header(NS_Device_Model) String ns_device_model,
                                     @Header(NS_Device_OS) String ns_device_os,
                                     @Header(NS_DeviceOS_Version) String ns_device_os_version,
                                     @Header(NS_Application_Version) String ns_application_version,
                                     @Header(NS_Accept_Language) String accept_language,
                                     @Header(X_Dyned_Tkn) String token,
                                     @Path("levelCode") String levelCode);

    /**
     * The menu level list comes from study/progress/menu, and its level codes are the kind of
     * value getProMenuUnit, getProMenuCTPage and getProMenuMTPage place in their paths.
     */
    @GET("study/progress/menu")
    Call<ProMenuLevel> getProMenuLevel(@Header(NS_Device_Brand) String ns_device_brand,
                                       @Header(NS_Device_Model) String ns_device_model,
                                       @Header(NS_Device_OS) String ns_device_os,
                                       @Header(NS_DeviceOS_Version) String ns_device_os_version,
                                       @Header(NS_Application_Version) String ns_application_version,
                                       @Header(NS_Accept_Language) String accept_language,
                                       @Header(X_Dyned_Tkn) String token);

    // PAGE CERT TEST
    @GET("study/certificate/{levelCode}/test")
    Call<CertificationTest> getProMenuCTPage(@Header(NS_Device_Brand) String ns_device_brand,
                                               @Header(NS_Device_Model) String ns_device_model,
                                               @Header(NS_Device_OS) String ns_device_os,
                                               @Header(NS_DeviceOS_Version) String ns_device_os_version,
                                               @Header(NS_Application_Version) String ns_application_version,
                                               @Header(NS_Accept_Language) String accept_language,
                                               @Header(X_Dyned_Tkn) String token,
                                             @Path("levelCode") String levelCode);

    // PAGE CERT TEST REVIEW
    @GET("study/certificate/{levelCode}/review")
    Call<CertificationTestReview> getProMenuCTPageReview(@Header(NS_Device_Brand) String ns_device_brand,
                                           @Header(NS_Device_Model) String ns_device_model,
                                           @Header(NS_Device_OS) String ns_device_os,
                                           @Header(NS_DeviceOS_Version) String ns_device_os_version,
                                           @Header(NS_Application_Version) String ns_application_version,
                                           @Header(NS_Accept_Language) String accept_language,
                                           @Header(X_Dyned_Tkn) String token,
                                           @Path("levelCode") String levelCode);

    // PAGE MASTERY TEST
    @GET("study/masterytest/{levelCode}/unit/{unitId}")
    Call<MasteryTestModel> getProMenuMTPage(@Header(NS_Device_Brand) String ns_device_brand,
                                               @Header(NS_Device_Model) String ns_device_model,
                                               @Header(NS_Device_OS) String ns_device_os,
                                               @Header(NS_DeviceOS_Version) String ns_device_os_version,
                                               @Header(NS_Application_Version) String ns_application_version,
                                               @Header(NS_Accept_Language) String accept_language,
                                               @Header(X_Dyned_Tkn) String token,
                                               @Path("levelCode") String levelCode,
                                               @Path("unitId") int unitId);

    // PAGE STUDY LESSON
    @GET("study/next/{levelCode}/unit/{unitId}")
    Call<ProMenuLesson> getProMenuLesson(@Header(NS_Device_Brand) String ns_device_brand,
                                               @Header(NS_Device_Model) String ns_device_model,
                                               @Header(NS_Device_OS) String ns_device_os,
                                               @Header(NS_DeviceOS_Version) String ns_device_os_version,
                                               @Header(NS_Application_Version) String ns_application_version,
                                               @Header(NS_Accept_Language) String accept_language,
                                               @Header(X_Dyned_Tkn) String token,
                                               @Path("levelCode") String levelCode,
                                               @Path("unitId") int unitId);

    // GET DSA NEXT
    @GET("study/next")
    @Headers("Content-Type: application/json")
    Call<DsaNextStudy> getNextStudy(@Header(NS_Device_Brand) String ns_device_brand,
                                    @Header(NS_Device_Model) String ns_device_model,
                                    @Header(NS_Device_OS) String ns_device_os,
                                    @Header(NS_DeviceOS_Version) String ns_device_os_version,
                                    @Header(NS_Application_Version) String ns_application_version,
                                    @Header(NS_Accept_Language) String accept_language,
                                    @Header(X_Dyned_Tkn) String token);

    // UPDATE AVATAR
    @Multipart
    @POST("study/image")
    Call<ResponseBody> updateAvatar(@Header(NS_Device_Brand) String ns_device_brand,
                                    @Header(NS_Device_Model) String ns_device_model,
                                    @Header(NS_Device_OS) String ns_device_os,
                                    @Header(NS_DeviceOS_Version) String ns_device_os_version,
                                    @Header(NS_Application_Version) String ns_application_version,
                                    @Header(NS_Accept_Language) String accept_language,
                                    @Header(X_Dyned_Tkn) String token,
                                    @Part MultipartBody.Part image);

    // GET SOR CERTIFICATE
    @GET("/study/sor/download")
    Call<MyCertificates> getSORCertificates(@Header(NS_Device_Brand) String ns_device_brand,
                                            @Header(NS_Device_Model) String ns_device_model,
                                            @Header(NS_Device_OS) String ns_device_os,
                                            @Header(NS_DeviceOS_Version) String ns_device_os_version,
                                            @Header(NS_Application_Version) String ns_application_version,
                                            @Header(NS_Accept_Language) String accept_language,
                                            @Header(X_Dyned_Tkn) String token);

    // Get Notifications
    @GET("study/notifications")
    Call<Notification> getNotification(@Header(NS_Accept_Language) String accept_language,
                                       @Header(X_Dyned_Tkn)        String token,
                                       @Header("last-index")        String last_index);


}
