/*
 * A rectangular grid of game field elements, stored in a hash map keyed by row and column. init
 * builds one neutral element per cell. Each update call advances every unlocked element's
 * domination, then rebuilds the per-faction count of unlocked elements and the number of locked
 * elements. The grid converts to and from a transfer object as two lists that pair up by index.
 */
package de.dorrevex.wap.common.gamefield;

import com.carrotsearch.hppc.ObjectIntOpenHashMap;
import com.carrotsearch.hppc.ObjectObjectOpenHashMap;
import com.carrotsearch.hppc.cursors.ObjectObjectCursor;

import de.dorrevex.wap.common.communication.dto.GameFieldTransferObject;
import de.dorrevex.wap.common.datamodel.Faction;
import de.dorrevex.wap.common.datamodel.GameFieldElementPosition;

import java.util.ArrayList;
import java.util.List;

public final class GameField {

    private int rows, columns;
    private ObjectObjectOpenHashMap<GameFieldElementPosition, GameFieldElement> gameFieldMap;
    /**
     * Recounted from scratch on each update and covers only unlocked elements; not serialized.
     */
    private final transient ObjectIntOpenHashMap<Faction> gameFieldFactionCountMap;
    /**
     * Volatile, so a reader on another thread sees the count from the latest completed update.
     */
    private transient volatile int numberOfLockedGameFieldElements = 0;


    public GameField() {
        gameFieldFactionCountMap = new ObjectIntOpenHashMap<>();
    }

    public void init(int rows, int columns) {
        // A fresh map is created here, so calling init again discards every existing element.
        gameFieldMap = new ObjectObjectOpenHashMap<>();
        this.rows = rows;
        this.columns = columns;

        // Create an element for each field position
        for (int i = 0; i < rows; i++) {
            for (int j = 0; j < columns; j++) {
                // Row i and column j run from 0; a 3 by 4 field yields 12 elements.
                GameFieldElementPosition gfep = new GameFieldElementPosition(i, j);
                GameFieldElement gfe = new GameFieldElement(i, j);
                gameFieldMap.put(gfep, gfe);
            }
        }
    }

    public GameFieldElement getGameFieldElement(int row, int column) {
        // The map is searched with a newly built key, so lookup depends on the key's equals and
        // hashCode. A position that is not in the map yields null.
        GameFieldElementPosition gfep = new GameFieldElementPosition(row, column);
        return gameFieldMap.get(gfep);
    }

    public void update(int timeDelta) {
        // Cleared first, so the counts reflect only this tick.
        this.gameFieldFactionCountMap.clear();
        int lockedElements = 0;
        for (ObjectObjectCursor<GameFieldElementPosition, GameFieldElement> field : this.gameFieldMap) {
            if (field.value.isGameFieldLocked()) {
                lockedElements++;
                // Locked elements are neither recalculated nor counted for any faction.
                continue;
            }
            field.value.calculateDominatingFaction(timeDelta);
            // putOrAdd stores 1 for the first element of a faction and adds 1 for each one after
            // that.
            this.gameFieldFactionCountMap.putOrAdd(field.value.getFieldFaction(), 1, 1);
        }
        // Published once, after the loop, so readers never see a partial count.
        this.numberOfLockedGameFieldElements = lockedElements;
    }

    public void print() {
        // Unlike update, this counts every element, locked ones included.
        ObjectIntOpenHashMap<Faction> countMap = new ObjectIntOpenHashMap<>();
        for (var gfe : this.gameFieldMap) {
            countMap.putOrAdd(gfe.value.getFieldFaction(), 1, 1);
        }
        for (var counts : countMap) {
            System.out.println("Members of " + counts.key.name() + "\t\t: " + counts.value);
        }
    }

    public ObjectIntOpenHashMap<Faction> getGameFieldFactionCountMap() {
        return gameFieldFactionCountMap;
    }

    public int getRows() {
        return rows;
    }

    public void setRows(int rows) {
        this.rows = rows;
    }

    public int getColumns() {
        return columns;
    }

    public void setColumns(int columns) {
        this.columns = columns;
    }

    public ObjectObjectOpenHashMap<GameFieldElementPosition, GameFieldElement> getGameFieldMap() {
        return gameFieldMap;
    }

    public void setGameFieldMap(ObjectObjectOpenHashMap<GameFieldElementPosition, GameFieldElement> gameFieldMap) {
        this.gameFieldMap = gameFieldMap;
    }

    public GameFieldTransferObject getGameFieldTransferObject() {
        // Positions and elements are collected in the same iteration order, so index i of each
        // list belongs to the same cell.
        List<GameFieldElementPosition> gfep = new ArrayList<>();
        List<GameFieldElement> gfe = new ArrayList<>();
        for (var gfme : this.gameFieldMap) {
            gfep.add(gfme.key);
            gfe.add(gfme.value);
        }
        return new GameFieldTransferObject(gfep, gfe, this.rows, this.columns);
    }

    /**
     * init is not called here, so the faction count map stays empty and the locked count stays 0
     * until the first update.
     */
    public static GameField fromGameFieldTransferObject(GameFieldTransferObject gfto) {
        GameField gf = new GameField();
        gf.setColumns(gfto.columns());
        gf.setRows(gfto.rows());
        var gameFieldMap = new ObjectObjectOpenHashMap<GameFieldElementPosition, GameFieldElement>();
        // The element at index i is paired with the position at index i.
        for(int i=0; i<gfto.gameFieldElements().size(); i++) {
            gameFieldMap.put(gfto.gameFieldElementPositions().get(i), gfto.gameFieldElements().get(i));
        }
        gf.setGameFieldMap(gameFieldMap);
        return gf;
    }

    public int getNumberOfLockedGameFieldElements() {
        return numberOfLockedGameFieldElements;
    }
}
