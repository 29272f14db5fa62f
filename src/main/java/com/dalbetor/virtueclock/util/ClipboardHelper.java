/*
 * Copies a string to the system clipboard. Below Honeycomb it uses the older text
 * ClipboardManager; otherwise it uses a plain-text ClipData with the label "Copied Text" set as
 * the primary clip.
 */
package com.dalbetor.virtueclock.util;

import android.content.ClipData;
import android.content.Context;
import android.os.Build;

public class ClipboardHelper {
    public static void copyText(Context context, String input) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            android.text.ClipboardManager clipboard = (android.text.ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            clipboard.setText(input);
        } else {
            android.content.ClipboardManager clipboard = (android.content.ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText("Copied Text", input);
            clipboard.setPrimaryClip(clip);
        }
    }
}
