/*
 * Plays a list of media files one after another with a single MediaPlayer, either from the
 * download unzip folder (play) or from bundled assets (playFromAssets). The chained setters
 * configure the list, mute, per-file delay flags, delay time and option, and must be called before
 * playback starts. Each file is prepared asynchronously and started in the prepared callback. On
 * completion, the player is reset, currentAudioIndex advances (after delayTime when that index is
 * flagged) and the same play method runs again. After the last file the index returns to 0 and
 * onAllAudioComplete is reported. stop bumps playGeneration so that pending delayed advances are
 * dropped, then releases the player.
 */
package com.belnenex.nsa.manager;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.util.Log;

import com.belnenex.nsa.listener.AudioListener;
import com.belnenex.nsa.model.LessonDataMaster;
import com.belnenex.nsa.util.EncryptionUtil;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class AudioManager {

    private Context context;
    private MediaPlayer mediaPlayer;
    private List<String> audioFiles;
    private AudioListener audioListener;
    /**
     * Milliseconds passed to Handler.postDelayed before advancing, used only when isDelayList
     * flags the current index; 0 advances on the next looper turn.
     */
    private int delayTime = 0;
    /**
     * Read only by play(), and only for names containing "mp4"; playFromAssets mutes such files
     * whatever this holds.
     */
    private boolean isMute = false;
    /**
     * Position in audioFiles of the file being played; set back to 0 once the last file finishes.
     */
    private int currentAudioIndex = 0;
    private int currentPositionSeek = 0;
    private String currentLessonType;
    private LessonDataMaster.Option option;
    /**
     * Read with get(currentAudioIndex), so when non-null it needs at least as many entries as
     * audioFiles.
     */
    private List<Boolean> isDelayList;
    private EncryptionUtil encryptionUtil;
    private AssetFileDescriptor fileDescriptor;
    /**
     * Counter checked by delayed runnables: each captures the value when posted and does nothing
     * if stop has changed it since.
     */
    private int playGeneration = 0;

    /**
     * currentLessonType must be non-null, because play calls equalsIgnoreCase on it when it skips
     * a short video.
     */
    public AudioManager(Context context, AudioListener audioListener, String currentLessonType) {
        this.context = context;
        this.audioListener = audioListener;
        this.currentLessonType = currentLessonType;
        this.encryptionUtil = new EncryptionUtil(context);
    }

   /**
    * Each setter returns this so calls can be chained; audioFiles must be set before either play
    * method runs.
    */
   public AudioManager setAudioFiles(List<String> audioFiles) {
        this.audioFiles = audioFiles;
        return this;
    }

    public AudioManager setMute(boolean mute) {
        isMute = mute;
        return this;
    }

    public AudioManager setIsDelay(List<Boolean> isDelayList) {
        this.isDelayList = isDelayList;
        return this;
    }

    public AudioManager setDelayTime(int delayTime) {
        this.delayTime = delayTime;
        return this;
    }

    public AudioManager setOption(LessonDataMaster.Option option) {
        this.option = option;
        return this;
    }

    // list file from the download unzip folder
    public void play() {
        // The player is created lazily and reused across files; stop sets it to null, so the next
        // play builds a fresh one.
        if(mediaPlayer == null){
            mediaPlayer = new MediaPlayer();
        }

        String fullPath = "";
        try {
             // An index past the end, e.g. after a shorter list was set, falls back to the first
             // file; an empty list throws again from the catch. Paths are lowercased, so the files
             // on disk must have lowercase names.
             fullPath = audioFiles.get(currentAudioIndex);
            fullPath = fullPath.toLowerCase();
        } catch (IndexOutOfBoundsException e) {
            currentAudioIndex=0;
            fullPath = audioFiles.get(currentAudioIndex);
            fullPath = fullPath.toLowerCase();
        }

        // Takes the text after the first '/', e.g. "unit1/intro.mp3" gives "intro.mp3". With no
        // slash, indexOf is -1 and the whole path is kept. "unit1/" gives "", which takes the skip
        // branch.
        String fileName = fullPath.substring(fullPath.indexOf("/")+1);
        Log.d(this.getClass().getSimpleName(), "audioFiles - fullPath: " +fullPath + "\n fileName: " + fileName);

        if (!fileName.isEmpty()) {
        // While the player is still playing, the call does nothing: no source is set and the index
        // does not move.
        if (!mediaPlayer.isPlaying()) {
            try {
                        Log.d(this.getClass().getSimpleName(), "audioFiles: " + audioFiles.get(currentAudioIndex));
                        mediaPlayer.setDataSource(FileManager.getDownloadUnzipFolder(context) + File.separator + fullPath);
                // One-element array so the listeners can set it. The error listener reads it to
                // tell a failed preparation from a later playback error.
                final boolean[] prepared = {false};
                mediaPlayer.prepareAsync();
                mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        prepared[0] = true;
                        mp.start();
                        // Mute applies only to video names with isMute set; every other case plays
                        // at full volume.
                        if(fileName.contains("mp4") && isMute){
                            mp.setVolume(0, 0);
                        }else{
                            mp.setVolume(1, 1);
                        }
                        // The duration is in milliseconds and can be -1 when the stream has none.
                        audioListener.onAudioStart(mp.getDuration());
                        Log.d(this.getClass().getSimpleName(), "media duration: " + mp.getDuration());

                        // a video with no usable duration is skipped right away
                        if((mp.getDuration() < 500 || mp.getDuration() == -1) && fileName.contains("mp4")) {
                            mp.stop();
                            mp.reset();
                            if(currentLessonType.equalsIgnoreCase("masterytest") || currentLessonType.equalsIgnoreCase("mastery_test")){
                                audioListener.onAllAudioComplete(option);
                            }else{
                                audioListener.onAudioComplete();
                            }
                            // When this index is flagged, the advance waits delayTime. A stop in
                            // the meantime changes playGeneration, so the runnable exits without
                            // touching the index.
                            if (isDelayList != null && isDelayList.get(currentAudioIndex)) {
                                final int generation = playGeneration;
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (generation != playGeneration) {
                                            return;
                                        }
                                        currentAudioIndex++;
                                        if (currentAudioIndex < audioFiles.size()) {
                                            play();
                                        } else {
                                            currentAudioIndex = 0;
                                            audioListener.onAllAudioComplete(option);
                                        }
                                    }
                                }, delayTime);
                            } else {
                                currentAudioIndex++;
                                if (currentAudioIndex < audioFiles.size()) {
                                    play();
                                } else {
                                    currentAudioIndex = 0;
                                    audioListener.onAllAudioComplete(option);
                                }
                            }
                        } else {
                            // Attached only on this path, after start, so skipped short videos
                            // never reach it.
                            mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                                @Override
                                public void onCompletion(MediaPlayer mp) {
                                    // This block will be called when the media playback has been completed

                                        mp.stop();
                                        // Reset returns the player to the idle state, so the next
                                        // play can set a new data source on the same instance.
                                        mp.reset();

                                        audioListener.onAudioComplete();

                                        // Same delay-then-advance rule as the short-video path.
                                        // For example, with 3 files and index 2, the index becomes
                                        // 3, is not below 3, goes back to 0 and the list is
                                        // reported done.
                                        if (isDelayList != null && isDelayList.get(currentAudioIndex)) {
                                            final int generation = playGeneration;
                                            new Handler().postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    if (generation != playGeneration) {
                                                        return;
                                                    }
                                                    currentAudioIndex++;
                                                    if (currentAudioIndex < audioFiles.size()) {
                                                        play();
                                                    } else {
                                                        currentAudioIndex = 0;
                                                        audioListener.onAllAudioComplete(option);
                                                    }
                                                }
                                            }, delayTime);
                                        } else {
                                            currentAudioIndex++;
                                            if (currentAudioIndex < audioFiles.size()) {
                                                play();
                                            } else {
                                                currentAudioIndex = 0;
                                                audioListener.onAllAudioComplete(option);
                                            }
                                        }
                                }
                            });
                        }
                    }
                });
                mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                    @Override
                    public boolean onError(MediaPlayer mp, int what, int extra) {
                        Log.e("MergedAudioManager", "fileName:" + fileName + "| Error type: " + what + " | extra: " + extra);
                        // Returning true consumes the error so no completion callback follows.
                        // After preparation, returning false lets MediaPlayer call the completion
                        // listener, which then advances to the next file.
                        if (!prepared[0]) {
                            // No completion listener is attached before preparation, so a failed
                            // preparation is reported here.
                            mp.reset();
                            audioListener.onAudioFailed("mediaPlayerError: " + fileName + " | " + what);
                            return true;
                        }
                        return false;
                    }
                });
            } catch (Exception e) {
                // Failures from setDataSource or prepareAsync are reported through onAudioFailed,
                // and the index is not advanced.
                e.printStackTrace();
                Log.e("AudioManager","mediaPlayerError: "+e);
                audioListener.onAudioFailed(e.getMessage() + " - mediaPlayerError: "+ fileName);
            }
        }
        }else {
            // empty file name: jump to the next file
            currentAudioIndex++;
            // Skipping an empty name still ends the list properly when it is the last entry.
            if(currentAudioIndex< audioFiles.size()) {
                play();
            }else{
                currentAudioIndex = 0;
                audioListener.onAllAudioComplete(option);
            }
        }

    }
    // list file from assets
    public void playFromAssets() {
        if (mediaPlayer == null){
            mediaPlayer = new MediaPlayer();
        }

        // Unlike play(), the path is neither lowercased nor checked against the list size, and it
        // is opened from assets exactly as listed.
        String fullPath = audioFiles.get(currentAudioIndex);
        String fileName = fullPath.substring(fullPath.indexOf("/")+1);
        Log.d(this.getClass().getSimpleName(), "audioFiles - fullPath: " +fullPath + "\n fileName: " + fileName);

        if (!fileName.isEmpty()) {
            if (!mediaPlayer.isPlaying()) {
                try {
                    Log.d(this.getClass().getSimpleName(), "audioFiles: " + audioFiles.get(currentAudioIndex));

                    // AssetManager.openFd throws for assets stored compressed in the package; the
                    // IOException catch below then skips that entry.
                    fileDescriptor = context.getAssets().openFd(audioFiles.get(currentAudioIndex));
                    mediaPlayer.setDataSource(fileDescriptor.getFileDescriptor(), fileDescriptor.getStartOffset(), fileDescriptor.getLength());
                    fileDescriptor.close();

                    mediaPlayer.prepareAsync();

                    mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                        @Override
                        public void onPrepared(MediaPlayer mp) {
                            mp.start();
                            // Every video from assets is muted here, whatever isMute holds.
                            if (fileName.contains("mp4")) {
                                mp.setVolume(0, 0);
                            } else {
                                mp.setVolume(1, 1);
                            }
                            audioListener.onAudioStart(mp.getDuration());
                        }
                    });
                    mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                        @Override
                        public boolean onError(MediaPlayer mp, int what, int extra) {
                            Log.e("MergedAudioManager", "fileName:" + fileName + "| Error type: " + what + " | extra: " + extra);
                            // Returning false makes MediaPlayer call the completion listener after
                            // an error, so a failing file moves on to the next one.
                            return false;
                        }
                    });
                    mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mp) {
                            // This block will be called when the media playback has been completed
                            mediaPlayer.stop();
                            mediaPlayer.reset();
                            audioListener.onAudioComplete();
                            // Same generation check as in play(), so stop cancels a pending
                            // delayed advance.
                            if (isDelayList != null && isDelayList.get(currentAudioIndex)) {
                                final int generation = playGeneration;
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (generation != playGeneration) {
                                            return;
                                        }
                                        playNextFromAssets();
                                    }
                                }, delayTime);
                            } else {
                                playNextFromAssets();
                            }
                        }
                    });
                } catch (IOException | NullPointerException e) {
                    e.printStackTrace();
                    // A bundled file that can't be opened is skipped like an empty name;
                    // onAudioFailed would discard the downloaded lesson.
                    mediaPlayer.reset();
                    playNextFromAssets();
                }
            }

        }else {
            // empty file name: jump to the next file
            playNextFromAssets();
        }
    }

    /** Moves to the next entry of the list from assets, or reports the whole list done. */
    private void playNextFromAssets() {
        // Shared advance step for assets playback: past the last entry, the index goes back to 0
        // and onAllAudioComplete gets the current option.
        currentAudioIndex++;
        if (currentAudioIndex < audioFiles.size()) {
            playFromAssets();
        } else {
            currentAudioIndex = 0;
            audioListener.onAllAudioComplete(option);
        }
    }

    /**
     * Pausing fully stops and releases the player and saves no position, so a later resume finds
     * mediaPlayer null and does nothing.
     */
    public void pause() {
        stop();
    }


    public void stop() {
        // Bumped before the null check, so pending delayed advances are dropped even when no
        // player exists.
        playGeneration++;
        if (mediaPlayer != null) {
            try {
                mediaPlayer.stop();
                mediaPlayer.reset();
                mediaPlayer.release();
                // If stop or reset throws IllegalStateException, release and the null assignment
                // are skipped, and the old player stays in the field.
                mediaPlayer = null;
            } catch (IllegalStateException e) {
                Log.e(getClass().getSimpleName(),"pause error : " + e.getCause() + e.toString());
            }
        }
    }

    /**
     * Acts only on a live player, seeking to currentPositionSeek before starting.
     */
    public void resume() {
        Log.e(getClass().getSimpleName(),"resume: " + currentPositionSeek);
        if (mediaPlayer != null) {
            try {
                mediaPlayer.seekTo(currentPositionSeek);
                mediaPlayer.start();
            }catch (IllegalStateException e){
                Log.e(getClass().getSimpleName(),"resume error: " + e.getCause() + e.toString());
            }

        }

    }

    /**
     * Reports the whole list as done with the current option, without stopping the player or
     * changing currentAudioIndex.
     */
    public void skipAudio() {
        audioListener.onAllAudioComplete(option);
    }

}
