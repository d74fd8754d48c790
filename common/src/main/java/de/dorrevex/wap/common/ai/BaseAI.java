/*
 * Base class for the computer opponents. update lets a subclass act at most once per
 * actionIntervalMillis of game time, and never during the start countdown. Each act rebuilds its
 * view from the GameState it is given: idleMinions lists who can be ordered, targets lists where
 * to go, and nearest picks one target. send then gives the order through the MoveActionHandler
 * from init. init must run before the first update, since faction and the handler stay null until
 * then.
 */
package de.dorrevex.wap.common.ai;

import de.dorrevex.wap.common.datamodel.Faction;
import de.dorrevex.wap.common.datamodel.GameState;
import de.dorrevex.wap.common.gamefield.GameFieldElement;
import de.dorrevex.wap.common.gamefield.MoveActionHandler;
import de.dorrevex.wap.common.gamefield.objects.Minion;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * What the computer opponents share: they act every actionIntervalMillis of game time, on the
 * minions of their side that stand idle, towards the fields their side does not hold.
 */
abstract class BaseAI implements AI {

    protected Faction faction;
    private MoveActionHandler moveActionHandler;
    private final String name;
    private final long actionIntervalMillis;
    private long nextActionMillis;

    BaseAI(String name, long actionIntervalMillis) {
        this.name = name;
        this.actionIntervalMillis = actionIntervalMillis;
    }

    @Override
    public void init(int sizeOfGameFieldX, int sizeOfGameFieldY, Faction aiFaction, MoveActionHandler moveActionHandler) {
        this.faction = aiFaction;
        this.moveActionHandler = moveActionHandler;
        // Resetting to 0 lets the first act happen in the first update after the countdown ends.
        this.nextActionMillis = 0;
    }

    @Override
    public void update(GameState gameState) {
        // Example with an interval of 2000: an act at game time 10000 sets the next act to 12000,
        // so an update at 11999 returns and one at 12000 acts. A running countdown returns without
        // moving the schedule.
        if (gameState.getStartCountdown() > 0 || gameState.getGameTimeMillis() < nextActionMillis) {
            return;
        }
        nextActionMillis = gameState.getGameTimeMillis() + actionIntervalMillis;
        act(gameState);
    }

    abstract void act(GameState gameState);

    @Override
    public String getName() {
        return name;
    }

    /**
     * Own minions that neither walk nor talk, the prophet last.
     */
    List<Minion> idleMinions(GameState gameState) {
        List<Minion> idle = new ArrayList<>();
        for (Minion minion : gameState.getMinionMap().values()) {
            if (minion.getFaction() == faction && !minion.isMoving() && minion.getConversationId() == Minion.NO_CONVERSATION) {
                idle.add(minion);
            }
        }
        // Sorting by a boolean puts false before true, so prophets go last. List.sort is stable,
        // so the other minions keep the map's iteration order.
        idle.sort(Comparator.comparing(minion -> minion.getMinionType().isProphet()));
        return idle;
    }

    /**
     * One target per field that is not locked and not held by this side: a foreign minion
     * standing on it, to be converted, else its centre.
     */
    List<float[]> targets(GameState gameState) {
        List<float[]> targets = new ArrayList<>();
        for (var cursor : gameState.getGameField().getGameFieldMap()) {
            GameFieldElement element = cursor.value;
            // Neutral fields and fields of the other side remain as targets.
            if (element.isGameFieldLocked() || element.getFieldFaction() == faction) {
                continue;
            }
            float[] target = {(float) element.getField().getCenterX(), (float) element.getField().getCenterY()};
            for (Minion minion : gameState.getMinionMap().values()) {
                // Foreign prophets are left out, since a won conversation does not convert them.
                // If several foreign minions stand on the field, the last one in iteration order
                // becomes the target.
                if (minion.getFaction() != faction && !minion.getMinionType().isProphet() && !minion.isMoving()
                        && gameState.getGameFieldElementAt(minion.getX(), minion.getY()) == element) {
                    target = new float[]{minion.getX(), minion.getY()};
                }
            }
            targets.add(target);
        }
        return targets;
    }

    static float[] nearest(Minion minion, List<float[]> targets) {
        // Returns null for an empty list, so callers check for that first. It returns the very
        // array held in the list, which lets subclasses remove it by identity, as float[] has no
        // value equality.
        return targets.stream().min(Comparator.comparingDouble(
                target -> Math.hypot(target[0] - minion.getX(), target[1] - minion.getY()))).orElse(null);
    }

    void send(List<Minion> minions, float[] target) {
        // Index 0 of the target is x and index 1 is y.
        moveActionHandler.moveMinions(faction, minions.stream().map(Minion::getId).toList(), target[0], target[1]);
    }
}
