package com.pridalor.nm.view.custom;

import android.graphics.Color;

/** Shades of one colour. */
public class CustomColor {
    private final int color;

    private CustomColor(int color) {
        this.color = color;
    }

    public static CustomColor make(int color) {
        return new CustomColor(color);
    }

    /** 20% darker. */
    public int getDarkColor() {
        return blend(Color.BLACK, 0.2f);
    }

    /** 20% towards white. */
    public int getLightColor() {
        return blend(Color.WHITE, 0.2f);
    }

    /** 90% towards white. */
    public int getWhiteColor() {
        return blend(Color.WHITE, 0.9f);
    }

    private int blend(int target, float amount) {
        int r = Math.round(Color.red(color) + (Color.red(target) - Color.red(color)) * amount);
        int g = Math.round(Color.green(color) + (Color.green(target) - Color.green(color)) * amount);
        int b = Math.round(Color.blue(color) + (Color.blue(target) - Color.blue(color)) * amount);
        return Color.argb(Color.alpha(color), r, g, b);
    }
}
