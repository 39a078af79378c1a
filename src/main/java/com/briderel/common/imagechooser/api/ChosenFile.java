package com.briderel.common.imagechooser.api;

/**
 * A chosen file, as its listener receives it.
 */
public class ChosenFile {
}
