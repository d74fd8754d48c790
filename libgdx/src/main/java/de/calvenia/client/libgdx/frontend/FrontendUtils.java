package de.calvenia.client.libgdx.frontend;

/**
 * Game coordinates have y down, libGDX's have y up; the world is 720 high.
 */
public final class FrontendUtils {

    public static final int WORLD_HEIGHT = 720;

    private FrontendUtils() {
    }

    public static float flipY(float y) {
        return WORLD_HEIGHT - y;
    }
}
