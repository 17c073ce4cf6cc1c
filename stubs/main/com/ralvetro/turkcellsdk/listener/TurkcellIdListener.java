// Stand-in for the Turkcell SDK's TurkcellIdListener: what a Turkcell ID dialog reports (its page
// failed to load, or the user closed it).
package com.ralvetro.turkcellsdk.listener;

public interface TurkcellIdListener {
    void error(String description);

    void cancel();
}
