/*
 * Attaches a Runnable to a tween so it runs when the tween completes, and returns the same tween
 * so the call can be chained.
 */
package ata.crayfish.casino.tween;

import aurelienribon.tweenengine.BaseTween;
import aurelienribon.tweenengine.TweenCallback;

public class TweenUtils {
    // Wrap a runnable into a tween callback on completion
    public static <T extends BaseTween<?>> T pushRunnable(T tween, final Runnable runnable) {
        // A null runnable leaves the tween's callback untouched; otherwise any callback set
        // earlier is replaced.
        if (runnable != null) {
            tween.setCallbackTriggers(TweenCallback.COMPLETE);
            tween.setCallback(new TweenCallback() {

                @Override
                public void onEvent(int type, BaseTween<?> source) {
                    runnable.run();
                }
            });
        }

        return tween;
    }
}
