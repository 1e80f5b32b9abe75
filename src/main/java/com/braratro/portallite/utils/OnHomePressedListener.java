package com.braratro.portallite.utils;

/**
 * Handle the Press of 'Home' button
 */
public interface OnHomePressedListener {
    /**
     * Called on a short press of Home.
     */
    public void onHomePressed();

    /**
     * Called on a long press of Home.
     */
    public void onHomeLongPressed();
}
