// Stand-in for the Adjust SDK's event: its token and callback id.
package com.adjust.sdk;

public class AdjustEvent {
    final String eventToken;
    String callbackId;

    public AdjustEvent(String eventToken) {
        this.eventToken = eventToken;
    }

    public void setCallbackId(String callbackId) {
        this.callbackId = callbackId;
    }
}
