// Stand-in for the host app's SDK, which is not served anywhere: what the host calls natively to
// record audio; the callback gets the recorded file, or null when there is none.
package com.lt.plugin;

import android.app.Activity;

import java.io.File;

import core.ResultCallback;

public interface IAudioRecorder {
    void recordAudio(Activity context, ResultCallback<File> listener);
}
