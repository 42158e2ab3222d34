/*
 * Stand-in for the Wi-Fi Direct group library (Wroup, not served here): its receiver of the Wi-Fi P2P
 * broadcasts. The stand-in's service learns all it needs from WifiP2pManager's callbacks, so it ignores them.
 */
package com.abemart.wroup.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class WiFiDirectBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
