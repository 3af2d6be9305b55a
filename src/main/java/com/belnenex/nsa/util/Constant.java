/*
 * Gathers the app's shared literals in one holder: storage and bundle keys, action and status
 * strings, timeouts, per-attempt point values, asset paths and default tag styling. Nothing here
 * has behavior; every field is set once when the class initializes, in textual order. Static final
 * primitives and Strings with constant initializers are copied by the compiler into each class
 * that reads them, so changing one needs those readers rebuilt. The boxed Integer, parsed color,
 * array and list fields, and the three non-final fields, are instead read at run time.
 */
package com.belnenex.nsa.util;

import android.graphics.Color;

import com.belnenex.nsa.R;

import java.util.Arrays;
import java.util.List;

/*
    Constant Class
 */
public class Constant {
    /**
     * The value carries no unit of its own; whoever applies it decides how it is interpreted.
     */
    public static final float DEFAULT_TEXT_SIZE =  17;
    /**
     * These action strings are matched by content, and String.equals is case-sensitive, so "Home"
     * would not equal ACTION_HOME.
     */
    public static final String ACTION_HOME = "home";
    public static final String ACTION_NONE = "none";
    public static final String ACTION_PAGE = "page";
    public static final String ACTION_TYPE = "type";
    public static final String ACTION_URL = "url";
    public static final String ACTION_TITLE = "title";
    public static final String IN_TRIAL_STUDY = "isInTrialStudy";

    /**
     * Holds the same text as ACTION_PAGE, so a string equal to one equals the other, yet editing
     * one constant leaves the other unchanged.
     */
    public static final String DESTINATION_PAGE = "page";
    public static final String REPORT_DATA = "reportData";
    public static final String ORIENTATION = "orientation";
    public static final String CURRENT_LESSON = "current_lesson";
    /**
     * Starts with a hyphen because it is a suffix: joined after another string, "abc" plus this
     * gives "abc-notification"; the two keys below follow the same form.
     */
    public static final String KEY_NOTIFICATION = "-notification";
    public static final String KEY_NOTIFICATION_LAST_INDEX = "-notificationlastindex";
    public static final String KEY_NOTIFICATION_LAST_SHOWED_INDEX = "-notificationlastshowedindex";
    /**
     * 15 * 1000 is folded to 15000 at compile time; all three attempt timeouts hold 15000
     * milliseconds but are separate constants, so each can be changed alone.
     */
    public static final int TIMEOUT_FIRST_ATTEMPT_MILLIS = 15 * 1000;
    public static final int TIMEOUT_SECOND_ATTEMPT_MILLIS = 15 * 1000;
    public static final int TIMEOUT_THIRD_ATTEMPT_MILLIS = 15 * 1000;
    /**
     * A plain count; nothing in this class ties it to the three attempt timeouts above.
     */
    public static final int MAX_TIMEOUT_ATTEMPT = 2;
    /**
     * Most of these tags share the prefix "type_pointsytem_", but the repeat-response, text and
     * text-response tags use "type_action_pointsytem_", so matching on one prefix alone would miss
     * some of them.
     */
    public static final String TYPE_ACTION_POINTSYTEM_COMPARE_PRESENTATION_ATTEMPT = "type_pointsytem_compare_presentation_attempt";
    public static final String TYPE_ACTION_POINTSYTEM_RECORD_PRESENTATION_ATTEMPT = "type_pointsytem_record_presentation_attempt";
    public static final String TYPE_ACTION_POINTSYTEM_REPEAT_RESPONSE = "type_action_pointsytem_repeat_response";
    public static final String TYPE_ACTION_POINTSYTEM_REPEAT_PRESENTATION = "type_pointsytem_repeat_presentation";
    public static final String TYPE_ACTION_POINTSYTEM_RECORD_PRESENTATION_RESULT_GOOD = "type_pointsytem_record_presentation_result_good";
    public static final String TYPE_ACTION_POINTSYTEM_RECORD_PRESENTATION_RESULT_FAIR = "type_pointsytem_record_presentation_result_fair";
    public static final String TYPE_ACTION_POINTSYTEM_REDO = "type_pointsytem_redo";
    public static final String TYPE_ACTION_POINTSYTEM_QUIZ_CORRECT = "type_pointsytem_quiz_correct";
    public static final String TYPE_ACTION_POINTSYTEM_QUIZ_CORRECT_MASTERY_TEST = "type_pointsytem_quiz_correct_mastery_test";
    public static final String TYPE_ACTION_POINTSYTEM_TEXT = "type_action_pointsytem_text";
    public static final String TYPE_ACTION_POINTSYTEM_TEXT_RESPONSE = "type_action_pointsytem_text_response";
    public static final String TYPE_ACTION_POINTSYTEM_PRESENTATION_SENTENCE = "type_pointsytem_presentation_sentence";
    public static final String TYPE_ACTION_POINTSYTEM_QUESTION_SENTENCE = "type_pointsytem_question_sentence";
    public static final String TYPE_ACTION_POINTSYTEM_RESPONSE_SENTENCE = "type_pointsytem_response_sentence";
    public static final String TYPE_ACTION_POINTSYTEM_REPEAT_QUIZ = "type_pointsytem_repeat_quiz";


