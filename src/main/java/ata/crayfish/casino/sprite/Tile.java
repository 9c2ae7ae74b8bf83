/*
 * A slot tile drawn as a scene2d group with up to two centred children, an optional highlight
 * behind and a sprite in front, and animated through the game's shared tween manager. Each
 * animation has an immediate form and a delayed form. The delayed form posts a runnable that
 * schedules a delayed tween callback, which then calls the immediate form. The fading and scaling
 * flags make a second fade or scale request a no-op until the running one reports completion
 * through doneFading or doneScaling. resetTile puts the children back to opaque, hidden and a
 * given scale between uses.
 */
package ata.crayfish.casino.sprite;

import ata.crayfish.CrayfishGame;
import ata.crayfish.sprite.SpriteActor;

import aurelienribon.tweenengine.BaseTween;
import aurelienribon.tweenengine.Timeline;
import aurelienribon.tweenengine.Tween;
import aurelienribon.tweenengine.TweenCallback;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.scenes.scene2d.Group;

public class Tile extends Group {
	/**
	 * Kept so getWidth and getHeight can report the sprite's own size.
	 */
	private com.badlogic.gdx.graphics.g2d.Sprite sprite;
	/**
	 * Busy flags: fading guards fadeIn, fadeOut and flashOut, and scaling guards popIn and popOut;
	 * both are cleared only by the callbacks below or by flashOut's own callback.
	 */
	private boolean fading = false, scaling = false;
	public int id;
	protected SpriteActor bkgActor = null;
	protected SpriteActor spriteActor = null;
	private CrayfishGame game; 
	
	/**
	 * Attached only to the sprite actor's fade tween, so it runs once per fade even when a
	 * highlight is also tweening.
	 */
	private TweenCallback doneFading = new TweenCallback() {
	    @Override
	    public void onEvent(int type, BaseTween<?> source) {
	    	//if we keep sprites visible, it stays in gpu
	    	
	    	fading = false;
	    	// Hides both children only when the sprite's alpha has reached 0, so a finished
	    	// fade-in leaves them shown.
	    	if (spriteActor != null && spriteActor.getColor().a == 0){
		    	spriteActor.setVisible(false);
		    	
		    	if (bkgActor != null){
		    		bkgActor.setVisible(false);
		    	}
	    	}
	    	
	    }
	};

	/**
	 * Ends a scale animation so popIn or popOut can start again.
	 */
	private TweenCallback doneScaling = new TweenCallback() {
	    @Override
	    public void onEvent(int type, BaseTween<?> source) {
	    	scaling = false;
	    	
	    }
	};
	
	public Tile(CrayfishGame g, int i) {
		super();
		game = g;
		id = i;
	}
	
	/**
	 * Leaves id at 0.
	 */
	public Tile(CrayfishGame g){
		this(g, 0);
	}
	
	public boolean hasHighlight(){
		return bkgActor != null;
	}
	
	/**
	 * Replaces any earlier highlight; index 0 keeps it drawn behind the sprite actor.
	 */
	public void setHighlight(Sprite s) {
		if (bkgActor != null) {
			this.removeActor(bkgActor);
		}
		
		bkgActor = new SpriteActor(s);
		// Offsetting by half the size centres the child on the group's origin, and the centred
		// origin makes scaling grow and shrink about that centre.
		bkgActor.setPosition(-s.getWidth() / 2, -s.getHeight() / 2);
		bkgActor.setOrigin(bkgActor.getWidth() / 2, bkgActor.getHeight() / 2);
		addActorAt(0,bkgActor);
	}
	
	/**
	 * Replaces the sprite actor and adds it last, so it draws above the highlight.
	 */
	public void setSprite(Sprite s) {
		this.sprite = s;
		if (sprite != null) {
			this.removeActor(spriteActor);
		}
		
		spriteActor = new SpriteActor(sprite);
		spriteActor.setPosition(-sprite.getWidth() / 2, -sprite.getHeight() / 2);
		spriteActor.setOrigin(spriteActor.getWidth() / 2, spriteActor.getHeight() / 2);
		addActor(spriteActor);
		
	}
	
	public Sprite getSprite(){
		return sprite;
	}
	
	/**
	 * Passes the flag to the children only; the group's own visibility is left unchanged.
	 */
	@Override
	public void setVisible(boolean v){
		if (spriteActor != null) {
			spriteActor.setVisible(v);
		}
		
		if (bkgActor != null) {
			bkgActor.setVisible(v);
		}
	}
	
