package com.belnenex.nsa.fragment;

import android.util.Log;
import androidx.fragment.app.Fragment;
import com.belnenex.nsa.listener.AnimationListener;
import com.belnenex.nsa.listener.AudioListener;
import com.belnenex.nsa.listener.ButtonListener;
import com.belnenex.nsa.listener.PauseDialogListener;
import com.belnenex.nsa.listener.StartLessonListener;
import com.belnenex.nsa.listener.StudyRecordResponseListener;
import com.belnenex.nsa.listener.ViewListener;
import com.belnenex.nsa.manager.AudioManager;
import com.belnenex.nsa.manager.NewStudyPathManager;
import com.belnenex.nsa.model.LessonDataMaster;
import com.belnenex.nsa.ui.ErrorDialogFragment;
import com.belnenex.nsa.util.AppUtil;
import com.belnenex.nsa.util.SpeechRecognizerListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

/**
 * Runs a lesson step by step. It chooses teacher-response, continue and no-interaction audio from
 * the current flow's playlist and reacts to the audio, speech and dialog callbacks it implements.
 */
public class LessonFragment extends Fragment implements
        AnimationListener,
        ButtonListener,
        ViewListener,
        AudioListener,
        SpeechRecognizerListener,
        PauseDialogListener,
        StartLessonListener,
        StudyRecordResponseListener,
        ErrorDialogFragment.OnDialogFragmentClickListener
{
    private AppUtil appUtil;
    private AudioManager audioManager;
    private NewStudyPathManager newStudyPathManager;
    List<LessonDataMaster.TeacherResponse> teacherResponseList;
    List<Integer> chosenPlaylistFlowIndexes;
    private int currentFlowPosition = 0;
    private int currentPlaylistPosition = 0;
    private int currentFlowQuestionPosition = 0;
    private int currentDelayTime = 0;
    private int randomItems = 0;
    private String nowPlaying = "";
    private String type = "";
    private String audioDirectory = "";

    public int AMOUNT_OF_PRESS_REPLAY_FOR_TEXT_REQUIREMENT = 0;

    private void findTeacherResponseIndex(String trType, LessonDataMaster.Option option) {
        List<Integer> tmpIntegerList = new ArrayList<>();
        LessonDataMaster.FlowLesson cur = findFlowIndexBasedOnStep(newStudyPathManager.getCurrentStep());
        LessonDataMaster.Playlist plist = cur.playlistList.get(currentPlaylistPosition);
        // Every entry whose trType matches adds its indexes in list order, so several matching
        // entries play back to back. An entry with an unknown type adds nothing.
        for (int i = 0; i < plist.trResponseList.size(); i++) {
            if (plist.trResponseList.get(i).trType.equals(trType)) {
                String type = plist.trResponseList.get(i).type;
                if (type.equals("random")) {
                    int items = plist.trResponseList.get(i).randomItems;
                    // Random draws randomItems indexes from trIndex through AppUtil, so repeated
                    // calls can play different clips.
                    ArrayList<Integer> list = appUtil.getRandomIndexesFromArray(items, plist.trResponseList.get(i).trIndex);
                    for (int j = 0; j < list.size(); j++)
                        tmpIntegerList.add(list.get(j));

                } else if (type.equals("sequence")) {
                    // Sequence plays only the first row of trIndex, in its stored order.
                    for (int j = 0; j < plist.trResponseList.get(i).trIndex[0].length; j++)
                        tmpIntegerList.add(plist.trResponseList.get(i).trIndex[0][j]);

                } else if (type.equals("randomGroup")) {
                    int items = plist.trResponseList.get(i).randomItems;
                    ArrayList<Integer> list = appUtil.getRandomGroupIndexesFromArray(items, plist.trResponseList.get(i).trIndex);
                    for (int j = 0; j < list.size(); j++)
                        tmpIntegerList.add(list.get(j));
                }
            }
        }

        List<String> uris = new ArrayList<>();
        List<Boolean>  isDelayAudio = new ArrayList<>();
        for (int i = 0; i < tmpIntegerList.size(); i++) {
            // The collected values are positions in teacherResponseList. A value outside its range
            // throws IndexOutOfBoundsException.
            LessonDataMaster.TeacherResponse temp = teacherResponseList.get(tmpIntegerList.get(i));
            uris.add(audioDirectory + "/" + temp.media);
            // isDelayAudio stays parallel to uris, with one flag for each file at the same index.
            isDelayAudio.add(temp.isDelay);

        }

        // With no matching audio, nowPlaying is still set so onAllAudioComplete routes this as a
        // teacher response and gets the option.
        if (uris.size() == 0) {
            Log.d(getClass().getSimpleName(),"Teacher response is not found | audioFiles size " +uris.size() );
            nowPlaying = "teacher_response";
            onAllAudioComplete(option);
            return;
        }

        // nowPlaying must be set before play() so the completion callback can tell which audio
        // finished.
        nowPlaying = "teacher_response";
        audioManager.setOption(option);
        audioManager.setDelayTime(currentDelayTime);
        audioManager.setIsDelay(isDelayAudio);
        // Mute is cleared explicitly here. The overload without an option sets neither the mute
        // state nor the option.
        audioManager.setAudioFiles(uris).setMute(false).play();
    }


    /**
     * Plays the "continue" audio for trType. When nothing plays, it reports completion with a null
     * option.
     */
    private void findTeacherResponseIndex(String trType) {
        List<Integer> tmpIntegerList = new ArrayList<>();
        LessonDataMaster.FlowLesson cur = findFlowIndexBasedOnStep(newStudyPathManager.getCurrentStep());
        LessonDataMaster.Playlist plist = cur.playlistList.get(currentPlaylistPosition);
        for (int i = 0; i < plist.trResponseList.size(); i++) {
            if (plist.trResponseList.get(i).trType.equals(trType)) {
                String type = plist.trResponseList.get(i).type;
                if (type.equals("random")) {
                    int items = plist.trResponseList.get(i).randomItems;
                    ArrayList<Integer> list = appUtil.getRandomIndexesFromArray(items, plist.trResponseList.get(i).trIndex);
                    for (int j = 0; j < list.size(); j++)
                        tmpIntegerList.add(list.get(j));

                } else if (type.equals("sequence")) {
                    for (int j = 0; j < plist.trResponseList.get(i).trIndex[0].length; j++)
                        tmpIntegerList.add(plist.trResponseList.get(i).trIndex[0][j]);

                } else if (type.equals("randomGroup")) {
                    int items = plist.trResponseList.get(i).randomItems;
                    ArrayList<Integer> list = appUtil.getRandomGroupIndexesFromArray(items, plist.trResponseList.get(i).trIndex);
                    for (int j = 0; j < list.size(); j++)
                        tmpIntegerList.add(list.get(j));
                }
            }
        }

        List<String> uris = new ArrayList<>();
        List<Boolean>  isDelayAudio = new ArrayList<>();
        for (int i = 0; i < tmpIntegerList.size(); i++) {
            LessonDataMaster.TeacherResponse temp = teacherResponseList.get(tmpIntegerList.get(i));
            uris.add(audioDirectory + "/" + temp.media);
            isDelayAudio.add(temp.isDelay);
        }


        // Continue audio plays only if another chosen flow follows or the current flow has another
        // playlist. Example: with 3 chosen flows, at flow index 2 on playlist 1 of 2, neither 2 <
        // 2 nor 1 + 1 < 2 holds, so the audio is skipped.
        if (currentFlowPosition < chosenPlaylistFlowIndexes.size() - 1 || currentPlaylistPosition + 1 < cur.playlistList.size()) {
            if (uris.size() == 0) {
                Log.d(LessonFragment.class.getSimpleName(), "Continue audio is not found | audioFiles size " + uris.size());
                nowPlaying = "continue";
                onAllAudioComplete(null);
            } else {
                nowPlaying = "continue";
                audioManager.setDelayTime(currentDelayTime);
                audioManager.setIsDelay(isDelayAudio);
                audioManager.setAudioFiles(uris).play();
            }
        } else {
            Log.d(LessonFragment.class.getSimpleName(), "don't play audio continue");
            nowPlaying = "continue";
            onAllAudioComplete(null);
        }
    }

    private void playAudioNoInteractionFromAssets() {
        List<String> assets = new ArrayList<>();
        // The path is relative to the app assets, and nowPlaying marks it so completion is handled
        // like a teacher response.
        assets.add("intel_audio/nointeraction2.mp3");
        nowPlaying = "teacher_response";
        audioManager.setAudioFiles(assets).playFromAssets();
    }

    private void findNoInteractionIndex() {
        nowPlaying = "no_interaction";
        showOverlayLayout(true);

        List<String> listNoInteraction = new ArrayList<>(Arrays.asList("noInteractionOne","noInteractionTwo","noInteractionThree"));

        // One of the three no-interaction types is picked uniformly on each call.
        String noInteractionType = listNoInteraction.get(new Random().nextInt(listNoInteraction.size()));

        // The replay counter starts again from zero after every no-interaction prompt.
        AMOUNT_OF_PRESS_REPLAY_FOR_TEXT_REQUIREMENT = 0;

        List<Integer> tmpIntegerList = new ArrayList<>();
        LessonDataMaster.FlowLesson cur = findFlowIndexBasedOnStep(newStudyPathManager.getCurrentStep());

        // If the playlist position has run past the end of the current flow, the comprehension
        // questions restart from the first one.
        if (currentPlaylistPosition < cur.playlistList.size()) {
            LessonDataMaster.Playlist plist = cur.playlistList.get(currentPlaylistPosition);
            for (int i = 0; i < plist.trResponseList.size(); i++) {
                if (plist.trResponseList.get(i).trType.equals(noInteractionType)) {
                    String type = plist.trResponseList.get(i).type;
                    if (type.equals("random")) {
                        int items = plist.trResponseList.get(i).randomItems;
                        ArrayList<Integer> list = appUtil.getRandomIndexesFromArray(items, plist.trResponseList.get(i).trIndex);
                        for (int j = 0; j < list.size(); j++)
                            tmpIntegerList.add(list.get(j));

                    } else if (type.equals("sequence")) {
                        for (int j = 0; j < plist.trResponseList.get(i).trIndex[0].length; j++)
                            tmpIntegerList.add(plist.trResponseList.get(i).trIndex[0][j]);

                    } else if (type.equals("randomGroup")) {
                        int items = plist.trResponseList.get(i).randomItems;
                        ArrayList<Integer> list = appUtil.getRandomGroupIndexesFromArray(items, plist.trResponseList.get(i).trIndex);
                        for (int j = 0; j < list.size(); j++)
                            tmpIntegerList.add(list.get(j));
                    }
                }
            }

            List<String> audioFiles = new ArrayList<>();
            List<Boolean>  isDelayAudio = new ArrayList<>();
            // If there is no no-interaction audio, the comprehension questions restart from the
            // first one without playing anything.
            if(tmpIntegerList.size() == 0){
                currentFlowQuestionPosition = 0;
                runFlowComprehension();
                return;
            }

            for (int i = 0; i < tmpIntegerList.size(); i++) {
                LessonDataMaster.TeacherResponse temp = teacherResponseList.get(tmpIntegerList.get(i));
                audioFiles.add(audioDirectory + "/" + temp.media);
                isDelayAudio.add(temp.isDelay);
            }
            audioManager.setIsDelay(isDelayAudio);
            audioManager.setAudioFiles(audioFiles).play();
        }
        else{
            currentFlowQuestionPosition = 0;
            runFlowComprehension();
        }
    }
}
