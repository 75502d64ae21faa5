/*
 * Plain stand-in for the Adjust SDK (an ad-attribution service, not served here).
 */
package com.adjust.sdk;

public class AdjustAttribution {
    public String trackerName;
    public String network;
    public String campaign;

    @Override
    public String toString() {
        return "tracker " + trackerName + ", network " + network + ", campaign " + campaign;
    }
}
