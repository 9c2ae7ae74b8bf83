/*
 * Gives a Button the same font lookup as CustomFontTextView by calling that class's shared static
 * helper right after the Button is built.
 */
package ata.common.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * A Button in the font that its font_name attribute names, as CustomFontTextView.
 */
public class CustomFontButton extends Button {

    public CustomFontButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        CustomFontTextView.setCustomFont(this, context, attrs);
    }
}
