package com.kwad.sdk.core.callback;

/**
 * Stand-in for the ad SDK's callback interface.
 */
public interface ActionCallback {
    void onStart();

    void onStop();
}
