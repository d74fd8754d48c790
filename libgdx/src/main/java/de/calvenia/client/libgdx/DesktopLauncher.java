/*
 * Opens a 1080x720 desktop window titled Prophets, with vsync on and the foreground frame rate
 * capped at 60, and runs WapGame in it until the window closes.
 */
package de.calvenia.client.libgdx;

import com.badlogic.gdx.backends.lwjgl3.Lwjgl3Application;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3ApplicationConfiguration;

/**
 * Starts the client in a 1080x720 window.
 */
public class DesktopLauncher {

    public static void main(String[] args) {
        Lwjgl3ApplicationConfiguration config = new Lwjgl3ApplicationConfiguration();
        config.setTitle("Prophets");
        config.setWindowedMode(1080, 720);
        config.useVsync(true);
        config.setForegroundFPS(60);
        new Lwjgl3Application(new WapGame(), config);
    }
}
