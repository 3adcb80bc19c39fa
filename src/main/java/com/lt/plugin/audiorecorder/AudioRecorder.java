/*
 * Exposes recording, playback, upload, reading and removal of one audio file to JavaScript, plus a
 * native recordAudio entry that returns the file through a ResultCallback. The recorder reports
 * progress, amplitude, duration and stop to this object. It updates the optional recording popup
 * and forwards each report as a keep-alive event to the listener stored by setListener. Every
 * operation works on the single file cached by RecordingFiles, so playing, uploading and removing
 * stop the recorder first, and starting a recording or removing cancels a running upload.
 * recordCallback holds a pending native request until finishRecording delivers a file or null.
 */
package com.lt.plugin.audiorecorder;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;
import android.view.Gravity;
import android.webkit.URLUtil;

import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.future.ResponseFuture;
import com.lt.plugin.IAudioRecorder;

import java.io.File;
import java.io.FileInputStream;

import core.JsCallback;
import core.PluginActivity;
import core.PluginHelper;
import core.ResultCallback;
import core.Utils;

import options.RecordOptions;
import options.UploadOptions;

import org.json.JSONObject;

public class AudioRecorder implements IAudioRecorder, Recorder.ProgressListener,
        Recorder.StopListener, Recorder.AmplitudeListener, Recorder.DurationListener, RecordingPopup.PopupDismissCallback {

    private final Recorder recorder;
    private final AudioPlayer player;
    private RecordingPopup popup;
    private ResponseFuture<String> uploadCall;
    private JsCallback listener;
    private ResultCallback<File> recordCallback;

    /**
     * All four recorder callbacks are routed to this instance before any recording can start.
     */
    public AudioRecorder() {
        recorder = new Recorder();
        recorder.setProgressListener(this);
        recorder.setStopListener(this);
        recorder.setAmplitudeListener(this);
        recorder.setDurationListener(this);
        player = new AudioPlayer();
    }

    /**
     * Sent as event 20 with the byte counts Ion reports for the request.
     */
    private void notifyUploadProgress(long uploaded, long total) {
        if (listener != null) {
            sendEvent(20, Utils.jsonBuilder(2)
                    .put("uploaded", uploaded)
                    .put("total", total)
                    .build());
        }
    }

    /**
     * Delivers the recorded file on success and null otherwise, then clears the callback so a
     * native request is answered only once.
     */
    private void finishRecording(boolean success) {
        if (recordCallback != null) {
            recordCallback.onResult(success ? RecordingFiles.getRecordedFile() : null);
            recordCallback = null;
        }
    }

    private void sendError(String message, JsCallback listener) {
        PluginHelper.sendResult(1, message, listener);
    }

    private void sendSuccess(JsCallback listener) {
        PluginHelper.sendResult(0, "", listener);
    }

    /**
     * Wraps the payload as {"event": event, "data": data}; without a listener nothing is sent.
     */
    private void sendEvent(int event, Object data) {
        if (listener != null)
            PluginHelper.sendKeepAlive(0, Utils.jsonBuilder(2)
                    .put("event", event)
                    .put("data", data)
                    .toString(), listener, true);
    }

    private void cancelUpload() {
        if (uploadCall != null) uploadCall.cancel(true);
    }

    /**
     * Sent as event 21: success is true only when no exception came back, and the event also
     * carries the exception message and the response body.
     */
    private void sendUploadResult(Exception e, String result) {
        if (listener != null) {
            if (e != null) e.printStackTrace();
            sendEvent(21, Utils.jsonBuilder(3)
                    .put("success", e == null)
                    .put("message", e != null ? e.getMessage() : "")
                    .put("response", result)
                    .build());
        }
    }

    /**
     * Each failure path answers recordCallback with null; a context that is not a PluginActivity
     * fails without any reply to the JavaScript listener.
     */
    private void startRecording(final RecordOptions params, final Context context, final JsCallback listener) {
        if (!(context instanceof PluginActivity)) {
            finishRecording(false);
            return;
        }

        // A maxDuration of 0 or less is rejected before permission is requested.
        if (params.maxDuration < 1) {
            finishRecording(false);
            sendError("maxDuration less than 1", listener);
            return;
        }

        final PluginActivity host = (PluginActivity) context;
        host.checkPermissions((granted, rationale) -> {
            if (granted) {
                // The new recording writes to the same file an upload reads, so a running upload
                // is cancelled first.
                cancelUpload();
                String error = recorder.start(RecordingFiles.getAudioFile(host).toString(),
                        params.maxDuration,
                        params.source);
                // A non-empty string from start is an error message. In that case no popup is
                // shown and recordCallback gets null.
                if (!TextUtils.isEmpty(error)) {
                    finishRecording(false);
                    sendError(error, listener);
                } else {
                    if (!params.hiddenUI) {
                        // The popup is created once and reused, with its timer reset to 00:00 for
                        // each recording; hiddenUI skips it entirely.
                        if (popup == null) {
                            popup = new RecordingPopup(host);
                            popup.setDismissCallback(this);
                        }
                        popup.setDuration(0);
                        popup.showAtLocation(host.getWindow().getDecorView(), Gravity.CENTER, 0, 0);
                    }
                    // Success here means recording has started; the outcome arrives later through
                    // the recorder callbacks.
                    sendSuccess(listener);
                }
            } else {
                finishRecording(false);
                sendError("no record audio permission", listener);
            }
        }, new String[]{Manifest.permission.RECORD_AUDIO});
    }

    public void resume(JSONObject data, PluginActivity host, JsCallback listener) {
        player.resume();
        sendSuccess(listener);
    }

    public void startRecord(JSONObject data, PluginActivity host, JsCallback listener) {
        startRecording(Utils.fromJson(data.toString(), RecordOptions.class), host, listener);
    }

    public void duration(JSONObject data, PluginActivity host, JsCallback listener) {
        // The player duration is truncated to a whole number before it goes into the JSON reply.
        PluginHelper.sendData("{\"duration\":" + (long) player.getDuration() + "}", listener);
    }

    public void stopRecord(JSONObject data, PluginActivity host, JsCallback listener) {
        // The file is reported to a pending native request as a success whatever the recorder
        // state, and the JavaScript caller gets the duration that stop returns.
        final long duration = recorder.stop();
        finishRecording(true);
        PluginHelper.sendData("{\"duration\":" + duration + "}", listener);
    }

    public void pause(JSONObject data, PluginActivity host, JsCallback listener) {
        player.pause();
        sendSuccess(listener);
    }

    public void setListener(JSONObject data, PluginActivity host, JsCallback listener) {
        this.listener = listener;
    }

    public void stop(JSONObject data, PluginActivity host, JsCallback listener) {
        player.stop();
        sendSuccess(listener);
    }

    public void play(JSONObject data, PluginActivity host, final JsCallback listener) {
        if (!RecordingFiles.checkAudioExists(host, listener))
            return;
        // Stops any recording in progress so the player opens a finished file.
        recorder.stop();
        if (player.play(RecordingFiles.getAudioFile(host))) sendSuccess(listener);
        else sendError("play failed", listener);
    }

    public void removeListener(JSONObject data, PluginActivity host, JsCallback listener) {
        this.listener = null;
    }

    public void upload(final JSONObject data, PluginActivity host, final JsCallback listener) {
        if (!RecordingFiles.checkAudioExists(host, listener))
            return;

        // Recording is stopped so the uploaded file is complete.
        recorder.stop();

        final UploadOptions uploadOptions = Utils.fromJson(data.toString(), UploadOptions.class);
        if (!TextUtils.isEmpty(uploadOptions.url) && (URLUtil.isHttpUrl(uploadOptions.url) || URLUtil.isHttpsUrl(uploadOptions.url))) {
            // A missing field name defaults to "file".
            if (TextUtils.isEmpty(uploadOptions.name)) uploadOptions.name = "file";
            (uploadCall = Ion.with(host)
                    .load(uploadOptions.url)
                    .uploadProgress((uploaded, total) -> notifyUploadProgress(uploaded, total))
                    .setMultipartFile(uploadOptions.name, "audio/mpeg", RecordingFiles.getAudioFile(host))
                    .asString())
                    .setCallback((e, result) -> {
                        // Clearing the reference marks that no upload is running, so cancelUpload
                        // then does nothing.
                        uploadCall = null;
                        sendUploadResult(e, result);
                    });
            // The reply only confirms that the upload started; progress and the outcome follow as
            // events 20 and 21.
            sendSuccess(listener);
        } else {
            sendError("invalid url", listener);
        }
    }

    public void remove(JSONObject data, PluginActivity host, JsCallback listener) {
        if (!RecordingFiles.checkAudioExists(host, listener))
            return;
        recorder.stop();
        // A running upload of this file is cancelled before the file is deleted.
        cancelUpload();

        if (RecordingFiles.getAudioFile(host).delete()) {
            sendSuccess(listener);
        } else {
            sendError("remove failed", listener);
        }
    }

    /**
     * Sends the whole file as Base64 without line breaks, or an empty string when the file is
     * missing or reading throws.
     */
    public void read(JSONObject data, PluginActivity host, final JsCallback listener) {
        String base64 = "";
        File file = RecordingFiles.getAudioFile(host);
        if (file != null && file.exists()) {
            // The buffer is sized to the file length, and only the count of bytes the single read
            // returns is encoded.
            byte[] buffer = new byte[(int) file.length()];
            try {
                FileInputStream in = new FileInputStream(file);
                int bytesRead = in.read(buffer);
                base64 = Base64.encodeToString(buffer, 0, bytesRead, Base64.NO_WRAP);
                in.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        PluginHelper.sendData(base64, listener);
    }

    /**
     * Called when the popup closes; canceled is true unless Done was pressed.
     */
    @Override
    public void onDismissed(boolean canceled) {
        // When canceled is true the file is deleted after the recorder is finished.
        recorder.finish(canceled);
        if (canceled) {
            RecordingFiles.deleteAudioFile();
        }
    }

    @Override
    public void onDuration(long maxDuration) {
        // Sent as event 11 with the duration value the recorder passes in.
        if (listener != null) {
            sendEvent(11, Utils.jsonBuilder(1)
                    .put("duration", maxDuration)
                    .build());
        }
    }

    @Override
    public void onRecordProgress(long duration, long maxDuration) {
        // The popup timer only updates while the popup is showing, so hiddenUI recordings update
        // no UI.
        if (popup != null && popup.isShowing()) {
            popup.setDuration(duration);
        }

        if (listener != null) {
            // Sent as event 10 with the elapsed and the maximum duration.
            sendEvent(10, Utils.jsonBuilder(2)
                    .put("duration", duration)
                    .put("maxDuration", maxDuration)
                    .build());
        }
    }

    @Override
    public void onRecordStop(long duration, boolean isCanceled) {
        // A canceled recording's file is deleted before the native callback runs, and that
        // callback gets null.
        if (isCanceled) RecordingFiles.deleteAudioFile();
        finishRecording(!isCanceled);

        if (listener != null) {
            // Sent as event 13 whether or not the recording was canceled.
            sendEvent(13, Utils.jsonBuilder(2)
                    .put("duration", duration)
                    .put("isCanceled", isCanceled)
                    .build());
        }
    }

    @Override
    public void recordAudio(Activity context, ResultCallback<File> listener) {
        recordCallback = listener;
        final RecordOptions params = new RecordOptions();
        // 30 * 60 gives a limit of 1800, and the popup is always shown for native requests.
        params.maxDuration = 30 * 60;
        params.hiddenUI = false;
        // No JavaScript listener is passed, so results reach the native caller only through
        // recordCallback.
        startRecording(params, context, null);
    }

    @Override
    public void onAmplitude(int amplitude) {
        if (popup != null && popup.isShowing()) {
            popup.setAmplitude(amplitude);
        }

        if (listener != null) {
            // Sent as event 12 with the raw amplitude; the popup gets the same value for its level
            // meter.
            sendEvent(12, Utils.jsonBuilder(1)
                    .put("amplitude", amplitude)
                    .build());
        }
    }
}
