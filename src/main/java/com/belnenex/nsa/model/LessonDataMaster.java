/*
 * Maps one lesson's JSON definition onto plain objects through Gson, with each nested JSON object
 * mirrored by an inner class and each field bound to its key by @SerializedName. The top level
 * carries lesson settings, exit rules and lists of flow lessons (steps holding playlists),
 * presentations, comprehensions, view groups, animation groups and teacher responses. Entries
 * refer to each other only through shared id strings such as view_group_id, and nothing here
 * resolves those links. Presentation, Response and Comprehension add small read helpers that
 * filter a child list by a type string or scan child contents, and they differ in how they treat
 * missing lists.
 */
package com.belnenex.nsa.model;

import android.util.Log;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * Fields are public and mutable so Gson can fill them by reflection and callers can read them
 * directly. When Gson builds this class through its no-argument constructor, keys missing from the
 * JSON keep the starting values given below, so screenMode stays "portrait" and timer stays 0; an
 * explicit JSON null still replaces a String default with null.
 */
public class LessonDataMaster {

    @SerializedName("model_lesson")
    public String modelLesson = "";

    @SerializedName("screen_mode")
    public String screenMode = "portrait";

    @SerializedName("timer")
    public int timer = 0;

    @SerializedName("course_name")
    public String courseName;

    @SerializedName("product_id")
    public String productId;

    @SerializedName("lesson_name")
    public String lessonName;

    @SerializedName("lesson_unit")
    public int lessonUnit;

    @SerializedName("lesson_description")
    public String lessonDescription;

    /**
     * Has no starting value, so it stays null when cp_rules is missing and must be checked before
     * its targets are read.
     */
    @SerializedName("cp_rules")
    public CPRules cpRules;

    @SerializedName("certification_plan")
    public String certificationPlan;

    @SerializedName("sr_database")
    public String[] srDatabase;

    /**
     * Each entry pairs a score with a comprehension value; the list is null, not empty, when the
     * key is missing, so it needs a null check before iterating.
     */
    @SerializedName("exit_rules")
    public List<ExitRules> exitRules = null;

    @SerializedName("entry_screen")
    public String[] entryScreenImg;


    /**
     * Each FlowLesson holds a step number and its playlists, in the same order as the JSON array.
     */
    @SerializedName("flow_lessons")
    public List<FlowLesson> flowLessonsList;;



    @SerializedName("presentations")
    public List<Presentation> presentationsList;

    @SerializedName("comprehensions")
    public List<Comprehension> comprehensionList;

    @SerializedName("view_groups")
    public List<ViewGroup> viewGroupsList;

    @SerializedName("animation_groups")
    public List<AnimationGroup> animationGroupsList;

    @SerializedName("teacher_responses")
    public List<TeacherResponse> teacherResponsesList;


    /**
     * The nested types are non-static inner classes, so code other than Gson can only create them
     * through an enclosing instance, as in master.new CPRules().
     */
    public class CPRules {
        @SerializedName("phrase_target")
        public int phraseTarget;
        @SerializedName("question_target")
        public int questionsTarget;
        @SerializedName("target_weigthing")
        public int targetsWeighting;
    }

    public class ExitRules {
        @SerializedName("score")
        public int score;
        @SerializedName("comprehension")
        public int comprehension;
    }

    public class FlowLesson {
        @SerializedName("flow_lesson_id")
        public int flowLessonId;
        @SerializedName("step")
        public int step;
        @SerializedName("playlists")
        public List<Playlist> playlistList;
    }

    public class Playlist {
        @SerializedName("playlist_id")
        public int playlistId;
        @SerializedName("playlist_name")
        public String playlistName;
        @SerializedName("type")
        public String type;
        @SerializedName("is_text_show")
        public boolean isTextShow;
        @SerializedName("is_record_show")
        public boolean isRecordShow;
        @SerializedName("is_repeat_show")
        public boolean isRepeatShow;
        @SerializedName("is_timer_show")
        public boolean isTimerShow;
        @SerializedName("is_auto_record")
        public boolean isAutoRecord;
        @SerializedName("is_compare")
        public boolean isCompare;
        @SerializedName("is_redo")
        public boolean isRedo;
        @SerializedName("is_sr")
        public boolean isSr;
        @SerializedName("flow_type")
        public String flowType;
        /**
         * Gson fills untyped elements with its default types, so numbers arrive as Double, nested
         * arrays as lists and objects as maps, and callers must cast to match. Example: [1, [2,
         * 3]] gives Double 1.0 followed by a list holding 2.0 and 3.0.
         */
        @SerializedName("flow_index")
        public ArrayList<Object> flowIndex;
        @SerializedName("tr_responses")
        public List<TrResponse> trResponseList;
        @SerializedName("delay_time")
        public int delayTime;
        @SerializedName("random_items")
        public int randomItems;
        @SerializedName("shuffler_level")
        public float[] shufflerLevel;
        /**
         * Boxed, so a missing key leaves null, and "not given" can be told apart from an explicit
         * 0.
         */
        @SerializedName("sr_attempts")
        public Integer srAttempts = null;
        /**
         * Like srAttempts, these arrays stay null when their keys are absent.
         */
        @SerializedName("sr_points")
        public float[] srPoints = null;
        @SerializedName("sr_delays")
        public float[] srDelays = null;
    }

