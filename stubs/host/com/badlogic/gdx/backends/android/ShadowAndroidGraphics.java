package com.badlogic.gdx.backends.android;

import static org.robolectric.util.reflector.Reflector.reflector;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Stand-in for the device's EGL and GL thread where libgdx's AndroidGraphics needs them under
 * Robolectric: the OpenGL ES 2.0 check passes, and destroy, which waits for the GL thread's next
 * frame, gets that frame queued to the GL thread as pause does itself.
 */
@Implements(AndroidGraphics.class)
public class ShadowAndroidGraphics {

    @RealObject
    private AndroidGraphics graphics;

    /**
     * Always true with no EGL query, where libgdx's own version asks EGL for an OpenGL ES 2.0
     * config.
     */
    @Implementation
    protected boolean checkGL20() {
        return true;
    }

    @Implementation
    protected void destroy() {
        synchronized (graphics.synch) {
            graphics.view.queueEvent(() -> graphics.onDrawFrame(null));
            reflector(AndroidGraphicsReflector.class, graphics).destroy();
        }
    }

    @ForType(AndroidGraphics.class)
    interface AndroidGraphicsReflector {
        @Direct
        void destroy();
    }
}
