package de.dorrevex.wap.common.datamodel;

/**
 * A field's domination state runs from -MAX (PLAYER2) to MAX (PLAYER1); within THRESHOLD of 0 it
 * is NEUTRAL.
 */
public final class DominationStateRange {

    public static final float MAX = 20f;
    public static final float THRESHOLD = 5f;

    private DominationStateRange() {
    }

    public static float normalize(float dominationState) {
        return Math.max(-MAX, Math.min(MAX, dominationState));
    }

    public static Faction getFaction(float dominationState) {
        if (dominationState > THRESHOLD) {
            return Faction.PLAYER1;
        }
        if (dominationState < -THRESHOLD) {
            return Faction.PLAYER2;
        }
        return Faction.NEUTRAL;
    }
}