    public class TrResponse {
        @SerializedName("tr_response_id")
        public int trResponseId;
        @SerializedName("type")
        public String type;
        @SerializedName("tr_type")
        public String trType;
        @SerializedName("tr_index")
        public int[][] trIndex;
        @SerializedName("random_items")
        public int randomItems;
        @SerializedName("shuffler_level")
        public float[] shufflerLevel;
    }

    public class Presentation {
        @SerializedName("presentation_id")
        public int presentationId;
        @SerializedName("correct_response")
        public String correctResponse;
        @SerializedName("incorrect_response")
        public String incorrectResponse;
        @SerializedName("view_group_id")
        public String viewGroupId;
        @SerializedName("background_color")
        public String backgroundColor;
        @SerializedName("media")
        public String media;
        @SerializedName("text")
        public String text;
        @SerializedName("sr_number")
        public String[] srNumber;
        @SerializedName("is_auto_next")
        public boolean isAutoNext;
        @SerializedName("is_sr_result")
        public boolean isSrResult;
        @SerializedName("is_point")
        public boolean isPoint;
        @SerializedName("is_delay")
        public boolean isDelay;
        @SerializedName("is_progress")
        public boolean isProgress;
        @SerializedName("is_this_record")
        public boolean isThisRecord;
        @SerializedName("is_this_text")
        public boolean isThisText;
        @SerializedName("is_this_repeat")
        public boolean isThisRepeat;
        /**
         * Read by IsAutoNextExist and isContentClickNotNull, both of which iterate it without a
         * null check.
         */
        @SerializedName("contents")
        public List<PContent> PContentList;
        @SerializedName("additional_actions")
        public List<AdditionalActions> additionalActionList;
        @SerializedName("shuffler_level")
        public float[] shufflerLevel;

        /**
         * Builds a new list of the actions whose type is exactly "srAction" or
         * "srActionIncorrect", keeping JSON order. A null additionalActionList or a null type
         * raises NullPointerException, which is caught and logged with presentationId; the method
         * then returns what it gathered before the failure. Example: types srAction, null,
         * srActionIncorrect return only the first action. The result is never null.
         */
        public List<AdditionalActions> getSRActionList(){
            List<AdditionalActions> srActionList = new ArrayList<>();
            try {
                for(AdditionalActions addAction:additionalActionList){
                    if (addAction.type.equals("srAction") || addAction.type.equals("srActionIncorrect")){
                        srActionList.add(addAction);
                    }
                }

            } catch (NullPointerException e){
                Log.e("LessonDataMaster", String.valueOf(presentationId));
            }
            return srActionList;
        }

        /**
         * Uses the same filtering and failure handling as getSRActionList, but matches only
         * "postAction"; because the type strings differ, no action lands in both lists.
         */
        public List<AdditionalActions> getPostActionList(){
            List<AdditionalActions> postActionList = new ArrayList<>();
            try {
                for(AdditionalActions addAction:additionalActionList){
                    if (addAction.type.equals("postAction")){
                        postActionList.add(addAction);
                    }
                }

            } catch (NullPointerException e){
                Log.e("LessonDataMaster", String.valueOf(presentationId));
            }
            return postActionList;
        }

        /**
         * Returns true at once when the presentation's own isAutoNext is set, without touching its
         * contents. Otherwise it returns true on the first true entry in any content's isAutoNext
         * array, and false if none is set. On this branch PContentList and each visited content's
         * array must be non-null. Example: flag false, with contents [false] and [false, true],
         * gives true at the second content.
         */
        public boolean IsAutoNextExist() {
            if (isAutoNext){
                return true;
            } else {
                for (PContent pContent:PContentList){
                    for(boolean isAutoNextContent:pContent.isAutoNext){
                        if (isAutoNextContent) return true;
                    }
                }
                return false;
            }
        }

