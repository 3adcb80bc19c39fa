package com.lt.plugin.audiorecorder;

import android.media.MediaPlayer;

import java.io.File;

/**
 * Plays one file at a time with MediaPlayer. The player stays loaded after playback completes,
 * so its duration can still be read, until stop releases it.
 */
class AudioPlayer {

    private MediaPlayer mediaPlayer;

    /** Returns false when the file can't be played. */
    boolean play(File file) {
        stop();
        mediaPlayer = new MediaPlayer();
        try {
            mediaPlayer.setDataSource(file.getPath());
            mediaPlayer.prepare();
            mediaPlayer.start();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            stop();
            return false;
        }
    }

    void pause() {
        if (mediaPlayer != null && mediaPlayer.isPlaying()) mediaPlayer.pause();
    }

    void resume() {
        if (mediaPlayer != null && !mediaPlayer.isPlaying()) mediaPlayer.start();
    }

    void stop() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    /** The loaded file's duration in seconds, 0 when none is loaded. */
    float getDuration() {
        return mediaPlayer != null ? mediaPlayer.getDuration() / 1000f : 0;
    }
}
