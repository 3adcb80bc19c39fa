package example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;

import com.lt.plugin.agreement.Agreement;
import com.lt.plugin.audiorecorder.AudioRecorder;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Map;

import core.JsCallback;
import core.PluginActivity;
import core.PluginHelper;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Does the part of the host app, which is not served: under Robolectric it starts a PluginActivity
 * with the manifest's permissions granted, creates each plug-in once, shows the consent dialog when
 * consent is not stored, then runs the calls file (-Dcalls=FILE, by default calls.txt beside this
 * class) and prints every answer. A line is "plugin method json" or "wait seconds".
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {

    @Test
    public void run() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication())
                .grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.INTERNET);
        PluginActivity host = Robolectric.buildActivity(PluginActivity.class).setup().get();
        Agreement agreement = new Agreement();
        AudioRecorder audioRecorder = new AudioRecorder();
        Map<String, Object> plugins = Map.of("agreement", agreement, "audiorecorder", audioRecorder);

        if (!PluginHelper.isAgreed(host)) {
            System.out.println("showAgreement: the consent dialog is shown");
            agreement.showAgreement(host, agreed -> {
                System.out.println("showAgreement -> " + agreed);
                agreement.onAgreeResult(agreed);
            });
        }
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls", "src/test/java/example/calls.txt")))) {
            String[] parts = line.trim().split("\\s+", 3);
            if (parts[0].isEmpty() || parts[0].startsWith("#")) continue;
            if (parts[0].equals("wait")) {
                waitFor(Double.parseDouble(parts[1]));
            } else if (parts[1].equals("recordAudio")) {
                audioRecorder.recordAudio(host, file -> System.out.println(line + " -> " + file));
            } else {
                Object plugin = plugins.get(parts[0]);
                JsCallback callback = (answer, keepAlive) ->
                        System.out.println(line + " -> " + answer + (keepAlive ? " (keep-alive)" : ""));
                plugin.getClass().getMethod(parts[1], JSONObject.class, PluginActivity.class, JsCallback.class)
                        .invoke(plugin, new JSONObject(parts.length > 2 ? parts[2] : "{}"), host, callback);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Lets the time pass on the app's clock and in real time while the main looper runs. */
    private static void waitFor(double seconds) throws InterruptedException {
        for (long left = (long) (seconds * 1000); left > 0; left -= 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(100, left)));
            Thread.sleep(Math.min(100, left));
        }
    }
}