        /**
         * Returns true as soon as one content has a non-null, non-empty clickActionList; null and
         * empty lists are skipped. Example: lists null, empty and one holding a single action give
         * true at the third. An empty PContentList gives false, while a null PContentList is not
         * checked.
         */
        public boolean isContentClickNotNull(){
            boolean isContentClickActionNotNull = false;

            for (PContent pContent:PContentList){
                if( pContent.clickActionList != null) {
                    if (pContent.clickActionList.size() > 0) {
                        isContentClickActionNotNull = true;
                        break;
                    }
                }
            }
            return isContentClickActionNotNull;
        }
    }

    public class PContent {
        @SerializedName("content_id")
        public int contentId;
        @SerializedName("content")
        public String content;
        @SerializedName("type")
        public String type;
        @SerializedName("view_id")
        public String viewId;
        @SerializedName("animations")
        public String[] animations;
        @SerializedName("click_actions")
        public List<ClickAction> clickActionList;
        @SerializedName("shuffler_level")
        public float[] shufflerLevel;
        /**
         * Scanned element by element by Presentation.IsAutoNextExist, where any true element
         * counts.
         */
        @SerializedName("is_auto_next")
        public boolean[] isAutoNext;
    }

    public class AdditionalActions {
        @SerializedName("additional_action_id")
        public int id;
        @SerializedName("type")
        public String type;
        @SerializedName("sr_number")
        public String[] srNumber;
        /**
         * Untyped, so Gson stores numbers here as Double and nested JSON as lists or maps.
         */
        @SerializedName("values")
        public Object[] values;
        @SerializedName("action_values")
        public List<ActionValue> actionValues;
    }

    public class ActionValue {
        @SerializedName("action_value_id")
        public int id;
        @SerializedName("type")
        public String type;
        @SerializedName("values")
        public Object[] values;
    }

    public class Comprehension {
        @SerializedName("comprehension_id")
        public int comprehensionId;
        @SerializedName("comprehension_code")
        public String comprehensionCode;
        @SerializedName("type")
        public String type;
        @SerializedName("correct_response")
        public String correctResponse;
        @SerializedName("incorrect_response")
        public String incorrectResponse;
        @SerializedName("responses")
        public List<Response> response;
        @SerializedName("content_correct")
        public String contentCorrect;
        @SerializedName("options")
        public List<Option> options;
        @SerializedName("questions")
        public List<Question> questions;
        @SerializedName("flow_questions")
        public List<FlowQuestion> flowQuestionList;
        @SerializedName("flow_options")
        public List<FlowOption> flowOptionList;
        @SerializedName("sr_number")
        public String[] srNumber;
        @SerializedName("shuffler_level")
        public float[] shufflerLevel;
        @SerializedName("is_sr_result")
        public boolean isSrResult;
        /**
         * Boxed like Playlist.srAttempts, so point and duration stay null when absent instead of
         * 0.
         */
        @SerializedName("point")
        public Integer point = null;
        @SerializedName("duration")
        public Integer duration = null;
        @SerializedName("reordering_correct")
        public ArrayList<String> correctOrder;

        /**
         * Collects each question's text in question order and skips empty strings, so the result
         * can be shorter than questions and its indices need not match question indices. Example:
         * texts "Hi", "" and "Bye" give ["Hi", "Bye"]. questions and every text must be non-null,
         * because unlike the action helpers nothing is caught here.
         */
        public List<String> getQuestionText(){
            List<String> qTextList = new ArrayList<>();
            for (Question question: questions){
                if(!question.text.isEmpty()) qTextList.add(question.text);
            }
            return  qTextList;
        }
        /**
         * Works like getQuestionText but reads media, with the same skipping of empty strings and
         * the same non-null requirement.
         */
        public List<String> getQuestionAudio(){
            List<String> qAudioList = new ArrayList<>();
            for(Question question: questions){
                if (!question.media.isEmpty()) qAudioList.add(question.media);
            }
            return qAudioList;
        }
    }

