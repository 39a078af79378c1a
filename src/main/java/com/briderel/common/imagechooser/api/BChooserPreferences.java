/*
 * Persists one folder name in an app-private shared-preferences file, so the value outlives the
 * process and every instance built from any Context reads the same store.
 */
package com.briderel.common.imagechooser.api;

import android.content.Context;
import android.content.SharedPreferences;

public class BChooserPreferences {
    private static final String FILE = "b_chooser_prefs";
    private static final String FOLDER_NAME = "folder_name";
    private SharedPreferences preferences;

    public BChooserPreferences(Context context) {
        preferences = context.getSharedPreferences(FILE, Context.MODE_PRIVATE );
    }

    public void setFolderName(String folderName) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(FOLDER_NAME, folderName);
        // commit writes synchronously on the calling thread; its success flag is ignored.
        editor.commit();
    }

    public String getFolderName() {
        // Falls back to "bichooser" until a name has been saved.
        return preferences.getString(FOLDER_NAME, "bichooser");
    }
}
