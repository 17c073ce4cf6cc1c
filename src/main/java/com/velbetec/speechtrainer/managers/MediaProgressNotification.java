/*
 * Callbacks for a playing video that is nearing its end or has finished.
 */
package com.velbetec.speechtrainer.managers;

public interface MediaProgressNotification {
    void onVideoAboutToEnd ();
    void onVideoEnded ();
}