    public class Response {
        /**
         * Bound to the key response_id even though the field is named differently, so search by
         * key when matching it to the JSON.
         */
        @SerializedName("response_id")
        public int correctResponseId;
        @SerializedName("view_group_id")
        public String viewGroupId;
        @SerializedName("background_color")
        public String backgroundColor;
        @SerializedName("media")
        public String media;
        @SerializedName("text")
        public String text;
        @SerializedName("is_auto_next")
        public boolean isAutoNext;
        @SerializedName("is_point")
        public boolean isPoint;
        @SerializedName("is_delay")
        public boolean isDelay;
        @SerializedName("is_progress")
        public boolean isProgress;
        @SerializedName("is_this_record")
        public boolean isThisRecord;
        @SerializedName("is_this_text")
        public boolean isThisText;
        @SerializedName("is_this_repeat")
        public boolean isThisRepeat;
        @SerializedName("contents")
        public List<ResponseContent> responseContentList;
        @SerializedName("additional_actions")
        public List<AdditionalActions> additionalActionList;
        @SerializedName("shuffler_level")
        public float[] shufflerLevel;

        /**
         * Mirrors Presentation.getPostActionList: a null list or type is caught and logged with
         * correctResponseId, and whatever was gathered up to then is returned.
         */
        public List<AdditionalActions> getPostActionList(){
            List<AdditionalActions> actionList = new ArrayList<>();
            try {
                for (AdditionalActions action:additionalActionList){
                    if (action.type.equals("postAction")){
                        actionList.add(action);
                    }
                }
            } catch (NullPointerException e){
                Log.e("Additional action null for comprehension id ", String.valueOf(correctResponseId));
            }
            return actionList;
        }
    }

    public class Option{
        @SerializedName("option_id")
        public int optionId;
        @SerializedName("view_id")
        public String viewId;
        @SerializedName("is_correct")
        public boolean isCorrect;
        @SerializedName("sr_correct")
        public boolean srCorrect;
        @SerializedName("click_actions")
        public List<ClickAction> clickActionList;
        @SerializedName("flow_responses")
        public List<FlowResponse> flowResponseList;
        @SerializedName("shuffler_level")
        public float[] shufflerLevel;
    }

    public class FlowQuestion{
        @SerializedName("flow_question_id")
        public int flowQuestionId;
        @SerializedName("type")
        public String type;
        /**
         * Typed as a two-level int array, unlike Playlist.flowIndex, and rows may differ in
         * length: [[0, 1], [2]] gives one row of two and one row of one.
         */
        @SerializedName("flow_index")
        public int[][] flowIndex;
        @SerializedName("random_items")
        public int randomItems;
        @SerializedName("shuffler_level")
        public float[] shufflerLevel;
    }

    public class FlowOption{
        @SerializedName("flow_option_id")
        public int flowOptionId;
        @SerializedName("type")
        public String type;
        @SerializedName("flow_index")
        public int[][] flowIndex;
        @SerializedName("random_items")
        public int randomItems;
        @SerializedName("shuffler_level")
        public float[] shufflerLevel;
    }

    public class FlowResponse{
        @SerializedName("flow_correct_response_id")
        public int flowCorrectResponseId;
        @SerializedName("type")
        public String type;
        @SerializedName("flow_index")
        public int[][] flowIndex;
        @SerializedName("random_items")
        public int randomItems;
        @SerializedName("shuffler_level")
        public float[] shufflerLevel;
    }

    public class Question {
        @SerializedName("question_id")
        public int questionsId;
        @SerializedName("view_group_id")
        public String viewGroupId;
        @SerializedName("sr_number")
        public String[] srNumber;
        @SerializedName("background_color")
        public String backgroundColor;
        @SerializedName("media")
        public String media;
        @SerializedName("text")
        public String text;
        @SerializedName("is_auto_next")
        public boolean isAutoNext;
        @SerializedName("is_point")
        public boolean isPoint;
        @SerializedName("is_delay")
        public boolean isDelay;
        @SerializedName("is_progress")
        public boolean isProgress;
        @SerializedName("is_this_record")
        public boolean isThisRecord;
        @SerializedName("is_this_text")
        public boolean isThisText;
        @SerializedName("is_this_repeat")
        public boolean isThisRepeat;
        @SerializedName("shuffler_level")
        public float[] shufflerLevel;
        @SerializedName("contents")
        public List<QContent> QContentList;
        /**
         * Bound to allow_view_interruption, and false when that key is missing.
         */
        @SerializedName("allow_view_interruption")
        public boolean isAllowViewInterruption = false;
    }

