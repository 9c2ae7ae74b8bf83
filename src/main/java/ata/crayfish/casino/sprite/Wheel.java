/*
 * Draws and animates a prize wheel as a scene2d Group: a frame sprite layered over a rotating
 * group of numSegments wedges, each built from a generated pie-slice texture plus an icon and
 * optional vertical text for its prize. Callers load prizes with setBonusGame and start a
 * repeating chain of constant-speed spin tweens with spinWheel. Once setResult has picked a
 * segment, the next completed spin tween switches to an ease-out tween that lands inside that
 * segment, and stopCallback pulses the winner and notifies the delegate. The callbacks share the
 * flags spinning, stopping and ready together with resultIndex, and most scene changes are posted
 * with Gdx.app.postRunnable and run on game.tweenManager.
 */
package ata.crayfish.casino.sprite;

import ata.crayfish.CrayfishGame;
import ata.crayfish.casino.bonusgame.WheelGame;
import ata.crayfish.casino.interfaces.WheelGameChoice;
import ata.crayfish.casino.interfaces.slots.BonusGameData;
import ata.crayfish.sprite.DistanceFieldLabel;
import ata.crayfish.sprite.SpriteActor;

import aurelienribon.tweenengine.BaseTween;
import aurelienribon.tweenengine.Timeline;
import aurelienribon.tweenengine.Tween;
import aurelienribon.tweenengine.TweenCallback;
import aurelienribon.tweenengine.TweenEquations;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;

import java.util.ArrayList;
import java.util.List;

public class Wheel extends Group {

    public static final String TAG = "WheelGame";
    private CrayfishGame game;
    private WheelGame.WheelGameDelegate delegate;
    /**
     * Pixel inset from the frame's half-width to the coloured disc, so the radius is frame width /
     * 2 minus 18.
     */
    private float WHEEL_BORDER_WIDTH = 18;
    private final static float PRIZE_SIZE = 25;

    /*
        Wheel properties
     */
    private final static float ITEM_SIZE = 50;
    /**
     * Fixed at construction; setupWheel always builds this many wedges, even when fewer prizes are
     * loaded.
     */
    private int numSegments;
    /**
     * False while the wheel is being rebuilt or the result animation is starting; set true after
     * setupWheel, after an early stop, and 1000 after updateWheel.
     */
    private boolean ready = false;
    /**
     * Durations are passed straight to the tweens and also divided by 1000 to turn
     * degrees-per-second into degrees per tween.
     */
    private float HIGH_SPEED_DURATION = 2000;
    private float SLOWDOWN_DURATION = 3500;
    /**
     * Degrees per second derived in spinWheel; its sign gives the spin direction used when
     * choosing the landing angle.
     */
    private float angularVelocity = 0f;
    /**
     * Rest rotation: half a segment plus whole segments until it reaches at least 90 degrees.
     */
    private float startingRotation = 0f;
    /**
     * Only the central 80% of a segment's width can be chosen as the landing angle, which keeps
     * the pointer away from wedge edges.
     */
    private float constrictor = 0.8f;   // range of possible positions
    /**
     * Wheel rotation in degrees, within one turn, where the chosen segment sits under the pointer;
     * it is -1 until setResult runs.
     */
    private float finalAngle = 0f;
    private boolean spinning = false;
    /**
     * Set by stopWheel to end the spin loop without a result, and set internally once the slowdown
     * tween has started.
     */
    private boolean stopping = false;
    private ArrayList<WheelGameChoice> prizes = new ArrayList<WheelGameChoice>();
    /**
     * Index into prizes of the winning segment; -1 makes spinCallback keep spinning at full speed.
     */
    private int resultIndex = -1;
    private List<Color> colors = new ArrayList<Color>();
    /**
     * Disc radius, arc length per segment and segment angle in degrees are all derived from the
     * initial frame width; later frame swaps do not recompute them.
     */
    private double radius;
    private double arcLength;
    private double angle;   // radians
    private double angleDeg;
    private final Color textColor;

    /*
        Sprite properties
     */
    private Actor wheelFrame;
    /**
     * Rotating container for the wedges; the frame is added after it so it draws on top.
     */
    private Group wheel;
    /**
     * Parallel lists indexed by segment: the whole wedge, its icon/text group, and any item
     * delivered through setWheelItem.
     */
    private List<Group> wheelSegments = new ArrayList<Group>();
    private List<Group> wheelSegmentContents = new ArrayList<Group>();
    private List<Actor> itemPlaceholders = new ArrayList<Actor>();

