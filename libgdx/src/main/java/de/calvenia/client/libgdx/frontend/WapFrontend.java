/*
 * Drives one game on the client: it wires up the interaction, minion animation and map drawing
 * helpers, advances the shared game state, and draws each frame. update passes each new GameState
 * to the minion animations and stores it for render. It advances the game only after the start
 * countdown reaches zero and while no winner is set; once a winner is found it counts toward the
 * leave cooldown and stops every minion. render draws in layers: map, frame, minions, selection
 * box and optional move lines. After those come either the countdown screen and sounds, or the
 * conversation bars, the score bar, the player names and the winner text.
 */
package de.calvenia.client.libgdx.frontend;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer.ShapeType;
import com.badlogic.gdx.utils.viewport.Viewport;

import de.dorrevex.wap.common.CommonValues;
import de.dorrevex.wap.common.communication.dto.GameInformation;
import de.dorrevex.wap.common.datamodel.Faction;
import de.dorrevex.wap.common.datamodel.GameState;
import de.dorrevex.wap.common.datamodel.GameStateProvider;
import de.dorrevex.wap.common.datamodel.conversation.Conversation;
import de.dorrevex.wap.common.gamefield.MoveActionHandler;
import de.dorrevex.wap.common.gamefield.objects.Minion;
import de.calvenia.client.libgdx.frontend.Interaction.SelectionState;
import de.calvenia.client.libgdx.sound.SoundManager;
import de.calvenia.client.libgdx.sound.SoundManager.Sounds;

import java.util.HashSet;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Holds per-game render state. init must run before update or render. init also resets the
 * countdown sounds, the leave counter and the winner and releases the last game's textures, so one
 * instance can be reused across games.
 */
public class WapFrontend {
    private static final Logger LOG = LogManager.getLogger(WapFrontend.class);

    /**
     * Three seconds after a winner is found, the hint to press ESC appears.
     */
    public static final int LEAVE_GAME_COOLDOWN_MILLIS = 3 * 1000;
    private final BitmapFont font20;
    private final BitmapFont font48;

    private MinionAnimationManager minions;
    private MapDrawer mapDrawer;
    private Interaction interactionManager;

    private Color conversationFrameColor;
    private Color auraColor1;
    private Color auraColor2;
    private Color auraColor3;
    private Color nameBackgroundColor;
    private Color blackColor;
    private Color hotZone;

    private Texture frame;
    /**
     * Rows are the two player factions and columns are start countdown values, so countdown 5
     * shows the start screen and 1 to 4 show the cooldown images.
     */
    private Texture[][] waitingScreen;
    private GameState gameState;
    private Faction myFaction;
    private SoundManager soundManager;
    /**
     * Supplies the player names drawn beside the score bar; setGameInformation can replace it
     * during a game.
     */
    GameInformation gameInformation;

    /**
     * Milliseconds since the winner was found. It stops growing once it passes the cooldown, so it
     * can end up to one frame past 3000, for example 2990 + 16 = 3006.
     */
    private int leaveGameCounter = 0;
    /**
     * NEUTRAL means the game has no winner yet; any other faction is the winner and freezes game
     * updates.
     */
    private Faction gameOver = Faction.NEUTRAL;
    /**
     * Countdown values whose sound has already played, so that each value sounds once per game
     * even though render runs every frame.
     */
    private final Set<Integer> countdownSoundPlayed = new HashSet<>();
    /**
     * Off by default; toggleMoveLines flips it to show each minion's line to its target.
     */
    private boolean moveLines = false;
    private final GlyphLayout glyphLayout = new GlyphLayout();

    public WapFrontend(BitmapFont font20, BitmapFont font48) {
        this.font20 = font20;
        this.font48 = font48;
    }

