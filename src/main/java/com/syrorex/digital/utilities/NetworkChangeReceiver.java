package com.syrorex.digital.utilities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.syrorex.digital.R;

import broadcast.LocalBroadcasts;
import network.NetworkChecker;

// Turns each connectivity change into the app's internet-status broadcast
public class NetworkChangeReceiver extends BroadcastReceiver {

    private final NetworkChecker networkChecker = new NetworkChecker();

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent status = new Intent(context.getString(R.string.keySendInternetStatus));
        status.putExtra("isConnected", networkChecker.isOnline(context));
        LocalBroadcasts.getInstance(context).sendBroadcast(status);
    }
}
