package ata.crayfish.casino.interfaces.slots;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

/**
 *
 *
 * "bonusGameType": 5,
 * "background": "bonus-game-3-boxes",
 * "backgroundAnimations": [
 *    {
 *      "name": "animation-name",
 *      "repeat": false,
 *      "backward": false,
 *      "xPos": 231,
 *      "yPos": 50
 *    }
 * ],
 * "labelXOffset": 258,
 * "labelYOffset": 150,
 * "labelTextColor": [209, 199, 6, 255],
 * "winLabelTextColor": [236, 189, 40, 255],
 * "choiceTypeName": "Prize:",
 * "startSequence": {
 *      "messages": [
 *        "Pick an Item Bag",
 *        "Pick an Item Bag",
 *        "Pick an Item Bag",
 *        "Pick an Item Bag"
 *        ],
 *      "textColor": [
 *        144, 240, 189, 255
 *        ]
 *      },
 * "secondSequence": {
 *     "messages": [
 *        "Accept prize or reject?",
 *        "Accept prize or reject?",
 *        "Accept prize or reject?",
 *        "Accept prize or reject?"
 *         ],
 *     "textColor": [
 *        144, 240, 189, 255
 *         ]
 *      },
 * //Positions (x,y) for each possible accept option. Position each rectangle that contains the button.
 * "acceptBoxes": [{
 *          //The image just for rotation (we will need to have the full-size image).
 * //If is null no rotation will be applied to the image
 *          "image": "full-box-name",
 *          //The x,y position that was see at the capture box after trim it.
 * //full box image dimension by the ammount of rotation in 90 degrees
 *          "centerX": 207,
 *          "centerY": 81,
 *          "anchorX": 0.5,
 *          "anchorY":0.3,
 *           //Points that was see at the capture box after trim it.
 * //If not rotation is apply to the top of the image
 *          "finalX": 207,
 *          "finalY":81,
 *          "vertical": false,
 *          "imageFull": "full-box-name"
 *        }, ...{} out of 3 ],
 * //Position and size (in pixels) that fit for the rejection button
 * //Position (and rotation if necessary) to apply when the rejection button is hide
 * "boxReject": {
 *          "image": "full-box-name",
 *          //Position and size (in pixels) that fits the capture box
 *          "centerX": 188,
 *          "centerY": 523,
 *          "anchorX": 0.5,
 *          "anchorY": 0.3,
 *          //Final position to apply when the box is hide
 *          "finalX": 345,
 *          "finalY": 331,
 * ​       "vertical": false
 *    },
 * //max number of tiles to show the result of a win
 * "maxNumTiles": 6,
 * //position to put the selected tile when a prize was win
 * "selectedPositionX": 275,
 * "selectedPositionY": 156,
 * //number of tiles to reveal never can pass 12 or go under 1
 * "tileReveals": 6,
 * //color of the text to reference the prize that is the tile
 * "prizeTextColor": [255, 225, 133, 255]
 * "defaultRevealAnimation":
 * {
 *    "name": "animation-name",
 *    "repeat": false,
 *    "backward": false
 * },
 * "defaultSelectAnimation":
 * {
 *    "name": "animation-name",
 *    "repeat": false,
 *    "backward": false
 * },
 * "defaultDeselectAnimation": {
 *    "name": "animation-name",
 *    "repeat": false,
 *    "backward": false
 * },
 * "defaultSelectedRevealAnimation": {
 *    "name": "animation-name",
 *    "repeat": false,
 *    "backward": false
 * },
 * "defaultRejectAnimation": {
 *    "name": "animation-name",
 *    "repeat": false,
 *    "backward": false
 * },
 * //Game background
 * //Play when reject button is clicked by user
 * "backgroundRejectAnimation": 250,
 * //Position (and rotation plus scale) to the final prize if is different from default
 * //x and y is the representation of the rejection button animation ("boss 1"). At this point
 * // the default background release the control to put the bag over the button.
 *
 * "rewardOffsetX": 0,
 * "rewardOffsetY":0,
 * "tiles": {
 *  //position when something is selected the prize index is just index, does not require to be 0...n.
 *  0: {
 *    "xPos": 10
 *    "yPos": 105,
 *    "tileImage": "tile-name",
 *    "tileSelected": "tile-name-selected",
 *    "tileDisabled": "tile-name-disabled",
 *    "revealAnimation":
 *    {
 *      "name": "animation-name",
 *      "repeat": false,
 *      "backward": false
 *    },
 *    "selectAnimation":
 *    {
 *      "name": "animation-name",
 *      "repeat": false,
 *      "backward": false
 *    },
 *    "deselectAnimation": {
 *       "name": "animation-name",
 *       "repeat": false,
 *       "backward": false
 *    },
 *    "selectedRevealAnimation": {
 *       "name": "animation-name",
 *       "repeat": false,
 *       "backward": false
 *    },
 *    "rejectAnimation": {
 *       "name": "animation-name",
 *       "repeat": false,
 *       "backward": false
 *    },
 *    "audio": "path-to-audio"
 *  }
 *  ...
 *  1: {}..{} for all the prizes from 0 to n-1
 *}
 *{
 *
 */
