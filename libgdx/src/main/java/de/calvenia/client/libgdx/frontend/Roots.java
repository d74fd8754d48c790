package de.calvenia.client.libgdx.frontend;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Texture;

/**
 * The roots that grow over a field the grey prophet takes back: ROOT_1 to ROOT_5 as it nears 0,
 * ROOT_6 once it is locked. Loaded on first use, on the render thread.
 */
public enum Roots {
    ROOT_1, ROOT_2, ROOT_3, ROOT_4, ROOT_5, ROOT_6;

    private Texture texture;

    public Texture getTexture() {
        if (texture == null) {
            texture = new Texture(Gdx.files.internal("roots/root" + (ordinal() + 1) + ".png"));
        }
        return texture;
    }
}
