/*
 * Places a libGDX Sprite in the scene2d actor tree, so the sprite follows whatever moves, scales,
 * rotates or fades the actor.
 */
package ata.crayfish.sprite;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.scenes.scene2d.Actor;

/**
 * An actor that draws a sprite. It takes the sprite's size; the actor's position, size, origin,
 * scale, rotation and colour (with the parent's alpha) are applied to the sprite when drawn.
 */
public class SpriteActor extends Actor {
	private Sprite sprite;
	
	public SpriteActor(Sprite sprite) {
		setSprite(sprite);
	}
	
	/**
	 * Replaces the sprite and resizes the actor to it; the position stays.
	 */
	public void setSprite(Sprite sprite) {
		this.sprite = sprite;
		// The sprite must not be null; its current size becomes the actor's size, and any later
		// change to the sprite's own size is overwritten by setBounds in draw.
		setSize(sprite.getWidth(), sprite.getHeight());
	}
	
	@Override
	public void draw(Batch batch, float parentAlpha) {
		// Sprites may be shared between actors, so every property is set again before each draw.
		Color color = getColor();
		sprite.setColor(color.r, color.g, color.b, color.a * parentAlpha);
		// Bounds take the unscaled actor size; scale is applied on top of it, around the origin.
		sprite.setBounds(getX(), getY(), getWidth(), getHeight());
		sprite.setOrigin(getOriginX(), getOriginY());
		sprite.setRotation(getRotation());
		sprite.setScale(getScaleX(), getScaleY());
		sprite.draw(batch);
	}
}
