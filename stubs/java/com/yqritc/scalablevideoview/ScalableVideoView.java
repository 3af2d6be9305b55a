package com.yqritc.scalablevideoview;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.View;

import java.io.IOException;

/**
 * Stand-in for the ScalableVideoView library (not served by any registry here): only the members
 * this app calls. A plain View that owns a MediaPlayer and passes these calls to it. It gives the
 * player no surface, so the video's sound plays but no picture is drawn.
 */
public class ScalableVideoView extends View {

    private final MediaPlayer mediaPlayer = new MediaPlayer();

    public ScalableVideoView(Context context) {
        super(context);
    }

    /**
     * Resets the player, so a view can be given a new video.
     */
    public void setDataSource(Context context, Uri uri) throws IOException {
        mediaPlayer.reset();
        mediaPlayer.setDataSource(context, uri);
    }

    /**
     * No picture is drawn, so there is nothing to fit: the type has no effect here.
     */
    public void setScalableType(ScalableType scalableType) {
    }

    public void prepare(MediaPlayer.OnPreparedListener listener) throws IOException {
        mediaPlayer.setOnPreparedListener(listener);
        mediaPlayer.prepare();
    }

    public void prepareAsync(MediaPlayer.OnPreparedListener listener) {
        mediaPlayer.setOnPreparedListener(listener);
        mediaPlayer.prepareAsync();
    }

    public void start() {
        mediaPlayer.start();
    }

    public void stop() {
        mediaPlayer.stop();
    }

    public void seekTo(int msec) {
        mediaPlayer.seekTo(msec);
    }

    public int getDuration() {
        return mediaPlayer.getDuration();
    }
}
