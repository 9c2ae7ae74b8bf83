/*
 * Adapts libGDX flings into up or down swipe callbacks for subclasses and leaves every other
 * gesture unhandled.
 */
package ata.crayfish.casino.utility;

import com.badlogic.gdx.input.GestureDetector;

/**
 * Turns a mostly vertical fling into onSwipeUp or onSwipeDown. Screen y grows downwards, so a
 * positive y velocity is a swipe down.
 */
public abstract class VerticalSwipeListener extends GestureDetector.GestureAdapter {

    public abstract void onSwipeUp();

    public abstract void onSwipeDown();

    @Override
    public boolean fling(float velocityX, float velocityY, int button) {
        // Ties go to neither axis here or in the horizontal listener, so a diagonal fling of (200,
        // 200) is ignored by both.
        if (Math.abs(velocityY) <= Math.abs(velocityX)) {
            return false;
        }
        if (velocityY > 0) {
            onSwipeDown();
        } else {
            onSwipeUp();
        }
        return true;
    }
}
