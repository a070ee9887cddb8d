package com.ixsanor.wordsoup;

import android.content.Context;
import android.graphics.Typeface;

/**
 * Singleton that loads the interface font, the asset named by R.string.interface_font, once and
 * hands the same Typeface to every menu.
 */
public class TypefaceSingleton
{
    private static TypefaceSingleton instance = null;

    private final Typeface font;

    private TypefaceSingleton(Context context)
    {
        // The font is read from the assets only once, when the instance is built.
        font = Typeface.createFromAsset(context.getAssets(), context.getString(R.string.interface_font));
    }

    /**
     * The method is synchronized so that two first calls cannot both load the font. Only the first
     * caller's context is used, and later ones are ignored.
     */
    public static synchronized TypefaceSingleton getInstance(Context context)
    {
        if (instance == null)
            instance = new TypefaceSingleton(context);
        return instance;
    }

    public Typeface getFont()
    {
        return font;
    }
}