    public Wheel(CrayfishGame game, WheelGame.WheelGameDelegate delegate, int numSegments, Color textColor, List<Color> colors){
        super();
        this.game = game;
        this.delegate = delegate;
        this.numSegments = numSegments;

        // The initial frame gives the size that radius and the wedge geometry are computed from.
        wheelFrame = new SpriteActor(game.getTexture("wheel_border1"));
        wheelFrame.setOrigin(wheelFrame.getWidth()/2,wheelFrame.getHeight()/2);

        /*
            Background circle calculations
         */
        radius = wheelFrame.getWidth()/2 - WHEEL_BORDER_WIDTH;
        arcLength = 2 * Math.PI * radius / (double)numSegments; // circumference of the circle divided by the number of items to display
        // Because arcLength is 2πr/n, angle is always 2π/n regardless of radius; with n = 8,
        // angleDeg is 45.
        angle = arcLength / radius; // finds the angle that this arc length occurs at
        angleDeg = 180 * angle / Math.PI;
        // With 8 segments this gives 22.5, then 67.5, then stops at 112.5.
        startingRotation = (float)angleDeg / 2;
        while(startingRotation < 90){
            startingRotation += (float)angleDeg;
        }

        this.textColor = textColor;
        this.colors = colors;

        wheel = new Group();
        wheel.setOrigin(wheelFrame.getWidth()/2, wheelFrame.getHeight()/2);
        addActor(wheel);
        addActor(wheelFrame);
    }

    /*
        Wheel-Animation
     */
    @Override
    public float getHeight() {
        return wheelFrame.getHeight();
    }

    @Override
    public float getWidth() {
        return wheelFrame.getWidth();
    }

