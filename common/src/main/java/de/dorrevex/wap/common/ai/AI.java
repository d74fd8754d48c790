package de.dorrevex.wap.common.ai;

import de.dorrevex.wap.common.datamodel.Faction;
import de.dorrevex.wap.common.datamodel.GameState;
import de.dorrevex.wap.common.gamefield.MoveActionHandler;

/**
 * Contract for a computer-controlled faction, set up through init and then driven through update.
 */
public interface AI {

    /**
     * Initializes the AI.
     * @param sizeOfGameFieldX The number of columns the game field has.
     * @param sizeOfGameFieldY The number of rows the game field has.
     * @param aiFaction The faction played by the AI.
     * @param moveActionHandler The handler used to issue move actions.
     */
    void init(int sizeOfGameFieldX, int sizeOfGameFieldY, Faction aiFaction, MoveActionHandler moveActionHandler);

    /**
     * Returns nothing: moves are issued through the MoveActionHandler passed to init.
     */
    void update(GameState gameState);

    String getName();
}
