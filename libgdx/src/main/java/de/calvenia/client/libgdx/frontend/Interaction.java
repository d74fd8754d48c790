/*
 * Turns mouse input into selection and move orders for one faction. A left press starts a possible
 * frame. On release, movement of more than five pixels selects every own minion inside the frame.
 * A shorter press picks the own minion under the cursor, or else sends the selection to that
 * point. A right press sends the selection at once. The selection is held as minion ids and
 * checked against the current game state on every query. The renderer reads the frame corners and
 * isSelected, and deselectLostMinions should be called after state updates to drop ids that no
 * longer belong to this faction.
 */
package de.calvenia.client.libgdx.frontend;

import com.badlogic.gdx.Input;
import com.badlogic.gdx.InputAdapter;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.utils.viewport.Viewport;

import de.calvenia.client.libgdx.sound.SoundManager;
import de.calvenia.client.libgdx.sound.SoundManager.Sounds;
import de.dorrevex.wap.common.datamodel.Faction;
import de.dorrevex.wap.common.datamodel.GameStateProvider;
import de.dorrevex.wap.common.gamefield.MoveActionHandler;
import de.dorrevex.wap.common.gamefield.objects.Minion;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * The player's mouse: dragging a frame selects the own minions in it, clicking an own minion
 * selects it, and clicking elsewhere (or the right button) sends the selected ones there.
 */
public class Interaction extends InputAdapter {

    /**
     * Pixels the mouse must move before a press becomes a frame.
     */
    private static final float DRAG_THRESHOLD = 5;

    public enum SelectionState {
        IDLE, SELECTING
    }

    /**
     * Set only by a non-right press; touchUp ignores any release that did not start from
     * SELECTING.
     */
    SelectionState currentMouseState = SelectionState.IDLE;

    private final Faction faction;
    private final GameStateProvider gameStateProvider;
    private final SoundManager soundManager;
    private final Viewport viewport;
    private final MoveActionHandler moveActionHandler;
    private final Vector2 selectionStart = new Vector2();
    private final Vector2 selectionEnd = new Vector2();
    /**
     * Ids rather than Minion objects, since the provider can hand out a new state with new
     * instances.
     */
    private final Set<Integer> selectedMinions = new HashSet<>();

    public Interaction(Faction faction, GameStateProvider gameStateProvider, SoundManager soundManager, Viewport viewport,
                       MoveActionHandler moveActionHandler) {
        this.faction = faction;
        this.gameStateProvider = gameStateProvider;
        this.soundManager = soundManager;
        this.viewport = viewport;
        this.moveActionHandler = moveActionHandler;
    }

    /**
     * Screen coordinates to game coordinates (y down).
     */
    private Vector2 toGame(int screenX, int screenY) {
        // unproject gives world coordinates with y up, and flipY turns them back to game
        // coordinates with y down: world y 700 becomes game y 20.
        Vector2 world = viewport.unproject(new Vector2(screenX, screenY));
        return world.set(world.x, FrontendUtils.flipY(world.y));
    }

    @Override
    public boolean touchDown(int screenX, int screenY, int pointer, int button) {
        Vector2 point = toGame(screenX, screenY);
        // A right press sends at once and leaves the state IDLE, so its release returns false.
        if (button == Input.Buttons.RIGHT) {
            sendSelected(point);
        } else {
            selectionStart.set(point);
            selectionEnd.set(point);
            currentMouseState = SelectionState.SELECTING;
        }
        return true;
    }

    @Override
    public boolean touchDragged(int screenX, int screenY, int pointer) {
        selectionEnd.set(toGame(screenX, screenY));
        return true;
    }

    @Override
    public boolean touchUp(int screenX, int screenY, int pointer, int button) {
        if (currentMouseState != SelectionState.SELECTING) {
            return false;
        }
        currentMouseState = SelectionState.IDLE;
        selectionEnd.set(toGame(screenX, screenY));
        // A frame replaces the selection with every own minion whose centre lies inside it; an
        // empty frame clears it. Using min and max allows dragging in any direction: start
        // (100,100) and end (40,200) cover x from 40 to 100 and y from 100 to 200.
        if (selectionStart.dst(selectionEnd) > DRAG_THRESHOLD) {
            selectedMinions.clear();
            for (Minion minion : ownMinions()) {
                if (Math.min(selectionStart.x, selectionEnd.x) <= minion.getX() && minion.getX() <= Math.max(selectionStart.x, selectionEnd.x)
                        && Math.min(selectionStart.y, selectionEnd.y) <= minion.getY() && minion.getY() <= Math.max(selectionStart.y, selectionEnd.y)) {
                    selectedMinions.add(minion.getId());
                }
            }
            return true;
        }
        // A short click hits a minion when its centre is within half the minion's height; the
        // first hit becomes the only selection.
        for (Minion minion : ownMinions()) {
            if (selectionEnd.dst(minion.getX(), minion.getY()) <= minion.getMinionType().getHeight() / 2f) {
                selectedMinions.clear();
                selectedMinions.add(minion.getId());
                return true;
            }
        }
        // A click on empty ground sends the selection there and keeps it selected.
        sendSelected(selectionEnd);
        return true;
    }

    private void sendSelected(Vector2 target) {
        if (!selectedMinions.isEmpty()) {
            // Only when something is selected; the handler gets a copy of the ids, so later
            // changes to the selection don't reach it.
            moveActionHandler.moveMinions(faction, new ArrayList<>(selectedMinions), target.x, target.y);
            soundManager.playSound(Sounds.MINIONS_SENT);
        }
    }

    private Iterable<Minion> ownMinions() {
        // Built from the current game state on each call.
        return gameStateProvider.getGameState().getMinionMap().values().stream()
                .filter(minion -> minion.getFaction() == faction).toList();
    }

    /**
     * Drops the selected minions that are gone or no longer the player's.
     */
    public void deselectLostMinions() {
        // Drops ids whose minion is gone or has changed sides.
        selectedMinions.removeIf(id -> {
            Minion minion = gameStateProvider.getGameState().getMinionMap().get(id);
            return minion == null || minion.getFaction() != faction;
        });
    }

    public void deselectMinion() {
        selectedMinions.clear();
    }

    public boolean isSelected(Minion minion) {
        return selectedMinions.contains(minion.getId());
    }

    public Vector2 getSelectionStart() {
        return selectionStart;
    }

    public Vector2 getSelectionEnd() {
        return selectionEnd;
    }
}
