/*
 * Base libGDX application that loads texture atlases, sets up the tween engine and a fixed 400×600
 * world viewport, and then drives a subclass-built Stage. create() runs once: it asks the subclass
 * for atlases and a stage, sets initialized, and reports the outcome to the registered listeners,
 * so listeners must be added before create() to hear about it. Until initialized is true, render()
 * and resize() do nothing. The sprite helpers search the atlases in list order and divide pixel
 * sizes by the asset DPI to get world units, unless asked for raw pixels.
 */
package ata.crayfish;

import ata.crayfish.texture.ColorTextureData;
import ata.crayfish.tween.ActorAccessor;
import ata.crayfish.tween.FontAccessor;
import ata.kollage.Animation;
import ata.kollage.Wardrobe;

import aurelienribon.tweenengine.Tween;
import aurelienribon.tweenengine.TweenManager;

import com.badlogic.gdx.ApplicationListener;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.utils.Scaling;
import com.badlogic.gdx.utils.viewport.ScalingViewport;
import com.badlogic.gdx.utils.viewport.Viewport;

import java.util.ArrayList;
import java.util.List;

public abstract class CrayfishGame implements ApplicationListener {
    /**
     * Filled by create(); every getTexture overload iterates it, so they may only be called after
     * create() has succeeded.
     */
    private List<TextureAtlas> atlases;
    private boolean initialized;
    /**
     * Not replayed on late registration: a listener added after create() has run gets no callback.
     */
    private final ArrayList<InitializeListener> listeners = new ArrayList<>();
    private Stage stage;
    private ScalingViewport viewport;
    public final TweenManager tweenManager = new TweenManager();
    public final AudioInterface audio;
    /**
     * Pixels per world unit; sprite sizes are divided by it, e.g. a 64-pixel region at 32 becomes
     * 2 world units wide.
     */
    private float assetDPI;
    
    public CrayfishGame(AudioInterface audio, float assetDPI) {
        this.audio = audio;
        this.assetDPI = assetDPI;
    }
    
    public void create() {
        try {
            // Atlas creation holds a lock on the class itself, so two instances never run
            // createAtlas() at the same time.
            synchronized(CrayfishGame.class) {
                atlases = createAtlas();
            }

            // Engine-wide limits and accessor registrations are static in the tween library, so
            // they apply to every tween, not just this instance's manager.
            Tween.setWaypointsLimit(2);
            Tween.setCombinedAttributesLimit(4);
            Tween.registerAccessor(Actor.class, new ActorAccessor());
            Tween.registerAccessor(Group.class, new ActorAccessor());
            Tween.registerAccessor(Label.class, new FontAccessor());
            Tween.registerAccessor(Animation.class, new ActorAccessor());
            Tween.registerAccessor(Wardrobe.class, new ActorAccessor());
            // Fill scaling keeps the aspect ratio and covers the whole screen, so part of the
            // 400×600 world can fall outside the visible area.
            viewport = new ScalingViewport(Scaling.fill, 400, 600, new OrthographicCamera(400, 600));
            stage = createStage();
            initialized = true;
            for (InitializeListener listener : listeners) {
                listener.onInitialized();
            }
        } catch (Exception e) {
            for (InitializeListener listener : listeners) {
                listener.onFailure(e);
            }
        } catch (OutOfMemoryError e) {
            for (InitializeListener listener : listeners) {
                listener.onOutOfMemory(e);
            }
        }
    }
    
    public Sprite getTexture(String name) {
        return getTexture(name, false);
    }
    
    /**
     * Returns the first atlas match, or null if no atlas has the region; e.g. a 96×64 region at
     * asset DPI 32 becomes a 3×2 sprite unless raw is true.
     */
    public Sprite getTexture(String name, boolean raw) {
        TextureAtlas.AtlasRegion image;
        Sprite sprite;
        for (TextureAtlas atlas : atlases) {
            image = atlas.findRegion(name);
            if (image != null) {
                sprite = atlas.createSprite(name);
                if (!raw) {
                    sprite.setSize(sprite.getWidth() / getAssetDPI(), sprite.getHeight() / getAssetDPI());
                }
                return sprite;
            }
        }
        return null;
    }

