/*
 * Tween Engine accessor for a Label that animates position, font scale on one or both axes, or
 * alpha. getValues fills returnValues and returns the count written. Unrecognised types return 0
 * here, unlike the -1 in ActorAccessor. setValues reads the values back in the same order, x
 * before y.
 */
package ata.crayfish.tween;

import aurelienribon.tweenengine.TweenAccessor;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.scenes.scene2d.ui.Label;

public class FontAccessor implements TweenAccessor<Label> {
  public static final int POSITION_XY = 1;
  public static final int FONT_SCALE_X = 2;
  public static final int FONT_SCALE_Y = 3;
  /**
   * FONT_SCALE_XY uses two array slots, scaleX then scaleY, while the single-axis types use one
   * slot each.
   */
  public static final int FONT_SCALE_XY = 4;
  public static final int ALPHA = 5;

  @Override
  public int getValues(Label target, int tweenType, float[] returnValues) {
    switch (tweenType) {
    case POSITION_XY:
      returnValues[0] = target.getX();
      returnValues[1] = target.getY();
      return 2;
    case FONT_SCALE_X:
      returnValues[0] = target.getFontScaleX();
      return 1;
    case FONT_SCALE_Y:
      returnValues[0] = target.getFontScaleY();
      return 1;
    case FONT_SCALE_XY:
      returnValues[0] = target.getFontScaleX();
      returnValues[1] = target.getFontScaleY();
      return 2;
    case ALPHA:
      returnValues[0] = target.getColor().a;
      return 1;
    default: return 0;
    }
  }

  @Override
  public void setValues(Label target, int tweenType, float[] newValues) {
    switch (tweenType) {
    case POSITION_XY:
      target.setX(newValues[0]);
      target.setY(newValues[1]);
      break;
    case FONT_SCALE_X:
      target.setFontScaleX(newValues[0]);
      break;
    case FONT_SCALE_Y:
      target.setFontScaleY(newValues[0]);
      break;
    case FONT_SCALE_XY:
      target.setFontScaleX(newValues[0]);
      target.setFontScaleY(newValues[1]);
      break;
    case ALPHA:
      Color color = target.getColor();
      // A new color is built from the old r, g and b with the tweened alpha, so only transparency
      // changes.
      target.setColor(color.r, color.g, color.b, newValues[0]);
    }
  }

}
