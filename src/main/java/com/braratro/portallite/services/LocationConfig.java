package com.braratro.portallite.services;

public class LocationConfig {

    /**
     * Milliseconds, unlike the second-based intervals below; passed directly to
     * setFastestInterval.
     */
    public static final long FASTEST_INTERVAL = 1000;
    public static final int DEFAULT_UPDATE_SHORT_INTERVAL = 1; // seconds
    public static final int DEFAULT_UPDATE_LONG_INTERVAL = 10; // seconds
    public static final long ALARM_REQUEST_COUNT = 5;          // times
    public static final long ALARM_ACCURACY = 300;             // meters

}
