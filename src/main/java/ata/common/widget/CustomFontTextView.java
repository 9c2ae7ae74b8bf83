/*
 * Only the constructor that takes XML attributes reads font_name. It passes the attribute to a
 * static helper, which CustomFontButton also calls. The helper fetches the typeface from the
 * application's cache and applies it.
 */
package ata.common.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import ata.crayfish.CrayfishApplication;
import ata.crayfish.R;

/**
 * A TextView in the font that its font_name attribute names, a file under assets/fonts. Without
 * the attribute it keeps the default typeface.
 */
public class CustomFontTextView extends TextView {

    /**
     * Built from code there is no attribute set, so the default typeface stays.
     */
    public CustomFontTextView(Context context) {
        super(context);
    }

    public CustomFontTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setCustomFont(this, context, attrs);
    }

    /**
     * Shared with CustomFontButton. Fonts come from the application's cache, so each file is
     * loaded once.
     */
    static void setCustomFont(TextView view, Context context, AttributeSet attrs) {
        // The layout editor's preview returns here, so it never reaches CrayfishApplication's
        // cache.
        if (view.isInEditMode()) return;

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CustomFontTextView);
        String fontName = a.getString(R.styleable.CustomFontTextView_font_name);
        // The TypedArray is recycled as soon as the string is read. A missing attribute gives
        // null, which leaves the typeface alone.
        a.recycle();
        if (fontName == null) return;

        Typeface typeface = CrayfishApplication.sharedApplication.typefaceCache.getTypeface(context.getAssets(), fontName);
        // A null typeface from the cache also leaves the default in place.
        if (typeface != null) view.setTypeface(typeface);
    }
}
