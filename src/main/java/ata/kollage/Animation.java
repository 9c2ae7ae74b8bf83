package ata.kollage;

import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.math.Matrix3;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * An actor that shows an animation drawn by the native Kollage runtime.
 * Transformations of the animation actor along with the batch matrices are
 * passed down to the native runtime to draw the animation.
 *
 */
public class Animation extends Actor {

	/**
	 * Register to receive events from the animation.
	 *
	 */
	public static interface KollageListener {
		/**
		 * Called when an animation loop is done playing
		 */
		public void animationComplete();

		/**
		 * Called when an animation event is fired
		 * @param name name of the event
		 * @param args arguments passed into the event as an array of
		 * strings
		 */
		public void animationEvent(String name, String[] args);
	};

	/**
	 * A named node whose per-frame matrices are read from the native runtime once, at
	 * construction. The index selects the current frame and is updated from act() while the
	 * animation plays.
	 */
	public class PhoneNode {
		private final String name;
		private final Matrix3[] matrices;
		private int index;

		private PhoneNode(String name, Matrix3[] mats) {
			this.name = name;
			this.matrices = mats;
		}

		private void setTransform(int nativeFrameIndex) {
			index = nativeFrameIndex;
		}

		/**
		 * Transforms a point by the node's current frame matrix and the animation actor's stage transform.
		 * @param v a point to transform
		 * @return a new vector holding the transformed point
		 */
		public Vector2 localToStageCoordinates(Vector2 v) {

			// Builds the actor's transform in this order: move to the position, then scale and
			// rotate about the origin, then undo the origin offset.
			Matrix3 totalXf = new Matrix3();
			totalXf.setToTranslation(getX(), getY());
			totalXf.translate(getOriginX(), getOriginY());
			totalXf.scale(getScaleX(), getScaleY());
			totalXf.rotate(getRotation());
			totalXf.translate(-getOriginX(), -getOriginY());
			Matrix3 pm2 = new Matrix3(matrices[index]);
			pm2.mulLeft(totalXf);
			Vector2 out = new Vector2(v);
			return out.mul(pm2);

		}
	}

	private long kAnimation;
	private final float nativeWidth, nativeHeight;
	private boolean playing;
	private final Matrix3 localTransform = new Matrix3();
	private final Matrix4 localTransform4 = new Matrix4();
	private final Matrix4 mat = new Matrix4();
	private final List<KollageListener> listeners = new ArrayList<KollageListener>();
	private final List<PhoneNode> phoneNodes = new ArrayList<PhoneNode>();

	/**
	 * Creates the native animation.
	 * @param animationName animation name
	 * @param collections collections that should be activated for this
	 *  animation
	 * @param colorMapping color name to color mapping that should be active
	 * for this animation
	 */
	public Animation(String animationName, Set<String> collections,
			Map<String, Integer> colorMapping) {

		// Keys and values go to the native side as two parallel arrays, matched by position. Both
		// come from one pass over the key set, so their order matches.
		String[] colorKeyArray;
		if (colorMapping != null) {
			colorKeyArray = colorMapping.keySet().toArray(
				new String[colorMapping.size()]);
		} else {
			colorKeyArray = new String[0];
		}
		int[] colorValArray = new int[colorKeyArray.length];
		for (int i = 0; i < colorKeyArray.length; i++) {
			// Unboxing a null mapping value throws NullPointerException. A null map skips this
			// loop because the key array is empty.
			colorValArray[i] = colorMapping.get(colorKeyArray[i]);
		}

		// The actor itself is passed so the native runtime has an object to deliver the JNI
		// callbacks to.
		kAnimation = createAnimation(
				animationName,
				this,
				collections != null
				? collections.toArray(new String[collections.size()])
				: new String[0],
				colorKeyArray, colorValArray);

		if (kAnimation == 0) {
			// the native runtime could not create the animation
			throw new AnimationException(1, animationName);
		}
		// The reported native size is divided by four. For example, a native width of 400 gives an
		// actor width of 100.
		nativeWidth = nativeGetWidth(kAnimation) / 4;
		nativeHeight = nativeGetHeight(kAnimation) / 4;
		setWidth(nativeWidth);
		setHeight(nativeHeight);

		String[] pnNames = nativeGetPhoneNodeNames(kAnimation);
		float[][][] pnMats = nativeGetPhoneNodeMatrices(kAnimation);
		setupPhoneNodes(pnNames, pnMats);
	}

	/**
	 * This also runs for an object whose constructor threw. In that case the handle is 0 and
	 * nothing is deleted.
	 */
	@Override
	protected void finalize() throws Throwable {
		if (kAnimation != 0) {
			deleteAnimation(kAnimation);
		}
		super.finalize();
	}

