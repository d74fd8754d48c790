/*
 * Runs client code on libGDX's headless backend, with a GL and an Input made by fake, so screens,
 * stages and textures work without a window. The tests check the settings file round trip, the
 * nickname rule and the title screen's name field, and what the lobby screen sends through a fake
 * connector. They also check minion selection and sending through Interaction. Every test that
 * needs libGDX calls headless first, directly or through startClient. onScreen and click then work
 * on the screen that last set the input processor.
 */
package de.calvenia.client.libgdx;

import com.badlogic.gdx.ApplicationAdapter;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.InputMultiplexer;
import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.backends.headless.HeadlessApplication;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.EventListener;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.CheckBox;
import com.badlogic.gdx.scenes.scene2d.ui.SelectBox;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.ui.TextField;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.viewport.FitViewport;

import de.calvenia.client.libgdx.frontend.Interaction;
import de.calvenia.client.libgdx.frontend.WapFrontend;
import de.calvenia.client.libgdx.screen.LobbyScreen;
import de.calvenia.client.libgdx.settings.ClientSettings;
import de.calvenia.client.libgdx.settings.SettingsPersistenceHelper;
import de.calvenia.client.libgdx.sound.SoundManager;
import de.dorrevex.wap.common.CommonValues;
import de.dorrevex.wap.common.communication.dto.GameInformation;
import de.dorrevex.wap.common.communication.dto.LobbySettings;
import de.dorrevex.wap.common.communication.dto.LobbyStateTransferObject;
import de.dorrevex.wap.common.datamodel.Faction;
import de.dorrevex.wap.common.datamodel.GameState;
import de.dorrevex.wap.common.datamodel.MatchMode;
import de.dorrevex.wap.common.datamodel.lobby.Lobby;
import de.dorrevex.wap.common.datamodel.lobby.LobbyPhase;
import de.dorrevex.wap.common.gamefield.objects.Minion;
import de.dorrevex.wap.common.server.ProphetConnector;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.lang.reflect.Proxy;
import java.nio.IntBuffer;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiFunction;
import java.util.function.Predicate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ClientTest {

    /**
     * Raised by the fake GL on every glDeleteTexture call and shared by all tests, so only
     * differences between two readings are meaningful.
     */
    private static final AtomicInteger deletedTextures = new AtomicInteger();

    @Test
    void settingsAndTheKeyPairSurviveARestart(@TempDir Path folder) throws Exception {
        SettingsPersistenceHelper store = new SettingsPersistenceHelper(folder.resolve("settings.properties"));
        ClientSettings settings = store.loadSettings();
        // The random default name must pass the same pattern the nickname check uses.
        assertTrue(CommonValues.ALLOWED_NICKNAMES.matcher(settings.getPlayerName()).matches());
        settings.setPlayerName("anna_1");
        settings.setMusicOn(false);
        settings.setSoundOn(false);
        settings.setVolume(0.25f);
        settings.setFullScreenMode(true);
        settings.setGreyProphetMode(true);
        store.saveSettings(settings);

        // A second helper on the same file, so every value comes from disk and not from the first
        // object.
        ClientSettings loaded = new SettingsPersistenceHelper(folder.resolve("settings.properties")).loadSettings();
        assertEquals("anna_1", loaded.getPlayerName());
        assertFalse(loaded.isMusicOn() || loaded.isSoundOn());
        assertEquals(0.25f, loaded.getVolume());
        assertTrue(loaded.isFullScreenMode() && loaded.isGreyProphetMode());
        // Equal keys show that the second load found both strings and generated no new pair.
        assertEquals(settings.getKeys().getPublic(), loaded.getKeys().getPublic());
        assertEquals(settings.getKeys().getPrivate(), loaded.getKeys().getPrivate());
    }

    @Test
    void theNameCheckOfTheTitleScreen(@TempDir Path home) {
        for (String name : new String[]{"", "ab", "anna!", "twelve_chars"}) {
            // Each is rejected: empty, only two characters, a '!', and twelve characters. The
            // hyphen and digits of "Prophet-123" pass.
            assertFalse(CommonValues.ALLOWED_NICKNAMES.matcher(name).matches(), name);
        }
        assertTrue(CommonValues.ALLOWED_NICKNAMES.matcher("Prophet-123").matches());

        // The name field gets the editing keys: home, then a letter, puts it in front.
        WapGame game = startClient(home);
        TextField name = onScreen(TextField.class, field -> true);
        name.setText("gina");
        name.getStage().setKeyboardFocus(name);
        name.setCursorPosition(4);
        // The keys go through the processor the screen installed, as real input would, so the
        // stage routes them to the focused field.
        InputProcessor keys = Gdx.input.getInputProcessor();
        keys.keyDown(Input.Keys.HOME);
        keys.keyTyped('x');
        assertEquals("xgina", name.getText());
        game.dispose();
    }

    @Test
    void theLobbySendsThePlayersOwnChangesOnly(@TempDir Path home) throws Exception {
        WapGame game = startClient(home);
        Lobby lobby = Lobby.fromTransferObject(new LobbyStateTransferObject(1, "gina", "hans", 0, 0, false,
                LobbyPhase.Setup, new LobbySettings(MatchMode.Bo5, true), new TreeSet<>(), null));
        List<Object> sent = new ArrayList<>();
        // Records the first argument of every method whose name starts with lobbyChange.
        // getCurrentLobby answers the lobby and isConnected answers true; all else falls back to
        // fake's defaults.
        ProphetConnector connector = fake(ProphetConnector.class, (method, args) -> {
            if (method.startsWith("lobbyChange")) {
                sent.add(args[0]);
            }
            return method.equals("getCurrentLobby") ? lobby : method.equals("isConnected") ? true : null;
        });
        Runnable[] refresh = new Runnable[1];
        // execute does not run the task but keeps it in refresh[0], so the test decides when a
        // refresh happens. A later execute overwrites the earlier task.
        ScheduledExecutorService executor = fake(ScheduledExecutorService.class, (method, args) -> {
            if (method.equals("execute")) {
                refresh[0] = (Runnable) args[0];
            }
            return null;
        });

        // Orange's screen takes the lobby's settings from the refresh and sends nothing back.
        LobbyScreen orange = new LobbyScreen(game, connector, game.getSkin(), executor, Faction.PLAYER1);
        orange.show();
        // Relies on show having passed the refresh task to execute.
        refresh[0].run();
        SelectBox<?> matchMode = onScreen(SelectBox.class, box -> true);
        CheckBox tournamentMode = onScreen(CheckBox.class, box -> box.getText().toString().contains("Tournament"));
        assertEquals(MatchMode.Bo5, matchMode.getSelected());
        assertTrue(tournamentMode.isChecked());
        // Showing the lobby's values in the widgets must not count as a change made by the player.
        assertEquals(List.of(), sent);
        click(tournamentMode);
        // Only the tournament flag changes; the match mode stays as the lobby gave it.
        assertEquals(List.of(new LobbySettings(MatchMode.Bo5, false)), sent);
        orange.hide();

        // Blue's Ready is sent once; a refresh that still reads "not ready" does not send it back.
        sent.clear();
        LobbyScreen blue = new LobbyScreen(game, connector, game.getSkin(), executor, Faction.PLAYER2);
        blue.show();
        click(onScreen(TextButton.class, button -> button.getText().toString().equals("Ready")));
        refresh[0].run();
        assertEquals(List.of(true), sent);
        blue.hide();
        game.dispose();
    }

    @Test
    void minionsAreSelectedAndSentThroughInteraction(@TempDir Path folder) {
        headless();
        GameInformation information = new GameInformation(-1, Map.of(Faction.PLAYER1, "anna", Faction.PLAYER2, "bot"), false);
        GameState game = new GameState(information, 1);
        // A 1080x720 window: the headless backend has no screen height of its own.
        FitViewport viewport = new FitViewport(1080, 720) {
            @Override
            public Vector2 unproject(Vector2 screenCoords) {
                return screenCoords.set(screenCoords.x, 720 - screenCoords.y);
            }
        };
        ClientSettings settings = new SettingsPersistenceHelper(folder.resolve("settings.properties")).loadSettings();
        // The settings live in the temp folder, so the load creates its file there and not in the
        // real home.
        Interaction interaction = new Interaction(Faction.PLAYER1, () -> game, new SoundManager(settings), viewport, game);
        List<Minion> orange = game.getMinionMap().values().stream().filter(m -> m.getFaction() == Faction.PLAYER1).toList();

        // A frame over the whole map selects the own minions only; a click elsewhere sends them.
        interaction.touchDown(0, 0, 0, Input.Buttons.LEFT);
        interaction.touchDragged(1079, 719, 0);
        interaction.touchUp(1079, 719, 0, Input.Buttons.LEFT);
        interaction.touchDown(500, 300, 0, Input.Buttons.LEFT);
        interaction.touchUp(500, 300, 0, Input.Buttons.LEFT);
        for (Minion minion : game.getMinionMap().values()) {
            // For every minion on the map, its target is (500, 300) exactly when it is orange.
            assertEquals(minion.getFaction() == Faction.PLAYER1, minion.getTargetPosX() == 500 && minion.getTargetPosY() == 300);
        }

        // A click on a minion selects it alone; a converted one is dropped from the selection.
        Minion first = orange.get(0);
        interaction.touchDown((int) first.getX(), (int) first.getY(), 0, Input.Buttons.LEFT);
        interaction.touchUp((int) first.getX(), (int) first.getY(), 0, Input.Buttons.LEFT);
        // Only the clicked minion receives the new target; the second orange minion keeps 500 from
        // the first send.
        interaction.touchDown(700, 100, 0, Input.Buttons.RIGHT);
        assertEquals(700, first.getTargetPosX());
        assertEquals(500, orange.get(1).getTargetPosX());
        first.setFaction(Faction.PLAYER2);
        // The faction is changed only for this call and restored afterwards, so the unchanged
        // target after the next right click shows that the minion left the selection.
        interaction.deselectLostMinions();
        first.setFaction(Faction.PLAYER1);
        interaction.touchDown(900, 100, 0, Input.Buttons.RIGHT);
        assertEquals(700, first.getTargetPosX());

        // A frontend that starts the next game releases the frame, the countdown screens and the map.
        WapFrontend frontend = new WapFrontend(new BitmapFont(), new BitmapFont());
        frontend.init(() -> game, Faction.PLAYER1, information, new SoundManager(settings), viewport, game);
        // Taking the difference leaves out textures deleted by earlier tests or by the first init.
        int deletedBefore = deletedTextures.get();
        frontend.init(() -> game, Faction.PLAYER1, information, new SoundManager(settings), viewport, game);
        assertEquals(1 + 12 + 1, deletedTextures.get() - deletedBefore);
    }

    /**
     * A headless backend whose GL answers without drawing (compiling and linking succeed, deleted
     * textures are counted) and whose input keeps the processor that a screen sets.
     */
    private static void headless() {
        // Constructing the application sets the Gdx globals; the GL and input it installed are
        // replaced right after.
        new HeadlessApplication(new ApplicationAdapter() {
        });
        // Gdx.gl and Gdx.gl20 are the same fake, so calls through either reach the one counter.
        Gdx.gl = Gdx.gl20 = fake(GL20.class, (method, args) -> {
            if (method.equals("glDeleteTexture")) {
                deletedTextures.incrementAndGet();
            }
            for (Object arg : args == null ? new Object[0] : args) {
                if (arg instanceof IntBuffer buffer) {
                    // Status queries such as the compile and link checks fill an IntBuffer, and
                    // writing 1 into slot 0 reports success. fake's default of 1 for int results
                    // also gives nonzero object handles.
                    buffer.put(0, 1);
                }
            }
            return null;
        });
        InputProcessor[] processor = new InputProcessor[1];
        Gdx.input = fake(Input.class, (method, args) -> {
            if (method.equals("setInputProcessor")) {
                // Remembers the processor so that getInputProcessor returns what the screen set,
                // which onScreen and the name test rely on.
                processor[0] = (InputProcessor) args[0];
            }
            return method.equals("getInputProcessor") ? processor[0] : null;
        });
    }

    /**
     * The client as the launcher creates it, with its settings under the given home.
     */
    private static WapGame startClient(Path home) {
        headless();
        String userHome = System.getProperty("user.home");
        // SettingsPersistenceHelper reads user.home in its constructor. The property is therefore
        // redirected only while the client is created, and the finally block restores it even when
        // create throws.
        System.setProperty("user.home", home.toString());
        try {
            WapGame game = new WapGame();
            game.create();
            return game;
        } finally {
            System.setProperty("user.home", userHome);
        }
    }

    /**
     * The first actor of the type, on the stage of the screen that set the input processor, that the
     * predicate takes.
     */
    private static <T extends Actor> T onScreen(Class<T> type, Predicate<T> which) {
        // Assumes the screen installed an InputMultiplexer whose second processor is its Stage;
        // any other layout fails with a cast or index exception.
        Stage stage = (Stage) ((InputMultiplexer) Gdx.input.getInputProcessor()).getProcessors().get(1);
        Deque<Actor> open = new ArrayDeque<>(List.of(stage.getRoot()));
        while (!open.isEmpty()) {
            // A stack, so the search is depth first and visits a group's children from last to
            // first; "first" means first in that order.
            Actor actor = open.pop();
            if (type.isInstance(actor) && which.test(type.cast(actor))) {
                return type.cast(actor);
            }
            if (actor instanceof Group group) {
                group.getChildren().forEach(open::push);
            }
        }
        throw new AssertionError("No " + type.getSimpleName() + " on the screen");
    }

    private static void click(Button button) {
        for (EventListener listener : button.getListeners()) {
            if (listener instanceof ClickListener clickListener) {
                // Calls clicked directly with an empty event at (0, 0), skipping the touch down
                // and up that a real click goes through.
                clickListener.clicked(new InputEvent(), 0, 0);
            }
        }
    }

    /**
     * An implementation of the interface that gives the answers of the function, and where that
     * gives null, 1 for an int, "" for a String and zero, false or null for the rest.
     */
    @SuppressWarnings("unchecked")
    private static <T> T fake(Class<T> type, BiFunction<String, Object[], Object> answers) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            Object answer = answers.apply(method.getName(), args);
            Class<?> returned = method.getReturnType();
            // A non-null answer is returned as it is. A void method returns whatever the function
            // gave, which the proxy discards.
            if (answer != null || returned == void.class) {
                return answer;
            }
            // Only these five types have defaults, and any other return type gets null. For
            // another primitive such as double the proxy then throws NullPointerException, as
            // Proxy does when null meets a primitive result.
            Map<Class<?>, Object> defaults = Map.of(int.class, 1, String.class, "", boolean.class, false, float.class, 0f, long.class, 0L);
            return defaults.get(returned);
        });
    }
}
