/*
 * Keeps app and session state across launches: device details, lesson and step progress, point
 * counters, login details, server region, role, cert menu data and various flags. Part of it lives
 * in a private SharedPreferences file reached through a lazily created singleton, and the rest
 * goes through a TinyDB created anew on each call; lists and objects in the preferences file are
 * stored as Gson JSON strings. getInstance must run before any method that touches DSAPref, static
 * ones included. The point methods depend on each other: setCurrentPoint also adds into the total,
 * and addPoint replaces the old current value in the total with the new one. logout blanks
 * credentials and then removes every TinyDB entry whose key lacks certain substrings.
 */
package com.belnenex.nsa.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.belnenex.nsa.model.CertMenuData;
import com.belnenex.nsa.model.DataCollection;
import com.belnenex.nsa.model.DsaFlowDataMaster;
import com.belnenex.nsa.model.DsaFlowListChecksum;
import com.belnenex.nsa.model.DsaUserData;
import com.belnenex.nsa.model.MainProgress;
import com.belnenex.nsa.model.NewDsaStudyRecordResponse;
import com.belnenex.nsa.model.QuestionWeight;
import com.belnenex.nsa.model.UserProfile;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DSAPreferences {

    /**
     * Shared instance; it, DSAPref and gSon are set only on the first getInstance call, and later
     * calls ignore their Context.
     */
    private static DSAPreferences instance = null;
    private static SharedPreferences DSAPref;
    /**
     * Name of the private preferences file behind every DSAPref read and write.
     */
    private static final String prefName = "DSAPreferences";
    private static final String KEY_TEMP_CERT_DATA = "temp_cert_data";


    /**
     * Converts the DSA flow list and cert menu data to and from the JSON strings kept in DSAPref.
     */
    private static Gson gSon;

    private static final String CURRENT_STEP = "current_step";
    private static final String CURRENT_LEVEL = "current_level";
    private static final String CURRENT_POINT = "current_point";
    private static final String CURRENT_LESSON = "current_lesson";
    private static final String DEVICE_BRAND = "device_brand";
    private static final String DEVICE_MODEL = "device_model";
    private static final String DEVICE_OS = "device_os";
    private static final String DEVICE_OS_VERSION = "device_os_version";
    private static final String APPLICATION_VERSION = "application_version";

    /**
     * Public so that other code can refer to these point entries by key.
     */
    public static final String TOTAL_POINTS = "total_points";
    public static final String TOTAL_POINTS_AFTER_STUDY = "total_points_after_study";
    public static final String UNIT_POINTS = "unit_points";

    /**
     * Held in memory only, so it is false again whenever the process restarts.
     */
    public static boolean APP_VERSION_CHECKED = false;

    /**
     * These static strings are separate from the stored DEVICE_* entries; the setters below write
     * only the preferences file.
     */
    public static String NS_Device_Brand = "";
    public static String NS_Device_Model = "";
    public static String NS_Device_OS = "";
    public static String NS_DeviceOS_Version = "";
    public static String NS_Application_Version = "";

    //point sections
    private static final String INTERACTIVITY_POINT = "interactivity_point";
    private static final String SUMMARY_POINT = "summary_point";
    private static final String CUSTOM_POINTS = "custom_point";

    /**
     * Lazily builds the singleton and binds DSAPref. Any method reading or writing DSAPref throws
     * NullPointerException if it runs before this has been called once.
     */
    public static DSAPreferences getInstance(Context context) {

        if (instance == null) {
            instance = new DSAPreferences();
            gSon = new Gson();
            // The Context of the first caller is the one that opens the file; MODE_PRIVATE keeps
            // it to this app.
            DSAPref = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
        }
        return instance;
    }

    /**
     * Returns the stored brand, or an empty string when none has been saved; the other device
     * getters below behave the same.
     */
    public String getNSDeviceBrand(Context context){
        return DSAPref.getString(DEVICE_BRAND,"");
    }
    /**
     * Static, yet it writes through DSAPref, which only getInstance sets. commit writes
     * synchronously, so the value is on disk when this returns.
     */
    public static void setNSDeviceBrand(String deviceBrand){
        SharedPreferences.Editor edit = DSAPref.edit();
        edit.putString(DEVICE_BRAND,deviceBrand);
        edit.commit();
    }

    public String getNSDeviceModel(Context context){
        return DSAPref.getString(DEVICE_MODEL,"");
    }
    public static void setNSDeviceModel(String model){
        SharedPreferences.Editor edit = DSAPref.edit();
        edit.putString(DEVICE_MODEL,model);
        edit.commit();
    }

    public String getNSDeviceOS(Context context){
        return DSAPref.getString(DEVICE_OS,"");
    }
    public static void setNSDeviceOS(String os){
        SharedPreferences.Editor edit = DSAPref.edit();
        edit.putString(DEVICE_OS,os);
        edit.commit();
    }

    public String getNSDeviceOSVersion(Context context){
        return DSAPref.getString(DEVICE_OS_VERSION,"");
    }
    public static void setNSDeviceOSVersion(String osVersion){
        SharedPreferences.Editor edit = DSAPref.edit();
        edit.putString(DEVICE_OS_VERSION,osVersion);
        edit.commit();
    }

    public String getNSApplicationVersion(Context context){
        return DSAPref.getString(APPLICATION_VERSION,"");
    }
    public static void setNSApplicationVersion(String appVersion){
        SharedPreferences.Editor edit = DSAPref.edit();
        edit.putString(APPLICATION_VERSION,appVersion);
        edit.commit();
    }

    /**
     * Empty string when no lesson has been saved.
     */
    public static String getCurrentLesson() {
        return DSAPref.getString(CURRENT_LESSON, "");
    }

    public static void setCurrentLesson(String currentLesson) {
        SharedPreferences.Editor edit = DSAPref.edit();
        edit.putString(CURRENT_LESSON, currentLesson);
        edit.commit();
    }
// setup tiny db for lesson

    public static void setDsaStudyRecordResponse(Context context, NewDsaStudyRecordResponse newDsaStudyRecordResponse) {
        // Stored through TinyDB under its own key rather than in DSAPref; the getter below reads
        // it back as a NewDsaStudyRecordResponse.
        TinyDB tinyDB = new TinyDB(context);
        tinyDB.putObject("key_dsa_study_record_response", newDsaStudyRecordResponse);
    }

    public static NewDsaStudyRecordResponse getDsaStudyRecordResponse(Context context) {
        return (NewDsaStudyRecordResponse) new TinyDB(context).getObject("key_dsa_study_record_response", NewDsaStudyRecordResponse.class);
    }

    /**
     * Step index; 0 when none has been saved.
     */
    public int getCurrentStep(){
        return DSAPref.getInt(CURRENT_STEP, 0);
    }

    public void setCurrentStep(int indexStep){
        SharedPreferences.Editor edit = DSAPref.edit();
        edit.putInt(CURRENT_STEP, indexStep);
        edit.commit();
    }

    /**
     * The level is kept as a string, and "0" comes back when none was saved.
     */
    public String getCurrentLevel() {
        return DSAPref.getString(CURRENT_LEVEL, "0");
    }

    public void setCurrentLevel(String currentLevel) {
        SharedPreferences.Editor edit = DSAPref.edit();
        edit.putString(CURRENT_LEVEL, currentLevel);
        edit.commit();
    }

    /**
     * -1 when nothing is stored, which keeps "never set" apart from a stored 0.
     */
    public int getCustomPoints(){
        return DSAPref.getInt(CUSTOM_POINTS,-1);
    }
    /**
     * apply updates the in-memory values at once and writes to disk in the background, so a get in
     * this process straight after already sees the new value; addPoint depends on this.
     */
    public void setCustomPoints(int points){
        SharedPreferences.Editor edit = DSAPref.edit();
        edit.putInt(CUSTOM_POINTS, points);
        edit.apply();
    }
    public int getCurrentPoints(){ return DSAPref.getInt(CURRENT_POINT, 0);}
    /**
     * Besides saving points as the current value, this adds them to the total. Example: total 40
     * and points 15 give total 55 and current 15. Calling it twice with the same value adds it to
     * the total twice.
     */
    public void setCurrentPoint(int points){
        setTotalPoints(getTotalPoints() + points);
        SharedPreferences.Editor edit = DSAPref.edit();
        edit.putInt(CURRENT_POINT, points);
        edit.apply();
    }

    /**
     * Interactivity and summary counters are stored on their own and never feed TOTAL_POINTS.
     */
    public int getInteractivityPoints(){
        return  DSAPref.getInt(INTERACTIVITY_POINT,0);
    }
    public void setInteractivityPoint(int points){
        SharedPreferences.Editor edit = DSAPref.edit();
        edit.putInt(INTERACTIVITY_POINT, points);
        edit.apply();
    }

    public int getSummaryPoints(){ return DSAPref.getInt(SUMMARY_POINT,0);}
    public void setSummaryPoint(int points){
        SharedPreferences.Editor edit = DSAPref.edit();
        edit.putInt(SUMMARY_POINT, points);
        edit.apply();
    }

    //total points of every point above
    public void setTotalPoints(int totalPoints){
        // Overwrites the total outright; setCurrentPoint and addPoint call this to keep the total
        // in step with the current value.
        SharedPreferences.Editor edit = DSAPref.edit();
        edit.putInt(TOTAL_POINTS, totalPoints);
        edit.apply();
    }
    /**
     * 0 when no total has been stored.
     */
    public int getTotalPoints(){
        return DSAPref.getInt(TOTAL_POINTS, 0);
    }

    //up points of every unit points
    public void setUnitPoints(int totalPoints){
        // Stores the value as given under UNIT_POINTS; nothing in this class adds it into
        // TOTAL_POINTS.
        SharedPreferences.Editor edit = DSAPref.edit();
        edit.putInt(UNIT_POINTS, totalPoints);
        edit.apply();
    }
    public int getUnitPoints() {
        return DSAPref.getInt(UNIT_POINTS, 0);
    }

    public void addPoint(int point){
        setTotalPoints(getTotalPoints() - getCurrentPoints());
        setCurrentPoint(getCurrentPoints() + point);
    }
    /**
     * Read-modify-write on the summary counter; unlike addPoint it leaves TOTAL_POINTS alone.
     */
    public void addPointSummary(int point){
        setSummaryPoint(getSummaryPoints() + point);
    }
    public void addPointInteractivity(int point){
        setInteractivityPoint(getInteractivityPoints() + point);
    }

    /**
     * Kept as a raw string under the literal key "studyRecord".
     */
    public void saveStudyRecord(String studyRecord){
        SharedPreferences.Editor edit = DSAPref.edit();
        edit.putString("studyRecord", studyRecord);
        edit.apply();
    }

    public void setPlanCode(String planCode){
        SharedPreferences.Editor edit = DSAPref.edit();
        edit.putString("certPlan", planCode);
        edit.apply();
    }

    /**
     * Empty string when no plan code has been saved under "certPlan".
     */
    public String getPlanCode(){
        return DSAPref.getString("certPlan", "");
    }

    /**
     * This flow index and the inner flow index below are saved through TinyDB, not DSAPref.
     */
    public static void setCurrentIndexOfDsaFlow(Context context, int currentIndexOfDsaFlow){
        TinyDB tinyDB = new TinyDB(context);
        tinyDB.putInt("key_current_index_of_dsa_flow", currentIndexOfDsaFlow);
    }

    public static int getCurrentIndexOfDsaFlow(Context context){
        TinyDB tinyDB = new TinyDB(context);
        return tinyDB.getInt("key_current_index_of_dsa_flow");
    }

    public static void setCurrentIndexOfFlowOfDsaFlow(Context context, int currentIndexOfFlowOfDsaFlow){
        TinyDB tinyDB = new TinyDB(context);
        tinyDB.putInt("key_current_index_of_flow_of_dsa_flow", currentIndexOfFlowOfDsaFlow);
    }

    public static int getCurrentIndexOfFlowOfDsaFlow(Context context){
        TinyDB tinyDB = new TinyDB(context);
        return tinyDB.getInt("key_current_index_of_flow_of_dsa_flow");
    }

    /**
     * Accepts any Object, but getCurrentMasteryTest reads it back as
     * DsaFlowDataMaster.MasteryTest, so what is stored here has to fit that type.
     */
    public static void setCurrentMasteryTest(Context context, Object currentMasteryTest){
        TinyDB tinyDB = new TinyDB(context);
        tinyDB.putObject("key_current_mastery_test", currentMasteryTest);
    }

    public static DsaFlowDataMaster.MasteryTest getCurrentMasteryTest(Context context){
        TinyDB tinyDB = new TinyDB(context);
        return (DsaFlowDataMaster.MasteryTest) tinyDB.getObject("key_current_mastery_test", DsaFlowDataMaster.MasteryTest.class);
    }

    public static boolean getIsMasteryTestNow(Context context){
        TinyDB tinyDB = new TinyDB(context);
        return tinyDB.getBoolean("key_is_doing_mastery_test_now");
    }

    /**
     * Returns null, not an empty list, when nothing is saved. Otherwise Gson rebuilds an ArrayList
     * of DsaFlowList from the JSON, and the TypeToken provides the element type, which generics
     * erase at runtime.
     */
    public List<DsaFlowListChecksum.DsaFlowList> getListOfDSAFlow(Context context){
        String listOfDsaFlow = DSAPref.getString("savedDsaFlowList", "");
        if (!listOfDsaFlow.equals("")){
            Type type = new TypeToken<ArrayList<DsaFlowListChecksum.DsaFlowList>>(){}.getType();
            return gSon.fromJson(listOfDsaFlow, type);
        } else
        return null;
    }

    public void setListOfDSAFlow(Context context, List<DsaFlowListChecksum.DsaFlowList> listOfDsaFlowList){
        // Gson writes a null list as the string "null", which the getter parses back to null.
        String listOfDsaFlowJson = gSon.toJson(listOfDsaFlowList);
        SharedPreferences.Editor edit = DSAPref.edit();
        edit.putString("savedDsaFlowList", listOfDsaFlowJson);
        edit.apply();
    }

    /**
     * The token is stored through TinyDB under "DSA Token", which logout both blanks and removes.
     */
    public static void setToken(Context context, String token) {
        TinyDB tinyDB = new TinyDB(context);
        tinyDB.putString("DSA Token", token);
    }

    public static String getToken(Context context) {
        TinyDB tinyDB = new TinyDB(context);
        return tinyDB.getString("DSA Token");
    }

    public static String getUsername(Context context) {
        TinyDB tinyDB = new TinyDB(context);
        return tinyDB.getString("username");
    }

    public static void setUsername(Context context, String username){
        TinyDB tinyDB = new TinyDB(context);
        tinyDB.putString("username", username);
    }

    public static String getPassword(Context context) {
        TinyDB tinyDB = new TinyDB(context);
        return tinyDB.getString("password");
    }

    public static void setPassword(Context context, String password) {
        TinyDB tinyDB = new TinyDB(context);
        tinyDB.putString("password", password);
    }

    /**
     * Maps a region name, ignoring case, to a code: "China" or "CN" becomes CN, "Brazil" becomes
     * BR, and anything else becomes GL. A null server throws NullPointerException at the first
     * equalsIgnoreCase.
     */
    public static void setServer(Context context, String server) {
        TinyDB tinyDB = new TinyDB(context);

        if (server.equalsIgnoreCase("CHINA") || server.equalsIgnoreCase("CN")) {
            tinyDB.putString("server", "CN");
        } else if (server.equalsIgnoreCase("BRAZIL"))
            tinyDB.putString("server", "BR");
        else
            tinyDB.putString("server", "GL");
    }

    /**
     * Numeric form of the same choice: 1 gives CN, 2 gives BR and any other number gives GL. Both
     * setters write the same "server" key, so whichever runs last wins.
     */
    public static void setServerSelection(Context context, int server) {
        TinyDB tinyDB = new TinyDB(context);

        switch (server) {
            case 1:
                tinyDB.putString("server", "CN");
                break;
            case 2:
                tinyDB.putString("server", "BR");
                break;
            default:
                tinyDB.putString("server", "GL");
                break;
        }
    }

    public static String getServer(Context context) {
        TinyDB tinyDB = new TinyDB(context);
        return tinyDB.getString("server");
    }

    public static String getRole(Context context) {
        TinyDB tinyDB = new TinyDB(context);
        return tinyDB.getString("user_role");
    }

    /**
     * True only for the exact, case-sensitive roles "student_test" and "internal_test".
     */
    public static Boolean isRoleTester(Context context) {
        TinyDB tinyDB = new TinyDB(context);
        String role = tinyDB.getString("user_role");
        return role.equals("student_test") || role.equals("internal_test");
    }

    /**
     * True only for the exact role "super_admin".
     */
    public static Boolean isSuperAdmin(Context context) {
        TinyDB tinyDB = new TinyDB(context);
        String role = tinyDB.getString("user_role");
        return role.equals("super_admin");
    }

    public static void setRole(Context context, String role) {
        TinyDB tinyDB = new TinyDB(context);
        tinyDB.putString("user_role", role);
    }

    /**
     * Blanks password, token, user details and role first, then walks every TinyDB entry and
     * removes each key that contains none of "-sha1", "-notification", "username" or "agreement".
     * Because this is substring matching, "popup_agreement" and the "agreement" flag both survive,
     * as does any other key holding one of these pieces.
     */
    public static void logout(Context context) {
        setPassword(context, "");
        setToken(context, "");
        setUserDetails(context, null);
        setRole(context, "");

        TinyDB tinyDB = new TinyDB(context);


        // keep checksum, notification, username and agreement entries
        Map < String, ? > keys = tinyDB.getAll();
        for(Map.Entry<String,?> entry : keys.entrySet()){
            String keyword = entry.getKey();
            // With boolean operands, & evaluates all four tests, but the result is the same as &&:
            // a key is removed only when every test is true.
            if (!keyword.contains("-sha1") & !keyword.contains("-notification") & !keyword.contains("username") & !keyword.contains("agreement")) {
                tinyDB.remove(entry.getKey());
            }
        }

    }

    /**
     * logout passes null here to blank the stored details.
     */
    public static void setUserDetails(Context context, DsaUserData.UserDetails userDetails) {
        TinyDB tinyDB = new TinyDB(context);
        tinyDB.putObject("userDetails", userDetails);
    }

    public static DsaUserData.UserDetails getUserDetails(Context context) {
        TinyDB tinyDB = new TinyDB(context);
        return (DsaUserData.UserDetails) tinyDB.getObject("userDetails", DsaUserData.UserDetails.class);
    }

    /**
     * Uses "study_record_previous", a key distinct from the one setDsaStudyRecordResponse uses, so
     * both responses can be held at once.
     */
    public static void setDsaStudyRecordResponseRevMT(Context context, NewDsaStudyRecordResponse newDsaStudyRecordResponse) {
        TinyDB tinyDB = new TinyDB(context);
        tinyDB.putObject("study_record_previous", newDsaStudyRecordResponse);
    }

    public static NewDsaStudyRecordResponse getDsaStudyRecordResponseRevMT(Context context) {
        return (NewDsaStudyRecordResponse) new TinyDB(context).getObject("study_record_previous", NewDsaStudyRecordResponse.class);
    }

    public static void setUserProfile(Context context, UserProfile userProfile) {
        TinyDB tinyDB = new TinyDB(context);
        tinyDB.putObject("key_neo_user_profile", userProfile);
    }

    public static UserProfile getUserProfile(Context context) {
        TinyDB tinyDB = new TinyDB(context);
        return (UserProfile) tinyDB.getObject("key_neo_user_profile", UserProfile.class);
    }

    /**
     * Adds to the running after-study total. Example: a stored 30 plus totalPoints 20 leaves 50.
     */
    public void addTotalPointsAfterStudy(int totalPoints) {
        setPointsAfterStudy(totalPoints + getPointsAfterStudy());
    }
    public void setPointsAfterStudy(int point) {
        SharedPreferences.Editor edit = DSAPref.edit();
        edit.putInt(TOTAL_POINTS_AFTER_STUDY, point);
        edit.apply();
    }
    public int getPointsAfterStudy(){
        return DSAPref.getInt(TOTAL_POINTS_AFTER_STUDY, 0);
    }

    //cert menu
    public static void saveCert(Context context, String cert){
        TinyDB tinyDB = new TinyDB(context);
        tinyDB.putString("cert_name", cert);
    }


    public static String getCert(Context context){
        TinyDB tinyDB = new TinyDB(context);
        return tinyDB.getString("cert_name");
    }

    public static boolean useCertMenu(Context context){
        TinyDB tinyDB = new TinyDB(context);
        return tinyDB.getBoolean("using_cert_menu");
    }

    public static void setUseCertMenu(Context context, boolean state) {
        TinyDB tinyDB = new TinyDB(context);
        tinyDB.putBoolean("using_cert_menu", state);
    }

    /**
     * The cert code itself is the key, so cert codes share one key space with every other DSAPref
     * entry.
     */
    public void saveCertMenuData(String certCode, CertMenuData certMenuData){
            String saveData = gSon.toJson(certMenuData);
        SharedPreferences.Editor edit = DSAPref.edit();
        edit.putString(certCode, saveData);
        edit.apply();
    }

    /**
     * When nothing is saved for the code, it returns a new CertMenuData rather than null;
     * otherwise Gson builds one from the saved JSON.
     */
    public CertMenuData loadCertMenuData(String certCode){
        CertMenuData returnData = new CertMenuData();
        String certMenuString = DSAPref.getString(certCode, "");
        if (!certMenuString.equals(""))
            returnData = gSon.fromJson(certMenuString,CertMenuData.class);
        return returnData;
    }

    public static boolean isStudyTrial(Context context){
        return new TinyDB(context).getBoolean("isInTrialStudy");
    }

    public static void setIsStudyTrial(Context context, boolean isTrial) {
        new TinyDB(context).putBoolean("isInTrialStudy", isTrial);
    }

    /**
     * Separate from the per-code entries in DSAPref; this single temporary copy lives in TinyDB
     * under KEY_TEMP_CERT_DATA.
     */
    public static CertMenuData getTempCertData(Context context) {
        return (CertMenuData) new TinyDB(context).getObject(KEY_TEMP_CERT_DATA, CertMenuData.class);
    }

    public static void setTempCertData(Context context, CertMenuData certMenuData) {
        new TinyDB(context).putObject(KEY_TEMP_CERT_DATA, certMenuData);
    }

    public static void setLastMainProgress(Context context, MainProgress mainProgress){
        TinyDB tinyDB = new TinyDB(context);
        tinyDB.putObject("key_neo_main_progress", mainProgress);
    }

    public static MainProgress getLastMainProgress(Context context){
        TinyDB tinyDB = new TinyDB(context);
        return (MainProgress) tinyDB.getObject("key_neo_main_progress", MainProgress.class);
    }

    /**
     * The caller chooses the key, so several index lists can be stored side by side.
     */
    public static void setLowIndexPlayed(Context context, String key, ArrayList<Integer> TermIndexPlayed){
        TinyDB tinyDB = new TinyDB(context);
        tinyDB.putListInt(key, TermIndexPlayed);
    }

    public static ArrayList<Integer> getLowIndexPlayed(Context context, String key){
        TinyDB tinyDB = new TinyDB(context);
        return tinyDB.getListInt(key);
    }

    /**
     * The problemIds string is used directly as the key for its list of reported entries.
     */
    public static void setReportData(Context context, String problemIds, ArrayList<String> listOfReportedData){
        TinyDB tinyDB = new TinyDB(context);
        tinyDB.putListString(problemIds,listOfReportedData);
    }

    public static ArrayList<String> getReportData(Context context, String problemIds){
        TinyDB tinyDB = new TinyDB(context);
        return tinyDB.getListString(problemIds);
    }

    /**
     * Serialized to JSON here with a fresh Gson and stored as a plain string; getDataCollection
     * returns that JSON string and leaves parsing to the caller.
     */
    public static void saveDataCollection(Context context, DataCollection dataCollection){
        TinyDB tinyDB = new TinyDB(context);
        Gson gson = new Gson();
        String dataCollectionJson = gson.toJson(dataCollection);
        tinyDB.putString("key_data_collection", dataCollectionJson);
    }

    public static String getDataCollection(Context context){
        TinyDB tinyDB = new TinyDB(context);
        return tinyDB.getString("key_data_collection");
    }

    /**
     * Elements are built as QuestionWeight but typed as Object, so callers cast each one.
     */
    public static ArrayList<Object> getListOfQW(Context context, String key){
        TinyDB tinyDB = new TinyDB(context);
        return tinyDB.getListObject(key, QuestionWeight.class);
    }

    public static void setListOfQW(Context context, String key, ArrayList<Object> listOfQW){
        TinyDB tinyDB = new TinyDB(context);
        tinyDB.putListObject(key, listOfQW);

    }

    /**
     * Its key contains "agreement", so logout keeps this flag.
     */
    public static boolean isAllAgreed(Context context){
        TinyDB tinyDB = new TinyDB(context);
        return tinyDB.getBoolean("agreement");
    }

    public static void setIsAllAgreed(Context context, boolean value){
        TinyDB tinyDB = new TinyDB(context);
        tinyDB.putBoolean("agreement", value);

    }

    /**
     * "application_language" contains none of the substrings logout keeps, so logout's sweep
     * removes it.
     */
    public static void setAppLanguage(Context context, String language){
        TinyDB tinyDB = new TinyDB(context);
        tinyDB.putString("application_language", language);
    }
    public static String getAppLanguage(Context context){
        TinyDB tinyDB = new TinyDB(context);
        return tinyDB.getString("application_language");
    }

    /**
     * "popup_agreement" contains "agreement", so this flag survives logout as well.
     */
    public static boolean isAgree(Context context){
        TinyDB tinyDB = new TinyDB(context);
        return tinyDB.getBoolean("popup_agreement");
    }

    public static void setIsAgree(Context context, boolean check){
        TinyDB tinyDB = new TinyDB(context);
        tinyDB.putBoolean("popup_agreement", check);
    }

    /**
     * "code" and "unit" are plain short keys, and logout removes both, since neither contains a
     * kept substring.
     */
    public static void setMyLessonsCode(Context context, String code){
        TinyDB tinyDB = new TinyDB(context);
        tinyDB.putString("code", code);
    }

    public static String getMyLessonsCode(Context context){
        return new TinyDB(context).getString("code");
    }

    public static void setMyLessonsUnit(Context context, int unit){
        TinyDB tinyDB = new TinyDB(context);
        tinyDB.putInt("unit", unit);
    }

    public static int getMyLessonsUnit(Context context){
        return new TinyDB(context).getInt("unit");
    }

}
