/*
 * Answers a system broadcast by checking connectivity with NetworkChecker and re-sending the
 * result in-process through LocalBroadcastManager, under the action held in the
 * keySendInternetStatus string resource.
 */
package com.syrorex.digital.utilities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.syrorex.digital.R;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import network.NetworkChecker;

// Turns each connectivity change into the app's internet-status broadcast
public class NetworkChangeReceiver extends BroadcastReceiver {

    private final NetworkChecker networkChecker = new NetworkChecker();

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent status = new Intent(context.getString(R.string.keySendInternetStatus));
        // The boolean is false both when there is no active network and when that network is not
        // connected.
        status.putExtra("isConnected", networkChecker.isOnline(context));
        LocalBroadcastManager.getInstance(context).sendBroadcast(status);
    }
}
