/* Stand-in for the Wi-Fi Direct group library (Wroup, not served here): hands out its broadcast receiver. */
package com.abemart.wroup.common;

import android.content.Context;

public class WiFiP2PInstance {
    private static WiFiP2PInstance instance;

    private final WiFiDirectBroadcastReceiver broadcastReceiver = new WiFiDirectBroadcastReceiver();

    public static synchronized WiFiP2PInstance getInstance(Context context) {
        if (instance == null) instance = new WiFiP2PInstance();
        return instance;
    }

    public WiFiDirectBroadcastReceiver getBroadcastReceiver() {
        return broadcastReceiver;
    }
}
