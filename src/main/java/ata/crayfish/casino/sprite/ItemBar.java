/*
 * Draws a horizontal bar of item slots with rows of lights on both sides. Each slot index has a
 * blank background sprite, a Tile showing the item's current status, and a hidden copy Tile used
 * to fly the item away. items holds each slot's status. setItemAtIndex and setProgress change
 * slots at once, animateItemToIndex flies an item into its slot, and animateWin spins the items
 * and sends copies to targets. Animations run on game.tweenManager. Layout derives from
 * collectionBar, so it is created and sized before the lights and slots.
 */
package ata.crayfish.casino.sprite;

import ata.crayfish.CrayfishGame;
import ata.crayfish.casino.tween.TweenUtils;
import ata.crayfish.sprite.SpriteActor;

import aurelienribon.tweenengine.BaseTween;
import aurelienribon.tweenengine.Timeline;
import aurelienribon.tweenengine.Tween;
import aurelienribon.tweenengine.TweenCallback;
import aurelienribon.tweenengine.equations.Sine;

import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Group;

import java.util.ArrayList;
import java.util.List;

public class ItemBar extends Group{
    
    public static final int STATUS_EMPTY = 0;
    public static final int STATUS_FILLED = 1;
    public static final int STATUS_GLOWING = 2;
    
    int numItems;
    int itemId=1;
    /**
     * Both lists get the same number of lights from setupLights, which animateWin relies on when
     * indexing them together.
     */
    List<LightSprite> leftLights=new ArrayList<LightSprite>(), rightLights=new ArrayList<LightSprite>();
    /**
     * itemSprites, itemSpritesCopies, spaces and items are parallel: index i in each refers to
     * slot i.
     */
    List<Tile> itemSprites=new ArrayList<Tile>(), itemSpritesCopies=new ArrayList<Tile>();
    List<SpriteActor> spaces=new ArrayList<SpriteActor>();    
    List<Integer> items=new ArrayList<Integer>();
    CrayfishGame game;
    SpriteActor collectionBar;
    int numCollected, numTotalCollected;
    /**
     * Spacing values: with 5 items each slot takes ITEM_SIZE+ITEM_SPACING = 21 units, and lights
     * repeat every LIGHT_SIZE+LIGHT_SPACING = 18.
     */
    final int LIGHT_SIZE = 12, LIGHT_OFFSET = 4, LIGHT_SPACING = 6;
    final int ITEM_OFFSET = 10, ITEM_SPACING = 5, ITEM_SIZE = 16;
    
    /**
     * itemId selects the texture family by its numeric suffix. setupLights and setupItems must run
     * after collectionBar is sized, because both read its x, width and height.
     */
    public ItemBar(CrayfishGame game, int numItems, int itemId) {
        this.numItems = numItems;
        this.game = game;
        this.itemId = itemId;
        
        collectionBar = new SpriteActor(game.getTexture("item_collection/item_bar_large"));
        // Width is 21 per item plus 10, so 5 items give 115.
        collectionBar.setSize(numItems*(ITEM_SIZE+ITEM_SPACING)+ITEM_OFFSET, collectionBar.getHeight());
        // getWidth is fixed at 320, so 5 items put the bar at x 160-57.5 = 102.5.
        collectionBar.setPosition(getWidth()/2-collectionBar.getWidth()/2, 0);
        addActor(collectionBar);
        
        setupLights();
        setupItems();
    }
    
