/*
 * Draws a blinking light that cycles through red, orange and yellow sprites, showing each for one
 * delay period. act adds up elapsed time, and draw picks the sprite from that time plus an offset,
 * so several lights can run out of phase with each other.
 */
package ata.crayfish.casino.sprite;

import ata.crayfish.CrayfishGame;

import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.scenes.scene2d.Actor;

public class LightSprite extends Actor {

    private static final String[] LIGHT_TEXTURES = {
            "community_bonus/red_light",
            "community_bonus/orange_light",
            "community_bonus/yellow_light",
    };

    private double time;

    private final Sprite[] lights = new Sprite[LIGHT_TEXTURES.length];

    private final float delay;

    private int offset;

    public LightSprite(final CrayfishGame game, final float delay, final int offset) {

        // The delay is given in milliseconds and stored in seconds, to match the delta passed to
        // act.
        this.delay = delay / 1000;

        this.offset = offset;

        for (int i = 0; i < LIGHT_TEXTURES.length; i++) {

            lights[i] = game.getTexture(LIGHT_TEXTURES[i]);
        }


    }

    @Override
    public void act(final float delta) {

        time += delta;

    }

    @Override
    public void draw(final Batch batch, final float parentAlpha) {

        // The index is (int)(time / delay + offset) mod 3. For example, with a delay of 500 ms,
        // time 1.2 s and offset 1, this gives 2.4 + 1 = 3.4, which becomes 3, and 3 mod 3 = 0, the
        // red light.
        lights[(int) ((time / delay) + offset) % lights.length].draw(batch, parentAlpha);

    }

    @Override
    public void setX(final float x) {
        // The sprites draw at their own coordinates, so each new x is copied to all three to keep
        // them under the actor.
        super.setX(x);
        for (Sprite light : lights)
            light.setX(x);
    }

    @Override
    public void setY(final float y) {
        super.setY(y);
        for (Sprite light : lights)
            light.setY(y);
    }

    @Override
    public float getWidth() {
        // The size is taken from the first sprite alone.
        return lights[0].getWidth();
    }

    @Override
    public float getHeight() {
        return lights[0].getHeight();
    }

    public int getOffset() {
        return offset;
    }

    public void setOffset(final int offset) {
        this.offset = offset;
    }
}
