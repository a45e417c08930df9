package net.mivatix.chesslight.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

// Receives Google Play's broadcast that the purchases were updated, and tells its listener
public class IabBroadcastReceiver extends BroadcastReceiver {
    public interface IabBroadcastListener {
        void receivedBroadcast();
    }

    private final IabBroadcastListener mListener;

    public IabBroadcastReceiver(IabBroadcastListener listener) {
        mListener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        mListener.receivedBroadcast();
    }
}