    private void setupItems(){
        for (int i=0; i<numItems; i++){
            items.add(STATUS_EMPTY);
            SpriteActor space = 
                    new SpriteActor(game.getTexture(String.format("reward_item_blank-%d", itemId)));
            // The blank sprite is centred horizontally on the slot's resting x and vertically on
            // the bar.
            space.setPosition(-space.getWidth()/2+collectionBar.getX()+LIGHT_OFFSET*2+ITEM_OFFSET+i*(ITEM_SIZE+ITEM_SPACING),
                    getHeight()/2-space.getHeight()/2);
            addActor(space);
            spaces.add(space);
            
            Tile tile = new Tile(game);
            tile.setSprite(game.getTexture(getImageForStatus(STATUS_EMPTY)));
            // Tiles are placed with their lower-left corner at the resting point and scaled from
            // origin 0,0, so scale tweens grow them up and to the right.
            Vector2 pos = getItemRestingPosition(i);
            tile.setPosition(pos.x, pos.y);
            tile.setVisible(false);
            tile.setOrigin(0, 0);
            addActor(tile);
            itemSprites.add(tile);
            
            // copy animated by moveItemCopyToLocation
            tile = new Tile(game);
            tile.setSprite(game.getTexture(getImageForStatus(STATUS_EMPTY)));
            tile.setPosition(pos.x, pos.y);
            tile.setVisible(false);
            tile.setOrigin(0, 0);
            addActor(tile);
            itemSpritesCopies.add(tile);
        }
    }
    
    /**
     * Any status other than FILLED or GLOWING falls back to the blank texture.
     */
    private String getImageForStatus(int status){
        String image = String.format("reward_item_blank-%d", itemId);
        
        if (status==STATUS_FILLED){
            image = String.format("reward_item-%d", itemId);
        } else if (status==STATUS_GLOWING){
            image = String.format("reward_item_glow-%d", itemId);
        }
        return image;
    }
    
    /**
     * The number of lights is set by the space left of the bar. With bar x 102.5, initX is 98.5,
     * and (98.5-4+6)/18 = 5.58 truncates to 5 lights per side. If bar x is below 2, the count is
     * zero or negative and no lights are made.
     */
    private void setupLights(){
        float initX = collectionBar.getX()-LIGHT_OFFSET;
        float endX = collectionBar.getX()+collectionBar.getWidth()+LIGHT_OFFSET-1;
        int numLights = (int) ((initX-LIGHT_OFFSET+LIGHT_SPACING) 
                                            / (LIGHT_SIZE+LIGHT_SPACING));
        
        // left lights
        for (int i=0; i<numLights; i++){
            LightSprite light = new LightSprite(game, 500, i);
            // getHeight equals the bar height here, so this centres each light vertically on the
            // bar.
            float positionY = getHeight()-collectionBar.getHeight()/2-light.getHeight()/2;
            // Left light i has its right edge at initX - i*18, so the row extends leftward.
            light.setPosition(initX-i*(LIGHT_SIZE+LIGHT_SPACING)-light.getWidth(), 
                    positionY);
            leftLights.add(light);
            addActor(light);
        }
        
        // right lights
        for (int i=0; i<numLights; i++){
            LightSprite light = new LightSprite(game, 500, i);
            // Right lights start at endX+4 and step right by 18. With 5 items, endX is 220.5 and
            // the first light is at 224.5.
            light.setPosition(endX+LIGHT_OFFSET+i*(LIGHT_SIZE+LIGHT_SPACING), 
                    getHeight()-collectionBar.getHeight()/2-light.getHeight()/2);
            rightLights.add(light);
            addActor(light);
        }
    }
    
    /**
     * Sets a slot immediately. EMPTY hides the tile so the blank sprite shows. Any other status
     * swaps the texture and snaps the tile back to its resting place, undoing any earlier move.
     */
    public void setItemAtIndex(int index, int status){
        items.set(index, status);
        Tile item = itemSprites.get(index);
        
        if (status==STATUS_EMPTY){
            item.setVisible(false);
        } else {
            item.setSprite(game.getTexture(getImageForStatus(status)));
            Vector2 toPosition = getItemRestingPosition(index);            
            item.setPosition(toPosition.x, toPosition.y);
            item.setOrigin(0, 0);
            item.setVisible(true);
        }
    }
    
