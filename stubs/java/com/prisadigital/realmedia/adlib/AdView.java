/*
 * Stand-in for the ad library's banner view, which can't be had here: a plain placeholder banner
 * that names its ad key.
 */
package com.prisadigital.realmedia.adlib;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

public class AdView extends TextView {

    /**
     * type is ignored; every banner looks the same.
     */
    public AdView(Context context, int type, String adKey) {
        super(context);
        setText("Ad " + adKey);
        setGravity(Gravity.CENTER);
        setBackgroundColor(Color.rgb(0xFF, 0xD5, 0x4F));
        setTextColor(Color.BLACK);
    }
}