	/**
	 * Start playing the animation
	 * @param loop true if the animation should repeat itself
	 * @param retrigger true if the animation should restart even if
	 * it's already playing
	 */
	public void play(boolean loop, boolean retrigger) {
		playing = true;
		nativePlay(kAnimation, loop, retrigger);
	}

	/**
	 * Stops the animation.
	 */
	public void stop() {
		playing = false;
		nativeStop(kAnimation);
	}

	/**
	 * Pause the current animation. Playback can resume by calling the
	 * resume() method.
	 */
	public void pause() {
		// This only clears the Java flag, so act() stops advancing native time. The native
		// playback state stays as it is.
		playing = false;
	}

	/**
	 * Resume a paused animation.
	 */
	public void resume() {
		playing = true;
	}

	@Override
	public void act(float delta) {

		// Returning here while paused or stopped keeps the frame index of every PhoneNode
		// unchanged.
		if (!playing) {
			return;
		}
		// The returned frame index is applied to every phone node, so all nodes stay on the same
		// frame.
		int ptrSlice = nativeUpdate(kAnimation, delta);

		// update all of the PhoneNode frame indices
		for (PhoneNode pn : phoneNodes) {
			pn.setTransform(ptrSlice);
		}
	}

	@Override
	public void draw(Batch b, float parentAlpha) {
		// Sprites already queued in the batch are drawn before the native drawing, which keeps the
		// stacking order.
		b.flush();

		localTransform.setToTranslation(getX(), getY());
		localTransform.translate(getOriginX(), getOriginY());
		localTransform.scale(getScaleX(), getScaleY());
		// Any size set on the actor scales the native drawing. For example, width 200 over a
		// native width of 100 doubles it. A native size of 0 would make this scale infinite.
		localTransform.scale(
			getWidth() / nativeWidth,
			getHeight() / nativeHeight);
		localTransform.rotate(getRotation());
		localTransform.translate(-getOriginX(), -getOriginY());
		localTransform4.set(localTransform);

		// composite the batch projection and transform with the local
		// transform and pass the result to the native runtime
		mat.set(b.getProjectionMatrix());
		// The combined matrix is projection times batch transform times local transform, the same
		// order the batch itself uses.
		mat.mul(b.getTransformMatrix());
		mat.mul(localTransform4);
		nativeSetMatrix(kAnimation, mat.getValues());

		nativeDraw(kAnimation);

		// reset the batch shader after native drawing
		b.setShader(null);
	}

	@Override
	public Actor hit(float x, float y, boolean touchable) {
		return super.hit(x + getWidth() / 2, y + getHeight() / 2, touchable);
	}

	public void addListener(KollageListener l) {
		listeners.add(l);
	}

	public boolean removeListener(KollageListener l) {
		return listeners.remove(l);
	}

	// called by JNI
	private void animationCompleteCallback() {

		// For one-shot animations, the complete callback means
		// animation done => move to the stopped state.
		if (!nativeIsRepeat(kAnimation)) {
			playing = false;
		}

		// A copy, so a listener may add or remove listeners (a Wardrobe switching animations) during the callback.
		for (KollageListener l : new ArrayList<KollageListener>(listeners)) {
			l.animationComplete();
		}
	}

	// called by JNI
	private void animationEventCallback(String name, String[] args) {
		for (KollageListener l : new ArrayList<KollageListener>(listeners)) {
			l.animationEvent(name, args);
		}
	}

	private static native long createAnimation(String name,
			Object self,
			String[] collections,
			String[] colorMappingKeys,
			int[] colorMappingVals);
	private static native void deleteAnimation(long ptr);
	private static native void nativeSetMatrix(long ptr, float[] m);
	private static native void nativeDraw(long ptr);

	private static native String[] nativeGetPhoneNodeNames(long ptr);
	private static native float[][][] nativeGetPhoneNodeMatrices(long ptr);
	private static native int nativeUpdate(long ptr, float delta);
	private static native boolean nativeIsRepeat(long ptr);
	private static native void nativePlay(long ptr, boolean loop, boolean restart);
	private static native void nativeStop(long ptr);

	private static native float nativeGetWidth(long ptr);
	private static native float nativeGetHeight(long ptr);

	/**
	 * The names and matslices arrays are read with the same index, so matslices needs at least as
	 * many entries as names. A slice longer than nine floats overflows Matrix3.val.
	 */
	private void setupPhoneNodes(String[] names, float[][][] matslices) {
		for (int i = 0; i < names.length; i++) {
			Matrix3[] m3arr = new Matrix3[matslices[i].length];
			for (int j = 0; j < matslices[i].length; j++) {
				Matrix3 m3 = new Matrix3();
				System.arraycopy(matslices[i][j], 0, m3.val, 0, matslices[i][j].length);
				m3arr[j] = m3;
			}
			phoneNodes.add(new PhoneNode(names[i], m3arr));
		}
	}
}