    // point system
    public static final Integer MAX_INTERACTIVITY_POINTS = 230;
    /**
     * This field and the next are boxed Integer values like the one above, so they are not
     * compile-time constants and are read at run time. Their values, -1 and 20, lie in the -128 to
     * 127 range that Integer.valueOf caches, while 230 does not, so comparing two separately boxed
     * 230 values with == can be false; use equals or unbox.
     */
    public static final Integer COMPLETION_BONUS_POINT = -1;
    public static final Integer ACCURACY_POINTS = 20;
    /**
     * Points for the five steps of a presentation sentence: 5 for step 1 and 1 for each later
     * step, so summing all five gives 5 + 1 + 1 + 1 + 1 = 9. The question and response sentence
     * groups below repeat the same 5, 1, 1, 1, 1 pattern.
     */
    public static final int POINT_PRESENTATION_SENTENCE_STEP1 = 5;
    public static final int POINT_PRESENTATION_SENTENCE_STEP2 = 1;
    public static final int POINT_PRESENTATION_SENTENCE_STEP3 = 1;
    public static final int POINT_PRESENTATION_SENTENCE_STEP4 = 1;
    public static final int POINT_PRESENTATION_SENTENCE_STEP5 = 1;
    public static final int POINT_QUESTION_SENTENCE_STEP1 = 5;
    public static final int POINT_QUESTION_SENTENCE_STEP2 = 1;
    public static final int POINT_QUESTION_SENTENCE_STEP3 = 1;
    public static final int POINT_QUESTION_SENTENCE_STEP4 = 1;
    public static final int POINT_QUESTION_SENTENCE_STEP5 = 1;
    public static final int POINT_RESPONSE_SENTENCE_STEP1 = 5;
    public static final int POINT_RESPONSE_SENTENCE_STEP2 = 1;
    public static final int POINT_RESPONSE_SENTENCE_STEP3 = 1;
    public static final int POINT_RESPONSE_SENTENCE_STEP4 = 1;
    public static final int POINT_RESPONSE_SENTENCE_STEP5 = 1;
    /**
     * Quiz values halve from first to second try, 10 then 5; the basic pair is 5 then 2 and the
     * type-in pair 5 then 0, so the type-in second-try value adds nothing to a sum.
     */
    public static final int POINT_QUIZ_CORRECT_1ST_TRY = 10;
    public static final int POINT_QUIZ_CORRECT_2ND_TRY = 5;
    public static final int POINT_BASIC_CORRECT_1ST_TRY = 5;
    public static final int POINT_BASIC_CORRECT_2ND_TRY = 2;
    public static final int POINT_TYPE_IN_CORRECT_1ST_TRY = 5;
    public static final int POINT_TYPE_IN_CORRECT_2ND_TRY = 0;
    public static final int POINT_TYPE_IN_WORD_CORRECT = 3;
    /**
     * Compare, record and repeat values fall from first to third time; a good recorded result is
     * 20, 10, 5, summing to 35, and a fair one 10, 5, 3, summing to 18.
     */
    public static final int POINT_COMPARE_PRESENTATION_1ST_TIME = 2;
    public static final int POINT_COMPARE_PRESENTATION_2ND_TIME = 2;
    public static final int POINT_COMPARE_PRESENTATION_3RD_TIME = 1;
    public static final int POINT_RECORD_PRESENTATION_RESULT_GOOD_1ST_TIME = 20;
    public static final int POINT_RECORD_PRESENTATION_RESULT_GOOD_2ND_TIME = 10;
    public static final int POINT_RECORD_PRESENTATION_RESULT_GOOD_3RD_TIME = 5;
    public static final int POINT_RECORD_PRESENTATION_RESULT_FAIR_1ST_TIME = 10;
    public static final int POINT_RECORD_PRESENTATION_RESULT_FAIR_2ND_TIME = 5;
    public static final int POINT_RECORD_PRESENTATION_RESULT_FAIR_3RD_TIME = 3;
    /**
     * Both text values are zero, so adding either to a total leaves that total unchanged.
     */
    public static final int POINT_TEXT_1ST_TIME = 0;
    public static final int POINT_TEXT_RESPONSE_1ST_TIME = 0;
    public static final int POINT_RECORD_PRESENTATION_1ST_TIME = 5;
    public static final int POINT_RECORD_PRESENTATION_2ND_TIME = 5;
    public static final int POINT_RECORD_PRESENTATION_3RD_TIME = 1;
    public static final int POINT_REPEAT_PRESENTATION_1ST_TIME = 5;
    public static final int POINT_REPEAT_PRESENTATION_2ND_TIME = 3;
    public static final int POINT_REPEAT_PRESENTATION_3RD_TIME = 1;
    public static final int POINT_REPEAT_QUIZ_1ST_TIME = 5;
    public static final int POINT_REPEAT_QUIZ_2ND_TIME = 3;
    public static final int POINT_REPEAT_QUIZ_3RD_TIME = 1;
    public static final int POINT_REPEAT_RESPONSE_1ST_TIME = 5;
    public static final int POINT_REPEAT_RESPONSE_2ND_TIME = 3;
    public static final int POINT_REPEAT_RESPONSE_3RD_TIME = 1;
    /**
     * Redo values are 2, 2 and 1, summing to 5 over three times.
     */
    public static final int POINT_REDO_1ST_TIME = 2;
    public static final int POINT_REDO_2ND_TIME = 2;
    public static final int POINT_REDO_3RD_TIME = 1;


