package com.braratro.portallite.data.database;

/**
 * <p>
 * Listener for the outcome of queries
 * </p>
 */
public interface OnQueryCompleteListener {

    /**
     * Operation codes passed to both callbacks. The values are distinct so one listener can tell
     * operations apart.
     */
    int TYPE_INSERT = 0;
    int TYPE_DELETE = 1;
    int TYPE_UPDATE = 2;
    int TYPE_QUERY = 3;

    // query of the given type completed
    void OnQueryCompleted(int type);

    // query of the given type failed
    void OnQueryFailed(int type);
}
