// Stand-in for HBRecorder's HBRecorderCodecInfo: no video or audio encoder is available here.
package com.hbisoft.hbrecorder;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Every query answers as if no encoder exists (false, null, empty or 0), whereas the library asks
 * the device's codecs.
 */
public class HBRecorderCodecInfo {

    public boolean isMimeTypeSupported(String mimeType) {
        return false;
    }

    public String getDefaultVideoEncoderName(String mimeType) {
        return null;
    }

    public boolean isSizeAndFramerateSupported(int width, int height, int fps, String mimeType, int orientation) {
        return false;
    }

    public boolean isSizeSupported(int width, int height, String mimeType) {
        return false;
    }

    public String getDefaultVideoFormat() {
        return null;
    }

    public HashMap<String, String> getSupportedVideoMimeTypes() {
        return new HashMap<>();
    }

    public HashMap<String, String> getSupportedAudioMimeTypes() {
        return new HashMap<>();
    }

    public ArrayList<String> getSupportedVideoFormats() {
        return new ArrayList<>();
    }

    public double getMaxSupportedFrameRate(int width, int height, String mimeType) {
        return 0;
    }

    public int getMaxSupportedBitrate(String mimeType) {
        return 0;
    }
}
