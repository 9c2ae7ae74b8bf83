/*
 * Draws a countdown overlay as four quarter-panels that empty in turn while their shared flat
 * colour shifts from green through yellow to red. The constructor places four TimeSquare actors
 * with their pivot at the group centre, each rotated a further -90 degrees, and hands them one
 * compiled shader shared by every instance. prepare, prompt and reset each post their work to the
 * render thread, and prompt does nothing unless prepare has run first. prompt starts a parallel
 * Timeline on the game's tweenManager, which drives PromptAccessor into setPercentage and
 * setColor. setPercentage splits the overall value across the quadrants, and each TimeSquare then
 * draws its own fan mesh.
 */
package ata.crayfish.casino.sprite;

import ata.crayfish.CrayfishGame;

import aurelienribon.tweenengine.BaseTween;
import aurelienribon.tweenengine.Timeline;
import aurelienribon.tweenengine.Tween;
import aurelienribon.tweenengine.TweenAccessor;
import aurelienribon.tweenengine.TweenCallback;
import aurelienribon.tweenengine.TweenEquations;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Mesh;
import com.badlogic.gdx.graphics.VertexAttribute;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.math.Matrix3;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;

/**
 * Group of four quadrants that draws a green/yellow/red countdown overlay
 */
public class PromptView extends Group {

    /**
     * Shared by all instances and compiled lazily by the first constructor; each view keeps the
     * reference it received, so clearing this affects only views built afterwards.
     */
    private static ShaderProgram defaultShader = null;

    public static final Color startColour = new Color(0, 1, 0, 1);
    public static final Color midColour = new Color(1, 1, 0, 1);
    public static final Color endColour = new Color(1, 0, 0, 1);

    public static ShaderProgram createDefaultShader () {
        // With pedantic off, libGDX ignores uniform lookups the program does not contain instead
        // of throwing.
        ShaderProgram.pedantic = false;
        ShaderProgram shader = new ShaderProgram(
                "attribute vec4 a_position;\n" +
                        "uniform mat4 u_projTrans;\n" +
                        "\n" +
                        "void main()\n" +
                        "{\n" +
                        "   gl_Position =  u_projTrans * a_position;\n" +
                        "}\n",
                "uniform lowp vec4 u_color;\n" +
                        "void main()\n" +
                        "{\n" +
                        "  gl_FragColor = u_color;\n" +
                        "}");

        // Failing fast here keeps a broken program from reaching draw, and the message includes
        // the GLSL compiler log.
        if (shader.isCompiled() == false) throw new IllegalArgumentException("couldn't compile shader: " + shader.getLog());
        return shader;
    }

    public static void invalidateDefaultShader(){
        defaultShader = null;
    }

    private CrayfishGame game;
    private float percentage;

    private TimeSquare quadrant1;
    private TimeSquare quadrant2;
    private TimeSquare quadrant3;
    private TimeSquare quadrant4;

    private final ShaderProgram shader;

    static {
        // Runs once at class load, so every Tween.to on a PromptView resolves its tween types
        // through PromptAccessor.
        Tween.registerAccessor(PromptView.class, new PromptAccessor());
    }

    public PromptView(CrayfishGame game, float width, float height) {
        this.game = game;
        this.setWidth(width);
        this.setHeight(height);
        float halfWidth = width / 2;
        float halfHeight = height / 2;

        // Position is the group centre and the origin stays at 0,0, so each rotation pivots on the
        // centre. Rotations 0, -90, -180 and -270 place the panels upper-right, lower-right,
        // lower-left and upper-left, giving a clockwise drain.
        quadrant1 = new TimeSquare();
        quadrant1.setSize(halfWidth, halfHeight);
        quadrant1.setPosition(halfWidth, halfHeight);
        quadrant1.setRotation(0);

        quadrant2 = new TimeSquare();
        quadrant2.setSize(halfWidth, halfHeight);
        quadrant2.setPosition(halfWidth, halfHeight);
        quadrant2.setRotation(-90);

        quadrant3 = new TimeSquare();
        quadrant3.setSize(halfWidth, halfHeight);
        quadrant3.setPosition(halfWidth, halfHeight);
        quadrant3.setRotation(-180);

        quadrant4 = new TimeSquare();
        quadrant4.setSize(halfWidth, halfHeight);
        quadrant4.setPosition(halfWidth, halfHeight);
        quadrant4.setRotation(-270);

        this.addActor(quadrant1);
        this.addActor(quadrant2);
        this.addActor(quadrant3);
        this.addActor(quadrant4);

        if(defaultShader == null){
            defaultShader = createDefaultShader();
        }
        shader = defaultShader;
    }