    public void spinWheel(float velocity){
        spinning = true;

        // Converts a linear rim speed into degrees per second (v / r radians); for example, v =
        // 300 and r = 150 give about 114.6 degrees per second.
        angularVelocity = velocity / (float)radius * (180f / (float)Math.PI);

        // Each spin tween covers the distance travelled in HIGH_SPEED_DURATION / 1000 seconds, so
        // chained tweens keep a constant speed.
        performSpin(angularVelocity * HIGH_SPEED_DURATION / 1000);
    }
    /**
     * Tweens the wheel by a relative amount from its current rotation with linear easing;
     * spinCallback runs on completion and decides whether to repeat.
     */
    public void performSpin(final float rotation){
        Gdx.app.postRunnable(new Runnable() {
            @Override
            public void run() {
                Tween.to(wheel, 3, HIGH_SPEED_DURATION)
                        .target(wheel.getRotation() + rotation)
                        .ease(TweenEquations.easeNone)
                        .setCallback(spinCallback)
                        .setCallbackTriggers(TweenCallback.COMPLETE)
                        .start(game.tweenManager);
            }
        });

    }
    /**
     * Runs after each full-speed segment: it either ends an early stop, repeats the spin while no
     * result exists, or starts the slowdown toward finalAngle.
     */
    private TweenCallback spinCallback = new TweenCallback() {
        @Override
        public void onEvent(int i, BaseTween<?> baseTween) {
            if(stopping){
                // Early stop without a result: the wheel snaps back to its rest rotation and is
                // ready again.
                wheel.setRotation(startingRotation);
                stopping = false;
                spinning = false;
                ready = true;
                return;
            }
            if(resultIndex == -1){
                performSpin(angularVelocity * HIGH_SPEED_DURATION / 1000);
            } else {
                // slow down then target angle with random offset
                stopping = true;
                // easeOutQuart starts at four times its average speed, so a tween that begins at
                // angularVelocity covers about angularVelocity × duration / 4; this predicted
                // resting point is then nudged to finalAngle.
                float angle = wheel.getRotation() + angularVelocity/4 * SLOWDOWN_DURATION / 1000;  // We cheat a little with how the wheel slows down, so predict where we will be in that time
                float diff = 0;
                if(angularVelocity > 0) {
                    // For a clockwise-positive spin, diff is forced into (0, 360] so the wheel
                    // only moves forward; for example, angle 1000 (280 mod 360) and finalAngle 45
                    // give -235, then 125, so the target is 1125, which is 45 mod 360.
                    diff = finalAngle - angle % 360;
                    if (diff <= 0) {
                        diff = 360 + diff;
                    }
                } else {
                    // Java's % keeps the sign of a negative angle, so with angle -1000 (-280) and
                    // finalAngle 45 this gives -35, target -1035, which is again 45 degrees modulo
                    // 360, while the wheel still moves backward.
                    diff = finalAngle - 360 - angle % 360; // - 360 for counterclockwise spin
                    if(diff > 0){
                        diff = diff - 360;
                    }
                }
                final float targetRotation = angle + diff;
                Gdx.app.postRunnable(new Runnable() {
                    @Override
                    public void run() {
                        Tween.to(wheel, 3, SLOWDOWN_DURATION)
                                .target(targetRotation)
                                .ease(TweenEquations.easeOutQuart)
                                .setCallback(stopCallback)
                                .setCallbackTriggers(TweenCallback.COMPLETE)
                                .start(game.tweenManager);
                    }
                });
            }
        }
    };
    /**
     * Fires when the slowdown tween ends: it clears the spin flags, pulses the winning segment's
     * contents, and calls the delegate without waiting for the pulse.
     */
    private TweenCallback stopCallback = new TweenCallback() {
        @Override
        public void onEvent(int i, BaseTween<?> baseTween) {
            spinning = false;
            stopping = false;
                ready = false;
                Gdx.app.postRunnable(new Runnable() {
                    @Override
                    public void run() {
                        // Seven 215-unit scale steps alternate 1.1 and 0.8 three times and then
                        // settle at 1, all on the winner's contents group.
                        Timeline t = Timeline.createSequence();

                        t.push(
                                Tween.to(wheelSegmentContents.get(resultIndex), 2, 215)
                                        .target(1.1f, 1.1f)
                        );

                        t.push(
                                Tween.to(wheelSegmentContents.get(resultIndex), 2, 215)
                                        .target(0.8f, 0.8f)
                        );

                        t.push(
                                Tween.to(wheelSegmentContents.get(resultIndex), 2, 215)
                                        .target(1.1f, 1.1f)
                        );

                        t.push(
                                Tween.to(wheelSegmentContents.get(resultIndex), 2, 215)
                                        .target(0.8f, 0.8f)
                        );

                        t.push(
                                Tween.to(wheelSegmentContents.get(resultIndex), 2, 215)
                                        .target(1.1f, 1.1f)
                        );

                        t.push(
                                Tween.to(wheelSegmentContents.get(resultIndex), 2, 215)
                                        .target(0.8f, 0.8f)
                        );

                        t.push(
                                Tween.to(wheelSegmentContents.get(resultIndex), 2, 215)
                                        .target(1f, 1f)
                        );
                        t.start(game.tweenManager);
                    }
                });
                // Runs before the posted pulse timeline starts, because that runnable executes
                // later on the render thread.
                delegate.onReachedResult();
        }
    };

    /*
        Display Wheel
     */
    public void setBonusGame(final ArrayList<? extends WheelGameChoice> choices, final int textureVariation, final float delay){
        // Delayed variant: waits `delay` on the tween manager, then runs the immediate overload on
        // the render thread.
        Gdx.app.postRunnable(new Runnable() {
            @Override
            public void run() {
                Tween.call(new TweenCallback() {
                    @Override
                    public void onEvent(int i, BaseTween<?> baseTween) {
                        setBonusGame(choices, textureVariation);
                    }
                }).delay(delay).start(game.tweenManager);
            }
        });
    }

