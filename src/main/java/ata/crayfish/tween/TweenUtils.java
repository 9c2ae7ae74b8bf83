/*
 * Attaches a Runnable so it runs when the tween fires its COMPLETE event. A null runnable leaves
 * the tween untouched, and the same tween is returned either way for chaining.
 */
package ata.crayfish.tween;

import aurelienribon.tweenengine.BaseTween;
import aurelienribon.tweenengine.TweenCallback;

public class TweenUtils {

  public static <T> BaseTween<T> pushRunnable(BaseTween<T> tween, final Runnable runnable) {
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
