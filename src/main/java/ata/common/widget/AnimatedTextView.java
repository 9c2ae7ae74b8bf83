/*
 * Animates a numeric label by counting the displayed value toward a target balance. setLabel
 * cancels any pending step, records the target and starts countLabel from the previous target, or
 * from the target itself when instant. countLabel shows one intermediate value, then posts itself
 * with the given delay until the gap is zero, when it shows the exact target and clears the stored
 * runnable.
 */
package ata.common.widget;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;

import ata.core.util.Utility;

public class AnimatedTextView extends CustomFontTextView {
    private long lastBalance;

    private long newBalance;

    private Runnable runnable;

    public AnimatedTextView(Context context) {
        super(context);
        init();
    }

    public AnimatedTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public AnimatedTextView(Context context, AttributeSet attrs, long balance) {
        super(context, attrs);
        // Unlike the other constructors this skips init, so the first setLabel animates from the
        // given balance instead of from zero.
        newBalance = lastBalance = balance;

    }

    public void setLabel(long balance, int delayInMillis, String suffix) {
        setLabel(balance, delayInMillis, suffix, false);
    }

    public void setLabel(long balance, int delayInMillis, String suffix, boolean instant) {
        // kill a currently animating label with the old balance
        if (runnable != null) {
            Handler h = getHandler();
            if (h != null) h.removeCallbacks(runnable);
        }

        newBalance = balance;

        long startBalance = instant ? balance : lastBalance;
        // The next call starts from this target even if the current count is cut short midway.
        lastBalance = newBalance;
        countLabel(startBalance, delayInMillis, suffix);
    }

    private void init() {
        newBalance = lastBalance = 0;
    }

    /**
     * recursively changes the text until balance == newBalance.
     * delay between each step.
     */
    private void countLabel(final long balance, final int delay, final String suffix) {
        long delta = newBalance - balance;

        if (delta == 0) {
            setText(Utility.formatDecimal(newBalance, true, 7, 2) + suffix);
            runnable = null;
            return;
        }

        // Each step covers a fifth of the remaining gap, at least one. From 0 to 100: +20 to 20,
        // +16 to 36, +12 to 48, and near the end single steps of 1.
        long inc = (long) Math.signum(delta) * Math.max(1, (Math.abs(delta)) / 5);

        setText(Utility.formatDecimal(balance + inc, true, 7, 2) + suffix);
        // Kept in the field so the next setLabel can cancel this pending step.
        runnable = new Runnable() {
            public void run() {
                countLabel(balance + inc, delay, suffix);
            }
        };
        postDelayed(runnable, delay);
    }
}
