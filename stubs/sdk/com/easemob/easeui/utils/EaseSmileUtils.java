/*
 * Stand-in for the Easemob UI kit (not served by any registry): bracketed smiley codes such as
 * "[:)]" become image spans of one placeholder drawable.
 */
package com.easemob.easeui.utils;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EaseSmileUtils {
    private static final Pattern SMILEY = Pattern.compile("\\[[^\\[\\]\\s]{2,3}\\]");

    public static Spannable getSmiledText(Context context, CharSequence text) {
        Spannable spannable = new SpannableString(text == null ? "" : text);
        int size = (int) (18 * context.getResources().getDisplayMetrics().density);
        Matcher matcher = SMILEY.matcher(spannable);
        while (matcher.find()) {
            Drawable smiley = new ColorDrawable(Color.rgb(0xFF, 0xC1, 0x07));
            smiley.setBounds(0, 0, size, size);
            spannable.setSpan(new ImageSpan(smiley), matcher.start(), matcher.end(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return spannable;
    }
}
