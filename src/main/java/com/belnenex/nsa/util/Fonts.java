package com.belnenex.nsa.util;

import android.content.Context;
import android.graphics.Typeface;

/**
 * Simple util for retrieving different font values.
 */

public class Fonts {
    private final Context context;

    public Fonts(Context context) {
        this.context = context;
    }

    /**
     * Returns the bold typeface created from assets.
     * @return  Bold typeface from assets.
     */
    public Typeface fontBold() {
        return Typeface.createFromAsset(context.getAssets(), "fonts/nunito-sans-bold-normal.ttf");
    }
    public String fontPathBold() {
        return "fonts/nunito-sans-bold-normal.ttf";
    }

    /**
     * Returns the light typeface created from assets.
     * @return  Light typeface from assets.
     */
    public Typeface fontLight() {
        return Typeface.createFromAsset(context.getAssets(), "fonts/nunito-sans-light-normal.ttf");
    }
    public String fontPathLight() {
        return "fonts/nunito-sans-light-normal.ttf";
    }

    /**
     * Returns the medium typeface created from assets.
     * @return  Medium typeface from assets.
     */
    public Typeface fontMedium() {
        return Typeface.createFromAsset(context.getAssets(), "fonts/nunito-sans-medium-normal.ttf");
    }
    public String fontPathMedium() {
        return "fonts/nunito-sans-medium-normal.ttf";
    }

    /**
     * Returns the regular typeface created from assets.
     * @return  Regular typeface from assets.
     */
    public Typeface fontRegular() {
        return Typeface.createFromAsset(context.getAssets(), "fonts/nunito-sans-regular-normal.ttf");
    }
    public String fontPathRegular() {
        return "fonts/nunito-sans-regular-normal.ttf";
    }

    /**
     * Returns the Cera regular typeface created from assets.
     * @return  Cera regular typeface from assets.
     */
    public Typeface ceraRegular() {
        return Typeface.createFromAsset(context.getAssets(), "fonts/Cera GR Regular.otf");
    }

    public Typeface ceraMedium() {
        return Typeface.createFromAsset(context.getAssets(), "fonts/Cera GR Medium.otf");
    }

    public Typeface ceraBold() {
        return Typeface.createFromAsset(context.getAssets(), "fonts/Cera GR Bold.otf");
    }

}
