/*
 * Request codes, each distinct, for matching picker and capture results to their request.
 */
package com.briderel.common.imagechooser.api;

public interface ChooserType {

    public int REQUEST_PICK_PICTURE = 291;
    public int REQUEST_CAPTURE_VIDEO = 292;
    public int REQUEST_CAPTURE_PICTURE = 294;
    public int REQUEST_PICK_VIDEO = 295;
    public int REQUEST_PICK_PICTURE_OR_VIDEO = 300;
    public int REQUEST_PICK_FILE = 500;
}
