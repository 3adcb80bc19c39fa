package com.lt.plugin.audiorecorder;

import android.content.Context;

import java.io.File;

import core.JsCallback;
import core.PluginHelper;
import core.Utils;

/**
 * Caches the one recording file in a static field, so every caller in the process uses the same
 * path.
 */
class RecordingFiles {

    private static File audioFile;

    /**
     * Returns true when the file exists; otherwise answers the listener, if any, with code 1 and
     * returns false.
     */
    static boolean checkAudioExists(Context context, JsCallback listener) {
        if (getAudioFile(context).exists()) return true;
        if (listener != null) PluginHelper.sendResult(1, "audio not exist", listener);
        return false;
    }

    /**
     * Returns null until getAudioFile has resolved the file at least once.
     */
    static File getRecordedFile() {
        return audioFile;
    }

    static File getAudioFile(Context context) {
        if (audioFile == null)
            audioFile = Utils.getFile(context, "record_audio.mp3");
        return audioFile;
    }

    /**
     * Does nothing when the file was never resolved or no longer exists.
     */
    static void deleteAudioFile() {
        if (audioFile != null && audioFile.exists()) audioFile.delete();
    }
}
