/*
 * A Tile whose sprite actor is moved left by 32 and down by the sprite height minus 32; a 128-high
 * sprite lands at (-32, -96).
 */
package ata.crayfish.casino.sprite;

import ata.crayfish.CrayfishGame;

import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.Sprite;

public class SlotTile extends Tile {
	public SlotTile(CrayfishGame game, int id) {
		super(game, id);
	}
	
	public SlotTile(CrayfishGame game) {
		super(game);
	}

	public void setSprite(Sprite sprite) {
		super.setSprite(sprite);
		spriteActor.setPosition(0 - 64 / 2, -sprite.getHeight() + 64 / 2);
	}
	
	public void draw(Batch batch, float parentAlpha) {
		super.draw(batch, parentAlpha);
	}
}
