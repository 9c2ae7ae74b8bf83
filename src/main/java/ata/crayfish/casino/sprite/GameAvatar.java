/*
 * Shows a player avatar as a scene2d group centred on its own origin: an optional frame, a square
 * avatar cropped from encoded image bytes, and an optional gift icon padded to a square and
 * removed by a timer. getAvatar and getGift decode the bytes into Pixmaps, make them square and
 * wrap the resulting texture in an Image. The instance methods then scale each Image to
 * AVATAR_SIZE or GIFT_SIZE and place it. avatarData and giftData keep the last bytes so refresh
 * can rebuild both actors. The group reports a fixed 45 by 45 size whatever its children measure.
 */
package ata.crayfish.casino.sprite;

import ata.crayfish.CrayfishGame;
import ata.crayfish.sprite.SpriteActor;

import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.utils.SpriteDrawable;
import com.badlogic.gdx.utils.Timer;

public class GameAvatar extends Group {
    
    public static final float AVATAR_SIZE = 40;
    public static final float FRAME_SIZE = 45;
    public static final float GIFT_SIZE = 20;
    /**
     * Reported by both getWidth and getHeight, so layouts reserve room for the frame, the largest
     * child.
     */
    public static final float SIZE = FRAME_SIZE;

    /**
     * The gift's corner sits at this offset from the origin, so a 20-unit gift spans x 7.5 to 27.5
     * and y -27.5 to -7.5. It overlaps the avatar's lower-right corner, since the avatar spans -20
     * to 20, and extends past it.
     */
    public static final float GIFT_POSITION_X = 7.5f;
    public static final float GIFT_POSITION_Y = -27.5f;
    
    private Actor frame;
    private Actor avatar;
    
    private Timer giftTimer;
    private Actor gift;
    
    /**
     * Last encoded bytes given for the avatar and the gift; refresh rebuilds an actor only when
     * its field is non-null.
     */
    private byte[] avatarData;
    private byte[] giftData;
    private boolean shouldShowFrame=false;
    
    /**
     * Placeholder seat. With a frame, it builds a hidden frame and a pressable invite button, both
     * sized and centred. Without one, it shows the default avatar at a fixed scale, left at
     * position 0,0.
     */
    public GameAvatar(CrayfishGame game, boolean hasFrame) {
        super();
        if (hasFrame){
            frame = new SpriteActor(game.getTexture("game_avatar/avatar_frame"));
            // Dividing the target size by the natural size makes any texture cover 45 units; for
            // example, a 90-pixel frame gets scale 0.5.
            frame.setScaleX(FRAME_SIZE/frame.getWidth());
            frame.setScaleY(FRAME_SIZE/frame.getHeight());
            frame.setPosition(-FRAME_SIZE/2, -FRAME_SIZE/2);
            frame.setVisible(false);
            addActor(frame);
            
            SpriteDrawable avatarImg = new SpriteDrawable(game.getTexture("game_avatar/invite_seat"));
            SpriteDrawable avatarImgPressed = new SpriteDrawable(game.getTexture("game_avatar/invite_seat_pressed"));
            
            avatar = new Button(avatarImg, avatarImgPressed);
            avatar.setScaleX(AVATAR_SIZE/avatar.getWidth());
            avatar.setScaleY(AVATAR_SIZE/avatar.getHeight());
            avatar.setPosition(-AVATAR_SIZE/2, -AVATAR_SIZE/2);
            addActor(avatar);
        } else {
            avatar = new SpriteActor(game.getTexture("default_avatar"));
            avatar.setScale(0.51282054f);
            if (hasFrame){
                addActorBefore(frame, avatar);
            } else {
                addActor(avatar);
            }
        }
    }
    
    /**
     * The frame's initial visibility comes from showFrame. When there is a frame, the avatar is
     * inserted before it in the child order, so the frame is drawn over the avatar.
     */
    public GameAvatar(CrayfishGame game, boolean showFrame, byte[] imageData, boolean hasFrame) {
        avatarData = imageData;
        this.shouldShowFrame = showFrame;
        
        if (hasFrame){
            frame = new SpriteActor(game.getTexture("game_avatar/avatar_frame"));
            frame.setScaleX(FRAME_SIZE/frame.getWidth());
            frame.setScaleY(FRAME_SIZE/frame.getHeight());
            frame.setPosition(-FRAME_SIZE/2, -FRAME_SIZE/2);
            frame.setVisible(shouldShowFrame);
            addActor(frame);
        }
        
        avatar = getAvatar(avatarData);
        avatar.setScaleX(AVATAR_SIZE/avatar.getWidth());
        avatar.setScaleY(AVATAR_SIZE/avatar.getHeight());
        avatar.setPosition(-AVATAR_SIZE/2, -AVATAR_SIZE/2);
        
        if (hasFrame){
            addActorBefore(frame, avatar);
        } else {
            addActor(avatar);
        }
    }
    
    @Override
    public float getHeight() {
        return SIZE;
    }
    
    @Override
    public float getWidth() {
        return SIZE;
    }
    