    public void setBonusGame(final ArrayList<? extends WheelGameChoice> choices, final int textureVariation){
        // Copies the choices so later changes to the caller's list do not alter the segments.
        prizes.clear();
        for(WheelGameChoice wgc : choices){
            prizes.add(wgc);
        }
        // Clears any previous result so that a new spin loops until setResult is called again.
        resultIndex = -1;
        finalAngle = -1;
        ready = false;

        Actor oldFrame = wheelFrame;
        // The texture key is "wheel_border" followed by the variation number; the swap keeps the
        // frame at the same child position, above the wheel.
        wheelFrame = new SpriteActor(game.getTexture("wheel_border" + String.valueOf(textureVariation)));
        wheelFrame.setOrigin(wheelFrame.getWidth()/2,wheelFrame.getHeight()/2);

        if(oldFrame != null){
            swapActor(oldFrame, wheelFrame);
        } else {
            addActor(wheelFrame);
        }

        setupWheel();
    }
    public void updateWheel(final ArrayList<? extends WheelGameChoice> prizes, final float delay){
        Gdx.app.postRunnable(new Runnable() {
            @Override
            public void run() {
                Tween.call(new TweenCallback() {
                    @Override
                    public void onEvent(int i, BaseTween<?> baseTween) {
                        updateWheel(prizes);
                    }
                }).delay(delay).start(game.tweenManager);
            }
        });
    }
    /**
     * Replaces prizes that match by choiceId and rebuilds only those wedges, animating each one
     * around its rebuild.
     */
    public void updateWheel(final ArrayList<? extends WheelGameChoice> prizes){
        for(WheelGameChoice prize : prizes){
            int segment = 0;
            for(WheelGameChoice wgc : this.prizes){
                if(wgc.getChoiceId() == prize.getChoiceId()){
                    break;
                }
                segment++;
            }
            // A prize with no matching id stops the whole loop, so any prizes after it in the list
            // are not applied.
            if(segment >= this.prizes.size()){
                break;
            }

            this.prizes.set(segment, prize);
            final int segment_ = segment;
            Gdx.app.postRunnable(new Runnable() {
                @Override
                public void run() {
                    Timeline t = Timeline.createSequence();
                    // Tween type 4 on the existing wedge goes to 0, then the wedge is rebuilt,
                    // then an easeOutQuad tween goes back to 1.
                    t.push(
                            Tween.to(wheelSegments.get(segment_), 4, 500).target(0)
                    );
                    t.push(
                            Tween.call(new TweenCallback() {
                                @Override
                                public void onEvent(int i, BaseTween<?> baseTween) {
                                    setupWedge(segment_);
                                }
                            })
                    );

                    t.push(
                            Tween.to(wheelSegments.get(segment_), 4, 500).ease(TweenEquations.easeOutQuad).target(1)
                    );
                    t.start(game.tweenManager);
                }
            });
        }
        // Sets ready 1000 after the updates are posted, which is about the length of the two
        // 500-unit tweens.
        Gdx.app.postRunnable(new Runnable() {
            @Override
            public void run() {
                Tween.call(new TweenCallback() {
                    @Override
                    public void onEvent(int i, BaseTween<?> baseTween) {
                        ready = true;
                    }
                }).delay(1000).start(game.tweenManager);
            }
        });
    }
    /**
     * Maps a choice id to its segment and picks a random landing angle near that segment's centre,
     * which spinCallback uses once the current spin tween ends.
     */
    public void setResult(int resultId){
        int i = 0;
        for(WheelGameChoice prize : prizes){
            if(prize.getChoiceId() == resultId){
                break;
            }
            i++;
        }
        resultIndex = i;
        // Wedge i is drawn rotated by -i × angleDeg, so rotating the wheel by +i × angleDeg brings
        // it to wedge 0's position; for example, with 8 segments and i = 2 the angle is random
        // within [72, 108].
        float a = (float)angleDeg * (float)(i);
        float lowerBound = a - ((float)(angleDeg) / 2 * constrictor);
        float upperBound = a + ((float)(angleDeg) / 2 * constrictor);
        finalAngle = (float)Math.random() * (upperBound - lowerBound) + lowerBound;
    }
    public void stopWheel(){
        stopping = true;
    }

    /*
        Draw Wheel
     */
    public void setupWheel(){

        // Rotation is zeroed before rebuilding and set to startingRotation afterwards.
        wheel.setRotation(0f);
        for(Group g : wheelSegmentContents){
            if(g != null) {
                g.clear();
                g.remove();
            }
        }
        for(Group g : wheelSegments){
            if(g != null) {
                // Old wedge textures are disposed here because each wedge owns the texture that
                // getWedgeBackground generated for it.
                disposeWedgeTexture(g);
                g.clear();
                g.remove();
            }
        }
        wheelSegmentContents.clear();
        wheelSegments.clear();
        itemPlaceholders.clear();
        wheel.clear();

        for(int i = 0; i < numSegments; i++) {
            // Null placeholders keep itemPlaceholders the same length as the segments, so
            // setWheelItem can call get and set by index.
            itemPlaceholders.add(null);
            setupWedge(i);
        }
        wheel.setRotation(startingRotation);
        ready = true;
    }