    public class ResponseContent {
        @SerializedName("content_id")
        public int contentId;
        @SerializedName("content")
        public String content;
        @SerializedName("type")
        public String type;
        @SerializedName("view_id")
        public String viewId;
        @SerializedName("animations")
        public String[] animations;
        @SerializedName("shuffler_level")
        public float[] shufflerLevel;
        @SerializedName("is_auto_next")
        public boolean[] isAutoNext;
    }

    public class QContent {
        @SerializedName("content_id")
        public int contentId;
        @SerializedName("content")
        public String content;
        @SerializedName("type")
        public String type;
        @SerializedName("view_id")
        public String viewId;
        @SerializedName("animations")
        public String[] animations;
        @SerializedName("shuffler_level")
        public float[] shufflerLevel;
        @SerializedName("is_auto_next")
        public boolean[] isAutoNext;
    }

    public class ClickAction {
        @SerializedName("type")
        public String type;
        /**
         * An array here, unlike the single viewId string on content classes, so one click action
         * can name several views.
         */
        @SerializedName("view_id")
        public String[] viewId;
        @SerializedName("values")
        public Object[] values;
        @SerializedName("click_action_id")
        public int clickActionId;
        @SerializedName("shuffler_level")
        public float[] shufflerLevel;
    }

    public class TeacherResponse{
        @SerializedName("teacher_response_id")
        public int teacherResponseId;
        @SerializedName("type")
        public String type;
        @SerializedName("view_group_id")
        public String viewGroupId;
        @SerializedName("media")
        public String media;
        @SerializedName("text")
        public String text;
        @SerializedName("is_auto_next")
        public boolean isAutoNext;
        @SerializedName("is_point")
        public boolean isPoint;
        @SerializedName("is_delay")
        public boolean isDelay;
        @SerializedName("is_progress")
        public boolean isProgress;
        @SerializedName("is_this_record")
        public boolean isThisRecord;
        @SerializedName("is_this_text")
        public boolean isThisText;
        @SerializedName("is_this_repeat")
        public boolean isThisRepeat;
        @SerializedName("contents")
        public List<TrContent> trContentList;
        @SerializedName("shuffler_level")
        public float[] shufflerLevel;
    }

    public class TrContent{
        @SerializedName("content_id")
        public int contentId;
        @SerializedName("content")
        public String content;
        @SerializedName("type")
        public String type;
        @SerializedName("view_id")
        public String viewId;
        @SerializedName("animations")
        public String[] animations;
        @SerializedName("shuffler_level")
        public float[] shufflerLevel;
        @SerializedName("is_auto_next")
        public boolean[] isAutoNext;
    }

    public class AnimationGroup {
        @SerializedName("animation_group_id")
        public String animationGroupId;
        @SerializedName("start_delay_time")
        public float startDelayTime;
        @SerializedName("duration")
        public float duration;
        @SerializedName("options")
        public String[] options;
        @SerializedName("animations")
        public List<Animation> animationList;
    }

    public class Animation {
        @SerializedName("animation_id")
        public int animationId;
        @SerializedName("type")
        public String type;
        @SerializedName("actions")
        public List<AnimationAction> animationActionList;
        @SerializedName("shuffler_level")
        public float[] shufflerLevel;
    }

    public class AnimationAction {
        @SerializedName("value_id")
        public int valueId;
        @SerializedName("type")
        public String type;
        @SerializedName("values")
        public Object[] values;
        @SerializedName("shuffler_level")
        public float[] shufflerLevel;
    }

    /*
     * ViewGroup Master
     * */

    public class ViewGroup {
        /**
         * The same key, view_group_id, appears as a String on Presentation, Response, Question and
         * TeacherResponse; matching them is left to callers.
         */
        @SerializedName("view_group_id")
        public String viewGroupId;
        @SerializedName("views")
        public List<View> viewList;
    }

    public class View {
        @SerializedName("view_id")
        public String viewId;
        @SerializedName("view_type")
        public String viewType;
        @SerializedName("subview_of")
        public String subViewOf;
        /**
         * Gson accepts an array of any length here, and this class does not check it.
         */
        @SerializedName("frame")
        public float[] frames;
        @SerializedName("attributes")
        public List<Attribute> attributeList;
        @SerializedName("shuffler_level")
        public float[] shufflerLevel;
    }

    public class Attribute {
        @SerializedName("attribute_id")
        public int attributeId;
        @SerializedName("type")
        public String type;
        /**
         * Untyped like the other values arrays, so numbers arrive as Double.
         */
        @SerializedName("values")
        public Object[] values;
        @SerializedName("shuffler_level")
        public float[] shufflerLevel;
    }
}