	/**
	 * Reports the sprite actor's visibility, and false when no sprite has been set.
	 */
	@Override
	public boolean isVisible(){
		if (spriteActor == null) {
			return false;
		} else {
			return spriteActor.isVisible();
		}
	}
	
	/**
	 * Scales the children rather than the group, so tweens on the children and this call act on
	 * the same values.
	 */
	@Override
	public void setScale(float s){
		if (spriteActor != null) {
			spriteActor.setScale(s);
		}
		
		if (bkgActor != null) {
			bkgActor.setScale(s);
		}
	}
	
	/**
	 * Returns the sprite's size rather than the group's, and 0 before setSprite.
	 */
	@Override
	public float getWidth(){
		if (spriteActor == null) {
			return 0;
		} else {
			return sprite.getWidth();
		}
	}
	
	@Override
	public float getHeight(){
		if (spriteActor == null) {
			return 0;
		} else {
			return sprite.getHeight();
		}
	}
		
	/**
	 * Does nothing with no sprite actor or while a fade runs.
	 */
	public void fadeIn (final float duration){
		if (spriteActor != null && !fading) {
			fading = true;
			
			Color col = spriteActor.getColor();
			// Alpha is forced to 0 right away so the tile does not show at full opacity during the
			// frame before the tween starts.
			spriteActor.setColor(col.r, col.g, col.b, 0);
			spriteActor.setVisible(true);
			
			if (bkgActor != null) {
				col = bkgActor.getColor();
				bkgActor.setColor(col.r, col.g, col.b, 0);
				bkgActor.setVisible(true);
			}
			
			final Tile tileThis = this;
			final float fdur = duration;
			
			// The tweens are created on the next frame through postRunnable, on the render thread
			// that updates the tween manager.
			Gdx.app.postRunnable(new Runnable() {
				
				@Override
				public void run() {
					Tween t = Tween.to(spriteActor, 4, fdur);
				    t.target(1);
				    t.setCallback(tileThis.doneFading);
				    t.setCallbackTriggers(TweenCallback.COMPLETE);
				    t.start(game.tweenManager);
				    
				    if (bkgActor != null) {
				    	Tween b = Tween.to(bkgActor, 4, fdur);
				    	b.target(1);
				    	b.setCallbackTriggers(TweenCallback.COMPLETE);
				    	b.start(game.tweenManager);
				    }
				}
			});
			
		}
	}
	
	/**
	 * Postpones fadeIn(duration) by delay on the tween manager; the busy check happens when the
	 * delay expires, not now.
	 */
	public void fadeIn(final float delay, final float duration) {
		
		Gdx.app.postRunnable(new Runnable() {
			
			@Override
			public void run() {
				Tween d = Tween.call(new TweenCallback() {
				    @Override
				    public void onEvent(int type, BaseTween<?> source) {
				    	fadeIn(duration);
				    }
				});
				d.delay(delay);
				d.start(game.tweenManager);
			}
		});
	}
	
	/**
	 * Mirrors fadeIn: alpha starts at 1 and tweens to 0, after which doneFading hides both
	 * children.
	 */
	public void fadeOut (final float duration){
		if (spriteActor != null && !fading) {
			fading = true;
			
			Color col = spriteActor.getColor();
			spriteActor.setColor(col.r, col.g, col.b, 1);
			spriteActor.setVisible(true);
			
			if (bkgActor != null) {
				col = bkgActor.getColor();
				bkgActor.setColor(col.r, col.g, col.b, 1);
				bkgActor.setVisible(true);
			}
						
			final Tile tileThis = this;
			final float fdur = duration;
			
			Gdx.app.postRunnable(new Runnable() {
				
				@Override
				public void run() {
					Tween t = Tween.to(spriteActor, 4, fdur);
				    t.target(0);
				    t.setCallback(tileThis.doneFading);
				    t.setCallbackTriggers(TweenCallback.COMPLETE);
				    t.start(game.tweenManager);
				    
				    if (bkgActor != null) {
				    	Tween b = Tween.to(bkgActor, 4, fdur);
				    	b.target(0);
				    	b.setCallbackTriggers(TweenCallback.COMPLETE);
				    	b.start(game.tweenManager);
				    }
				}
			});
		}
	}
	
	public void fadeOut(final float delay, final float duration) {
		
		Gdx.app.postRunnable(new Runnable() {
			
			@Override
			public void run() {
				Tween d = Tween.call(new TweenCallback() {
				    @Override
				    public void onEvent(int type, BaseTween<?> source) {
				    	fadeOut(duration);
				    }
				});
				d.delay(delay);
				d.start(game.tweenManager);
			}
		});
	}
	
