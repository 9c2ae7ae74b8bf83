/*
 * A scene2d group drawing one card, starting face down with an invisible glow overlay. flip swaps
 * the back for an outline and face image, at once or by a parallel tween, then runs the callback;
 * highlight builds a scale-and-glow timeline for the caller to start.
 */
package ata.crayfish.casino.sprite;

import ata.crayfish.CrayfishGame;
import ata.crayfish.casino.tween.TweenUtils;
import ata.crayfish.models.Card;
import ata.crayfish.sprite.SpriteActor;

import aurelienribon.tweenengine.Timeline;
import aurelienribon.tweenengine.Tween;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;

public class CardSprite extends Group {

	private CrayfishGame game;
	private Card card;

	private Actor cardBack;
	private Actor outline;
	private Actor face;
	private Actor highlight;
	
	public CardSprite(CrayfishGame game, Card card) {
		super();
		this.game = game;
		this.card = card;

		setOrigin(0, -30);
		cardBack = new SpriteActor(game.getTexture("cards/card_back"));
		cardBack.setPosition(-cardBack.getWidth() / 2, 0);
		this.addActor(cardBack);
		
		highlight = new SpriteActor(game.getTexture("cards/card_outline_glow"));
		highlight.setPosition(-cardBack.getWidth() / 2, 0);
		highlight.setColor(1f, 1f, 1f, 0f);
		this.addActor(highlight);
	}
	
	void flip(boolean instant, final Runnable onComplete) {
		
		outline = new SpriteActor(game.getTexture("cards/card_outline"));
		// The face texture is chosen by value and suit, e.g. value 12 and suit 3 loads
		// cards/faces/12-3.
		face = new SpriteActor(game.getTexture(String.format("cards/faces/%d-%d", card.getCardValue(), card.getCardSuit())));
		
		outline.setPosition(-outline.getWidth() / 2, 0);
		
		// Centres the face in the outline: outline width 100 at x -50 and face width 80 put the
		// face at x -40.
		face.setPosition(outline.getX() + (outline.getWidth() - face.getWidth()) / 2,
				outline.getY() + (outline.getHeight() - face.getHeight()) / 2);
		
		if (instant) {
			removeActor(cardBack);
			this.addActor(outline);
			this.addActor(face);
			
			if (onComplete != null) {
				onComplete.run();
			}
		} else {
			// Outline and face start with alpha 0, and unlike the instant path the card back stays
			// in the group.
			Color outlineColor = outline.getColor();
			outlineColor.a = 0f;
			outline.setColor(outlineColor);
			Color faceColor = face.getColor();
			faceColor.a = 0f;
			face.setColor(faceColor);
			this.addActor(outline);
			this.addActor(face);
			
			Timeline timeline = Timeline.createParallel();
			
			timeline.push(Tween.to(cardBack, 4, 328f).target(0f));
			
			timeline.push(Tween.to(outline, 4, 328f).target(1f));
			
			timeline.push(Tween.to(face, 4, 328f).target(1f));
			
			TweenUtils.pushRunnable(timeline, onComplete).start(game.tweenManager);
		}
	}
	
	/**
	 * Greys each part but keeps its alpha; outline and face exist only after flip, so flip must
	 * run first.
	 */
	public void fade() {
		cardBack.setColor(new Color(.6f, .6f, .6f, cardBack.getColor().a));
		outline.setColor(new Color(.6f, .6f, .6f, outline.getColor().a));
		face.setColor(new Color(.6f, .6f, .6f, face.getColor().a));
	}
	
	public Card getCard() {
		return card;
	}
	
	public void setCard(Card card) {
		this.card = card;
	}

	public Timeline highlight(float scale) {
		Timeline t = Timeline.createParallel();
		t.push(Tween.to(this, 2, 300f).target(scale, scale));

		Timeline ss = Timeline.createSequence();
		ss.push(Tween.to(highlight, 4, 300f).target(.5f));
		// One pass plus six yoyo repeats runs seven times 300, so the glow sequence lasts 2700.
		ss.push(Tween.to(highlight, 4, 300f).target(1f).repeatYoyo(6, 0));
		ss.push(Tween.to(highlight, 4, 300f).target(0));
		t.push(ss);
		
		// The original scale is read when the timeline is built; this restore waits 4500, past the
		// glow, and the timeline is returned unstarted.
		t.push(Tween.to(this, 2, 300f)
				.delay(4500f)
				.target(this.getScaleX(), this.getScaleY()));

		return t;
	}
}
