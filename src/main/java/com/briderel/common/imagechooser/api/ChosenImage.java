package com.briderel.common.imagechooser.api;

/**
 * A chosen picture: its thumbnail's path and the file's extension, e.g. "jpg".
 */
public class ChosenImage {
    private final String fileThumbnail;
    private final String extension;

    public ChosenImage(String fileThumbnail, String extension) {
        this.fileThumbnail = fileThumbnail;
        this.extension = extension;
    }

    public String getFileThumbnail() {
        return fileThumbnail;
    }

    public String getExtension() {
        return extension;
    }
}
