/*
 * Static helpers for the service and the screens: tolerant number parsing with a fallback value,
 * URL query encoding, a press-dim effect for buttons, closing the soft keyboard and opening a
 * link.
 */
package com.ellator.ctitogo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Static helpers shared by the service and the screens.
 */
public class AppUtil {
    public static long GetCurrTime() {
        return System.currentTimeMillis();
    }

    /**
     * Whitespace is trimmed first, so " 42 " gives 42; null or text that is not a decimal int,
     * such as "4.2" or "3000000000", returns defVal instead of throwing.
     */
    public static int StrToInt(String str, int defVal) {
        try {
            return Integer.parseInt(str.trim());
        } catch (NullPointerException | NumberFormatException e) {
            return defVal;
        }
    }

    /**
     * Same rules as StrToInt over the long range: null or unparsable text returns defVal.
     */
    public static long StrToLong(String str, long defVal) {
        try {
            return Long.parseLong(str.trim());
        } catch (NullPointerException | NumberFormatException e) {
            return defVal;
        }
    }

    /**
     * Encodes for a form-encoded query value, so a space becomes + and & becomes %26; null gives
     * an empty string, as does the encoding failure path.
     */
    public static String EncUrlParam(String param) {
        if (param == null) return "";
        try {
            return URLEncoder.encode(param, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return "";
        }
    }

    /**
     * Dims the button while the finger is down.
     */
    public static void ShowBtnClickEffect(View v, MotionEvent event) {
        // Only press, release and cancel change the alpha; ACTION_MOVE leaves it, so the button
        // stays dimmed while the finger slides.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                v.setAlpha(0.5f);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                v.setAlpha(1.0f);
                break;
        }
    }

    public static void SoftKeyboardClose(Activity activity) {
        if (activity == null) return;
        View view = activity.getCurrentFocus();
        // Without a focused view there is no window token to hide the keyboard from, so nothing
        // happens.
        if (view == null) return;
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public static void OpenUrlInBrowser(Context context, String url) {
        // Uri.parse does not check the url; if no app handles ACTION_VIEW for it, startActivity
        // throws ActivityNotFoundException.
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }
}
