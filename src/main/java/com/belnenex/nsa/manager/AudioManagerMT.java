/*
 * Plays a list of media paths one after another through one MediaPlayer at a time, and reports
 * start, item completion, failure and end of list to an AudioListenerMT. Callers configure it with
 * the chained setters, then call play() for files under the download unzip folder or
 * playFromAssets() for bundled assets. When an item finishes, its player is released, the manager
 * waits delayTime ms if that item's isDelayList entry is true, advances currentAudioIndex and
 * calls the same play method again. The list therefore runs as a chain of callbacks rather than a
 * loop. pause(), resume() and stop() act on whichever player is current, and past the last item
 * the index returns to 0 and onAllAudioComplete receives the configured option.
 */
package com.belnenex.nsa.manager;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.util.Log;

import com.belnenex.nsa.listener.AudioListenerMT;
import com.belnenex.nsa.model.LessonDataMasterMT;
import com.belnenex.nsa.util.EncryptionUtil;

import java.io.IOException;
import java.util.List;

public class AudioManagerMT {
    private Context context;
    private EncryptionUtil encryptionUtil;
    private AudioListenerMT mListener;
    /**
     * Paths relative to the unzip folder or the asset root. The list must be set and hold an entry
     * at currentAudioIndex before play() or playFromAssets() runs, since both read that entry
     * first.
     */
    private List<String> audioFiles;
    /**
     * Runs parallel to audioFiles: a true entry makes the step to the next item wait delayTime ms.
     * When the list is null, no item waits.
     */
    private List<Boolean> isDelayList;
    private LessonDataMasterMT.Option option;

    private MediaPlayer mediaPlayer;
    private AssetFileDescriptor fileDescriptor;

    /**
     * Milliseconds passed to Handler.postDelayed for items flagged true in isDelayList.
     */
    private int delayTime = 0;
    /**
     * Consulted only by play() and only for paths containing mp4; playFromAssets() silences mp4
     * items whatever this holds.
     */
    private boolean isMute = false;
    /**
     * Advanced after each item and reset to 0 once the list is passed, so the next call starts
     * again from the first item.
     */
    private int currentAudioIndex = 0;
    /**
     * Position in ms saved by pause() and sought to by resume(). It is 0 when no player was active
     * at the pause.
     */
    private int currentPositionSeek = 0;

    public AudioManagerMT(Context context, AudioListenerMT listener) {
        this.context = context;
        this.mListener = listener;
        encryptionUtil = new EncryptionUtil(context);
    }

    /**
     * Each setter returns this so configuration can be chained before playback starts; the list
     * reference is stored as given.
     */
    public AudioManagerMT setAudioFiles(List<String> audioFiles) {
        this.audioFiles = audioFiles;
        return this;
    }

    public AudioManagerMT setMute(boolean isMute) {
        this.isMute = isMute;
        return this;
    }

    public AudioManagerMT setIsDelay(List<Boolean> isDelayList) {
        this.isDelayList = isDelayList;
        return this;
    }

    public AudioManagerMT setDelayTime(int delayTime) {
        this.delayTime = delayTime;
        return this;
    }

    public AudioManagerMT setOption(LessonDataMasterMT.Option option) {
        this.option = option;
        return this;
    }

