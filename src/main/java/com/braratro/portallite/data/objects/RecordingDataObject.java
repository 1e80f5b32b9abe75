package com.braratro.portallite.data.objects;

public class RecordingDataObject {

    private boolean allowAudioRecording = false;

    public boolean isAudioSynWifiOnly() {
        return audioSynWifiOnly;
    }

    public void setAudioSynWifiOnly(boolean audioSynWifiOnly) {
        this.audioSynWifiOnly = audioSynWifiOnly;
    }

    private boolean audioSynWifiOnly = false;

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