    /**
     * Must run before update, render or dispose, since it creates the helpers and textures that
     * all three use.
     */
    public void init(GameStateProvider gsp, Faction faction,
            GameInformation gameInformation, SoundManager sound,
            Viewport viewport, MoveActionHandler mah) {
        GameState gs = gsp.getGameState();
        LOG.debug("Frontend init game state: {}", gs);
        gameState = gs;
        myFaction = faction;
        this.soundManager = sound;
        this.interactionManager = new Interaction(this.myFaction, gsp, sound,
                viewport, mah);
        this.gameInformation = gameInformation;
        minions = new MinionAnimationManager(gsp, interactionManager);

        // Clearing the per-game counters lets a new game replay its countdown sounds and start
        // with no winner.
        countdownSoundPlayed.clear();
        leaveGameCounter = 0;
        gameOver = Faction.NEUTRAL;
        // A reused frontend releases the last game's textures before it loads this game's.
        if (frame != null) {
            // dispose also releases the previous waiting screens and map background, so it must
            // run before the fields below are replaced.
            dispose();
        }
        frame = new Texture(Gdx.files.internal("outer_frame.png"));

        // A fresh MapDrawer per game picks a new random background each time.
        mapDrawer = new MapDrawer();
        mapDrawer.init();

        // auraColor1 and auraColor2 colour the PLAYER1 and PLAYER2 bars and names, auraColor3 the
        // grey part of a prophet conversation.
        auraColor1 = new Color(1f, 0.5529411764705882352941176470588f,
                0.047058823529411764705882352941176f, 1f);
        auraColor2 = new Color(0f, 0.44705882352941176470588235294118f,
                0.95294117647058823529411764705882f, 1f);
        auraColor3 = new Color(0.35294117647058823529411f,
                0.35294117647058823529411f, 0.35294117647058823529411f, 1);
        conversationFrameColor = new Color(0.25882352941176470588f, 1f,
                0.47843137254901960784f, 0.78431372549019607843f);
        nameBackgroundColor = new Color(0.19607843137254901960784f,
                0.19607843137254901960784f, 0.19607843137254901960784f,
                0.78431372549019607843f);
        hotZone = new Color(0.58823529411764705882352f,
                0.58823529411764705882352f, 0.58823529411764705882352f,
                0.78431372549019607843f);
        blackColor = new Color(0f, 0f, 0f, 1f);

        // Every slot is filled here because dispose releases each entry of the array.
        waitingScreen = new Texture[2][6];
        waitingScreen[0][0] = new Texture(
                Gdx.files.internal("screens/cooldown_orange_1.png"));
        waitingScreen[0][1] = new Texture(
                Gdx.files.internal("screens/cooldown_orange_1.png"));
        waitingScreen[0][2] = new Texture(
                Gdx.files.internal("screens/cooldown_orange_2.png"));
        waitingScreen[0][3] = new Texture(
                Gdx.files.internal("screens/cooldown_orange_3.png"));
        waitingScreen[0][4] = new Texture(
                Gdx.files.internal("screens/cooldown_orange_4.png"));
        waitingScreen[0][5] = new Texture(
                Gdx.files.internal("screens/startscreen_orange.png"));
        waitingScreen[1][0] = new Texture(
                Gdx.files.internal("screens/cooldown_blue_1.png"));
        waitingScreen[1][1] = new Texture(
                Gdx.files.internal("screens/cooldown_blue_1.png"));
        waitingScreen[1][2] = new Texture(
                Gdx.files.internal("screens/cooldown_blue_2.png"));
        waitingScreen[1][3] = new Texture(
                Gdx.files.internal("screens/cooldown_blue_3.png"));
        waitingScreen[1][4] = new Texture(
                Gdx.files.internal("screens/cooldown_blue_4.png"));
        waitingScreen[1][5] = new Texture(
                Gdx.files.internal("screens/startscreen_blue.png"));

    }

    public void addMinion(Minion m) {
        minions.addMinion(m);
    }

    public void update(int deltaInMillis, GameState gs) {
        minions.update(deltaInMillis, gs);
        // Runs after the minion update so that selections pointing at minions that are gone get
        // dropped in the same frame.
        this.interactionManager.deselectLostMinions();
        this.gameState = gs;

        if (gameOver == Faction.NEUTRAL) {
            // Do not update game state while game is in cooldown phase before
            // start!
            if (gs.getStartCountdown() == 0) {
                gs.update(deltaInMillis);
                this.gameOver = gs.checkWinningCondition();
            }
        } else {
            // game over: count milliseconds passed
            if (leaveGameCounter <= LEAVE_GAME_COOLDOWN_MILLIS) {
                // The check stops the counter from growing without end while the end screen stays
                // open.
                leaveGameCounter += deltaInMillis;
            }

            // stop all action
            for (Minion minion : gs.getMinionMap().values()) {
                minion.dontMove();
            }
        }
    }

