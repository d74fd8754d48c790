/*
 * Draws every minion of the provider's current game state as filled circles. Each circle is tinted
 * by faction and given a ring when it is a prophet or selected. While a minion walks, it bobs up
 * and down on a per-minion phase that update advances only for moving minions. update and render
 * are separate calls: update must run with each state step for the bobbing to move, and render
 * only reads the phases. Minions never passed to addMinion still animate, starting from phase 0.
 */
package de.calvenia.client.libgdx.frontend;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer.ShapeType;

import de.calvenia.client.libgdx.WapGame;
import de.dorrevex.wap.common.datamodel.Faction;
import de.dorrevex.wap.common.datamodel.GameState;
import de.dorrevex.wap.common.datamodel.GameStateProvider;
import de.dorrevex.wap.common.gamefield.objects.Minion;

import java.util.HashMap;
import java.util.Map;

/**
 * Draws each minion where it stands, in its side's colour, bobbing while it walks; prophets get a
 * dark ring, selected minions a white one.
 */
public class MinionAnimationManager {

    private static final Color GREY = new Color(0.6f, 0.6f, 0.6f, 1f);

    private final GameStateProvider gameStateProvider;
    private final Interaction interaction;
    /**
     * Walking phase in radians, per minion id.
     */
    private final Map<Integer, Float> walkPhases = new HashMap<>();

    public MinionAnimationManager(GameStateProvider gameStateProvider, Interaction interaction) {
        this.gameStateProvider = gameStateProvider;
        this.interaction = interaction;
    }

    public void addMinion(Minion minion) {
        // Offsetting the start by id times 0.7 keeps minions added together from bobbing in step.
        walkPhases.put(minion.getId(), minion.getId() * 0.7f);
    }

    public void update(int deltaMillis, GameState gameState) {
        for (Minion minion : gameState.getMinionMap().values()) {
            float phase = walkPhases.getOrDefault(minion.getId(), 0f);
            // Advances by deltaMillis / 60 radians while the minion moves, so 60 ms adds 1 rad; a
            // minion that stops keeps its phase.
            walkPhases.put(minion.getId(), minion.isMoving() ? phase + deltaMillis / 60f : phase);
        }
    }

    public void render(SpriteBatch spriteBatch, ShapeRenderer shapeRenderer) {
        shapeRenderer.begin(ShapeType.Filled);
        for (Minion minion : gameStateProvider.getGameState().getMinionMap().values()) {
            float radius = minion.getMinionType().getHeight() / 2f;
            float x = minion.getX();
            // The bob lifts the minion between 0 and 3 px (libGDX y points up); a standing minion
            // sits flat.
            float y = FrontendUtils.flipY(minion.getY()) + (minion.isMoving()
                    ? 3 * (float) Math.abs(Math.sin(walkPhases.getOrDefault(minion.getId(), 0f))) : 0);
            // The ring is a circle 3 px larger drawn first, so the body drawn after it covers the
            // middle. A selected prophet gets the white ring.
            if (interaction.isSelected(minion) || minion.getMinionType().isProphet()) {
                shapeRenderer.setColor(interaction.isSelected(minion) ? Color.WHITE : Color.DARK_GRAY);
                shapeRenderer.circle(x, y, radius + 3);
            }
            // Any faction other than the two players, such as NEUTRAL, is drawn grey.
            shapeRenderer.setColor(minion.getFaction() == Faction.PLAYER1 ? WapGame.FACTION_1_OVERLAY_COLOR
                    : minion.getFaction() == Faction.PLAYER2 ? WapGame.FACTION_2_OVERLAY_COLOR : GREY);
            shapeRenderer.circle(x, y, radius);
        }
        shapeRenderer.end();
    }
}
