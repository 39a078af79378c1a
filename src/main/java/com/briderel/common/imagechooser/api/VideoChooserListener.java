/*
 * Callback for a chosen video or a failure reason.
 */
package com.briderel.common.imagechooser.api;

public interface VideoChooserListener {

    void onVideoChosen(ChosenVideo video);

    void onError(String reason);
}