    /**
     * Relies on the gameState stored by the last update or init; the drawing order sets which
     * layer covers which.
     */
    public void render(SpriteBatch spriteBatch, ShapeRenderer shapeRenderer) {
        mapDrawer.render(gameState, spriteBatch, shapeRenderer);

        // rendering frame
        spriteBatch.begin();
        spriteBatch.draw(frame, 0, 0);
        spriteBatch.end();
        // rendering minions
        minions.render(spriteBatch, shapeRenderer);
        // rendering selection frame over minions
        renderSelectionFrame(shapeRenderer);
        // render minion moving lines
        if (moveLines) {
            shapeRenderer.begin(ShapeType.Line);
            shapeRenderer.setColor(Color.RED);
            for (Minion minion : this.gameState.getMinionMap().values()) {
                shapeRenderer.line(minion.getX(),
                        FrontendUtils.flipY(minion.getY()),
                        minion.getTargetPosX(),
                        FrontendUtils.flipY(minion.getTargetPosY()));
            }
            shapeRenderer.end();
        }
        // render waiting screen
        if (this.gameState.getStartCountdown() > 0) {
            // A NEUTRAL viewer has no waiting screen row, but still hears the countdown sounds
            // below.
            if (!Faction.NEUTRAL.equals(myFaction)) {
                spriteBatch.begin();
                // The row is the faction's ordinal minus one and the column is the current
                // countdown value, for example countdown 3 gives column 3.
                spriteBatch.draw(
                    this.waitingScreen[this.myFaction.ordinal() - 1][this.gameState
                            .getStartCountdown()],
                        0, 0);
                spriteBatch.end();
            }
            // The same countdown sound plays once for each distinct countdown value above zero.
            if (!countdownSoundPlayed.contains(this.gameState.getStartCountdown())) {
                countdownSoundPlayed.add(this.gameState.getStartCountdown());
                this.soundManager.playSound(
                        Sounds.GAME_COUNTDOWN_4_TO_1);
            }
        } else if (this.gameState
                .getStartCountdown() == 0) {

            renderConversations(this.gameState, shapeRenderer);
            renderNamesAndWinningBar(spriteBatch, shapeRenderer);

            // Zero has its own sound, and the set records it so it plays only on the first frame
            // after the countdown ends.
            if (!countdownSoundPlayed.contains(this.gameState.getStartCountdown())) {
                countdownSoundPlayed.add(this.gameState.getStartCountdown());
                this.soundManager.playSound(
                        Sounds.GAME_COUNTDOWN_0);
            }
            if (gameOver != Faction.NEUTRAL) {
                spriteBatch.begin();

                // Drawing the text first in black 3 pixels offset and then in white gives it a
                // drop shadow.
                font48.setColor(Color.BLACK);
                final String colorString = gameOver.getColor().toUpperCase();
                font48.draw(spriteBatch, colorString + " is prophet!", 323,
                        FrontendUtils.flipY(323));
                font48.setColor(Color.WHITE);
                font48.draw(spriteBatch, colorString + " is prophet!", 320,
                        FrontendUtils.flipY(320));

                // The ESC hint waits until the cooldown has fully run out after the win.
                if (leaveGameCounter >= LEAVE_GAME_COOLDOWN_MILLIS) {
                    font48.setColor(Color.BLACK);
                    font48.draw(spriteBatch, "(press ESC key to continue)", 323,
                            FrontendUtils.flipY(403));
                    font48.setColor(Color.WHITE);
                    font48.draw(spriteBatch, "(press ESC key to continue)", 320,
                            FrontendUtils.flipY(400));
                }
                spriteBatch.end();
            }
        }
    }

    public int getLeaveGameCounter() {
        return leaveGameCounter;
    }

