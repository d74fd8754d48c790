/*
 * One cell of the field, contested by minions. During a tick, incrementFactionMapElement adds each
 * present minion's persuasion to its faction's total. calculateDominatingFaction then shifts
 * dominationState up for PLAYER1 and down for PLAYER2, while grey pulls it toward zero. It
 * normalizes the state, derives the cell's faction and clears the tallies for the next tick. A
 * cell that had been captured and is then brought back to exactly 0 by an attacking grey prophet
 * becomes locked.
 */
package de.dorrevex.wap.common.gamefield;

import com.carrotsearch.hppc.ObjectIntOpenHashMap;

import de.dorrevex.wap.common.datamodel.DominationStateRange;
import de.dorrevex.wap.common.datamodel.Faction;
import de.dorrevex.wap.common.datamodel.MinionType;
import de.dorrevex.wap.common.gamefield.objects.Minion;

import java.awt.Rectangle;

public class GameFieldElement {


    private Faction fieldFaction;
    private boolean wasCapturedAtLeastOnce;
    private Rectangle field;
    private float dominationState = 0f;
    private boolean gameFieldIsLocked;
    /**
     * Not serialized, and null after the no-arg constructor, so access goes through
     * getFactionCountMap, which creates the map when needed.
     */
    private transient ObjectIntOpenHashMap<Faction> factionCountMap;
    private transient boolean greyProphetAttacking;

    public GameFieldElement() {
    }

    public GameFieldElement(int row, int col) {
        this.fieldFaction = Faction.NEUTRAL;
        this.wasCapturedAtLeastOnce = false;
        int height = 180;
        int width = 180;

        // Each cell is 180 by 180, placed by column and row: row 2, column 3 starts at (540, 360).
        this.field = new Rectangle(col * width, row * height, width, height);
        factionCountMap = new ObjectIntOpenHashMap<>();
        greyProphetAttacking = false;

        this.gameFieldIsLocked = false;
    }

    public Faction getFieldFaction() {
        return fieldFaction;
    }

    public void resetFactionCountMap() {
        this.getFactionCountMap().clear();
    }

    public void incrementFactionMapElement(Minion min) {
        // The per-faction value is the sum of persuasion across all of that faction's minions this
        // tick.
        this.getFactionCountMap().putOrAdd(min.getFaction(), min.getMinionType().getPersuasion(), min.getMinionType().getPersuasion());
        if (min.getFaction().equals(Faction.NEUTRAL) && min.getMinionType().equals(MinionType.PROPHET)) {
            greyProphetAttacking = true;
        }
    }

    public void calculateDominatingFaction(int timeDelta) {
        // A locked cell never changes again; no method in this class clears the lock.
        if (isGameFieldLocked()) {
            return;
        }
        // If no minion was tallied, the state is left unchanged.
        if (getFactionCountMap().size() == 0) {
            return;
        }
        int play1Count = 0, play2Count = 0, greyCount = 0;
        if (getFactionCountMap().containsKey(Faction.PLAYER1)) {
            // lget returns the value found by the containsKey call just before it, so the two
            // calls must stay adjacent.
            play1Count = getFactionCountMap().lget();
        }
        if (getFactionCountMap().containsKey(Faction.PLAYER2)) {
            // PLAYER2 pushes in the negative direction.
            play2Count = -1 * getFactionCountMap().lget();
        }

        // Persuasion per second times ms: PLAYER1 with 6 and PLAYER2 with 4 over 500 ms gives +3
        // then -2, a net change of +1.
        this.dominationState = (float) (this.dominationState + play1Count / 1000.0 * timeDelta);
        this.dominationState = (float) (this.dominationState + play2Count / 1000.0 * timeDelta);
        if (getFactionCountMap().containsKey(Faction.NEUTRAL)) {
            greyCount = getFactionCountMap().lget();
            // Grey moves the state toward zero but is clamped so it never crosses it. For example,
            // a state of 0.5 with a grey change of -2 takes max(-2, -0.5), which lands exactly at
            // 0. A state already at 0 does not move.
            if (this.dominationState > 0) {
                greyCount *= -1;
                float greyDominationStateChange = (float) (greyCount / 1000.0 * timeDelta);
                this.dominationState += Math.max(greyDominationStateChange, -1f * this.dominationState);
            } else {
                float greyDominationStateChange = (float) (greyCount / 1000.0 * timeDelta);
                this.dominationState += Math.min(greyDominationStateChange, -1f * this.dominationState);
            }
        }

        // DominationStateRange bounds the state and maps it to the faction that owns the cell.
        this.dominationState = DominationStateRange.normalize(this.dominationState);
        this.setFieldFaction(DominationStateRange.getFaction(this.dominationState));

        // Locking requires all four conditions: the cell is neutral, the state is exactly zero, a
        // grey prophet is present this tick, and the cell was captured before.
        if (this.getFieldFaction().equals(Faction.NEUTRAL) && this.dominationState == 0f && greyProphetAttacking && this.wasCapturedAtLeastOnce) {
            this.gameFieldIsLocked = true;
        }

        // The tallies and the prophet flag are cleared, so the next tick starts counting afresh.
        resetFactionCountMap();
        greyProphetAttacking = false;
    }


    public Rectangle getField() {
        return field;
    }

    public void setField(Rectangle field) {
        this.field = field;
    }

    public ObjectIntOpenHashMap<Faction> getFactionCountMap() {
        if (factionCountMap == null) {
            factionCountMap = new ObjectIntOpenHashMap<>();
        }
        return factionCountMap;
    }

    public float getDominationState() {
        return dominationState;
    }

    public void setFactionCountMap(ObjectIntOpenHashMap<Faction> factionCountMap) {
        this.factionCountMap = factionCountMap;
    }

    public void setFieldFaction(Faction fieldFaction) {
        // Any non-neutral faction marks the cell as captured, and nothing in this class resets
        // that flag.
        if (!fieldFaction.equals(Faction.NEUTRAL)) {
            this.wasCapturedAtLeastOnce = true;
        }
        this.fieldFaction = fieldFaction;
    }



    public boolean isWasCapturedAtLeastOnce() {
        return wasCapturedAtLeastOnce;
    }

    public boolean isGameFieldLocked() {
        return gameFieldIsLocked;
    }
}
