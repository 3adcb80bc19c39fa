/*
 * Drives the AudioRecorder plug-in by reflection on its methods that take a JSONObject, a
 * PluginActivity and a JsCallback, which is how the host calls them. Record permission is granted
 * and the recording file is deleted before each test. Plain answers go to one list and keep-alive
 * answers from setListener go to an events list. Robolectric's clock is advanced to run the
 * recorder's ticks. Real devices are replaced by a hand-written file for the microphone, shadow
 * players for playback, a local HttpServer for uploads and a failing shadow MediaRecorder for a
 * busy microphone.
 */
package com.lt.plugin.audiorecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.media.MediaRecorder;
import android.os.Looper;
import android.util.Base64;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import core.JsCallback;
import core.PluginActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.util.DataSource;

import recorderui.R;

@RunWith(RobolectricTestRunner.class)
public class AudioRecorderTest {

    private static final String OK = "{\"code\":0,\"message\":\"\"}";

    private final List<String> answers = new ArrayList<>();
    private final List<String> events = new ArrayList<>();
    private final JsCallback listener = (answer, keepAlive) -> answers.add(answer);
    /**
     * Answers not marked keep-alive are dropped, so only streamed events are kept.
     */
    private final JsCallback eventListener = (answer, keepAlive) -> {
        if (keepAlive) events.add(answer);
    };
    private PluginActivity host;
    private AudioRecorder recorder;
    private File audio;