    /**
     * Set and cleared only inside posted runnables, which run in the order they were posted; a
     * prepare followed by a prompt therefore always finds this true.
     */
    boolean prepped = false;

    public void prepare(){
        Gdx.app.postRunnable(new Runnable() {
            @Override
            public void run() {
                prepped = true;
            }
        });
    }

    public void prompt(final float duration){
        Gdx.app.postRunnable(new Runnable() {
            @Override
            public void run() {
                if(!prepped){
                    return;
                }

                // Tween.to reads its start values when the timeline starts, so resetting to full
                // and green here makes every run begin from the same state.
                setPercentage(1);
                setColor(startColour);
                setVisible(true);

                Timeline t = Timeline.createParallel();
                Tween percentage = Tween.to(PromptView.this, PromptAccessor.PERCENTAGE, duration);
                percentage.target(0);
                percentage.ease(TweenEquations.easeNone);
                t.push(percentage);

                Tween color = Tween.to(PromptView.this, PromptAccessor.COLOR, duration);
                // The waypoint passes the colour through yellow at the midpoint before it reaches
                // red.
                color.waypoint(midColour.r, midColour.g,midColour.b, midColour.a);
                color.target(endColour.r, endColour.g, endColour.b, midColour.a);
                color.ease(TweenEquations.easeNone);
                t.push(color);

                // A callback with default triggers fires on completion, so the overlay hides
                // itself once both tweens finish.
                t.setCallback(new TweenCallback() {
                    @Override
                    public void onEvent(int i, BaseTween<?> baseTween) {
                        setVisible(false);
                    }
                });
                t.start(game.tweenManager);
            }
        });
    }

    public void reset(){
        Gdx.app.postRunnable(new Runnable() {
            @Override
            public void run() {
                prepped = false;
                // Killing the tweens stops a running countdown from updating this view. Because
                // its completion callback then never fires, the view is hidden directly.
                game.tweenManager.killTarget(PromptView.this);
                PromptView.this.setVisible(false);
            }
        });
    }

    public float getPercentage() {
        return percentage;
    }

    /**
     * Each quarter of the range belongs to one quadrant, and the earlier quadrants are already
     * empty. For example, 0.6 takes the second branch: quadrant2 = (0.6-0.5)/0.25 = 0.4, quadrant1
     * is 0, and quadrants 3 and 4 stay full. A value of exactly 0.75 falls to the second branch
     * with quadrant2 at 1.
     */
    public void setPercentage(float percentage) {
        this.percentage = percentage;

        if(percentage > 0.75f){
            quadrant1.percentage = (percentage - 0.75f) / 0.25f;
            quadrant2.percentage = 1;
            quadrant3.percentage = 1;
            quadrant4.percentage = 1;
        }

        else if(percentage > 0.5f){
            quadrant1.percentage = 0;
            quadrant2.percentage = (percentage - 0.5f) / 0.25f;
            quadrant3.percentage = 1;
            quadrant4.percentage = 1;
        }

        else if(percentage > 0.25f){
            quadrant1.percentage = 0;
            quadrant2.percentage = 0;
            quadrant3.percentage = (percentage - 0.25f) / 0.25f;
            quadrant4.percentage = 1;
        }

        else {
            quadrant1.percentage = 0;
            quadrant2.percentage = 0;
            quadrant3.percentage = 0;
            quadrant4.percentage = percentage / 0.25f;
        }
    }

    /**
     * Each TimeSquare draws with its own colour rather than the group's, so the colour has to
     * reach all four panels.
     */
    @Override
    public void setColor(Color color) {
        super.setColor(color);
        quadrant1.setColor(color);
        quadrant2.setColor(color);
        quadrant3.setColor(color);
        quadrant4.setColor(color);
    }

    /**
     * One quadrant, drawn as a four-vertex triangle fan whose filled area shrinks as percentage
     * falls from 1 to 0.
     */
    private class TimeSquare extends Actor {

        private Mesh mesh;

        float percentage;

