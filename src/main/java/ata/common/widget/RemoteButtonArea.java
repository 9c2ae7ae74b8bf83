/*
 * Turns this frame into an enlarged touch area for a target view named by the custom target
 * attribute. Each touch is rescaled from the frame's size to the target's size and passed to the
 * target's onTouchEvent.
 */
package ata.common.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import ata.crayfish.R;

public class RemoteButtonArea extends FrameLayout {

    // maps a touch to a hit area of another view (based on its size)
    public RemoteButtonArea(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RemoteButtonArea);
        final int targetID = a.getResourceId(R.styleable.RemoteButtonArea_target, 0);

        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Looked up on every touch, and only among this frame's own descendants.
                View target = findViewById(targetID);
                if (target == null) return false;
                // A hidden target leaves the touch unconsumed so it can go elsewhere.
                if (target.getVisibility() == View.INVISIBLE || target.getVisibility() == View.GONE) return false;

                // Frame 200 wide, target 50 wide: a touch at x=100 becomes x=25 in the target.
                float dx = event.getX() * target.getWidth() / getWidth();
                float dy = event.getY() * target.getHeight() / getHeight();

                // The event is changed in place before being handed on.
                event.setLocation(dx, dy);

                target.onTouchEvent(event);
                // Consumed whatever the target returned.
                return true;
            }
        });
    }
}