    @Before
    public void setUp() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        host = Robolectric.buildActivity(PluginActivity.class).setup().get();
        recorder = new AudioRecorder();
        // Every test works on the one file that getAudioFile names; deleting it makes read, remove
        // and play start with no recording.
        audio = RecordingFiles.getAudioFile(host);
        audio.delete();
    }

    /**
     * Looks up the public method by name with the host's three-argument signature; setListener
     * gets eventListener so its events stay apart from the other answers.
     */
    private void call(String method, String json) throws Exception {
        AudioRecorder.class.getMethod(method, JSONObject.class, PluginActivity.class, JsCallback.class)
                .invoke(recorder, new JSONObject(json), host, method.equals("setListener") ? eventListener : listener);
    }

    private static String error(String message) {
        return "{\"code\":1,\"message\":\"" + message + "\"}";
    }

    private String lastData() throws Exception {
        // Parses the latest answer and returns its data field as a string; it throws when there is
        // no answer yet.
        return new JSONObject(answers.get(answers.size() - 1)).getString("data");
    }

    /** The events' JSON, amplitude events left out unless asked for. */
    private List<String> events(boolean withAmplitude) throws Exception {
        List<String> list = new ArrayList<>();
        for (String event : events) {
            String data = new JSONObject(event).getString("data");
            // Event 12 is the amplitude event, filtered out by the prefix of its JSON.
            if (withAmplitude || !data.startsWith("{\"event\":12")) list.add(data);
        }
        return list;
    }

    private static void idle(long millis) {
        // idleFor advances the main looper's clock and runs every task that falls due, so the
        // recorder's 100 ms ticks fire; for example, 2500 ms runs about 25 ticks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Stands for the microphone: MediaRecorder writes no file under Robolectric. */
    private void writeAudio(String text) throws Exception {
        audio.getParentFile().mkdirs();
        Files.write(audio.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private static PopupWindow popup() {
        // Returns null when no popup was shown, which the tests assert for refused or hidden
        // recordings.
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    private static void click(int id) {
        popup().getContentView().findViewById(id).performClick();
    }

    @Test
    public void startRecordShowsTimeAndStopRecordAnswersDuration() throws Exception {
        // Trace: after 2500 ms the elapsed seconds are 2500/1000 = 2 by integer division, so the
        // label reads 00:02 and stopRecord answers a duration of 2.
        call("startRecord", "{\"maxDuration\":60}");
        TextView time = popup().getContentView().findViewById(android.R.id.text1);
        assertTrue(popup().isShowing());
        assertEquals("00:00", time.getText().toString());
        idle(2500);
        assertEquals("00:02", time.getText().toString());
        call("stopRecord", "{}");
        // startRecord's answer comes first and stopRecord's data comes last.
        assertEquals(OK, answers.get(0));
        assertEquals("{\"duration\":2}", lastData());
    }

    @Test
    public void startRecordRefusesBadLimitAndRefusedPermission() throws Exception {
        // maxDuration 0 is refused before permission is asked; the second call's denied permission
        // adds the second error, and no popup is ever shown.
        call("startRecord", "{\"maxDuration\":0}");
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO);
        call("startRecord", "{\"maxDuration\":5}");
        ShadowActivity.PermissionsRequest request = shadowOf(host).getLastRequestedPermission();
        // Robolectric does not answer a permission request, so the denial is fed back through the
        // activity the way the system would deliver it.
        host.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(List.of(error("maxDuration less than 1"), error("no record audio permission")), answers);
        assertNull(popup());
    }

    @Test
    public void listenerGetsEventsUntilRemoved() throws Exception {
        call("setListener", "{}");
        // Trace with maxDuration 2: ticks report durations 1 and 2 as event 10; at 2 seconds the
        // duration is no longer below the limit, so the recorder releases itself and sends event
        // 11 with the limit and then event 13, not cancelled; the third idle second checks that
        // nothing follows.
        call("startRecord", "{\"maxDuration\":2,\"hiddenUI\":true}");
        assertNull(popup());
        idle(3000);
        // At least one amplitude event arrives while recording.
        assertTrue(events(true).contains("{\"event\":12,\"data\":{\"amplitude\":0}}"));
        assertEquals(List.of("{\"event\":10,\"data\":{\"duration\":1,\"maxDuration\":2}}",
                "{\"event\":10,\"data\":{\"duration\":2,\"maxDuration\":2}}",
                "{\"event\":11,\"data\":{\"duration\":2}}",
                "{\"event\":13,\"data\":{\"duration\":2,\"isCanceled\":false}}"), events(false));

        // After removeListener a whole record-and-stop cycle adds no event.
        call("removeListener", "{}");
        int count = events.size();
        call("startRecord", "{\"maxDuration\":5,\"hiddenUI\":true}");
        idle(2000);
        call("stopRecord", "{}");
        assertEquals(count, events.size());
    }

    @Test
    public void popupDoneKeepsAndCancelDeletesTheRecording() throws Exception {
        call("setListener", "{}");
        call("startRecord", "{\"maxDuration\":60}");
        writeAudio("kept");
        // Done ends the recording as kept and closes the popup, and the file stays.
        click(R.id.btn_done);
        assertFalse(popup().isShowing());
        assertTrue(audio.exists());

        call("startRecord", "{\"maxDuration\":60}");
        writeAudio("cancelled");
        // Cancel deletes the file; both stop events carry duration 0 because no time was idled.
        click(R.id.btn_cancel);
        assertFalse(audio.exists());
        assertEquals(List.of("{\"event\":13,\"data\":{\"duration\":0,\"isCanceled\":false}}",
                "{\"event\":13,\"data\":{\"duration\":0,\"isCanceled\":true}}"), events(false));
    }

    @Test
    public void playerPlaysTheRecording() throws Exception {
        call("play", "{}");
        // With no recording, play answers an error.
        assertEquals(error("audio not exist"), answers.get(0));

        writeAudio("audio");
        // Stands for the decoder: the shadow player plays a file of 3 seconds.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(audio.getPath()), new ShadowMediaPlayer.MediaInfo(3000, 0));
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Collects each shadow player as a MediaPlayer is constructed, so its state can be checked
        // after each call.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        call("play", "{}");
        assertEquals(State.STARTED, players.get(0).getState());
        call("duration", "{}");
        // The 3000 ms of media info is answered as a duration of 3.
        assertEquals("{\"duration\":3}", lastData());
        call("pause", "{}");
        assertEquals(State.PAUSED, players.get(0).getState());
        call("resume", "{}");
        assertEquals(State.STARTED, players.get(0).getState());
        call("stop", "{}");
        // stop releases the player, which the shadow reports as END.
        assertEquals(State.END, players.get(0).getState());
        // play, pause, resume and stop answer OK; duration answers with data and the first play
        // with an error, which makes four.
        assertEquals(4, Collections.frequency(answers, OK));
    }

    @Test
    public void readAndRemoveTheRecording() throws Exception {
        call("read", "{}");
        // With no file, read answers empty data while remove answers an error.
        assertEquals("", lastData());
        call("remove", "{}");
        assertEquals(error("audio not exist"), answers.get(1));

        writeAudio("audio");
        call("read", "{}");
        // read answers the file's bytes as Base64 without line breaks.
        assertEquals(Base64.encodeToString("audio".getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP), lastData());
        call("remove", "{}");
        assertEquals(OK, answers.get(3));
        assertFalse(audio.exists());
    }

    private void awaitEvent21() throws Exception {
        // The upload finishes off the main thread, so this sleeps in real time and drains the
        // looper until event 21 arrives, for at most 200 × 50 ms = 10 s.
        for (int i = 0; i < 200 && events(false).stream().noneMatch(e -> e.startsWith("{\"event\":21")); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void uploadSendsTheRecordingAsMultipart() throws Exception {
        StringBuilder body = new StringBuilder();
        // Port 0 lets the system pick a free port; the handler keeps the request body and answers
        // 200 with the two-byte body ok.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            body.append(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            exchange.sendResponseHeaders(200, 2);
            exchange.getResponseBody().write("ok".getBytes(StandardCharsets.UTF_8));
            exchange.close();
        });
        server.start();
        try {
            call("setListener", "{}");
            writeAudio("voice-bytes");
            call("upload", "{\"url\":\"http://127.0.0.1:" + server.getAddress().getPort() + "/up\",\"name\":\"voice\"}");
            // upload answers OK at once; progress (event 20) and the result (event 21) follow as
            // events.
            assertEquals(OK, answers.get(0));
            awaitEvent21();
        } finally {
            // The server is stopped even when waiting or an assertion fails.
            server.stop(0);
        }
        List<String> received = events(false);
        // The first event reports progress with an uploaded field; the last reports success with
        // the server's response text.
        assertTrue(received.toString(), received.get(0).startsWith("{\"event\":20,\"data\":{\"uploaded\":"));
        assertEquals("{\"event\":21,\"data\":{\"success\":true,\"message\":\"\",\"response\":\"ok\"}}",
                received.get(received.size() - 1));
        // The multipart body must carry the field name from the options, the audio/mpeg type and
        // the file's bytes.
        assertTrue(body.toString(), body.toString().contains("name=\"voice\""));
        assertTrue(body.toString().contains("Content-Type: audio/mpeg"));
        assertTrue(body.toString().contains("voice-bytes"));
    }

    @Test
    public void uploadRejectsOtherUrlsAndReportsRefusedConnection() throws Exception {
        call("setListener", "{}");
        writeAudio("voice-bytes");
        // A URL that is not http or https is refused at once, before any event.
        call("upload", "{\"url\":\"ftp://127.0.0.1/up\"}");
        assertEquals(error("invalid url"), answers.get(0));

        int port;
        // Binding a socket and then closing it gives a port with nothing listening, so the
        // connection is refused and reported as event 21 with success false.
        try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = closed.getLocalPort();
        }
        call("upload", "{\"url\":\"http://127.0.0.1:" + port + "/up\"}");
        awaitEvent21();
        List<String> received = events(false);
        assertTrue(received.toString(), received.get(received.size() - 1).startsWith("{\"event\":21,\"data\":{\"success\":false"));
    }

    @Test
    public void recordAudioHandsTheFileOnDoneAndNullOnCancel() throws Exception {
        List<File> files = new ArrayList<>();
        // recordAudio is the host's native entry point; Done hands over the file, and Cancel hands
        // null and deletes the file.
        recorder.recordAudio(host, files::add);
        writeAudio("kept");
        click(R.id.btn_done);
        recorder.recordAudio(host, files::add);
        writeAudio("cancelled");
        click(R.id.btn_cancel);
        // Both recordings use the same path, so after the cancel the file is gone.
        assertEquals(Arrays.asList(audio, null), files);
        assertFalse(audio.exists());
    }

    /** Stands for a microphone that is busy: prepare fails. */
    @Implements(MediaRecorder.class)
    public static class FailingMediaRecorder extends ShadowMediaRecorder {
        /**
         * Recorder.start catches this exception, releases the recorder and returns the exception's
         * text.
         */
        @Implementation
        @Override
        protected void prepare() {
            throw new IllegalStateException("busy");
        }
    }

    @Test
    @Config(shadows = FailingMediaRecorder.class)
    public void recordAudioHandsNullWhenTheRecorderFailsToStart() throws Exception {
        List<File> files = new ArrayList<>();
        recorder.recordAudio(host, files::add);
        // recordAudio hands null when the recorder fails, and startRecord answers the exception's
        // text (class name, colon, message) with no popup.
        call("startRecord", "{\"maxDuration\":5}");
        assertEquals(Collections.singletonList(null), files);
        assertEquals(error("java.lang.IllegalStateException: busy"), answers.get(0));
        assertNull(popup());
    }
}
