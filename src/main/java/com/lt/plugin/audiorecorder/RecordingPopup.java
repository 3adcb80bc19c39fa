/*
 * Shows a recording timer and an amplitude level meter in a popup, and on dismissal tells its
 * callback whether the recording was canceled. A tap on Done marks the recording kept, and a tap
 * on Cancel marks it canceled, before the popup dismisses itself.
 */
package com.lt.plugin.audiorecorder;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import recorderui.BasePopup;
import recorderui.R;

class RecordingPopup extends BasePopup implements View.OnClickListener, PopupWindow.OnDismissListener {

    public interface PopupDismissCallback {
        void onDismissed(boolean canceled);
    }

    private final TextView timeText;
    private final ImageView progressImage;
    private PopupDismissCallback dismissCallback;
    /**
     * Starts true, so a dismissal before any button tap reports canceled; it is never reset, so a
     * later dismissal repeats the last tap's value.
     */
    private boolean canceled = true;

    RecordingPopup(Context context) {
        super(context);

        View contentView = LayoutInflater.from(context)
                .inflate(R.layout.popup_record_audio, null);
        setContentView(contentView);
        setOnDismissListener(this);
        setFocusable(false);
        setOutsideTouchable(false);

        contentView.setFocusable(true);
        contentView.findViewById(R.id.btn_cancel).setOnClickListener(this);
        contentView.findViewById(R.id.btn_done).setOnClickListener(this);

        progressImage = contentView.findViewById(android.R.id.progress);
        timeText = contentView.findViewById(android.R.id.text1);
    }

    void setAmplitude(int amplitude) {
        // Maps amplitude to a drawable level as 3000 + amplitude * 60; for example, 50 gives 6000
        // and 0 gives 3000.
        progressImage.getDrawable().setLevel(3000 + amplitude * 6000 / 100);
    }

    void setDismissCallback(PopupDismissCallback callback) {
        this.dismissCallback = callback;
    }

    /**
     * Formats seconds as mm:ss with both parts padded to two digits; 125 gives 02:05, and 100
     * minutes or more shows three minute digits.
     */
    void setDuration(long durationSeconds) {
        final long minute = durationSeconds / 60;
        final long second = durationSeconds % 60;
        timeText.setText((minute < 10 ? ("0" + minute) : minute)
                + ":" + (second < 10 ? ("0" + second) : second));
    }

    @Override
    public void onClick(View v) {
        // Any button other than Done, which here is Cancel, marks the recording canceled.
        canceled = v.getId() != R.id.btn_done;
        dismiss();
    }

    @Override
    public void onDismiss() {
        if (dismissCallback != null) dismissCallback.onDismissed(canceled);
    }

}