    public static final String KEY_MY_LESSONS_RETURN = "my_lessons_return";
    public static final String KEY_MY_LESSONS_CODE = "code";
    public static final String KEY_MY_LESSONS_UNIT = "unit";
    public static final String KEY_MY_LESSONS_LEVEL_AND_UNIT = "level_and_unit";
    public static final String AGREEMENT = "agreement";
    public static final String POPUP_AGREEMENT = "popup_agreement";
    /**
     * Each region has a long and a short spelling as separate constants, such as "BRAZIL" and
     * "BR"; they are different strings, so equals against one will not match the other.
     */
    public static final String SERVER_BR = "BR";
    public static final String SERVER_BRAZIL = "BRAZIL";
    public static final String SERVER_CHINA = "CHINA";
    public static final String SERVER_CN = "CN";
    public static final String SERVER_GLOBAL = "GLOBAL";
    public static final String SERVER_GL = "GL";
    public static final String KEY_SERVER = "server";
    /**
     * Unlike most keys here, this one has capitals and a space; as a key, its exact text, space
     * included, is what must match.
     */
    public static final String KEY_TOKEN = "DSA Token";
    public static final String KEY_NEO_ALERT = "alert";
    public static final String KEY_NEO_MAIN_PROGRESS = "key_neo_main_progress";
    public static final String KEY_NEO_USER_PROFILE = "key_neo_user_profile";
    public static final String DEEPLINK_ACTION_LOGIN = "login";
    public static final String DEEPLINK_ACTION_SEAMLESS = "seamless";
    public static final String TEACHER = "teacher";
    public static final String TEACHER_LEVEL = "teacher_level_screen";
    public static final String TEACHER_MY_LESSONS = "teacher_my_lessons_screen";
    public static final String USE_CERT_MENU = "using_cert_menu";
    /**
     * These copy generated resource ids from R, so they are view ids comparable with View.getId(),
     * not indexes or layout positions.
     */
    public static final int ID_LAYOUT_BUTTON_RECORD = R.id.layout_record_button;
    public static final int ID_LAYOUT_BUTTON_REPLAY = R.id.layout_replay_button;
    public static final int ID_LAYOUT_BUTTON_TEXT = R.id.layout_text_button;
    public static final String SR_ATTEMPT = "sr_attempt";
    public static final String PHRASE_PLAYED = "phrase_played";
    public static final String QUESTION_TOTAL = "total_question";
    /**
     * 3 * 1000 gives 3000 milliseconds, three seconds.
     */
    public static final int TIMEOUT_TEXT_MILLIS = 3 * 1000;
    public static final String KEY_CURRENT_INDEX_OF_DSA_FLOW = "key_current_index_of_dsa_flow";
    public static final String KEY_CURRENT_INDEX_OF_FLOW_OF_DSA_FLOW = "key_current_index_of_flow_of_dsa_flow";
    public static final String KEY_STUDY_RECORD_PREVIOUS = "study_record_previous";
    public static final String KEY_CURRENT_STUDYPATH = "currentStudyPath";
    /**
     * Flow type values are matched by exact text; "randomGroup" is camel case while "sequence" and
     * "random" are lowercase, so the case must be kept.
     */
    public static final String FLOW_TYPE_SEQUENCE = "sequence";
    public static final String FLOW_TYPE_RANDOM = "random";
    public static final String FLOW_TYPE_RANDOMGROUP = "randomGroup";
    public static final String KEY_COMPREHENSION_RUNNER = "key_comprehension_runner";
    public static final String KEY_IS_SIGNED_IN = "isSignedIn";
    public static final String KEY_STUDY_RECORD = "studyRecord";
    public static final String KEY_FIRST_TIME = "stepFirstTime";
    public static final String KEY_STEP_COMPLETE = "stepComplete";
    /**
     * Begins with a hyphen so it can be appended to a base key, turning "abc" into "abc-sha1".
     */
    public static final String KEY_CHECKSUM_SHA1_SUFFIX = "-sha1";
    public static final String KEY_RESULT_FRAGMENT = "key_result_fragment";
    public static final String KEY_REQUEST_FRAGMENT = "key_request_fragment";
    public static final String COMPREHENSION_QW = "comprehensionQw";
    public static final String PLAYED_COMPREHENSION = "comprehensionPlayed";
    public static final String PLAYED_PRESENTATION = "presentationPlayed";
    public static final String KEY_BUNDLE_FRAGMENT = "key_bundle_fragment";
    public static final String KEY_IS_LIKED_LESSON = "key_is_liked_lesson";
    public static final String KEY_DSA_STUDY_RECORD_RESPONSE = "key_dsa_study_record_response";
    public static final String KEY_USER_DETAILS = "userDetails";
    public static final String CORRECT_ANSWER = "correct_answer";
    public static final String CERT_NAME = "cert_name";
    public static final String KEY_USERNAME = "username";
    public static final String KEY_PASSWORD = "password";
    public static final String KEY_ROLE = "user_role";
    public static final String KEY_CERT_PLAN = "certPlan";
    public static final int SHOW_TEXT_REQUIREMENT = 2;
    /**
     * Paths relative to an asset root, inside the intel_audio folder, with no leading slash.
     */
    public static final String AUDIO_GAME_TIME_UP = "intel_audio/audio_game_time_up.mp3";
    public static final String AUDIO_GAME_FINISHED = "intel_audio/audio_game_finished.mp3";
    public static final String TR_CONTINUE = "continue";
    public static final String TR_CORRECT_ANSWER_IS = "correctAnswerIs";
    public static final String TR_CORRECT_ANSWER_IS_SR = "correctAnswerIsSR";
    public static final String TR_COMPREHENSION_GAME_FINISHED = "comprehensionGameFinished";
    public static final String TR_COMPREHENSION_GAME_TIME_UP = "comprehensionGameTimeUp";
    public static final String KEY_CURRENT_MASTERY_TEST = "key_current_mastery_test";
    /**
     * MT_STATUS_LOCKED and MT_STATUS_FAILED hold the same text as CT_STATUS_LOCKED and
     * CT_STATUS_FAILED below, so a bare status string cannot tell which group it came from.
     */
    public static final String MT_STATUS_LOCKED = "locked";
    public static final String MT_STATUS_OPEN = "open";
    public static final String MT_STATUS_FAILED = "failed";
    public static final String MT_STATUS_PASSED = "passed";
    public static final String KEY_IS_DOING_MASTERY_TEST_NOW = "key_is_doing_mastery_test_now";
    public static final String KEY_DATA_COLLECTION = "key_data_collection";
    /**
     * Unlike the _MILLIS timeouts, the name gives no unit for 750.
     */
    public static final int TIMEOUT_SHOW_TEXT = 750;
    /**
     * LESSON_MODEL_MASTERY_TEST equals LESSON_TYPE_MASTERY_TEST, both "mastery_test", while
     * LESSON_TYPE_MASTERYTEST is "masterytest" without the underscore and does not match either.
     */
    public static final String LESSON_MODEL_BASIC = "basic";
    public static final String LESSON_MODEL_READING = "reading";
    public static final String LESSON_MODEL_EXERCISE = "exercise";
    public static final String LESSON_MODEL_GAME = "game";
    public static final String LESSON_MODEL_MASTERY_TEST = "mastery_test";
    /**
     * A literal in source, so it changes only when edited here; it is not read from the installed
     * package.
     */
    public static final int APP_VERSION = 67;
    public static final String KEY_LESSON_TYPE = "lesson_type";
    public static final String KEY_IS_HIDE_POP_UP_HOLD_TO_SPEAK = "key_is_hide_pop_up_hold_to_speak";
    public static final String KEY_SR_ID = "key_sr_id";
    /**
     * 90 * 1000 is 90000 milliseconds, 90 seconds; the exercise timeout below is 30000, a third of
     * that.
     */
    public static final int TIMEOUT_INPUT_ANSWER_FIRST_ATTEMPT_MILLIS = 90 * 1000;
    public static final int TIMEOUT_EXERCISES_MILLIS = 30 * 1000;
    /**
     * Keys under which checksums and the flow list are stored; they differ from the JSON file
     * names further down.
     */
    public static final String KEY_DSA_FLOW = "savedDsaFlowChecksum";
    public static final String KEY_DSA_RULE = "savedDsaRuleChecksum";
    public static final String KEY_DSA_FLOW_LIST = "savedDsaFlowList";
    /**
     * Written as multiples of 1000 like the _MILLIS fields, giving 15000, 5000 and 10000, though
     * these names carry no unit.
     */
    public static final int TIMEOUT_SR_HOLD_TO_SPEAK_COMPREHENSION = 15 * 1000;
    public static final int TIMEOUT_SR_HOLD_TO_SPEAK = 5 * 1000;
    public static final int TIMEOUT_SR_HOLD_TO_SPEAK_RFS = 10 * 1000;
    public static final String ROCKET_ANIMATION = "rocket.json";
    public static final String AUDIO_STAR_SPARKLE = "sound_star_sparkle.mp3";
    public static final String AUDIO_ROCKET_ELEVATED = "sound_rocket_elevated.mp3";
    /**
     * The final modifier fixes only the array reference; either element can still be overwritten
     * through ARRAY_LESSON_END, and every reader would see it. The second path is the _female form
     * of the first.
     */
    public static final String[] ARRAY_LESSON_END = {"intel_audio/00180.mp3",
            "intel_audio/00180_female.mp3"};
    public static final String AUDIO_LESSON_END_NEO_JR = "intel_audio/A049E01_002040.mp3";
    public static final String ROCKET_NEO_JR_ANIMATION = "neo_jr_rocket.json";
    public static final String TR_SR_CORRECT = "SRCorrect";
    public static final String TR_SR_INCORRECT = "SRIncorrect";
    public static final String TR_NOINTERACTION_ONE = "noInteractionOne";
    public static final String TR_NOINTERACTION_TWO = "noInteractionTwo";
    public static final String TR_NOINTERACTION_THREE = "noInteractionThree";
    public static final String NSA_NEW_APK_VERSION = "nsa_new_version.apk";
    /**
     * Plan names are matched by exact text, and two of them contain a literal plus sign.
     */
    public static final String USE_CERT_PLAN_NEO_PREP_PLUS = "neoPrep+";
    public static final String USE_CERT_PLAN_NEO_PLUS = "neo+";
    public static final String USE_CERT_PLAN_NEO_JR_PLUS = "neojr_plus";
    public static final String USE_CERT_PLAN_UCAS = "ucas";
    public static final String USE_CERT_PLAN_GUANGHUA = "guanghua";
    public static final String USER_TYPE_MAIN = "main";
    public static final String USER_TYPE_MENU = "menu";
    public static final String PAGE_PRO_MENU_CERT_DOWNLOAD ="pro_menu_cert_download_screen";
    public static final String PAGE_PRO_MENU_PROFILE ="pro_menu_profile_screen";
    public static final String PAGE_PRO_MENU_MT ="pro_menu_mt_screen";
    public static final String PAGE_PRO_MENU_CT ="pro_menu_ct_screen";
    public static final String PAGE_PRO_MENU_LESSON ="pro_menu_lesson_screen";
    public static final String PAGE_PRO_MENU_LEVEL ="pro_menu_level_screen";
    public static final String PAGE_PRO_MENU_ENTRY ="pro_menu_entry_screen";
    public static final String PAGE_PRO_MENU_SR_LEVEL ="pro_menu_sr_level_screen";
    public static final String PAGE_PRO_MENU_UNIT ="pro_menu_unit_screen";
    public static final String PRO_MENU_LEVEL_CODE ="pro_menu_level_code";
    public static final String PRO_MENU_LEVEL_NAME ="pro_menu_level_name";
    public static final String PRO_MENU_UNIT_ID ="pro_menu_unit_id";
    public static final String CT_STATUS_LOCKED = "locked";
    public static final String CT_STATUS_FAILED = "failed";
    public static final String CT_STATUS_PENDING = "pending";
    public static final String CT_STATUS_UNLOCKED = "unlocked";
    public static final String CT_STATUS_REVIEW = "review";
    /**
     * "masterytest" and "mastery_test" are distinct strings, so these two lesson types never equal
     * each other.
     */
    public static final String LESSON_TYPE_MASTERYTEST = "masterytest";
    public static final String LESSON_TYPE_MASTERY_TEST = "mastery_test";
    public static final String LESSON_TYPE_REPEAT_LESSON = "repeat_lesson";
    public static final String LESSON_TYPE_REVIEW_MASTERY_TEST = "review_mastery_test";
    public static final String LESSON_TYPE_REVIEW_LESSON = "review_lesson";
    public static final String LESSON_TYPE_REGULAR = "regular";
    public static final String LESSON_TYPE_PENDING_EXIT_TEST = "pending_exit_test";
    public static final String LESSON_TYPE_REVIEW_EXIT_TEST = "review_exit_test";
    public static final String LESSON_TYPE_REVIEW_EXIT_TEST_UNLOCKED = "review_exit_test_unlocked";
    public static final String ROLE_INTERNAL_TEST = "internal_test";
    public static final String ROLE_STUDENT_TEST = "student_test";
    public static final String ROLE_SUPER_ADMIN = "super_admin";
    /**
     * Levels are consecutive ints 1, 2, 3 in rising order, so a check such as level >=
     * SR_LEVEL_MEDIUM holds for medium and high only.
     */
    public static final int SR_LEVEL_LOW = 1;
    public static final int SR_LEVEL_MEDIUM = 2;
    public static final int SR_LEVEL_HIGH =3;
    public static final String[] ignoreWordsArr = {"a"};
    /**
     * Arrays.asList returns a fixed-size view backed by ignoreWordsArr: add and remove throw
     * UnsupportedOperationException, and set writes through to the array. contains uses equals, so
     * "A" is not found. This line must stay below ignoreWordsArr, because a simple-name forward
     * reference in a static initializer does not compile.
     */
    public static final List<String> ignoreWords = Arrays.asList(ignoreWordsArr);
    /**
     * Not final, so any class may reassign it at run time and every reader sees the new value;
     * being non-constant, it is not inlined into other classes.
     */
    public static boolean DEBUG = true;
    public static final String SR_TOTAL = "sr_total_question";
    /**
     * Non-final like DEBUG, so its value is read at run time and may differ from this initializer
     * after a reassignment.
     */
    public static String VersionAPI = "v1";
    /**
     * As a constant boolean, an if on this field is resolved at compile time in each reader, so
     * flipping it takes effect only after those readers are rebuilt; the same holds for the
     * boolean flags below.
     */
    public static final boolean IS_HOLD_TO_SPEAK_RECORD = true;
    public static final float LAYOUT_WIDTH_OFFSET = 2f;
    public static final float DEFAULT_TAG_RADIUS = 100f;
    public static final float DEFAULT_TAG_TEXT_SIZE = 14f;
    /**
     * Color.parseColor runs during class initialization; a malformed string would throw
     * IllegalArgumentException and the class would fail to initialize. Six hex digits give an
     * opaque color, while the eight-digit press color below starts with an alpha pair.
     */
    public static final int DEFAULT_TAG_LAYOUT_COLOR = Color.parseColor("#00BFFF");
    public static final int DEFAULT_TAG_LAYOUT_COLOR_PRESS = Color.parseColor("#88363636");
    public static final int DEFAULT_TAG_TEXT_COLOR = Color.parseColor("#ffffff");
    public static final boolean DEFAULT_TAG_IS_DELETABLE = false;
    public static final int DEFAULT_TAG_DELETE_INDICATOR_COLOR = Color.parseColor("#ffffff");
    public static final float DEFAULT_TAG_DELETE_INDICATOR_SIZE = 14f;
    /**
     * A non-ASCII character, so the source must be compiled as UTF-8 for it to keep its value.
     */
    public static final String DEFAULT_TAG_DELETE_ICON = "×";
    public static final int DEFAULT_TAG_LAYOUT_BORDER_COLOR =Color.parseColor("#ffffff");
    public static final float DEFAULT_TAG_LAYOUT_BORDER_SIZE =0f;
    /**
     * Margin and padding defaults are all 5 with no unit stated; the border size of 0 above means
     * no border width by default.
     */
    public static final float DEFAULT_LINE_MARGIN = 5f;
    public static final float DEFAULT_TAG_TEXT_PADDING_LEFT  = 5f;
    public static final float DEFAULT_TAG_TEXT_PADDING_RIGHT = 5f;
    public static final float DEFAULT_TAG_TEXT_PADDING_TOP  = 5f;
    public static final float DEFAULT_TAG_TEXT_PADDING_BOTTOM  = 5f;
    public static final float DEFAULT_TAG_MARGIN = 5f;
    public static final boolean READ_JSON_FROM_ZIP = true;
    /**
     * Flow and rule JSON file names; the trial flow has a separate name so it does not share a
     * file with the regular flow.
     */
    public static final String DSA_FLOW_FILENAME = "DSAFlow.json";
    public static final String DSA_FLOW_TRIAL_FILENAME = "try_out_flow.json";
    public static final String DSA_RULE_FILENAME = "DSARule.json";
    /**
     * No trailing slash, so joining a file name onto it needs a "/" between, as in "trial_assets/"
     * plus the name.
     */
    public static final String TRIAL_ASSETS_PATH = "trial_assets";
    public static final String SR_NO_INTERACTION_FILE_NAME = "intel_audio/nointeraction2.mp3";
    /**
     * The trial-asset tag ends with "_error" although the constant's name does not, so tag
     * matching must use this value, not a name built from the field.
     */
    public static final String ERROR_DIALOG_TAG_NO_STEP_FOUND = "error_dialog_tag_no_step_found";
    public static final String ERROR_DIALOG_TAG_INTERNAL_SERVER_ERROR = "error_dialog_tag_internal_server_error";
    public static final String ERROR_DIALOG_TAG_TRIAL_ASSET_MISSING = "error_dialog_tag_trial_asset_missing_error";
    public static final boolean IS_USE_SR_RESULT_TOLERANCE = true;
    public static final boolean USE_JCT_SERVER = true;
    public static final boolean ALWAYS_SHOW_POP_UP_HOLD_TO_SPEAK = true;
    public static final boolean IS_JSON_ENCRYPTED = true;
    /**
     * Includes its leading dot so it can be appended to a base name as is; the decrypted suffix
     * starts with a hyphen instead.
     */
    public static final String ENCRYPTED_JSON_FILENAME_EXTENSION = ".5";
    public static final String DECRYPTED_JSON_FILENAME_SUFFIX = "-decrypted";
    public static final String APPLICATION_LANGUAGE = "application_language";
    /**
     * Not final, so the file name can be reassigned at run time and later readers get the new
     * name.
     */
    public static String CERTIFICATE = "certificate.pdf";
}
