package com.briderel.common.imagechooser.api;

/**
 * A chosen video, as its listener receives it.
 */
public class ChosenVideo {
}
