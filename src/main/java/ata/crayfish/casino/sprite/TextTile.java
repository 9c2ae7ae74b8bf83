/*
 * Shows the id number as an uppercase formatted label, centred on the tile's origin, with an
 * optional background sprite centred beneath it. Visibility, size and scale are passed down to
 * these two children instead of the group. Fades and the reward "pop" run on the game's tween
 * manager. The variants that take a delay post a call tween that, after the delay, invokes the
 * immediate variant. The fading flag blocks a new fade until doneFading clears it at the end of
 * the label tween.
 */
package ata.crayfish.casino.sprite;

import ata.crayfish.CrayfishGame;
import ata.crayfish.StringUtility;
import ata.crayfish.sprite.SpriteActor;

import aurelienribon.tweenengine.BaseTween;
import aurelienribon.tweenengine.Timeline;
import aurelienribon.tweenengine.Tween;
import aurelienribon.tweenengine.TweenCallback;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.utils.Align;

public class TextTile extends Group {
	public long id;
	private CrayfishGame game;

	public boolean replay;

	private boolean fading = false;
	private SpriteActor bkgActor = null;
	private Label labelActor = null;

	/**
	 * Becomes true after the first setHighlight call and never goes back to false.
	 */
	public boolean hasHighlight() {
		return bkgActor != null;
	}

	public TextTile(CrayfishGame game, long id) {
		this.game = game;
		this.id = id;
	}

	/**
	 * Replaces any earlier background and inserts it at child index 0 so it draws beneath the
	 * label; a 200x80 sprite is placed at (-100, -40) and scales about its own centre.
	 */
	public void setHighlight(Sprite sprite) {
		if (bkgActor != null) {
			removeActor(bkgActor);
		}
		bkgActor = new SpriteActor(sprite);
		bkgActor.setPosition(-sprite.getWidth() / 2, -sprite.getHeight() / 2);
		bkgActor.setOrigin(bkgActor.getWidth() / 2, bkgActor.getHeight() / 2);
		addActorAt(0, bkgActor);
	}

	/**
	 * The text always comes from id, overwriting the label's own text. Centring uses the label's
	 * size as it is before the text is replaced.
	 */
	public void setLabel(Label label) {
		if (labelActor != null) {
			labelActor.remove();
		}
		labelActor = label;
		labelActor.setPosition(-labelActor.getWidth() / 2, -labelActor.getHeight() / 2);
		labelActor.setText(StringUtility.formatDecimal(id, true, true).toUpperCase());
		labelActor.setAlignment(Align.center);
		addActor(labelActor);
	}

	/**
	 * Only the children change; the group's own visible flag is left untouched.
	 */
	public void setVisible(boolean visible) {
		if (labelActor != null) {
			labelActor.setVisible(visible);
		}
		if (bkgActor != null) {
			bkgActor.setVisible(visible);
		}
	}

	/**
	 * Reports only the label's state, and false when there is no label.
	 */
	public boolean isVisible() {
		return labelActor == null ? false : labelActor.isVisible();
	}

	/**
	 * Scales each child on its own; the group's own scale stays as it was.
	 */
	@Override
	public void setScale(float scale) {
		if (labelActor != null) {
			labelActor.setScale(scale);
		}
		if (bkgActor != null) {
			bkgActor.setScale(scale);
		}
	}

	@Override
	public float getWidth() {
		return labelActor == null ? 0 : labelActor.getWidth();
	}

	@Override
	public float getHeight() {
		return labelActor == null ? 0 : labelActor.getHeight();
	}

	public void fadeIn(final float delay, final float duration) {
		Gdx.app.postRunnable(new Runnable() {
			public void run() {
				BaseTween bt = Tween.call(new TweenCallback() {
					@Override
					public void onEvent(int eventType, BaseTween<?> baseTween) {
						fadeIn(duration);
					}
				});
				bt.delay(delay);
				((Tween) bt).start(game.tweenManager);
			}
		});
	}

	/**
	 * Does nothing if there is no label or a fade is already running. Alpha is set to 0 and the
	 * actors are made visible right away, while the tweens start in a posted runnable.
	 */
	public void fadeIn(final float duration) {
		if (labelActor == null || fading) {
			return;
		}
		fading = true;
		Color color = labelActor.getColor();
		labelActor.setColor(color.r, color.g, color.b, 0);
		labelActor.setVisible(true);
		if (bkgActor != null) {
			color = bkgActor.getColor();
			bkgActor.setColor(color.r, color.g, color.b, 0);
			bkgActor.setVisible(true);
		}
		Gdx.app.postRunnable(new Runnable() {
			public void run() {
				// tween type 5: label alpha
				Tween tween = Tween.to(labelActor, 5, duration);
				tween.target(1);
				// Only the label tween carries doneFading, so the fading flag clears when the
				// label finishes, whether or not the background has.
				tween.setCallback(doneFading);
				((Tween) tween).setCallbackTriggers(TweenCallback.END).start(game.tweenManager);

				if (bkgActor != null) {
					// tween type 4: background alpha
					tween = Tween.to(bkgActor, 4, duration);
					tween.target(1);
					((Tween) tween).setCallbackTriggers(TweenCallback.END).start(game.tweenManager);
				}
			}
		});
	}

