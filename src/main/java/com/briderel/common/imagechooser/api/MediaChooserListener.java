/*
 * Combines image and video callbacks; both declare the same onError.
 */
package com.briderel.common.imagechooser.api;

public interface MediaChooserListener extends ImageChooserListener, VideoChooserListener {

}
