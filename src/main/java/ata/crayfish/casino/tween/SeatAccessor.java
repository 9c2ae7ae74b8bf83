/*
 * Lets the tween engine animate a player view's chip stack and bet as single float values:
 * getValues copies the chosen field into slot 0 and reports one value, and setValues writes the
 * tweened float back to the view.
 */
package ata.crayfish.casino.tween;

import ata.crayfish.casino.sprite.PlayerView;

import aurelienribon.tweenengine.TweenAccessor;

public class SeatAccessor implements TweenAccessor<PlayerView> {

    public static final int STACK = 10;
    public static final int BET = 11;

    @Override
    public int getValues(PlayerView target, int tweenType, float[] returnValues) {
        switch (tweenType) {
            case STACK:
                returnValues[0] = target.getStack();
                return 1;
            case BET:
                returnValues[0] = target.getBet();
                return 1;
            default:
                // Unknown tween types report zero values, so the engine has nothing to interpolate
                // for them.
                return 0;
        }
    }

    @Override
    public void setValues(PlayerView target, int tweenType, float[] newValues) {
        switch (tweenType) {
            case STACK:
                // The cast truncates toward zero, so an intermediate value of 99.9 is written as
                // 99.
                target.setStack((long) newValues[0]);
                break;
            case BET:
                target.setBet((long)newValues[0]);
                break;
        }
    }
}
