/* Stand-in for the Wi-Fi Direct group library (Wroup, not served here): a failure, with WifiP2pManager's reason. */
package com.abemart.wroup.common;

public class WiFiP2PError {
    public final int reason;

    public WiFiP2PError(int reason) {
        this.reason = reason;
    }
}
