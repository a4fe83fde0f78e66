/*
 * Supplies an ActionCallback whose start and stop hooks ignore every call.
 */
package com.kwad.sdk.core.callback;

public class NoOpCallback implements ActionCallback {

    @Override
    public void onStart() {
        //do nothing
    }

    @Override
    public void onStop() {
        //do nothing
    }
}
