/*
 * Callback for a chosen file or a failure reason.
 */
package com.briderel.common.imagechooser.api;

public interface FileChooserListener {
    void onFileChosen(ChosenFile file);

    void onError(String reason);
}
