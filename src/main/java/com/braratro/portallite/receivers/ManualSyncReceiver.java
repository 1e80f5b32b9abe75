/*
 * Broadcast receiver whose onReceive is empty, so broadcasts it gets have no effect.
 */
package com.braratro.portallite.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ManualSyncReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

    }
}
