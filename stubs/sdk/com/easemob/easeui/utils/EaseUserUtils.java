/*
 * Stand-in for the Easemob UI kit (not served by any registry). It fetches nothing: the view shows
 * the default avatar and keeps the requested URL as its tag, as image loaders do.
 */
package com.easemob.easeui.utils;

import android.content.Context;
import android.widget.ImageView;

public class EaseUserUtils {

    public static void setUserAvatar(Context context, ImageView imageView, String avatarUrl, int defaultResId) {
        imageView.setImageResource(defaultResId);
        imageView.setTag(avatarUrl);
    }
}
