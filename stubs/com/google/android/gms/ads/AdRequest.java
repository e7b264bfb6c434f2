/*
 * Carries no ad settings, unlike the SDK's request.
 */
package com.google.android.gms.ads;

/**
 * Stand-in for the ad SDK's request: no ad service is rebuilt here, so it carries nothing.
 */
public class AdRequest {
    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
