/*
 * Runs a game entirely in this process, on one GameState built from the game information. show
 * hands that state to the frontend for the orange player and to the AI for blue, and installs the
 * key handler in front of the frontend's input processor. Each render advances the start countdown
 * by the frame time until it reaches zero. After that it lets the AI act once per frame for as
 * long as checkWinningCondition reports NEUTRAL. The frontend is updated and drawn every frame in
 * both phases, and show must precede render.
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
import de.dorrevex.wap.common.ai.AI;
import de.dorrevex.wap.common.communication.dto.GameInformation;
import de.dorrevex.wap.common.datamodel.Faction;
import de.dorrevex.wap.common.datamodel.GameState;
import de.dorrevex.wap.common.gamefield.objects.Minion;

/**
 * A local game: the player is orange, the AI blue, both moving through the game's own
 * MoveActionHandler. This screen counts the start countdown down; M toggles the move lines, ESC
 * returns to the title screen once the game is over.
 */
public class SingleplayerScreen extends ScreenAdapter {

    private final WapGame game;
    private final AI ai;
    private final GameInformation gameInformation;
    private final GameState gameState;
    private final WapFrontend frontend;
    private SpriteBatch spriteBatch;
    private ShapeRenderer shapeRenderer;
    /**
     * Milliseconds gathered toward the next countdown step; a step subtracts 1000 and keeps the
     * rest.
     */
    private int countdownMillis;

    public SingleplayerScreen(WapGame game, AI ai, GameInformation gameInformation) {
        this.game = game;
        this.ai = ai;
        this.gameInformation = gameInformation;
        this.gameState = new GameState(gameInformation);
        this.frontend = new WapFrontend(game.getFont20(), game.getFont48());
    }

    @Override
    public void show() {
        spriteBatch = new SpriteBatch();
        shapeRenderer = new ShapeRenderer();
        frontend.init(() -> gameState, Faction.PLAYER1, gameInformation, game.getSoundManager(), game.getViewport(), gameState);
        for (Minion minion : gameState.getMinionMap().values()) {
            frontend.addMinion(minion);
        }
        // The AI gets the field's size and plays PLAYER2 on the same state object the player moves
        // on.
        ai.init(gameState.getGameField().getColumns(), gameState.getGameField().getRows(), Faction.PLAYER2, gameState);
        Gdx.input.setInputProcessor(new InputMultiplexer(new InputAdapter() {
            @Override
            public boolean keyDown(int keyCode) {
                if (keyCode == Input.Keys.M) {
                    frontend.toggleMoveLines();
                } else if (keyCode == Input.Keys.ESCAPE && frontend.getLeaveGameCounter() >= WapFrontend.LEAVE_GAME_COOLDOWN_MILLIS) {
                    // keyDown runs on the render thread, so the screen can be switched directly.
                    game.switchToTitleScreen();
                }
                // Returning true for every key stops the multiplexer here, so the frontend's
                // processor never receives keyDown.
                return true;
            }
        }, frontend.getInputProcessor()));
    }

    @Override
    public void render(float delta) {
        int deltaMillis = (int) (delta * 1000);
        if (gameState.getStartCountdown() > 0) {
            // Example at 60 frames a second: each frame adds 16. After 63 frames the total is
            // 1008, one step is taken and 8 carry over, so the countdown keeps close to one step
            // per second. Only one step is taken per frame, so the surplus of a long frame is
            // worked off over the following frames.
            countdownMillis += deltaMillis;
            if (countdownMillis >= 1000) {
                countdownMillis -= 1000;
                gameState.countDown();
            }
        } else if (gameState.checkWinningCondition() == Faction.NEUTRAL) {
            ai.update(gameState);
        }
        frontend.update(deltaMillis, gameState);
        spriteBatch.setProjectionMatrix(game.getViewport().getCamera().combined);
        shapeRenderer.setProjectionMatrix(game.getViewport().getCamera().combined);
        frontend.render(spriteBatch, shapeRenderer);
    }

    @Override
    public void hide() {
        Gdx.input.setInputProcessor(null);
        spriteBatch.dispose();
        shapeRenderer.dispose();
        frontend.dispose();
    }
}
