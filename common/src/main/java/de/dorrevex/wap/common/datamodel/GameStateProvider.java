package de.dorrevex.wap.common.datamodel;

/**
 * Gives the game state that is current now.
 */
public interface GameStateProvider {

    GameState getGameState();
}
