/*
 * Holds one unit's position, target, faction, type and conversation id, and moves it in straight
 * lines. Callers set a target with setTarget, or freeze the unit with dontMove, then call move
 * once per tick with the elapsed milliseconds. move steps towards the target at the type's speed
 * and lands exactly on it when the step would reach or pass it.
 */
package de.dorrevex.wap.common.gamefield.objects;

import de.dorrevex.wap.common.datamodel.Faction;
import de.dorrevex.wap.common.datamodel.MinionType;

/**
 * A minion or prophet on the map, in game coordinates (y down). It walks towards its target with
 * the speed of its type.
 */
public class Minion {

    public static final int NO_CONVERSATION = -1;

    private int id;
    private Faction faction;
    private MinionType minionType;
    private float x, y;
    private float targetPosX, targetPosY;
    /**
     * A new minion starts with NO_CONVERSATION (-1).
     */
    private int conversationId = NO_CONVERSATION;

    private Minion() {
    }

    public Minion(int id, Faction faction, MinionType minionType, float x, float y) {
        this.id = id;
        this.faction = faction;
        this.minionType = minionType;
        this.x = x;
        this.y = y;
        // The target equals the start position, so a new minion stays put and isMoving is false
        // until setTarget is called.
        dontMove();
    }

    /**
     * Walks towards the target for deltaMillis, stopping on it.
     */
    public void move(int deltaMillis) {
        float dx = targetPosX - x, dy = targetPosY - y;
        float distance = (float) Math.sqrt(dx * dx + dy * dy);
        float step = minionType.getSpeed() * deltaMillis / 1000f;
        // Example: speed 100 and deltaMillis 50 give step 5, so at distance 3 the minion lands on
        // the target instead of overshooting it. Distance 0 also takes this branch, which keeps
        // the division below from dividing by zero.
        if (distance <= step) {
            x = targetPosX;
            y = targetPosY;
        } else {
            x += dx / distance * step;
            y += dy / distance * step;
        }
    }

    public boolean isMoving() {
        // Exact float comparison works because move assigns the target coordinates directly on
        // arrival.
        return x != targetPosX || y != targetPosY;
    }

    public void setTarget(float targetX, float targetY) {
        this.targetPosX = targetX;
        this.targetPosY = targetY;
    }

    /**
     * Makes the current position the target.
     */
    public void dontMove() {
        setTarget(x, y);
    }

    public float distanceTo(Minion other) {
        return (float) Math.hypot(other.x - x, other.y - y);
    }

    public int getId() {
        return id;
    }

    public Faction getFaction() {
        return faction;
    }

    public void setFaction(Faction faction) {
        this.faction = faction;
    }

    public MinionType getMinionType() {
        return minionType;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    public float getTargetPosX() {
        return targetPosX;
    }

    public float getTargetPosY() {
        return targetPosY;
    }

    public int getConversationId() {
        return conversationId;
    }

    public void setConversationId(int conversationId) {
        this.conversationId = conversationId;
    }
}