    /**
     * Rebuilds the avatar from new bytes, then adds the new actor before the old one is removed.
     * hasFrame must match whether a frame was built, because addActorBefore positions the avatar
     * relative to frame.
     */
    public void setAvatar(byte[] imageData, boolean hasFrame){
        avatarData = imageData;
        
        Actor oldAvatar = avatar;
        // If decoding throws, avatar still refers to the old actor, because the assignment never
        // happens; avatarData already holds the new bytes at that point.
        avatar = getAvatar(avatarData);
        avatar.setScaleX(AVATAR_SIZE/avatar.getWidth());
        avatar.setScaleY(AVATAR_SIZE/avatar.getHeight());
        avatar.setPosition(-AVATAR_SIZE/2, -AVATAR_SIZE/2);
        
        if (hasFrame){
            addActorBefore(frame, avatar);
        } else {
            addActor(avatar);
        }
        
        if (oldAvatar!=null){
            removeActor(oldAvatar);
        }
        
    }
    
    public void showFrame(boolean showFrame) {
        shouldShowFrame = showFrame;
        frame.setVisible(showFrame);
    }

    /**
     * Any previous gift and its pending timer are cleared first, so at most one gift and one timer
     * exist at a time. giftData is stored even when durationSeconds is zero or negative and
     * nothing is shown.
     */
    public void setGift(byte[] imageData, int durationSeconds) {
        removeGift();
        
        giftData = imageData;
        if (durationSeconds<=0) return;
        gift = getGift(giftData);
        gift.setScaleX(GIFT_SIZE/gift.getWidth());
        gift.setScaleY(GIFT_SIZE/gift.getHeight());
        gift.setPosition(GIFT_POSITION_X, GIFT_POSITION_Y);
        addActor(gift);
        
        // Each gift gets its own Timer, and removeGift clears and drops it. A replaced gift's task
        // therefore cannot fire removeGift later.
        giftTimer = new Timer();
        giftTimer.scheduleTask(new Timer.Task() {
            @Override
            public void run() {
                removeGift();
            }
        }, durationSeconds);
        giftTimer.start();
    }
    
    /**
     * Can be called when nothing is shown, because each part is cleared only if present. Nulling
     * giftData keeps refresh from bringing the gift back.
     */
    public void removeGift(){
        giftData = null;
        
        if (gift!=null){
            removeActor(gift);
            gift = null;
        }
        
        if (giftTimer!=null){
            giftTimer.clear();
            giftTimer = null;
        }
    }
    
    /**
     * Rebuilds actors from the stored bytes. The avatar is re-added before the frame when there
     * is one.
     */
    public void refresh() {
        if (avatarData != null){
            setAvatar(avatarData, frame != null);
        }
        // Rebuilds the gift with the same size and offset as setGift but starts no timer; a timer
        // already pending still removes it later.
        if (giftData != null){
            removeActor(gift);
            gift = getGift(giftData);
            gift.setScaleX(GIFT_SIZE/gift.getWidth());
            gift.setScaleY(GIFT_SIZE/gift.getHeight());
            gift.setPosition(GIFT_POSITION_X, GIFT_POSITION_Y);
            addActor(gift);
        }
    }
    
    /**
     * Centre-crops to a square whose side is the shorter dimension. A 300x200 image gives size 200
     * and offsetX round(100/2f)=50, copying columns 50 to 249. A 200x301 image gives offsetY
     * round(50.5)=51.
     */
    public static Actor getAvatar(byte[] imageData){
        // crop it into a square
        Pixmap imagePixmap = new Pixmap(imageData, 0, imageData.length);
        int size=Math.min(imagePixmap.getWidth(), imagePixmap.getHeight());
        int offsetX=0, offsetY=0;
        if (imagePixmap.getHeight()>imagePixmap.getWidth()){
            offsetY=Math.round((imagePixmap.getHeight()-imagePixmap.getWidth())/2f);
        } else {
            offsetX=Math.round((imagePixmap.getWidth()-imagePixmap.getHeight())/2f);
        }
        
        Pixmap avatarPixmap = new Pixmap(size, size, Pixmap.Format.RGBA8888);
        avatarPixmap.drawPixmap(imagePixmap, offsetX, offsetY, size, size, 
                                             0, 0, size, size);

        TextureRegion avatarImg = new TextureRegion(new Texture(avatarPixmap));
        imagePixmap.dispose(); avatarPixmap.dispose();
       
        return new Image(avatarImg);
    }
    
    /**
     * Pads to a square whose side is the longer dimension and centres the image along the short
     * side. A 100x60 image gives size 100 and offsetY 20, so its rows land at y 20 to 79 of the
     * new pixmap.
     */
    public static Actor getGift(byte[] imageData){
        // pad it into a square
        Pixmap imagePixmap = new Pixmap(imageData, 0, imageData.length);
        int size=Math.max(imagePixmap.getWidth(), imagePixmap.getHeight());
        int offsetX=0, offsetY=0;
        if (imagePixmap.getHeight()>imagePixmap.getWidth()){
            offsetX=Math.round((size-imagePixmap.getWidth())/2f);
        } else {
            offsetY=Math.round((size-imagePixmap.getHeight())/2f);
        }
        
        Pixmap avatarPixmap = new Pixmap(size, size, Pixmap.Format.RGBA8888);
        avatarPixmap.drawPixmap(imagePixmap, 0, 0, imagePixmap.getWidth(), imagePixmap.getHeight(), 
                                             offsetX, offsetY, imagePixmap.getWidth(), imagePixmap.getHeight());

        TextureRegion avatarImg = new TextureRegion(new Texture(avatarPixmap));
        imagePixmap.dispose(); avatarPixmap.dispose();
       
        return new Image(avatarImg);
    }
    
    
    
}
