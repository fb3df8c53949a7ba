// Stand-in for HBRecorder's HBRecorderListener: screen-recording callbacks.
package com.hbisoft.hbrecorder;

public interface HBRecorderListener {
    void HBRecorderOnStart();

    void HBRecorderOnComplete();

    void HBRecorderOnError(int errorCode, String reason);

    void HBRecorderOnPause();

    void HBRecorderOnResume();
}