	/**
	 * A delayed popIn; the sound also plays only when the delay expires.
	 */
	public void popIn(final float delay, final String bonusBloop) {
		
		Gdx.app.postRunnable(new Runnable() {
			
			@Override
			public void run() {
				Tween d = Tween.call(new TweenCallback() {
				    @Override
				    public void onEvent(int type, BaseTween<?> source) {
				    	popIn(bonusBloop);
				    }
				});
				d.delay(delay);
				d.start(game.tweenManager);
			}
		});
	}
	
	/**
	 * Skipped while scaling; alpha is not changed, so a tile faded to 0 pops without becoming
	 * visible on screen.
	 */
	public void popIn (final String bonusBloop){
		if (spriteActor != null && !scaling) {
			
			if (bonusBloop != null)
				game.audio.startEventOneShot(bonusBloop);
			
			spriteActor.setVisible(true);
			scaling = true;
			
			final Tile tileThis = this;
						
			Gdx.app.postRunnable(new Runnable() {
				
				@Override
				public void run() {
					Timeline t = Timeline.createSequence();
				    // Scales up to 1.15 and back to 1, two 150-unit steps of 300 in all;
				    // doneScaling runs at END of the sequence.
				    t.push(Tween.to(spriteActor, 2, 150).target(1.15f, 1.15f));
				    t.push(Tween.to(spriteActor, 2, 150).target(1, 1));
				    t.setCallback(tileThis.doneScaling);
				    t.setCallbackTriggers(TweenCallback.END);
				    t.start(game.tweenManager);
				    
				    if (bkgActor != null) {
				    	Timeline b = Timeline.createSequence();
				    	b.push(Tween.to(bkgActor, 2, 150).target(1.15f, 1.15f));
					    b.push(Tween.to(bkgActor, 2, 150).target(1, 1));
				    	b.setCallbackTriggers(TweenCallback.END);
				    	b.start(game.tweenManager);
				    }
				}
			});
			
		}
	}
	
	public void popOut(final float delay) {
		
		Gdx.app.postRunnable(new Runnable() {
			
			@Override
			public void run() {
				Tween d = Tween.call(new TweenCallback() {
				    @Override
				    public void onEvent(int type, BaseTween<?> source) {
				    	popOut();
				    }
				});
				d.delay(delay);
				d.start(game.tweenManager);
			}
		});
	}
	
	/**
	 * Bounces to 1.12, shrinks to 0.01, then fades out over 100; the scale is left at 0.01 until
	 * showReward or resetTile sets it again.
	 */
	public void popOut (){
		if (spriteActor != null && !scaling) {
			scaling = true;
			
			spriteActor.setVisible(true);
			
			final Tile tileThis = this;
			
			Gdx.app.postRunnable(new Runnable() {
				
				@Override
				public void run() {
					Timeline t = Timeline.createSequence();
				    t.push(Tween.to(spriteActor, 2, 150).target(1.12f, 1.12f));
				    t.push(Tween.to(spriteActor, 2, 200).target(0.01f, 0.01f));

				    t.push(Tween.call(new TweenCallback() {
						
						@Override
						public void onEvent(int type, BaseTween<?> source) {
							// Ignored if a fade is already running when this step is reached.
							fadeOut(100);
						}
					}));
				    
				    t.setCallback(tileThis.doneScaling);
				    t.setCallbackTriggers(TweenCallback.COMPLETE);
				    t.start(game.tweenManager);
				    
			    	// Unlike the sprite, the highlight timeline is built without a null check and
			    	// has no callback.
			    	Timeline b = Timeline.createSequence();
			    	b.push(Tween.to(bkgActor, 2, 150).target(1.12f, 1.12f));
				    b.push(Tween.to(bkgActor, 2, 200).target(0.01f, 0.01f));
				    b.setCallbackTriggers(TweenCallback.COMPLETE);
			    	b.start(game.tweenManager);
				}
			});

		}
	}
	
	public void flashOut(final float delay) {
		
		Gdx.app.postRunnable(new Runnable() {
			
			@Override
			public void run() {
				Tween d = Tween.call(new TweenCallback() {
				    @Override
				    public void onEvent(int type, BaseTween<?> source) {
				    	flashOut();
				    }
				});
				d.delay(delay);
				d.start(game.tweenManager);
			}
		});
	}
	