	public void fadeOut(final float delay, final float duration) {
		Gdx.app.postRunnable(new Runnable() {
			public void run() {
				BaseTween bt = Tween.call(new TweenCallback() {
					@Override
					public void onEvent(int eventType, BaseTween<?> baseTween) {
						fadeOut(duration);
					}
				});
				bt.delay(delay);
				((Tween) bt).start(game.tweenManager);
			}
		});
	}

	/**
	 * Resets only the label's alpha to 1; the background fades from whatever alpha it currently
	 * has.
	 */
	public void fadeOut(final float duration) {
		if (labelActor == null || fading) {
			return;
		}
		fading = true;
		Color color = labelActor.getColor();
		labelActor.setColor(color.r, color.g, color.b, 1);
		labelActor.setVisible(true);

		Gdx.app.postRunnable(new Runnable() {
			public void run() {
				Tween tween = Tween.to(labelActor, 5, duration);
				tween.target(0);
				tween.setCallback(doneFading);
				((Tween) tween).setCallbackTriggers(TweenCallback.END).start(game.tweenManager);
				if (bkgActor != null) {
					tween = Tween.to(bkgActor, 4, duration);
					tween.target(0);
					((Tween) tween).setCallbackTriggers(TweenCallback.END).start(game.tweenManager);
				}
			}
		});
	}

	/**
	 * If the label has reached full transparency, both actors are hidden, so isVisible then
	 * reports false.
	 */
	private TweenCallback doneFading = new TweenCallback() {
		@Override
		public void onEvent(int type, BaseTween<?> source) {
			fading = false;
			if (labelActor != null && labelActor.getColor().a == 0) {
				labelActor.setVisible(false);
				if (bkgActor != null) {
					bkgActor.setVisible(false);
				}
			}
		}
	};

	public void showReward(final float delay, final float fadeDuration, final float scaleDuration) {
		Gdx.app.postRunnable(new Runnable() {
			public void run() {
				BaseTween bt = Tween.call(new TweenCallback() {
					@Override
					public void onEvent(int eventType, BaseTween<?> baseTween) {
						showReward(fadeDuration, scaleDuration);
					}
				});
				bt.delay(delay);
				((Tween) bt).start(game.tweenManager);
			}
		});
	}

	/**
	 * The label's font scale is the target for its scale tweens. The label starts at 0.1 and fades
	 * in; after a pause of fadeDuration it grows to the target, overshoots to 1.12 times, dips to
	 * 0.90 times, then settles back. For a font scale of 1 that is 0.1, 1.0, 1.12, 0.90, 1.0,
	 * taking fadeDuration plus four times scaleDuration in total.
	 */
	public void showReward(final float fadeDuration, final float scaleDuration) {
		if (labelActor == null) {
			return;
		}

		final float endScaleX = labelActor.getFontScaleX(), endScaleY = labelActor.getFontScaleY();

		labelActor.setScale(0.1f);
		// If a fade is already running this call does nothing, but the scale sequence below still
		// plays.
		fadeIn(fadeDuration);

		Gdx.app.postRunnable(new Runnable() {
			public void run() {
				Timeline seq = Timeline.createSequence();
				seq.pushPause(fadeDuration);

				// tween type 4: label scale
				Tween tween = Tween.to(labelActor, 4, scaleDuration).target(endScaleX, endScaleY);
				seq.push(tween);

				tween = Tween.to(labelActor, 4, scaleDuration).target(endScaleX * 1.12f, endScaleY * 1.12f);
				seq.push(tween);

				tween = Tween.to(labelActor, 4, scaleDuration).target(endScaleX * 0.90f, endScaleY * 0.90f);
				seq.push(tween);

				tween = Tween.to(labelActor, 4, scaleDuration).target(endScaleX, endScaleY);
				seq.push(tween);

				seq.start(game.tweenManager);

				// The background follows the same steps and timing, but toward fixed scales of 1,
				// 1.12, 0.90 and 1.
				if (bkgActor != null) {
					seq = Timeline.createSequence();
					seq.pushPause(fadeDuration);

					// tween type 2: background scale
					tween = Tween.to(bkgActor, 2, scaleDuration).target(1, 1);
					seq.push(tween);

					tween = Tween.to(bkgActor, 2, scaleDuration).target(1.12f, 1.12f);
					seq.push(tween);

					tween = Tween.to(bkgActor, 2, scaleDuration).target(0.90f, 0.90f);
					seq.push(tween);

					tween = Tween.to(bkgActor, 2, scaleDuration).target(1, 1);
					seq.push(tween);

					seq.start(game.tweenManager);
				}
			}
		});
	}

	/**
	 * Changes the label's current style object and sets it back on the label; does nothing if
	 * there is no label.
	 */
	public void setLabelColor(Color fontColor) {
		if (labelActor == null)
			return;

		Label.LabelStyle style = labelActor.getStyle();

		style.fontColor = fontColor;
		labelActor.setStyle(style);
	}
}
