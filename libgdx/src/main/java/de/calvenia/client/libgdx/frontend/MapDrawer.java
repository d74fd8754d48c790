/*
 * Picks one of three map backgrounds when initialised and, on each render, draws that background
 * and then one overlay per game field. The overlay depends on the field's state and its domination
 * value. A neutral, unlocked field that has been captured before, while grey prophet mode is on,
 * gets a root texture chosen by how strong the domination is. A locked field gets the locked root
 * texture. Any other field gets a translucent fence in its faction colour, plus a faint fill if it
 * is owned. init must run before render or dispose, because both use the loaded background
 * texture.
 */
package de.calvenia.client.libgdx.frontend;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer.ShapeType;
import com.carrotsearch.hppc.cursors.ObjectObjectCursor;

import de.dorrevex.wap.common.datamodel.Faction;
import de.dorrevex.wap.common.datamodel.GameFieldElementPosition;
import de.dorrevex.wap.common.datamodel.GameState;
import de.dorrevex.wap.common.gamefield.GameFieldElement;
import de.calvenia.client.libgdx.WapGame;

import java.awt.Rectangle;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

/**
 * Draws the map background and one overlay per game field. The offsets of GameState.FIELD_SIZE and
 * the inner square size treat each field as 180 pixels high and wide in flipped y.
 */
public class MapDrawer {
    /**
     * Maps each faction to its overlay colour; render reads only the red, green and blue parts and
     * sets the alpha itself.
     */
    private Map<Faction, Color> factionColors;
    private Texture background;

    /**
     * Can be called more than once on the same drawer; each call rebuilds the colour map and loads
     * a new random background.
     */
    public void init() {
        factionColors = new HashMap<>();
        initColors();
        
        Random rnd = new Random();
		
        // nextInt(3) gives 0 to 2, so level is 1, 2 or 3 and the file is map/level1.png to
        // map/level3.png.
        int level = rnd.nextInt(3)+1;
        String filename = "map/level" + level + ".png";
        // A drawer initialised again releases the last background first.
        if (background != null) {
            dispose();
        }
        background = new Texture(Gdx.files.internal(filename));
    }

    /**
     * Requires an earlier init, since the background texture is created there.
     */
    public void dispose() {
        background.dispose();
    }

    /**
     * Goes over every Faction constant; any constant other than PLAYER1 or PLAYER2 falls to the
     * default branch and writes the fully transparent colour under the NEUTRAL key.
     */
    private void initColors() {
        for (Faction f : Faction.values()) {
            switch (f) {
                case PLAYER1:
                    factionColors.put(Faction.PLAYER1,
                            WapGame.FACTION_1_OVERLAY_COLOR);
                    break;
                case PLAYER2:
                    factionColors.put(Faction.PLAYER2,
                            WapGame.FACTION_2_OVERLAY_COLOR);
                    break;
                case NEUTRAL:
                default:
                    factionColors.put(Faction.NEUTRAL,
                            new Color(0f, 0f, 0f, 0f));
            }
        }
    }