    /**
     * Flies the slot's tile from fromPosition to its resting place, then runs nextAction, which
     * may be null. An EMPTY status skips the animation and runs nextAction synchronously.
     */
    public void animateItemToIndex(final Vector2 fromPosition, final int index, final int status, final Runnable nextAction){
        if (status==STATUS_EMPTY){
            setItemAtIndex(index, status);
            if (nextAction!=null){
                nextAction.run();
            }
            return;
        }
        
        // fill preceding blank spots
        for (int i=0; i<index; i++){
            if (items.get(i)==STATUS_EMPTY){
                setItemAtIndex(i, STATUS_FILLED);
            }
        }
        
        // The status is recorded before the animation starts, so setProgress and later calls see
        // it immediately.
        items.set(index, status);
        Tile item = itemSprites.get(index);
        item.setSprite(game.getTexture(getImageForStatus(status)));
        item.setPosition(fromPosition.x, fromPosition.y);
        item.setOrigin(0, 0);
        item.setVisible(true);
        
        Vector2 controlPt1, controlPt2, toPosition;
        toPosition = getItemRestingPosition(index);
        float diffX = toPosition.x - fromPosition.x;
        // Both control points sit 25 below the target at 35% and 65% of the horizontal distance.
        // From (0,0) to (100,50), they are (35,25) and (65,25).
        controlPt1 = new Vector2(fromPosition.x+diffX*0.35f, toPosition.y-25);
        controlPt2 = new Vector2(fromPosition.x+diffX*0.65f, toPosition.y-25);
        
        float STANDARD_SPEED = 100;
        float d1=fromPosition.dst(controlPt1), 
              d2=controlPt1.dst(controlPt2),
              d3=controlPt2.dst(toPosition);
        float totalDistance = d1+d2+d3;
        // Duration grows with the three-leg path length at 100 distance units per 1000 duration
        // units. In the example, the legs are 43.0+30+43.0 = 116, giving 1160.
        float totalDuration = totalDistance*1000/STANDARD_SPEED;
        
        // move to new position
        Tween moveTimeline = Tween.to(item, 1, totalDuration);
        moveTimeline.target(toPosition.x, toPosition.y);
        moveTimeline.waypoint(controlPt1.x, controlPt1.y);
        moveTimeline.waypoint(controlPt2.x, controlPt2.y);
        moveTimeline.ease(Sine.INOUT);
        
        // scale up by 40%
        Timeline flashTimeline = Timeline.createSequence();
        Tween flashUpTimeline = Tween.to(item, 2, totalDuration/3);
        flashUpTimeline.target(item.getScaleX()*1.4f, item.getScaleY()*1.4f);
        flashTimeline.push(flashUpTimeline);
        
        // scale back to normal
        Tween flashDownTimeline = Tween.to(item, 2, totalDuration*2/3);
        // The scale is read while the timeline is built, before any tween runs, so this target is
        // the starting scale. The two scale steps together last as long as the move.
        flashDownTimeline.target(item.getScaleX(), item.getScaleY());
        flashTimeline.push(flashDownTimeline);
        
        Timeline timeline = Timeline.createParallel();
        timeline.push(moveTimeline);
        timeline.push(flashTimeline);
        
        // CALLBACK
        timeline = TweenUtils.pushRunnable(timeline, new Runnable() {
            
            @Override
            public void run() {
                if (nextAction!=null){
                    nextAction.run();
                }
            }
        });
        
        timeline.start(game.tweenManager);
    }
    
    /**
     * With bar x 102.5, slot 0 rests at x 102.5+8+10 = 120.5, and slot 2 at 162.5. y is half the
     * bar height.
     */
    public Vector2 getItemRestingPosition(int index){
        return new Vector2(collectionBar.getX()+LIGHT_OFFSET*2+ITEM_OFFSET+index*(ITEM_SIZE+ITEM_SPACING),
            getHeight()/2);
    }
    
