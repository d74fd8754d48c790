/*
 * Shows a game that runs on the server. The constructor takes the connector's current state. From
 * show on, a listener replaces the volatile gameState field with each state the connector
 * delivers, and the frontend reads that field through the supplier given to init, so it always
 * draws the newest reference. render polls the game information, advances the frontend by the
 * frame time and draws. show must run first, since it creates the batch and shape renderer that
 * render uses and hide disposes; hide also detaches both listeners, so a hidden screen takes no
 * further states.
 */
package de.calvenia.client.libgdx.screen;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.InputAdapter;
import com.badlogic.gdx.InputMultiplexer;
import com.badlogic.gdx.ScreenAdapter;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;

import de.calvenia.client.libgdx.WapGame;
import de.calvenia.client.libgdx.frontend.WapFrontend;
import de.dorrevex.wap.common.communication.dto.GameInformation;
import de.dorrevex.wap.common.datamodel.Faction;
import de.dorrevex.wap.common.datamodel.GameState;
import de.dorrevex.wap.common.gamefield.objects.Minion;
import de.dorrevex.wap.common.server.ProphetConnector;

import java.io.IOException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * A game on the server: the newest state the connector got is shown and played on between
 * states; moves go through the connector. Observers (NEUTRAL) only watch. M toggles the move
 * lines, ESC returns to the lobby screen once the game is over.
 */
public class MultiplayerScreen extends ScreenAdapter {

    private static final Logger LOG = LogManager.getLogger(MultiplayerScreen.class);

    private final WapGame game;
    private final LobbyScreen lobbyScreen;
    private final ProphetConnector connector;
    private final Faction faction;
    private final WapFrontend frontend;
    private GameInformation gameInformation;
    /**
     * Volatile because the connector's listener writes it and the render thread reads it, and
     * those need not be the same thread. Each write swaps in a whole new state object.
     */
    private volatile GameState gameState;
    private SpriteBatch spriteBatch;
    private ShapeRenderer shapeRenderer;

    /**
     * Each state is counted before it is stored, so render and the frontend only ever see a
     * counted field.
     */
    private final ProphetConnector.GameStateUpdateListener gameStateListener = (state, newGameRound) -> gameState = counted(state);

    private final ProphetConnector.ConnectionStateListener connectionListener = new ProphetConnector.ConnectionStateListener() {
        @Override
        public void disconnected() {
            // The callback may come from the connection's thread, so postRunnable moves the screen
            // switch onto the render thread, where it runs before a following frame.
            Gdx.app.postRunnable(game::switchToTitleScreen);
        }

        @Override
        public void connected() {
        }
    };

    public MultiplayerScreen(WapGame game, LobbyScreen lobbyScreen, ProphetConnector connector,
                             GameInformation gameInformation, Faction faction) throws InterruptedException {
        this.game = game;
        this.lobbyScreen = lobbyScreen;
        this.connector = connector;
        this.gameInformation = gameInformation;
        this.faction = faction;
        this.frontend = new WapFrontend(game.getFont20(), game.getFont48());
        // Counting here as well lets show add the starting minions from a counted state before any
        // update arrives.
        this.gameState = counted(connector.getCurrentGameState());
    }

    /**
     * A game field from the server counts its fields per faction once it is updated; a zero
     * update counts them without changing them.
     */
    private static GameState counted(GameState state) {
        state.getGameField().update(0);
        // The same object is updated in place and returned, so the listener can store it in one
        // expression.
        return state;
    }

    @Override
    public void show() {
        spriteBatch = new SpriteBatch();
        shapeRenderer = new ShapeRenderer();
        // Listeners are registered only while the screen is shown and are removed again in hide,
        // so each show and hide pair leaves the connector as it found it.
        connector.addListener(gameStateListener);
        connector.addListener(connectionListener);
        frontend.init(() -> gameState, faction, gameInformation, game.getSoundManager(), game.getViewport(), connector);
        for (Minion minion : gameState.getMinionMap().values()) {
            frontend.addMinion(minion);
        }
        InputMultiplexer input = new InputMultiplexer(new InputAdapter() {
            @Override
            public boolean keyDown(int keyCode) {
                if (keyCode == Input.Keys.M) {
                    frontend.toggleMoveLines();
                } else if (keyCode == Input.Keys.ESCAPE && frontend.getLeaveGameCounter() >= WapFrontend.LEAVE_GAME_COOLDOWN_MILLIS) {
                    game.setScreen(lobbyScreen);
                }
                return true;
            }
        });
        // Observers get the key handler only, so they cannot select or send minions.
        if (faction != Faction.NEUTRAL) {
            input.addProcessor(frontend.getInputProcessor());
        }
        Gdx.input.setInputProcessor(input);
    }

    @Override
    public void render(float delta) {
        try {
            GameInformation current = connector.getGameInformation();
            // Compared by identity: any new object from the connector is passed on, even one equal
            // to the old value.
            if (current != gameInformation) {
                gameInformation = current;
                frontend.setGameInformation(current);
            }
        } catch (IOException e) {
            // Without game information the previous value stays and the frame is still drawn.
            LOG.debug("No game information", e);
        }
        // Seconds become whole milliseconds, truncated: a delta of 0.0167 gives 16.
        frontend.update((int) (delta * 1000), gameState);
        // Both renderers take the camera's matrix every frame, so camera or viewport changes apply
        // at once.
        spriteBatch.setProjectionMatrix(game.getViewport().getCamera().combined);
        shapeRenderer.setProjectionMatrix(game.getViewport().getCamera().combined);
        frontend.render(spriteBatch, shapeRenderer);
    }

    @Override
    public void hide() {
        connector.removeListener(gameStateListener);
        connector.removeListener(connectionListener);
        Gdx.input.setInputProcessor(null);
        spriteBatch.dispose();
        shapeRenderer.dispose();
        frontend.dispose();
    }
}
