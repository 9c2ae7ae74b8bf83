/*
 * Describes a multiple-choice bonus game on top of BaseBonusGameConfig. The top level holds the
 * music, the reveal animation, the sprite name, a flag for fading between rounds, an animation
 * tile and a list of per-round displays. Each RoundDisplayImpl describes one round through its
 * TileImpl tiles, its BackgroundAnimationImpl entries and a background name. All the nested
 * classes are Model subclasses that implement the matching interface types. Their getters return
 * the loaded fields unchanged, so no getter copies, checks or defaults a value.
 */
package ata.crayfish.casino.models.slots;

import ata.core.meta.JsonModel;
import ata.core.meta.Model;

import com.google.common.collect.ImmutableList;

public class MultipleChoiceConfig extends BaseBonusGameConfig implements ata.crayfish.casino.interfaces.slots.MultipleChoiceConfig {
    public String music;
    public String revealAnimation;
    public String spriteName;
    public boolean fadeBetweenRounds;
    public AnimationTile animationTile;
    ImmutableList<RoundDisplayImpl> roundDisplay;

    /**
     * One selectable tile: its frame name, its integer x and y position, its reveal and idle
     * animation names and its reveal sound. Only bonusBloop is marked optional, and every getter
     * hands back its field as loaded.
     */
    public static class TileImpl extends Model implements ata.crayfish.casino.interfaces.slots.MultipleChoiceConfig.Tile {
        public String tileFrame;
        public int xPos;
        public int yPos;
        public String revealAnimation;
        public String idleAnimation;
        public String revealSound;
        @JsonModel.Optional public String bonusBloop;

        @Override
        public String getTileFrame() {
            return tileFrame;
        }

        @Override
        public int getxPos() {
            return xPos;
        }

        @Override
        public int getyPos() {
            return yPos;
        }

        @Override
        public String getRevealAnimation() {
            return revealAnimation;
        }

        @Override
        public String getIdleAnimation() {
            return idleAnimation;
        }

        @Override
        public String getRevealSound() {
            return revealSound;
        }

        @Override
        public String getBonusBloop() {return bonusBloop;}
    }

    /**
     * Describes the animated tile sprite through a frame count, a touch-area width and height, and
     * a base name.
     */
    public static class AnimationTileImpl extends Model implements ata.crayfish.casino.interfaces.slots.MultipleChoiceConfig.AnimationTile {
        public int frames;
        public int touchWidth;
        public int touchHeight;
        public String baseName;

        @Override
        public int getFrames() {
            return frames;
        }

        @Override
        public int getTouchWidth() {
            return touchWidth;
        }

        @Override
        public int getTouchHeight() {
            return touchHeight;
        }

        @Override
        public String getBaseName() {
            return baseName;
        }
    }

    public static class BackgroundAnimationImpl extends Model implements ata.crayfish.casino.interfaces.slots.MultipleChoiceConfig.BackgroundAnimation {
        public int xPos;
        public int yPos;
        /**
         * These are boxed Booleans, so an unset repeat or backward is null rather than false, and
         * any code that unboxes them has to allow for that.
         */
        public Boolean repeat;
        public Boolean backward;
        public String name;

        @Override
        public int getxPos() {
            return xPos;
        }

        @Override
        public int getyPos() {
            return yPos;
        }

        @Override
        public Boolean getRepeat() {
            return repeat;
        }

        @Override
        public Boolean getBackward() {
            return backward;
        }

        @Override
        public String getName() {
            return name;
        }
    }

    /**
     * Layout of a single round: its tiles, its background animations and a background name. Both
     * lists are Guava ImmutableLists and are returned as-is.
     */
    public static class RoundDisplayImpl extends Model implements RoundDisplay {
        public ImmutableList<TileImpl> tiles;
        public ImmutableList<BackgroundAnimationImpl> backgroundAnimations;
        public String background;

        @Override
        public ImmutableList<TileImpl> getTiles() {
            return tiles;
        }

        @Override
        public ImmutableList<BackgroundAnimationImpl> getBackgroundAnimations() {
            return backgroundAnimations;
        }

        @Override
        public String getBackground() {
            return background;
        }
    }

    @Override
    public AnimationTile getAnimationTile() {
        return animationTile;
    }

    /**
     * Returns the roundDisplay list itself, in configured order. The field has no access modifier,
     * so classes in this package can also read it directly.
     */
    @Override
    public ImmutableList<RoundDisplayImpl> getRoundDisplay() {
        return roundDisplay;
    }

    @Override
    public boolean getFadeBetweenRounds() {
        return fadeBetweenRounds;
    }
}
