/*
 * Holds the settings of a yes/no bonus game. These are a start and a second message sequence,
 * numbered tiles each with images, audio and five animations, five config-wide default animations,
 * background animations, several accept boxes and one reject box, open and closed sizes, and
 * reward placement and timing. Each nested class models one part and implements the matching
 * nested type of the same-named interface, which is why that interface is always written out in
 * full. Every getter returns its field unchanged. No code in this class sets the fields; loading
 * is left to the inherited loadFromJSON.
 */
package ata.crayfish.casino.models.slots;

import ata.core.meta.JsonModel;
import ata.core.meta.Model;
import ata.core.meta.ModelException;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import org.json.JSONObject;

public class YesNoConfig extends BaseBonusGameConfig implements
        ata.crayfish.casino.interfaces.slots.YesNoConfig {

    public MessageSequence startSequence;

    public String music;

    /**
     * Tiles keyed by Integer. Being an ImmutableMap, it can't be changed once built, so the
     * reference handed out by getTiles is read-only.
     */
    public ImmutableMap<Integer, TileImpl> tiles;

    /**
     * These five defaults exist alongside the five animations each TileImpl carries. This class
     * does not decide which of the two a caller uses.
     */
    public AnimationImpl defaultSelectAnim;

    public AnimationImpl defaultDeselectAnim;

    public AnimationImpl defaultSelectedRevealAnim;

    public AnimationImpl defaultRevealAnim;

    public AnimationImpl defaultRejectAnim;

    public ImmutableList<BackgroundAnimationImpl> backgroundAnimations;

    /**
     * Boxed, so it may hold null, which the int fields below cannot. Unboxing a null into an int
     * throws NullPointerException.
     */
    public Integer backgroundRejectAnimation;

    /**
     * Several accept boxes but only one reject box, all of them TargetBox.
     */
    public ImmutableList<TargetBox> acceptBoxes;

    public TargetBox boxReject;

    public Size sizeOpen;

    public Size sizeClosed;

    /**
     * Boxed like backgroundRejectAnimation, so either coordinate may be null, while a primitive
     * such as showRewardDelay falls back to 0.
     */
    public Integer selectedPositionX;

    public Integer selectedPositionY;

    public int showRewardDelay;

    public int tileReveals;

    public int rewardOffsetX;

    public int rewardOffsetY;

    /**
     * Stored as a list of integers, the same shape as MessageSequence.textColor.
     */
    public ImmutableList<Integer> prizeTextColor;

    public MessageSequence secondSequence;

    @Override
    public MessageSequence getStartSequence() {
        return startSequence;
    }

    @Override
    public MessageSequence getSecondSequence() {
        return secondSequence;
    }

    @Override
    public ImmutableMap<Integer, ? extends ata.crayfish.casino.interfaces.slots.YesNoConfig.Tile> getTiles() {
        return tiles;
    }

    @Override
    public AnimationImpl getDefaultSelectAnimation() {
        return defaultSelectAnim;
    }

    @Override
    public AnimationImpl getDefaultDeselectAnimation() {
        return defaultDeselectAnim;
    }

    @Override
    public AnimationImpl getDefaultSelectedRevealAnimation() {
        return defaultSelectedRevealAnim;
    }

    @Override
    public AnimationImpl getDefaultRevealAnimation() {
        return defaultRevealAnim;
    }

    @Override
    public AnimationImpl getDefaultRejectAnimation() {
        return defaultRejectAnim;
    }

    @Override
    public ImmutableList<? extends ata.crayfish.casino.interfaces.slots.YesNoConfig.BackgroundAnimation> getBackgroundAnimations() {
        return backgroundAnimations;
    }

    @Override
    public Integer getBackgroundRejectAnimation() {
        return backgroundRejectAnimation;
    }

    @Override
    public ImmutableList<TargetBox> getAcceptBoxes() {
        return acceptBoxes;
    }

    @Override
    public TargetBox getBoxReject() {
        return boxReject;
    }

    @Override
    public Size getSizeOpen() {
        return sizeOpen;
    }

    @Override
    public Size getSizeClosed() {
        return sizeClosed;
    }

    @Override
    public Integer getSelectedPositionX() {
        return selectedPositionX;
    }

    @Override
    public Integer getSelectedPositionY() {
        return selectedPositionY;
    }

    @Override
    public int getShowRewardDelay() {
        return showRewardDelay;
    }

    @Override
    public int getRewardOffsetX() {
        return rewardOffsetX;
    }

    @Override
    public int getRewardOffsetY() {
        return rewardOffsetY;
    }

    @Override
    public int getTileReveals() {
        return tileReveals;
    }

    @Override
    public ImmutableList<Integer> getPrizeTextColor() {
        return prizeTextColor;
    }

    /**
     * Two independent lists. This class never checks that messages and textColor have matching
     * lengths, so a caller pairing them by index must check both sizes.
     */
    public static class MessageSequence extends Model implements
            ata.crayfish.casino.interfaces.slots.YesNoConfig.MessageSequence {
        public ImmutableList<String> messages;

        public ImmutableList<Integer> textColor;

        @Override
        public ImmutableList<String> getMessages() {
            return messages;
        }

        @Override
        public ImmutableList<Integer> getTextColor() {
            return textColor;
        }

    }

    /**
     * One target box: its centre in ints, its anchor in doubles, an optional final position, two
     * image names and an orientation flag.
     */
    public static class TargetBox extends Model implements
            ata.crayfish.casino.interfaces.slots.YesNoConfig.TargetBox {

        public int centerX;

        public int centerY;

        public double anchorX;

        public double anchorY;

        /**
         * Boxed so that a box may have no final position, in which case getFinalX and getFinalY
         * return null.
         */
        public Integer finalX;

        public Integer finalY;

        public String image;

        /**
         * The only field in this file marked JsonModel.Optional.
         */
        @JsonModel.Optional
        public String imageFull;

        public boolean isVertical;

        @Override
        public int getCenterX() {
            return centerX;
        }

        @Override
        public int getCenterY() {
            return centerY;
        }

        /**
         * Narrows the stored double to float. A value like 0.5 survives exactly, while 0.1 comes
         * back as the nearest float.
         */
        @Override
        public float getAnchorX() {
            return (float) anchorX;
        }

        @Override
        public float getAnchorY() {
            return (float) anchorY;
        }

        @Override
        public Integer getFinalX() {
            return finalX;
        }

        @Override
        public Integer getFinalY() {
            return finalY;
        }

        @Override
        public String getImage() {
            return image;
        }

        @Override
        public String getImageFull() {
            return imageFull;
        }

        @Override
        public boolean isVertical() {
            return isVertical;
        }

    }

    /**
     * An offset plus a width and height. The same type serves both sizeOpen and sizeClosed.
     */
    public static class Size extends Model implements
            ata.crayfish.casino.interfaces.slots.YesNoConfig.Size {

        public int offsetX;

        public int offsetY;

        public int width;

        public int height;

        @Override
        public int getOffsetX() {
            return offsetX;
        }

        @Override
        public int getOffsetY() {
            return offsetY;
        }

        @Override
        public int getWidth() {
            return width;
        }

        @Override
        public int getHeight() {
            return height;
        }

    }

    /**
     * One tile: grid position, three image names for the normal, selected and disabled states, an
     * audio name, and its own five animations mirroring the five config-wide defaults.
     */
    public static class TileImpl extends Model implements
            ata.crayfish.casino.interfaces.slots.YesNoConfig.Tile {

        public int xPos;

        public int yPos;

        public String tileImage;

        public String tileSelected;

        public String tileDisabled;

        public String audio;

        public AnimationImpl selectAnimation;

        public AnimationImpl deselectAnimation;

        public AnimationImpl selectedRevealAnimation;

        public AnimationImpl revealAnimation;

        public AnimationImpl rejectAnimation;

        @Override
        public int getxPos() {
            return xPos;
        }

        @Override
        public int getyPos() {
            return yPos;
        }

        @Override
        public String getTileImage() {
            return tileImage;
        }

        @Override
        public String getTileSelected() {
            return tileSelected;
        }

        @Override
        public String getTileDisabled() {
            return tileDisabled;
        }

        @Override
        public String getAudio() {
            return audio;
        }

        @Override
        public AnimationImpl getSelectAnimation() {
            return selectAnimation;
        }

        @Override
        public AnimationImpl getDeselectAnimation() {
            return deselectAnimation;
        }

        @Override
        public AnimationImpl getSelectedRevealAnimation() {
            return selectedRevealAnimation;
        }

        @Override
        public AnimationImpl getRevealAnimation() {
            return revealAnimation;
        }

        @Override
        public AnimationImpl getRejectAnimation() {
            return rejectAnimation;
        }

    }

    /**
     * Names an animation and says whether it plays backward and repeats. The boolean getters start
     * with get, not is, to match the interface.
     */
    public static class AnimationImpl extends Model implements
            ata.crayfish.casino.interfaces.slots.YesNoConfig.AnimationConfig {

        public String name;

        public boolean backward;

        public boolean repeat;

        @Override
        public boolean getRepeat() {
            return repeat;
        }

        @Override
        public boolean getBackward() {
            return backward;
        }

        @Override
        public String getName() {
            return name;
        }
    }

    /**
     * Adds a screen position to an animation. Because it extends AnimationImpl, one object is both
     * an AnimationConfig and a BackgroundAnimation.
     */
    public static class BackgroundAnimationImpl extends AnimationImpl implements
            ata.crayfish.casino.interfaces.slots.YesNoConfig.BackgroundAnimation {

        public int xPos;

        public int yPos;

        @Override
        public int getxPos() {
            return xPos;
        }

        @Override
        public int getyPos() {
            return yPos;
        }

    }

    /**
     * Only takes this object's lock around the base loader, so two loads into the same config
     * can't overlap; it adds no parsing of its own.
     */
    @Override
    protected synchronized void loadFromJSON(JSONObject json)
            throws ModelException {
        super.loadFromJSON(json);
    }

}
