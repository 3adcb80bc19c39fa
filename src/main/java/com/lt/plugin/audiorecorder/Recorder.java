package com.lt.plugin.audiorecorder;

import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

/**
 * Records one file at a time with MediaRecorder. While it records, the main thread gets the
 * elapsed seconds once a second and the amplitude, scaled 0..100, ten times a second. Durations
 * are whole seconds.
 */
class Recorder {

    interface ProgressListener {
        void onRecordProgress(long duration, long maxDuration);
    }

    interface StopListener {
        void onRecordStop(long duration, boolean isCanceled);
    }

    interface AmplitudeListener {
        void onAmplitude(int amplitude);
    }

    interface DurationListener {
        void onDuration(long duration);
    }

    private static final long TICK_MILLIS = 100;
    private static final int MAX_AMPLITUDE = 32767;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick = this::onTick;
    private MediaRecorder mediaRecorder;
    private ProgressListener progressListener;
    private StopListener stopListener;
    private AmplitudeListener amplitudeListener;
    private DurationListener durationListener;
    private long startTime;
    private long maxDuration;
    private long reportedDuration;

    void setProgressListener(ProgressListener listener) {
        progressListener = listener;
    }

    void setStopListener(StopListener listener) {
        stopListener = listener;
    }

    void setAmplitudeListener(AmplitudeListener listener) {
        amplitudeListener = listener;
    }

    void setDurationListener(DurationListener listener) {
        durationListener = listener;
    }

    /**
     * Stops a running recording, then records from source into path for at most maxDuration
     * seconds. Returns "" when recording started, else the error's message.
     */
    String start(String path, long maxDuration, int source) {
        stop();
        MediaRecorder recorder = new MediaRecorder();
        try {
            recorder.setAudioSource(source);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            recorder.setOutputFile(path);
            recorder.prepare();
            recorder.start();
        } catch (Exception e) {
            recorder.release();
            return String.valueOf(e);
        }
        mediaRecorder = recorder;
        this.maxDuration = maxDuration;
        reportedDuration = 0;
        startTime = SystemClock.elapsedRealtime();
        handler.postDelayed(tick, TICK_MILLIS);
        return "";
    }

    /** Ends a running recording as kept and returns its seconds, or 0 when none runs. */
    long stop() {
        return finish(false);
    }

    /** Ends a running recording, telling the stop listener whether it was cancelled. */
    long finish(boolean cancel) {
        if (mediaRecorder == null) return 0;
        final long duration = elapsedSeconds();
        release();
        stopListener.onRecordStop(duration, cancel);
        return duration;
    }

    private long elapsedSeconds() {
        return Math.min((SystemClock.elapsedRealtime() - startTime) / 1000, maxDuration);
    }

    private void onTick() {
        amplitudeListener.onAmplitude(mediaRecorder.getMaxAmplitude() * 100 / MAX_AMPLITUDE);
        final long duration = elapsedSeconds();
        if (duration > reportedDuration) {
            reportedDuration = duration;
            progressListener.onRecordProgress(duration, maxDuration);
        }
        if (duration < maxDuration) {
            handler.postDelayed(tick, TICK_MILLIS);
            return;
        }
        release();
        durationListener.onDuration(maxDuration);
        stopListener.onRecordStop(duration, false);
    }

    private void release() {
        handler.removeCallbacks(tick);
        try {
            mediaRecorder.stop();
        } catch (RuntimeException e) {
            // Thrown when no audio was captured yet; the recorder is released all the same.
            e.printStackTrace();
        }
        mediaRecorder.release();
        mediaRecorder = null;
    }
}
