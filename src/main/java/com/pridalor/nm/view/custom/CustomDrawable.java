package com.pridalor.nm.view.custom;

import android.graphics.drawable.GradientDrawable;

/** A rounded rectangle of one colour with the given corner radius and size (px). */
public class CustomDrawable extends GradientDrawable {

    public CustomDrawable(int color, int cornerRadius, int width, int height) {
        setShape(GradientDrawable.RECTANGLE);
        setColor(color);
        setCornerRadius(cornerRadius);
        setSize(width, height);
    }
}