    /**
     * Draws a bar whose two halves grow from the sides toward the centre at x 540. The left half
     * is PLAYER1's field count and the right half is PLAYER2's, each scaled against the number of
     * fields needed to win. Each player's name is drawn beside its half.
     */
    private void renderNamesAndWinningBar(SpriteBatch spriteBatch,
            ShapeRenderer shapeRenderer) {
        final int barOffset = 230;
        Gdx.gl.glEnable(GL20.GL_BLEND);
        Gdx.gl.glBlendFunc(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA); // for transparency
        shapeRenderer.begin(ShapeType.Filled);
        // bottom bar
        shapeRenderer.setColor(nameBackgroundColor);
        shapeRenderer.rect(16, FrontendUtils.flipY(16), 1048, 16);
        // The number of fields needed to win depends on how many fields are locked, so it is
        // worked out again every frame.
        final float winningCondition = CommonValues
                .getNumberOfFieldsToWin(this.gameState.getGameField()
                        .getNumberOfLockedGameFieldElements());
        final float player1Points = this.gameState.getGameField()
                .getGameFieldFactionCountMap().get(Faction.PLAYER1);
        final float player2Points = this.gameState.getGameField()
                .getGameFieldFactionCountMap().get(Faction.PLAYER2);
        // With barOffset 230 and maxWidth 540, each player's half runs 310 pixels, from 230 to 540
        // and from 850 to 540; the hot zone spans 230 to 850, 620 pixels wide.
        final int maxWidth = 540;
        // hot zone
        shapeRenderer.setColor(hotZone);
        shapeRenderer.rect(barOffset, FrontendUtils.flipY(12),
                maxWidth * 2 - barOffset * 2, 5);

        // bar - center line
        shapeRenderer.setColor(conversationFrameColor);
        shapeRenderer.rect(maxWidth - 2, FrontendUtils.flipY(14), 4, 9);

        // player1 points
        float previousAlpha = auraColor1.a;
        // The alpha rises with progress and is capped at 1: 5 of 10 needed fields gives min(1, 0.3
        // + 0.5) = 0.8.
        auraColor1.a = Math.min(1, 0.3f + (player1Points / winningCondition));
        shapeRenderer.setColor(auraColor1);
        // 5 of 10 fields gives (int)(0.5 * 310) = 155 pixels, starting at x 230; a full count
        // reaches the centre line.
        final int barWidth1 = (int) ((player1Points / winningCondition)
                * (maxWidth - barOffset));
        shapeRenderer.rect(barOffset, FrontendUtils.flipY(14), barWidth1, 9);
        // The colour object is shared with the conversation bars and name text, so its old alpha
        // is put back right after use.
        auraColor1.a = previousAlpha;

        // player2 points
        previousAlpha = auraColor2.a;
        auraColor2.a = Math.min(1, 0.3f + (player2Points / winningCondition));
        shapeRenderer.setColor(auraColor2);
        final int barWidth2 = (int) ((player2Points / winningCondition)
                * (maxWidth - barOffset));
        // Player 2's bar is anchored at x 850 and grows leftward, so its left edge is 850 minus
        // its width.
        shapeRenderer.rect(maxWidth * 2 - barWidth2 - barOffset,
                FrontendUtils.flipY(14), barWidth2, 9);
        auraColor2.a = previousAlpha;

        shapeRenderer.end();
        Gdx.gl.glDisable(GL20.GL_BLEND);

        // player names
        spriteBatch.begin();
        // The measured width right-aligns player 1's name so that it ends 10 pixels left of the
        // bar start.
        glyphLayout.setText(font20,
                this.gameInformation.getPlayerNames().get(Faction.PLAYER1));
        final float nameWidth = glyphLayout.width;
        font20.setColor(blackColor);
        font20.draw(spriteBatch,
                this.gameInformation.getPlayerNames().get(Faction.PLAYER1),
                barOffset - nameWidth - 10, FrontendUtils.flipY(4));
        // Each name is drawn twice, first in black and then in its faction colour shifted 1 pixel,
        // which gives a shadow.
        font20.setColor(this.auraColor1);
        font20.draw(spriteBatch,
                this.gameInformation.getPlayerNames().get(Faction.PLAYER1),
                barOffset - nameWidth - 9, FrontendUtils.flipY(3));

        font20.setColor(blackColor);
        font20.draw(spriteBatch,
                this.gameInformation.getPlayerNames().get(Faction.PLAYER2),
                maxWidth * 2 - barOffset + 10, FrontendUtils.flipY(4));
        font20.setColor(this.auraColor2);
        font20.draw(spriteBatch,
                this.gameInformation.getPlayerNames().get(Faction.PLAYER2),
                maxWidth * 2 - barOffset + 11, FrontendUtils.flipY(3));
        spriteBatch.end();
    }

    /**
     * Draws the box only while the mouse is dragging out a selection.
     */
    private void renderSelectionFrame(ShapeRenderer shapeRenderer) {
        if (interactionManager.currentMouseState == SelectionState.SELECTING) {
            shapeRenderer.begin(ShapeRenderer.ShapeType.Line);
            shapeRenderer.setColor(conversationFrameColor);
            // The height is start.y minus end.y, with the sign reversed from the width, to match
            // the flipped y of the corner.
            shapeRenderer.rect(interactionManager.getSelectionStart().x,
                    FrontendUtils.flipY(interactionManager.getSelectionStart().y),
                    interactionManager.getSelectionEnd().x
                            - interactionManager.getSelectionStart().x,
                    interactionManager.getSelectionStart().y
                            - interactionManager.getSelectionEnd().y);
            shapeRenderer.end();
        }
    }