    /**
     * Builds or replaces one wedge: a coloured background, then its contents, then a rotation by
     * -index segments. The background must be the first child so that disposeWedgeTexture can find
     * its texture.
     */
    public void setupWedge(int index){
        Group wedge = new Group();
        wedge.setOrigin(wheelFrame.getWidth() / 2, wheelFrame.getHeight() / 2);
        // The first special of type 4 makes the wedge black; otherwise colours alternate between
        // colors[0] and colors[1], so at least two colours are required.
        Color wheelColor = prizes.size() > 0 && prizes.get(index).getSpecials() != null && prizes.get(index).getSpecials().size() != 0 && (prizes.get(index).getSpecials().get(0).getType() == 4) ? Color.BLACK : this.colors.get(index % 2);
        Group wedgeContent = this.getWedgeContents(index);

        if (index >= this.wheelSegmentContents.size()) {
            this.wheelSegmentContents.add(wedgeContent);
        } else {
            (this.wheelSegmentContents.get(index)).clear();
            (this.wheelSegmentContents.get(index)).remove();
            this.wheelSegmentContents.set(index, wedgeContent);
        }

        wedge.addActor(this.getWedgeBackground(wheelColor));
        wedge.addActor(wedgeContent);
        wedge.rotateBy(-index * (float)angleDeg);

        if (index >= wheelSegments.size()) {
            wheelSegments.add(wedge);
        } else {
            disposeWedgeTexture(wheelSegments.get(index));
            wheelSegments.get(index).clear();
            wheelSegments.get(index).remove();
            wheelSegments.set(index, wedge);
        }
        wheel.addActor(wedge);
    }
    /**
     * Receives a delivered item for a segment on the render thread and places it on that segment's
     * contents.
     */
    public void setWheelItem(final int index, final Actor item, final WheelGameChoice itemChoice){
        Gdx.app.postRunnable(new Runnable() {
            @Override
            public void run() {
                // The item is dropped if the segment's prize has been replaced since the item was
                // requested.
                if(!itemChoice.equals(prizes.get(index))){
                    return;
                }

                if(itemPlaceholders.get(index) != null)
                    itemPlaceholders.get(index).remove();
                item.setOrigin(item.getWidth()/2, item.getHeight()/2);
                // Centres the item horizontally and places it three quarters of the radius above
                // the wheel centre.
                item.setPosition(wheelFrame.getWidth() / 2 - (item.getWidth() / 2),
                        wheelFrame.getHeight() / 2 + (float)(radius)*3/4 - (item.getHeight() / 2));

                // Scales the longer side to ITEM_SIZE; a 200×100 item gets scale 0.25.
                if(item.getHeight() > item.getWidth()){
                    item.setScale(ITEM_SIZE / item.getHeight());
                } else {
                    item.setScale(ITEM_SIZE / item.getWidth());
                }
                wheelSegmentContents.get(index).addActor(item);
                itemPlaceholders.set(index, item);
            }
        });
    }

    public boolean isSpinning(){
        return spinning;
    }

    public boolean isReady(){
        return ready;
    }