    /**
     * Same lookup as the name-only overload, but for the indexed region (an atlas image stored
     * with an index suffix).
     */
    public Sprite getTexture(String name, boolean raw, int index) {
        TextureAtlas.AtlasRegion image;
        Sprite sprite;
        for (TextureAtlas atlas : atlases) {
            image = atlas.findRegion(name, index);
            if (image != null) {
                sprite = atlas.createSprite(name, index);
                if (!raw) {
                    sprite.setSize(sprite.getWidth() / getAssetDPI(), sprite.getHeight() / getAssetDPI());
                }
                return sprite;
            }
        }
        return null;
    }

    /**
     * Cuts a sub-rectangle out of a named region: x and y are offsets from the region's corner in
     * the atlas texture, and the result is always scaled by the asset DPI.
     */
    public Sprite getTexture(String name, int x, int y, int width, int height) {
        for (TextureAtlas atlas : atlases) {
            if (atlas.findRegion(name) != null) {
                final TextureRegion baseRegion = atlas.createSprite(name);
                Sprite sprite = new Sprite(baseRegion.getTexture(), x + baseRegion.getRegionX(),
                        y + baseRegion.getRegionY(), width, height);
                sprite.setSize(width / getAssetDPI(), height / getAssetDPI());
                return sprite;
            }
        }
        return null;
    }
    
    public Sprite getColorSprite(int width, int height, float red, float green, float blue, float alpha) {
        return getColorSprite(width, height, red, green, blue, alpha, false);
    }
    
    /**
     * Each call builds a new Texture from solid-colour data, so it allocates GPU memory every time
     * it is used.
     */
    public Sprite getColorSprite(int width, int height, float red, float green, float blue, float alpha, boolean raw) {
        if (!raw) {
            // Compound division truncates to int, e.g. width 100 at asset DPI 3 becomes 33 pixels,
            // not 33.3.
            width /= getAssetDPI();
        }
        if (!raw) {
            height /= getAssetDPI();
        }
        ColorTextureData colorData = new ColorTextureData(width, height, red, green, blue, alpha);
        Texture texture = new Texture(colorData);
        TextureRegion region = new TextureRegion(texture, width, height);
        return new Sprite(region);
    }

    public Viewport getViewport() {
        return viewport;
    }

    /**
     * Adds back the letterbox margins on both sides in world units, e.g. world 400, screen width
     * 800, screenX 100 gives 400×1000/800 = 500.
     */
    public float getViewportWidth() {
        return getViewport().getWorldWidth()
                * (getViewport().getScreenWidth() + getViewport().getScreenX() * 2)
                / getViewport().getScreenWidth();
    }

    /**
     * Uses the horizontal pixels-per-unit ratio for the height, e.g. screen height 1200, screenY
     * 0, screen width 800, world width 400 gives 1200/2 = 600.
     */
    public float getViewportHeight() {
        return (getViewport().getScreenHeight() + getViewport().getScreenY() * 2)
                / (getViewport().getScreenWidth() / getViewport().getWorldWidth());
    }

    @Override
    public void resize(int width, int height) {
        if (!initialized) {
            return;
        }
    }

    @Override
    public void render() {
        if (!initialized) {
            return;
        }

        // Delta time is converted from seconds to milliseconds, so tween durations handled by this
        // manager are in milliseconds.
        tweenManager.update(Gdx.graphics.getDeltaTime() * 1000);
        stage.act();
        stage.draw();
    }

    @Override
    public synchronized void dispose() {
        // Only stops the tweens; the stage and atlases are left as they are.
        tweenManager.killAll();
    }

    public boolean isInitialized() {
        return initialized;
    }

    public void addInitializeListener(InitializeListener listener) {
        listeners.add(listener);
    }

    protected abstract List<TextureAtlas> createAtlas();
    protected abstract Stage createStage();

    /**
     * Identity mapping: returns the same vector object unchanged; subclasses can override it.
     */
    public Vector2 project(final Vector2 vector) {
        return vector;
    }

    public Vector2 unproject(final Vector2 vector) {
        return vector;
    }
    
    /**
     * Callbacks that create() uses to report success, an ordinary exception, or running out of
     * memory while setting up.
     */
    public abstract static class InitializeListener {
        public abstract void onInitialized();
        public abstract void onFailure(Exception e);
        public abstract void onOutOfMemory(OutOfMemoryError e);
    }

    public float getAssetDPI() {
        return assetDPI;
    }
}
