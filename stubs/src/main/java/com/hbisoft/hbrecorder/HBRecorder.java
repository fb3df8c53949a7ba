// Stand-in for HBRecorder: there is no screen-capture service here, so a recording never starts and its listener hears an error.
package com.hbisoft.hbrecorder;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class HBRecorder {

    private final Context context;
    private final HBRecorderListener listener;

    public HBRecorder(Context context, HBRecorderListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public void startScreenRecording(Intent data, int resultCode) {
        // Calls the error callback at once, on the caller's thread, and starts no capture service,
        // so HBRecorderOnStart and HBRecorderOnComplete never fire, unlike the library.
        listener.HBRecorderOnError(0, "Screen recording is not available (stand-in)");
    }

    public void stopScreenRecording() {
    }

    public boolean isBusyRecording() {
        return false;
    }

    public int getDefaultWidth() {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public int getDefaultHeight() {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    // Settings of a recording, which never happens here: accepted and ignored.

    public void enableCustomSettings() {
    }

    public void setNotificationSmallIconVector(int drawableId) {
    }

    public void setNotificationTitle(String title) {
    }

    public void setNotificationDescription(String description) {
    }

    public void setNotificationButtonText(String text) {
    }

    public void setVideoEncoder(String encoder) {
    }

    public void setVideoFrameRate(int frameRate) {
    }

    public void setVideoBitrate(int bitrate) {
    }

    public void isAudioEnabled(boolean enabled) {
    }

    public void setFileName(String fileName) {
    }

    public void setOutputUri(Uri uri) {
    }

    public void setOutputPath(String path) {
    }
}
