package ata.kollage;

import ata.core.cache.LruCache;
import ata.kollage.Animation.KollageListener;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * An actor layer that displays Kollage animations. A wardrobe contains
 * exactly one active animation at a time, but you can switch between
 * animations at any time. Animations are cached in wardrobes.
 *
 */
public class Wardrobe extends Group {

	private Animation currentAnimation;
	private List<KollageListener> listeners = new ArrayList<KollageListener>();
	/**
	 * Forwards events from the current animation to a copy of the listener list. This lets a
	 * Wardrobe listener add or remove listeners while it is being called.
	 */
	private KollageListener listener = new KollageListener() {

		@Override
		public void animationComplete() {
			List<KollageListener> copy = new ArrayList<KollageListener>(listeners);
			for (KollageListener l : copy) {
				l.animationComplete();
			}
		}

		@Override
		public void animationEvent(String name, String[] args) {
			List<KollageListener> copy = new ArrayList<KollageListener>(listeners);
			for (KollageListener l : copy) {
				l.animationEvent(name, args);
			}
		}
	};

	/**
	 * Play an animation with no special color mapping or special collections.
	 * The animation is played with reset set to true.
	 * @param name name of the animation to play
	 * @param loop true if the animation should loop
	 */
	public void playAnimation(String name, boolean loop) {
		playAnimation(name, null, null, loop, true);
	}

	/**
	 * Starts an animation
	 * @param animationName name of the animation
	 * @param collections collections that should be shown during the
	 * animation. Null is treated as an empty set.
	 * @param colorMapping mapping of active colors during the animation.
	 * Null is treated as an empty map.
	 * @param loop loop the animation
	 * @param reset force the animation to restart
	 */
	public void playAnimation(String animationName,
			Set<String> collections,
			Map<String, Integer> colorMapping,
			boolean loop,
			boolean reset) {

		// A null argument would throw in AnimationArgs equals and hashCode. Normalising it also
		// gives null and empty inputs the same cache key.
		collections = collections == null
				? Collections.<String>emptySet()
				: collections;
		colorMapping = colorMapping == null
				? Collections.<String, Integer>emptyMap()
				: colorMapping;

		// The key holds the caller's set and map by reference. Changing them later changes the
		// hash of a key that is already cached.
		AnimationArgs key = new AnimationArgs(
				animationName, collections, colorMapping);
		Animation newAnimation = cache.get(key);
		// When the cached animation is already showing, it is only replayed. Listener and child
		// setup are skipped.
		if (currentAnimation == newAnimation) {
			// The animation that should show is already active; just call
			// play on it again.
			newAnimation.play(loop, reset);
			return;
		}

		// The forwarding listener is detached so events from the old animation no longer reach
		// Wardrobe listeners.
		if (currentAnimation != null) {
			currentAnimation.removeListener(listener);
			currentAnimation.stop();
		}
		currentAnimation = newAnimation;
		newAnimation.addListener(listener);
		// Removes every child, so the current animation is the only actor left in this group.
		clear();
		addActor(newAnimation);
		newAnimation.play(loop, reset);
	}

	/**
	 * Stops and removes the current animation from this Wardrobe
	 */
	public void stopAnimation() {
		if (currentAnimation != null) {
			currentAnimation.removeListener(listener);
			currentAnimation.stop();
			currentAnimation = null;
			clear();
		}
	}

	private class AnimationArgs {
		public String name;
		public Set<String> collections;
		public Map<String, Integer> colorMapping;

		public AnimationArgs(String name,
				Set<String> collections,
				Map<String, Integer> colorMapping) {
			this.name = name;
			this.collections = collections;
			this.colorMapping = colorMapping;
		}

		@Override
		public boolean equals(Object obj) {
			if (obj instanceof AnimationArgs) {
				AnimationArgs other = (AnimationArgs) obj;
				return name.equals(other.name)
						&& collections.equals(other.collections)
						&& colorMapping.equals(other.colorMapping);
			}
			return false;
		}
		@Override
		public int hashCode() {
			// Combines the same three fields that equals compares, so equal keys always have equal
			// hashes.
			int result = 31 + name.hashCode();
			result = 31 * result + collections.hashCode();
			result = 31 * result + colorMapping.hashCode();
			return result;
		}
	}

	/**
	 * Keeps up to eight animations. On a miss, create builds a new native animation from the key.
	 */
	private LruCache<AnimationArgs, Animation> cache =
			new LruCache<AnimationArgs, Animation>(8) {
		@Override
		protected Animation create(AnimationArgs args) {
			return new Animation(args.name, args.collections, args.colorMapping);
		}
	};

	/**
	 * Register a listener that wants to be notified about animation completion
	 * and animation events.
	 */
	public void addListener(KollageListener l) {
		listeners.add(l);
	}

	/**
	 * Remove a previously registered listener
	 * @param l a listener
	 * @return true if the listener was previously added.
	 */
	public boolean removeListener(KollageListener l) {
		return listeners.remove(l);
	}

	/**
	 * @return twice the width of the current animation, or 0 if there is none
	 */
	public float getAnimationWidth() {
		return currentAnimation != null
				? currentAnimation.getWidth() * 2 : 0;
	}

	/**
	 * @return twice the height of the current animation, or 0 if there is none
	 */
	public float getAnimationHeight() {
		return currentAnimation != null
				? currentAnimation.getHeight() * 2 : 0;
	}
}