    /**
     * Plays the item at currentAudioIndex from the download unzip folder, then moves to the next
     * item through the completion listener or, for video without usable audio, at once. The path
     * is lowercased before use, so the file on disk must carry its lowercase name.
     */
    public void play() {
        mediaPlayer = new MediaPlayer();
        String fullPath = audioFiles.get(currentAudioIndex).toLowerCase();

        // CHECK FOR VIDEO OR AUDIO
        String fileName = fullPath.substring(fullPath.indexOf("/") + 1);
        Log.d(getClass().getSimpleName(), "audioFiles - fullPath: " + fullPath + "\n fileName: " + fileName);

        // fileName is the path after its first slash, e.g. "unit1/a.mp3" gives "a.mp3", while a
        // path with no slash is kept whole. An empty name, as from an empty string or a trailing
        // slash, skips the item without setting a data source.
        if (fileName.length() > 0) {
            try {
                Log.d(getClass().getSimpleName(), "audioFiles: " + audioFiles.get(currentAudioIndex));
                mediaPlayer.setDataSource(FileManager.getDownloadUnzipFolder(context) + "/" + fullPath);
                mediaPlayer.prepare();
                mediaPlayer.seekTo(0);
                mediaPlayer.start();

                // The duration in ms is reported right after start; MediaPlayer gives -1 when the
                // length is not available.
                mListener.onAudioStart(mediaPlayer.getDuration());

                // Muting applies only to mp4 paths and only when isMute was set; other files keep
                // their volume.
                if (fileName.contains("mp4") && isMute) {
                    mediaPlayer.setVolume(0, 0);
                }

                Log.d(getClass().getSimpleName(), "media duration: " + mediaPlayer.getDuration());

                // An mp4 shorter than 500 ms, or with unknown duration, is treated as having no
                // audio track. Its player is released at once and the sequence advances without
                // waiting for a completion callback.
                if ((mediaPlayer.getDuration() < 500 || mediaPlayer.getDuration() == -1) && fileName.contains("mp4")) {
                    // IF VIDEO HAS NO AUDIO
                    mediaPlayer.release();
                    mediaPlayer = null;
                    mListener.onAllAudioComplete(option);

                    // This follows the same advance rule as the completion path: a true flag
                    // defers the step by delayTime ms on a Handler bound to the current thread's
                    // looper.
                    if (isDelayList != null && isDelayList.get(currentAudioIndex)) {
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                currentAudioIndex++;
                                // Past the last item, the index returns to 0 so the list can be
                                // replayed, and the listener learns the whole list has ended.
                                if (currentAudioIndex < audioFiles.size()) {
                                    play();
                                } else {
                                    currentAudioIndex = 0;
                                    mListener.onAllAudioComplete(option);
                                }
                            }
                        }, delayTime);
                    } else {
                        currentAudioIndex++;
                        if (currentAudioIndex < audioFiles.size()) {
                            play();
                        } else {
                            currentAudioIndex = 0;
                            mListener.onAllAudioComplete(option);
                        }
                    }

                } else {
                    // Normal items advance only when playback finishes. The player is released
                    // first, so pause(), resume() and stop() find null during any delay.
                    mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mp) {
                            mediaPlayer.release();
                            mediaPlayer = null;
                            mListener.onAudioComplete();

                            if (isDelayList != null && isDelayList.get(currentAudioIndex)) {
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        currentAudioIndex++;
                                        if (currentAudioIndex < audioFiles.size()) {
                                            play();
                                        } else {
                                            currentAudioIndex = 0;
                                            mListener.onAllAudioComplete(option);
                                        }
                                    }
                                }, delayTime);
                            } else {
                                currentAudioIndex++;
                                if (currentAudioIndex < audioFiles.size()) {
                                    play();
                                } else {
                                    currentAudioIndex = 0;
                                    mListener.onAllAudioComplete(option);
                                }
                            }
                        }
                    });
                }

            } catch (IOException e) {
                e.printStackTrace();
                // A missing or unreadable file stops the chain here: the index is not advanced,
                // and onAudioFailed receives the exception message together with the file name.
                mediaPlayer.release();
                mediaPlayer = null;
                mListener.onAudioFailed(e.getMessage() + " - audio not found: " + fileName);
            }
        } else {
            // Empty entries are skipped synchronously by recursion, so a run of them is passed
            // over within one call.
            currentAudioIndex++;
            if (currentAudioIndex < audioFiles.size()) {
                play();
            } else {
                currentAudioIndex = 0;
                mListener.onAllAudioComplete(option);

            }
        }
    }

    /**
     * Sequences items the same way as play(), but opens each one through the asset manager by its
     * exact path, with no lowercasing. The player receives the descriptor's offset and length
     * because assets sit inside the package file. There is no short-video check, so every item
     * waits for its completion callback.
     */
    public void playFromAssets() {
        mediaPlayer = new MediaPlayer();
        String fullPath = audioFiles.get(currentAudioIndex);

        // CHECK FOR VIDEO OR AUDIO
        String fileName = fullPath.substring(fullPath.indexOf("/") + 1);
        Log.d(getClass().getSimpleName(), "audioFiles - fullPath: " + fullPath + "\n fileName: " + fileName);

        if (fileName.length() > 0) {
            try {
                Log.d(getClass().getSimpleName(), "audioFiles: " + audioFiles.get(currentAudioIndex));
                fileDescriptor = context.getAssets().openFd(audioFiles.get(currentAudioIndex));
                mediaPlayer.setDataSource(fileDescriptor.getFileDescriptor(), fileDescriptor.getStartOffset(), fileDescriptor.getLength());
                fileDescriptor.close();
                mediaPlayer.prepare();
                mediaPlayer.seekTo(0);
                mediaPlayer.start();

                // mp4 assets are always silenced here, whatever isMute holds.
                if (fileName.contains("mp4")) {
                    mediaPlayer.setVolume(0, 0);
                }

                mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        mediaPlayer.release();
                        mediaPlayer = null;
                        mListener.onAudioComplete();

                        if (isDelayList != null && isDelayList.get(currentAudioIndex)) {
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    currentAudioIndex++;
                                    if (currentAudioIndex < audioFiles.size()) {
                                        playFromAssets();
                                    } else {
                                        currentAudioIndex = 0;
                                        mListener.onAllAudioComplete(option);
                                    }
                                }
                            }, delayTime);
                        } else {
                            currentAudioIndex++;
                            if (currentAudioIndex < audioFiles.size()) {
                                playFromAssets();
                            } else {
                                currentAudioIndex = 0;
                                mListener.onAllAudioComplete(option);
                            }
                        }
                    }
                });

            } catch (IOException e) {
                e.printStackTrace();
                mediaPlayer.release();
                mediaPlayer = null;
                // Unlike play(), a failed asset ends the whole sequence through
                // onAllAudioComplete, and the index stays where it was.
                mListener.onAllAudioComplete(option);
            }
        } else {
            currentAudioIndex++;
            if (currentAudioIndex < audioFiles.size()) {
                playFromAssets();
            } else {
                currentAudioIndex = 0;
                mListener.onAllAudioComplete(option);
            }
        }
    }

    /**
     * Saves the playback position for resume(). The position is reset to 0 first, so a pause with
     * no player, or one that throws, makes resume() start from the beginning.
     */
    public void pause() {
        currentPositionSeek = 0;

        if (mediaPlayer != null) {
            try {
                mediaPlayer.pause();
                currentPositionSeek = mediaPlayer.getCurrentPosition();
            } catch (IllegalStateException e) {
                Log.e(getClass().getSimpleName(), "pause error : " + e.getCause() + e.toString());
            }
        }
    }

    /**
     * Stops and releases the current player without touching currentAudioIndex, so a later play()
     * restarts at the same item.
     */
    public void stop() {
        if (mediaPlayer != null) {
            try {
                mediaPlayer.stop();
                mediaPlayer.release();
                mediaPlayer = null;
            } catch (IllegalStateException e) {
                Log.e(getClass().getSimpleName(), "pause error : " + e.getCause() + e.toString());
            }
        }
    }

    /**
     * Seeks to the position saved by pause() and restarts. It does nothing once the player has
     * been released, for example during a delay between items.
     */
    public void resume() {
        Log.e(getClass().getSimpleName(), "resume: " + currentPositionSeek);
        if (mediaPlayer != null) {
            try {
                mediaPlayer.seekTo(currentPositionSeek);
                mediaPlayer.start();
            } catch (IllegalStateException e) {
                Log.e(getClass().getSimpleName(), "resume error: " + e.getCause() + e.toString());
            }
        }
    }

}
