/*
 * Shows one seat's cards as animated sprites, with a subclass supplying the layout: positions,
 * rotations, deal duration and card scale. The hand list keeps deal order and spriteMap maps each
 * card id to its sprite, so every card appears in both. addCard, updateCard and the public
 * clearCards post their work to the render thread. There, addCard and the animated clear build a
 * parallel Timeline on the game's tween manager, and each method reports completion through a
 * Runnable argument.
 */
package ata.crayfish.casino.sprite;

import ata.crayfish.CrayfishGame;
import ata.crayfish.models.Card;

import aurelienribon.tweenengine.BaseTween;
import aurelienribon.tweenengine.Timeline;
import aurelienribon.tweenengine.Tween;
import aurelienribon.tweenengine.TweenCallback;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Group;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class SeatView extends Group {
	/**
	 * Keyed by card id, so a given id has at most one sprite; the order of the values follows the
	 * HashMap, not the deal.
	 */
	protected Map<Integer, CardSprite> spriteMap = new HashMap<>();
	private List<Card> hand = new ArrayList<>();
	private long bet;
	private CrayfishGame game;

	public SeatView(CrayfishGame game) {
		this.game = game;
	}

	/**
	 * nextAction is called without a null check, so it must be non-null, while flipRunnable may be
	 * null.
	 */
	public void addCard(final Card card, final boolean instant, final Runnable flipRunnable, final Runnable nextAction) {
		Gdx.app.postRunnable(new Runnable() {
			public void run() {
				// Dealing a card whose id is already shown first drops its old sprite and every
				// hand entry with that id, so the card is replaced rather than duplicated.
				if (spriteMap.containsKey(card.getCardId())) {
					removeActor(spriteMap.get(card.getCardId()));
					spriteMap.remove(card.getCardId());
					// remove card from hand
					for (int i = hand.size() - 1; i >= 0; i--) {
						if (card.getCardId() == hand.get(i).getCardId()) {
							hand.remove(i);
						}
					}
				}

				float duration;
				if (instant) {
					duration = 0;
				} else {
					duration = getDealDuration();
				}

				// The start point is 50 units past the screen's right edge at half its height,
				// turned into this group's coordinates so new cards slide in from off-screen.
				Vector2 startPos = stageToLocalCoordinates(new Vector2(Gdx.graphics.getWidth() + 50, Gdx.graphics.getHeight() / 2));

				hand.add(card);

				CardSprite sprite = new CardSprite(game, card);
				sprite.setScale(getCardScale());
				sprite.setPosition(startPos.x, startPos.y);

				spriteMap.put(card.getCardId(), sprite);

				// reposition all cards
				List<Vector2> positions = getCardPositions(spriteMap.values());
				List<Float> rotations = getCardRotations(spriteMap.values());

				Timeline t = Timeline.createParallel();

				// Every card in the hand is re-tweened, not just the new one, so existing cards
				// shift to make room as the new card arrives.
				for (int i = 0; i < hand.size(); i++) {
					Vector2 pos = positions.get(i);
					float rotation = rotations.get(i);

					Card tempCard = hand.get(i);
					CardSprite tempSprite = spriteMap.get(tempCard.getCardId());

					// tween type 3: rotation
					Tween tempTween = Tween.to(tempSprite, 3, duration);
					tempTween.target(rotation);
					t.push(tempTween);

					// tween type 1: position
					tempTween = Tween.to(tempSprite, 1, duration);
					tempTween.target(pos.x, pos.y);
					t.push(tempTween);
				}

				BaseTween<?> bt = Tween.call(new TweenCallback() {
					@Override
					public void onEvent(int type, BaseTween<?> source) {
						nextAction.run();
					}
				});
				// nextAction fires halfway through the deal, so the next step can start while
				// cards are still moving; with instant dealing the duration is 0 and it fires as
				// soon as the timeline starts.
				bt.delay(duration / 2);
				t.push((Tween) bt);

				t.setCallbackTriggers(TweenCallback.END);
				// Runs once the whole timeline ends, so a face-up card turns over only after it
				// has reached its slot.
				t.setCallback(new TweenCallback() {
					public void onEvent(int type, BaseTween<?> source) {
						// card state 2: face up
						if (card.getCardState() == 2) {
							if (flipRunnable != null) {
								flipRunnable.run();
							}
							sprite.flip(instant, null);
						}
					}
				});
				// add cards
				spriteMap.put(card.getCardId(), sprite);

				// hand already holds the new card here, so with three cards the sprite goes in at
				// child index 4.
				addActorAt(hand.size() + 1, sprite);

				t.start(game.tweenManager);
			}
		});
	}

	/**
	 * If the id is unknown or the card is not face up, nextAction runs at once; when it is face
	 * up, nextAction is passed to the flip to run when the flip completes.
	 */
	public void updateCard(final Card card, final boolean instant, final Runnable nextAction) {
		Gdx.app.postRunnable(new Runnable() {
			public void run() {
				CardSprite sprite = spriteMap.get(card.getCardId());
				if (sprite != null) {
					sprite.setCard(card);
					if (card.getCardState() == 2) {
						sprite.flip(instant, nextAction);
						return;
					}
				}
				nextAction.run();
			}
		});
	}

	/**
	 * Unlike the posted methods, this one snaps sprites into place right away on the calling
	 * thread, without tweening.
	 */
	public void updateCardPositions() {
		// reposition cards
		List<Vector2> positions = getCardPositions(spriteMap.values());
		List<Float> rotations = getCardRotations(spriteMap.values());

		for (int i = 0; i < hand.size(); i++) {
			Vector2 pos = positions.get(i);
			float rotation = rotations.get(i);

			Card card = hand.get(i);
			CardSprite sprite = spriteMap.get(card.getCardId());
			sprite.setPosition(pos.x, pos.y);
			sprite.setRotation(rotation);
		}
	}

	/**
	 * Empties both collections together so that hand and spriteMap stay in step.
	 */
	private void clearCards() {
		for (CardSprite sprite : spriteMap.values()) {
			removeActor(sprite);
		}
		hand.clear();
		spriteMap.clear();

	}

	public void clearCards(final boolean instant, final Runnable nextActionRunnable) {
		Gdx.app.postRunnable(new Runnable() {
			public void run() {
				if (instant) {
					clearCards();
					if (nextActionRunnable != null) {
						nextActionRunnable.run();
					}
				} else {
					Timeline t = Timeline.createParallel();
					int delay = 0;
					// Each card's slide starts 100 after the previous one's, so the third card
					// waits 200 before moving 500 units to the left.
					for (Card card : hand) {
						Tween tween = (Tween) Tween.to(spriteMap.get(card.getCardId()), 1, 400.0f).delay(delay);
						tween.targetRelative(-500, 0);
						t.push(tween);
						delay += 100;
					}
					// The sprites are removed and the collections emptied only in this callback,
					// so the cards stay in the hand during the slide-out; nextActionRunnable may
					// be null.
					t.setCallback(new TweenCallback() {
						public void onEvent(int type, BaseTween<?> source) {
							clearCards();
							if (nextActionRunnable != null) {
								nextActionRunnable.run();
							}
						}
					});
					t.start(game.tweenManager);
				}
			}
		});
	}

	/**
	 * The sprite is scaled to 1.4 times the card scale, so a scale of 0.5 becomes 0.7. An unknown
	 * id yields an empty parallel timeline, which callers can still push or start.
	 */
	public Timeline highlightCard(Integer cardID) {
		if (spriteMap.containsKey(cardID)) {
			return spriteMap.get(cardID).highlight(getCardScale() * 1.4f);
		}
		return Timeline.createParallel();
	}

	/**
	 * addCard and updateCardPositions read entry i for the i-th card of the hand, so this list and
	 * the rotations list each need at least as many entries as there are cards.
	 */
	protected abstract List<Vector2> getCardPositions(Collection<CardSprite> sprites);

	protected abstract List<Float> getCardRotations(Collection<CardSprite> sprites);

	/**
	 * Used as the tween duration for dealing when instant is false.
	 */
	protected abstract float getDealDuration();

	/**
	 * Applied to each newly dealt sprite and used as the base for highlightCard.
	 */
	protected abstract float getCardScale();

}
