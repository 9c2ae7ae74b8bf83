/*
 * Tooltip bubble whose text and arrow position come from the android:text and android:gravity
 * attributes, and which can show itself and fade out after a delay. The constructor inflates
 * widget_tooltip and makes only the arrow matching the position visible. showWithTimeout makes the
 * view visible and schedules ViewUtils.fadeOutPopup, then runs an optional dismiss action.
 */
package ata.crayfish.casino.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ata.crayfish.casino.utility.ViewUtils;

import itembox.crayfish.x.R;

public class TooltipView extends RelativeLayout {
    /**
     * Arrow positions are read from android:gravity; ARROW_NONE, or any value outside 1 to 6,
     * leaves all six arrows hidden.
     */
    public static final int ARROW_NONE = 0;
    public static final int TOP_LEFT = 1;
    public static final int TOP_MIDDLE = 2;
    public static final int TOP_RIGHT = 3;
    public static final int BOTTOM_LEFT = 4;
    public static final int BOTTOM_MIDDLE = 5;
    public static final int BOTTOM_RIGHT = 6;

    private TextView textView;
    private ImageView topLeft;
    private ImageView topMiddle;
    private ImageView topRight;
    private ImageView bottomLeft;
    private ImageView bottomMiddle;
    private ImageView bottomRight;

    public TooltipView(Context context, AttributeSet attrs) {
        super(context, attrs);

        if(!isInEditMode()) {
            LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            inflater.inflate(R.layout.widget_tooltip, this, true);

            textView = (TextView)findViewById(R.id.tv_tooltip_text);
            topLeft = (ImageView)findViewById(R.id.iv_arrow_top_left);
            topMiddle = (ImageView)findViewById(R.id.iv_arrow_top_middle);
            topRight = (ImageView)findViewById(R.id.iv_arrow_top_right);
            bottomLeft = (ImageView)findViewById(R.id.iv_arrow_bottom_left);
            bottomMiddle = (ImageView)findViewById(R.id.iv_arrow_bottom_middle);
            bottomRight = (ImageView)findViewById(R.id.iv_arrow_bottom_right);

            TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.TooltipView, 0, 0);

            try {
                textView.setText(a.getString(R.styleable.TooltipView_android_text));
                // Without a gravity attribute, the arrow defaults to top left.
                int arrowPosition = a.getInt(R.styleable.TooltipView_android_gravity, TOP_LEFT);
                topLeft.setVisibility(arrowPosition == TOP_LEFT ? VISIBLE : GONE);
                topMiddle.setVisibility(arrowPosition == TOP_MIDDLE ? VISIBLE : GONE);
                topRight.setVisibility(arrowPosition == TOP_RIGHT ? VISIBLE : GONE);
                bottomLeft.setVisibility(arrowPosition == BOTTOM_LEFT ? VISIBLE : GONE);
                bottomMiddle.setVisibility(arrowPosition == BOTTOM_MIDDLE ? VISIBLE : GONE);
                bottomRight.setVisibility(arrowPosition == BOTTOM_RIGHT ? VISIBLE : GONE);
            }
            finally {
                a.recycle();
            }
        }
    }

    /**
     * Both short overloads use the tooltip_timeout integer resource as the delay in milliseconds.
     */
    public void showWithTimeout() {
        showWithTimeout(getResources().getInteger(R.integer.tooltip_timeout), null);
    }

    public void showWithTimeout(Runnable onDismiss) {
        showWithTimeout(getResources().getInteger(R.integer.tooltip_timeout), onDismiss);
    }

    public void showWithTimeout(int delay, final Runnable onDismiss) {
        // A tooltip that is already showing keeps its first timer, so repeated calls do not stack
        // dismissals.
        if (this.getVisibility() == VISIBLE) {
            return;
        }
        this.setVisibility(VISIBLE);
        // new Handler() binds to the calling thread's Looper, so this must be called from a thread
        // that has one, such as the UI thread.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // onDismiss runs only when fadeOutPopup returns true.
                if (ViewUtils.fadeOutPopup(TooltipView.this)) {
                    if (onDismiss != null) {
                        onDismiss.run();
                    }
                }
            }
        }, delay);
    }
}
