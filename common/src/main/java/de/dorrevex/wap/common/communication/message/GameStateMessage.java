package de.dorrevex.wap.common.communication.message;

import de.dorrevex.wap.common.datamodel.GameState;

/**
 * Server to lobby members: the running game; the timestamp counts up within one game from 0, which
 * starts a new game round.
 */
public record GameStateMessage(long timestamp, GameState gameState) implements Message {
}
