/*
 * Custom tab with a title, an underline and an optional play icon, set up from the Tab styleable
 * attributes. The constructor inflates widget_tab and applies the text, text size and icon.
 * setEnabled then switches the underline and title color, and onClick only enables the tab.
 */
package ata.crayfish.casino.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import ata.common.widget.CustomFontTextView;

import itembox.crayfish.x.R;

public class TabButton extends LinearLayout {

    private View underline;
    private CustomFontTextView button;
    private ImageView play;

    public TabButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        // In the layout editor nothing is inflated, so the child fields stay null and setText or
        // setEnabled would fail there.
        if (!isInEditMode()) {
            TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.Tab, 0, 0);
            try {
                LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View layout = inflater.inflate(R.layout.widget_tab, this);

                this.underline = layout.findViewById(R.id.tab_underline);
                this.button = (CustomFontTextView)layout.findViewById(R.id.btn_title);
                this.play = (ImageView)layout.findViewById(R.id.iv_play);

                // attribute indices: 0 = play icon, 1 = text size, 2 = text
                this.button.setText(a.getString(2));
                // The attribute arrives in pixels and is applied with COMPLEX_UNIT_PX so it is not
                // scaled twice; without the attribute, 16sp is converted to pixels for the current
                // display and truncated to an int.
                this.button.setTextSize(TypedValue.COMPLEX_UNIT_PX, a.getDimensionPixelSize(1,
                        (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 16, context.getResources().getDisplayMetrics())));

                if(a.getBoolean(0, false)){
                    play.setVisibility(VISIBLE);
                }
            }
            finally {
                // Recycled in finally so the TypedArray is released even if inflation throws.
                a.recycle();
            }
        }
    }

    public void setText(String title) {
        this.button.setText(title);
    }

    public void setText(int resId) {
        this.button.setText(resId);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);

        // An enabled tab hides its underline and uses the tab_enabled color; a disabled one shows
        // the underline in the tab_disabled color.
        this.underline.setVisibility(enabled ? GONE : VISIBLE);
        this.button.setTextColor(enabled ? getResources().getColor(R.color.tab_enabled) : getResources().getColor(R.color.tab_disabled));
    }

    public void onClick() {
        this.setEnabled(true);
    }
}