    /**
     * Draws the background before the field loop so that every overlay is blended on top of it,
     * and switches GL blending off once all fields are done.
     */
    public void render(GameState gameState, SpriteBatch batch,
            ShapeRenderer shapeRenderer) {
        batch.begin();
        batch.draw(background, 0, 0);
        batch.end();

        for (ObjectObjectCursor<GameFieldElementPosition, GameFieldElement> gf : gameState
                .getGameField().getGameFieldMap()) {
            // The sign of the domination state is dropped below; both branches use only its
            // magnitude.
            float domState = gf.value.getDominationState();

            Gdx.gl.glEnable(GL20.GL_BLEND);
            Gdx.gl.glBlendFunc(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA); // for transparency
            // Every condition must hold for the root display; locked fields fail the second check
            // and so reach the locked branch next.
            if (gameState.isGreyProphetModeActive() && !gf.value.isGameFieldLocked() && gf.value.isWasCapturedAtLeastOnce()
            		&& gf.value.getFieldFaction().equals(Faction.NEUTRAL)) {
                batch.begin();
                float absDomState = Math.abs(domState);
                // The bands run from strongest to weakest root: a magnitude of 3.5 falls in (3, 4]
                // and draws ROOT_2, 0.5 draws ROOT_5, and anything above 5 draws no root at all.
                if (absDomState <= 5 && absDomState > 4) {
                    batch.draw(Roots.ROOT_1.getTexture(), gf.value.getField().x,
                            FrontendUtils.flipY(gf.value.getField().y) - GameState.FIELD_SIZE);
                } else if (absDomState <= 4 && absDomState > 3) {
                    batch.draw(Roots.ROOT_2.getTexture(), gf.value.getField().x,
                            FrontendUtils.flipY(gf.value.getField().y) - GameState.FIELD_SIZE);
                } else if (absDomState <= 3 && absDomState > 2) {
                    batch.draw(Roots.ROOT_3.getTexture(), gf.value.getField().x,
                            FrontendUtils.flipY(gf.value.getField().y) - GameState.FIELD_SIZE);
                } else if (absDomState <= 2 && absDomState > 1) {
                    batch.draw(Roots.ROOT_4.getTexture(), gf.value.getField().x,
                            FrontendUtils.flipY(gf.value.getField().y) - GameState.FIELD_SIZE);
                } else if (absDomState <= 1 && absDomState >= 0) {
                    batch.draw(Roots.ROOT_5.getTexture(), gf.value.getField().x,
                            FrontendUtils.flipY(gf.value.getField().y) - GameState.FIELD_SIZE);
                }
                batch.end();
            } else if (gf.value.isGameFieldLocked()) {
                // Locked fields always get ROOT_6, whatever their domination state.
                batch.begin();
                batch.draw(Roots.ROOT_6.getTexture(), gf.value.getField().x,
                        FrontendUtils.flipY(gf.value.getField().y) - GameState.FIELD_SIZE);
                batch.end();
            } else {
                Gdx.gl.glEnable(GL20.GL_BLEND);
                Gdx.gl.glBlendFunc(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA); // for transparency
                // Blending is enabled again here because the shape renderer needs it for the
                // translucent fence and fill.
                Rectangle rectangle = gf.value.getField();
                Color color = factionColors.get(gf.value.getFieldFaction());
                // Fence thickness and alpha both scale with the magnitude: a domination state of
                // -20 gives a 10 pixel thick fence at alpha 0.5.
                float tw = Math.abs(domState) / 2;
                float fenceAlpha = Math.abs(domState / 40);
                shapeRenderer.begin(ShapeType.Filled);
                // Only the faction colour's RGB is used, so even the fully transparent NEUTRAL
                // colour leaves a black fence whose alpha is fenceAlpha.
                shapeRenderer.setColor(color.r, color.g, color.b,
                        fenceAlpha);
                // fence around the field, thickness grows with the domination state
                shapeRenderer.rect(rectangle.x,
                        FrontendUtils.flipY(rectangle.y) - GameState.FIELD_SIZE, rectangle.width,
                        tw);
                // The four strips are the bottom, right, top and left edges; each one is tw thick
                // and lies inside the field's square.
                shapeRenderer.rect(rectangle.x + GameState.FIELD_SIZE - tw,
                        FrontendUtils.flipY(rectangle.y) - GameState.FIELD_SIZE, tw,
                        rectangle.height);
                shapeRenderer.rect(rectangle.x, FrontendUtils.flipY(rectangle.y)
                        - tw, rectangle.width, tw);
                shapeRenderer.rect(rectangle.x,
                        FrontendUtils.flipY(rectangle.y) - GameState.FIELD_SIZE, tw,
                        rectangle.height);

                // inner area only for owned fields
                if (gf.value.getFieldFaction() != Faction.NEUTRAL) {
                    shapeRenderer.setColor(color.r, color.g, color.b,
                            0.15f);
                    // The fill starts tw inside each edge, so with tw 10 it covers the inner
                    // FIELD_SIZE minus 20 pixels on each side without overlapping the fence.
                    shapeRenderer.rect(rectangle.x + tw,
                            FrontendUtils.flipY(rectangle.y) + tw - GameState.FIELD_SIZE,
                            GameState.FIELD_SIZE - 2 * tw, GameState.FIELD_SIZE - 2 * tw);
                }
                shapeRenderer.end();

            }
        }
        // Blending is left on through the whole loop and switched off only once, after the last
        // field.
        Gdx.gl.glDisable(GL20.GL_BLEND);
    }
}
