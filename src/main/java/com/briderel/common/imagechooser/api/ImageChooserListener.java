package com.briderel.common.imagechooser.api;

/**
 * Receives the result of the image picker
 */
public interface ImageChooserListener {

    void onImageChosen(ChosenImage image);

    /**
     * Reports a failed pick as a text reason.
     */
    void onError(String reason);
}
