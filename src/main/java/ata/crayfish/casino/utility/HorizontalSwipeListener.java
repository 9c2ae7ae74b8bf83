/*
 * Adapts libGDX gesture events into horizontal swipe callbacks for subclasses, reporting each
 * touch-down position and sorting flings by their stronger axis.
 */
package ata.crayfish.casino.utility;

import com.badlogic.gdx.input.GestureDetector;

/**
 * Turns a mostly horizontal fling into onSwipeRight or onSwipeLeft, passing the fling's x
 * velocity (screen pixels per second, negative to the left). onLastTouch gets the screen
 * position of each touch down, so a listener can tell where the swipe started.
 */
public abstract class HorizontalSwipeListener extends GestureDetector.GestureAdapter {

    public abstract void onSwipeRight(float velocity);

    public abstract void onSwipeLeft(float velocity);

    public abstract void onLastTouch(float x, float y);

    @Override
    public boolean touchDown(float x, float y, int pointer, int button) {
        onLastTouch(x, y);
        // Returning false leaves the touch down unclaimed, so other input handling can still see
        // it.
        return false;
    }

    @Override
    public boolean fling(float velocityX, float velocityY, int button) {
        // A fling whose vertical speed is equal or larger is left unhandled; for example (300,
        // -300) returns false.
        if (Math.abs(velocityX) <= Math.abs(velocityY)) {
            return false;
        }
        if (velocityX > 0) {
            onSwipeRight(velocityX);
        } else {
            onSwipeLeft(velocityX);
        }
        return true;
    }
}
