/* Stand-in for the Wi-Fi Direct group library (Wroup, not served here). */
package com.abemart.wroup.common.listeners;

import com.abemart.wroup.common.messages.MessageWrapper;

public interface DataReceivedListener {
    void onDataReceived(MessageWrapper messageWrapper);
}