    /**
     * Uses the copy tile, so the slot's own tile stays put while the copy starts at the resting
     * point and moves to target over 1000 with the same scale flash. The status is stored at once.
     */
    public Timeline moveItemCopyToLocation(final Vector2 target, int index, int status){
        items.set(index, status);
        
        Vector2 position = getItemRestingPosition(index);
        Tile item = itemSpritesCopies.get(index);
        item.setSprite(game.getTexture(getImageForStatus(status)));
        item.setPosition(position.x, position.y);
        item.setOrigin(0, 0);
        item.setVisible(true);
        
        // move to new position
        Tween moveTimeline = Tween.to(item, 1, 1000);
        moveTimeline.target(target.x, target.y);
        moveTimeline.ease(Sine.INOUT);
        
        // scale up by 40%
        Timeline flashTimeline = Timeline.createSequence();
        Tween flashUpTimeline = Tween.to(item, 2, 1000f/3);
        flashUpTimeline.target(item.getScaleX()*1.4f, item.getScaleY()*1.4f);
        flashTimeline.push(flashUpTimeline);
        
        // scale back to normal
        Tween flashDownTimeline = Tween.to(item, 2, 1000f*2/3);
        flashDownTimeline.target(item.getScaleX(), item.getScaleY());
        flashTimeline.push(flashDownTimeline);
        
        Timeline timeline = Timeline.createParallel();
        timeline.push(moveTimeline);
        timeline.push(flashTimeline);
        
        // CALLBACK
        timeline.setCallbackTriggers(TweenCallback.COMPLETE);
        timeline.setCallback(new TweenCallback() {
            
            @Override
            public void onEvent(int type, BaseTween<?> source) {
                item.setVisible(false);
            }
        });
        
        // The timeline is returned unstarted: the caller must start it or push it into another
        // timeline, as animateWin does.
        return timeline;
    }
    
    /**
     * Sets every light offset to 0 for the duration and builds one parallel timeline of per-item
     * rotate-and-pulse animations. When it ends, nextAction runs and each light's offset is
     * restored to its index, the same index passed when the light was created.
     */
    public void animateWin(Vector2[] targets, final Runnable nextAction){
        for (LightSprite light : leftLights){
            light.setOffset(0);
        }
        for (LightSprite light : rightLights){
            light.setOffset(0);
        }
        
        Timeline timeline = Timeline.createParallel();
        
        // Only slots that have both a sprite and a targets entry are animated.
        for (int i=0; i<Math.min(targets.length, itemSprites.size()); i++){
            Tile item = itemSprites.get(i);
            
            Timeline itemTimeline = Timeline.createParallel();
            
            Tween rotationTween = Tween.to(item, 3, 1000);
            rotationTween.targetRelative(360);
            itemTimeline.push(rotationTween);
            
            Tween scaleTween = Tween.to(item, 2, 500);
            // The scale target is an absolute 1.5, not relative to the tile's current scale.
            scaleTween.target(1.5f, 1.5f);
            scaleTween.repeatYoyo(1, 0);
            itemTimeline.push(scaleTween);
            
            itemTimeline.repeat(3, 0);
            // A null target skips the fly-out copy for that slot.
            if (targets[i]!=null){
                itemTimeline.push(moveItemCopyToLocation(targets[i], i, STATUS_FILLED));
            }
            
            timeline.push(itemTimeline);
        }
        
        timeline = TweenUtils.pushRunnable(timeline, new Runnable() {
            
            @Override
            public void run() {
                // nextAction is called without a null check, so callers must pass one.
                nextAction.run();
                
                for (int i=0; i<leftLights.size(); i++){
                    leftLights.get(i).setOffset(i);
                    rightLights.get(i).setOffset(i);
                }
            }
        });
        
        timeline.start(game.tweenManager);
    }
    
    /**
     * New prizes take precedence over earlier ones. With numLastPrizes 3, numNewPrizes 1 and 5
     * items, the statuses become GLOWING, FILLED, FILLED, EMPTY, EMPTY.
     */
    public void setProgress(int numLastPrizes, int numNewPrizes){
        for (int i=0; i<numItems; i++){
            int status;
            if (i<numNewPrizes){
                status = STATUS_GLOWING;
            } else if (i<numLastPrizes){
                status = STATUS_FILLED;
            } else {
                status = STATUS_EMPTY;
            }
            
            // Only slots whose status changes are reset, so tiles already in the right state are
            // left alone.
            if (items.get(i)!=status){
                setItemAtIndex(i, status);
            }
        }
    }
    
    @Override
    public float getHeight() {
        // Returns 0 until collectionBar has been assigned in the constructor.
        return collectionBar==null?0:collectionBar.getHeight();
    }
    
    @Override
    public float getWidth() {
        // Fixed width used to centre the bar, whatever the number of items.
        return 320;
    }
    
}