public interface YesNoConfig extends BaseBonusGameConfig {

    /**
     * Repeat and backward are primitive here, unlike the Boolean flags in the fishing and multiple
     * choice configs, so they always have a value.
     */
    interface AnimationConfig {
        String getName();

        boolean getRepeat();

        boolean getBackward();
    }

    /**
     * Five per-tile animations. The config also has a top-level default for each of these five
     * kinds.
     */
    interface Tile {
        String getTileImage();

        String getTileSelected();

        String getTileDisabled();

        AnimationConfig getRevealAnimation();

        AnimationConfig getSelectAnimation();

        AnimationConfig getDeselectAnimation();

        AnimationConfig getSelectedRevealAnimation();

        AnimationConfig getRejectAnimation();

        String getAudio();

        int getxPos();

        int getyPos();
    }

    /**
     * Used both for each accept box and for the reject box.
     */
    interface TargetBox {
        String getImage();

        String getImageFull();

        int getCenterX();

        int getCenterY();

        /**
         * Integer, so a box may leave its final position null, and unboxing null throws
         * NullPointerException.
         */
        Integer getFinalX();

        Integer getFinalY();

        /**
         * Float anchors; the example config uses 0.5 and 0.3.
         */
        float getAnchorX();

        float getAnchorY();

        boolean isVertical();
    }

    /**
     * One shape is shared by getSizeOpen and getSizeClosed, and it carries an offset as well as a
     * width and height.
     */
    interface Size{
        int getHeight();

        int getWidth();

        int getOffsetX();

        int getOffsetY();
    }

    /**
     * Adds a position to AnimationConfig; repeat and backward stay primitive.
     */
    interface BackgroundAnimation extends AnimationConfig {
        int getxPos();

        int getyPos();
    }

    /**
     * Shared by the start and second sequences. The example textColor is four ints, 144, 240, 189,
     * 255, the same layout as the other color lists.
     */
    interface MessageSequence {
        ImmutableList<String> getMessages();

        ImmutableList<Integer> getTextColor();
    }

    MessageSequence getStartSequence();

    MessageSequence getSecondSequence();

    ImmutableList<? extends BackgroundAnimation> getBackgroundAnimations();


    TargetBox getBoxReject();

    AnimationConfig getDefaultRejectAnimation();

    Size getSizeOpen();

    Size getSizeClosed();

    AnimationConfig getDefaultSelectAnimation();

    AnimationConfig getDefaultSelectedRevealAnimation();

    AnimationConfig getDefaultRevealAnimation();

    /**
     * A plain Integer, 250 in the example, unlike getDefaultRejectAnimation, which returns an
     * AnimationConfig; it may be null.
     */
    Integer getBackgroundRejectAnimation();

    AnimationConfig getDefaultDeselectAnimation();

    /**
     * The example config holds three accept boxes.
     */
    ImmutableList<? extends TargetBox> getAcceptBoxes();

    /**
     * A map keyed by Integer, so look a tile up by its key, not by its position.
     */
    ImmutableMap<Integer, ? extends Tile> getTiles();

    int getShowRewardDelay();

    /**
     * The example config sets both this and maxNumTiles to 6.
     */
    int getTileReveals();

    /**
     * Four ints, 255, 225, 133, 255 in the example.
     */
    ImmutableList<Integer> getPrizeTextColor();

    /**
     * Primitive ints, both 0 in the example config.
     */
    int getRewardOffsetX();

    int getRewardOffsetY();

    /**
     * Integer, so it may be null, unlike the int reward offsets; the example uses 275 and 156.
     */
    Integer getSelectedPositionX();

    Integer getSelectedPositionY();

}
