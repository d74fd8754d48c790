package de.dorrevex.wap.common.gamefield;

import de.dorrevex.wap.common.datamodel.Faction;

import java.util.Collection;

/**
 * Takes the move commands of a side: the local game for singleplayer, the server connection for
 * multiplayer.
 */
public interface MoveActionHandler {

    /**
     * Sends the given minions to the target; only the minions of {@code faction} are moved.
     */
    void moveMinions(Faction faction, Collection<Integer> minionIds, float targetX, float targetY);
}
