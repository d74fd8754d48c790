/*
 * Holds the client-wide resources that every screen shares. create builds all of them in order:
 * saved settings first, then the viewport, skin, fonts, sound, worker threads and finally the
 * title screen. Each frame, the screen is cleared to black and the viewport applied before the
 * active screen draws. On resize, the viewport is updated before the screen is told. dispose stops
 * the workers first, then frees the sound and the skin.
 */
package de.calvenia.client.libgdx;

import com.badlogic.gdx.Game;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.badlogic.gdx.utils.viewport.FitViewport;
import com.badlogic.gdx.utils.viewport.Viewport;

import de.calvenia.client.libgdx.screen.TitleScreen;
import de.calvenia.client.libgdx.settings.ClientSettings;
import de.calvenia.client.libgdx.settings.SettingsPersistenceHelper;
import de.calvenia.client.libgdx.sound.SoundManager;
import de.dorrevex.wap.common.ProphetProperties;

import java.io.IOException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

/**
 * The client: one 1080x720 viewport, skin, fonts, sound and settings for all screens, and one
 * executor whose daemon threads do the screens' server work.
 */
public class WapGame extends Game {

    /**
     * Orange and blue tints for PLAYER1 and PLAYER2, shared by the drawing code.
     */
    public static final Color FACTION_1_OVERLAY_COLOR = new Color(1f, 0.55f, 0.05f, 1f);
    public static final Color FACTION_2_OVERLAY_COLOR = new Color(0f, 0.45f, 0.95f, 1f);

    private Viewport viewport;
    private Skin skin;
    private BitmapFont font20;
    private BitmapFont font48;
    private SettingsPersistenceHelper settingsPersistenceHelper;
    private SoundManager soundManager;
    private ScheduledExecutorService executor;
    private TitleScreen titleScreen;

    @Override
    public void create() {
        settingsPersistenceHelper = new SettingsPersistenceHelper();
        // Settings must load before SoundManager and TitleScreen, which both take them.
        ClientSettings settings = settingsPersistenceHelper.loadSettings();
        // FitViewport keeps the 1080x720 aspect ratio at any window size and fills the leftover
        // area with bars.
        viewport = new FitViewport(1080, 720);
        skin = createSkin();
        font20 = scaledFont(20);
        font48 = scaledFont(48);
        soundManager = new SoundManager(settings);
        // Two daemon threads, so pending server work cannot keep the process alive after the
        // window closes.
        executor = Executors.newScheduledThreadPool(2, runnable -> {
            Thread thread = new Thread(runnable, "client-worker");
            thread.setDaemon(true);
            return thread;
        });
        // The title screen needs the program version; an IOException here aborts startup as an
        // unchecked exception.
        try {
            titleScreen = new TitleScreen(this, settings, new ProphetProperties().getVersion(), executor);
        } catch (IOException e) {
            throw new IllegalStateException("prophet.properties is missing", e);
        }
        setScreen(titleScreen);
    }

    /**
     * libGDX's own 15 pixel font, scaled.
     */
    private static BitmapFont scaledFont(int size) {
        BitmapFont font = new BitmapFont();
        // The built-in font is 15 px, so 20 gives a scale of about 1.33 and 48 gives 3.2.
        font.getData().setScale(size / 15f);
        // Off, so scaled glyphs are not snapped to whole pixels.
        font.setUseIntegerPositions(false);
        return font;
    }

    /**
     * The skin's drawables are tinted from a white pixel and a white 32 pixel box.
     */
    private static Skin createSkin() {
        Skin skin = new Skin();
        // Builds a 1x1 "white" texture and a 32x32 "box" texture. Each pixmap is disposed once its
        // texture has copied the pixels.
        for (int size : new int[]{1, 32}) {
            Pixmap pixmap = new Pixmap(size, size, Pixmap.Format.RGBA8888);
            pixmap.setColor(Color.WHITE);
            pixmap.fill();
            skin.add(size == 1 ? "white" : "box", new Texture(pixmap));
            pixmap.dispose();
        }
        // The fonts are added before skin.json is loaded, so the JSON can refer to them by name.
        skin.add("default-font", new BitmapFont());
        skin.add("large-font", scaledFont(24));
        skin.load(Gdx.files.internal("skin/skin.json"));
        // Windows and dialogs keep their title in a band above their content.
        Drawable window = skin.getDrawable("window");
        window.setTopHeight(26);
        window.setLeftWidth(8);
        window.setRightWidth(8);
        window.setBottomHeight(8);
        return skin;
    }

    @Override
    public void render() {
        // Clearing before viewport.apply blacks out the whole window, bars included.
        Gdx.gl.glClearColor(0, 0, 0, 1);
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
        viewport.apply();
        super.render();
    }

    @Override
    public void resize(int width, int height) {
        // true re-centres the camera on the 1080x720 world after each size change.
        viewport.update(width, height, true);
        super.resize(width, height);
    }

    @Override
    public void dispose() {
        // shutdownNow interrupts running server work before the resources it might use are freed.
        executor.shutdownNow();
        soundManager.dispose();
        skin.dispose();
        super.dispose();
    }

    /**
     * Always returns to the one title screen built in create, so its state is kept.
     */
    public void switchToTitleScreen() {
        setScreen(titleScreen);
    }

    public Viewport getViewport() {
        return viewport;
    }

    public Skin getSkin() {
        return skin;
    }

    public BitmapFont getFont20() {
        return font20;
    }

    public BitmapFont getFont48() {
        return font48;
    }

    public SettingsPersistenceHelper getSettingsPersistenceHelper() {
        return settingsPersistenceHelper;
    }

    public SoundManager getSoundManager() {
        return soundManager;
    }
}