    /**
     * Rasterises one pie slice into a radius-by-arcLength pixmap, then pins the image's top-left
     * corner at the wheel centre and rotates it about that corner. It returns null when the
     * geometry is degenerate.
     */
    private Actor getWedgeBackground(Color color){

        if(radius == 0 || arcLength == 0){
            return null;
        }

        // set Pixel
        Pixmap myPix = new Pixmap((int)Math.ceil(radius), (int)Math.ceil(arcLength), Pixmap.Format.RGBA8888 );
        myPix.setColor(color.r, color.g, color.b, color.a);
        // loop through
        for(int x = 0; x < myPix.getWidth(); x++){
            for(int y = 0; y < myPix.getHeight(); y++){
                if(isInWedge(x, y)){
                    myPix.drawPixel(x, y);
                }
            }
        }
        Texture texture = new Texture(myPix);
        TextureRegion region = new TextureRegion(texture);
        // The pixmap is released once the texture is created; the texture itself stays alive until
        // disposeWedgeTexture runs.
        myPix.dispose();
        Actor wedge = new Image(region);
        wedge.setPosition(wheelFrame.getWidth()/2, wheelFrame.getHeight()/2 - wedge.getHeight());
        wedge.setOrigin(0, wedge.getHeight());
        wedge.setRotation((float)angleDeg/2 + 90);
        return wedge;
    }
    /**
     * Builds a segment's decoration: nothing for segments beyond the prize list, a bomb icon with
     * white "BOMB" text for a type-4 special, a 50×50 colour sprite plus a delegate request for
     * other specials, and otherwise a chips icon with the win amount.
     */
    private Group getWedgeContents(int segment){
        Group contents = new Group();
        contents.setOrigin(wheelFrame.getWidth() / 2, wheelFrame.getHeight() / 2);
        SpriteActor specialImage;
        String text = null;
        Color textColor = null;
        if(segment > prizes.size() - 1){
            return contents;
        } else if(prizes.get(segment).getSpecials() != null && prizes.get(segment).getSpecials().size() != 0) {
            if(prizes.get(segment).getSpecials().get(0).getType() == 4) {
                specialImage = new SpriteActor(game.getTexture("icons/bomb"));
                textColor = Color.WHITE;
                text = "BOMB";
            } else {
                specialImage = new SpriteActor(game.getColorSprite(50, 50, 0, 0, 0, 0));
                // The plain sprite stays in place until an item arrives; the argument 100 is
                // passed through unchanged.
                delegate.onGetWheelItem(segment, 100, prizes.get(segment));
            }
        } else {
            specialImage = new SpriteActor(game.getTexture("icons/top_bar_chips"));
            text = String.valueOf(prizes.get(segment).getWinAmount());
            textColor = this.textColor;
        }
        specialImage.setOrigin(specialImage.getWidth()/2,specialImage.getHeight()/2);
        // Places the icon just inside the rim: radius minus the border minus half of PRIZE_SIZE,
        // shifted up by 6 asset-DPI units.
        specialImage.setPosition((wheelFrame.getWidth() / 2) - (specialImage.getWidth() / 2),
                wheelFrame.getHeight() / 2 + (float)(radius) - (WHEEL_BORDER_WIDTH + PRIZE_SIZE /2) - (specialImage.getHeight() / 2) + 6 * game.getAssetDPI());

        if(specialImage.getHeight() > specialImage.getWidth()){
            specialImage.setScale(PRIZE_SIZE / specialImage.getHeight());
        } else {
            specialImage.setScale(PRIZE_SIZE / specialImage.getWidth());
        }

        contents.addActor(specialImage);
        if(text != null) {
            // The text is written vertically, one label per character, and each character sits
            // half its height lower than the previous one.
            for(int i = 0; i <  text.length(); i++){
                DistanceFieldLabel character = new DistanceFieldLabel(game, text.substring(i, i+1), "American-Typewriter-Bold", 15, textColor);
                character.setPosition(wheelFrame.getWidth() / 2 - character.getWidth() / 2,
                        wheelFrame.getHeight() / 2 + (float) (radius) - (WHEEL_BORDER_WIDTH + PRIZE_SIZE)
                                - character.getHeight() * (i + 1) / 2 + 4 * game.getAssetDPI());
                character.setAlignment(Align.center);
                contents.addActor(character);
            }
        }
        return contents;
    }
    /**
     * In pixmap coordinates with x along the slice's straight edge, a pixel is inside when it lies
     * under the line y = x·tan(angle) up to x = r·cos(angle), and inside the circle beyond that.
     * For example, with r = 100 and 8 segments, pixels with x up to 71 need y ≤ x.
     */
    private boolean isInWedge(int x, int y){
        if(this.radius == 0 || this.arcLength == 0){
            return false;
        } else if(x <= (int)Math.ceil(radius * Math.cos(angle))){
            return y <= (int)Math.ceil((double)x * Math.tan(angle));
        } else {
            return Math.sqrt(x*x + y*y) <= radius;
        }
    }
    /**
     * Only acts when the wedge's first child is an Image with a TextureRegionDrawable, which
     * matches the background that setupWedge adds first; a wedge with a null background has
     * nothing disposed.
     */
    private void disposeWedgeTexture(Group wedge){
        if(wedge.getChildren().size > 0 && wedge.getChildren().first() instanceof Image){
            Drawable d = ((Image) wedge.getChildren().first()).getDrawable();
            if(d instanceof TextureRegionDrawable){
                ((TextureRegionDrawable) d).getRegion().getTexture().dispose();
            }
        }
    }



}
