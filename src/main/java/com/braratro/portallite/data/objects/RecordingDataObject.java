/*
 * Holds audio recording settings: two boolean flags that start false and an int default time that
 * starts at 0. A freshly built object therefore reads as recording not allowed and Wi-Fi-only sync
 * off.
 */
package com.braratro.portallite.data.objects;

public class RecordingDataObject {

    private boolean allowAudioRecording = false;

    public boolean isAudioSyncWifiOnly() {
        return audioSyncWifiOnly;
    }

    public void setAudioSyncWifiOnly(boolean audioSyncWifiOnly) {
        this.audioSyncWifiOnly = audioSyncWifiOnly;
    }

    private boolean audioSyncWifiOnly = false;

    public boolean isAllowAudioRecording() {
        return allowAudioRecording;
    }

    public void setAllowAudioRecording(boolean allowAudioRecording) {
        this.allowAudioRecording = allowAudioRecording;
    }

    public int getDefaultTime() {
        return defaultTime;
    }

    public void setDefaultTime(int defaultTime) {
        this.defaultTime = defaultTime;
    }

    private int defaultTime;


}
