/*
 * One entry of the info list: a type that picks its icon and row tint, an id used by
 * InfoList.GetInfo, flags, head and text, and the time set by InfoList.AddInfo. Null head or text
 * are read as empty strings.
 */
package com.ellator.ctitogo.ui.main;

import android.graphics.Color;

import com.ellator.ctitogo.R;

public class InfoItem {
    public int id = 0;
    public int type = 0;
    public int flags = 0;
    public String head = null;
    public String text = null;
    public long time = 0;
    public Object obj = null;

    //--------------------------------------------------------------------------
    public void SetInfo(int _type, int _id, String _head, String _text) {
        type = _type;
        id = _id;
        head = _head;
        text = _text;
    }

    //--------------------------------------------------------------------------
    public String getHead() {
        return (head != null) ? head : "";
    }

    public String getText() {
        return (text != null) ? text : "";
    }

    /**
     * Error and warning both give red at alpha 40, hint gives yellow at alpha 20 and info gives
     * green at alpha 20; any other type yields 0, which InfoAdapter treats as no tint.
     */
    public int getBkGrColor() {
        int color = 0;
        switch (type) {
            case InfoList.INF_TYPE_ERROR:
                color = Color.argb(40, 255, 0, 0);
                break;
            case InfoList.INF_TYPE_WARNING:
                color = Color.argb(40, 255, 0, 0);
                break;
            case InfoList.INF_TYPE_HINT:
                color = Color.argb(20, 255, 255, 0);
                break;
            case InfoList.INF_TYPE_INFO:
                color = Color.argb(20, 0, 255, 0);
                break;
        }
        return color;
    }

    public int getTypeImg() {
        // Unknown types return resource id 0.
        int resId = 0;
        switch (type) {
            case InfoList.INF_TYPE_ERROR:
                resId = R.mipmap.infotype_error;
                break;
            case InfoList.INF_TYPE_WARNING:
                resId = R.mipmap.infotype_warning;
                break;
            case InfoList.INF_TYPE_HINT:
                resId = R.mipmap.infotype_hint;
                break;
            case InfoList.INF_TYPE_INFO:
                resId = R.mipmap.infotype_info;
                break;
        }
        return resId;
    }
}
