package de.dorrevex.wap.common.communication.dto;

import de.dorrevex.wap.common.datamodel.lobby.LobbyPhase;

import java.util.SortedSet;

/**
 * The state of a lobby as it travels; an absent player is null.
 */
public record LobbyStateTransferObject(int id, String player1, String player2, int scoreOfPlayer1,
                                       int scoreOfPlayer2, boolean ready, LobbyPhase currentPhase,
                                       LobbySettings settings, SortedSet<String> observers,
                                       GameInformation gameInformation) {
}
