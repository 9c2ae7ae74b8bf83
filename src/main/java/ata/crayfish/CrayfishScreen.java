/*
 * libGDX Screen with an explicit create step and an initialized check.
 */
package ata.crayfish;

import com.badlogic.gdx.Screen;

public interface CrayfishScreen extends Screen {
    void create();
    boolean isInitialized();
}
