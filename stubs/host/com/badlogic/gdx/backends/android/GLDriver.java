package com.badlogic.gdx.backends.android;

import android.opengl.GLES20;
import android.view.View;

import java.lang.reflect.Proxy;

import javax.microedition.khronos.opengles.GL10;

/**
 * Stand-in for the GL thread of libgdx's AndroidGraphics, which does not run under Robolectric:
 * the start and the tests call frames to do its part. Once the game's view has a size, the first
 * call sets up GL and hands the surface's size over (which creates the game), later calls hand over
 * the view's new size when it changes; each call then draws n frames.
 */
public class GLDriver {

    /**
     * Every GL10 call but glGetString, which goes to GLES20, is ignored here, while a device's
     * GL10 passes each call to the driver.
     */
    private static final GL10 GL = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(),
            new Class<?>[] { GL10.class },
            (proxy, method, args) -> method.getName().equals("glGetString") ? GLES20.glGetString((Integer) args[0]) : null);

    public static void frames(AndroidFragmentApplication app, int n) {
        AndroidGraphics graphics = app.graphics;
        if (graphics == null) {
            return;
        }
        View view = graphics.getView();
        if (!graphics.created) {
            if (view.getWidth() == 0) {
                return;
            }
            graphics.setupGL(GL);
            graphics.onSurfaceChanged(GL, view.getWidth(), view.getHeight());
        } else if (view.getWidth() > 0 && view.getHeight() > 0
                && (view.getWidth() != graphics.getWidth() || view.getHeight() != graphics.getHeight())) {
            // the surface follows the view's new size, as a GLSurfaceView's does
            graphics.onSurfaceChanged(GL, view.getWidth(), view.getHeight());
        }
        for (int i = 0; i < n; i++) {
            graphics.onDrawFrame(GL);
        }
    }
}