    /**
     * Draws one bar for each conversation, above or below its participants, filled with how far
     * each side has won it over.
     */
    private void renderConversations(GameState gs,
            ShapeRenderer shapeRenderer) {
        final float height = 20;
        Gdx.gl.glEnable(GL20.GL_BLEND);
        Gdx.gl.glBlendFunc(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA); // for transparency

        shapeRenderer.begin(ShapeType.Filled);
        for (Conversation conversation : gs.getIdConversationMap().values()) {
            // These start at extreme values so that the first participant sets all four bounds.
            float minX = Float.MAX_VALUE;
            float maxX = Float.MIN_VALUE;
            float minY = Float.MAX_VALUE;
            float maxY = Float.MIN_VALUE;
            for (Minion minion : conversation.getParticipants()) {
                if (minion.getX() < minX) {
                    minX = minion.getX();
                }
                if (minion.getX() > maxX) {
                    maxX = minion.getX();
                }
                // minY is the highest participant's y, less half its height and the bar height,
                // which puts the bar just above the topmost head.
                if (minion.getY() - height
                        - minion.getMinionType().getHeight() / 2f < minY) {
                    minY = minion.getY() - height
                            - minion.getMinionType().getHeight() / 2f;
                }
                if (minion.getY() + minion.getMinionType().getHeight() > maxY) {
                    maxY = minion.getY() + minion.getMinionType().getHeight();
                }
            }
            float width = maxX - minX;
            // The bar is at least 100 pixels wide and centred on the participants: x values 200
            // and 240 give a width of 100 and a start at 170.
            width = Math.max(100, width);
            // center the bar over the participants
            minX = (maxX + minX) / 2f - width / 2f;

            // too close to the upper border --> use the other side of the minions
            if (minY < height + 16) {
                // When minY is under 36, which is the bar height plus 16, the bar goes below the
                // lowest participant instead.
                minY = maxY;
            }
            shapeRenderer.setColor(conversationFrameColor);
            // The background frame is 4 pixels wider than the filled bar drawn over it.
            shapeRenderer.rect(minX, FrontendUtils.flipY(minY), width + 4,
                    height);
            // With a prophet, only the first non-zero share among player 1, player 2 and grey is
            // drawn, filling the full bar height.
            if (conversation.hasProphet()) {
                if (conversation.getConversationOverview()
                        .getPlayer1Percentage() != 0) {
                    shapeRenderer.setColor(auraColor1);
                    shapeRenderer.rect(minX, FrontendUtils.flipY(minY),
                            width * conversation.getConversationOverview()
                                    .getPlayer1Percentage(),
                            height);
                } else if (conversation.getConversationOverview()
                        .getPlayer2Percentage() != 0) {
                    shapeRenderer.setColor(auraColor2);
                    shapeRenderer.rect(minX, FrontendUtils.flipY(minY),
                            width * conversation.getConversationOverview()
                                    .getPlayer2Percentage(),
                            height);
                } else if (conversation.getConversationOverview()
                        .getGreyPercentage() != 0) {
                    shapeRenderer.setColor(auraColor3);
                    shapeRenderer.rect(minX, FrontendUtils.flipY(minY),
                            width * conversation.getConversationOverview()
                                    .getGreyPercentage(),
                            height);
                }
            } else {
                // Without a prophet, both players' shares are stacked as half-height bars; each
                // share multiplies the width, so 0.5 fills half.
                shapeRenderer.setColor(auraColor1);
                shapeRenderer.rect(minX, FrontendUtils.flipY(minY),
                        width * conversation.getConversationOverview()
                                .getPlayer1Percentage(),
                        height / 2f);
                shapeRenderer.setColor(auraColor2);
                shapeRenderer.rect(minX, FrontendUtils.flipY(minY) + height / 2f,
                        width * conversation.getConversationOverview()
                                .getPlayer2Percentage(),
                        height / 2f);
            }
        }
        shapeRenderer.end();
        Gdx.gl.glDisable(GL20.GL_BLEND);
    }

    public void deselectMinion() {
        this.interactionManager.deselectMinion();
    }

    public void toggleMoveLines() {
        this.moveLines = !this.moveLines;
    }

    /**
     * The interaction manager receives the input events, so it has to be registered as the input
     * processor for selection and commands to work.
     */
    public InputProcessor getInputProcessor() {
        return this.interactionManager;
    }

    public void setGameInformation(GameInformation gameInformation) {
        this.gameInformation = gameInformation;
    }

    /**
     * Releases the textures that init loaded.
     */
    public void dispose() {
        // Needs a prior init, since the frame, the waiting screens and the map drawer are all
        // created there.
        frame.dispose();
        for (Texture[] row : waitingScreen) {
            for (Texture texture : row) {
                texture.dispose();
            }
        }
        mapDrawer.dispose();
    }

}