	/**
	 * Blinks only the sprite: each pass goes to 0 and back to 1 over 100 plus 100, and repeat(2,0)
	 * adds two passes for three blinks, 600 units, before fading out.
	 */
	public void flashOut () {

		if (spriteActor != null && !fading) {
			
			fading = true;
			
			final Tile tileThis = this;
			
			Gdx.app.postRunnable(new Runnable() {
				
				@Override
				public void run() {
					Timeline t = Timeline.createSequence();
				    t.push(Tween.to(spriteActor, 4, 100).target(0));
				    t.push(Tween.to(spriteActor, 4, 100).target(1));
				    
				    t.repeat(2,0);
				    
				    t.setCallback(new TweenCallback() {
					    @Override
					    public void onEvent(int type, BaseTween<?> source) {
					    	// fading must be cleared first, or fadeOut would see its own guard set
					    	// and do nothing.
					    	tileThis.fading = false;
					    	tileThis.fadeOut(100);
					    	
					    }
					});
				    t.setCallbackTriggers(TweenCallback.COMPLETE);
				    t.start(game.tweenManager);

				}
			});
		}
	}
	
	public void showReward(final float delay, final float fadeDuration, final float scaleDuration) {
		
		Gdx.app.postRunnable(new Runnable() {
			
			@Override
			public void run() {
				Tween d = Tween.call(new TweenCallback() {
				    @Override
				    public void onEvent(int type, BaseTween<?> source) {
				    	showReward(fadeDuration, scaleDuration);
				    }
				});
				d.delay(delay);
				d.start(game.tweenManager);
			}
		});
	}
	
	/**
	 * Fades in, then after a pause equal to the fade time runs a scale bounce 1 → 1.12 → 0.9 → 1;
	 * for example fade 0.5 and scale 0.1 give 0.5 + 4 × 0.1 = 0.9 in all.
	 */
	public void showReward (float fadeDuration, float scaleDuration) {
		
		if (spriteActor == null) 
			return;
		
		fadeIn(fadeDuration);
		final float fadeDur = fadeDuration;
		final float scaleDur = scaleDuration;
		final Tile tileThis = this;
		
		Gdx.app.postRunnable(new Runnable() {
			
			@Override
			public void run() {
				Timeline t = Timeline.createSequence();
				// The scale steps wait for the fade, and scaling is set only when they begin, so
				// popIn and popOut stay open during the pause.
				t.pushPause(fadeDur);
				t.push(Tween.call(new TweenCallback() {
				    @Override
				    public void onEvent(int type, BaseTween<?> source) {
				    	scaling = true;
				    }
				}));
			    // Starting with a step to 1 brings back a tile left small by popOut, such as at
			    // 0.01.
			    t.push(Tween.to(spriteActor, 2, scaleDur).target(1f, 1f));
			    t.push(Tween.to(spriteActor, 2, scaleDur).target(1.12f, 1.12f));
			    t.push(Tween.to(spriteActor, 2, scaleDur).target(0.9f, 0.9f));
			    t.push(Tween.to(spriteActor, 2, scaleDur).target(1f, 1f));
			    
			    t.push(Tween.call(tileThis.doneScaling));
			    t.start(game.tweenManager);
			    
			    if (bkgActor != null) {
			    	Timeline b = Timeline.createSequence();
			    	b.pushPause(fadeDur);
				    b.push(Tween.to(bkgActor, 2, scaleDur).target(1f, 1f));
				    b.push(Tween.to(bkgActor, 2, scaleDur).target(1.12f, 1.12f));
				    b.push(Tween.to(bkgActor, 2, scaleDur).target(0.9f, 0.9f));
				    b.push(Tween.to(bkgActor, 2, scaleDur).target(1f, 1f));
			    	b.start(game.tweenManager);
			    }
			}
		});
		  
		  
	}
	
	/**
	 * Sets opacity, scale and hidden state on the children directly; the fading and scaling flags
	 * are left as they are.
	 */
	public void resetTile(float scale){
		if (spriteActor == null)
			return;
			
		Color col = spriteActor.getColor();
		spriteActor.setColor(col.r, col.g, col.b, 1);
		spriteActor.setScale(scale);
		spriteActor.setVisible(false);
		
		if (bkgActor != null) {
			col = bkgActor.getColor();
			bkgActor.setColor(col.r, col.g, col.b, 1);
			bkgActor.setScale(scale);
			bkgActor.setVisible(false);
		}
	}
	
}