        @Override
        protected void setParent(Group parent) {
            super.setParent(parent);
            // The mesh holds exactly 4 position-only vertices of 3 floats each. It exists only
            // while the actor has a parent and is disposed on removal, so the GPU buffer follows
            // the actor's membership.
            if(parent != null && mesh == null){
                mesh = new Mesh(true, 4, 0, VertexAttribute.Position());
            }
            else if(parent == null && mesh != null){
                mesh.dispose();
                mesh = null;
            }
        }

        @Override
        public void draw(Batch batch, float parentAlpha) {

            // An empty quadrant skips all mesh and GL work.
            if(percentage == 0){
                return;
            }

            float w = getWidth();
            float h = getHeight();

            // four vertices drawn as a triangle fan from the corner
            float[] tris = new float[12];

            tris[0] = 0;
            tris[1] = 0;
            tris[2] = 0;

            // Local 0,0 is the group centre, and the edge from it to the moving vertex acts like a
            // clock hand. Above 0.5 the vertex slides along the top edge, so at 0.75 it sits at x
            // = 0.5w. At 0.5 or below, vertex 1 collapses onto the corner and the right-edge
            // vertex drops instead, so at 0.25 y = 0.5h.
            if(percentage > 0.5){
                tris[3] = (1 - (percentage-0.5f)/0.5f) * w;
                tris[4] = h;
                tris[5] = 0;

                tris[6] = w;
                tris[7] = h;
                tris[8] = 0;
            }
            else {
                tris[3] = 0;
                tris[4] = 0;
                tris[5] = 0;

                tris[6] = w;
                tris[7] = h * (percentage/0.5f);
                tris[8] = 0;
            }

            tris[9] = w;
            tris[10] = 0;
            tris[11] = 0;

            mesh.setVertices(tris);

            // This rebuilds the actor's placement by hand, translating to the position, then
            // rotating about the origin, because a raw mesh bypasses the batch's sprite transform.
            // It is then combined with the batch transform and projection.
            Matrix3 localTransform = new Matrix3();
            localTransform.setToTranslation(getX(), getY());
            localTransform.translate(getOriginX(), getOriginY());
            localTransform.rotate(getRotation());
            localTransform.translate(-getOriginX(), -getOriginY());

            Matrix4 worldTransform = new Matrix4();
            worldTransform.set(localTransform);
            worldTransform = new Matrix4( batch.getTransformMatrix() ).mul( worldTransform );

            Matrix4 combinedProjMat = new Matrix4();
            combinedProjMat.set( batch.getProjectionMatrix() ).mul(worldTransform);

            // Swapping the batch shader flushes pending sprites and, while the batch is drawing,
            // makes this program current so the uniform calls and mesh render below use it.
            // Passing null afterwards restores the batch default.
            batch.setShader(shader);
            shader.setUniformMatrix("u_projTrans", combinedProjMat);
            shader.setUniformf("u_color", this.getColor());

            // Blending is off so the fill draws opaque, ignoring colour alpha; it is switched back
            // on for the sprite draws that follow.
            Gdx.gl20.glDisable(GL20.GL_BLEND);

            mesh.render(shader, GL20.GL_TRIANGLE_FAN);

            Gdx.gl20.glEnable(GL20.GL_BLEND);

            batch.setShader(null);
        }
    }

    /**
     * The returned count tells the tween engine how many floats to interpolate: 1 for PERCENTAGE
     * and 4 for COLOR. An unknown type returns 0, and setValues ignores it.
     */
    private static class PromptAccessor implements TweenAccessor<PromptView> {

        public static final int PERCENTAGE = 431;
        public static final int COLOR = 432;

        @Override
        public int getValues(PromptView target, int tweenType, float[] returnValues) {
            if(tweenType == PERCENTAGE){
                returnValues[0] = target.getPercentage();
                return 1;
            }

            else if(tweenType == COLOR){
                returnValues[0] = target.getColor().r;
                returnValues[1] = target.getColor().g;
                returnValues[2] = target.getColor().b;
                returnValues[3] = target.getColor().a;
                return 4;
            }

            else {
                return 0;
            }
        }

        @Override
        public void setValues(PromptView target, int tweenType, float[] newValues) {
            if(tweenType == PERCENTAGE){
                target.setPercentage(newValues[0]);
            }

            else if(tweenType == COLOR){
                // A fresh Color goes through the overridden setColor, so every interpolated step
                // also reaches the four quadrants.
                target.setColor(new Color(newValues[0], newValues[1], newValues[2], newValues[3]));
            }
        }
    }
}
